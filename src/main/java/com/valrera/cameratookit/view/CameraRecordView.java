/*
 * Records a video from bitmap frames and microphone audio through a javacv FFmpegFrameRecorder,
 * either as one file or as an HLS playlist with .ts segments. The public startRecording and
 * endRecording hand setup and teardown to background threads chained through mStateThread. That
 * work runs under mRecordStateLock, which addBitmapFrame also holds while it checks mShouldRecord.
 * While recording, addBitmapFrame timestamps each bitmap from the elapsed fragment time and queues
 * it for VideoRecordThread, which encodes the frames and may skip every other one when encoding
 * falls behind; AudioRecordRunnable feeds microphone samples into the same recorder. Progress is
 * posted on a shared handler thread, and results reach RecordCallback and HlsRecordCallback from
 * those background threads.
 */
package com.valrera.cameratookit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.valrera.cameratookit.common.Common;
import com.valrera.cameratookit.common.QtFastStart;
import com.valrera.cameratookit.common.exception.RecorderException;
import com.valrera.cameratookit.recorder.FrameToRecord;
import com.valrera.cameratookit.recorder.RecordFragment;
import com.valrera.cameratookit.recorder.RecorderParameters;
import com.valrera.cameratookit.utils.FileUtil;
import com.valrera.cameratookit.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Acts as the Handler.Callback of mRecordHandler, so progress updates run on the shared recorder
 * thread rather than the UI thread.
 */
public class CameraRecordView extends CameraGLTextureView implements Handler.Callback {
    public static final String TAG = "com.valrera";
    /**
     * Four channels of 8 bits each per pixel, matching the AV_PIX_FMT_RGBA format that
     * VideoRecordThread passes when it records each frame.
     */
    private static final int frameChannels = 4;
    private static final int frameDepth = 8;
    /**
     * One looper thread shared by every instance of this view; each view's mRecordHandler posts to
     * it.
     */
    private static final HandlerThread sThread = new HandlerThread("RecorderThread");
    private static final int MSG_PROGRESS = 100;
    private static final int MSG_CHECK_NEW_FRAGMENT = 101;
    static {
        // Started once when the class loads, before any instance binds a handler to its looper.
        sThread.start();
    }
    /**
     * Held by the setup and teardown threads, by addBitmapFrame and by onSurfaceDestroyed, so a
     * frame is never queued while the recorder is being built or released.
     */
    private final Object mRecordStateLock = new Object();
    /***record final video***/
    private RecorderParameters param = null;
    private VideoRecordThread mVideoRecordThread;
    private FFmpegFrameRecorder mFrameRecorder;
    private File mVideo;
    /**
     * Replaced on each start and nulled by releaseAudioRecorder; volatile because addBitmapFrame
     * and the teardown thread read it on different threads.
     */
    private volatile AudioRecordRunnable audioRecordRunnable;
    /**
     * True from the end of setup until pauseRecording; once it is false, addBitmapFrame drops
     * bitmaps, the audio loop stops feeding the recorder and the progress loop stops rescheduling.
     */
    private volatile boolean mShouldRecord = false;
    /**
     * The last setup or teardown thread started. Each teardown waits for the one before it, and a
     * start waits for the last, so they run in the order they were called.
     */
    private volatile Thread mStateThread;
    /**
     * Together with mProcessedFrameCount, sums encode time in milliseconds and counts frames taken
     * from the queue over every recording of this view; VideoRecordThread divides one by the other
     * for its long-run average.
     */
    private long mTotalProcessFrameTime;
    private int mProcessedFrameCount;
    /**
     * Frames queued by addBitmapFrame in the current recording; reset by startRecording and logged
     * against mProcessedFrameCount.
     */
    private int mRecordedFrameCount;
    /**
     * The top fragment is the running one, and the durations of the closed fragments beneath it
     * are added to its elapsed time.
     */
    private Stack<RecordFragment> mRecordFragments;
    /**
     * Maximum length in milliseconds: addBitmapFrame ends and saves the recording once the elapsed
     * time passes it, and the progress loop stops reporting beyond it.
     */
    private int MAX_VIDEO_LENGTH = 60 * 1000;
    /**
     * A saved recording shorter than this many milliseconds is deleted and reported as
     * RECORD_TOO_SHORT.
     */
    private int MIN_VIDEO_LENGTH = 500;
    /**
     * Delay in milliseconds between progress callbacks.
     */
    private int updateProgressInteval = 100;

    private RecordCallback recordCallback = null;

