/*
 * Drives the avatar-change screen end to end under Robolectric with native graphics. Each test
 * except the last signs up a fresh user through Host, opens the personal center and, from its
 * avatar, the detail screen. It then picks or shoots a photo, which the crop screen has to load.
 * boot writes a 3000x2000 gradient JPEG into DCIM and registers MediaStoreProvider, so media-store
 * queries resolve to that file. The tests share the photo file and the center controller, which
 * detail() sets and the first test resumes afterwards; the last test builds the crop screen
 * straight from a non-image file and feeds it hand-made touches.
 */
package eu.pelnemex.conversations.ui.friends;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.ui.PersonalCenterActivity;
import eu.pelnemex.conversations.ui.common.CropImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 36: a photo picked from the media store is cropped (Fresco), compressed, uploaded and shown as the avatar;
 * the camera needs a mounted SD card; a failed upload restores the account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserDetailModifyActivityTest {
    private Application app;
    private File photo;
    /**
     * Set by detail() and kept so pickedPhotoBecomesTheAvatar can pause and resume the personal
     * center after the upload, then read its avatar view.
     */
    private ActivityController<PersonalCenterActivity> center;

    /** The host's media store: the images a person has on the phone. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; boot fills it before
         * registering the provider, and query reads it on every call.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, gets a one-row cursor with
            // only the DATA column, so a picker that resolves the chosen item's file path always
            // lands on the test photo.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /** The media scanner, which Android asks when a file URI is handed to the camera. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Wraps the path passed as arg in a file URI under EXTRA_STREAM; method and extras are
            // not read.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG, whatever it points to.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        // Storage, phone-state and camera permissions are granted before any screen is built, so
        // the flows never meet an ungranted permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Mounted is the baseline; the camera test switches it to removed and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_3000x2000.jpg");
        // Creates the DCIM folder if it is missing; without it ImageIO.write could not create the
        // file.
        photo.getParentFile().mkdirs();
        // A large, non-uniform picture rather than a blank one: a 3000 by 2000 RGB image filled
        // with a diagonal orange-to-blue gradient.
        BufferedImage image = new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, Color.ORANGE, 3000, 2000, Color.BLUE));
        g.fillRect(0, 0, 3000, 2000);
        g.dispose();
        ImageIO.write(image, "jpg", photo);
        // query reads this static at call time, so it only has to be set before the first query.
        MediaStoreProvider.path = photo.getPath();
        // Registers the provider under the media store authority, so resolver calls on MediaStore
        // URIs reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /** Signs up, opens the personal center and, from its avatar, this screen. */
    private Activity detail() throws Exception {
        // Drains activity starts left from earlier steps, so Host.next and Host.nextStarted below
        // see only what this flow starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        Activity welcome = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 20000);
        // A fresh number from Host.newMobile keeps runs from colliding on an account that already
        // exists.
        Activity main = Host.signUp(welcome, Host.newMobile(), "abc12345", "Alice");
        Host.click(main, R.id.leftrl);
        // One-slot array so the lambda can store the intent it finds; the wait polls up to 5 s
        // until main has started the personal center.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted(main)) != null, 5000));
        // Builds the personal center from that exact intent and keeps its controller in center for
        // the first test.
        center = Robolectric.buildActivity(PersonalCenterActivity.class, next[0]).setup();
        Host.click(center.get(), R.id.headpic_cover);
        return Host.next(center.get(), 5000);
    }

    /** Opens the sheet of the avatar screen and taps one of its entries. */
    private static void sheet(Activity detail, int entry) {
        // The sheet is taken to be the latest dialog after tapping rightrl, so entry must be a
        // view id inside that dialog; performClick runs its listener synchronously.
        Host.click(detail, R.id.rightrl);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    private static CropImageActivity crop(Activity detail, Uri image) throws Exception {
        // Fails unless the crop screen received exactly the expected URI as its data, then polls
        // up to 20 s until crop.bm is non-null.
        CropImageActivity crop = (CropImageActivity) Host.next(detail, 5000);
        assertEquals(image, crop.getIntent().getData());
        assertTrue(Host.waitFor(() -> crop.bm != null, 20000));
        return crop;
    }

    @Test
    public void pickedPhotoBecomesTheAvatar() throws Exception {
        Activity detail = detail();
        // me is read again after the upload, so these asserts rely on the account updating this
        // same UserInfo object.
        UserInfo me = ConversationApplication.currentAccount.getUserInfo();
        String before = me.getAvatarUrl();
        // The second sheet entry opens the gallery; its request is captured from the shadow rather
        // than run by the system.
        sheet(detail, R.id.custom_dialog_secondButton);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        Activity picker = Host.launch(pick.intent);
        // The picker's list is taken as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Row 0 is the only entry, since the provider returns one row for any query.
        list.performItemClick(null, 0, 0);
        // Delivers the picker's result code and intent back to the detail screen, as the system
        // would once the picker finishes.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The crop screen must get the photo as a file URI built from its path, not the picker's
        // content URI.
        CropImageActivity crop = crop(detail, Uri.fromFile(photo));

        // rightrl confirms the crop; the screen finishes only after compressing and uploading,
        // allowed up to 30 s.
        Host.click(crop, R.id.rightrl);
        assertTrue(Host.waitFor(crop::isFinishing, 30000));
        assertNotEquals(before, me.getAvatarUrl());
        // The new URL must point under the test server's /images/ path, and the temporary
        // compressed file must be gone.
        assertTrue(me.getAvatarUrl().startsWith(Host.SERVER + "/images/"));
        assertFalse(new File(PathUtil.getConversationsImageDirectory() + "/temp_avatar_compress.jpg").exists());
        // Pause and resume give the personal center its resume handling, after which its drawee
        // controller's description must contain the new URL.
        center.pause().resume();
        SimpleDraweeView head = center.get().findViewById(R.id.headpic);
        assertTrue(String.valueOf(head.getController()).contains(me.getAvatarUrl()));
        // the image itself, fetched and decoded
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(head.getController(), "mDrawable") != null, 20000));
    }

    @Test
    public void cameraNeedsSdCardAndFailedUploadRestoresAccount() throws Exception {
        Activity detail = detail();
        // Storage is marked removed only after the detail screen is open, so the route to it is
        // unaffected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Drains pending start-for-result requests so the null check below sees only what the
        // camera entry starts.
        while (shadowOf(detail).getNextStartedActivityForResult() != null) {
            continue;
        }
        // The first sheet entry is the camera; with no card it shows the toast asserted below and
        // starts nothing.
        sheet(detail, R.id.custom_dialog_firstButton);
        assertEquals("请确认已经插入SD卡", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivityForResult());

        // Once remounted, the same entry starts the capture intent, and its EXTRA_OUTPUT URI tells
        // where the picture must be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sheet(detail, R.id.custom_dialog_firstButton);
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Places the JPEG at that output path, then returns RESULT_OK with a null data intent, so
        // the screen has to rely on the URI it chose itself.
        Files.copy(photo.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        CropImageActivity crop = crop(detail, output);

        // Keeps the stored URL, then changes the in-memory name so a restore is visible: after the
        // failed upload the URL must equal the stored one again.
        String stored = ConversationApplication.currentAccount.getUserInfo().getAvatarUrl();
        ConversationApplication.currentAccount.getUserInfo().setAvatarUrlName("unsaved.jpg");
        // Points the server property at loopback port 1 for the click, so the upload fails; the
        // finally puts Host.SERVER back even if the click throws.
        System.setProperty("conversations.server", "http://127.0.0.1:1");
        try {
            Host.click(crop, R.id.rightrl);
        } finally {
            System.setProperty("conversations.server", Host.SERVER);
        }
        // The crop screen still finishes when the upload fails.
        assertTrue(Host.waitFor(crop::isFinishing, 30000));
        assertEquals(stored, ConversationApplication.currentAccount.getUserInfo().getAvatarUrl());
    }

    /** A picked file that is no picture leaves the crop screen empty, and a pinch there is ignored. */
    @Test
    public void pinchOnAnEmptyCropScreen() throws Exception {
        // A .jpg name holding plain text, so the file cannot be decoded as an image.
        File text = new File(photo.getParentFile(), "notes.jpg");
        Files.write(text.toPath(), "no picture".getBytes());
        // Built directly from a file URI, with no sign-up flow in front.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, new Intent().setData(Uri.fromFile(text))).setup().get();
        View picture = crop.findViewById(R.id.contact_avatar_photo);
        // One finger goes down at x 100. A second finger goes down as pointer index 1 at x 150:
        // ACTION_POINTER_DOWN 5 | 1 << 8 gives action 261. Both fingers then move to 0 and 400,
        // widening their gap from 50 to 400.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 400));
        // crop.bm stays null and the activity keeps running: the pinch on an empty screen neither
        // crashes nor closes it.
        assertNull(crop.bm);
        assertFalse(crop.isFinishing());
    }

    /** A touch with one finger per x, all at y 300. */
    private static MotionEvent touch(int action, float... xs) {
        // Pointer ids run 0 to n-1 and match the array index, so the second x belongs to pointer
        // 1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 300;
        }
        // Down and event times 0, meta and button state 0, x and y precision 1, device 0, edge
        // flags 0, touchscreen source, flags 0; pressure stays at the PointerCoords default.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
