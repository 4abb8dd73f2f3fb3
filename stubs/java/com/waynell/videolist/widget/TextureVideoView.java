// Stand-in for VideoListPlayer's com.waynell.videolist.widget.TextureVideoView (not served by any
// registry here, and the published one lacks the members the app calls): a TextureView that plays
// one video (local file or http(s) URL) through android.media.MediaPlayer and reports to a
// MediaPlayerCallback, including a progress tick while playing.
package com.waynell.videolist.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "TextureVideoView";
    private static final int PROGRESS_INTERVAL = 300;

    public interface MediaPlayerCallback {
        void onPrepared(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);

        void onBufferingUpdate(MediaPlayer mp, int percent);

        void onVideoSizeChanged(MediaPlayer mp, int width, int height);

        void onProgress(int duration, int currentPosition);

        void onRelease(MediaPlayer mp);

        boolean onInfo(MediaPlayer mp, int what, int extra);

        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /** The current player; null when nothing is open. */
    public MediaPlayer mMediaPlayer;

    private MediaPlayerCallback mCallback;
    private String mPath;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mWantPlay;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null || !mPrepared) return;
            if (mCallback != null) mCallback.onProgress(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition());
            if (mMediaPlayer != null) mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setMediaPlayerCallback(MediaPlayerCallback callback) {
        mCallback = callback;
    }

    public void setVideoPath(String path) {
        mPath = path;
    }

    /**
     * With fromStart the path set last is opened afresh (any open player is released); otherwise
     * a paused player resumes. Playback begins once the player is prepared.
     */
    public void start(boolean fromStart) {
        mWantPlay = true;
        if (fromStart || mMediaPlayer == null) {
            openVideo();
        } else if (mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            startProgress();
        }
    }

    public void pause() {
        mWantPlay = false;
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mHandler.removeCallbacks(mProgressTick);
    }

    public void stop() {
        mWantPlay = false;
        release();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    private void openVideo() {
        release();
        if (mPath == null) return;
        MediaPlayer mp = new MediaPlayer();
        mMediaPlayer = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnVideoSizeChangedListener(this);
        try {
            mp.setDataSource(mPath);
            // Without a surface yet the player still runs; the picture joins when the surface comes.
            if (mSurface != null) mp.setSurface(mSurface);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + mPath, e);
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        mHandler.removeCallbacks(mProgressTick);
        MediaPlayer mp = mMediaPlayer;
        if (mp == null) return;
        mMediaPlayer = null;
        mPrepared = false;
        try {
            mp.reset();
        } catch (Exception e) {
            Log.e(TAG, "reset failed", e);
        }
        mp.release();
        if (mCallback != null) mCallback.onRelease(mp);
    }

    private void startProgress() {
        mHandler.removeCallbacks(mProgressTick);
        mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mMediaPlayer) return;
        mPrepared = true;
        if (mCallback != null) mCallback.onPrepared(mp);
        if (mWantPlay && mMediaPlayer == mp) {
            mp.start();
            startProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mProgressTick);
        if (mCallback != null) mCallback.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mHandler.removeCallbacks(mProgressTick);
        if (mCallback != null) mCallback.onError(mp, what, extra);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return mCallback != null && mCallback.onInfo(mp, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCallback != null) mCallback.onBufferingUpdate(mp, percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mCallback != null) mCallback.onVideoSizeChanged(mp, width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        if (mSurface != null) mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
