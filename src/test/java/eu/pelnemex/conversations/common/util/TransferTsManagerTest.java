/*
 * Exercises TransferTsManager's downloads of HLS videos into the folder for received videos. The
 * @Before step registers two users over HTTP, makes them friends, sets A as the current account,
 * and uploads a recording, leaving its backend id in video. Tests either download that video from
 * the backend, or point the system property conversations.server at a small HttpServer of their
 * own that holds or shapes the answers. That property is always set back in a finally block.
 * Completion is seen through Result, which the download callbacks fill and waitFor checks.
 */
package eu.pelnemex.conversations.common.util;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.ex.HttpException;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.model.own.TsDownloadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import static eu.pelnemex.conversations.Host.api;
import static eu.pelnemex.conversations.ui.ConversationTest.recording;
import static eu.pelnemex.conversations.Host.register;
import static eu.pelnemex.conversations.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 41, download half: TS videos fetched by TransferTsManager from the backend replacement with the user's token. */
@RunWith(RobolectricTestRunner.class)
public class TransferTsManagerTest {
    /**
     * The id the backend gave the uploaded playlist. It serves both as the remote name and,
     * through local, as the local path.
     */
    private String video;
    /**
     * The segment of the uploaded recording, compared byte for byte with the downloaded copy.
     */
    private File recorded;

    /** A and B are friends (made over HTTP); A, the app's account, uploads a recording to B as the recorder does. */
    @Before
    public void uploadAVideo() throws Exception {
        Host.boot(RuntimeEnvironment.getApplication());
        // register returns the user's id at index 0 and the token at index 1. The token is also
        // handed to Account as its password.
        String[] a = register("Alice");
        String[] b = register("Bob");
        api("/contact/add", a[1], "id", b[0], "message", "hi");
        api("/contact/confirm", b[1], "id", a[0]);
        // Downloads run as the current account, so it is set before any task starts.
        ConversationApplication.currentAccount = new Account(Jid.fromString(a[0] + "@localhost"), a[1]);
        String id = String.valueOf(System.currentTimeMillis());
        File[] files = recording(id);
        recorded = files[0];
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.newUploadTask(id, b[0]);
        task.prepareUploadVideo(files[0].getPath());
        task.prepareUploadComplete(files[1].getPath(), files[2].getPath());
        // uploadInfo is set once the upload has ended. If it is still absent after 20 s, the setup
        // fails.
        assertTrue(waitFor(() -> task.uploadInfo != null, 20000));
        video = task.uploadInfo.getId();
    }

    @Test
    public void downloadFetchesThePlaylistAndItsSegmentsOrReports404() throws Exception {
        File playlist = local(video);
        Result result = new Result();
        TransferTsManager.INSTANCE.newDownloadTask(playlist.getPath(), video, result);
        assertTrue(waitFor(() -> result.done, 20000));
        assertEquals(null, result.error);
        // The local playlist must name the segment, and the segment beside it must hold the
        // uploaded bytes.
        assertTrue(Files.readAllLines(playlist.toPath()).contains(recorded.getName()));
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(new File(playlist.getParentFile(), recorded.getName()).toPath()));

