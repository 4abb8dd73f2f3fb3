/*
 * Scroll listener for a MessagesFragment's message list that updates item masks, the floating
 * record button, the send status bar and the guide from the scroll position. The constructor takes
 * the fragment's adapter, layout manager, message list and RecyclerView references, so those must
 * exist first. An adapter position equal to messageList.size() is the recorder item after the last
 * message. onScrolled runs the mask, flag, status-bar, alpha and guide steps in that order, and
 * onScrollStateChanged rebinds rows when scrolling stops. Each entry point catches exceptions, so
 * one failing step skips the rest of that call.
 */
package eu.pelnemex.conversations.ui.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.guid.Guider;
import eu.pelnemex.conversations.http.DownloadTask;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter.BaseItemViewHolder;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter.MessageItemViewHolder;
import eu.pelnemex.conversations.ui.adapter.RecorderItemViewHolder;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;
import eu.pelnemex.conversations.utils.DeviceUtils;

import java.util.List;

public class MessageScrollProcessor extends RecyclerView.OnScrollListener {
    // 当前屏幕中正处于中间位置的Item
    private int centerPosition = -1;
    /**
     * judgeScrollDirection returns DIRECTION_DOWN for negative dy and DIRECTION_UP otherwise,
     * including dy 0.
     */
    private final int DIRECTION_UP = 0;
    private final int DIRECTION_DOWN = 1;
    private static final String TAG = "MessageScrollProcessor";
    private LinearLayoutManager layoutManager;
    private List<Message> messageList;
    private RecyclerView messageView;
    /**
     * True while the recorder item is the last completely visible one; onScrolled sets it each
     * time, and setInRecrodingPage can set it from outside.
     */
    boolean inRecrodingPage = false;
    private DownloadTask downloadTask;
    private MessagesFragment messagesFragment;
    private MessageRecyclerAdapter messageRecyclerAdapter;

