// Stand-in for MultiImageSelector's me.nereo.multi_image_selector.MultiImageSelector (not served by
// any registry here): a builder that starts MultiImageSelectorActivity, which returns the chosen
// image path under MultiImageSelectorActivity.EXTRA_RESULT. The picker picks one image and offers
// no camera entry, which is what the app asks for.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector single() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }
}
