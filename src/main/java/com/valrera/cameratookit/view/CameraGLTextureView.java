/*
 * Ties the camera's lifetime to the view's. Attaching posts mOpenCamera, which opens the camera
 * chosen by mIsCameraBackForward and reports through OnCreateCallback; detaching cancels that post
 * and stops the camera. openCamera picks a preview size, fixes the NV21 format, queues two
 * callback buffers and attaches the SurfaceTexture if it already exists; onSurfaceTextureAvailable
 * attaches it if the camera came first. Because open runs from a post on the UI thread,
 * onPreviewFrame is delivered there, converts a buffer only when some callback wants it, and hands
 * the buffer back. fitPreview runs again whenever the camera or the surface changes.
 */
package com.valrera.cameratookit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.util.List;

/**
 * Camera preview on a TextureView, driven by android.hardware.Camera.
 * <p>
 * The camera opens once the view is attached (posted, so the presets and callbacks set right after
 * addView apply) and is released when it is detached. Each NV21 preview buffer is cropped to a
 * centred square, turned upright (mirrored for the front camera, as its preview shows it) and
 * scaled to mRecordWidth x mRecordHeight; the ARGB bitmap goes to OnFrameAvailableCallback and,
 * every SAMPLE_INTERVAL frames, to OnSamplePreviewCallback.
 * <p>
 * The GL filter renderer is a plain stand-in that passes frames through: the screen shows the
 * camera's own preview, the frames are not filtered, setFilterWithConfig only keeps the chosen
 * config and setClearColor only keeps the colour.
 */