        Result missing = new Result();
        // An id the backend never had: the task must end through onError carrying the HTTP status.
        TransferTsManager.INSTANCE.newDownloadTask(local("gone/gone.m3u8").getPath(), "gone/gone.m3u8", missing);
        assertTrue(waitFor(() -> missing.done, 20000));
        // The error is cast to xUtils' HttpException to read its status code, 404.
        assertEquals(404, ((HttpException) missing.error).getCode());
    }

    /** A server of the test holds a segment back, so that a single download can cancel the one under way. */
    @Test
    public void singleDownloadCancelsTheOthers() throws Exception {
        // asked opens when the segment request arrives; release lets the held handler answer.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // The playlist lists one segment, slow0.ts. Segment requests block for up to 20 s on
            // release and then get 188 zero bytes.
            byte[] body = "#EXTM3U\n#EXTINF:1.000000,\nslow0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().endsWith(".ts")) {
                asked.countDown();
                try {
                    // The handler waits here, on the server's thread, so the first download stays
                    // held in the middle of its segment.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = new byte[188];
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        slow.start();
        File held = local("slow/slow.m3u8");
        Result first = new Result();
        Result second = new Result();
        try {
            System.setProperty("conversations.server", "http://127.0.0.1:" + slow.getAddress().getPort());
            TransferTsManager.INSTANCE.newDownloadTask(held.getPath(), "slow/slow.m3u8", first);
            // A segment request shows the first download is under way. Switching the server back
            // lets the single download reach the real backend.
            assertTrue(waitFor(() -> asked.getCount() == 0, 20000));
            System.setProperty("conversations.server", Host.SERVER);
            TransferTsManager.INSTANCE.newSingleDownloadTask(local(video).getPath(), video, second);
        } finally {
            System.setProperty("conversations.server", Host.SERVER);
            // Releasing in finally unblocks the held handler even when an assertion above fails.
            release.countDown();
        }
        assertTrue(waitFor(() -> second.done, 20000));
        assertEquals(null, second.error);
        // A 1 s pause gives the cancelled download time to end, if it were still running, before
        // the checks.
        waitFor(() -> false, 1000);
        assertFalse(first.done);
        // The held segment must never be written, because its download was cancelled before the
        // answer came.
        assertFalse(new File(held.getParentFile(), "slow0.ts").exists());
        slow.stop(0);
    }

    /** Where the app keeps a received video (MessageOobReceived.getLocalPath). */
    private static File local(String id) {
        // Built from the external storage root, conversations/video and the id. The id may itself
        // hold a subfolder, as in slow/slow.m3u8.
        return new File(Environment.getExternalStorageDirectory() + "/conversations/video/" + id);
    }

    /**
     * Records only how a download ends. done and error are volatile because the callbacks run on
     * threads other than the polling test. error is set before done, so a done that is seen comes
     * with its error.
     */
    private static final class Result implements DownloadTsUtil.TSDownLoadCallback {
        volatile boolean done;
        volatile Throwable error;

        @Override
        public void onStarted() {
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onError(Throwable ex) {
            error = ex;
            done = true;
        }

        @Override
        public void onLoading(int index, float total, float current, TreeMap<Integer, TsDownloadInfo> parts) {
        }

        @Override
        public void onM3u8Finish(TsDownloadInfo playlist) {
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFinish() {
        }
    }

    /** A playlist whose duration lines carry titles is fetched whole, also after the TS downloads were once cancelled. */
    @Test
    public void titledPlaylistIsFetchedAfterTsDownloadsWereCancelled() throws Exception {
        // The TS downloads are cancelled first, so the download below starts after a cancellation.
        HttpUtil.INSTANCE.cancelDownloadTsTask();
        HttpServer titled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        titled.createContext("/", ex -> {
            // Segments get 188 zero bytes. Any other path gets a playlist whose EXTINF line
            // carries the title "first part" after the comma.
            byte[] body = ex.getRequestURI().getPath().endsWith(".ts") ? new byte[188]
                    : "#EXTM3U\n#EXTINF:1.000000,first part\ntitled0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        titled.start();
        File playlist = local("titled/titled.m3u8");
        Result result = new Result();
        try {
            System.setProperty("conversations.server", "http://127.0.0.1:" + titled.getAddress().getPort());
            TransferTsManager.INSTANCE.newDownloadTask(playlist.getPath(), "titled/titled.m3u8", result);
            assertTrue(waitFor(() -> result.done, 20000));
        } finally {
            System.setProperty("conversations.server", Host.SERVER);
            titled.stop(0);
        }
        assertEquals(null, result.error);
        // The whole 188-byte segment must be saved next to the playlist, which shows the titled
        // line was read as a segment entry.
        assertEquals(188, new File(playlist.getParentFile(), "titled0.ts").length());
    }
}
