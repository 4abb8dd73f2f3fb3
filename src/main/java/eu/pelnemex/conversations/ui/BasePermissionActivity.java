/*
 * Base for plain activities. It asks MPermissionUtil to check storage read and write permissions
 * as soon as the activity is created.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import eu.pelnemex.conversations.common.hotfix.fixutil.MPermissionUtil;

public abstract class BasePermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MPermissionUtil.checkSelfPermission(this,  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Permission results arrive here but are not acted on, so a subclass must override this to
     * respond.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
