/*
 * Fixed build flags: debug mode reports false, and the second flag compares the constant "false"
 * string, so it also returns false.
 */
package eu.pelnemex.conversations.common.util;

import android.util.Log;

public class BuildConfigUtil {

    public static boolean IsDebugMode() {
        return false;
    }


    public static boolean ShowBugtagsBall() {
        String isShow ="false";
        Log.e("BuildConfigUtil",isShow);
        boolean showBugtags = !"false".equals(isShow);
        return showBugtags;
    }

}
