/*
 * Checks TransferTsManager's uploads of recorded HLS playlists to the backend as user A. Setup
 * registers three users, befriends A with one of them, sets A as the current account and makes a
 * record folder in the cache, where playlist and preview write the inputs. Tasks are either
 * restarted from a finished playlist with restartUploadTask, or built with newUploadTask and given
 * a part first and the playlist later. Each test then waits on getTaskState and compares what the
 * backend serves with the local files through Host.download. A cancelled task must drop out of the
 * manager's lookup by id.
 */
package eu.pelnemex.conversations.common.util;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.model.own.TsUploadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 41, upload half: recorded playlists sent part by part to the backend replacement as the account of A. */
@RunWith(RobolectricTestRunner.class)
public class TransferTsManagerUploadTest {
    /**
     * The cache folder where every test's parts, playlists and preview go.
     */
    private File dir;
    /**
     * Each array holds a registered user's id at index 0 and token at index 1.
     */
    private String[] a, friend, stranger;

    /** A (the app's account) and a friend, both registered over HTTP, and a user who is not A's friend. */
    @Before
    public void users() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        a = Host.register("Alice");
        friend = Host.register("Bob");
        stranger = Host.register("Carol");
        // Only A and friend are made contacts; stranger stays outside A's contacts for the refusal
        // test.
        Host.api("/contact/add", a[1], "id", friend[0]);
        Host.api("/contact/confirm", friend[1], "id", a[0]);
        ConversationApplication.currentAccount = new Account(Jid.fromString(a[0] + "@localhost"), a[1]);
        dir = new File(app.getCacheDir(), "record");
        dir.mkdirs();
    }

    @Test
    public void restartUploadTaskSendsEveryPartThenThePlaylist() throws Exception {
        String id = String.valueOf(System.currentTimeMillis());
        File playlist = playlist(id, 500, 300);
        try {
            // A preview that does not exist must make restartUploadTask throw before any task is
            // registered under the id.
            TransferTsManager.INSTANCE.restartUploadTask(id, friend[0], playlist.getPath(), new File(dir, "none.jpg").getPath());
            fail("a missing preview is refused");
        } catch (FileNotFoundException expected) {
            assertNull(TransferTsManager.INSTANCE.getTask(id));
        }
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.restartUploadTask(id, friend[0], playlist.getPath(), preview().getPath());
        assertSame(task, TransferTsManager.INSTANCE.getTask(id));
        assertTrue(Host.waitFor(() -> task.getTaskState() == MultiCallbackUploadTask.TASK_SUCCEED, 20000));
        // The backend's id reads folder/name, and the folder part is cut at the first slash. For
        // example, for A's id u and id 123 the folder must read u-123.
        String video = task.uploadInfo.getId(), folder = video.substring(0, video.indexOf('/'));
        assertEquals(a[0] + "-" + id, folder);
        assertArrayEquals(Files.readAllBytes(playlist.toPath()), Host.download(video, a[1]));
        // Both parts, id0.ts and id1.ts, must be served from that folder with their local bytes.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(new File(dir, id + i + ".ts").toPath()), Host.download(folder + "/" + id + i + ".ts", a[1]));
        }
    }

    @Test
    public void partsRefusedWith40006To40009CountAsSentAnyOtherErrorFailsTheTask() throws Exception {
        // Parts to a stranger are answered 40009: the playlist still goes out, and its own 40009 ends the task.
        String id = String.valueOf(System.currentTimeMillis());
        MultiCallbackUploadTask refused = TransferTsManager.INSTANCE.restartUploadTask(id, stranger[0], playlist(id, 500, 300).getPath(), preview().getPath());
        assertTrue(Host.waitFor(() -> refused.getTaskState() == MultiCallbackUploadTask.TASK_ERROR, 20000));
        assertEquals(40009, refused.getTaskErrorCode());

        // An empty part is answered 40001: the task fails with 40005 and the playlist is never sent.
        String id2 = String.valueOf(System.currentTimeMillis() + 1);
        // Sizes 500 and 0 make the second part an empty file.
        MultiCallbackUploadTask failed = TransferTsManager.INSTANCE.restartUploadTask(id2, friend[0], playlist(id2, 500, 0).getPath(), preview().getPath());
        assertTrue(Host.waitFor(() -> failed.getTaskState() == MultiCallbackUploadTask.TASK_ERROR, 20000));
        assertEquals(40005, failed.getTaskErrorCode());
        // The pause gives a late playlist send time to reach the backend before the test checks
        // that it is absent.
        Host.waitFor(() -> false, 1000);
        // Host.download returns null for a file the backend lacks. The path follows the folder
        // naming checked in the first test.
        assertNull(Host.download(a[0] + "-" + id2 + "/" + a[0] + "-" + id2 + ".m3u8", a[1]));
    }

    @Test
    public void cancelUploadForgetsTheTaskAndItsListeners() throws Exception {
        String id = String.valueOf(System.currentTimeMillis());
        playlist(id, 500, 300);
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.newUploadTask(id, friend[0]);
        // A one-element array lets the anonymous callback set a flag that the test reads.
        boolean[] heard = new boolean[1];
        task.addUploadCallback(new UploadTsTask.TSUpLoadCallback() {
            @Override
            public void onSuccess(UploadInfo info) {
                heard[0] = true;
            }

            @Override
            public void onError(int index, int code, UploadInfo info) {
                heard[0] = true;
            }

            @Override
            public void onUploading(TreeMap<Integer, TsUploadInfo> parts) {
                heard[0] = true;
            }

            @Override
            public void onFinish() {
                heard[0] = true;
            }
        });
        // One part is handed over, and the task is cancelled right after.
        task.prepareUploadVideo(new File(dir, id + "0.ts").getPath());
        TransferTsManager.INSTANCE.cancelUpload(task);
        assertNull(TransferTsManager.INSTANCE.getTask(id));
        // Two seconds for any callback that might still arrive; none may come.
        Host.waitFor(() -> false, 2000);
        assertFalse(heard[0]);
    }

    /** A playlist of two parts of these sizes, as the recorder writes them next to it. */
    private File playlist(String id, int... sizes) throws Exception {
        // The header of a version 3 playlist with a 5 s target. Each part adds a 5 s EXTINF entry
        // naming idN.ts relative to the playlist.
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n");
        for (int i = 0; i < sizes.length; i++) {
            byte[] part = new byte[sizes[i]];
            // Each part is filled with one byte value, 0x47 plus its index. The parts differ, so a
            // swapped part fails the byte comparison.
            java.util.Arrays.fill(part, (byte) (0x47 + i));
            Files.write(new File(dir, id + i + ".ts").toPath(), part);
            m3u8.append("#EXTINF:5.000000,\n").append(id).append(i).append(".ts\n");
        }
        File playlist = new File(dir, id + ".m3u8");
        Files.write(playlist.toPath(), m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        return playlist;
    }

    private File preview() throws Exception {
        File jpg = new File(dir, "preview.jpg");
        Files.write(jpg.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        return jpg;
    }

    @Test
    public void playlistAddedAfterItsPartWasSentIsCompleted() throws Exception {
        String id = String.valueOf(System.currentTimeMillis());
        File playlist = playlist(id, 500);
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.newUploadTask(id, friend[0]);
        // The part is sent before any playlist exists; the state TASK_UPLOADING shows that the
        // task took it.
        task.prepareUploadVideo(new File(dir, id + "0.ts").getPath());
        assertTrue(Host.waitFor(() -> task.getTaskState() == MultiCallbackUploadTask.TASK_UPLOADING, 20000));
        // Only now do the playlist and preview come. The task must still reach TASK_SUCCEED and
        // send the playlist.
        task.prepareUploadComplete(playlist.getPath(), preview().getPath());
        assertTrue(Host.waitFor(() -> task.getTaskState() == MultiCallbackUploadTask.TASK_SUCCEED, 20000));
        assertArrayEquals(Files.readAllBytes(playlist.toPath()), Host.download(task.uploadInfo.getId(), a[1]));
    }

    @Test
    public void restartedUploadIsCancelledBeforeItsPlaylistIsSent() throws Exception {
        String id = String.valueOf(System.currentTimeMillis());
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.restartUploadTask(id, friend[0], playlist(id, 500, 300).getPath(), preview().getPath());
        // Cancelled straight after the restart, before the parts and playlist can finish. The task
        // must leave the manager at once.
        TransferTsManager.INSTANCE.cancelUpload(task);
        assertNull(TransferTsManager.INSTANCE.getTask(id));
    }
}
