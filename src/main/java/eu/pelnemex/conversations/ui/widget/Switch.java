package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off toggle (a CompoundButton) whose state can be set without the thumb animation.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With animate false the thumb jumps straight to the new position.
     */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
    }
}
