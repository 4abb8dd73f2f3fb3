/*
 * Sorts the device's active network into one of three states. hasNetWorkConnection reduces that to
 * whether any connection is up.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateUtils {

    public enum NetState {
        NONE, WIFI, MOBILE
    }

    /** The active connection: NONE without one, WIFI for Wi-Fi, MOBILE for any other kind. Never null. */
    public static NetState getNetWorkConnectionType(Context context) {
        // The lookup goes through the application context, whichever context the caller passes.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as NONE, the same as a missing
        // ConnectivityManager.
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetState.WIFI : NetState.MOBILE;
    }

    public static boolean hasNetWorkConnection(Context context) {
        return getNetWorkConnectionType(context) != NetState.NONE;
    }
}
