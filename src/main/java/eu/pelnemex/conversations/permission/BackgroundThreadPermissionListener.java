/*
 * Re-posts each Dexter permission callback to the main thread's looper and only then runs the
 * parent listener's handling, so the activity's UI methods are called on the main thread even when
 * Dexter reports from a worker thread. Because every callback goes through handler.post, the
 * parent's handling runs later, after the current main-thread message, even if the callback
 * already arrived on the main thread.
 */
package eu.pelnemex.conversations.permission;

import android.os.Handler;
import android.os.Looper;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;

import eu.pelnemex.conversations.ui.BaseActivity;

public class BackgroundThreadPermissionListener extends RationaleAndDenyPermissionListener {
    /**
     * Bound to the main looper when the listener is built, whatever thread constructs it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BackgroundThreadPermissionListener(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onPermissionGranted(final PermissionGrantedResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundThreadPermissionListener.super.onPermissionGranted(response);
            }
        });
    }

    @Override
    public void onPermissionDenied(final PermissionDeniedResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundThreadPermissionListener.super.onPermissionDenied(response);
            }
        });
    }

    @Override
    public void onPermissionRationaleShouldBeShown(final PermissionRequest permission, final PermissionToken token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundThreadPermissionListener.super.onPermissionRationaleShouldBeShown(permission, token);
            }
        });
    }
}
