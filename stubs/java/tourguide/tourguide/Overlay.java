// Stand-in for TourGuide's tourguide.tourguide.Overlay (not served by any registry here): the
// settings of the shade that TourGuide lays over the activity, with a hole around the target view.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;

public class Overlay {

    public enum Style {
        ROUNDED_RECTANGLE
    }

    int mBackgroundColor = Color.parseColor("#55000000");
    boolean mDisableClick;
    boolean mDisableClickThroughHole;
    Style mStyle = Style.ROUNDED_RECTANGLE;
    int mHolePadding;
    View.OnClickListener mOnClickListener;

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    /** true: touches on the shade stop there; false: they reach the views below. */
    public Overlay disableClick(boolean yes) {
        mDisableClick = yes;
        return this;
    }

    /** true: touches in the hole stop there; false: they reach the target view. */
    public Overlay disableClickThroughHole(boolean yes) {
        mDisableClickThroughHole = yes;
        return this;
    }

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public Overlay setHolePadding(int padding) {
        mHolePadding = padding;
        return this;
    }

    /** Called for a tap on the shade outside the hole (the tap is then not passed on). */
    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }
}
