/*
 * Runs the storage sweep and the low-space warning through a real sign-up into the main screen.
 * The test plants video files on the shadowed external storage, each recorded as a received
 * message, and fakes free space with ShadowStatFs. It then checks which files survive and whether
 * the "Storage is low" dialog shows. A later resume inside the 12-hour window must not sweep
 * again. A resume after storage permission is denied must start StartActivity as a fresh task.
 */
package eu.pelnemex.conversations.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 42: the main screen sweeps stored videos at most every 12 hours (older than 3 days go; from 1 GB on the oldest
 * messages' files go) and warns when less than 50 MB are free; without storage permission a screen restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {
    /**
     * The database singleton of the Robolectric application. video stores its messages here, which
     * tie each file to a send time.
     */
    private final DatabaseBackend db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());

    /** A stored message whose video is a file of this size, last written this many days ago. */
    private File video(String name, long size, int daysOld, long timeSent) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without the test writing any data, so the 600 MB
            // files are cheap to create.
            out.setLength(size);
        }
        // The modification time is moved back by whole 24-hour days; daysOld 4 puts a file past
        // the 3-day limit.
        file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
        Message message = new Message(null, name, Message.SOURCE_RECEIVED);
        message.setRelativeFilePath(file.getPath());
        // timeSent orders the messages. Callers give older times to files that should go first
        // once the size limit is reached.
        message.setTimeSent(timeSent);
        db.createMessage(message);
        return file;
    }

    private static boolean warned() {
        // Returns true only while a shown dialog's custom title reads "Storage is low"; dialogs
        // without that title view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.custom_dialog_title);
            if (dialog.isShowing() && title != null && "Storage is low".contentEquals(title.getText())) {
                return true;
            }
        }
        return false;
    }

    private static void resume(Activity activity) {
        // Pausing and resuming through the instrumentation stands in for a return to the screen,
        // which re-runs the checks made on resume.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
    }

    @Test
    public void mainScreenSweepsTwiceADayAndWarnsOnLowStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // a new process: no sweep has run yet; the phone has 8 GB free
        Field clearTime = StorageUtil.class.getDeclaredField("clearTime");
        // StorageUtil.INSTANCE keeps the time of its last sweep. Setting it to zero makes the next
        // resume sweep, whatever earlier tests left there.
        clearTime.setAccessible(true);
        clearTime.setLong(StorageUtil.INSTANCE, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs blocks are 4096 bytes, so 2 << 20 available blocks give 8 GB, far above the
        // 50 MB limit.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 2 << 20, 2 << 20);

        long now = System.currentTimeMillis();
        // Trace: expired is 4 days old and goes by age. older and newer are 600 MB each, 1.2 GB
        // together, which is at least 1 GB. So older, the one sent earlier, goes, and newer's 600
        // MB stay.
        File expired = video("expired.ts", 1000, 4, now - 10000);
        File older = video("older.ts", 600L << 20, 0, now - 5000);
        File newer = video("newer.ts", 600L << 20, 0, now - 1000);

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Activity main = Host.signUp(Host.next(start, 20000), Host.newMobile(), "abc12345", "Alice");
        assertTrue(Host.waitFor(() -> !expired.exists() && !older.exists(), 10000));
        assertTrue(newer.exists());
        // 8 GB free is not low, so no warning may show yet.
        assertFalse(warned());

        // later is also 4 days old but must survive. The sweep above set the last-sweep time, and
        // this resume comes well within 12 hours of it.
        File later = video("later.ts", 1000, 4, now);
        // 10 << 10 blocks of 4096 bytes are 40 MB free, under the 50 MB limit, so this resume must
        // warn.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 10 << 10, 10 << 10);
        resume(main);
        assertTrue(Host.waitFor(StorageUtilTest::warned, 2000));
        assertTrue(later.exists());

        // storage permission taken away in the settings: the next resume restarts the app
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drains the activities already started, so the next one read is the one this resume
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        resume(main);
        Intent restart = Host.nextStarted(main);
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts StartActivity in a task that replaces the old
        // one, so the app restarts from its first screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
