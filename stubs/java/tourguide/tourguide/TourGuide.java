// Stand-in for TourGuide's tourguide.tourguide.TourGuide (not served by any registry here): playOn
// lays a FrameLayout over the activity's decor view holding the Overlay's shade (with a hole around
// the target view) and the ToolTip box placed next to the target; cleanUp takes it off again.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    /** How the pointer shows the gesture; no pointer is drawn here, so it is only kept. */
    public enum Technique {
        CLICK
    }

    protected Activity mActivity;
    protected Technique mTechnique;
    protected Pointer mPointer;
    protected ToolTip mToolTip;
    protected Overlay mOverlay;
    protected View mHighlightedView;
    private FrameLayout mFrame;
    private ViewTreeObserver.OnGlobalLayoutListener mPendingLayout;

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        mPointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(View targetView) {
        mHighlightedView = targetView;
        setupView();
        return this;
    }

    /** Shows the guide, or waits for the target's first layout if it has no size yet. */
    protected void setupView() {
        final View target = mHighlightedView;
        if (target.getWidth() == 0 && target.getHeight() == 0) {
            if (mPendingLayout == null) {
                mPendingLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (target.getWidth() == 0 && target.getHeight() == 0) return;
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mPendingLayout = null;
                        setupView();
                    }
                };
                target.getViewTreeObserver().addOnGlobalLayoutListener(mPendingLayout);
            }
            return;
        }
        removeFrame();
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        int[] decorLoc = new int[2];
        int[] targetLoc = new int[2];
        decor.getLocationOnScreen(decorLoc);
        target.getLocationOnScreen(targetLoc);
        int pad = mOverlay != null ? mOverlay.mHolePadding : 0;
        RectF hole = new RectF(targetLoc[0] - decorLoc[0] - pad, targetLoc[1] - decorLoc[1] - pad,
                targetLoc[0] - decorLoc[0] + target.getWidth() + pad,
                targetLoc[1] - decorLoc[1] + target.getHeight() + pad);

        mFrame = new FrameLayout(mActivity);
        if (mOverlay != null) {
            mFrame.addView(new HoleView(mActivity, mOverlay, hole),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mToolTip != null) {
            addToolTip(decor, hole);
        }
        decor.addView(mFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void cleanUp() {
        if (mPendingLayout != null && mHighlightedView != null) {
            mHighlightedView.getViewTreeObserver().removeOnGlobalLayoutListener(mPendingLayout);
        }
        mPendingLayout = null;
        removeFrame();
    }

    private void removeFrame() {
        final View frame = mFrame;
        if (frame != null && frame.getParent() != null) {
            // taken off on the next turn of the main loop: cleanUp may come while the decor view is laid out
            final ViewGroup parent = (ViewGroup) frame.getParent();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(frame);
                }
            });
        }
        mFrame = null;
    }

    private void addToolTip(ViewGroup decor, RectF hole) {
        FrameLayout box = new FrameLayout(mActivity);
        box.setBackgroundColor(mToolTip.mBackgroundColor);
        float density = mActivity.getResources().getDisplayMetrics().density;
        if (mToolTip.mShadow) box.setElevation(4 * density);
        if (mToolTip.mDescription != null && !mToolTip.mDescription.isEmpty()) {
            TextView text = new TextView(mActivity);
            text.setText(mToolTip.mDescription);
            text.setTextColor(Color.WHITE);
            int p = (int) (8 * density);
            text.setPadding(p, p, p, p);
            box.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mToolTip.mGravityInside));
        }
        if (mToolTip.mCustomView != null) {
            if (mToolTip.mCustomView.getParent() != null) {
                ((ViewGroup) mToolTip.mCustomView.getParent()).removeView(mToolTip.mCustomView);
            }
            box.addView(mToolTip.mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mToolTip.mGravityInside));
        }
        int width = decor.getWidth();
        int height = decor.getHeight();
        box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int w = box.getMeasuredWidth();
        int h = box.getMeasuredHeight();
        int horizontal = mToolTip.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = mToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        float x = horizontal == Gravity.LEFT ? hole.left - w : horizontal == Gravity.RIGHT ? hole.right : hole.centerX() - w / 2f;
        float y = vertical == Gravity.TOP ? hole.top - h : vertical == Gravity.BOTTOM ? hole.bottom : hole.centerY() - h / 2f;
        box.setX(Math.max(0, Math.min(x, width - w)));
        box.setY(Math.max(0, Math.min(y, height - h)));
        mFrame.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mToolTip.mEnterAnimation != null) box.startAnimation(mToolTip.mEnterAnimation);
    }

    /** The shade: the overlay colour everywhere but a rounded hole around the target. */
    private static class HoleView extends View {
        private final Overlay mOverlay;
        private final RectF mHole;
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HoleView(Context context, Overlay overlay, RectF hole) {
            super(context);
            mOverlay = overlay;
            mHole = hole;
            mPaint.setColor(overlay.mBackgroundColor);
            mPath.setFillType(Path.FillType.EVEN_ODD);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = 8 * getResources().getDisplayMetrics().density;
            mPath.reset();
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.addRoundRect(mHole, radius, radius, Path.Direction.CW);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mHole.contains(event.getX(), event.getY()) && !mOverlay.mDisableClickThroughHole) {
                return false;
            }
            if (mOverlay.mOnClickListener != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) mOverlay.mOnClickListener.onClick(this);
                return true;
            }
            return mOverlay.mDisableClick;
        }
    }
}
