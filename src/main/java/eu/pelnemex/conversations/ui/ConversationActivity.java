/*
 * Shows one conversation in a MessagesFragment and turns a recorded video result into an outgoing
 * message. The base class calls onBackendConnected after binding, and onNewIntent calls it again
 * when already bound, so the selected conversation always follows the latest intent. The paused
 * flag, set by onResume and onPause, decides whether the notification service is told the
 * conversation is open and whether read markers go out. A returned video is sent once as a queued
 * message. sendWhenUploaded then marks it failed, completes it at once, or waits on the upload
 * task, and sendUploaded attaches the OOB element with a base64 thumbnail and sends the same
 * message again.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.common.util.UploadTsTask;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.model.own.TsUploadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;
import eu.pelnemex.conversations.xml.Element;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * One conversation, shown by MessagesFragment. The conversation comes from the extra
 * EXTRA_CONVERSATION (its uuid). Recorded videos come back through onActivityResult(775) and are
 * sent as XMPP messages once their upload has finished.
 */
public class ConversationActivity extends XmppActivity implements XmppConnectionService.OnConversationUpdate {

    private static final String TAG = "ConversationActivity";
    public static final String EXTRA_CONVERSATION = "conversationUuid";
    public static final int REQUEST_SEND_VIDEO = 775;
    public static final int ATTACHMENT_CHOICE_CHOOSE_IMAGE = 0x0301;
    public static final int ATTACHMENT_CHOICE_TAKE_PHOTO = 0x0302;
    private static final int REQUEST_CAMERA = 4;
    private static final int REQUEST_VIDEO = 5;
    private static final String FRAGMENT_TAG = "messages";

    /**
     * 0 = videos may play on their own, 1 = playback stopped by the user.
     */
    public static int playState = 0;

    /**
     * Starts false and this class never sets it, so sendReadMarkerIfNecessary does nothing until
     * it is set from outside.
     */
    public boolean canMarkRead = false;
    /**
     * Starts true, so an onBackendConnected that arrives before onResume does not mark the
     * conversation open; onResume does that once the screen is actually resumed.
     */
    private boolean mActivityPaused = true;
    private Conversation mSelectedConversation;
    private MessagesFragment mMessagesFragment;

    public static int getPlayState() {
        return playState;
    }

    public static void setPlayState(int state) {
        playState = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager has already restored the fragment under
        // FRAGMENT_TAG; reusing it keeps a second MessagesFragment from being stacked on top.
        mMessagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mMessagesFragment == null) {
            mMessagesFragment = new MessagesFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mMessagesFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onBackendConnected reads the uuid through getIntent, so the new intent must be stored
        // first; when not yet bound, the bind started in onStart calls onBackendConnected later
        // with this intent.
        setIntent(intent);
        if (xmppConnectionServiceBound) {
            onBackendConnected();
        }
    }

