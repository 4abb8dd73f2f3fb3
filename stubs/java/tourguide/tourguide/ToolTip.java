// Stand-in for TourGuide's tourguide.tourguide.ToolTip (not served by any registry here): the
// settings of the tip box TourGuide places next to the target view (a FrameLayout holding a
// TextView for the description and/or the custom view).
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class ToolTip {

    ViewGroup mCustomView;
    int mBackgroundColor = Color.parseColor("#3498db");
    boolean mShadow = true;
    Animation mEnterAnimation;
    int mGravity = Gravity.CENTER;
    int mGravityInside = Gravity.CENTER;
    String mDescription = "";

    public ToolTip setCustomView(ViewGroup view) {
        mCustomView = view;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    /** Where the tip sits against the target: TOP/BOTTOM and LEFT/RIGHT bits, else centred. */
    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    /** Gravity of the custom view and description inside the tip box. */
    public ToolTip setGravityInside(int gravity) {
        mGravityInside = gravity;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }
}
