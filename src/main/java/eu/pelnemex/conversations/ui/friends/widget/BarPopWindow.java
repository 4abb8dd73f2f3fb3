/*
 * An abstract popup whose content view comes from the subclass's getView and whose buttons with
 * ids first, second and, if present, fourth pass their clicks to an OnPopWindowListener. The
 * constructor builds the view and wires those buttons. It then sets the size, the animation, a
 * transparent background, dismissal on outside touch and focus. Clicks do nothing until
 * setOnPopWindowListener has supplied a listener.
 */
package eu.pelnemex.conversations.ui.friends.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import eu.pelnemex.conversations.R;

public abstract class BarPopWindow extends PopupWindow implements View.OnClickListener,
    PopupWindow.OnDismissListener {

    public Context context;
    public Button first;
    public Button second;

    public OnPopWindowListener onPopWindowListener;

    public void setOnPopWindowListener(OnPopWindowListener onPopWindowListener) {
        this.onPopWindowListener = onPopWindowListener;
    }

    /**
     * getView is called here, inside the superclass constructor, so a subclass's field
     * initializers and constructor body have not run yet and getView must not depend on them. The
     * view must hold Button widgets with ids first and second, while fourth may be missing. Height
     * comes before width in the parameters.
     */
    public BarPopWindow(Context context, int height, int width) {
        super(context);
        this.context = context;
        View view = getView();
        setContentView(view);
        first = (Button) view.findViewById(R.id.first);
        first.setOnClickListener(this);
        second = (Button) view.findViewById(R.id.second);
        second.setOnClickListener(this);
        if (view.findViewById(R.id.fourth) != null) {
            view.findViewById(R.id.fourth).setOnClickListener(this);
        }

        setWidth(width);
        setHeight(height);
        setAnimationStyle(R.style.popwindow_anim_style);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
        setOnDismissListener(this);
    }

    public abstract View getView();

    @Override
    public void onDismiss() {

    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so only the three known ids reach the listener; any other view
        // that uses this listener falls to default and is ignored.
        if (onPopWindowListener != null) {
            switch (v.getId()) {
                case R.id.first:
                    onPopWindowListener.first();
                    break;
                case R.id.fourth:
                    onPopWindowListener.fourth();
                    break;
                case R.id.second:
                    onPopWindowListener.second();
                    break;
                default:
                    break;
            }
        }
    }

    // 父窗口活动监听接口
    public interface OnPopWindowListener {

        void first();

        void second();

        void fourth();
    }

    public static int DEFAULT_WIDTH = LayoutParams.WRAP_CONTENT;
    public static int DEFAULT_HEIGHT = LayoutParams.WRAP_CONTENT;
    public static int ITEM_HEIGHT = 44;
    public static int PADDING_HEIGHT = 5;
    public static int DIVIDER_LINE_HEIGHT = 2;
}