    @Override
    public void onBackendConnected() {
        Conversation conversation = xmppConnectionService.findConversationByUuid(
                getIntent().getStringExtra(EXTRA_CONVERSATION));
        // A missing or unknown uuid leaves nothing to show, so the screen closes.
        if (conversation == null) {
            finish();
            return;
        }
        mSelectedConversation = conversation;
        if (!mActivityPaused) {
            xmppConnectionService.getNotificationService().setOpenConversation(conversation);
        }
        mMessagesFragment.reInit(conversation);
        mMessagesFragment.setMessagesLoaded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
        if (xmppConnectionServiceBound && mSelectedConversation != null) {
            // This covers a resume after binding; when the bind completes later,
            // onBackendConnected marks the conversation open, but no read marker is sent on that
            // path.
            xmppConnectionService.getNotificationService().setOpenConversation(mSelectedConversation);
            sendReadMarkerIfNecessary(mSelectedConversation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityPaused = true;
        // Cleared on every pause, so the service no longer sees this conversation as open while
        // the screen is hidden.
        if (xmppConnectionServiceBound) {
            xmppConnectionService.getNotificationService().setOpenConversation(null);
        }
    }

    @Override
    protected void refreshUiReal() {
        // Runs from the base class's posted refresh; before a conversation is selected there is
        // nothing to update.
        if (mSelectedConversation != null) {
            mMessagesFragment.updateMessages();
        }
    }

    @Override
    public void onConversationUpdate() {
        refreshUi();
    }

    public Conversation getSelectedConversation() {
        return mSelectedConversation;
    }

    /**
     * Read markers go out only while the conversation is on screen.
     */
    public void sendReadMarkerIfNecessary(Conversation conversation) {
        if (canMarkRead && !mActivityPaused && conversation != null && xmppConnectionServiceBound) {
            xmppConnectionService.sendReadMarker(conversation);
        }
    }

    public void cameraAndAudioPermissionCheck() {
        PermissionUtils.requestPermission(this, REQUEST_VIDEO,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public void showGotoPermissionSettingsDialog() {
        // If the camera is already granted, audio must be the missing one; otherwise the camera is
        // named, even when audio is also missing.
        String missing = PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)
                ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
        PermissionUtils.permissionGotoSettingsDialog(this, missing);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the two codes this class requests are handled here; everything else is left to the
        // superclass.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_VIDEO) {
            return;
        }
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults,
                new PermissionUtils.UiInteractive() {
                    @Override
                    public void onPermissionsGranted(Object target, int code) {
                        if (code == REQUEST_CAMERA) {
                            attachFile(ATTACHMENT_CHOICE_TAKE_PHOTO);
                        } else if (PermissionUtils.checkPermissions(ConversationActivity.this,
                                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                            mMessagesFragment.videoPermission = MessagesFragment.VideoPermission.GRANT;
                        } else {
                            // A permission is still missing; ask for it again.
                            cameraAndAudioPermissionCheck();
                        }
                    }

                    @Override
                    public void onPermissionsDenied(Object target, int code) {
                    }
                });
        // This runs after the callback, so for the video request any permission still missing sets
        // DENY, whatever the callback did.
        if (requestCode == REQUEST_VIDEO && !PermissionUtils.checkPermissions(this, permissions)) {
            mMessagesFragment.videoPermission = MessagesFragment.VideoPermission.DENY;
        }
    }

    /**
     * Opens the gallery chooser or the camera.
     */
    public void attachFile(int attachmentChoice) {
        Intent intent;
        // The camera app writes the photo to the URI from the file backend; for the gallery, an
        // openable image picker is wrapped in a chooser with no title.
        if (attachmentChoice == ATTACHMENT_CHOICE_TAKE_PHOTO) {
            Uri uri = xmppConnectionService.getFileBackend().getTakePhotoUri();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent = Intent.createChooser(intent, null);
        }
        try {
            // The attachment choice doubles as the request code; if no app can handle the intent,
            // the exception is logged and nothing opens.
            startActivityForResult(intent, attachmentChoice);
        } catch (Exception e) {
            Log.e(TAG, "no app to attach with", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "video" extra carries the playlist path that sendVideo stores as the relative file
        // path.
        if (requestCode == REQUEST_SEND_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            sendVideo(data.getStringExtra("video"), data.getStringExtra(Constants.VIDEO_PREVIEW),
                    data.getStringExtra(Constants.VIDEO_TASK_ID));
        }
    }

    /**
     * Stores the message as queued (9) at once, and sends it when the upload task has its result;
     * a failed upload leaves it failed (3), or 11/12/13 when the server refused the recipient.
     */
    private void sendVideo(String m3u8Path, final String previewPath, String taskId) {
        // Without a conversation or a bound service, the video result is dropped.
        if (mSelectedConversation == null || !xmppConnectionServiceBound) {
            return;
        }
        final XmppConnectionService service = xmppConnectionService;
        final Message message = new Message(mSelectedConversation, "", Message.SOURCE_SENT);
        message.setContentType(Message.CONTENT_TYPE_VIDEO);
        message.setContentPreviewImgPath(previewPath);
        message.setRelativeFilePath(m3u8Path);
        message.setStatus(Message.STATUS_QUEUED);
        // The first send stores the message with queued status; sendUploaded later hands the same
        // Message object back to sendMessage with its OOB element.
        service.sendMessage(message);
        // A task id unknown to TransferTsManager gives null, which sendWhenUploaded turns into
        // STATUS_SEND_FAILED.
        sendWhenUploaded(service, message, TransferTsManager.INSTANCE.getTask(taskId), previewPath);
    }

    /**
     * Sends the queued video message once the upload task has its result (also for a resent message).
     */
    public static void sendWhenUploaded(final XmppConnectionService service, final Message message,
                                        final MultiCallbackUploadTask task, final String previewPath) {
        // Three cases: no task or a failed task marks the message at once; a finished task with
        // upload info sends now; anything else (still running, or finished without info) waits on
        // a callback. Example: a failed task with SEND_USER_UNFRIEND gives status 11.
        if (task == null || task.getTaskState() == MultiCallbackUploadTask.TASK_ERROR) {
            service.markMessage(message, task == null ? Message.STATUS_SEND_FAILED : failedStatus(task.getTaskErrorCode()));
        } else if (task.getTaskState() == MultiCallbackUploadTask.TASK_SUCCEED && task.uploadInfo != null) {
            sendUploaded(service, message, task.uploadInfo, previewPath);
        } else {
            // Kept until the task ends: removing it from inside the task's callback loop would
            // break that loop.
            task.addUploadCallback(new UploadTsTask.TSUpLoadCallback() {
                @Override
                public void onSuccess(UploadInfo uploadInfo) {
                    sendUploaded(service, message, uploadInfo, previewPath);
                }

                @Override
                public void onError(int index, int errorCode, UploadInfo uploadInfo) {
                    // The part index is ignored; an error on any part marks the whole message.
                    service.markMessage(message, failedStatus(errorCode));
                }

                @Override
                public void onUploading(TreeMap<Integer, TsUploadInfo> parts) {
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

    private static int failedStatus(int errorCode) {
        // Example: SEND_USER_BLOCK_ME maps to 12 and SEND_USER_BLOCK_HIM to 13;
        // waiting-for-confirmation and unfriended both map to 11; any other code maps to
        // STATUS_SEND_FAILED.
        switch (errorCode) {
            case Constants.NetErrorCode.SEND_USER_BLOCK_ME:
                return 12;
            case Constants.NetErrorCode.SEND_USER_BLOCK_HIM:
                return 13;
            case Constants.NetErrorCode.SEND_USER_WAITING_CONFIRM:
            case Constants.NetErrorCode.SEND_USER_UNFRIEND:
                return 11;
            default:
                return Message.STATUS_SEND_FAILED;
        }
    }

    /**
     * &lt;x xmlns='jabber:x:oob' custom-type='video'&gt;&lt;url&gt;UploadInfo JSON&lt;/url&gt;
     * &lt;preview&gt;base64 thumbnail&lt;/preview&gt;&lt;/x&gt;, as MessageOobReceived reads it.
     */
    private static void sendUploaded(XmppConnectionService service, Message message, UploadInfo uploadInfo, String previewPath) {
        Element oob = new Element("x");
        oob.setAttribute("xmlns", Message.OOB_NAMESPACE);
        oob.setAttribute(Constants.CUSTOM_TYPE, Constants.TYPE_VIDEO);
        Element url = new Element(Constants.TAG_URL);
        // The upload info's string form becomes the URL content that the receiver parses.
        url.setContent(uploadInfo.toString());
        oob.addChild(url);
        Element preview = new Element(Constants.TAG_THUMBNAIL);
        preview.setContent(thumbnail(previewPath));
        oob.addChild(preview);
        message.setOobElement(oob);
        // The status moves from queued to unsend before the same message goes back to the service
        // with its OOB element.
        message.setStatus(Message.STATUS_UNSEND);
        service.sendMessage(message);
    }

    /**
     * The preview image scaled down about 8 times, as base64 JPEG; "" when it cannot be read.
     */
    private static String thumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 keeps every eighth pixel in each direction, so a 1920x1080 preview
        // decodes to 240x135, which keeps both memory use and the base64 text small.
        options.inSampleSize = 8;
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG is compressed at quality 60 and the bitmap is recycled once its bytes are in
        // the stream; NO_WRAP keeps the base64 on a single line for the XML content.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
