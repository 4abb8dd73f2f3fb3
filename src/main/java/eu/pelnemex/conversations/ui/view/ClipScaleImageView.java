/*
 * An ImageView drawn through a Matrix that the user can pinch-zoom and drag, and from which a
 * square region can be cut out. setImageBitmap creates the matrix, fits the bitmap's width to the
 * view, centers it vertically, and records that fit as initScale. onTouch passes events to a
 * ScaleGestureDetector, whose onScale callback zooms between initScale and SCALE_MAX. onTouch also
 * pans by the movement of the pointers' average position. Both paths call checkBorder to pull the
 * image back against the edges. clip maps the vertically centered square, whose side equals the
 * view width, back into bitmap pixels. The view must already be laid out and have a bitmap before
 * it is touched or clipped.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * This is a crop ImageView, which can scale and move and get Bitmap from a image.
 * you just set a image bitmap,the bitmap will be scaleType that it fill the
 * ImageView with the same aspect ratio
 */
public class ClipScaleImageView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * initScale is the fitted baseline scale, and onScale never zooms below it. The static
     * SCALE_MAX and SCALE_MID are shared by every instance, and initScale() rewrites them as
     * multiples of this value.
     */
    public float initScale = 1.0f;
    // The max zoom size of bitmap
    public static float SCALE_MAX = 4.0f;
    // The middle zoom size of bitmap
    private static float SCALE_MID = 2.0f;
    /**
     * A scratch buffer that getScale, getTranslateX and getTranslateY all overwrite. Read it right
     * after each fill.
     */
    private final float[] matrixValues = new float[9];

    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * Created in setImageBitmap. Touching, scaling or clipping before a bitmap is set finds it
     * null.
     */
    private Matrix mScaleMatrix;

    private static final String TAG = ClipScaleImageView.class.getSimpleName();

    public ClipScaleImageView(Context context) {
        this(context, null);
    }

    public ClipScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX mode makes setImageMatrix fully control how the drawable is positioned and
        // scaled.
        setScaleType(ScaleType.MATRIX);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        // The view is its own touch listener, so every touch reaches onTouch.
        this.setOnTouchListener(this);
    }

    /**
     * set the bitmap to display
     *
     * @param bitmap
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        mScaleMatrix = new Matrix();
        // For example, a 1080-wide view and a 540-wide bitmap give initScale 2. A view that has
        // not been laid out yet has width 0, which gives scale 0.
        initScale = viewWidth / (float) bitmap.getWidth();
        mScaleMatrix.postScale(initScale, initScale);
        float deltaY = 0.0f;
        // Both branches compute (viewHeight - scaledHeight) / 2. With a 1600-high scaled image, a
        // 1920-high view gives 160 and a 1200-high view gives -200, so the image is centered
        // either way.
        if (bitmap.getHeight() * initScale > viewHeight) {
            deltaY = -(bitmap.getHeight() * initScale - viewHeight) / 2f;
        } else {
            deltaY = (viewHeight - bitmap.getHeight() * initScale) / 2f;
        }
        mScaleMatrix.postTranslate(0, deltaY);
        setImageMatrix(mScaleMatrix);
    }

    /**
     * the bitmap draw on canvas
     */
    private Bitmap bitmap;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            // With no drawable, the gesture is consumed and nothing changes.
            return true;
        }
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        // Zooming in is allowed only below SCALE_MAX, and zooming out only above initScale.
        if ((scale < SCALE_MAX && scaleFactor > 1.0f)
                || (scale > initScale && scaleFactor < 1.0f)) {
            // Clamps the factor so the result lands exactly on a limit. At scale 3.5, a factor of
            // 1.5 would reach 5.25, so it becomes 4 / 3.5 ≈ 1.143 and the result ends at 4.
            if (scaleFactor * scale < initScale) {
                scaleFactor = initScale / scale;
            }
            if (scaleFactor * scale > SCALE_MAX) {
                scaleFactor = SCALE_MAX / scale;
            }

            // Scaling about the gesture focus keeps the content under the fingers in place.
            mScaleMatrix.postScale(scaleFactor, scaleFactor,
                    detector.getFocusX(), detector.getFocusY());
            checkBorder();
            setImageMatrix(mScaleMatrix);
        }
        return true;
    }

    /**
     * Maps the drawable's intrinsic bounds through the current matrix, which gives the image's
     * on-screen rectangle. The rectangle is empty when there is no drawable.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = mScaleMatrix;
        RectF rectF = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector keep delivering onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // the previous pointer Count
    private int lastPointerCount;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The pinch detector sees each event first. The pan logic below then runs on the same
        // event.
        mScaleGestureDetector.onTouchEvent(event);
        float x = 0, y = 0;
        // total pointer Count
        final int pointerCount = event.getPointerCount();
        // Pans by the average of all pointers, so a two-finger gesture moves the image by the
        // fingers' midpoint.
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;
        /**
         * when pointerCount change, reset the mLastX and mLastY
         */
        if (pointerCount != lastPointerCount) {
            // Adding or lifting a finger makes the average jump. Moving the anchor to the new
            // average and re-requiring the slop stops the image from leaping.
            isCanDrag = false;
            mLastX = x;
            mLastY = y;
        }
        lastPointerCount = pointerCount;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:

                float dx = x - mLastX;
                float dy = y - mLastY;

                if (!isCanDrag) {
                    // Once the slop is passed, dragging stays on until the pointer count changes.
                    isCanDrag = isCanDrag(dx, dy);
                }
                if (isCanDrag) {
                    if (getDrawable() != null) {
                        RectF rectF = getMatrixRectF();
                        // An axis is held still when the image's extent along it is within the
                        // compared span, so small images cannot be slid around.
                        if (rectF.width() <= getWidth() - mHorizontalPadding * 2) {
                            dx = 0;
                        }
                        if (rectF.height() <= getWidth() - mVerticalPadding * 2) {
                            dy = 0;
                        }
                        mScaleMatrix.postTranslate(dx, dy);
                        Log.e(TAG, "x:" + getTranslateX() + ",y:" + getTranslateY());
                        if (dx != 0 || dy != 0) {
                            // Re-clamping is skipped when both deltas are zero, because the matrix
                            // has not moved.
                            checkBorder();
                        }
                        setImageMatrix(mScaleMatrix);
                    }
                }
                // The anchor advances on every move, so each delta is measured from the previous
                // event.
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the next ACTION_DOWN register as a count change, which
                // reseeds the anchor.
                lastPointerCount = 0;
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Get the zoom size of current bitmap
     */
    public final float getScale() {
        // Only uniform scales are applied, so the X scale equals the zoom level.
        mScaleMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    // if bitmap's width or height smaller than screen's width or height,
    // enlarge it, let its width to the horizontalPadding
    private void initScale() {
        if (bitmap == null) {
            return;
        }
        // Makes the area left between both paddings square. For a 1080×1920 view with no
        // horizontal padding, this gives (1920 - 1080) / 2 = 420, leaving a 1080-high band.
        mVerticalPadding = (getHeight() - (getWidth() - mHorizontalPadding * 2)) / 2;
        float scale = 1.0f;

        int width = getWidth();
        int height = getHeight();
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        Log.d(TAG, String.format("ImageView width %d, height %d", width, height));
        Log.d(TAG, String.format("Bitmap width %d, height %d", bWidth, bHeight));


        // enlarge the image
        if (bWidth < getWidth() - mHorizontalPadding * 2
                && bHeight >= getHeight() - mVerticalPadding * 2) {
            float scaleX = getWidth() * 1.0f - mHorizontalPadding * 2;
            scaleX /= bWidth;
            scale = scaleX;
        }

        // vertical image
        if (bHeight < getHeight() - mVerticalPadding * 2
                && bWidth >= getWidth() - mHorizontalPadding * 2) {
            float scaleY = getHeight() * 1.0f - mVerticalPadding * 2;
            scaleY /= bHeight;
            scale = scaleY;
        }

        if (bWidth < getWidth() - mHorizontalPadding * 2
                && bHeight < getHeight() - mVerticalPadding * 2) {
            float scaleX = getWidth() * 1.0f - mHorizontalPadding * 2;
            scaleX /= bWidth;
            float scaleY = getHeight() * 1.0f - mVerticalPadding * 2;
            scaleY /= bHeight;

            // The larger ratio makes the image cover both sides of the area. For a 2000×3000
            // bitmap and a 1080 square, this is max(0.54, 0.36) = 0.54.
            scale = Math.max(scaleX, scaleY);
        }

        // the image's width or height bigger than padding
        // if image's width or height bigger than view's, let it zoom out to
        // padding
        if (bWidth > getWidth() - mHorizontalPadding * 2
                && bHeight > getHeight() - mVerticalPadding * 2) {
            float scaleX = getWidth() * 1.0f - mHorizontalPadding * 2;
            scaleX /= bWidth;
            float scaleY = getHeight() * 1.0f - mVerticalPadding * 2;
            scaleY /= bHeight;

            scale = Math.max(scaleX, scaleY);
        }
        initScale = scale;
        // These assignments change the static limits for every instance.
        SCALE_MID = initScale * 2;
        SCALE_MAX = initScale * 4;

        // Translating first and then scaling about the view center keeps the image centered. The
        // halving is integer division.
        mScaleMatrix.postTranslate((width - bWidth) / 2, (height - bHeight) / 2);
        mScaleMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
        setImageMatrix(mScaleMatrix);
    }

    /**
     * capture the clip area
     */
    public Bitmap clip() {
        // The crop square's side is the view width, centered vertically. With a 1080×1920 view the
        // offset is 420. A scale of 2 and a translation of (-200, 220) map to bitmap x 100, y 100
        // and side 540.
        float scale = getScale();
        int paddingHeight = getWidth();

        int paddingY = (getHeight() - paddingHeight) / 2;

        float translateX = getTranslateX();
        float translateY = getTranslateY();

        translateY = translateY - paddingY;

        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();

        int x = (int) (translateX * -1 / scale);
        int y = (int) (translateY * -1 / scale);

        int width = (int) (paddingHeight / scale);
        int height = (int) (paddingHeight / scale);
        if (y < 0) {
            // When the image's top sits below the crop square, the top row is clamped to 0 and the
            // full bitmap height is requested.
            y = 0;
            height = originHeight;
        }
        // The requested region must lie inside the bitmap, otherwise createBitmap throws an
        // IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * Resets the matrix, the anchor and the static limits, then recomputes the fit through
     * initScale().
     */
    private void init() {
        initScale = 1.0f;
        Arrays.fill(matrixValues, 0.0f);

        mScaleMatrix.reset();
        mLastX = 0;
        mLastY = 0;

        SCALE_MAX = 4.0f;

        SCALE_MID = 2.0f;

        initScale();
    }

    /**
     * Computes a corrective translation from the image's on-screen rectangle and applies it to the
     * matrix. It does not call setImageMatrix, so callers must do that afterwards.
     */
    private void checkBorder() {
        float deltaY = 0.0f;
        float deltaX = 0.0f;
        RectF rect = getMatrixRectF();
        final int width = getWidth();
        final int height = getHeight();
        // width
        // width>padding vertical
        if (rect.width() + 0.01 >= width - mHorizontalPadding * 2) {
            if (rect.left > mHorizontalPadding) {
                deltaX = -rect.left + mHorizontalPadding;
            }
            if (rect.right < width - mHorizontalPadding) {
                deltaX = width - mHorizontalPadding - rect.right;
            }
        }
        // An image taller than the view width is pushed back so its top and bottom edges do not
        // leave gaps at the computed limits.
        if (rect.height() > width) {
            if (rect.top > (height - mVerticalPadding * 2 - width) / 2) {
                deltaY = -rect.top + (height - mVerticalPadding * 2 - width)
                        / 2;
            }
            if (rect.bottom < (height - mVerticalPadding * 2 + width) / 2) {
                deltaY = (height + width) / 2 - rect.bottom;
            }
        } else {
            // A shorter image is centered vertically, because the rectangle's top equals the Y
            // translation. With height 1920, a rectangle 800 high and a translation of 500, the
            // delta is 60, which puts the top at 560.
            deltaY = -(int) getTranslateY() + height / 2 - rect.height() / 2f;
        }
        mScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * set the horizontal padding
     */
    public void setHorizontalPadding(int horizontalPadding) {
        // Only stored. It affects the next drag, checkBorder and initScale() call.
        this.mHorizontalPadding = horizontalPadding;
    }

    /**
     * get the translated x
     */
    public final float getTranslateX() {
        mScaleMatrix.getValues(matrixValues);
        return this.matrixValues[Matrix.MTRANS_X];
    }

    /**
     * get the translated y
     */
    public final float getTranslateY() {
        mScaleMatrix.getValues(matrixValues);
        return this.matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * if can be dragged
     */
    private boolean isCanDrag(float dx, float dy) {
        // Compares the Euclidean distance of the move against mTouchSlop.
        return Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
    }

    /**
     * flag of can be dragged
     */
    private boolean isCanDrag;
    // the last touch point
    private float mLastX;
    private float mLastY;
    /**
     * The drag threshold in pixels. As an int field it is 0 until assigned, so until then any
     * movement starts a drag.
     */
    private int mTouchSlop;
    private int mHorizontalPadding;
    /**
     * Set in initScale() so that the area between the paddings is square.
     */
    private int mVerticalPadding;
}
