/*
 * A RecyclerView for the message list that adds four things. Its scroll helpers need a
 * LinearLayoutManager passed through its own setLayoutManager overload. A layout freeze is lifted
 * by a delayed Handler message. Long-pressed message rows get context-menu info, and an intercept
 * step leaves small drags to child views. The frozen flag mirrors the superclass state so isFrozen
 * can report it, and scrollToPositionWithOffset does nothing while frozen.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter;
import eu.pelnemex.conversations.utils.DeviceUtils;

public class MessageRecyclerView extends RecyclerView {
    private static final String TAG = "MessageRecyclerView";
    private boolean frozen = false;
    private static final int DELAY_TIME = 1000;
    private static final int MSG_ENABLE_MESSAGEVIEW = 10;
    private LinearLayoutManager layoutManager;

    public MessageRecyclerView(Context context) {
        super(context);
        initView();
    }

    public MessageRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Only this overload stores the manager for scrollToPositionWithOffset. Java picks it when the
     * argument's static type is LinearLayoutManager; a plain LayoutManager argument goes to the
     * other overload and leaves the field null.
     */
    public void setLayoutManager(LinearLayoutManager layout) {
        super.setLayoutManager(layout);
        layoutManager = layout;
    }

    @Override
    @Deprecated
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (isLayoutFrozen()) {
            return;
        }
        // Stops any running fling first so it does not carry the list away from the position
        // jumped to.
        stopScroll();
        if (layoutManager == null) {
            Log.e("MessageRecyclerView", "Cannot scroll to position a LayoutManager set. "
                    + "Call setLayoutManager with a non-null argument.");
            return;
        }
        layoutManager.scrollToPositionWithOffset(position, offset);
        awakenScrollBars();
    }

    public void scrollByPage(int pageNumber, int dy) {
        // Scrolls vertically by pageNumber screen widths plus dy, minus the send-status margin.
        // For example, screen width 1080, one page, dy 0 and a 40 px margin scroll by 1040 px.
        smoothScrollBy(0, DeviceUtils.getScreenWidth(getContext()) * pageNumber + dy - getContext().getResources().getDimensionPixelSize(R.dimen.send_status_margin_height));
    }


    @Override
    public void setLayoutFrozen(boolean frozen) {
        super.setLayoutFrozen(frozen);
        this.frozen = frozen;
    }

    /**
     * Freezes now and lifts the freeze after DELAY_TIME ms. Pending messages are not removed, so
     * an earlier scheduled message can unfreeze a later freeze before its full second is up.
     */
    public void frozenMessageViewTemporary() {
        setLayoutFrozen(true);
        handler.sendEmptyMessageDelayed(MSG_ENABLE_MESSAGEVIEW, DELAY_TIME);
    }

    public void unFrozenDelay() {
        handler.sendEmptyMessageDelayed(MSG_ENABLE_MESSAGEVIEW, DELAY_TIME);
    }

    /**
     * Built while the view's fields initialise, so it posts to the looper of the thread that
     * constructs the view. Returning false lets the Handler's own handleMessage run too.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_ENABLE_MESSAGEVIEW:
                    setLayoutFrozen(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public boolean isFrozen() {
        return frozen;
    }

    private ContextMenu.ContextMenuInfo contextMenuInfo;

    /** A long-pressed message row (not the recorder row) gets a context menu with its adapter position, as in a ListView. */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        return isMessageRow(originalView) && super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        return isMessageRow(originalView) && super.showContextMenuForChild(originalView, x, y);
    }

    /**
     * Fills contextMenuInfo as a side effect before the caller delegates to super, so
     * getContextMenuInfo returns this row's info while the menu is built. A view outside any item
     * gives null info and false. The position may be RecyclerView.NO_POSITION while adapter
     * changes await layout.
     */
    private boolean isMessageRow(View view) {
        View item = findContainingItemView(view);
        ViewHolder holder = item == null ? null : getChildViewHolder(item);
        contextMenuInfo = holder == null ? null : new AdapterView.AdapterContextMenuInfo(item, holder.getAdapterPosition(), holder.getItemId());
        return holder != null && holder.getItemViewType() != MessageRecyclerAdapter.RECORDER;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        final int action = MotionEventCompat.getActionMasked(e);
        final int actionIndex = MotionEventCompat.getActionIndex(e);
        boolean intercepted = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each new pointer becomes the tracked one, and its rounded position is the origin
                // the move check measures from.
                mScrollPointerId = MotionEventCompat.getPointerId(e, 0);
                mInitialTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = (int) (e.getY() + 0.5f);
                intercepted = super.onInterceptTouchEvent(e);
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN:
                mScrollPointerId = MotionEventCompat.getPointerId(e, actionIndex);
                mInitialTouchX = (int) (MotionEventCompat.getX(e, actionIndex) + 0.5f);
                mInitialTouchY = (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                intercepted = super.onInterceptTouchEvent(e);
                break;

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.findPointerIndex(e, mScrollPointerId);
                // The tracked pointer can be missing after it lifts, since pointer-up falls to the
                // default branch without choosing another pointer. The gesture is then not
                // intercepted.
                if (index < 0) {
                    return false;
                }
                final int x = (int) (MotionEventCompat.getX(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(e, index) + 0.5f);
                if (getScrollState() != SCROLL_STATE_DRAGGING) {
                    final int dx = x - mInitialTouchX;
                    final int dy = y - mInitialTouchY;
                    boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    boolean startScroll = false;
                    // A drag starts only past mTouchSlop on an axis the manager can scroll. In a
                    // vertical-only list with slop 8, dx 30 and dy 5 fail both tests and the child
                    // keeps the touch. With dy 20, the event goes to super.
                    if (canScrollHorizontally && Math.abs(dx) > mTouchSlop
                            && (Math.abs(dx) >= Math.abs(dy) || canScrollVertically)) {
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > mTouchSlop
                            && (Math.abs(dy) >= Math.abs(dx) || canScrollHorizontally)) {
                        startScroll = true;
                    }
                    if (startScroll) {
                        intercepted = super.onInterceptTouchEvent(e);
                    }
                } else {
                    // Once dragging, every move goes to super so the scroll continues.
                    intercepted = super.onInterceptTouchEvent(e);
                }
                break;
            }
            default:
                intercepted = super.onInterceptTouchEvent(e);
                break;
        }
        return intercepted;
    }

    /**
     * Set from ViewConfiguration in initView and updated by setScrollingTouchSlop; the move check
     * compares both axis distances against it.
     */
    private int mTouchSlop;
    private int mInitialTouchX;
    private int mScrollPointerId = INVALID_POINTER;
    private int mInitialTouchY;
    private static final int INVALID_POINTER = -1;

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        // Unknown slop constants leave mTouchSlop at its previous value.
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                mTouchSlop = vc.getScaledTouchSlop();
                break;

            case TOUCH_SLOP_PAGING:
                mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
                break;

            default:
                break;
        }
    }


}
