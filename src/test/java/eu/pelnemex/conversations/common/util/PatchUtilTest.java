/*
 * Drives the patch check the start screen runs at launch. Each test replaces the content of a
 * version.json file with a patch offer that points at a zip it built. It then launches
 * StartActivity, waits until PatchUtil reports the offered version, and puts the file's earlier
 * bytes back in a finally block. The first test checks what lands in the folder for version 7. The
 * second offers version 8 first as a cut-short zip and then as the whole zip, and only the whole
 * zip may get its version recorded.
 */
package eu.pelnemex.conversations.common.util;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 38: the start asks for a patch; the zip the backend offers is downloaded, unpacked inside its folder, and its version recorded. */
@RunWith(RobolectricTestRunner.class)
public class PatchUtilTest {
    /**
     * The folder comes from the STUBS_DATA environment variable, with a fixed fallback under /tmp.
     * Both tests overwrite this file and restore it afterwards.
     */
    private static final Path VERSION = Paths.get(System.getenv().getOrDefault("STUBS_DATA", "/tmp/conversations-stubs"),
            "version.json");

    @Test
    public void startDownloadsUnpacksAndRecordsThePatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        File zip = File.createTempFile("patch-", ".zip");
        byte[] jar = "patch classes".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries carry the same bytes: the jar, an asset in a subfolder, and a name
            // starting with .. that climbs out of the patch folder. The end of the test checks
            // that the last one never reaches the folder's parent.
            for (String name : new String[]{"patch.jar", "assets/logo.png", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(jar);
            }
        }
        // The earlier offer is kept so the finally block can restore it for other tests, even when
        // the wait below fails.
        byte[] saved = Files.readAllBytes(VERSION);
        // patchFile is the absolute local path of the zip just written, so the offer points at
        // this test's own file.
        Files.write(VERSION, ("{\"patchVersion\": \"7\", \"patchFile\": \"" + zip.getAbsolutePath()
                + "\", \"updateVersion\": \"\", \"apkFile\": \"\", \"forceUpdate\": false, \"updateLog\": \"\"}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Robolectric.buildActivity(StartActivity.class).setup();
            // Download and unpacking finish off the test thread, so the test waits up to 20 s. A
            // recorded version 7 is taken as the sign that the whole job ended.
            assertTrue(Host.waitFor(() -> "7".equals(PatchUtil.getPatchInfo(app).getPatchVersion()), 20000));
        } finally {
            Files.write(VERSION, saved);
            zip.delete();
        }
        // The jar path for version 7 must hold exactly the bytes written into every entry.
        assertArrayEquals(jar, Files.readAllBytes(new File(PathUtil.getPatchJarPath(app, "7")).toPath()));
        assertTrue(new File(PathUtil.getPatchAssetsPath(app, "7"), "logo.png").isFile());
        // The ../outside.txt entry would resolve to the parent of the version 7 folder. Its
        // absence there shows that entry names are not followed out of the folder.
        assertFalse(new File(new File(PathUtil.getPatchFolderPath(app, "7")).getParentFile(), "outside.txt").exists());
        assertFalse(PatchUtil.patchDownloading);
    }

    @Test
    public void aPatchCutShortIsNotRecordedAndTheWholeOneIsFoundComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        File zip = File.createTempFile("patch-", ".zip");
        // 100000 seeded random bytes barely compress, so cutting the zip file in half cuts into
        // the jar entry's data. Seed 1 keeps the run repeatable.
        byte[] jar = new byte[100000];
        new java.util.Random(1).nextBytes(jar);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("patch.jar"));
            out.write(jar);
        }
        byte[] whole = Files.readAllBytes(zip.toPath()), saved = Files.readAllBytes(VERSION);
        // The zip on disk is overwritten with its first half, while whole keeps the full bytes for
        // the second round.
        Files.write(zip.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        Files.write(VERSION, ("{\"patchVersion\": \"8\", \"patchFile\": \"" + zip.getAbsolutePath()
                + "\", \"updateVersion\": \"\", \"apkFile\": \"\", \"forceUpdate\": false, \"updateLog\": \"\"}")
                .getBytes(StandardCharsets.UTF_8));
        File unpacked = new File(PathUtil.getPatchJarPath(app, "8"));
        try {
            Robolectric.buildActivity(StartActivity.class).setup();
            // The jar file appearing shows that unpacking began on the cut-short zip. The
            // following waitFor has a condition that never holds, so it acts as a 2 s pause for
            // that attempt to end.
            assertTrue(Host.waitFor(unpacked::exists, 20000));
            Host.waitFor(() -> false, 2000);
            // No version may be recorded for a patch whose zip could not be read to its end.
            assertEquals("", PatchUtil.getPatchInfo(app).getPatchVersion());

            // The full zip goes back at the same path, and the start screen is launched again;
            // this time it must record version 8.
            Files.write(zip.toPath(), whole);
            Robolectric.buildActivity(StartActivity.class).setup();
            assertTrue(Host.waitFor(() -> "8".equals(PatchUtil.getPatchInfo(app).getPatchVersion()), 20000));
        } finally {
            Files.write(VERSION, saved);
            zip.delete();
        }
        // The jar left from the first round must have been replaced by the complete bytes.
        assertArrayEquals(jar, Files.readAllBytes(unpacked.toPath()));
        assertTrue(PatchUtil.checkResourcesExist(app, PatchUtil.getPatchInfo(app)));
    }
}