    private LinkedBlockingQueue<FrameToRecord> mFrameToRecordQueue;
    private ConcurrentLinkedQueue<FrameToRecord> mRecycledFrameQueue;
    /**
     * Bound to the shared recorder looper with this view as callback, so its messages land in
     * handleMessage on sThread.
     */
    private Handler mRecordHandler = new Handler(sThread.getLooper(), this);

    private HlsRecordCallback mHlsRecordCallback;
    /**
     * Derived from the output path by FileUtil.generateVideoTempPath; it prefixes the thumbnail
     * .jpg and the temporary fast-start file, and for HLS it is also the segment directory.
     */
    private String thumbPicPath = null;
    private String videoPath = null;
    private String recordHlsVideoDir;
    private String recordHlsVideoFilename;
    private String recordVideoPureFileName;
    /**
     * For HLS, recordTaskIdBack keeps the id the recording started with, so the teardown can
     * report that id even if recordTaskId has since been reassigned.
     */
    private String recordTaskId=null;
    private String recordTaskIdBack=null;

    /**
     * Elapsed recording time in milliseconds, written by addBitmapFrame and read by the progress
     * loop on sThread.
     */
    private long curRecordedTime = 0L;
    private FileObserver tsFileObserver;

    //视频缩略图
    private static final int THUMB_MAKE_INTERVAL = 25;
    /**
     * Counts frames that reach the thumbnail step; each time the count is a multiple of 25,
     * starting at zero, thumbCopyBmp is replaced with a copy, so the saved thumbnail is the last
     * such copy.
     */
    private int bitmapAddedCount = 0;
    private Bitmap thumbCopyBmp = null;

    public String getRecordHlsVideoDir() {
        return recordHlsVideoDir;
    }

    public RecorderParameters getRecorderParameters() {
        return param;
    }

    /**
     * Null is ignored, so param, first set in the constructor, stays non-null.
     */
    public void setRecorderParameters(RecorderParameters param) {
        if (param != null) {
            this.param = param;
        }
    }

    public void setMaxVideoLength(int maxVideoLength) {
        this.MAX_VIDEO_LENGTH = maxVideoLength;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (recordCallback != null) {
            recordCallback.onTouchCallback(e);
        }
        return true;
    }

    public void setMinVideoLength(int minVideoLength) {
        this.MIN_VIDEO_LENGTH = minVideoLength;
    }

    public void setUpdateProgressInteval(int updateProgressInteval) {
        this.updateProgressInteval = updateProgressInteval;
    }

