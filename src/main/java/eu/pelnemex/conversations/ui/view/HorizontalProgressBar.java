/*
 * Draws a horizontal bar whose filled width is the fraction mProgress/mMax of the view's measured
 * width, over a white background. Callers set the maximum with setMax and then push values through
 * setProgress. The thread mode passed to setProgress picks how the redraw is requested. onDraw
 * reads both fields on the next frame, so setMax should come first.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import eu.pelnemex.conversations.R;

public class HorizontalProgressBar extends View {

    public static final int THREAD_MODE_MAIN = 0;
    public static final int THREAD_MODE_SAME = 1;

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private Paint mProgressPaint;
    private Paint mRemovePaint;

    //total progress
    private int mMax;
    //current progress
    private int mProgress;
    //true for remove
    private boolean isRemove;

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mProgressPaint = new Paint();
        mRemovePaint = new Paint();
        setBackgroundColor(getResources().getColor(R.color.white));
        mProgressPaint.setColor(getResources().getColor(R.color.primary_yellow));
        mProgressPaint.setStyle(Paint.Style.FILL);

        mRemovePaint.setColor(getResources().getColor(R.color.primary_yellow));
        mRemovePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // The division is done in float so integer progress does not truncate to 0: width 400, max
        // 200 and progress 50 give 400 × 0.25 = 100 px. With mMax still 0, the quotient is NaN for
        // progress 0, which casts to 0 px. For any other progress it is Infinity, which casts to
        // Integer.MAX_VALUE and fills the bar.
        int drawnProgress = (int) (measuredWidth * (mProgress / (mMax * 1.0f)));
        canvas.drawRect(0, 0, drawnProgress, measuredHeight, isRemove ? mRemovePaint : mProgressPaint);
        canvas.restore();
    }

    public void setMax(int max) {
        this.mMax = max;
    }

    /**
     * set now progress
     *
     * @param progress
     * @param threadMode main or same
     */
    public void setProgress(final int progress, final int threadMode) {
        this.mProgress = progress;
        // postInvalidate queues the redraw on the UI thread and may be called from any thread,
        // while invalidate must run on the UI thread. Any other mode stores the value without
        // requesting a redraw.
        switch (threadMode) {
            case THREAD_MODE_MAIN:
                postInvalidate();
                break;
            case THREAD_MODE_SAME:
                invalidate();
                break;
        }
    }

    public void setBackGroundColor(int color) {
        setBackgroundColor(color);
    }

}
