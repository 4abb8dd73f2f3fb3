package eu.pelnemex.conversations.common.hotfix.fixutil;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import eu.pelnemex.conversations.common.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class MPermissionUtil {

    /**
     * True when every permission is held. Otherwise the missing ones are requested (request code
     * PermissionUtils.REQUEST_CODE_SDCARD; the answer comes to the activity's
     * onRequestPermissionsResult) and false is returned.
     */
    public static boolean checkSelfPermission(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.checkPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]),
                PermissionUtils.REQUEST_CODE_SDCARD);
        return false;
    }
}
