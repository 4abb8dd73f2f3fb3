/*
 * Three image buttons in one layout act as a tab strip, and a click on any of them is reported to
 * a single listener as a position: 0 for left, 1 for center and 2 for right.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import eu.pelnemex.conversations.R;

public class SubTabView extends RelativeLayout implements View.OnClickListener {
    private ImageButton leftButton;
    private ImageButton centerButton;
    private ImageButton rightButton;

    private Context context;

    public SubTabView(Context context) {
        super(context);
        initView(context);
    }

    public SubTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SubTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates with this view as root, then sends the clicks from all three buttons to this view's
     * onClick().
     */
    private void initView(Context context) {
        this.context = context;
        final View subTabView = LayoutInflater.from(context).inflate(R.layout.view_subtab, this);

        leftButton = (ImageButton) subTabView.findViewById(R.id.left_tab_button);
        centerButton = (ImageButton) subTabView.findViewById(R.id.center_tab_button);
        rightButton = (ImageButton) subTabView.findViewById(R.id.right_tab_button);

        leftButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Starts as a listener that does nothing, so clicks made before setOnItemClickListener() runs
     * are dropped without error.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(View v, int position) {

        }
    };

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Positions come from the view id, not from the order the buttons were registered in; an
        // id outside the three cases is ignored.
        switch (v.getId()) {
            case R.id.center_tab_button:
                onItemClickListener.onItemClick(v, 1);
                break;
            case R.id.right_tab_button:
                onItemClickListener.onItemClick(v, 2);
                break;
            case R.id.left_tab_button:
                onItemClickListener.onItemClick(v, 0);
                break;
        }
    }

    /**
     * Receives the clicked button and its position, which is 0, 1 or 2.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