    @Override
    public void onSurfaceDestroyed() {
        // A recording still running when the surface goes away is discarded; endRecording only
        // queues its teardown thread, which waits for mRecordStateLock until this block exits.
        synchronized (mRecordStateLock) {//在生命周期结束之前停止尚未完成的视频录制
            if (this.mShouldRecord) {
                try {
                    this.endRecording(false);
                    Log.e(TAG, "onSurfaceDestroyed in recordView endRecording");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onSurfaceDestroyed();
    }

    public CameraRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        param = new RecorderParameters();
    }

    /**
     * Builds a recorder for the given output with the view's record size and one audio channel,
     * then applies the codec, rate, bitrate and quality settings from param.
     */
    private void initRecorder(String fragmentVideoTsPath) {
        Log.i(TAG, "init mFrameRecorder");
        mVideo = new File(fragmentVideoTsPath);

        mFrameRecorder = new FFmpegFrameRecorder(mVideo, mRecordWidth, mRecordHeight, 1);
        mFrameRecorder.setFormat(param.getVideoOutputFormat());
        mFrameRecorder.setSampleRate(param.getAudioSamplingRate());
        mFrameRecorder.setFrameRate(param.getVideoFrameRate());
        mFrameRecorder.setVideoCodec(param.getVideoCodec());
        mFrameRecorder.setVideoQuality(param.getVideoQuality());
        mFrameRecorder.setAudioQuality(param.getVideoQuality());
        mFrameRecorder.setAudioCodec(param.getAudioCodec());
        mFrameRecorder.setVideoBitrate(param.getVideoBitrate());
        mFrameRecorder.setAudioBitrate(param.getAudioBitrate());
        mFrameRecorder.setVideoOption("tune",  "zerolatency");
        mFrameRecorder.setVideoOption("preset", param.getRecordSpeed());
        mFrameRecorder.setInterleaved(true);
        // The CRF is tied to the frame rate: at 30 fps it is 20.
        mFrameRecorder.setVideoOption("crf", Integer.toString(param.getVideoFrameRate() - 10));
        if (param.getVideoOutputFormat().equals("hls")) {
            // GOP is the frame rate times the scaling factor; for example, 30 fps with a factor of
            // 2 gives a keyframe every 60 frames.
            mFrameRecorder.setGopSize(param.getVideoFrameRate() * param.getGopSizeScaling());
            // Playlist size is the number of GOP-length spans in the maximum length, times three;
            // with 60000 ms and a factor of 2 that is 60000/2/1000*3 = 90. Integer division runs
            // left to right, so the division by 1000 truncates before the multiply.
            mFrameRecorder.setOption("hls_list_size", "" + MAX_VIDEO_LENGTH / param.getGopSizeScaling() / 1000 * 3);//m3u8文件中保留的ts分片数
        }
    }
    /**
     * Starts a new encoder thread; the frame queues must already exist, because run() takes from
     * mFrameToRecordQueue at once.
     */
    private void startRecording() {
        mVideoRecordThread = new VideoRecordThread();
        mVideoRecordThread.start();
    }

    /**
     * Stops the encoder thread and joins it, so that thread no longer writes to the recorder when
     * stopRecorder runs next.
     */
    private void stopRecording(boolean ifSaveFile) {
        if (mVideoRecordThread != null) {
            mVideoRecordThread.stopRunning(ifSaveFile);
            try {
                mVideoRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoRecordThread = null;
        }
        Log.e(TAG, "into stopRecording, mVideoRecordThread stoped");
    }

    /**
     * Finalizes the recorder output; when the file is not kept, the output file is deleted
     * afterwards.
     */
    private void stopRecorder(boolean ifSaveFile) {
        if (mFrameRecorder != null) {
            try {
                mFrameRecorder.stop();
            } catch (FFmpegFrameRecorder.Exception e) {
                e.printStackTrace();
            }
            if (!ifSaveFile) {
                mVideo.delete();
            }
        }
    }

    /**
     * Constructs the AudioRecord on the calling setup thread and starts its read loop on a new
     * thread.
     */
    private void initAudioRecorder() {
        audioRecordRunnable = new AudioRecordRunnable();
        new Thread(audioRecordRunnable).start();
    }

    /**
     * Blocks until the audio loop has exited, so AudioRecordRunnable.stop() must be called first,
     * as pauseRecording does, or this waits forever.
     */
    private void releaseAudioRecorder() {
        if (audioRecordRunnable != null) {
            audioRecordRunnable.release();
            audioRecordRunnable = null;
            Log.e(TAG, "into stopRecording, mAudioRecordThread stoped");
        }
    }

    /**
     * Returns false instead of throwing, so setup can release the half-built recorder and report
     * failure.
     */
    private boolean startRecorder() {
        try {
            mFrameRecorder.start();
            return true;
        } catch (FFmpegFrameRecorder.Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops queued and recycled frames and the fragments, then releases the recorder and clears
     * the field, which makes the next setup build a new one.
     */
    private void releaseRecorder() {
        if (mFrameToRecordQueue != null) {
            mFrameToRecordQueue.clear();
        }
        if (mRecycledFrameQueue != null) {
            mRecycledFrameQueue.clear();
        }
        if(mRecordFragments!=null) {
            mRecordFragments.clear();
        }
        if (mFrameRecorder != null) {
            try {
                mFrameRecorder.release();
            } catch (FFmpegFrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }
        mFrameRecorder = null;
    }

    public boolean isRecording(){
        synchronized (mRecordStateLock) {
            return mShouldRecord;
        }
    }

    public void setRecordCallback(RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }


    @Override
    public boolean handleMessage(Message message) {
        switch (message.what){
            case MSG_PROGRESS:
                populateCurrentPosition();
                break;
        }
        return false;
    }

    /**
     * Self-rescheduling progress loop: each call reports the current time and posts the next call
     * after updateProgressInteval ms. The chain ends once mShouldRecord is false or the time
     * passes the maximum. The setup thread makes the first call.
     */
    private void populateCurrentPosition() {
        int position = (int)curRecordedTime;
        if (!mShouldRecord || position > MAX_VIDEO_LENGTH) {
            return;
        }
        if (recordCallback != null)
            recordCallback.onRecordUpdateProgress(recordTaskId, MAX_VIDEO_LENGTH, position);
        mRecordHandler.sendEmptyMessageDelayed(MSG_PROGRESS, updateProgressInteval);
    }

    public HlsRecordCallback getmHlsRecordCallback() {
        return mHlsRecordCallback;
    }

    public void setHlsRecordCallback(HlsRecordCallback mHlsRecordCallback) {
        this.mHlsRecordCallback = mHlsRecordCallback;
    }

    public synchronized void startRecording(final String fragmentVideoTsPath, final String recordTaskId)throws Exception {
        // A running recording is first discarded. Its teardown and any earlier one finish before
        // this recording's id, paths, queues and fragments are set.
        if (mStateThread != null) {
            mStateThread.join();
        }
        if (mShouldRecord) {
            endRecording(false);
            mStateThread.join();
        }
        this.recordTaskId = recordTaskId;

        // Camera and microphone must be available; otherwise the failure is reported as
        // PERMISSION_DENIED and thrown on the caller's thread.
        if(!cameraInstance().isCameraOpened()
         || !Common.validateMicAvailabilityWithoutE()){
            if(recordCallback!=null)
                recordCallback.onRecordFailed(this.recordTaskId, RecordCallbackState.PERMISSION_DENIED,"录制失败!");
            throw new RecorderException("请在手机设置中打开应用的相机、声音权限");
        }

        // An HLS recording needs a fragment listener before anything is created.
        if(param.getVideoOutputFormat().equals("hls") && mHlsRecordCallback==null){
            if(recordCallback!=null)
                recordCallback.onRecordFailed(this.recordTaskId, RecordCallbackState.RECORD_FAILED,"设置HLS录制需要设置回调！");
            throw new RecorderException("设置HLS录制需要设置回调！");
        }

        //生成缩略图文件夹
        thumbPicPath = FileUtil.generateVideoTempPath(fragmentVideoTsPath);

        videoPath = fragmentVideoTsPath;
        String ffmpegVideoPath = fragmentVideoTsPath;

        //hls视频特殊处理
        if(param.getVideoOutputFormat().equals("hls")){
            recordHlsVideoDir = thumbPicPath;
            FileUtil.mkDirIfNotExist(recordHlsVideoDir);
            recordVideoPureFileName = FileUtil.getPureFileName(fragmentVideoTsPath);
            recordHlsVideoFilename = recordHlsVideoDir+"/"+recordVideoPureFileName+".m3u8";
            recordTaskIdBack = this.recordTaskId;
            ffmpegVideoPath = recordHlsVideoFilename;//ffmpeg录制视频文件名
        }

        try{
            // Fresh queues and fragments are made on the caller's thread before setup starts, so
            // when setup sets mShouldRecord, addBitmapFrame uses this recording's queues.
            curRecordedTime = 0;
            mFrameToRecordQueue = new LinkedBlockingQueue<>();
            mRecycledFrameQueue = new ConcurrentLinkedQueue<>();
            mRecordFragments = new Stack<>();
            mRecordedFrameCount = 0;
            final String videoFilePath = ffmpegVideoPath;
            // Setup runs on its own thread under mRecordStateLock and ends with mShouldRecord set
            // to true; onRecordStarted is sent after the lock is released.
            mStateThread = new Thread(new Runnable() {
                public void run() {
                    synchronized (mRecordStateLock) {
                        if(param.getVideoOutputFormat().equals("hls")){
                            // Watches the segment directory. CREATE remembers the newest .ts name,
                            // and CLOSE_WRITE on that same name, if it starts with the recording's
                            // base name, reports the finished segment by its full path. A segment
                            // closed after a newer .ts was created is not reported. Events arrive
                            // on FileObserver's own thread.
                            tsFileObserver = new FileObserver(recordHlsVideoDir, FileObserver.CLOSE_WRITE | FileObserver.CREATE) {
                                private String videoFragmentNameTmp;

                                @Override
                                public void onEvent(int event, String path) {
                                    switch (event) {
                                        case FileObserver.CLOSE_WRITE:
                                            if (!StringUtils.isBlank(videoFragmentNameTmp) && videoFragmentNameTmp.equals(path) && FileUtil.getFileExtension(path).equals("ts") && FileUtil.getPureFileName(path).startsWith(recordVideoPureFileName)) {
                                                if (mHlsRecordCallback != null)
                                                    mHlsRecordCallback.onFragmentDone(CameraRecordView.this.recordTaskId, recordHlsVideoDir + "/" + path);
                                            }
                                            break;
                                        case FileObserver.CREATE://记录最新创建的ts分片文件名
                                            if (FileUtil.getFileExtension(path).equals("ts"))
                                                videoFragmentNameTmp = path;
                                            break;
                                    }
                                }
                            };
                            tsFileObserver.startWatching();
                        }

                        // Built only when no recorder is left over; the teardown's releaseRecorder
                        // clears the field.
                        if (mFrameRecorder == null) {
                            initRecorder(videoFilePath);
                            // A recorder that fails to start is released and the start reported
                            // as failed; nothing is recorded.
                            if (!startRecorder()) {
                                if (tsFileObserver != null) {
                                    tsFileObserver.stopWatching();
                                }
                                releaseRecorder();
                                if(recordCallback!=null)
                                    recordCallback.onRecordFailed(CameraRecordView.this.recordTaskId, RecordCallbackState.RECORD_FAILED,"录制失败，请重试");
                                return;
                            }
                        }
                        // Audio starts before the encoder thread and before mShouldRecord is set;
                        // addBitmapFrame keeps resetting the fragment start until the audio loop
                        // runs, so elapsed time begins with audio.
                        initAudioRecorder();
                        startRecording();
                        // This start time is provisional: addBitmapFrame overwrites it while audio
                        // is not yet running.
                        RecordFragment fragment = new RecordFragment();
                        fragment.setStartTimestamp(System.currentTimeMillis());
                        mRecordFragments.push(fragment);
                        mShouldRecord = true;
                        populateCurrentPosition();
                    }
                    if(recordCallback!=null)
                        recordCallback.onRecordStarted(CameraRecordView.this.recordTaskId);
                }
            });
            mStateThread.start();
        } catch (Exception e) {
            if(recordCallback!=null)
                recordCallback.onRecordFailed(this.recordTaskId, RecordCallbackState.RECORD_FAILED,"录制失败，请重试");
            this.endRecording(false);
            throw new Exception(e);
        }
    }

    /**
     * Closes the running fragment, clears mShouldRecord and stops the audio loop; endRecording
     * needs this stop before releaseAudioRecorder waits for that loop.
     */
    private void pauseRecording() {
        if (mShouldRecord) {
            RecordFragment curFragment = mRecordFragments.peek();
            curFragment.setEndTimestamp(System.currentTimeMillis());
            mShouldRecord = false;
            audioRecordRunnable.stop();
        }
    }

    /**
     * Queues a teardown thread chained after the previous state thread and returns at once;
     * results come through the callbacks from that thread. With ifSaveFile false the output is
     * deleted and onRecordCanceled is sent. With true, a recording shorter than MIN_VIDEO_LENGTH
     * is deleted and reported as RECORD_TOO_SHORT.
     */
    public synchronized void endRecording(final boolean ifSaveFile)throws Exception {
        try {
            final Thread previous = mStateThread;
            mStateThread = new Thread(new Runnable() {
                // Set inside the lock and read after it, on the same thread, to choose the
                // too-short result.
                boolean ifVideoTooShort = false;

                @Override
                public void run() {
                    boolean saveThisVideo = ifSaveFile;
                    // A stop never overtakes the start or stop called before it.
                    if (previous != null) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (mRecordStateLock) {
                        // A recording that an earlier stop already ended is neither torn down nor
                        // reported again.
                        if (!mShouldRecord) {
                            return;
                        }
                        try {
                            pauseRecording();
                            if (saveThisVideo) {
                                // Example: one fragment from 1000 to 1400 ms gives 400 ms, below
                                // the default 500, so the file is not kept.
                                long totalRecordedTime = calculateTotalRecordedTime(mRecordFragments);
                                Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!recordTime: " + totalRecordedTime);
                                if (totalRecordedTime < MIN_VIDEO_LENGTH) {
                                    saveThisVideo = false;
                                    ifVideoTooShort = true;
                                }
                            }
                            Log.e(TAG, "stopRecording");
                            // Order matters: audio is waited for and released, then the encoder
                            // thread is drained or interrupted, and only then is the recorder
                            // stopped, so neither thread writes to it while it finalizes.
                            releaseAudioRecorder();
                            stopRecording(saveThisVideo);
                            Log.e(TAG, "stopRecorder");
                            stopRecorder(saveThisVideo);
                        } catch (Exception e) {
                        } finally {
                            // Observer and recorder are released whether or not the steps above
                            // threw.
                            if(tsFileObserver!=null) {
                                tsFileObserver.stopWatching();
                            }
                            Log.e(TAG, "releaseRecorder");
                            releaseRecorder();
                            Log.e(TAG, "release works done");
                        }
                        mShouldRecord = false;
                    }
                    if(recordCallback!=null){
                        // Callbacks use ifSaveFile as passed, so a save that turned out too short
                        // still goes to onRecordSucceed, with RECORD_TOO_SHORT.
                        if(!ifSaveFile)
                            recordCallback.onRecordCanceled(recordTaskId);
                        else if (ifVideoTooShort) {
                            recordCallback.onRecordSucceed(recordTaskId, RecordCallbackState.RECORD_TOO_SHORT);
                        }else{
                            //生成视频缩略图文件
                            FileUtil.saveBitmap(thumbCopyBmp,(thumbPicPath + ".jpg"), Bitmap.CompressFormat.JPEG);
                            //非hls视频转为fastStart格式
                            if(param.isMakeVideoFastStart() && !param.getVideoOutputFormat().equals("hls") && FileUtil.checkFile(videoPath)){
                                try{
                                    QtFastStart.fastStart(new File(videoPath), new File(thumbPicPath + "-tmp.mp4"));
                                    FileUtil.deleteFile(videoPath);
                                    new File(thumbPicPath + "-tmp.mp4").renameTo(new File(videoPath));
                                }catch (IOException e){
                                    e.printStackTrace();
                                }catch (QtFastStart.MalformedFileException e){
                                    e.printStackTrace();
                                }catch (QtFastStart.UnsupportedFileException e){
                                    e.printStackTrace();
                                }
                            }else if(param.getVideoOutputFormat().equals("hls") && mHlsRecordCallback!=null){
                                // Compares references, not contents: if recordTaskId no longer
                                // refers to the id saved at start, the saved one is restored
                                // before the playlist and success are reported.
                                if(recordTaskId!=recordTaskIdBack){
                                    Log.e(TAG,"BE CAREFULE!!!!!!!!!!! recordTaskId been changed!!!!!!!!!!!!!");
                                    recordTaskId = recordTaskIdBack;
                                }
                                //Fire Hls event
                                mHlsRecordCallback.onM3U8Done(recordTaskId, recordHlsVideoFilename);
                            }
                            recordCallback.onRecordSucceed(recordTaskId, RecordCallbackState.RECORD_SUCCEED);
                        }
                    }
                }
            });
            mStateThread.start();
        } catch (Exception ex) {
            if (recordCallback != null) {
                recordCallback.onRecordFailed(this.recordTaskId, RecordCallbackState.RECORD_FAILED, "录制失败，请重试");
            }
            throw new Exception(ex);
        }
    }

    /**
     * Sums getDuration() over the given fragments; an empty stack gives 0.
     */
    private long calculateTotalRecordedTime(Stack<RecordFragment> recordFragments) {
        long recordTime = 0;
        for (RecordFragment bean : recordFragments) {
            recordTime += bean.getDuration();
        }
        return recordTime;
    }

    /**
     * Called once per rendered bitmap. Until the audio loop runs, the running fragment's start
     * moves to now and the bitmap is dropped, so time only counts once audio is being captured.
     */
    public void addBitmapFrame(Bitmap bitmap) {
        synchronized (mRecordStateLock){
            if (mShouldRecord &&  bitmap != null) {
                if (audioRecordRunnable == null || !audioRecordRunnable.isRunning()) {
                    RecordFragment bean = mRecordFragments.peek();
                    bean.setStartTimestamp(System.currentTimeMillis());
                    return;
                }
                if(param.isSaveThumb()){if(bitmapAddedCount++%THUMB_MAKE_INTERVAL==0) thumbCopyBmp = Bitmap.createBitmap(bitmap); }
                // The top fragment is popped so the sum covers only the closed ones beneath it,
                // then pushed back. Example: closed fragments totalling 3000 ms and a running one
                // started 1200 ms ago give curRecordedTime 4200.
                RecordFragment fragment = mRecordFragments.pop();
                long unfinishedDuration = calculateTotalRecordedTime(mRecordFragments);
                mRecordFragments.push(fragment);
                curRecordedTime = System.currentTimeMillis() - fragment.getStartTimestamp() + unfinishedDuration;
                // Past the maximum the recording is saved; endRecording only queues the teardown,
                // which waits for the lock this method holds.
                if (curRecordedTime > MAX_VIDEO_LENGTH) {
                    try {
                        endRecording(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The recorder timestamp is in microseconds, so 4200 ms becomes 4200000.
                    long frameTime = curRecordedTime * 1000;
                    Frame frame;
                    // Frame buffers are reused from frames the encoder thread has finished with,
                    // and allocated only when none is free.
                    FrameToRecord frameToRecord = mRecycledFrameQueue.poll();
                    if (frameToRecord != null) {
                        frame = frameToRecord.getFrame();
                        frameToRecord.setTimestamp(frameTime);
                    } else {
                        frame = new Frame(mRecordWidth, mRecordHeight, frameDepth, frameChannels);
                        frameToRecord = new FrameToRecord(frameTime, frame);
                    }
                    // Pixels are copied from the start of a buffer sized for mRecordWidth by
                    // mRecordHeight at four 8-bit channels per pixel.
                    bitmap.copyPixelsToBuffer(frame.image[0].position(0));
                    try {
                        // The queue has no set capacity, so put() does not block here.
                        mFrameToRecordQueue.put(frameToRecord);
                        mRecordedFrameCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Takes queued frames in order, writes them with their timestamps and returns each frame
     * buffer to the recycled queue, skipping frames when encoding lags.
     */
    class VideoRecordThread extends Thread {
        private volatile boolean isRunning;
        private volatile boolean ifForceStop;

        @Override
        public void run() {
            isRunning = true;
            //跳帧策略 ( jump strategy )
            int POLL_COUNT = 30;
            long[] timeRecords = new long[POLL_COUNT];
            int pollTimeIndex = 0;
            int frameStep = 1;
            int mCount = 0;
            double mTolerance = 0.5;
            // Keeps running after stopRunning while frames remain, unless the stop was forced; a
            // take() on an empty queue is ended by the interrupt from stopRunning.
            while (isRunning || (!mFrameToRecordQueue.isEmpty() && !ifForceStop)) {
                FrameToRecord smallestFrame;
                try {
                    smallestFrame = mFrameToRecordQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                mProcessedFrameCount++;
                long st;
                // With frameStep 2 the counter alternates 1, 0, so every second frame is recorded
                // and the rest are only recycled.
                if ((mCount = (mCount + 1) % frameStep) == 0 && mFrameRecorder != null) {
                    Frame frame = smallestFrame.getFrame();
                    long timestamp = smallestFrame.getTimestamp();
                    // The recorder timestamp only moves forward, so a frame with an older
                    // timestamp is written at the current position.
                    if (timestamp > mFrameRecorder.getTimestamp()) {
                        mFrameRecorder.setTimestamp(timestamp);
                    }
                    st = System.currentTimeMillis();
                    try {
                        mFrameRecorder.record(frame, org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGBA);
                    } catch (FFmpegFrameRecorder.Exception e) {
                        e.printStackTrace();
                    }
                    long gap = System.currentTimeMillis() - st;
                    timeRecords[pollTimeIndex] = gap;
                    mTotalProcessFrameTime += gap;
                    // The long-run average divides total encode time by every frame taken, skipped
                    // ones included.
                    long averageProcessFrameTime = mTotalProcessFrameTime / mProcessedFrameCount;
                    // On every 30th recorded frame the window average is compared with the
                    // long-run one. Example: an average of 20 ms and a recent 31 ms exceeds 20 *
                    // 1.5 = 30, so the step rises to 2; at 30 fps a queue of over 15 frames does
                    // the same. It drops back when recent is under 10 ms, under the 33 ms frame
                    // interval, or the queue is empty.
                    if (pollTimeIndex == POLL_COUNT - 1) {
                        //根据最近帧的平均耗时调整跳帧步长
                        long totalTime = 0;
                        for (long t : timeRecords) {
                            totalTime += t;
                        }
                        long recentAverageFrameTime = totalTime / POLL_COUNT;
                        if (recentAverageFrameTime > averageProcessFrameTime * (1 + mTolerance) || mFrameToRecordQueue.size() > param.getVideoFrameRate()/2) {
                            frameStep++;
                            if (frameStep > 2) {
                                frameStep = 2;
                            }
                            Log.e(TAG, "increase step to " + frameStep);
                        } else if ((recentAverageFrameTime < averageProcessFrameTime * (1 - mTolerance) || recentAverageFrameTime < 1000 / param.getVideoFrameRate() || mFrameToRecordQueue.isEmpty()) && frameStep > 1) {
                            frameStep--;
                            Log.e(TAG, "decrease step to " + frameStep);
                        }
                    }
                    pollTimeIndex++;
                    pollTimeIndex = pollTimeIndex % POLL_COUNT;
                }

                Log.d(TAG, mProcessedFrameCount + " / " + mRecordedFrameCount);
                // Every taken frame, recorded or skipped, goes back for reuse by addBitmapFrame.
                mRecycledFrameQueue.offer(smallestFrame);
            }
        }

        public void stopRunning(boolean ifSaveFile) {
            Log.e(TAG, "video stopRunning");
            isRunning = false;
            ifForceStop = !ifSaveFile;
            // No frame is queued after a stop. With the queue empty, run() is in take() or on its
            // way there, so it is interrupted and returns; queued frames are drained first. A
            // forced stop interrupts regardless, abandoning queued frames.
            if (mFrameToRecordQueue.isEmpty() || ifForceStop) {
                this.interrupt();
            }
        }
    }

    /**
     * Reads 16-bit mono PCM from the microphone and writes it to the shared recorder while
     * mShouldRecord holds; the latch lets release() wait for the loop to end before freeing the
     * AudioRecord.
     */
    class AudioRecordRunnable implements Runnable {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile boolean isRunning;
        private boolean isStopped;
        private ShortBuffer audioData;
        private volatile AudioRecord mAudioRecord;

        public AudioRecordRunnable() {
            int bufferSize;
            // The buffer size is the platform minimum for the configured rate, mono and 16-bit
            // PCM.
            bufferSize = AudioRecord.getMinBufferSize(param.getAudioSamplingRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, param.getAudioSamplingRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioData = ShortBuffer.allocate(bufferSize);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            mAudioRecord.startRecording();
            // A stop that came before run() keeps the loop from starting.
            synchronized (this) {
                isRunning = !isStopped;
            }
            // While mShouldRecord is false the loop keeps polling without reading, until stop()
            // clears isRunning.
            while (isRunning) {
                if (mShouldRecord && mFrameRecorder != null) {
                    int bufferReadResult = mAudioRecord.read(audioData.array(), 0, audioData.capacity());
                    if (bufferReadResult > 0) {
                        // Only the samples actually read are passed to recordSamples.
                        audioData.limit(bufferReadResult);
                        try {
                            mFrameRecorder.recordSamples(audioData);
                        } catch (FFmpegFrameRecorder.Exception e) {
                            Log.v(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.e(TAG, "mAudioRecord stopRecording");
            mAudioRecord.stop();
            // Counted down only after the AudioRecord has stopped, so release() never frees it
            // while the loop is using it.
            latch.countDown();
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Synchronized with the check in run(), so a stop that comes before the loop starts is not
         * lost.
         */
        public synchronized void stop() {
            isStopped = true;
            isRunning = false;
        }

        public void release() {
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                    Log.d(TAG, "mAudioRecord released");
                }
            }
        }
    }

    public interface RecordCallback{
        /**
         * Be called after user touched screen
         */
        void onTouchCallback(MotionEvent event);

        /**
         * 录制失败
         */
        void onRecordFailed(String recordTaskId, RecordCallbackState recordCallbackState, String tipMessage);

        /**
         * 录制取消
         */
        void onRecordCanceled(String recordTaskId);

        /**
         * 录制开始
         */
        void onRecordStarted(String recordTaskId);

        /**
         * 录制结束
         */
        void onRecordSucceed(String recordTaskId, RecordCallbackState recordCallbackState);

        /**
         * 手动停止录制
         */
        void onRecordStoped(String recordTaskId);

        /**
         * Called on sThread every updateProgressInteval ms with the maximum and elapsed times in
         * milliseconds.
         */
        void onRecordUpdateProgress(String recordTaskId, int maxVideoLength, int currentTime);

        void onRecordFinished(String recordTaskId);
    }
    /**
     * PERMISSION_DENIED comes from startRecording when the camera or microphone is unavailable;
     * RECORD_TOO_SHORT and RECORD_SUCCEED arrive through onRecordSucceed.
     */
    public enum RecordCallbackState{
        PERMISSION_DENIED,RECORD_SUCCEED,RECORD_FAILED,RECORD_TOO_SHORT;
    }

    /**
     * onFragmentDone is called on FileObserver's thread with each finished segment's full path;
     * onM3U8Done is called on the teardown thread with the playlist path after a saved recording.
     */
    public interface HlsRecordCallback{
        void onM3U8Done(String recordTaskId, String m3u8FilePath);
        void onFragmentDone(String recordTaskId, String fragmentFilePath);
    }
}
