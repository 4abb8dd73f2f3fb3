/*
 * Hosts a camera preview inside a message-list item: it records up to 30 seconds of square HLS
 * video and burns doodle-canvas strokes and draggable text into each recorded frame. It also hands
 * the segments it produces to TransferTsManager upload tasks, and shows tutorial tips through the
 * Guider interface. Camera callbacks do not touch views directly; they wrap their data in
 * RecorderCallbackMsg objects and post numbered messages to recordHandler, which does all view and
 * upload work on its own looper. The constructor wires the views and calls resizeContainer and
 * attachToFragment. init() must then run to create mCameraView before recording, flash,
 * camera-switch or filter calls can work. Shared state such as mcureffect, flashIndex,
 * keyboardHeight and the overlay matrices ties the touch, keyboard and frame-compositing paths
 * together.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.cameratookit.recorder.RecorderParameters;
import com.valrera.cameratookit.scrawl.DrawPenView;
import com.valrera.cameratookit.scrawl.OperationUtils;
import com.valrera.cameratookit.scrawl.WhiteBoardVariable;
import com.valrera.cameratookit.utils.FileUtil;
import com.valrera.cameratookit.view.CameraGLTextureView;
import com.valrera.cameratookit.view.CameraRecordView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.RecorderConstants;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.guid.DefaultOverlay;
import eu.pelnemex.conversations.guid.DefaultTip;
import eu.pelnemex.conversations.guid.DefaultTourGuide;
import eu.pelnemex.conversations.guid.GuideUtils;
import eu.pelnemex.conversations.guid.Guider;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;
import eu.pelnemex.conversations.ui.view.DraggableEditTextView;
import eu.pelnemex.conversations.ui.view.HorizontalProgressBar;
import eu.pelnemex.conversations.utils.DeviceUtils;

import java.io.File;

/**
 * The holder listens to global layout passes of the text overlay to detect the soft keyboard, and
 * implements Guider so the fragment can ask which tips to show and trigger them.
 */
