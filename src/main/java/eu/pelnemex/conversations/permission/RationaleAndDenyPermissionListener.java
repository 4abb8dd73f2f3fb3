/*
 * Forwards Dexter's single-permission results to the given BaseActivity: grants and denials pass
 * the permission name, denials also pass whether the denial is permanent, and rationale requests
 * hand over the token. A null activity turns every callback into a no-op apart from the log line.
 */
package eu.pelnemex.conversations.permission;

import android.util.Log;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import eu.pelnemex.conversations.ui.BaseActivity;

public class RationaleAndDenyPermissionListener implements PermissionListener {
    private final BaseActivity activity;

    public RationaleAndDenyPermissionListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        if (activity != null) {
            activity.showPermissionGranted(response.getPermissionName());
        }
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        if (activity != null) {
            activity.showPermissionDenied(response.getPermissionName(), response.isPermanentlyDenied());
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        Log.e("hold","onPermissionRationaleShouldBeShown, permission: " + permission.getName());
        if (activity != null) {
            // The token lets the activity continue or cancel the pending request after showing the
            // rationale.
            activity.showPermissionRationale(token);
        }
    }
}
