// Stand-in for fresco-processors' jp.wasabeef.fresco.processors.internal.Utils (not served by any
// registry here): loads the mask drawable from the app's resources.
package jp.wasabeef.fresco.processors.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class Utils {

    private Utils() {
    }

    public static Drawable getMaskDrawable(Context context, int maskId) {
        Drawable drawable = context.getResources().getDrawable(maskId, context.getTheme());
        if (drawable == null) {
            throw new IllegalArgumentException("maskId is invalid");
        }
        return drawable;
    }
}
