/*
 * Subclass of SubsamplingScaleImageView that adds nothing beyond the context and
 * context-plus-attributes constructors, so it can be created from code and XML layouts.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class MyScaleImageView extends SubsamplingScaleImageView{
    public MyScaleImageView(Context context) {
        super(context);
    }

    public MyScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
