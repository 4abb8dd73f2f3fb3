/*
 * Reads an activity's default-display metrics into one shared static DisplayMetrics object and
 * exposes the screen density from it.
 */
package eu.pelnemex.conversations.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.dodola.rocoo.Hack;

public class ScreenUtil {
    static DisplayMetrics metrics = new DisplayMetrics();

    public ScreenUtil() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }


    /**
     * Each call refills and returns the same static instance, so earlier results change when the
     * method is called again.
     */
    public static DisplayMetrics getDisplayMetrics(Activity context){
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }


    public static float getScreenDensity(Activity context){

        return getDisplayMetrics(context).density;
    }
}
