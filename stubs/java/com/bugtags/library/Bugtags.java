// Stand-in for the Bugtags SDK's com.bugtags.library.Bugtags (not served by any registry here):
// the bug-report service is not available, so the lifecycle and touch hooks record nothing.
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
