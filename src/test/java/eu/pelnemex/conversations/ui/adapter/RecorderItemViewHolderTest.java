/*
 * Exercises the recorder page inside a conversation with a friend, end to end against the backend.
 * Setup registers two cameras and a microphone that delivers samples in real time. openRecorder
 * signs Alice up, befriends Bob and opens the page, and it must run before film, tap or record.
 * The shadow camera is fed grey NV21 frames, the .ts segments are uploaded, and the encoded
 * pictures are decoded with FFmpeg to check pixels. The tests cover upload and sending, refusal of
 * short recordings, camera and flash controls, filter swipes, the chain of first-use guides, a
 * scrawl and a caption burned into the video, and failures from an unwritable output or missing
 * permissions.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrera.cameratookit.utils.FileUtil;
import com.valrera.cameratookit.view.CameraRecordView;

import com.valrera.cameratookit.scrawl.OperationUtils;
import com.valrera.cameratookit.scrawl.WhiteBoardVariable;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.RecorderConstants;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.guid.DefaultTourGuide;
import eu.pelnemex.conversations.guid.GuideUtils;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.friends.ContactDetailsActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-15: the recorder page of a conversation with a friend, camera frames fed as the host's camera gives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderItemViewHolderTest {
    /**
     * Set in boot; the other fields are set by openRecorder, except upload, which record sets.
     */
    private Application app;
    private ConversationActivity conversation;
    private RecorderItemViewHolder holder;
    private CameraRecordView camera;
    /**
     * One preview frame sized for the camera's preview size, filled grey; film hands the camera a
     * copy each time.
     */
    private byte[] frame;
    /**
     * The upload task registered for the recording that record last started.
     */
    private MultiCallbackUploadTask upload;

    /**
     * Runs before each test. It clears the scrawl save points, because the tests check their count
     * and the singleton keeps them between tests.
     */
    @Before
    public void boot() {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        OperationUtils.getInstance().getSavePoints().clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers facing 0 (back) with orientation 90 and facing 1 (front) with orientation 270.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // A microphone gives its samples in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as the samples would take at 44100 Hz: 4410 samples sleep 100
                    // ms, and a tiny read still sleeps at least 1 ms.
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples.
                    return 0;
                }
                return size;
            }
        });
    }

    /** Alice signs up, befriends Bob over the backend, reopens the app and opens Bob's conversation from his details. */
    private void openRecorder() throws Exception {
        Activity main = Host.signUp(start(), Host.newMobile(), "abc12345", "Alice");
        String alice = ConversationApplication.currentAccount.getJid().getLocalpart();
        String[] bob = Host.register("Bob");
        String bobId = bob[0];
        // Bob asks to add Alice with his own token, then Alice confirms with hers, so both sides
        // are friends on the backend.
        Host.api("/contact/add", bob[1], "id", alice);
        Host.api("/contact/confirm", ConversationApplication.currentAccount.getPassword(), "id", bobId);
        // Starting again from the splash loads the contact list, now including Bob.
        main = start();
        ContactInfo friend = null;
        // Keeps the last contact whose user id is Bob's; friend stays null if none matches.
        for (ContactInfo info : ((ConversationApplication) app).getContactManager().getContactInfoList()) {
            friend = bobId.equals(info.getUserInfo().getId()) ? info : friend;
        }
        ContactDetailsActivity.startThisActivity(main, friend, true);
        Activity details = Host.next(main, 5000);
        Host.click(details, R.id.contact_detail_sendMessage);
        conversation = (ConversationActivity) Host.next(details, 5000);
        MessagesFragment fragment = (MessagesFragment) conversation.getSupportFragmentManager().findFragmentByTag("messages");
        assertTrue(Host.waitFor(() -> fragment.recorderItemViewHolder != null, 10000));
        holder = fragment.recorderItemViewHolder;
        // The camera view is the preview container's first child.
        camera = (CameraRecordView) ((android.view.ViewGroup) holder.itemView.findViewById(R.id.container_preview)).getChildAt(0);
        // Recording needs an open camera with the preview cover hidden, so setup waits for both.
        assertTrue(Host.waitFor(() -> camera.cameraInstance().isCameraOpened()
                && holder.itemView.findViewById(R.id.preview_cover).getVisibility() != View.VISIBLE, 5000));
        // The device sits in the private field mCamera, read by reflection to get its preview
        // size.
        Camera.Size size = ((Camera) ReflectionHelpers.getField(camera.cameraInstance(), "mCamera")).getParameters().getPreviewSize();
        // NV21 takes width*height*3/2 bytes, e.g. 640x480 gives 460800; 128 for luma and both
        // chroma values gives mid grey.
        frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
    }

    private Activity start() throws Exception {
        return Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 60000);
    }

    /** The camera delivers a grey NV21 frame every 66 ms for this long. */
    private void film(long millis) {
        // A new copy of the frame goes in each time, and each is followed by a 66 ms pause, about
        // 15 frames a second. film(3000) delivers about 45 frames.
        Camera device = (Camera) ReflectionHelpers.getField(camera.cameraInstance(), "mCamera");
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(device).invokePreviewCallback(frame.clone());
            Host.waitFor(() -> false, 66);
        }
    }

    /**
     * Clicks a view inside the recorder page, then lets 50 ms pass so the click's effects settle.
     */
    private void tap(int id) {
        holder.itemView.findViewById(id).performClick();
        Host.waitFor(() -> false, 50);
    }

    /** Bytes the backend serves at this path with Alice's token, or null when it has none. */
    private static byte[] download(String path) throws Exception {
        return Host.download(path, ConversationApplication.currentAccount.getPassword());
    }

    /** Taps record, lets the camera film for this long, taps record again; returns the recording's folder. */
    private File record(long millis) {
        tap(R.id.record_toggle_btn);
        assertTrue(Host.waitFor(() -> camera.isRecording() && (upload = TransferTsManager.INSTANCE.getTask(
                FileUtil.getPureFileName(holder.getRecordAbsolutePath()))) != null, 5000));
        film(millis);
        tap(R.id.record_toggle_btn);
        // The segments and playlist lie in the temp folder derived from the recording's path.
        return new File(FileUtil.generateVideoTempPath(holder.getRecordAbsolutePath()));
    }

    /** The RGB of pixel (x, y) in the 5th picture of the recording's first segment. */
    private static int[] pixel(File dir, int x, int y) throws Exception {
        // Decodes the .ts file listed first and skips to its fifth picture, past the opening
        // frames.
        File[] parts = dir.listFiles((d, name) -> name.endsWith(".ts"));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(parts[0])) {
            grabber.start();
            Frame picture = null;
            for (int i = 0; i < 5; i++) {
                picture = grabber.grabImage();
            }
            // The picture is packed BGR, 3 bytes a pixel. The offset is y*stride+x*3: with a
            // stride of 1440, (105,105) is at 151515. The bytes are returned reordered as R, G, B.
            ByteBuffer bgr = (ByteBuffer) picture.image[0];
            int at = y * picture.imageStride + x * 3;
            return new int[]{bgr.get(at + 2) & 0xff, bgr.get(at + 1) & 0xff, bgr.get(at) & 0xff};
        }
    }

    /**
     * Sends down, ten moves spaced evenly along the line, then up. For (250,100)→(50,110) the
     * fifth move is at (150,105). The pause between moves is millis/10, so millis sets the swipe's
     * speed.
     */
    private void drag(View view, float x0, float y0, float x1, float y1, long millis) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            Host.waitFor(() -> false, millis / 10);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.waitFor(() -> false, 20);
    }

    private String filterShown() {
        return ((TextView) holder.itemView.findViewById(R.id.filter_change_tip)).getText().toString();
    }

    private DefaultTourGuide guide() {
        return ((MessagesFragment) conversation.getSupportFragmentManager().findFragmentByTag("messages")).getTutorialHandler();
    }

    /**
     * A 3 s recording must finish uploading. The playlist and every .ts segment must match byte
     * for byte what the backend serves, and the sent message must reach STATUS_SEND with the
     * playlist id in its out-of-band element.
     */
    @Test
    public void threeSecondRecordingIsUploadedAndSent() throws Exception {
        openRecorder();
        File dir = record(3000);
        MultiCallbackUploadTask task = upload;
        assertTrue("state " + task.getTaskState(), Host.waitFor(() -> task.getTaskState() == MultiCallbackUploadTask.TASK_SUCCEED, 30000));
        // The upload id is folder/playlist; the folder is the part before the first '/', where the
        // segments are served.
        String id = task.uploadInfo.getId(), folder = id.substring(0, id.indexOf('/'));
        File playlist = new File(task.getM3u8Path());
        assertEquals(dir, playlist.getParentFile());
        assertArrayEquals(Files.readAllBytes(playlist.toPath()), download(id));
        File[] parts = dir.listFiles((d, name) -> name.endsWith(".ts"));
        assertTrue(parts.length > 0);
        for (File part : parts) {
            assertArrayEquals(Files.readAllBytes(part.toPath()), download(folder + "/" + part.getName()));
        }
        Message sent = conversation.getSelectedConversation().getLatestMessage();
        assertTrue(Host.waitFor(() -> sent.getStatus() == Message.STATUS_SEND, 10000));
        assertTrue(sent.getOobElement().toString().contains(id));
    }

    /**
     * A 400 ms recording is refused with a toast. Its upload task must be dropped and no playlist
     * written, locally or on the backend, and the record button must be usable again.
     */
    @Test
    public void recordingUnderOneSecondIsRefusedAndItsUploadCancelled() throws Exception {
        openRecorder();
        File dir = record(400);
        String id = FileUtil.getPureFileName(holder.getRecordAbsolutePath());
        assertTrue(Host.waitFor(() -> "录制时间过短".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.waitFor(() -> TransferTsManager.INSTANCE.getTask(id) == null, 5000));
        assertFalse(new File(dir, id + ".m3u8").exists());
        // Waits 2 s so that any upload still under way would have reached the backend before it is
        // checked.
        Host.waitFor(() -> false, 2000);
        // The backend folder is Alice's local part, a dash, and the recording's file name.
        String folder = ConversationApplication.currentAccount.getJid().getLocalpart() + "-" + id;
        assertNull(download(folder + "/" + folder + ".m3u8"));
        assertTrue(holder.itemView.findViewById(R.id.record_toggle_btn).isEnabled());
    }

    /**
     * Checks the camera and flash controls, the filter swipes and the order of the first-use
     * guides. The page opens on the front camera with the flash hidden and a guide showing; the
     * switch button brings the back camera and the flash.
     */
    @Test
    public void cameraControlsFiltersAndFirstUseGuides() throws Exception {
        openRecorder();
        View flash = holder.itemView.findViewById(R.id.lighting_toggle_btn);
        assertFalse(camera.isCameraBackForward());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertTrue(guide().isShowing());
        tap(R.id.camera_switch_btn);
        assertTrue(camera.isCameraBackForward() && camera.cameraInstance().isCameraOpened());
        assertEquals(View.VISIBLE, flash.getVisibility());
        Camera device = (Camera) ReflectionHelpers.getField(camera.cameraInstance(), "mCamera");
        Camera.Parameters parameters = device.getParameters();
        // The flash toggle needs the torch mode among those the device supports.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.setParameters(parameters);
        tap(R.id.lighting_toggle_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        tap(R.id.lighting_toggle_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());
        tap(R.id.camera_switch_btn);
        assertFalse(camera.isCameraBackForward());
        assertEquals(View.INVISIBLE, flash.getVisibility());

        // The first recording shows the filter guide; a filter swipe then shows the paint guide.
        ReflectionHelpers.setStaticField(RecorderItemViewHolder.class, "mcureffect", 0);
        // Starting a recording moves the guide onto the camera view, the filter guide.
        tap(R.id.record_toggle_btn);
        assertTrue(Host.waitFor(camera::isRecording, 5000));
        assertTrue(guide().isShowing() && ReflectionHelpers.<View>getField(guide(), "mHighlightedView") == camera);
        int last = RecorderConstants.effectConfigsPair.size() - 1;
        // A leftward swipe moves to filter 1 and moves the guide to the brush.
        drag(camera, 250, 100, 50, 110, 200);
        assertEquals(RecorderConstants.effectConfigsPair.get(1).second, filterShown());
        assertEquals(RecorderConstants.effectConfigsPair.get(1).first, ReflectionHelpers.getField(camera, "mFilterConfig"));
        assertEquals(R.id.brushiv, ReflectionHelpers.<View>getField(guide(), "mHighlightedView").getId());
        // Two rightward swipes go from filter 1 to 0 and then wrap to the last filter.
        drag(camera, 50, 100, 250, 100, 200);
        drag(camera, 50, 100, 250, 100, 200);
        assertEquals(RecorderConstants.effectConfigsPair.get(last).second, filterShown());
        // A leftward swipe from the last filter wraps to 0.
        drag(camera, 250, 100, 50, 100, 200);
        assertEquals(RecorderConstants.effectConfigsPair.get(0).first, ReflectionHelpers.getField(camera, "mFilterConfig"));
        // The slow (700 ms) swipe, the mostly vertical one and the 100 px one must all leave
        // filter 0 shown.
        drag(camera, 250, 100, 50, 100, 700);
        drag(camera, 200, 20, 40, 250, 200);
        drag(camera, 200, 100, 100, 100, 200);
        assertEquals(RecorderConstants.effectConfigsPair.get(0).second, filterShown());
        tap(R.id.cancel_record);
        assertTrue(Host.waitFor(() -> !camera.isRecording(), 5000));

        // Brush OK shows the text guide; opening the caption ends the chain for good.
        tap(R.id.brushiv);
        tap(R.id.brushokiv);
        assertEquals(R.id.editiv, ReflectionHelpers.<View>getField(guide(), "mHighlightedView").getId());
        tap(R.id.editiv);
        assertFalse(guide().isShowing());
        assertFalse(holder.needGuide(GuideUtils.Guide.FILTER));
    }

    /**
     * A stroke drawn with the first colour lands in the video near that colour, while elsewhere
     * the frame stays grey.
     */
    @Test
    public void scrawlDrawnBeforeRecordingIsInTheFrames() throws Exception {
        openRecorder();
        View pen = holder.itemView.findViewById(R.id.db_view);
        // Opens the drawing layer and picks the first colour before the stroke.
        tap(R.id.brushiv);
        tap(R.id.color1tv);
        drag(pen, 200, 200, 300, 300, 30);
        // The pen icon again closes the layer and undoes the last stroke; OK keeps the drawing.
        tap(R.id.brushiv);
        assertEquals(View.GONE, pen.getVisibility());
        assertEquals(0, OperationUtils.getInstance().getSavePoints().size());
        tap(R.id.brushiv);
        assertEquals(View.VISIBLE, pen.getVisibility());
        // Twenty-one horizontal strokes, 3 px apart from y=40 to y=100, fill a block.
        for (int y = 40; y <= 100; y += 3) {
            drag(pen, 40, y, 100, y, 30);
        }
        tap(R.id.brushokiv);
        File dir = record(1500);
        // Waits until a segment has been written and added to the playlist, so there is a picture
        // to decode.
        assertTrue(Host.waitFor(() -> upload.m3u8Added, 20000));
        // FFmpeg is handed the bitmap's bytes as RGBA, the order of ARGB_8888 on Android; this host's may differ.
        ByteBuffer ink = ByteBuffer.allocate(4);
        Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        dot.eraseColor(WhiteBoardVariable.Color.SCRAWLCOLOR1);
        dot.copyPixelsToBuffer(ink);
        // The drawn pixel must be within 50 of the ink on each channel and the plain one within 20
        // of grey 128.
        int[] drawn = pixel(dir, 105, 105), grey = pixel(dir, 400, 300);
        for (int c = 0; c < 3; c++) {
            assertTrue(Arrays.toString(drawn), Math.abs(drawn[c] - (ink.get(c) & 0xff)) < 50);
            assertTrue(Arrays.toString(grey), Math.abs(grey[c] - 128) < 20);
        }
    }

    /**
     * A caption typed before recording is limited to three lines and is drawn as a dark band in
     * the video. Afterwards the recorder closes and empties it.
     */
    @Test
    public void captionTypedBeforeRecordingIsInTheFramesAndKeepsThreeLines() throws Exception {
        openRecorder();
        // Typed before the next layout pass: this host has no keyboard window, and a layout with the
        // keyboard down and the caption empty closes the caption.
        TextView caption = holder.itemView.findViewById(R.id.input_edit);
        holder.itemView.findViewById(R.id.editiv).performClick();
        caption.setText("HI");
        Host.waitFor(() -> false, 100);
        assertEquals(View.VISIBLE, caption.getVisibility());
        // A fourth line is dropped, leaving three.
        caption.setText("HI\n2\n3\n4");
        assertEquals("HI\n2\n3", caption.getText().toString());
        File dir = record(1500);
        assertTrue(Host.waitFor(() -> upload.m3u8Added, 20000));
        // Maps screen pixels to the 480-wide video: on a 1080-wide screen the scale is 0.444, so a
        // caption centred at y=950 is sampled at y=421.
        float scale = 480f / app.getResources().getDisplayMetrics().widthPixels;
        int[] band = pixel(dir, 20, (int) ((caption.getY() + caption.getHeight() / 2f) * scale));
        int[] above = pixel(dir, 20, (int) ((caption.getY() - 20) * scale));
        // The band must be dark on every channel, while 20 px above it the grey frame shows, its
        // green above 100.
        assertTrue(Arrays.toString(band), band[0] < 60 && band[1] < 60 && band[2] < 60);
        assertTrue(Arrays.toString(above), above[1] > 100);
        // the recorder's reset closes the caption, its text cleared
        assertEquals(View.GONE, caption.getVisibility());
        assertEquals("", caption.getText().toString());
    }

    /**
     * With MP4 output and a plain file where the record folder should be, the recorder cannot open
     * its output. It must show the failure toast, stop recording and re-enable the record button.
     */
    @Test
    public void recorderThatCannotWriteItsFileReportsFailure() throws Exception {
        openRecorder();
        // an MP4 recording whose folder is taken by a file: the recorder cannot open its output
        camera.getRecorderParameters().setVideoOutputFormat("mp4");
        File folder = new File(eu.pelnemex.conversations.common.util.PathUtil.getConversationsRecordDirectory());
        // The folder's delete must succeed before a file can take its name.
        assertTrue(folder.delete() && folder.createNewFile());
        tap(R.id.record_toggle_btn);
        assertTrue(Host.waitFor(() -> "录制失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(camera.isRecording());
        assertTrue(holder.itemView.findViewById(R.id.record_toggle_btn).isEnabled());
    }

    /**
     * With camera and microphone denied, tapping record must request both, camera first.
     */
    @Test
    public void recordWithoutCameraAndMicrophoneAsksForBoth() throws Exception {
        openRecorder();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        tap(R.id.record_toggle_btn);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(conversation).getLastRequestedPermission().requestedPermissions);
    }
}
