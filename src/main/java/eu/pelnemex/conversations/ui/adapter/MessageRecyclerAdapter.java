/*
 * Shows each message as a square video row, plus one extra recorder row after the last message,
 * and decides which single row plays. The row whose position equals `current` is started, streamed
 * from a built URL or played from a local or downloaded file, while every other row is stopped and
 * covered by a darker mask. Playback permission is a shared play state on the fragment and
 * ConversationActivity, written by setForceStop; 1 blocks playback and 0 allows it. Row clicks
 * change that state and call notifyItemRangeChanged, so onBindViewHolder, displayVideoMessage and
 * processPlayState decide playback again. MessageItemViewHolder wraps a TextureVideoView; on
 * errors and timeouts it sets the message status to -3 and asks the fragment to update, and on
 * completion it scrolls onward.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.waynell.videolist.widget.TextureVideoView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.NetStateUtils;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.error.MessageFormatException;
import eu.pelnemex.conversations.guid.GuideUtils;
import eu.pelnemex.conversations.http.DownloadTask;
import eu.pelnemex.conversations.model.own.MessageOobReceived;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;
import eu.pelnemex.conversations.ui.view.HorizontalProgressBar;
import eu.pelnemex.conversations.ui.view.MessageStatusView;
import eu.pelnemex.conversations.utils.DeviceUtils;
import eu.pelnemex.conversations.utils.UIHelper;

import java.io.File;
import java.util.List;

/**
 * Holds the fragment's message list by reference, so changes the fragment makes to the list show
 * up on the next bind; getItemCount adds one row for the recorder.
 */
