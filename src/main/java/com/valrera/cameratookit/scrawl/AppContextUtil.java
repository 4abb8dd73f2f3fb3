/*
 * Static holder for the application Context, set once by init, that gives colors, strings and
 * dp-to-pixel conversion to code with no Context of its own.
 */
package com.valrera.cameratookit.scrawl;

import android.content.Context;
import android.graphics.Color;

public class AppContextUtil {
    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds the caller's
        // Activity.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Before init, this returns white instead of failing, and the string getters return null.
     */
    public static int getColor(int colorId) {
        return sContext == null ? Color.WHITE : sContext.getResources().getColor(colorId);
    }
    public static String getString(int strId) {
        return sContext == null ? null : sContext.getResources().getString(strId);
    }

    public static String getString(int strId,Object... objects) {
        return sContext == null ? null : sContext.getResources().getString(strId,objects);
    }



    /**
     * Requires init first, because getContext is not null-checked here. Adding 0.5 rounds the
     * result: 10 dp at density 1.5 gives 15.5, which truncates to 15.
     */
    public static int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }



}
