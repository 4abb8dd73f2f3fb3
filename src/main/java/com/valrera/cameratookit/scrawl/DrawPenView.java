/*
 * Records touches as pen strokes in the shared OperationUtils list and renders them onto an
 * off-screen bitmap, which onDraw copies to the screen. The bitmap exists only after the first
 * non-empty size change, so showPoints and stroke drawing do nothing before layout. onSizeChanged
 * then replays every saved stroke, which also restores strokes after the view is recreated. undo
 * edits the shared list and rebuilds the bitmap from scratch.
 */
package com.valrera.cameratookit.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Pen layer over the camera preview. While editable, touches draw strokes in the current colour
 * onto a bitmap of the view's size (getmBottomBitmap), which the recorder paints onto each frame;
 * otherwise touches are handed to the OnTouchCallback. Strokes are kept in OperationUtils.
 */
public class DrawPenView extends View {
    /**
     * Template paint for new strokes; each stroke gets its own copy, so later colour changes leave
     * earlier strokes as drawn.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBottomBitmap;
    private Canvas mBottomCanvas;
    private DrawPenPoint mStroke;
    private boolean mEditable;
    private OnTouchCallback mOnTouchCallback;

    public DrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // 5 dp: on a density-2 screen the stroke is 10 px wide.
        mPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        setPenColor();
    }

    public interface OnTouchCallback {
        void onTouch(MotionEvent event);
    }

    public void setOnTouchCallback(OnTouchCallback callback) {
        mOnTouchCallback = callback;
    }

    public Bitmap getmBottomBitmap() {
        return mBottomBitmap;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * Reads the shared colour, so it must be called again after OperationUtils.mCurrentColor
     * changes before new strokes use it.
     */
    public void setPenColor() {
        mPaint.setColor(OperationUtils.getInstance().mCurrentColor);
    }

    /**
     * Removes the last stroke and redraws the rest.
     */
    public void undo() {
        List<DrawPoint> points = OperationUtils.getInstance().getSavePoints();
        if (!points.isEmpty()) {
            // With an empty list nothing is removed, but the layer is still redrawn.
            points.remove(points.size() - 1);
        }
        showPoints();
    }

    /**
     * Redraws the layer from the saved strokes.
     */
    public void showPoints() {
        if (mBottomCanvas == null) {
            return;
        }
        // Clears to transparent first, so removed strokes disappear and the preview shows through
        // wherever nothing is drawn.
        mBottomBitmap.eraseColor(Color.TRANSPARENT);
        for (DrawPoint point : OperationUtils.getInstance().getSavePoints()) {
            if (point.getDrawPen() != null) {
                mBottomCanvas.drawPath(point.getDrawPen().getPath(), point.getDrawPen().getPaint());
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new bitmap is made on each size change; strokes are stored in view coordinates, so
            // they are replayed at the same positions.
            mBottomBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBottomCanvas = new Canvas(mBottomBitmap);
            showPoints();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBottomBitmap != null) {
            canvas.drawBitmap(mBottomBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditable) {
            if (mOnTouchCallback != null) {
                mOnTouchCallback.onTouch(event);
            }
            // Returning true on every path keeps the gesture's later MOVE and UP events coming to
            // this view.
            return true;
        }
        if (mBottomCanvas == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke is saved as soon as it starts, so undo removes it like any other.
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                mStroke = new DrawPenPoint(path, new Paint(mPaint));
                DrawPoint point = new DrawPoint();
                point.setDrawPen(mStroke);
                OperationUtils.getInstance().getSavePoints().add(point);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStroke != null) {
                    mStroke.getPath().lineTo(event.getX(), event.getY());
                    // The whole path so far is drawn again on top of itself; earlier segments are
                    // simply overpainted.
                    mBottomCanvas.drawPath(mStroke.getPath(), mStroke.getPaint());
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the stroke, so MOVE events without a new DOWN draw nothing.
                mStroke = null;
                break;
            default:
                break;
        }
        return true;
    }
}
