/*
 * Draws grid lines for a RecyclerView: each frame, every visible child gets a horizontal strip
 * along its bottom edge and a vertical strip along its right edge. The two drawables are passed in
 * as resources and reused for every child by resetting their bounds before each draw. The helpers
 * work out the span count and whether a position falls in the last column or row, using the index
 * arithmetic of GridLayoutManager and StaggeredGridLayoutManager in either orientation.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable horizionalDivider;
    private Drawable verticalDivider;

    /**
     * Resources.getDrawable(int) loads each drawable once. Its intrinsic size sets the strip
     * thickness: height for the horizontal strip and width for the vertical one.
     */
    public DividerGridItemDecoration(Context context, int verticalDrawableRes, int horizontalDrawableRes) {
        verticalDivider = context.getResources().getDrawable(verticalDrawableRes);
        horizionalDivider = context.getResources().getDrawable(horizontalDrawableRes);
    }


    /**
     * onDraw runs before the children are drawn, so the lines are painted beneath the item views.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawHorizontal(c, parent);
        drawVertical(c, parent);
    }

    /**
     * The result is -1 for layout managers other than the two grid types. The column helpers use
     * it as a modulus, and a zero span would throw ArithmeticException.
     */
    private int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {

            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    /**
     * Each strip starts at the child's bottom margin edge and is as tall as the horizontal
     * drawable.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getLeft() - params.leftMargin;
            // The strip is extended by the vertical divider's width so it also covers the corner
            // where the child's right-hand line meets it.
            final int right = child.getRight() + params.rightMargin + verticalDivider.getIntrinsicWidth();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + horizionalDivider.getIntrinsicHeight();
            horizionalDivider.setBounds(left, top, right, bottom);
            horizionalDivider.draw(c);
        }
    }

    /**
     * Each strip sits just right of the child's right margin, is as wide as the vertical drawable,
     * and spans the child's full height including its margins.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            final int left = child.getRight() + params.rightMargin;
            final int right = left + verticalDivider.getIntrinsicWidth();

            verticalDivider.setBounds(left, top, right, bottom);
            verticalDivider.draw(c);
        }
    }

    /**
     * A position is in the last column when (pos + 1) is a multiple of the span; with 3 spans,
     * positions 2, 5 and 8 qualify. This holds for GridLayoutManager and vertical staggered grids.
     * For horizontal staggered grids, the last column is instead the leftover after the last full
     * group.
     */
    private boolean isLastColum(RecyclerView parent, int pos, int spanCount,
                                int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((pos + 1) % spanCount == 0) {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                    return true;
                }
            } else {
                // childCount is rounded down to a multiple of spanCount; for example, 10 children
                // and 3 spans give 9, so only position 9 counts as last.
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)// 如果是最后一列，则不需要绘制右边
                    return true;
            }
        }
        return false;
    }

    /**
     * This mirrors isLastColum with the roles swapped. Grids and vertical staggered grids use the
     * rounded-down count, so with 10 children and 3 spans only position 9 is in the last row.
     * Horizontal staggered grids use (pos + 1) % spanCount == 0.
     */
    private boolean isLastRaw(RecyclerView parent, int pos, int spanCount,
                              int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            childCount = childCount - childCount % spanCount;
            if (pos >= childCount)// 如果是最后一行，则不需要绘制底部
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            // StaggeredGridLayoutManager 且纵向滚动
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount;
                // 如果是最后一行，则不需要绘制底部
                if (pos >= childCount)
                    return true;
            } else
            // StaggeredGridLayoutManager 且横向滚动
            {
                // 如果是最后一行，则不需要绘制底部
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }
        return false;
    }


}
