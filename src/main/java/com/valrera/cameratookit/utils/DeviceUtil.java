/*
 * Reads the current display width in pixels from the context's resources.
 */
package com.valrera.cameratookit.utils;

import android.content.Context;

public class DeviceUtil {
    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