public class RecorderItemViewHolder extends MessageRecyclerAdapter.BaseItemViewHolder implements
        ViewTreeObserver.OnGlobalLayoutListener, Guider {

    /**
     * Used both as the log tag and as the wake lock tag in keepScreenOn.
     */
    public static final String TAG = "com.valrera";
    /**
     * false means init() presets the front camera the first time, before any switch.
     */
    private static final boolean DEFAULT_BACK_CAMERA = false;

    /**
     * LEFT is chosen when a swipe moves toward negative x and advances to the next filter; RIGHT
     * steps back to the previous one.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 0;
    /**
     * Index into RecorderConstants.effectConfigsPair. Being static, it is shared by every holder
     * and outlives a recreated camera view; createOver reapplies it to each new camera.
     */
    private static int mcureffect = 0;
    private ImageButton recordCancel;

    private RelativeLayout maskView;
    private RelativeLayout buttonsContainer;
    private RelativeLayout previewContainer;
    private RelativeLayout recordingTips;
    private RelativeLayout buttonsLayout;


    private ImageView mRecordBtn, mFlashBtn, mSwitchCameraBtn;
    private TextView recordText;

    private HorizontalProgressBar mProgressBar;
    private TextView filtertv;
    private LinearLayout header;
    private CameraRecordView mCameraView;
    private ImageView preCoverView;

    private ImageView brushicon, editiv, brushok;
    private RelativeLayout brushonrl;
    private DraggableEditTextView inputshowtv;
    private TextView color1tv, color2tv, color3tv;

    private DrawPenView mDbView;
    private float startTouchPointX;
    private float startTouchPointY;
    /**
     * Exposed through getPreviewPath/setPreviewPath; volatile because it may be read and written
     * from different threads.
     */
    private volatile String previewPath = "";
    private boolean isScroll;

    /**
     * -1 marks "no baseline yet": the first onGlobalLayout stores the screen height difference
     * here, and later passes measure the keyboard against it.
     */
    private int originalScreenDiff = -1;
    /**
     * Height in pixels by which the visible area shrank relative to the baseline; a value above 0
     * is read as "keyboard showing".
     */
    private int keyboardHeight = -1;
    /**
     * Total item height computed in resizeContainer (top margin + square preview + buttons area).
     */
    int height;

    private MessagesFragment messagesFragment;
    private long onCameraViewDownTime;
    private int mPreviewViewHeight, mWindowWidth;
    /**
     * Ratio from screen pixels to the 480x480 recording frame, e.g. 480 / 1080 ≈ 0.444, so
     * overlays drawn at screen size fit the encoded frame.
     */
    private float scaleFator;
    /**
     * Both matrices start as a pure scale by scaleFator; matrixText also accumulates vertical
     * translations as the text overlay is dragged.
     */
    Matrix matrixText = null;
    Matrix matrixPen = null;

    /**
     * When false, the record, brush and text buttons ignore clicks; the flash and camera-switch
     * buttons do not check it.
     */
    private boolean buttonsClickEnable = true;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set to the recording directory + id + "." + output format in startRecord, and reset to an
     * empty string in init; case 501 derives the preview image path from it.
     */
    private volatile String recordAbsolutePath;
    /**
     * Index into flashModes of the mode the next flash click will request; flashModuleToggle
     * advances it after each change.
     */
    private int   flashIndex = 0;
    /**
     * Adapter position of this holder; position 0 gets the header and an extra top margin in
     * resizeContainer.
     */
    private int   position = 0;
    /**
     * Latest sampled preview frame, used by togglePreCover(Drawable) as the cover image when it is
     * given null.
     */
    private Bitmap mCoverBmp;

    /**
     * Two modes cycled by the flash button: index 0 turns the torch on, index 1 turns it off.
     */
    private String[] flashModes = {
            Camera.Parameters.FLASH_MODE_TORCH,
            Camera.Parameters.FLASH_MODE_OFF};

    private boolean isBackCamera = DEFAULT_BACK_CAMERA;

    /**
     * Starts as a no-op so case 405 can call it before any listener has been set.
     */
    private RecordSucceedListener recordSucceedListener = new RecordSucceedListener() {
        @Override
        public void onRecordSucceed(MultiCallbackUploadTask task) {
        }
    };
    /**
     * Runs on the recorder's thread, so it only packages the id and file name and posts codes 500
     * (new segment) and 501 (playlist written) for recordHandler to process.
     */
    private CameraRecordView.HlsRecordCallback mHlsRecordCallback = new CameraRecordView.HlsRecordCallback() {
        @Override
        public void onFragmentDone(String id, String fragmentFilename) {
            Message msg = new Message();
            msg.what = 500;
            RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
            callbackMsg.id = id;
            callbackMsg.path = fragmentFilename;
            msg.obj = callbackMsg;
            recordHandler.sendMessage(msg);
        }

        @Override
        public void onM3U8Done(String id, String m3u8File) {
            Message msg = new Message();
            msg.what = 501;
            RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
            callbackMsg.id = id;
            callbackMsg.path = m3u8File;
            msg.obj = callbackMsg;
            recordHandler.sendMessage(msg);
        }
    };
    private AlphaAnimation mHideAnimation = null;
    /**
     * Record toggle button: stops an active recording, or starts one after checking camera and
     * microphone permissions.
     */
    private View.OnClickListener mOnVideoControllerClickListener = new View.OnClickListener() {
        private boolean isRecording = false;

        @Override
        public void onClick(View v) {
            // Lets the fragment block recording, e.g. while the list is animating, without
            // detaching the listener.
            if (!buttonsClickEnable) return;
            isRecording = mCameraView.isRecording();
            // Stopping disables the button until resetRecordView, run from case 405 or 301,
            // re-enables it, which prevents a second stop from being sent mid-finalisation.
            if (isRecording || mCameraView == null) {
                mRecordBtn.setEnabled(false);
                {
                    // true asks endRecording to complete the video normally; cancelRecord passes
                    // false.
                    stopRecord(true);
                    // Stops frames from reaching case 201 once the recording ends.
                    mCameraView.stopOnFrameAvailableCallback();
                }
            } else {
                //todo 录制视频请求权限，需要提示用户
                if (PermissionUtils.checkPermissions(messagesFragment.getActivity(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                    // The list must not scroll away from the camera while a recording is in
                    // progress; refreshFrozen re-enables scrolling after case 405.
                    messagesFragment.layoutManager.setScrollEnabled(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    {
                        // Each preview frame is posted as code 201 so that the overlays are
                        // composited on the handler's thread, which reads view state, before the
                        // frame is fed back to the encoder.
                        mCameraView.setOnFrameAvailableCallback(new CameraGLTextureView.OnFrameAvailableCallback() {
                            @Override
                            public void onFrameAvailable(Bitmap bmp) {
                                Message msg = new Message();
                                msg.obj = bmp;
                                {
                                    msg.what = 201;
                                    recordHandler.sendMessage(msg);
                                }
                            }
                        });
                        mProgressBar.setProgress(0, HorizontalProgressBar.THREAD_MODE_MAIN);
                        // Progress is reset before starting so that a previous run's bar does not
                        // flash; onRecordUpdateProgress then drives it.
                        startRecord();
                        mRecordBtn.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.recording));
                        recordText.setText(fragment.getString(R.string.end_record));
                        recordText.setTextColor(fragment.getResources().getColor(R.color.white));
                        recordingTips.setVisibility(View.VISIBLE);
                        // Re-wires the cancel button, which is shown with recordingTips, so that
                        // it aborts this recording without concatenation.
                        recordCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelRecord();
                            }
                        });
                    }
                } else {
                    ((ConversationActivity) messagesFragment.getActivity()).cameraAndAudioPermissionCheck();
                }
            }
        }
    };
    /**
     * The no-argument constructor binds the handler to the looper of the thread constructing the
     * holder, so every camera and recorder callback posted here is serialized with view work on
     * that thread. It handles 201 frame compositing, 301/302/600 camera-created and cover state,
     * 303 play state, 400 to 405 record lifecycle, and 500/501 HLS upload steps.
     */
    private Handler recordHandler = new Handler() {
        // bitmapText and textMarginTop cache the rendered text overlay between frames so the
        // drawing cache is read only when the text or its position changes.
        private Bitmap bitmapText = null;
        private Bitmap bitmapPen = null;
        private Bitmap bitmapPenCopy = null;
        private volatile String text = "";
        // -1 forces a capture on the first frame that has visible text.
        private volatile float textMarginTop = -1;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Composites one preview frame: the doodle layer and then the text layer are drawn
                // onto the frame bitmap, and the result is passed to the encoder only while
                // recording.
                case 201:
                    final Bitmap bmp = (Bitmap) msg.obj;
                    if (bmp != null) {
                        // Wraps the frame from the camera in bitmapPenCopy; the canvas below draws
                        // the overlays onto it.
                        bitmapPenCopy = Bitmap.createBitmap(bmp);
                        Canvas canvas = new Canvas(bitmapPenCopy);
                        // The doodle layer is included only while the brush canvas is visible;
                        // closing the brush panel hides it and drops strokes from later frames.
                        if (mDbView.getVisibility() == View.VISIBLE) {
                            bitmapPen = mDbView.getmBottomBitmap();
                            if (bitmapPen != null) {
                                canvas.drawBitmap(bitmapPen, matrixPen, null);
                            }
                        }
                        // The drawing cache is switched on just long enough to snapshot the text
                        // view, then switched off at the end of this block.
                        if (inputshowtv.getVisibility() == View.VISIBLE) {
                            inputshowtv.setDrawingCacheEnabled(true);
                            // Re-captures when the text changed, when no capture has happened yet,
                            // or when the view was dragged vertically. Otherwise the cached bitmap
                            // and matrix are reused.
                            if (text == null || !text.equals(inputshowtv.getText().toString())
                                    || textMarginTop < 0 ||
                                    textMarginTop != inputshowtv.getY()) {
                                text = inputshowtv.getText().toString();
                                if (inputshowtv.getDrawingCache() != null)
                                    bitmapText = Bitmap.createBitmap(inputshowtv.getDrawingCache());
                                // Shifts the text matrix by the vertical move since the last
                                // capture, converted to frame pixels. For example, a drag from
                                // y=300 to y=400 at scale 0.444 moves the text 44.4 frame pixels
                                // down; the translation is cumulative on top of the initial scale.
                                matrixText.postTranslate(0, (inputshowtv.getY() - textMarginTop) * scaleFator);
                                textMarginTop = inputshowtv.getY();
                            }
                            if (bitmapText != null) {
                                canvas.drawBitmap(bitmapText, matrixText, null);
                            }
                            inputshowtv.setDrawingCacheEnabled(false);
                        }
                    }
                    // Frames that arrive after recording ended are composited but not encoded.
                    if (mCameraView.isRecording()) {
                        if (bitmapPenCopy != null) {
                            mCameraView.addBitmapFrame(bitmapPenCopy);
                        }
                    }
                    break;
                // Sent when the camera view was created successfully. It resets the controls, then
                // hides the cover 500 ms later (code 600) so the first rendered frames are not
                // seen.
                case 301:
                    resetRecordView();
                    this.sendEmptyMessageDelayed(600, 500);
                    break;

                // Camera creation failed: the cover stays visible over the empty preview.
                case 302:
                    togglePreCover(true);
                    break;
                case 303:
                    messagesFragment.setPlayState(ConversationActivity.playState);
                    break;
                // Recording started: the fragment switches to its recording title bar state and
                // the screen is kept awake. An upload task keyed by the recording id is created
                // for the selected conversation's contact; later segments are attached to that
                // task.
                case 400: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    Log.e(TAG, "record started, id :" + callbackMsg.id);
                    messagesFragment.setTitleBarState(0);
                    keepScreenOn(true);
                    String to = ((ConversationActivity) messagesFragment.getActivity()).getSelectedConversation().getContactInfo().getUserInfo().getId();
                    TransferTsManager.INSTANCE.newUploadTask(callbackMsg.id, to);
                    break;
                }
                // Normal completion; only the play state is synced here. The upload decision and
                // UI reset happen in 405, which is always posted right after.
                case 401: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    Log.e(TAG, "record succeed, id :" + callbackMsg.id);
                    messagesFragment.setPlayState(ConversationActivity.playState);
                    break;
                }
                // The recording was shorter than the 1 s minimum set in init; a short toast is
                // shown. The upload task is dropped in 405 when no playlist was added.
                case 403: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    Log.e(TAG, "record too short, id :" + callbackMsg.id);
                    messagesFragment.setPlayState(ConversationActivity.playState);
                    Toast.makeText(messagesFragment.getContext(), "录制时间过短", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Failure carries the recorder's state and message; the message text is shown as a
                // toast.
                case 404: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    messagesFragment.setPlayState(ConversationActivity.playState);
                    Toast.makeText(messagesFragment.getContext(), callbackMsg.msgDetail, Toast.LENGTH_SHORT).show();
                    // For a permission denial on systems where PermissionUtils.isOverMarshmallow()
                    // is false, the user is sent toward the permission settings dialog.
                    if (callbackMsg.state == CameraRecordView.RecordCallbackState.PERMISSION_DENIED &&
                            !PermissionUtils.isOverMarshmallow()) {
                        ((ConversationActivity) messagesFragment.getActivity()).showGotoPermissionSettingsDialog();
                    }
                    break;
                }
                // Final step of every recording. onRecordFailed and onRecordSucceed post their own
                // code first and then call onRecordFinished, so this case runs after 401, 403 or
                // 404 on the same queue; a cancel posts only this code.
                case 405: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    Log.e(TAG, "record finished, id :" + callbackMsg.id);
                    MultiCallbackUploadTask task = TransferTsManager.INSTANCE.getTask(callbackMsg.id);
                    if (task != null) {
                        // A task whose playlist was never added is cancelled (e.g. a cancel or a
                        // too-short recording). Otherwise the listener receives it for sending.
                        if (!task.m3u8Added) {
                            TransferTsManager.INSTANCE.cancelUpload(task);
                        } else {
                            recordSucceedListener.onRecordSucceed(task);
                        }
                    }
                    // Resets the controls and then recomputes the scroll lock, which clears the
                    // lock set when recording began.
                    resetRecordView();
                    refreshFrozen();
                    break;
                }
                // Each finished HLS segment is queued for upload on the task created in case 400,
                // looked up by the same recording id.
                case 500: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    String newFragemt = callbackMsg.path;
                    Log.e(TAG, "new fragmentFilename: " + newFragemt + ", id :" + callbackMsg.id);

                    TransferTsManager.INSTANCE.getTask(callbackMsg.id).prepareUploadVideo(newFragemt);
                    break;
                }

                // The playlist marks the recording complete; the task receives it along with a
                // .jpg preview path derived from recordAbsolutePath through
                // FileUtil.generateVideoTempPath.
                case 501: {
                    RecorderCallbackMsg callbackMsg = (RecorderCallbackMsg) msg.obj;
                    String m3u8File = callbackMsg.path;
                    Log.e(TAG, "m3u8 file: " + m3u8File + ", id :" + callbackMsg.id);
                    MultiCallbackUploadTask task = TransferTsManager.INSTANCE.getTask(callbackMsg.id);
                    if (task != null) {
                        String previewPath = FileUtil.generateVideoTempPath(new File(RecorderItemViewHolder.this.getRecordAbsolutePath()).getAbsolutePath()) + ".jpg";
                        task.prepareUploadComplete(m3u8File, previewPath);
                    }
                    break;
                }
                // Delayed follow-up of 301: reveals the live preview.
                case 600:
                    togglePreCover(false);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Binds views and listeners, and fixes the preview geometry from the screen width. It then
     * sizes the container and registers with the fragment; the camera view itself is only created
     * later by init().
     */
    public RecorderItemViewHolder(View view, MessagesFragment fragement) {
        super(view, fragement);
        buttonsContainer = (RelativeLayout) view.findViewById(R.id.buttons_container);
        previewContainer = (RelativeLayout) view.findViewById(R.id.container_preview);
        recordingTips = (RelativeLayout) view.findViewById(R.id.recording_tips);
        recordCancel = (ImageButton) view.findViewById(R.id.cancel_record);
        this.messagesFragment = fragement;

        mWindowWidth = DeviceUtils.getScreenWidth(fragement.getContext());
        // The preview is square: the height equals the screen width, e.g. 1080 x 1080, matching
        // the 480x480 recording size.
        mPreviewViewHeight = (mWindowWidth * 480) / 480;

        matrixText = new Matrix();
        matrixPen = new Matrix();
        // e.g. a 720-pixel-wide screen gives 0.667, so both overlay matrices shrink screen
        // drawings to the 480-pixel frame.
        scaleFator = 480f / mWindowWidth;
        matrixText.postScale(scaleFator, scaleFator);
        matrixPen.postScale(scaleFator, scaleFator);
        preCoverView = (ImageView) view.findViewById(R.id.preview_cover);
        mRecordBtn = (ImageView) view.findViewById(R.id.record_toggle_btn);
        recordText = (TextView) view.findViewById(R.id.record_text);
        mRecordBtn.setOnClickListener(mOnVideoControllerClickListener);

        mDbView = (DrawPenView) view.findViewById(R.id.db_view);

        // Touches on the doodle canvas are also fed to the swipe detector, so filters can be
        // changed while the canvas covers the preview.
        mDbView.setOnTouchCallback(new DrawPenView.OnTouchCallback() {
            @Override
            public void onTouch(MotionEvent event) {
                Log.e(TAG, "mDbView.setOnTouchCallback");
                cameraViewOnTouch(event);
            }
        });

        mProgressBar = (HorizontalProgressBar) view.findViewById(R.id.progress_bar);

        // 30 000 ms, the same maximum later given to the camera view; onRecordUpdateProgress may
        // override it with the recorder's own max.
        mProgressBar.setMax(30 * 1000);
        mProgressBar.setProgress(0, HorizontalProgressBar.THREAD_MODE_MAIN);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setBackgroundColor(messagesFragment.getResources().getColor(R.color.black));

        brushicon = (ImageView) view.findViewById(R.id.brushiv);
        buttonsLayout = (RelativeLayout) view.findViewById(R.id.buttons_layout);

        // Toggles the brush panel; opening it also dismisses any tutorial tip on screen.
        brushicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonsClickEnable) {
                    return;
                }
                if (mDbView.getVisibility() != View.VISIBLE) {
                    moduleToggle(MODULE_CHANGE_STATE.INTO_BRUSH_MODULE);
                    if (messagesFragment.getTutorialHandler() != null) {
                        messagesFragment.getTutorialHandler().cleanUp();
                    }
                } else {
                    moduleToggle(MODULE_CHANGE_STATE.CLOSE_BRUSH_MODULE);
                }
            }
        });

        //涂鸦界面主布局
        brushonrl = (RelativeLayout) view.findViewById(R.id.brush_setting_layout);
        color1tv = (TextView) view.findViewById(R.id.color1tv);
        color2tv = (TextView) view.findViewById(R.id.color2tv);
        color3tv = (TextView) view.findViewById(R.id.color3tv);
        filtertv = (TextView) view.findViewById(R.id.filter_change_tip);
        color1tv.setBackgroundResource(R.drawable.color1btn_normal);
        color2tv.setBackgroundResource(R.drawable.color2btn_normal);
        color3tv.setBackgroundResource(R.drawable.color3btn_normal);
        brushok = (ImageView) view.findViewById(R.id.brushokiv);

        header = (LinearLayout) view.findViewById(R.id.header);

        maskView = (RelativeLayout) view.findViewById(R.id.recorder_mask_view);

        // The first color is selected at start-up so the canvas and the button highlight agree.
        setBrushColor(WhiteBoardVariable.Color.SCRAWLCOLOR1);
        setColorBtnBG(1);
        color1tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushColor(WhiteBoardVariable.Color.SCRAWLCOLOR1);
                setColorBtnBG(1);
            }
        });
        color2tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushColor(WhiteBoardVariable.Color.SCRAWLCOLOR2);
                setColorBtnBG(2);
            }
        });
        color3tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushColor(WhiteBoardVariable.Color.SCRAWLCOLOR3);
                setColorBtnBG(3);
            }
        });
        // Confirms the doodle. While the filter tutorial sequence is running it shows the text tip
        // next, then restores the normal controls.
        brushok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messagesFragment.needGuideFilter) {
                    showGuide(GuideUtils.Guide.TEXT);
                }
                moduleToggle(MODULE_CHANGE_STATE.DONE_BRUSH_MODULE);
            }
        });

        editiv = (ImageView) view.findViewById(R.id.editiv);
        inputshowtv = (DraggableEditTextView) view.findViewById(R.id.input_edit);

        inputshowtv.setVisibility(View.GONE);
        inputshowtv.clearFocus();

        // Keyboard detection relies on layout passes of the text overlay; see onGlobalLayout.
        inputshowtv.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Opening the text overlay raises the keyboard and ends the filter tutorial; closing it
        // clears the typed text.
        editiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonsClickEnable) {
                    return;
                }
                if (inputshowtv.getVisibility() != View.VISIBLE) {
                    inputModuleToggle(true);
                    cleanFilterGuide();
                } else {
                    inputModuleToggle(false);
                }
            }
        });

        // Requests flashModes[flashIndex]. Only when the camera accepts it are the icon and next
        // index updated: index 1 applies OFF and leaves 0 next, index 0 applies the torch and
        // leaves 1 next.
        mFlashBtn = (ImageView) view.findViewById(R.id.lighting_toggle_btn);
        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraView.setFlashLightMode(flashModes[flashIndex])) {
                    flashModuleToggle(true, flashIndex);
                }
            }
        });
        mSwitchCameraBtn = (ImageView) view.findViewById(R.id.camera_switch_btn);
        // After switching, the flash button is hidden for the front camera and reset to "torch
        // off, next click turns it on" for the back camera.
        mSwitchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraView.switchCamera();
                if (!mCameraView.isCameraBackForward()) {
                    flashModuleToggle(false, 0);
                } else {
                    flashModuleToggle(true, 1);
                }
            }
        });
        // resizeContainer needs the views above already bound; attachToFragment lets the fragment
        // reach this holder.
        resizeContainer();
        attachToFragment();
        // Caps the text overlay at three lines by trimming one character per change.
        inputshowtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below retriggers this watcher, so trimming repeats one character at a
                // time until the text fits in three lines.
                if (inputshowtv.getLineCount() > 3) {
                    String str = s.toString();
                    //首先判断新添加文字之后，输入框中行数是否大于3行
                    int selectStart = inputshowtv.getSelectionStart();
                    int selectEnd = inputshowtv.getSelectionEnd();

                    // With a caret inside the text (not at its end), the character just before the
                    // caret, normally the one just typed, is removed. Otherwise, e.g. typing at
                    // the end, the last character is dropped.
                    if (selectStart == selectEnd && selectStart < str.length() && selectStart >= 1) {
                        str = str.substring(0, selectStart - 1) + str.substring(selectStart);
                    } else {
                        str = str.substring(0, s.length() - 1);
                    }
                    inputshowtv.setText(str);
                    // The caret is moved to the end even when the removed character was in the
                    // middle.
                    inputshowtv.setSelection(inputshowtv.getText().length());
                }
            }
        });
    }

    /**
     * Ends the filter tutorial for good: dismisses any tip, clears the fragment's sequence flag,
     * and stores that the filter tip is no longer needed.
     */
    private void cleanFilterGuide() {
        if (messagesFragment.getTutorialHandler() != null) {
            messagesFragment.getTutorialHandler().cleanUp();
        }
        messagesFragment.needGuideFilter = false;
        this.setNeedGuide(GuideUtils.Guide.FILTER, false);
    }

    /**
     * The list may scroll only when no doodle canvas, no text overlay and no recording is active;
     * any one of them locks it.
     */
    private void refreshFrozen() {
        if (mDbView.getVisibility() == View.VISIBLE || inputshowtv.getVisibility() == View.VISIBLE
                || (mCameraView != null && mCameraView.isRecording())) {
            messagesFragment.layoutManager.setScrollEnabled(false);
        } else {
            messagesFragment.layoutManager.setScrollEnabled(true);
        }
    }

    /**
     * Records which camera is in use and updates the flash button. index is the mode just applied;
     * the icon reflects it and flashIndex becomes the following index modulo the two modes (e.g. 1
     * → icon off, next 0).
     */
    private void flashModuleToggle(boolean isBackCamera, int index) {
        this.isBackCamera = isBackCamera;
        if (!isBackCamera) {
            flashIndex = 0;
            mFlashBtn.setVisibility(View.INVISIBLE);
        } else {
            mFlashBtn.setVisibility(View.VISIBLE);
            this.flashIndex = index;

            // Index 0 is the torch mode, so it shows the "on" icon.
            if (flashIndex == 0) {
                mFlashBtn.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.funchat_lighting_on));
            } else {
                mFlashBtn.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.funchat_lighting_off));
            }
            flashIndex++;
            flashIndex = (flashIndex) % flashModes.length;

        }

    }

    /**
     * Decides whether a tip should be shown now; PAINT, TEXT and any other guide return false
     * here.
     */
    @Override
    public boolean needGuide(GuideUtils.Guide guide) {
        boolean needShow = false;
        switch (guide) {
            // The send tips are suppressed while another tip is showing, and otherwise follow the
            // stored per-guide flag.
            case SEND_VIDEO:
                needShow = !(messagesFragment.getTutorialHandler() != null
                        && messagesFragment.getTutorialHandler().isShowing()
                ) && GuideUtils.needGuide(messagesFragment.getContext(), GuideUtils.Guide.SEND_VIDEO.name());
                break;
            case UN_CONFIRM_VIDEO:
                needShow = !(messagesFragment.getTutorialHandler() != null
                        && messagesFragment.getTutorialHandler().isShowing()
                ) && GuideUtils.needGuide(messagesFragment.getContext(), GuideUtils.Guide.UN_CONFIRM_VIDEO.name());
                break;
            case FILTER:
                String contactType = messagesFragment.getConversation().getContactInfo().getUserInfo().getType();
                // The filter tip is never offered when the contact type is "s"; otherwise the
                // stored flag decides.
                if (contactType != null && contactType.equals("s")) {
                    needShow = false;
                } else {
                    needShow = GuideUtils.needGuide(messagesFragment.getContext(), GuideUtils.Guide.FILTER.name());
                }
                break;

            default:
                break;
        }
        return needShow;
    }

    /**
     * Builds and plays the requested tip on its anchor view and registers it with the fragment so
     * later code can clean it up. Any exception while building a tip is logged and swallowed.
     */
    @Override
    public void showGuide(GuideUtils.Guide guide) {
        DefaultTourGuide tourGuide;
        String title;
        try {

            if (guide == GuideUtils.Guide.SEND_VIDEO) {
                // The send tips appear only when no tip is registered, so they do not stack on one
                // already in place.
                if (messagesFragment.getTutorialHandler() == null) {
                    tourGuide = DefaultTourGuide.init(messagesFragment.getActivity());
                    title = messagesFragment.getString(R.string.guide_tip_send_video_title);
                    tourGuide.setPointer(null)
                            .setToolTip(DefaultTip.createCenterArrowTip(messagesFragment.getContext(), title, null))
                            .setOverlay(new DefaultOverlay(tourGuide)).playOn(mRecordBtn);
                    messagesFragment.setTourialHandler(tourGuide);
                }
            } else if (guide == GuideUtils.Guide.UN_CONFIRM_VIDEO) {
                if (messagesFragment.getTutorialHandler() == null) {
                    tourGuide = DefaultTourGuide.init(messagesFragment.getActivity());
                    title = messagesFragment.getString(R.string.guide_tip_send_video_title);
                    String subTitle = messagesFragment.getString(R.string.guide_tip_send_unfriend_video_sub);
                    tourGuide.setPointer(null)
                            .setToolTip(DefaultTip.createCenterArrowTip(messagesFragment.getContext(), title, subTitle))
                            .setOverlay(new DefaultOverlay(tourGuide)).playOn(mRecordBtn);
                    messagesFragment.setTourialHandler(tourGuide);
                }
            } else if (guide == GuideUtils.Guide.FILTER) {
                // The filter tip anchors on the camera preview; tapping its overlay ends the
                // filter sequence. It is marked as seen as soon as it is shown.
                tourGuide = DefaultTourGuide.init(messagesFragment.getActivity());
                tourGuide.setPointer(null)
                        .setToolTip(DefaultTip.createFilterTip(messagesFragment.getContext()))
                        .setOverlay(new DefaultOverlay(tourGuide)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cleanFilterGuide();
                                    }
                                }))
                        .playOn(mCameraView);
                messagesFragment.setTourialHandler(tourGuide);
                this.setNeedGuide(GuideUtils.Guide.FILTER, false);
            } else if (guide == GuideUtils.Guide.PAINT) {
                tourGuide = DefaultTourGuide.init(messagesFragment.getActivity());
                title = messagesFragment.getString(R.string.guide_paint);
                tourGuide.setPointer(null)
                        .setToolTip(DefaultTip.createCenterArrowTip(messagesFragment.getContext(), title, null))
                        .setOverlay(new DefaultOverlay(tourGuide)).playOn(brushicon);
                messagesFragment.setTourialHandler(tourGuide);
            } else if (guide == GuideUtils.Guide.TEXT) {
                // The handler is reset before the text tip is built, replacing the paint tip
                // started from changeFilter.
                messagesFragment.setTourialHandler(null);
                tourGuide = DefaultTourGuide.init(messagesFragment.getActivity());
                title = messagesFragment.getString(R.string.guide_text);
                tourGuide.setPointer(null)
                        .setToolTip(DefaultTip.createLeftArrowTip(messagesFragment.getContext(), title, null))
                        .setOverlay(new DefaultOverlay(tourGuide)).playOn(editiv);
                messagesFragment.setTourialHandler(tourGuide);
            }

        } catch (Exception e) {
            Log.e(TAG, "show guide failed", e);
        }
    }

    @Override
    public void setNeedGuide(GuideUtils.Guide guide, boolean need) {
        GuideUtils.setNeedGuide(messagesFragment.getContext(), guide.name(), need);
    }

    /**
     * Small state machine for the overlay editors. INTO_INPUT_MODULE and CLOSE_INPUT_MODULE do
     * nothing; text opening and closing go through inputModuleToggle instead.
     */
    private void moduleToggle(MODULE_CHANGE_STATE state) {
        switch (state) {
            case INTO_INPUT_MODULE:
                break;
            case INTO_BRUSH_MODULE:
                brushModuleToggle(true);
                brushicon.setVisibility(View.INVISIBLE);
                editiv.setVisibility(View.INVISIBLE);
                // Entering the brush first dismisses the keyboard by recursing into
                // DONE_INPUT_MODULE. It then freezes the text overlay so strokes do not edit or
                // drag it.
                state = MODULE_CHANGE_STATE.DONE_INPUT_MODULE;
                moduleToggle(state);
                inputshowtv.setEditableFrozen(true);
                inputshowtv.setDraggable(false);
                brushonrl.setVisibility(View.VISIBLE);
                mDbView.setEditable(true);
                break;
            // Hides the keyboard for whatever view holds focus; the text overlay keeps its
            // content.
            case DONE_INPUT_MODULE: {
                InputMethodManager imm = (InputMethodManager) messagesFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                View d = ((Activity) (messagesFragment.getContext())).getCurrentFocus();
                if (d != null) {
                    imm.hideSoftInputFromWindow(d.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                inputshowtv.clearFocus();
                inputshowtv.setCursorVisible(false);
                break;
            }
            // Leaves drawing mode but keeps the canvas and its strokes visible, so they still
            // appear in recorded frames.
            case DONE_BRUSH_MODULE:
                brushicon.setVisibility(View.VISIBLE);
                editiv.setVisibility(View.VISIBLE);
                inputshowtv.setEditableFrozen(false);
                inputshowtv.setDraggable(true);
                brushonrl.setVisibility(View.INVISIBLE);
                mDbView.setEditable(false);
                break;
            // Closing does the DONE_BRUSH steps and then hides the canvas and undoes a stroke
            // through brushModuleToggle(false).
            case CLOSE_BRUSH_MODULE:
                state = MODULE_CHANGE_STATE.DONE_BRUSH_MODULE;
                moduleToggle(state);
                brushModuleToggle(false);
                break;
            case CLOSE_INPUT_MODULE:
                break;
            default:
                break;

        }
    }

    /**
     * Transitions accepted by moduleToggle.
     */
    enum MODULE_CHANGE_STATE {
        INTO_INPUT_MODULE,
        DONE_INPUT_MODULE,
        CLOSE_INPUT_MODULE,
        INTO_BRUSH_MODULE,
        DONE_BRUSH_MODULE,
        CLOSE_BRUSH_MODULE
    }

    /**
     * Shows or hides the doodle canvas and its color panel, then recomputes the scroll lock.
     */
    private void brushModuleToggle(boolean open) {
        if (open) {
            brushicon.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.funchat_pen_off));
            mDbView.setVisibility(View.VISIBLE);
            // showPoints is posted so it runs after the now-visible canvas has been laid out.
            mDbView.post(new Runnable() {
                @Override
                public void run() {
                    showPoints();
                }
            });
            brushonrl.setVisibility(View.VISIBLE);

        } else {
            brushonrl.setVisibility(View.INVISIBLE);
            brushicon.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.funchat_pen_on));
            mDbView.setVisibility(View.GONE);
            // Closing also undoes on the canvas, in addition to hiding it.
            undo();
        }
        refreshFrozen();
    }

    /**
     * Opens the text overlay with the keyboard, or hides it, clears its text and dismisses the
     * keyboard. The scroll lock is recomputed in both cases.
     */
    private void inputModuleToggle(boolean open) {
        if (open) {
            InputMethodManager imm = (InputMethodManager) messagesFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's state rather than forcing it open;
            // onGlobalLayout then positions the overlay above it.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            inputshowtv.setVisibility(View.VISIBLE);
            editiv.setImageResource(R.drawable.funchat_text_off);
        } else {
            InputMethodManager imm = (InputMethodManager) messagesFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View d = ((Activity) (messagesFragment.getContext())).getCurrentFocus();
            if (d != null) {
                imm.hideSoftInputFromWindow(d.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            inputshowtv.clearFocus();
            // Clearing the text means a closed and reopened overlay starts empty, and case 201
            // stops drawing it once it is hidden.
            inputshowtv.getText().clear();
            inputshowtv.setCursorVisible(false);
            inputshowtv.setVisibility(View.GONE);
            editiv.setImageResource(R.drawable.funchat_text_on);
        }
        refreshFrozen();
    }

    /**
     * Teardown for when the holder is no longer shown: dismisses the keyboard, empties and hides
     * the text overlay, and ends the filter tutorial. Failures are only logged.
     */
    public void release() {
        try {
            InputMethodManager imm = (InputMethodManager) messagesFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View d = ((Activity) (messagesFragment.getContext())).getCurrentFocus();
            if (d != null) {
                imm.hideSoftInputFromWindow(d.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            inputshowtv.clearFocus();
            inputshowtv.getText().clear();
            inputshowtv.setCursorVisible(false);
            inputshowtv.setVisibility(View.GONE);
            editiv.setImageResource(R.drawable.funchat_text_on);
            clear();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * Registers the holder with the fragment, which then reaches it for guides and recording
     * control.
     */
    private void attachToFragment() {
        messagesFragment.attachRecordViewHolder(this);
    }

    public String getRecordAbsolutePath() {
        return recordAbsolutePath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    /**
     * Delegates to the canvas's undo when the brush panel is closed.
     */
    private void undo() {
        mDbView.undo();
        if (OperationUtils.getInstance().getSavePoints().size() == 0) {

        }
    }

    /**
     * Also toggles this holder's own header; the field is null-checked because the base class may
     * call this before the constructor binds it.
     */
    @Override
    public void showHeader(boolean show) {
        super.showHeader(show);
        if (header != null) {
            if (show) {
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fades the control bar without changing whether clicks are accepted; setButtonsEnable
     * controls that.
     */
    public void setButtonsAlpha(float a) {
        buttonsLayout.setAlpha(a);
    }

    public void setButtonsEnable(boolean enabled) {
        buttonsClickEnable = enabled;
    }

    private void showPoints() {
        mDbView.showPoints();
    }

    /**
     * The pen color lives in the shared OperationUtils singleton; setPenColor makes the canvas
     * pick it up.
     */
    private void setBrushColor(int currenColor) {
        OperationUtils.getInstance().mCurrentColor = currenColor;
        mDbView.setPenColor();
    }

    // 设置颜色按钮背景
    private void setColorBtnBG(int tag) {
        switch (tag) {
            case 1:
                color1tv.setBackgroundResource(R.drawable.color1btn_select);
                color2tv.setBackgroundResource(R.drawable.color2btn_normal);
                color3tv.setBackgroundResource(R.drawable.color3btn_normal);
                break;
            case 2:
                color1tv.setBackgroundResource(R.drawable.color1btn_normal);
                color2tv.setBackgroundResource(R.drawable.color2btn_select);
                color3tv.setBackgroundResource(R.drawable.color3btn_normal);
                break;
            case 3:
                color1tv.setBackgroundResource(R.drawable.color1btn_normal);
                color2tv.setBackgroundResource(R.drawable.color2btn_normal);
                color3tv.setBackgroundResource(R.drawable.color3btn_select);
                break;
        }
    }

    /**
     * Takes effect at the next resizeContainer, which decides header and margin from it.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Creates a fresh camera view in the preview container and configures recording: 1 to 30 s, a
     * square 480x480 HLS output, and the callbacks that feed recordHandler. Must run before
     * recording or flash, switch or filter actions.
     */
    public void init() {
        // The tag marks a camera view left over from a previous init; it is removed so only one
        // preview exists.
        if (previewContainer.getTag() != null) {
            previewContainer.removeAllViews();
        }
        mCameraView = new CameraRecordView(messagesFragment.getContext(), null);
        previewContainer.addView(mCameraView);
        previewContainer.setTag(mCameraView);

        // The cover hides the preview until createOver reports the outcome.
        togglePreCover(true);
        mCameraView.presetCameraForward(isBackCamera);

        mCameraView.setMaxVideoLength(30 * 1000);
        mCameraView.setMinVideoLength(1 * 1000);
        // The view is forced to screen width in both dimensions, matching the square preview
        // height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
        params.width = mWindowWidth;
        params.height = mPreviewViewHeight;
        mCameraView.setLayoutParams(params);
        mCameraView.presetRecordingSize(480, 480);
        mCameraView.setMaxPreviewSize(480, 480);
        // Clears the previous recording's path; startRecord assigns a new one.
        recordAbsolutePath = "";

        // HLS output produces the segment and playlist callbacks handled in cases 500 and 501.
        RecorderParameters recorderParametersSelected = new RecorderParameters();
        recorderParametersSelected.setVideoOutputFormat("hls");
        recorderParametersSelected.setGopSizeScaling(5);
        mCameraView.setRecorderParameters(recorderParametersSelected);
        mCameraView.setHlsRecordCallback(mHlsRecordCallback);
        // Each callback runs off the handler's thread and only posts a message. The failure and
        // success paths call onRecordFinished themselves so that code 405 always follows their own
        // code.
        mCameraView.setRecordCallback(new CameraRecordView.RecordCallback() {
            @Override
            public void onRecordStarted(String id) {
                Message msg = new Message();
                msg.what = 400;
                RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
                callbackMsg.id = id;
                msg.obj = callbackMsg;
                recordHandler.sendMessage(msg);
            }

            @Override
            public void onRecordFailed(String id, CameraRecordView.RecordCallbackState exception, String msg) {
                Message message = new Message();
                message.what = 404;
                RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
                callbackMsg.id = id;
                callbackMsg.state = exception;
                callbackMsg.msgDetail =  msg;
                message.obj = callbackMsg;
                recordHandler.sendMessage(message);
                onRecordFinished(id);
            }

            @Override
            public void onRecordCanceled(String id) {
                Log.e(TAG, "record canceled!");
                onRecordFinished(id);
            }

            // RECORD_SUCCEED maps to 401; any other state, such as a recording under the minimum
            // length, maps to 403. 405 follows in both cases.
            @Override
            public void onRecordSucceed(String id, CameraRecordView.RecordCallbackState state) {
                Message msg = new Message();
                RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
                callbackMsg.id = id;
                msg.obj = callbackMsg;
                if (state == CameraRecordView.RecordCallbackState.RECORD_SUCCEED) {
                    msg.what = 401;
                    recordHandler.sendMessage(msg);
                } else {
                    msg.what = 403;
                    recordHandler.sendMessage(msg);
                }
                onRecordFinished(id);
            }

            @Override
            public void onRecordFinished(String id) {
                Message msg = new Message();
                msg.what = 405;
                RecorderCallbackMsg callbackMsg = new RecorderCallbackMsg();
                callbackMsg.id = id;
                msg.obj = callbackMsg;
                recordHandler.sendMessage(msg);
            }

            @Override
            public void onRecordStoped(String id) {
            }

            // The recorder supplies its own max, so the bar stays correct even if it differs from
            // 30 000.
            @Override
            public void onRecordUpdateProgress(String id, int max, int progress) {
                mProgressBar.setMax(max);
                mProgressBar.setProgress(progress, HorizontalProgressBar.THREAD_MODE_MAIN);
            }

            // Touches on the preview go to the same swipe detector as touches on the doodle
            // canvas.
            @Override
            public void onTouchCallback(MotionEvent event) {
                cameraViewOnTouch(event);
            }
        });
        // Keeps the latest sampled frame so a later cover can show the last image instead of a
        // blank.
        mCameraView.setOnSamplePreviewCallback(new CameraGLTextureView.OnSamplePreviewCallback() {
            @Override
            public void onSamplePreview(Bitmap bmp) {
                mCoverBmp = Bitmap.createBitmap(bmp);
            }
        });
        mCameraView.setOnCreateCallback(new CameraGLTextureView.OnCreateCallback() {
            @Override
            public void micOpenFailed() {

            }

            @Override
            public void createOver(boolean isOk) {
                if (isOk) {
                    Log.e(TAG, "mCameraView create succeeded");
                    mCameraView.setFilterWithConfig(RecorderConstants.effectConfigsPair.get(mcureffect).first);
                    recordHandler.sendEmptyMessage(301);
                } else {
                    Log.e(TAG, "mCameraView create failed!");
                    recordHandler.sendEmptyMessage(302);
                }
            }
        });
        mCameraView.setReleaseOKCallback(new CameraGLTextureView.ReleaseOKCallback() {
            @Override
            public void releaseOK() {
                Log.e(TAG, "mCameraView release ok!");
                // null selects the Drawable overload, so the cover shows mCoverBmp, the last
                // sampled frame, while the camera is gone.
                togglePreCover(null);
            }
        });

    }

    /**
     * Detects a quick horizontal swipe to change filters. A tap that ends while the keyboard is up
     * only dismisses the keyboard.
     */
    private void cameraViewOnTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onCameraViewDownTime = System.currentTimeMillis();
                startTouchPointX = event.getX();
                startTouchPointY = event.getY();
                isScroll = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getX() - startTouchPointX;
                // Any move more than 150 px horizontally from the down point marks a swipe, even
                // if the finger comes back before lifting.
                if (Math.abs(distance) > 150f) {
                    isScroll = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inputshowtv.getVisibility() == View.VISIBLE) {
                    // The first tap with the keyboard up only closes it; no filter change happens
                    // on that touch.
                    if (isKeyboardShowing()) {
                        moduleToggle(MODULE_CHANGE_STATE.DONE_INPUT_MODULE);
                        return;
                    }
                }
                if (isScroll) {
                    // A swipe counts only if the finger lifts within 500 ms of touching down and
                    // the total motion is at least as horizontal as vertical. For example, dx =
                    // -200 and dy = 80 within 300 ms selects LEFT.
                    if (System.currentTimeMillis() - onCameraViewDownTime < 500) {
                        if (Math.abs(event.getY() - startTouchPointY) <= Math.abs(event.getX() - startTouchPointX)) {
                            float scrollDir = event.getX() - startTouchPointX;
                            if (scrollDir < 0) {
                                changeFilter(LEFT);
                            } else {
                                changeFilter(RIGHT);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * true creates and acquires a new bright-screen wake lock; false releases the last one
     * created.
     */
    private void keepScreenOn(boolean isRecording) {
        if (isRecording) {
            mWakeLock = ((PowerManager) messagesFragment.getContext().getSystemService(Context.POWER_SERVICE))
                    .newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),
                            TAG);
            mWakeLock.acquire();
        } else {
            if (mWakeLock != null) {
                // Turning off reference counting makes the single release call free the lock in
                // one step.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.release();
            }
        }
    }

    /**
     * Sizes the item from the screen: a square preview of screen width plus a buttons area filling
     * the rest of the screen. It also resets keyboard tracking, re-places the brush panel and
     * re-runs the fragment's guide check.
     */
    @Override
    public void resizeContainer() {
        // Geometry may change, so the keyboard baseline is re-measured on the next layout pass.
        originalScreenDiff = -1;
        keyboardHeight = -1;

        showHeader(position == 0);

        ViewGroup.LayoutParams buttonsLP = buttonsContainer.getLayoutParams();

        int marginTop = position == 0 ? fragment.getContext().getResources().getDimensionPixelOffset(R.dimen.send_status_margin_height) : 0;

        // Buttons height = screen height without status bar − send-status margin − screen width.
        // For example, 1845 − 100 − 1080 = 665 px, regardless of position.
        buttonsLP.height = DeviceUtils.getScreenHeightWithOutStatusBar(fragment.getContext())
                - fragment.getResources().getDimensionPixelSize(R.dimen.send_status_margin_height)
                - DeviceUtils.getScreenWidth(fragment.getContext());
        buttonsContainer.setLayoutParams(buttonsLP);

        ViewGroup.LayoutParams containerLP = container.getLayoutParams();
        containerLP.width = DeviceUtils.getScreenWidth(fragment.getContext());
        // Only position 0 adds the margin on top. With the numbers above, that gives 100 + 1080 +
        // 665 = 1845 px, or 1745 px for other positions.
        containerLP.height = marginTop + (DeviceUtils.getScreenWidth(fragment.getContext())
                + buttonsContainer.getLayoutParams().height);

        container.setLayoutParams(containerLP);

        height = containerLP.height;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brushonrl.getLayoutParams();
        // 隐藏画笔菜单
        params.topMargin = mWindowWidth - 150;
        brushonrl.setLayoutParams(params);
        mDbView.setVisibility(View.INVISIBLE);
        brushonrl.setVisibility(View.INVISIBLE);

        // processGuide receives this holder as Guider and may call needGuide and showGuide.
        messagesFragment.processGuide(this);
        recordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecord();
            }
        });
    }

    /**
     * Cycles the camera filter with wrap-around, shows its name briefly, and advances the tutorial
     * to the paint tip while the filter sequence is running.
     */
    public void changeFilter(int direction) {
        if (messagesFragment.needGuideFilter) {
            showGuide(GuideUtils.Guide.PAINT);
        }
        int i = RecorderConstants.effectConfigsPair.size();
        filtertv.setVisibility(View.VISIBLE);
        switch (direction) {
            case RIGHT:
                // With 5 effects: RIGHT from 0 wraps to 4, and LEFT from 4 wraps to 0. Otherwise
                // the index moves by one.
                if (mcureffect <= 0) {
                    mcureffect = --i;
                } else {
                    mcureffect--;
                    break;
                }
                break;
            case LEFT:
                if (mcureffect >= --i) {
                    mcureffect = 0;
                } else {
                    mcureffect++;
                    break;
                }
                break;

            default:
                break;
        }
        // The pair's second element is the label shown to the user; the first is the config handed
        // to the camera.
        filtertv.setText(RecorderConstants.effectConfigsPair.get(mcureffect).second);
        mCameraView.setFilterWithConfig(RecorderConstants.effectConfigsPair.get(mcureffect).first);
        // The label is made visible and then fades out over 2 s.
        setHideAnimation(filtertv, 2000);
    }

    /**
     * Fades the view from opaque to transparent, cancelling any fade still running. fillAfter
     * keeps it transparent afterwards, although its visibility stays unchanged. A null view or a
     * negative duration does nothing.
     */
    private void setHideAnimation(View view, int duration) {
        if (null == view || duration < 0) {
            return;
        }

        if (null != mHideAnimation) {
            mHideAnimation.cancel();
        }

        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(duration);
        mHideAnimation.setFillAfter(true);
        view.startAnimation(mHideAnimation);
    }

    /**
     * Returns the controls to the idle state: progress hidden, brush and text overlays closed and
     * cleared, flash icon reset, wake lock released, and the record button restored and enabled.
     * Skipped when the fragment has no context.
     */
    private void resetRecordView() {
        if (messagesFragment == null || messagesFragment.getContext() == null)
            return;
        mProgressBar.setVisibility(View.INVISIBLE);
        moduleToggle(MODULE_CHANGE_STATE.DONE_BRUSH_MODULE);
        moduleToggle(MODULE_CHANGE_STATE.DONE_INPUT_MODULE);
        brushModuleToggle(false);
        inputModuleToggle(false);
        // Index 1 resets the flash icon to "off" and makes the next click request the torch.
        flashModuleToggle(isBackCamera, 1);
        brushicon.setVisibility(View.VISIBLE);
        editiv.setVisibility(View.VISIBLE);
        filtertv.setVisibility(View.INVISIBLE);

        keepScreenOn(false);
        mRecordBtn.setImageDrawable(messagesFragment.getContext().getResources().getDrawable(R.drawable.start_record));
        mRecordBtn.setEnabled(true);
        recordingTips.setVisibility(View.GONE);
        recordText.setText(fragment.getString(R.string.start_record));
        recordText.setTextColor(fragment.getResources().getColor(R.color.primary_text));

    }

    /**
     * Aborts the current recording without concatenation and restores the UI at once. The
     * recorder's cancel path then posts 405, where the unfinished upload task is cancelled.
     */
    public void cancelRecord() {
        messagesFragment.changeTitleBarMode(MessagesFragment.TITLE_MODE_USER);
        stopRecord(false);
        mCameraView.stopOnFrameAvailableCallback();
        resetRecordView();
        if (messagesFragment.getTutorialHandler() != null) {
            messagesFragment.getTutorialHandler().cleanUp();
        }
    }

    /**
     * Shows the filter tip if needed and then starts recording to a new file named by the current
     * time. It re-checks microphone permission and resets the UI if that is missing.
     */
    public void startRecord() {
        if (messagesFragment.getTutorialHandler() != null) {
            messagesFragment.getTutorialHandler().cleanUp();
        }
        messagesFragment.needGuideFilter = needGuide(GuideUtils.Guide.FILTER);
        if (messagesFragment.needGuideFilter) {
            showGuide(GuideUtils.Guide.FILTER);
        }
        boolean result = PermissionUtils.checkPermission(messagesFragment.getActivity(), Manifest.permission.RECORD_AUDIO);
        if (result) {
            messagesFragment.changeTitleBarMode(MessagesFragment.TITLE_MODE_RECORD);
            // Guards against starting a second recording on an active camera view.
            if (!mCameraView.isRecording()) {

                Log.i(TAG, "Start recording...");
                mCameraView.setClearColor(0, 0, 0, 0);
                // The millisecond timestamp is both the recording id used by every callback and
                // the upload task key, and the file name, e.g. <dir>1700000000000.hls.
                String id = System.currentTimeMillis() + "";
                recordAbsolutePath = PathUtil.getConversationsRecordDirectory() + id + "." + mCameraView.getRecorderParameters().getVideoOutputFormat();
                try {
                    mCameraView.startRecording(recordAbsolutePath, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            resetRecordView();
            refreshFrozen();
        }
    }

    /**
     * Shows the cover. Its image is replaced only when the cover was hidden; a null drawable
     * selects the last sampled preview frame if one exists.
     */
    public void togglePreCover(Drawable drawable) {
        if (preCoverView.getVisibility() != View.VISIBLE) {
            if (drawable == null && mCoverBmp != null) {
                Drawable bmpDrawable = new BitmapDrawable(mCoverBmp);
                preCoverView.setImageDrawable(bmpDrawable);
            } else
                preCoverView.setImageDrawable(drawable);
        }
        preCoverView.setVisibility(View.VISIBLE);
    }


    /**
     * Used by codes 302, 301/600 and init to show or hide the cover without changing its image.
     */
    private void togglePreCover(boolean show) {
        if (show)
            preCoverView.setVisibility(View.VISIBLE);
        else
            preCoverView.setVisibility(View.GONE);
    }

    /**
     * Ends an active recording; the outcome arrives later through the record callbacks, not from
     * this call. Exceptions from the recorder are printed and ignored.
     */
    private void stopRecord(boolean concatVideo) {
        messagesFragment.changeTitleBarMode(MessagesFragment.TITLE_MODE_USER);
        Log.i(TAG, "End recording...");
        mCameraView.setClearColor(0, 0, 0, 0);
        {
            if (mCameraView.isRecording()) {
                try {
                    mCameraView.endRecording(concatVideo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reflects the value last measured by onGlobalLayout rather than asking the input method.
     */
    private boolean isKeyboardShowing() {  // dirty hack
        return keyboardHeight > 0;
    }

    /**
     * Measures the keyboard by how much the screen height difference grew since the first layout
     * pass. It then lifts the text overlay above the keyboard, or settles or hides the overlay
     * when the keyboard is gone.
     */
    @Override
    public void onGlobalLayout() {
        if (originalScreenDiff < 0) {
            originalScreenDiff = messagesFragment.getScreenHeightDiff();
        } else {
            // For example, a baseline of 0 and a current difference of 800 give a keyboard height
            // of 800 px.
            keyboardHeight = messagesFragment.getScreenHeightDiff() - originalScreenDiff;
        }

        // With the keyboard up, the overlay gets a bottom margin equal to the keyboard height, is
        // moved back to its original spot and takes focus with a visible cursor.
        if (keyboardHeight > 0) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputshowtv.getLayoutParams();

            params.bottomMargin = keyboardHeight;
            inputshowtv.hasKeyboard = true;
            inputshowtv.setKeyboardHeight(keyboardHeight);
            inputshowtv.moveToOriginal();
            inputshowtv.setLayoutParams(params);
            inputshowtv.setFocusable(true);
            inputshowtv.setCursorVisible(true);
            inputshowtv.requestFocus();
        } else {
            // When the keyboard goes away, an empty focused overlay is closed as if the text
            // button were pressed. A non-empty one loses its cursor and moves to its end position.
            inputshowtv.hasKeyboard = false;
            if (inputshowtv.hasFocus()) {
                if (inputshowtv.getText().toString().isEmpty()) {
                    inputshowtv.setVisibility(View.GONE);
                    inputshowtv.clearFocus();
                    editiv.setImageResource(R.drawable.funchat_text_on);
                    refreshFrozen();
                } else {
                    inputshowtv.setCursorVisible(false);
                    inputshowtv.clearFocus();
                    inputshowtv.moveToEnd();
                }
            }
        }
    }

    /**
     * Besides the base behavior, shows or hides this holder's mask layer through its alpha only.
     */
    @Override
    public void mask(boolean show) {
        super.mask(show);
        if (show) {
            maskView.setAlpha(1f);
        } else {
            maskView.setAlpha(0f);
        }
    }

    /**
     * The listener receives tasks whose playlist has been added, from case 405.
     */
    public void setRecordSucceedListener(RecordSucceedListener listener) {
        recordSucceedListener = listener;
    }

    /**
     * Called on the handler's thread once a finished recording's upload task is ready to send.
     */
    public interface RecordSucceedListener {
        void onRecordSucceed(MultiCallbackUploadTask task);
    }

    /**
     * Ends the filter tutorial; failures are logged so teardown continues.
     */
    @Override
    public void clear() {
        try {
            cleanFilterGuide();
        } catch (Exception e) {
            Log.e(TAG, "release tourguide failed");
        }
    }

    /**
     * Payload posted with recordHandler messages: id on every record message, path for 500/501,
     * and state and msgDetail for 404.
     */
    private class RecorderCallbackMsg {
        public String id;
        public String path;
        public CameraRecordView.RecordCallbackState state;
        public String msgDetail;
    }
}
