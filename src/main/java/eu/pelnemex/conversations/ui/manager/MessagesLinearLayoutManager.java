/*
 * Extends LinearLayoutManager so that vertical scrolling can be switched off. setScrollEnabled
 * toggles a flag. canScrollVertically returns true only while that flag is set and the base
 * manager would also scroll vertically.
 */
package eu.pelnemex.conversations.ui.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class MessagesLinearLayoutManager extends LinearLayoutManager {

    public MessagesLinearLayoutManager(Context context) {
        super(context);
    }
    public MessagesLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MessagesLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This field is public and starts true. Writing it directly has the same effect as calling
     * setScrollEnabled, and a change takes effect on the next scroll check.
     */
    public boolean isScrollEnabled = true;

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        //如果scroll disabled 返回false ,否则 返回super.canScrollVertically() 判断是否还不能滑动
        return isScrollEnabled && super.canScrollVertically();
    }
}
