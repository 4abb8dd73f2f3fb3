/*
 * A touch-highlighted button inflated from a layout holding one image and one label. setResource
 * fills both and remembers two background drawables. onTouchEvent swaps between those drawables as
 * a press starts, ends, is cancelled or drags outside the view, then passes the event on to the
 * normal view handling.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

public class ImageTextButton extends RelativeLayout {

    private int imgResource;

    private int background;

    private int backgroundHL;

    private ImageView imageView;

    private TextView textView;

    private String title = "";

    public ImageTextButton(Context context) {
        super(context);
        initView();
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.img_text_button, this);
        imageView = (ImageView) findViewById(R.id.it_image);
        textView = (TextView) findViewById(R.id.it_text);
        // This runs during construction, before layout, so getWidth and getHeight are 0. The
        // default image therefore gets a 0 by 0 size until setResource is called again with real
        // dimensions.
        setResource("按钮", R.drawable.ic_launcher,
                R.drawable.img_text_container, R.drawable.img_text_container_hl,
                getWidth() * 4 / 5, getHeight() * 2 / 5);
    }

    public void setResource(String title, int imgResource, int background, int backgroundHL, int width, int height) {
        this.title = title;
        this.imgResource = imgResource;
        this.background = background;
        this.backgroundHL = backgroundHL;

        // Mutates the inflated image's existing layout params and sets them back, which requests a
        // new layout at the given pixel size.
        ViewGroup.LayoutParams layoutParamas = imageView.getLayoutParams();
        layoutParamas.width = width;
        layoutParamas.height = height;
        imageView.setLayoutParams(layoutParamas);

        textView.setText(title);
        imageView.setImageResource(imgResource);
    }

    private void buttonNormal() {
        setBackgroundResource(background);
    }

    private void buttonHighlight() {
        setBackgroundResource(backgroundHL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                buttonHighlight();
                break;
            case MotionEvent.ACTION_CANCEL:
                buttonNormal();
                break;
            case MotionEvent.ACTION_UP:
                buttonNormal();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Coordinates are relative to this view, so any point below 0 or past the width or
                // height means the finger left the button. The highlight drops, and no later move
                // inside restores it.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    buttonNormal();
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
