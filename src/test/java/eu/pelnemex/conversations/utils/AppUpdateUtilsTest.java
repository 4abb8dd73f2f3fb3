/*
 * Robolectric tests for the in-app update offer. Before each test, boot starts the app through
 * Host, grants storage and phone permissions, backs up the shared version.json and creates a
 * 300,000-byte temp APK. restore writes the backup back and deletes the APK, so a rewritten
 * version.json does not carry into the next test. offer writes a version.json that points at that
 * APK, start drains pending activity intents and launches StartActivity, and offered waits for the
 * update dialog and checks its message.
 */
package eu.pelnemex.conversations.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.services.ApkDownloadService;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 37: with an APK configured in the backend's version.json, the main screen offers it and ApkDownloadService
 * downloads it to external storage and asks to install it; a forced offer cannot be declined; a manual check with
 * nothing new says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateUtilsTest {
    /**
     * The folder comes from STUBS_DATA, else /tmp/conversations-stubs; boot reads the file and
     * throws if it is missing.
     */
    static final Path VERSION = Paths.get(System.getenv().getOrDefault("STUBS_DATA", "/tmp/conversations-stubs"),
            "version.json");
    private Application app;
    private byte[] saved;
    private File apk;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        saved = Files.readAllBytes(VERSION);
        apk = File.createTempFile("conversations-", ".apk");
        // The zero bytes give a known payload that is compared byte for byte once it arrives.
        Files.write(apk.toPath(), new byte[300000]);
    }

    @After
    public void restore() throws Exception {
        Files.write(VERSION, saved);
        apk.delete();
    }

    private void offer(boolean force) throws Exception {
        // updateVersion is 99 and apkFile is the temp APK's absolute path; force is concatenated
        // as a bare JSON boolean, e.g. offer(true) writes "forceUpdate": true.
        Files.write(VERSION, ("{\"patchVersion\": \"\", \"patchFile\": \"\", \"updateVersion\": \"99\", \"apkFile\": \""
                + apk.getAbsolutePath() + "\", \"forceUpdate\": " + force + ", \"updateLog\": \"Faster videos\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private Activity start() throws Exception {
        // Each call pops one recorded intent, so the loop empties the queue before the new
        // StartActivity runs.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        return Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 20000);
    }

    private static AlertDialog offered() {
        // Polls up to 15 s for a showing AlertDialog, then requires its message to be the
        // updateLog text written by offer.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster videos", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void mainScreenOffersUpdateAndApkArrivesOnExternalStorage() throws Exception {
        Host.signUp(start(), Host.newMobile(), "abc12345", "Alice");
        offer(false);
        // The static account left by sign-up is cleared before the second start(), which must
        // still reach MainActivity.
        ConversationApplication.currentAccount = null;
        assertTrue(start() instanceof MainActivity);
        AlertDialog dialog = offered();
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] download = new Intent[1];
        // getNextStartedService pops one intent per call, so polling skips other services until
        // one targets ApkDownloadService; the array hands the intent out of the lambda.
        assertTrue(Host.waitFor(() -> (download[0] = shadowOf(app).getNextStartedService()) != null
                && ApkDownloadService.class.getName().equals(download[0].getComponent().getClassName()), 5000));
        // Robolectric only records the service start, so the test builds the service from that
        // intent and delivers startCommand itself (flags 0, start id 1).
        Robolectric.buildService(ApkDownloadService.class, download[0]).create().startCommand(0, 1);
        // The APK is expected in the update folder under the source file's name.
        File arrived = new File(PathUtil.getUpdateAPKFolderPath(), apk.getName());
        Intent[] install = new Intent[1];
        // The install request is an ACTION_VIEW activity with the file Uri and the package-archive
        // MIME type; up to 30 s is allowed for the download.
        assertTrue(Host.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 30000));
        assertEquals(Uri.fromFile(arrived), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void manualCheckSaysUpToDateAndForcedUpdateCannotBeDeclined() throws Exception {
        Activity main = Host.signUp(start(), Host.newMobile(), "abc12345", "Alice");
        // leftrl leads to a screen with check_update; the first check sees version.json as it was
        // before the test and must report nothing new.
        Host.click(main, R.id.leftrl);
        Activity center = Host.next(main, 5000);
        Host.click(center, R.id.check_update);
        assertTrue(Host.waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The second check must see the rewritten file and offer the forced update.
        offer(true);
        Host.click(center, R.id.check_update);
        Dialog dialog = offered();
        // A forced offer is not cancelable and hides its negative button, so it cannot be
        // declined; dismiss closes it before the test ends.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.dismiss();
    }
}
