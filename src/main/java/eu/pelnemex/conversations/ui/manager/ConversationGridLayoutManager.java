/*
 * Extends GridLayoutManager and reshapes the result after the base class has measured and laid
 * out. onMeasure sets the height to two thirds of the available width plus the vertical padding.
 * onLayoutChildren then moves each attached child into a square cell of a fixed three-column grid.
 * The square's side is the child's own width, and the span count given to the constructor plays no
 * part in this repositioning.
 */
package eu.pelnemex.conversations.ui.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class ConversationGridLayoutManager extends GridLayoutManager {
    public ConversationGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ConversationGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public ConversationGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int width = widthSize;
        int heightMode = View.MeasureSpec.getMode(widthSpec);
        int heightSize = View.MeasureSpec.getSize(widthSpec);

        int rowCount = (int) Math.ceil((float) getChildCount() / 3);
        // For example, with a width of 900 and no padding the height becomes 600, which is room
        // for two rows of 300-pixel squares.
        setMeasuredDimension(width, width * 2 / 3 + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Only children currently attached are repositioned, in their attachment order.
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = getChildAt(index);
            // 当前cell所在的行数
            int rowIndex = index / 3;
            // 当前cell所在的列数
            int columnIndex = index % 3;

            // For index 4 the cell is row 1, column 1. A 300-pixel-wide child with 10 pixels of
            // padding lands at left 310 and top 310.
            int left = columnIndex * view.getWidth() + getPaddingLeft();
            int top = rowIndex * view.getWidth() + getPaddingTop();
            // The cell height is the child's width, which forces every cell to be square.
            view.layout(left, top, left + view.getWidth(), top + view.getWidth());
        }
    }
}