    public MessageScrollProcessor(MessagesFragment messagesFragment) {
        this.messagesFragment = messagesFragment;
        this.messageRecyclerAdapter = messagesFragment.messageRecyclerAdapter;
        this.layoutManager = messagesFragment.layoutManager;
        this.messageList = messagesFragment.messageList;
        this.messageView = messagesFragment.messagesView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        try {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (messageRecyclerAdapter.getItemCount() > 1) {
                    int firstVisibleItem = layoutManager
                            .findFirstVisibleItemPosition();
                    int lastVisibleItem = layoutManager
                            .findLastVisibleItemPosition();
                    int lastCompletelyVisibleItemPosition = layoutManager
                            .findLastCompletelyVisibleItemPosition();
                    // play state 1: playing
                    if (ConversationActivity.getPlayState() != 1) {
                        // findLastCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION
                        // (-1) when no item fits entirely, and that value is passed on unchanged.
                        messageRecyclerAdapter.setCurrent(lastCompletelyVisibleItemPosition);
                        MessageItemViewHolder messageItemViewHolder = messagesFragment.getMessageViewHolder(lastCompletelyVisibleItemPosition);
                        if (messageItemViewHolder != null) {
                            // Excludes the recorder item, which has no Message behind it.
                            if (lastCompletelyVisibleItemPosition < messageList.size()) {
                                Message message = messageList.get(lastCompletelyVisibleItemPosition);
                                // Sent and received messages take the same action; other source
                                // types rebind nothing. The range from 0 over size items covers
                                // only message rows, not the recorder item.
                                if (message.getSourceType() == Message.SOURCE_SENT) {
                                    if (messageItemViewHolder.state != MessageItemViewHolder.STATE_PLAYING) {
                                        messagesFragment.messageRecyclerAdapter.notifyItemRangeChanged(0, messageList.size());
                                    }
                                } else if (message.getSourceType() == Message.SOURCE_RECEIVED) {
                                    if (messageItemViewHolder.state != MessageItemViewHolder.STATE_PLAYING) {
                                        messagesFragment.messageRecyclerAdapter.notifyItemRangeChanged(0, messageList.size());
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // Runs on every state change, not only idle: the recorder item is unmasked only while
            // it is the last fully visible item.
            if (this.messagesFragment.recorderItemViewHolder != null) {
                int lastCompletelyVisibleItemPosition = layoutManager
                        .findLastCompletelyVisibleItemPosition();
                if (lastCompletelyVisibleItemPosition == messageList.size()) {
                    this.messagesFragment.recorderItemViewHolder.mask(false);
                } else {
                    this.messagesFragment.recorderItemViewHolder.mask(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onScrollStateChanged", e);
        }
    }

    private void processSendStatus() {
        try {
            // Calls updateSendStatusBar(null) while the bar is visible, either when the recorder
            // item is off screen or when its top sits at or below the screen height without status
            // bar minus the screen width. With 1800 and 1080 that limit is 720, so a top at 900
            // triggers it. Failures are swallowed without logging.
            if (messagesFragment.sendStatusBar.getVisibility() == View.VISIBLE) {
                if (layoutManager.findLastVisibleItemPosition() == messageList
                        .size()) {
                    if (messageView.getChildAt(messageView.getChildCount() - 1)
                            .getTop() >= DeviceUtils
                            .getScreenHeightWithOutStatusBar(messagesFragment.getContext())
                            - DeviceUtils.getScreenWidth(messagesFragment.getContext())) {
                        messagesFragment.updateSendStatusBar(null);
                    }
                } else {
                    messagesFragment.updateSendStatusBar(null);
                }
            }
        } catch (Exception e) {
        }
    }

    private void processBottomAlphaByY() {
        try {
            if (layoutManager.findLastVisibleItemPosition() == messageList
                    .size()) {
                View itemView = messageView.getChildAt(messageView.getChildCount() - 1);
                // Adding statusBarHeight and then subtracting the full screen height turns y into
                // how far the recorder item's bottom extends past the screen bottom.
                int y = itemView.getBottom() + messagesFragment.statusBarHeight;
                Log.e(TAG, "===record view bottom===" + y);

                Log.e(TAG, "===root view bottom===" + DeviceUtils.getScreenHeight(messagesFragment.getContext()));
                y = y - DeviceUtils.getScreenHeight(messagesFragment.getContext());
                if (y <= itemView.getHeight() / 4) {
                    RecorderItemViewHolder recorderItemViewHolder = (RecorderItemViewHolder) messageView.getChildViewHolder(itemView);
                    // The overshoot is scaled over a quarter of the item's height. With an 800px
                    // item the quarter is 200, so a 50px overshoot gives alpha 0.25: the floating
                    // button is drawn at 0.25 and the recorder's own buttons at 0.75 and disabled.
                    // Below 20px alpha drops under 0.1, so the floating button goes and the
                    // recorder buttons are enabled, and a negative overshoot does the same.
                    float alpha = (float) y / (itemView.getHeight() / 4);
                    messagesFragment.floatRecordButton.setAlpha(alpha);
                    recorderItemViewHolder.setButtonsAlpha(1 - alpha);
                    if (alpha < 0.1f) {
                        messagesFragment.floatRecordButton.setVisibility(View.GONE);
                        recorderItemViewHolder.setButtonsEnable(true);
                    } else {
                        messagesFragment.floatRecordButton.setVisibility(View.VISIBLE);
                        recorderItemViewHolder.setButtonsEnable(false);
                    }
                } else {
                    messagesFragment.floatRecordButton.setVisibility(View.VISIBLE);
                    messagesFragment.floatRecordButton.setAlpha(1f);
                }

            } else {
                messagesFragment.floatRecordButton.setAlpha(1f);
            }
        } catch (Exception e) {
            Log.e(TAG, "process buttons alpha failed,", e);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        try {
            processMaskByViewY(dy);
            int lastCompletelyVisibleItemPosition = layoutManager
                    .findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == messageList.size()) {
                inRecrodingPage = true;
            } else {
                inRecrodingPage = false;
            }
            processSendStatus();
            processBottomAlphaByY();

            processGuide(layoutManager, messageView);
        } catch (Exception e) {
            Log.e(TAG, "ON SCROLL", e);
        }

    }

    /**
     * Outside playback, the first visible message row gets the mask90 colour and the last the
     * mask80 colour, with any image cleared; positions without a message holder are skipped.
     */
    public void redrawMask() {
        MessageItemViewHolder firstMessageItemViewHolder = messagesFragment.getMessageViewHolder(layoutManager
                .findFirstVisibleItemPosition());
        MessageItemViewHolder lastMessageItemViewHolder = messagesFragment.getMessageViewHolder(layoutManager
                .findLastVisibleItemPosition());
        if (ConversationActivity.getPlayState() != 1) {
            if (firstMessageItemViewHolder != null) {
                firstMessageItemViewHolder.maskView.setBackgroundColor(messagesFragment
                        .getResources().getColor(R.color.mask90));
                firstMessageItemViewHolder.maskView.setImageDrawable(null);
            }
            if (lastMessageItemViewHolder != null) {
                lastMessageItemViewHolder.maskView.setBackgroundColor(messagesFragment
                        .getResources().getColor(R.color.mask80));
                lastMessageItemViewHolder.maskView.setImageDrawable(null);
            }
        }
    }

    public void processMaskByViewY(int dy) {
        redrawMask();
        // Runs when nothing is playing or when the recorder item is fully visible.
        if (ConversationActivity.getPlayState() != 1
                || layoutManager
                .findLastCompletelyVisibleItemPosition() == messageList
                .size()) {
            int position = 0;
            // The focused item is the first fully visible one for upward scrolls and the last
            // fully visible one otherwise. If findFirstCompletelyVisibleItemPosition finds none,
            // the partly visible first or last item is used instead.
            if (judgeScrollDirection(dy) == DIRECTION_UP) {
                if (layoutManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                    position = layoutManager
                            .findFirstCompletelyVisibleItemPosition();
                } else {// 中心的View已经显示不完全
                    position = layoutManager.findFirstVisibleItemPosition();
                }
            } else {
                if (layoutManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                    position = layoutManager
                            .findLastCompletelyVisibleItemPosition();
                } else {// 中心的View已经显示不完全
                    position = layoutManager.findLastVisibleItemPosition();
                }
            }
            // On the first pass centerPosition is -1 and is only recorded. Later, a new focus
            // makes onItemOut mask the old item and unmask its neighbour, and an unchanged focus
            // is unmasked again.
            if (centerPosition != -1) {
                if (position != centerPosition) {
                    Log.e(TAG, "on item " + centerPosition + " out");
                    onItemOut(centerPosition, judgeScrollDirection(dy));
                } else {
                    if (messagesFragment.getMessageViewHolder(centerPosition) != null) {
                        messagesFragment.getMessageViewHolder(centerPosition).mask(false);
                    }
                }
            }
            centerPosition = position;
            if (this.messagesFragment.recorderItemViewHolder != null) {
                Log.e(TAG, "last position: " + layoutManager.findLastCompletelyVisibleItemPosition());
                // Uses the same rule as onScrollStateChanged: the recorder item is unmasked only
                // when it is the last fully visible item.
                if (layoutManager
                        .findLastCompletelyVisibleItemPosition() != messageList
                        .size()) {
                    this.messagesFragment.recorderItemViewHolder.mask(true);
                } else {
                    this.messagesFragment.recorderItemViewHolder.mask(false);
                }
            }
        }
    }

    private int judgeScrollDirection(int dy) {
        return dy < 0 ? DIRECTION_DOWN : DIRECTION_UP;
    }

    /**
     * The neighbour is position + 1 when scrolling up and position - 1 otherwise. Nothing changes
     * unless both views are attached, and both holders must be BaseItemViewHolder.
     */
    private void onItemOut(int position, int direction) {
        View currentView = messageView
                .getChildAt(itemPositionToViewPosition(position));
        View nextView = null;
        if (direction == DIRECTION_UP) {
            nextView = messageView
                    .getChildAt(itemPositionToViewPosition(position + 1));
        } else {
            nextView = messageView
                    .getChildAt(itemPositionToViewPosition(position - 1));
        }

        if (currentView != null && nextView != null) {
            BaseItemViewHolder moveOutViewHolder = (BaseItemViewHolder) messageView
                    .getChildViewHolder(currentView);
            BaseItemViewHolder moveInViewHolder = (BaseItemViewHolder) messageView
                    .getChildViewHolder(nextView);
            moveOutViewHolder.mask(true);
            moveInViewHolder.mask(false);
        }
    }

    /**
     * Assumes children are laid out from the first visible item: with first visible 10, position
     * 12 is child 2. An index outside the children gives null from getChildAt, which onItemOut
     * checks.
     */
    private int itemPositionToViewPosition(int itemPosition) {
        return itemPosition - layoutManager.findFirstVisibleItemPosition();
    }

    public boolean isInRecordingPage() {
        return inRecrodingPage;
    }

    public void setInRecrodingPage(boolean inRecrodingPage) {
        this.inRecrodingPage = inRecrodingPage;
    }

    /**
     * When the recorder item, as the last child, is fully visible, its holder goes to the
     * fragment's processGuide; when it is only partly visible its guide is cleared; otherwise
     * nothing happens. The holder must be a Guider, and failures are logged without the exception.
     */
    public void processGuide(LinearLayoutManager layoutManager, RecyclerView messageView) {
        try {
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == messageList.size()) {
                Guider guider = (Guider) messageView.getChildViewHolder(messageView.getChildAt(messageView.getChildCount() - 1));
                this.messagesFragment.processGuide(guider);
            } else {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition == messageList.size()) {
                    Guider guider = (Guider) messageView.getChildViewHolder(messageView.getChildAt(messageView.getChildCount() - 1));
                    guider.clear();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "show guide failed");
        }
    }

}
