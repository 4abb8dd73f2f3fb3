/*
 * Provides a floating warning banner: construction inflates its layout, loads the two warning
 * strings and starts the view hidden at alpha 0. show makes it visible, sets the text and fades
 * alpha from 0 to 1 over 500 ms. hide sets it GONE at once and runs an alpha animation back to 0.
 */
package eu.pelnemex.conversations.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

/**
 * 浮动警示框
 */

public class FloatWarnView extends RelativeLayout {
    private TextView warnText;

    /**
     * These static strings are assigned from resources in each constructor, so they stay null
     * until the first instance is built and then hold that context's text.
     */
    public static String BLOCKED_WARN;
    public static String BLOCKING_WARN;

    private Context context;

    public FloatWarnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public FloatWarnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FloatWarnView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        BLOCKED_WARN = context.getString(R.string.message_blocked_error);
        BLOCKING_WARN = context.getString(R.string.message_blocking_error);
        LayoutInflater.from(context).inflate(R.layout.view_subtab, this);
        warnText = (TextView) findViewById(R.id.float_warn_text);
        // Alpha 0 is the starting point for show's fade-in.
        this.setVisibility(GONE);
        this.setAlpha(0);
    }

    public void show(String warnStr) {
        this.setVisibility(VISIBLE);
        warnText.setText(warnStr);
        ObjectAnimator.ofFloat(this, "alpha", 0,1).setDuration(500).start();

    }

    public void hide() {
        this.setVisibility(GONE);
        ObjectAnimator.ofFloat(this, "alpha", 1,0).setDuration(500).start();

    }


}