public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageRecyclerAdapter.BaseItemViewHolder> {
    /**
     * View types: SENT and RECEIVED are the values returned by Message.getSourceType, and RECORDER
     * marks the extra trailing row.
     */
    public static final int RECEIVED = 1;
    public static final int SENT = 0;
    public static final int RECORDER = 3;
    public static final String TAG = "MessageRecyclerAdapter";
    public VideoView videoView;
    /**
     * Adapter position of the row allowed to play; -1 means not chosen yet, and several methods
     * then fill it from the layout manager's last completely visible item.
     */
    protected int current = -1;
    protected int playingPosition = -1;
    /**
     * Height of the recorder holder as read at its last bind; zero until the recorder row has been
     * bound once.
     */
    public float recorderViewheihgt = 0;
    protected MessagesFragment messageFragment;
    private List<Message> messageList;
    private int lastPlayState = 0;
    /**
     * Lets a video be downloaded on a non-WiFi connection; setForceStop(false) and the manual play
     * button set it, and downloadVideo clears it after starting one download.
     */
    private boolean isReadyToPlay = false;

    public MessageRecyclerAdapter(MessagesFragment messageFragment, List<Message> messageList) {
        this.messageFragment = messageFragment;
        this.messageList = messageList;
    }

    /**
     * force=true writes play state 1 to both the fragment and the activity, which makes
     * processPlayState and start() skip playback, and it also withdraws non-WiFi download
     * permission; force=false writes 0 and grants that permission. Callers usually follow this
     * with notifyItemRangeChanged so the rows are bound again under the new state.
     */
    public void setForceStop(boolean force) {
        isReadyToPlay = !force;
        lastPlayState = ConversationActivity.playState;
        int value = force ? 1 : 0;
        this.messageFragment.setPlayState(value);
        ConversationActivity.setPlayState(value);
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder holder;
        View view = null;
        // The recorder row gets its own layout and holder; every other view type, SENT or
        // RECEIVED, shares the message item layout.
        if (viewType == RECORDER) {
            view = View.inflate(parent.getContext(), R.layout.recorder_layout, null);
            holder = new RecorderItemViewHolder(view, messageFragment);
        } else {
            view = View.inflate(parent.getContext(), R.layout.message_recycler_item_view, null);
            holder = new MessageItemViewHolder(view, messageFragment);
        }
        return holder;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getCurrent() {
        return current;

    }

    /**
     * Binds either the recorder row or a message row; any exception during a bind is logged and
     * leaves that row partly bound instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, final int position) {
        try {
            final int sourceType = getItemViewType(position);
            if (sourceType == RECORDER) {
                final RecorderItemViewHolder recorderHolder = (RecorderItemViewHolder) holder;

                recorderHolder.setPosition(position);
                recorderHolder.init();
                recorderHolder.resizeContainer();

                // The height is read after resizeContainer, so it reflects the square size set for
                // the recorder container.
                recorderViewheihgt = recorderHolder.height;
                recorderHolder.setRecordSucceedListener(new RecorderItemViewHolder.RecordSucceedListener() {
                    @Override
                    public void onRecordSucceed(final MultiCallbackUploadTask uploadTask) {
                        try {
                            // When a recording has been uploaded, the fragment animates its
                            // preview image from the recorder row's vertical position, and the
                            // send goes ahead only when that animation ends.
                            messageFragment.animate(recorderHolder.itemView.getY(), uploadTask.getPreviewImagePath(), new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        Intent data = new Intent();
                                        // Layout and scrolling of the list are enabled again
                                        // before the new video message is handed on for sending.
                                        messageFragment.messagesView.setLayoutFrozen(false);
                                        data.putExtra("video", uploadTask.getM3u8Path());

                                        data.putExtra("video_preview", uploadTask.getPreviewImagePath());
                                        data.putExtra("video_task_id", uploadTask.getTaskId());
                                        ((ConversationActivity) messageFragment.getActivity()).onActivityResult(ConversationActivity.REQUEST_SEND_VIDEO, Activity.RESULT_OK, data);
                                        messageFragment.updateSendStatusBar(1);
                                    } catch (Exception e) {
                                        Log.e(TAG, "onAnimationEnd", e);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }
                            });
                        } catch (Exception e) {
                            // If starting the animation throws, a short failure toast is shown and
                            // the video is not handed on.
                            Toast.makeText(messageFragment.getContext(), "任务失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                if (!messageList.isEmpty()) {
                    MessageItemViewHolder messageHolder = (MessageItemViewHolder) holder;
                    // reset runs first, so listener, masks and status from the holder's previous
                    // row are cleared before this message is bound.
                    messageHolder.reset(position);
                    Message message = messageList.get(position);
                    message.getConversation().getAccount();
                    // displayVideoMessage calls setMessageType, and displayStatus then relies on
                    // it, because setTime and setAvatar pick my or the other side's views by that
                    // type.
                    displayVideoMessage(messageHolder, message, sourceType, position);
                    displayStatus(messageHolder, message, sourceType, position);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "update item failed", e);
        }
    }

    /**
     * Installs a fresh click listener for this bind; reset cleared the holder's previous one.
     * Clicks on the status view act on the message status, and other clicks either toggle playback
     * of the current row or page to the clicked row.
     */
    private void initMessageClickListener(final MessageItemViewHolder viewHolder, final Message message, final int sourceType, final int position) {
        viewHolder.setOnClickListener(new BaseItemViewHolder.OnHolderClickListener() {
            @Override
            public void onSubviewClick(View v) {

            }

            @Override
            public void onViewClick(View view) {
                // Status view taps: -3 is the status onError writes, so a tap retries by lifting
                // the stop and rebinding; -1 is the status start() writes while a stream loads, so
                // a tap cancels the download and stops; a failed send is resent.
                if (view.getId() == R.id.status_view) {
                    switch (message.getStatus()) {
                        case -3:
                            setForceStop(false);
                            notifyItemRangeChanged(0, messageList.size());
                            break;
                        case -1:
                            setForceStop(true);
                            HttpUtil.INSTANCE.cancelDownloadVideoTask();
                            viewHolder.stop();
                            break;
                        case Message.STATUS_SEND_FAILED:
                            messageFragment.resendMessage(message);
                            break;
                    }
                } else {

                    // Marks playback as user-approved so the rebind below can download on a mobile
                    // connection.
                    if (view.getId() == R.id.manual_play_button) {
                        isReadyToPlay = true;
                        notifyItemRangeChanged(0, messageList.size());
                        notifyItemRangeChanged(0, messageList.size());
                    }
                    // Gets a current row when none is known yet, so the position comparison below
                    // has a value to compare against.
                    if (current < 0) {
                        current = messageFragment.layoutManager.findLastCompletelyVisibleItemPosition();
                    }

                    // A tap on the current row acts like a play/pause switch: a playing or loading
                    // video is force-stopped, and otherwise the stop is lifted so the rebind
                    // starts it.
                    if (position == current) {
                        if (viewHolder.state == MessageItemViewHolder.STATE_PLAYING) {
                            setForceStop(true);

                            viewHolder.stop();
                            notifyItemRangeChanged(0, messageList.size());
                        } else if (message.getStatus() == -1) {
                            setForceStop(true);
                            HttpUtil.INSTANCE.cancelDownloadVideoTask();
                            viewHolder.stop();
                            notifyItemRangeChanged(0, messageList.size());
                        } else {
                            setForceStop(false);
                            notifyItemRangeChanged(0, messageList.size());
                        }

                    } else {
                        // A tap on another row stops anything playing, cancelling a download if
                        // the message is still loading, and scrolls one page toward the tapped
                        // row: up when it sits above current, down when it sits below.
                        int direction = position < current ? -1 : 1;
                        if (viewHolder.state == MessageItemViewHolder.STATE_PLAYING) { //如果正在播放
                            setForceStop(true);
                            if (message.getStatus() == -1) {
                                HttpUtil.INSTANCE.cancelDownloadVideoTask();
                            }
                            viewHolder.stop();
                        } else {
                            setForceStop(false);
                        }
                        // Offset is the row's y minus the screen width times the direction; for
                        // example, y=300 on a 1080 px wide screen gives 300-1080=-780 when paging
                        // down and 300+1080=1380 when paging up. Rows are squares of screen width,
                        // set in resizeContainer.
                        messageFragment.scrollByPage(direction, (int) viewHolder.itemView.getY() - DeviceUtils.getScreenWidth(messageFragment.getContext()) * direction);
                    }
                }
            }

        });
    }

    /**
     * Starts a download through the fragment, using downloadVideo for "mp4" and downloadM3u8Video
     * for any other format. On WiFi it downloads right away; elsewhere it needs isReadyToPlay, or
     * else it shows the manual play button.
     */
    private void downloadVideo(MessageItemViewHolder holder, Message message, int sourceType, int position, String format) throws MessageFormatException {

        String destFileUrl = null;
        // Only sent messages pass their local file path as the target; received ones pass null.
        if (sourceType == SENT) {
            destFileUrl = message.getRelativeFilePath();
        }
        if (NetStateUtils.getNetWorkConnectionType(messageFragment.getContext()) == NetStateUtils.NetState.WIFI) {
            if (format.equals("mp4")) messageFragment.downloadVideo(message, position, destFileUrl);
            else messageFragment.downloadM3u8Video(message, position, destFileUrl);
        } else {
            // The approval is used up by a single download, so the next non-WiFi row waits for
            // another tap.
            if (isReadyToPlay) {
                if (format.equals("mp4")) messageFragment.downloadVideo(message, position, destFileUrl);
                else messageFragment.downloadM3u8Video(message, position, destFileUrl);
                isReadyToPlay = false;
                holder.manualPlayButton.setVisibility(View.GONE);

            } else {
                // Messages in status -2, -1 or -3 keep the button hidden; -1 and -3 are the
                // loading and error states set by the holder.
                if (message.getStatus() == -2 || message.getStatus() == -1 || message.getStatus() == -3) {
                    holder.manualPlayButton.setVisibility(View.GONE);
                } else {
                    holder.manualPlayButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Takes the last path segment and prefixes it with its name up to the first dot, e.g.
     * "a/b/clip.m3u8" gives "clip/clip.m3u8"; a name without a dot, such as "clip", gives
     * "clip/clip".
     */
    private String getM3u8UrlNameById(String id) {
        String[] parts = id.split("/");
        String lastFilenameAndExt = parts[parts.length - 1];
        String filename = lastFilenameAndExt.split("\\.")[0];
        return filename + "/" + lastFilenameAndExt;
    }

    /**
     * Only the row at `current` may play. For "mp4" the file is played locally or downloaded
     * first; for other formats a stream URL is built from the upload id. Rows that are not
     * current, or whose case matches no branch, fall through to hiding the manual button and
     * stopping.
     */
    private void processPlayState(final MessageItemViewHolder holder, final Message message, final int sourceType, final int position) throws MessageFormatException {
        String format = message.getReceivedOob().getUploadInfo().getType();
        if (format.equals("mp4")) {

            if (position == current) {
                // A sent mp4 that is not just uploaded plays from its own file when that file
                // exists and is downloaded otherwise; return skips the stop at the end.
                if (((message.getStatus() == Message.STATUS_SEND) || (message.getStatus() == Message.STATUS_SEND_DISPLAYED) || (message.getStatus() == Message.STATUS_SEND_RECEIVED))
                        && !message.isJustUpload() && ConversationActivity.getPlayState() == 0) {
                    File file = new File(message.getRelativeFilePath());
                    if (file.exists()) {
                        holder.start(message.getRelativeFilePath(), false, message);
                    } else {
                        downloadVideo(holder, message, sourceType, position, format);
                    }
                    return;
                }
                // For other statuses except -5 and -4, play is allowed. Status -2 starts the
                // received local path at once, and downloadVideo is still called after it.
                if ((ConversationActivity.getPlayState() == 0) && message.getStatus() != -5 && message.getStatus() != -4) {
                    if (message.getStatus() == -2) {
                        holder.start(message.getReceivedOob().getLocalPath(), false, message);

                    }

                    downloadVideo(holder, message, sourceType, position, format);
                    return;
                }
            }
            // Reached for non-current rows, a blocked play state, or statuses -5/-4, so only the
            // current row keeps a running player.
            holder.manualPlayButton.setVisibility(View.GONE);
            holder.stop();

        } else {
            // Stream branch: any format other than "mp4" ends here and plays from a URL of the
            // form host + "/chat_videos/" + getM3u8UrlNameById(id).
            if (position == current) {

                if (((message.getStatus() == Message.STATUS_SEND) || (message.getStatus() == Message.STATUS_SEND_DISPLAYED) || (message.getStatus() == Message.STATUS_SEND_RECEIVED))
                        && ConversationActivity.getPlayState() == 0) {
                    // A just-uploaded sent message is neither started nor stopped here; the return
                    // also skips the stop below.
                    if (!message.isJustUpload()) {
                        String apiurl = UrlUtil.host("https://download.chat.example") + "/chat_videos/";
                        apiurl += getM3u8UrlNameById(message.getReceivedOob().getUploadInfo().getId());
                        holder.start(apiurl, false, message);
                    }
                    return;
                }
                // A failed send keeps its status (3) for the resend instead of playing.
                if ((ConversationActivity.getPlayState() == 0) && message.getStatus() != -5 && message.getStatus() != -4
                        && message.getStatus() != Message.STATUS_SEND_FAILED) {
                    String apiurl = UrlUtil.host("https://download.chat.example") + "/chat_videos/";
                    apiurl += getM3u8UrlNameById(message.getReceivedOob().getUploadInfo().getId());
                    // Starting playback counts as opening the message, so the unopened badge is
                    // hidden at once.
                    message.setOpened(true);
                    holder.unOpenedIcon.setVisibility(View.GONE);
                    holder.start(apiurl, false, message);
                    return;
                }
            } else {
                // When a row that failed with -3 is no longer current, its status returns to 0, so
                // it can be tried again when it becomes current.
                if (message != null) {
                    if (message.getStatus() == -3) {
                        message.setStatus(0);
                    }
                }
            }

            // Shared tail for both format branches: any row that did not return above has its
            // manual button hidden and its player stopped.
            holder.manualPlayButton.setVisibility(View.GONE);
            holder.stop();
        }
    }

    /**
     * Only video messages, by oob type or content type, get a preview, click handling and
     * playback; other messages are bound only through reset and displayStatus.
     */
    private void displayVideoMessage(MessageItemViewHolder holder, Message message, int sourceType, int position) {
        if (message.getOobType().equals("video") || message.getContentType() == Message.CONTENT_TYPE_VIDEO) {
            String preview = message.getContentPreviewImgPath();
            MessageOobReceived receivedOob = null;
            // A failing getReceivedOob leaves receivedOob null. The RECEIVED branch calls it again
            // unguarded, and any exception there ends in the catch below, which logs it.
            try {
                receivedOob = message.getReceivedOob();
            } catch (Exception e) {
            }
            try {
                holder.setMessageType(sourceType);
                switch (sourceType) {
                    case SENT:
                        // A missing preview path first sets a black rectangle, which the local
                        // file or remote preview below may replace.
                        if (preview == null || preview.equals("")) {
                            holder.preview.setImageResource(R.drawable.black_rectangle);
                        }
                        // A local preview file takes precedence over the remote preview URL from
                        // the upload info.
                        if (preview != null && new File(preview).exists()) {
                            holder.preview.setImageURI(Uri.parse("file:///" + preview));
                        } else if (receivedOob != null) {
                            if (receivedOob.getUploadInfo() != null)
                                holder.preview.setImageURI(receivedOob.getUploadInfo().getPreviewUrl());
                        }
                        holder.unOpenedIcon.setVisibility(View.GONE);
                        holder.manualPlayButton.setVisibility(View.GONE);
                        initMessageClickListener(holder, message, sourceType, position);
                        if (current < 0) {
                            current = messageFragment.layoutManager.findLastCompletelyVisibleItemPosition();
                        }
                        processPlayState(holder, message, sourceType, position);
                        break;
                    case RECEIVED:
                        if (message.isOpened()) {
                            holder.unOpenedIcon.setVisibility(View.GONE);
                        } else {
                            holder.unOpenedIcon.setVisibility(View.VISIBLE);
                        }
                        // The Base64 thumbnail becomes the placeholder shown until the remote
                        // preview URL has loaded.
                        holder.setPlaceHolder(message.getReceivedOob().getUploadInfo().getBase64thumbnail());
                        if (receivedOob != null && receivedOob.getUploadInfo() != null) {
                            holder.preview.setImageURI(receivedOob.getUploadInfo().getPreviewUrl());
                        }
                        initMessageClickListener(holder, message, sourceType, position);

                        if (current < 0) {
                            current = messageFragment.layoutManager.findLastCompletelyVisibleItemPosition();
                        }
                        processPlayState(holder, message, sourceType, position);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "bind video message failed", e);
            }
        }
    }

    /**
     * Sets the status badge, the mask's play icon, the time and the avatar for either side.
     * Just-uploaded messages show status 10 and schedule a fragment update one second later.
     */
    private void displayStatus(MessageItemViewHolder holder, Message message, int sourceType, int position) {
        if (message.isJustUpload()) {
            holder.statusView.setStatus(10);
            // Each bind of a just-uploaded message posts another MSG_UPDATE, so the fragment
            // refreshes roughly every second until isJustUpload turns false.
            handler.sendEmptyMessageDelayed(MSG_UPDATE, 1000);
        } else holder.statusView.setStatus(message.getMergedStatus());

        // When the status badge is visible the mask shows no icon, so the badge and the play
        // button are not shown together.
        if (holder.statusView.getVisibility() == View.VISIBLE) {
            holder.maskView.setImageDrawable(null);
        } else {
            holder.maskView.setImageResource(R.drawable.play_button);
        }
        holder.setTime(UIHelper.readableTimeDifferenceFull(messageFragment.getContext(), message.getTimeSent()));
        // Sent messages show the account's own avatar and received ones the contact's; both read
        // the conversation through Message.getConversation.
        if (sourceType == SENT) {
            holder.setAvatar(Uri.parse(message.getConversation().getAccount().getUserInfo().getAvatarUrl()));
        } else {
            holder.setAvatar(Uri.parse(message.getConversation().getContactInfo().getUserInfo().getAvatarUrl()));
        }
    }

    //打开文件中的视频
    public void openVideo(File video) {
        // A file that does not exist does nothing; otherwise the file is offered to an external
        // viewer.
        if (video.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(video);
            intent.setDataAndType(uri, "video/*");
            List<ResolveInfo> list = messageFragment.getActivity().getPackageManager().
                    queryIntentActivities(intent, 0);
            if (list.size() == 0) {
                intent.setDataAndType(uri, "*/*");
            }
            try {
                messageFragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    @Override
    public int getItemCount() {
        // One row more than there are messages: the recorder row at position messageList.size(),
        // present even when the list is empty.
        return messageList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with three messages positions 0–2 take each message's source type and
        // position 3 is RECORDER; an empty list makes position 0 the recorder.
        return messageList.isEmpty() || position >= messageList.size() ? RECORDER : messageList.get(position).getSourceType();
    }

    /**
     * Created with the Looper of the thread that builds the adapter; MSG_UPDATE asks the fragment
     * to refresh the messages.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    messageFragment.updateMessages();
                    break;
            }
            return false;
        }
    });
    private static final int MSG_UPDATE = 0;
    private static final int MSG_RECORD_DELAY = 1;

    /**
     * Plays one message's video in a TextureVideoView and receives its player callbacks. It tracks
     * progress to detect stalls and startup timeouts, shows or hides the preview through its own
     * handler, and reports failures by writing status -3 into the fragment's message list.
     */
    public static class MessageItemViewHolder extends BaseItemViewHolder implements TextureVideoView.MediaPlayerCallback {
        public static final int STATE_IDLE = 0;
        public static final int STATE_PLAYING = 1;
        private static final int MSG_DELAY_SHOW_PREVIEW = 0;
        private static final int MSG_BUFFER_STATE = 1;
        private static final int MSG_RESUME = 2;
        private static final int MSG_OUTTIME_DETECT = 3;
        /**
         * 10 s limit used both for the first progress after start() and for a buffering stall;
         * DELAY_TIME is the 500 ms delay before the preview is hidden.
         */
        private static final int MAX_WAITTING_TIME = 10000;
        private static final int DELAY_TIME = 500;

        /**
         * Path of the video this holder is playing; start() compares it to skip a restart of the
         * same path, and stop() clears it.
         */
        private String currentVideoPath = "";
        public int state;
        /**
         * Last position reported by onProgress, in ms; start() sets it to 0 and stop() to -1, and
         * the timeout check treats values of 0 or less as no progress.
         */
        public int currentPosition = 0;
        private TextureVideoView videoView;
        public SimpleDraweeView preview;
        public ImageView maskView;
        private MessageStatusView statusView;
        public RelativeLayout recordCoverView;

        private ObjectAnimator previewAnimate;

        public ImageView unOpenedIcon;

        public TextView otherTimeView;
        public TextView myTimeView;
        public RelativeLayout ohterInfoContainer;
        public RelativeLayout myInfoContainer;
        public SimpleDraweeView otherAvatar;
        public SimpleDraweeView myAvatar;
        public View itemView;
        public ImageView manualPlayButton;
        public LinearLayout bottomLine;
        private DownloadTask downloadTask;
        private int messageType = 0;
        private long bufferingStartTime = 0;
        private int lastSeekPosition = 0;

        private RelativeLayout headerView;
        private HorizontalProgressBar progressBar;
        /**
         * One-shot skip flag: the error paths set it to false, and the next start() call then
         * returns null without playing and sets it back to true.
         */
        private boolean needStart = true;
        private GenericDraweeHierarchy hierarchy;
        private long startTime = 0;
        /**
         * Adapter position of the bound row, set by reset; start() and onError use it to write
         * status into the fragment's message list.
         */
        private int itemPosition = 0;

        /**
         * Finds the row's views, wires taps on the row, the preview and the status view to the
         * base onClick, and registers this holder for the player's callbacks.
         */
        public MessageItemViewHolder(View view, MessagesFragment messageFragment) {
            super(view, messageFragment);
            itemView = view;
            videoView = (TextureVideoView) view.findViewById(R.id.video_view);
            preview = (SimpleDraweeView) view.findViewById(R.id.message_preview);
            statusView = (MessageStatusView) view.findViewById(R.id.status_view);
            maskView = (ImageView) view.findViewById(R.id.recorder_mask_view);
            headerView = (RelativeLayout) view.findViewById(R.id.item_header);
            progressBar = (HorizontalProgressBar) view.findViewById(R.id.progress_bar);
            progressBar.setBackgroundColor(fragment.getResources().getColor(R.color.black_default_1));
            recordCoverView = (RelativeLayout) view.findViewById(R.id.record_cover_view);

            unOpenedIcon = (ImageView) view.findViewById(R.id.un_opened_icon);

            otherTimeView = (TextView) view.findViewById(R.id.other_time_view);
            myTimeView = (TextView) view.findViewById(R.id.my_time_view);
            ohterInfoContainer = (RelativeLayout) view.findViewById(R.id.other_info_container);
            myInfoContainer = (RelativeLayout) view.findViewById(R.id.my_info_container);
            otherAvatar = (SimpleDraweeView) view.findViewById(R.id.message_contact_avatar);
            myAvatar = (SimpleDraweeView) view.findViewById(R.id.my_avatar);
            manualPlayButton = (ImageView) view.findViewById(R.id.manual_play_button);
            bottomLine = (LinearLayout) view.findViewById(R.id.bottom_line);
            hierarchy = new GenericDraweeHierarchyBuilder(fragment.getResources())
                    .build();
            // A fade duration of 0 swaps placeholder and image at once, so the preview does not
            // flash as rows are recycled.
            hierarchy.setFadeDuration(0);

            itemView.setOnClickListener(this);
            preview.setOnClickListener(this);
            statusView.setOnClickListener(this);
            preview.setHierarchy(hierarchy);
            // A long press on a message row opens the fragment's context menu.
            preview.setLongClickable(true);
            container.setLongClickable(true);
            videoView.setMediaPlayerCallback(this);
            maskView.setClickable(false);

            // Makes the row container a square with the screen width as its side.
            resizeContainer();
        }

        /**
         * The header strip is shown only when asked, which reset does for position 0 alone.
         */
        @Override
        public void showHeader(boolean show) {
            super.showHeader(show);
            if (headerView != null) {
                if (show)
                    headerView.setVisibility(View.VISIBLE);
                else headerView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows or hides the overlay view that covers this row.
         */
        public void recordCover(boolean show) {
            if (show) {
                recordCoverView.setVisibility(View.VISIBLE);
            } else {
                recordCoverView.setVisibility(View.GONE);
            }
        }

        public int getMessageType() {
            return this.messageType;
        }

        /**
         * Sent messages show my info container and every other type shows the other side's;
         * setTime and setAvatar depend on this value, so it must be set first.
         */
        public void setMessageType(int messageType) {
            this.messageType = messageType;
            if (messageType == SENT) {
                ohterInfoContainer.setVisibility(View.GONE);
                myInfoContainer.setVisibility(View.VISIBLE);
            } else {
                ohterInfoContainer.setVisibility(View.VISIBLE);
                myInfoContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Writes to my time view for SENT and to the other side's otherwise, following the last
         * setMessageType.
         */
        public void setTime(String time) {
            if (messageType == SENT)
                myTimeView.setText(time);
            else otherTimeView.setText(time);
        }

        public void setAvatar(Uri avatar) {
            if (messageType == SENT)
                myAvatar.setImageURI(avatar);
            else otherAvatar.setImageURI(avatar);
        }

        /**
         * Masking animates the mask in and stops playback; unmasking shows the preview when the
         * player is idle or not playing. this.mask is updated after maskAnimate, which compares
         * against the previous value.
         */
        @Override
        public void mask(boolean mask) {
            maskAnimate(mask, maskView);
            if (mask) {
                stop();
            } else {
                if (state == STATE_IDLE || !videoView.isPlaying()) togglePreview(true, false);
            }
            this.mask = mask;
        }

        /**
         * Returns null when the call is skipped and the video view otherwise, including when the
         * path is neither an http URL nor an existing file, in which case nothing starts. Offline,
         * the start fails at once through onError with extra 404.
         */
        public TextureVideoView start(String videoPath, boolean replace, Message message) {
            try {
                if (!needStart) {
                    needStart = true;
                    return null;
                }
                // A global play state of 1 blocks all playback, and a path that is already playing
                // (recorded when its playback starts) is not restarted.
                if (ConversationActivity.getPlayState() == 1 || (currentVideoPath.equals(videoPath) && state == STATE_PLAYING)) {
                    return null;
                } else {
                    // Only http(s) URLs or files that exist are handed to the player.
                    if (videoView != null && (videoPath.startsWith("http") || new File(videoPath).exists())) {
                        // With no network, needStart is set to false before onError so the next
                        // start() call is skipped once.
                        if (NetStateUtils.getNetWorkConnectionType(fragment.getContext()) == NetStateUtils.NetState.NONE) {
                            needStart = false;
                            onError(videoView.mMediaPlayer, 0, 404);
                        } else if (NetStateUtils.getNetWorkConnectionType(fragment.getContext()) == NetStateUtils.NetState.MOBILE && GuideUtils.needGuide(fragment.getContext(), GuideUtils.Guide.MOBILE_NET_PLAY.name())) {
                            Toast.makeText(fragment.getContext(), fragment.getString(R.string.guide_net_play), Toast.LENGTH_SHORT).show();
                            videoView.setVideoPath(videoPath);
                            videoView.start(true);
                            bufferingStartTime = System.currentTimeMillis();
                            state = STATE_PLAYING;
                            currentVideoPath = videoPath;
                            String format = message.getReceivedOob().getUploadInfo().getType();

                            // An m3u8 stream marks the list message with status -1, the loading
                            // state that the status-view tap and downloadVideo check.
                            if (format.equals("m3u8")) {
                                fragment.messageList.get(itemPosition).setStatus(-1);
                            }
                            // The preview stays on screen for 500 ms after starting so it covers
                            // the first frames.
                            togglePreview(false, true);
                            currentPosition = 0;
                            // Any earlier timeout is dropped, and a new one fires after 10 s; if
                            // there is still no progress by then, the handler stops playback and
                            // reports an error.
                            handler.removeMessages(MSG_OUTTIME_DETECT);
                            android.os.Message msg = handler.obtainMessage(MSG_OUTTIME_DETECT);
                            handler.sendMessageDelayed(msg, MAX_WAITTING_TIME);
                        } else {
                            videoView.setVideoPath(videoPath);
                            videoView.start(true);
                            bufferingStartTime = System.currentTimeMillis();
                            state = STATE_PLAYING;
                            currentVideoPath = videoPath;
                            String format = message.getReceivedOob().getUploadInfo().getType();

                            if (format.equals("m3u8")) {
                                fragment.messageList.get(itemPosition).setStatus(-1);
                            }
                            togglePreview(false, true);
                            currentPosition = 0;
                            handler.removeMessages(MSG_OUTTIME_DETECT);
                            android.os.Message msg = handler.obtainMessage(MSG_OUTTIME_DETECT);
                            handler.sendMessageDelayed(msg, MAX_WAITTING_TIME);
                        }
                    }
                }
                // The bottom line is hidden after any start() call that is not skipped; reset
                // shows it again.
                if (bottomLine != null) bottomLine.setVisibility(View.GONE);
            } catch (Throwable e) {
                Log.e("==video==", "start failed", e);
            }
            return videoView;
        }

        /**
         * Stops the player and returns to idle; the preview is shown again without delay even if
         * stopping threw.
         */
        public void stop() {
            try {
                currentVideoPath = "";
                videoView.stop();
                currentPosition = -1;
                state = STATE_IDLE;
            } catch (Exception e) {
                Log.e("==video==", "stop failed", e);
            }
            togglePreview(true, false);
        }

        /**
         * Prepares a recycled holder for the row at position: it clears the click listener, status
         * and manual button, and chooses the mask from the global play state and the row's place
         * relative to the adapter's current row.
         */
        public void reset(int position) {
            itemPosition = position;
            boolean first = position == 0;
            holderClickListener = null;
            statusView.setVisibility(View.GONE);
            manualPlayButton.setVisibility(View.GONE);
            // While playback is blocked every row gets the light mask and a play icon.
            if (ConversationActivity.getPlayState() == 1) {
                maskView.setBackgroundColor(fragment.getResources().getColor(R.color.mask10));
                maskView.setAlpha(1f);
                maskView.setImageResource(R.drawable.play_button);
            } else {
                maskView.setImageDrawable(null);
                // Rows above current use mask90 and rows below use mask80; the current row is left
                // unmasked. For example, with current=3, row 2 is mask90, row 5 is mask80 and row
                // 3 is transparent.
                if (itemPosition < fragment.messageRecyclerAdapter.current) {
                    maskView.setBackgroundColor(fragment.getResources().getColor(R.color.mask90));
                    maskView.setAlpha(1f);
                } else if (itemPosition > fragment.messageRecyclerAdapter.current) {
                    maskView.setBackgroundColor(fragment.getResources().getColor(R.color.mask80));
                    maskView.setAlpha(1f);
                } else {
                    maskView.setAlpha(0f);
                }
            }
            showHeader(first);
            // Every row except the last message has its cover hidden; the last message keeps
            // whatever cover state it had.
            if (position != fragment.messageRecyclerAdapter.messageList.size() - 1) recordCover(false);
            bottomLine.setVisibility(View.VISIBLE);
            bufferingStartTime = 0;


        }

        /**
         * An empty or null thumbnail uses the black rectangle. An invalid Base64 string makes
         * Base64.decode throw IllegalArgumentException, which the catch in displayVideoMessage
         * logs.
         */
        public void setPlaceHolder(String base64) {
            if (base64 == null || base64.equals("")) {
                setPlaceHolder(R.drawable.black_rectangle);
            } else {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);//bitmap
                BitmapDrawable bd = new BitmapDrawable(fragment.getResources(), b);
                setPlaceHolder(bd);
            }
        }

        /**
         * The hierarchy is set on the preview again after changing its placeholder, so the new
         * placeholder is applied to the view.
         */
        public void setPlaceHolder(Drawable drawable) {
            hierarchy.setPlaceholderImage(drawable);
            preview.setHierarchy(hierarchy);
        }

        public void setPlaceHolder(int drawable) {
            hierarchy.setPlaceholderImage(drawable);
            preview.setHierarchy(hierarchy);
        }

        /**
         * Pending preview toggles are removed first, so only the latest request applies. With delay
         * set, the hide is delayed by DELAY_TIME (500 ms), so the preview covers the first frames.
         */
        private void togglePreview(boolean show, boolean delay) {
            handler.removeMessages(MSG_DELAY_SHOW_PREVIEW);
            android.os.Message msg = new android.os.Message();
            msg.what = MSG_DELAY_SHOW_PREVIEW;
            msg.obj = show;
            try {
                if (!delay) handler.sendMessage(msg);
                else handler.sendMessageDelayed(msg, DELAY_TIME);
            } catch (Exception e) {
                Log.e("MessageRecyclerAdapter", "toggle failed", e);
            }
        }

        /**
         * Runs preview toggles, buffering badges, stall recovery and the startup timeout on the
         * Looper of the thread that created the holder.
         */
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(android.os.Message msg) {
                if (msg.what == MSG_DELAY_SHOW_PREVIEW) {
                    boolean show = (Boolean) msg.obj;
                    Log.e(TAG, "===preview===show is " + show);
                    if (show) {
                        try {
                            preview.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e(TAG, "toggle failed", e);
                        }
                    } else {
                        try {
                            // INVISIBLE rather than GONE keeps the preview's space in the layout,
                            // and onProgress treats any state other than GONE as still showing.
                            preview.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            Log.e(TAG, "toggle failed", e);
                        }
                    }

                } else if (msg.what == MSG_BUFFER_STATE) {
                    // true shows the loading status and restarts the stall timer; false hides the
                    // status badge.
                    boolean value = (Boolean) msg.obj;
                    if (value) {
                        statusView.setStatus(-1);
                        bufferingStartTime = System.currentTimeMillis();
                    } else {
                        statusView.hide();
                    }
                } else if (msg.what == MSG_RESUME) {
                    // A long stall stops the player and records the position, so onPrepared can
                    // seek back to it on the next start; onError then marks the message -3.
                    lastSeekPosition = (Integer) msg.obj;
                    videoView.stop();
                    needStart = false;
                    onError(videoView.mMediaPlayer, 0, 0);
                } else if (msg.what == MSG_OUTTIME_DETECT) {
                    // Fires only if no progress has arrived and the player is still marked
                    // playing; needStart is set to false so the next start() is skipped once.
                    if (currentPosition <= 0 && state == MessageItemViewHolder.STATE_PLAYING) {
                        needStart = false;
                        videoView.stop();
                        onError(videoView.mMediaPlayer, 0, 0);
                    }

                }
                return false;
            }
        });
        /**
         * Whether the previous onProgress tick counted as buffering; used to post the buffering
         * badge only once per stall.
         */
        private boolean buffering = false;

        /**
         * Seeks once to the position saved by a stall recovery, then clears it so later prepares
         * start from the beginning.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            state = STATE_PLAYING;
            if (lastSeekPosition > 0) {
                mp.seekTo(lastSeekPosition);
                lastSeekPosition = 0;
            }
        }

        /**
         * After a video ends, the list moves on. For example, with 5 messages and the recorder at
         * position 5: if the recorder row is visible, scroll to it; if current is 2, page down
         * from this row; if current is 4, scroll to the recorder.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e(TAG, "onCompletion");
            stop();

            if (fragment.layoutManager.findLastVisibleItemPosition() == fragment.messageList.size()) {
                fragment.messagesView.smoothScrollToPosition(fragment.messageList.size());
            } else if (fragment.messageRecyclerAdapter.current < fragment.messageList.size() - 1) {
                fragment.scrollByPage(1, (int) itemView.getY());
            } else {
                fragment.messagesView.smoothScrollToPosition(fragment.messageList.size());
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.e(TAG, "video onBufferingUpdate: " + percent);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        }

        /**
         * Called with the player's position in ms. A tick counts as buffering when the position
         * grew by less than 100 ms and the end is not reached; e.g. 2000 then 2050 of 10000 is
         * buffering, 2000 then 2500 is not.
         */
        @Override
        public void onProgress(int duration, int currentPosition) {
            videoView.mMediaPlayer.setLooping(false);
            android.os.Message msg = new android.os.Message();
            msg.what = MSG_BUFFER_STATE;
            boolean buffer = currentPosition - this.currentPosition < 100 && currentPosition < duration;

            msg.obj = buffer;
            if (!buffer) bufferingStartTime = 0;
            // "Not buffering" is posted on every such tick, but "buffering" only on the first tick
            // of a stall, so the stall timer keeps its start time.
            if (!buffer || !this.buffering) handler.sendMessage(msg);
            if (buffer) {
                long bufferingNowTime = System.currentTimeMillis();
                // A stall longer than 10 s since buffering began posts MSG_RESUME with the current
                // position.
                if (bufferingStartTime != 0 && bufferingNowTime - bufferingStartTime > MAX_WAITTING_TIME) {
                    android.os.Message resumeMsg = handler.obtainMessage(MSG_RESUME);
                    resumeMsg.obj = currentPosition;
                    handler.sendMessage(resumeMsg);
                }
            }
            this.buffering = buffer;
            // When two ticks report the same nonzero position that differs from the last pause
            // point, the player is paused once at that point; pausePosition stops it pausing again
            // for the same position.
            if (currentPosition == this.currentPosition && currentPosition != 0 && currentPosition != pausePosition) {
                pausePosition = currentPosition;
                videoView.pause();
                this.currentPosition = 0;
                pausePosition = currentPosition;
            }
            this.currentPosition = currentPosition;
            Log.e(TAG, "video onProgress: " + currentPosition + "/" + duration);

            progressBar.setMax(duration);
            progressBar.setProgress(currentPosition, HorizontalProgressBar.THREAD_MODE_MAIN);
            if (preview.getVisibility() != View.GONE) {
                // The preview is hidden as soon as more than 500 ms has played, even if the
                // delayed toggle from start() has not fired yet.
                if (currentPosition > 500) togglePreview(false, false);
            }

        }

        /**
         * Position where onProgress last paused the player, in ms; compared with the reported
         * position so the same point is not paused twice.
         */
        private int pausePosition = 0;

        /**
         * When the player is released, the holder becomes idle and the preview is shown again over
         * the empty video.
         */
        @Override
        public void onRelease(MediaPlayer mp) {
            state = STATE_IDLE;
            togglePreview(true, false);
        }


        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * Marks the bound message -3, the status that a status-view tap retries and that
         * processPlayState resets to 0 once the row is no longer current, then asks the fragment
         * to update and shows the preview again.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            state = STATE_IDLE;
            Log.e(TAG, "video onError: " + what + "/" + extra);
            fragment.messageList.get(itemPosition).setStatus(-3);
            fragment.updateMessages();

            togglePreview(true, false);
            return false;
        }
    }

    /**
     * Base for both row holders: keeps the square container and the fragment, sends row taps to
     * the listener set for the current bind, and animates the mask.
     */
    public static class BaseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View itemView;
        protected RelativeLayout container;
        protected OnHolderClickListener holderClickListener = null;
        /**
         * Last mask state applied; starts true, and maskAnimate compares against it so repeated
         * calls with the same value do nothing.
         */
        protected boolean mask = true;
        protected MessagesFragment fragment;
        protected ObjectAnimator maskAnimate;

        public BaseItemViewHolder(View itemView, MessagesFragment messageFragment) {
            super(itemView);
            this.itemView = itemView;

            fragment = messageFragment;
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            container.setOnClickListener(this);
        }

        public void setOnClickListener(OnHolderClickListener l) {
            this.holderClickListener = l;
        }

        /**
         * Taps arrive from every view that registered this holder as its listener, and are ignored
         * when no listener is set, as after reset.
         */
        @Override
        public void onClick(View v) {
            if (holderClickListener != null) holderClickListener.onViewClick(v);
        }

        public static interface OnHolderClickListener {
            public void onSubviewClick(View v);

            public void onViewClick(View v);
        }

        /**
         * Sets both width and height to the screen width, so every row container is a square.
         */
        public void resizeContainer() {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = DeviceUtils.getScreenWidth(fragment.getContext());
            params.height = DeviceUtils.getScreenWidth(fragment.getContext());
            container.setLayoutParams(params);
        }

        /**
         * Does nothing here; MessageItemViewHolder overrides it.
         */
        public void mask(boolean mask) {
        }

        public void showHeader(boolean first) {

        }

        /**
         * Animates only when the mask state changes. Masking fades the view from 0 to 1 over 200
         * ms unless its alpha is already 1; unmasking always cancels any running fade and fades
         * from 1 to 0 over 200 ms.
         */
        protected void maskAnimate(boolean mask, View itemView) {
            if (mask != this.mask) {
                if (mask) {
                    // The computed duration only decides whether to animate: alpha 0.4 gives 300
                    // ms, so the fade runs, while alpha 1 gives 0 ms and is skipped.
                    long duration = (long) ((1 - itemView.getAlpha()) * 500);
                    if (duration > 0) {
                        if (maskAnimate != null) maskAnimate.cancel();
                        maskAnimate = ObjectAnimator.ofFloat(itemView, "alpha", 0f, 1f).setDuration(200);
                        maskAnimate.start();
                    }
                } else {
                    if (maskAnimate != null) maskAnimate.cancel();
                    maskAnimate = ObjectAnimator.ofFloat(itemView, "alpha", 1f, 0f).setDuration(200);
                    maskAnimate.start();
                }
            }
        }
    }
}
