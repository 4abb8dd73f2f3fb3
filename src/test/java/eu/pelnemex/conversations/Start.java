/*
 * Runs one Robolectric test from main: the app starts at StartActivity, and for 15 seconds each
 * activity it asks to start is launched in turn, with its name and visible texts printed. The exit
 * status is 0 only when the test passed.
 */
package eu.pelnemex.conversations;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric (the host) launches the launcher activity, as a device would, with the
 * servers of this machine, and prints each screen it reaches.
 */
public class Start {
    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner set up the Android environment before
        // launch runs.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Boot comes before the first activity so that bindService already reaches the real
            // XmppConnectionService.
            Host.boot(app);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
            Activity screen = Robolectric.buildActivity(StartActivity.class, launcher).setup().windowFocusChanged(true).get();
            System.out.println("screen: " + Host.screen(screen));
            // The loop always runs the full 15 seconds, counted from after the first screen, and
            // never stops early. Each pass runs the looper for about 300 ms and then takes one
            // pending start, if there is one.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                Host.waitFor(() -> false, 300);
                Intent next = Host.nextStarted(screen);
                if (next != null) {
                    // Replacing screen means the next check looks at what the newest activity, or
                    // the application, asked to start.
                    screen = Host.launch(next);
                    Host.waitFor(() -> false, 500);
                    System.out.println("screen: " + Host.screen(screen));
                }
            }
        }
    }
}