public class CameraGLTextureView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final String TAG = "CameraGLTextureView";
    /**
     * Every tenth frame that arrives while a sample callback is set goes to it (counts 0, 10, 20,
     * ...).
     */
    private static final int SAMPLE_INTERVAL = 10;

    /**
     * Size of the bitmaps handed to the callbacks; it is read on every frame, so a change applies
     * from the next frame.
     */
    protected int mRecordWidth = 480;
    protected int mRecordHeight = 480;
    /**
     * Lower bound for the preview size choice, applied when the camera is next opened.
     */
    private int mMaxPreviewWidth = 480;
    private int mMaxPreviewHeight = 480;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Clockwise degrees the sensor image must turn to be upright, from CameraInfo.orientation: 0,
     * 90, 180 or 270.
     */
    private int mCameraOrientation;
    private boolean mIsCameraBackForward = true;
    private final CameraInstance mCameraInstance = new CameraInstance();
    private SurfaceTexture mSurfaceTexture;
    private String mFilterConfig = "";
    private final float[] mClearColor = new float[4];
    /**
     * Advances only while a sample callback is set, because of the short-circuit in
     * onPreviewFrame.
     */
    private int mFrameCount;

    private OnFrameAvailableCallback mOnFrameAvailableCallback;
    private OnSamplePreviewCallback mOnSamplePreviewCallback;
    private OnCreateCallback mOnCreateCallback;
    private ReleaseOKCallback mReleaseOKCallback;

    /**
     * Kept as one instance so removeCallbacks in onSurfaceDestroyed can cancel a pending post of
     * it.
     */
    private final Runnable mOpenCamera = new Runnable() {
        @Override
        public void run() {
            boolean ok = openCamera();
            if (mOnCreateCallback != null) {
                mOnCreateCallback.createOver(ok);
            }
        }
    };

    public CameraGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public interface OnFrameAvailableCallback {
        void onFrameAvailable(Bitmap bmp);
    }

    public interface OnSamplePreviewCallback {
        void onSamplePreview(Bitmap bmp);
    }

    public interface OnCreateCallback {
        void micOpenFailed();

        void createOver(boolean isOk);
    }

    public interface ReleaseOKCallback {
        void releaseOK();
    }

    /**
     * Holds the opened Camera; null while closed.
     */
    public static class CameraInstance {
        private Camera mCamera;

        public boolean isCameraOpened() {
            return mCamera != null;
        }

        /**
         * Clears the buffer callback before stopping, so no frame is handed over during release;
         * setting mCamera to null is what isCameraOpened checks.
         */
        void stopCamera() {
            if (mCamera != null) {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public CameraInstance cameraInstance() {
        return mCameraInstance;
    }

    /**
     * Takes effect at the next openCamera; a camera that is already open is not switched by this.
     */
    public void presetCameraForward(boolean isBackCamera) {
        mIsCameraBackForward = isBackCamera;
    }

    public void presetRecordingSize(int width, int height) {
        mRecordWidth = width;
        mRecordHeight = height;
    }

    /**
     * The preview size chosen is the smallest one that still covers this size.
     */
    public void setMaxPreviewSize(int width, int height) {
        mMaxPreviewWidth = width;
        mMaxPreviewHeight = height;
    }

    public void setFilterWithConfig(String config) {
        mFilterConfig = config;
    }

    public void setClearColor(float r, float g, float b, float a) {
        mClearColor[0] = r;
        mClearColor[1] = g;
        mClearColor[2] = b;
        mClearColor[3] = a;
    }

    public void setOnFrameAvailableCallback(OnFrameAvailableCallback callback) {
        mOnFrameAvailableCallback = callback;
    }

    public void stopOnFrameAvailableCallback() {
        mOnFrameAvailableCallback = null;
    }

    public void setOnSamplePreviewCallback(OnSamplePreviewCallback callback) {
        mOnSamplePreviewCallback = callback;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        mOnCreateCallback = callback;
    }

    public void setReleaseOKCallback(ReleaseOKCallback callback) {
        mReleaseOKCallback = callback;
    }

    public boolean isCameraBackForward() {
        return mIsCameraBackForward;
    }

    /**
     * Applies a Camera.Parameters flash mode on the back camera; false when the camera is closed,
     * is the front one or does not support the mode.
     */
    public boolean setFlashLightMode(String mode) {
        Camera camera = mCameraInstance.mCamera;
        if (camera == null || !mIsCameraBackForward) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Turns to the other camera, reopening it when open; nothing happens if there is no other.
     */
    public void switchCamera() {
        // When the camera is closed only the flag flips, and openCamera uses it on the next
        // attach.
        if (findCamera(!mIsCameraBackForward) < 0) {
            return;
        }
        mIsCameraBackForward = !mIsCameraBackForward;
        if (mCameraInstance.isCameraOpened()) {
            mCameraInstance.stopCamera();
            openCamera();
        }
    }

    /**
     * Releases the camera when the view's surface goes away, then reports releaseOK.
     */
    public void onSurfaceDestroyed() {
        // Cancels an open still queued from onAttachedToWindow, so a detached view does not reopen
        // the camera.
        removeCallbacks(mOpenCamera);
        if (mCameraInstance.isCameraOpened()) {
            mCameraInstance.stopCamera();
            // releaseOK is reported only when a camera was actually released.
            if (mReleaseOKCallback != null) {
                mReleaseOKCallback.releaseOK();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(mOpenCamera);
    }

    @Override
    protected void onDetachedFromWindow() {
        onSurfaceDestroyed();
        super.onDetachedFromWindow();
    }

    /**
     * Returns the first camera id whose facing matches, or -1 when none does; asking for not-back
     * matches any camera that is not back-facing.
     */
    private int findCamera(boolean back) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) == back) {
                return i;
            }
        }
        return -1;
    }

    private boolean openCamera() {
        if (mCameraInstance.isCameraOpened()) {
            return true;
        }
        int id = findCamera(mIsCameraBackForward);
        if (id < 0 && findCamera(!mIsCameraBackForward) >= 0) {
            // A device with one camera only opens that one.
            mIsCameraBackForward = !mIsCameraBackForward;
            id = findCamera(mIsCameraBackForward);
        }
        if (id < 0) {
            return false;
        }
        Camera camera = null;
        try {
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            mCameraOrientation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            // Null only when the camera lists no sizes, in which case the driver's default size
            // stays.
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            // toFrameBitmap relies on the NV21 layout: a full Y plane followed by interleaved V/U
            // pairs.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Read back because the driver decides the size actually used, and the buffers and the
            // conversion depend on it.
            size = camera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            // The app runs in portrait; the front preview is mirrored by the camera itself.
            camera.setDisplayOrientation(mIsCameraBackForward ? mCameraOrientation : (360 - mCameraOrientation) % 360);
            // Two buffers let the camera fill one while the other is converted; NV21 needs 1.5
            // bytes per pixel, so 640x480 takes 460800 bytes.
            for (int i = 0; i < 2; i++) {
                camera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3 / 2]);
            }
            camera.setPreviewCallbackWithBuffer(this);
            // The surface may not exist yet; onSurfaceTextureAvailable attaches it then.
            if (mSurfaceTexture != null) {
                camera.setPreviewTexture(mSurfaceTexture);
            }
            camera.startPreview();
            // Published only after startPreview succeeds, so a failure leaves isCameraOpened
            // false.
            mCameraInstance.mCamera = camera;
            fitPreview();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "camera open failed", e);
            // Releases a half-configured camera so the device is not left held.
            if (camera != null) {
                camera.release();
            }
            return false;
        }
    }

    /**
     * Compares long and short sides, so a landscape size can cover a portrait request. Example:
     * with a 480x480 bound and sizes 1280x720, 640x480 and 320x240, 320x240 is too small and
     * 640x480 is the smallest that covers, so it is chosen. If none covered, the largest would be
     * used.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null, largest = null;
        int longSide = Math.max(mMaxPreviewWidth, mMaxPreviewHeight), shortSide = Math.min(mMaxPreviewWidth, mMaxPreviewHeight);
        if (sizes == null) {
            return null;
        }
        for (Camera.Size s : sizes) {
            if (largest == null || s.width * s.height > largest.width * largest.height) {
                largest = s;
            }
            if (Math.max(s.width, s.height) >= longSide && Math.min(s.width, s.height) >= shortSide
                    && (best == null || s.width * s.height < best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Scales the on-screen preview so it fills the view cropped, not stretched.
     */
    private void fitPreview() {
        // Called from both openCamera and the surface callbacks because either may come first; it
        // waits until the view and the preview size are both known.
        if (getWidth() == 0 || getHeight() == 0 || mPreviewWidth == 0) {
            return;
        }
        boolean turned = mCameraOrientation % 180 != 0;
        // Aspect of the picture as shown, swapped when the sensor is turned 90 or 270 degrees.
        float bufferAspect = turned ? (float) mPreviewHeight / mPreviewWidth : (float) mPreviewWidth / mPreviewHeight;
        float viewAspect = (float) getWidth() / getHeight();
        Matrix matrix = new Matrix();
        // Example: 640x480 turned 90 gives 0.75, and a 1080x1920 view gives 0.5625. x is then
        // scaled by 0.75 / 0.5625 = 1.33 about the centre, so the sides are cropped instead of the
        // picture being squeezed.
        if (bufferAspect > viewAspect) {
            matrix.setScale(bufferAspect / viewAspect, 1, getWidth() / 2f, getHeight() / 2f);
        } else {
            matrix.setScale(1, viewAspect / bufferAspect, getWidth() / 2f, getHeight() / 2f);
        }
        setTransform(matrix);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        OnFrameAvailableCallback frameCallback = mOnFrameAvailableCallback;
        OnSamplePreviewCallback sampleCallback = mOnSamplePreviewCallback;
        boolean sample = sampleCallback != null && mFrameCount++ % SAMPLE_INTERVAL == 0;
        // Converts only when the buffer holds a full NV21 frame of the current preview size and
        // some callback wants the bitmap.
        if (data != null && data.length >= mPreviewWidth * mPreviewHeight * 3 / 2 && mPreviewWidth > 0
                && (frameCallback != null || sample)) {
            // One bitmap is shared: the sample callback receives it first, then the frame
            // callback.
            Bitmap bmp = toFrameBitmap(data);
            if (sample) {
                sampleCallback.onSamplePreview(bmp);
            }
            if (frameCallback != null) {
                frameCallback.onFrameAvailable(bmp);
            }
        }
        // Returning the buffer keeps the callback queue supplied; without it, frames stop once
        // both buffers are used.
        if (camera != null && data != null) {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * NV21 preview buffer to an upright, mutable mRecordWidth x mRecordHeight ARGB bitmap (BT.601).
     */
    private Bitmap toFrameBitmap(byte[] nv21) {
        int pw = mPreviewWidth, ph = mPreviewHeight, w = mRecordWidth, h = mRecordHeight;
        // Centred square crop: 640x480 gives side 480, left 80, top 0.
        int side = Math.min(pw, ph), left = (pw - side) / 2, top = (ph - side) / 2;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest-neighbour scaling from the square to the output: with side 480 and h 240,
            // each output row takes every second source row.
            int v = y * side / h;
            for (int x = 0; x < w; x++) {
                int u = x * side / w;
                if (!mIsCameraBackForward) {
                    u = side - 1 - u;
                }
                // (u, v) in the upright picture, turned back into sensor coordinates.
                int sx, sy;
                // For 90 degrees the upright point (u, v) is read from sensor point (v, side - 1 -
                // u), the inverse of turning the square clockwise.
                switch (mCameraOrientation) {
                    case 90:
                        sx = v;
                        sy = side - 1 - u;
                        break;
                    case 180:
                        sx = side - 1 - u;
                        sy = side - 1 - v;
                        break;
                    case 270:
                        sx = side - 1 - v;
                        sy = u;
                        break;
                    default:
                        sx = u;
                        sy = v;
                        break;
                }
                sx += left;
                sy += top;
                int lum = nv21[sy * pw + sx] & 0xff;
                // Each 2x2 block shares one V,U pair after the Y plane, and sx & ~1 picks the
                // pair's even byte. Example with 640x480, sx 5 and sy 3: 307200 + 640 + 4 =
                // 307844.
                int uv = pw * ph + (sy >> 1) * pw + (sx & ~1);
                int cr = (nv21[uv] & 0xff) - 128;
                int cb = (nv21[uv + 1] & 0xff) - 128;
                // Fixed-point with a 10-bit shift: a cr of 100 adds 1436 * 100 >> 10 = 140 to red,
                // and clamp then limits each channel to 0..255.
                argb[y * w + x] = 0xff000000 | clamp(lum + (1436 * cr >> 10)) << 16
                        | clamp(lum - ((352 * cb + 731 * cr) >> 10)) << 8 | clamp(lum + (1815 * cb >> 10));
            }
        }
        // A bitmap made from a pixel array is immutable, so the mutable copy is what gets
        // returned.
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Kept so a camera opened later can attach to it.
        mSurfaceTexture = surface;
        Camera camera = mCameraInstance.mCamera;
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
            } catch (Exception e) {
                Log.e(TAG, "preview texture failed", e);
            }
        }
        fitPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        fitPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture; the camera itself is stopped
        // on detach.
        mSurfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
