/*
 * Shows one conversation's messages in a vertically scrolling RecyclerView and handles that list's
 * context menu, title bar, send-status bar and video downloads. onCreateView builds the views,
 * layout manager, adapter and scroll processor, so it must run before reInit or updateMessages.
 * reInit binds a conversation and picks a scroll position. updateMessages refills the shared
 * messageList from the conversation while holding a lock on that list, recomputes timestamp flags
 * and sends the adapter only the change ranges that follow from comparing list sizes. Menu
 * actions, resend, delete and the download callbacks change a Message and then refresh either the
 * whole list or the single affected row.
 */
package eu.pelnemex.conversations.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.DownloadTsUtil;
import eu.pelnemex.conversations.common.util.FileCopyer;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.StorageUtil;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.Transferable;
import eu.pelnemex.conversations.entities.TransferablePlaceholder;
import eu.pelnemex.conversations.error.MessageFormatException;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.guid.DefaultTourGuide;
import eu.pelnemex.conversations.guid.GuideUtils;
import eu.pelnemex.conversations.guid.Guider;
import eu.pelnemex.conversations.http.DownloadTask;
import eu.pelnemex.conversations.http.HttpDownloadConnection;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.MessageOobReceived;
import eu.pelnemex.conversations.model.own.TsDownloadInfo;
import eu.pelnemex.conversations.services.MessageArchiveService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.TitleBarActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter;
import eu.pelnemex.conversations.ui.adapter.RecorderItemViewHolder;
import eu.pelnemex.conversations.ui.friends.ContactDetailsActivity;
import eu.pelnemex.conversations.ui.listener.MessageScrollProcessor;
import eu.pelnemex.conversations.ui.manager.MessagesLinearLayoutManager;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.view.FloatWarnView;
import eu.pelnemex.conversations.ui.view.MessageRecyclerView;
import eu.pelnemex.conversations.ui.view.SendStatusBar;
import eu.pelnemex.conversations.ui.view.ToastSendStatusBar;
import eu.pelnemex.conversations.utils.DeviceUtils;
import eu.pelnemex.conversations.utils.GeoHelper;
import eu.pelnemex.conversations.utils.UIHelper;
import eu.pelnemex.conversations.video.M3u8;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.chatstate.ChatState;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;

/**
 * Listens for taps on the floating record button and for the left and right buttons of the host's
 * title bar, which resetTitleBar registers.
 */
public class MessagesFragment extends Fragment implements View.OnClickListener, CustomTitleBarView.BtnClickListener {
    private static final String TAG = "MessagesFragment";
    public static final int TITLE_DARK = 0;
    public static final int TITLE_WHITE = 1;
    protected Conversation conversation;
    /**
     * Compared with a strict greater-than in isMoreThan5MinutesFromNow, so a gap of exactly 300000
     * ms does not count as more than five minutes.
     */
    private static final long fiveMinute = 1000L * 60 * 5;//5分钟毫秒数
    /**
     * Minimum gap between runs of markMessagesNeedShowTime, measured from lastMarkTime.
     */
    private static final long oneMinute  = 60000;//1分钟毫秒数
    public static final int TITLE_MODE_USER = 0;           //标题栏正常模式
    public static final int TITLE_MODE_RECORD = 1;         //标题栏录制模式
    private static final int VIDEO_DEFAULT_WIDTH = 480;
    private static final int VIDEO_DEFAULT_HEIGHT = 640;
    /**
     * Created in onCreateView; getMessageViewHolder and updateMessages use its visible-position
     * queries to decide which rows to notify.
     */
    public MessagesLinearLayoutManager layoutManager;
    public MessageRecyclerAdapter messageRecyclerAdapter;
    /**
     * Reset to 0 in onCreateView, so the first markMessagesNeedShowTime afterwards passes the
     * one-minute check: the current time minus 0 is far above 60000.
     */
    private long lastMarkTime  = 0;
    public  MessageRecyclerView   messagesView;
    public  FloatWarnView         floatWarnView;
    public  Button                floatRecordButton;
    public  int                   statusBarHeight;
    /**
     * Assigned in reInit; the menu inflater, sharing, the clipboard and service calls all go
     * through it, so those paths depend on reInit having run.
     */
    private ConversationActivity activity;
    public  ToastSendStatusBar           sendStatusBar;
    public  RecorderItemViewHolder recorderItemViewHolder;    //录制的实时视图
    public  int                     titleMode           = TITLE_MODE_USER;
    public  MessageScrollProcessor  scrollProcessor;              //计算布局，遮罩等
    /**
     * The adapter is built on this same instance, so it renders whatever populateWithMessages
     * writes here in place. reInit, updateMessages, updateStatusMessages and the context menu lock
     * on this list while they read or rewrite it.
     */
    public  final List<Message>    messageList         = new ArrayList<>();
    /**
     * Captured when the context menu is built and read back in onContextItemSelected, because the
     * selected menu item does not carry the message.
     */
    private       Message          selectedMessage;
    private       Toast            messageLoaderToast;
    private       boolean          messagesLoaded      = true;
    private       int              REACTIVE_VIDEO      = 1;
    public        boolean          needGuideFilter     = false;
    /**
     * Set in onCreateView. updateSendStatusBar shows status only for sent messages whose send time
     * is at or after this moment, so messages sent before the fragment opened do not show the bar.
     */
    private       long             fragmentOpenTime    = 0L;
    public        boolean             isRecoding = false;
    private DefaultTourGuide mTutorialHandler = null;
    /**
     * Reset to NONE each time onCreateView runs.
     */
    public VideoPermission                videoPermission        = VideoPermission.NONE;

    /**
     * Each call to downloadM3u8Video or downloadVideo that gets past its guards replaces the
     * matching reference, so only the latest task of each kind is held.
     */
    private DownloadTsUtil m3u8DownloadTask;
    private DownloadTask mp4DownloadTask;

    private FileCopyer fileCopyer;

    /**
     * A hidden preview image that animate uses; onCreateView sizes it to a square as wide as the
     * screen.
     */
    private ImageView animateView;


    /**
     * The null overload hides the send-status bar on every resume. The title bar is then restyled
     * from the play state stored statically on ConversationActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSendStatusBar(null);
        int playState = ConversationActivity.getPlayState();
        setPlayState(playState);
    }

    /**
     * Binds the fragment to a conversation. It sends a chat state to the previous conversation
     * when switching, trims the previous one, refills messageList, scrolls to the first unread
     * message or to the end, then sets the title and allows read markers.
     */
    public void reInit(Conversation conversation) {
        try {
            // Passing null makes setTourialHandler clean up any guide that is showing and keep no
            // replacement.
            setTourialHandler(null);
            // The contact info is needed below for the title, so the hosting activity is finished
            // when either is missing, and nothing else is done.
            if (conversation == null || conversation.getContactInfo() == null) {
                getActivity().finish();
                return;
            }
            activity = (ConversationActivity) getActivity();
            // Cleared first; it is set back to true below only when the chosen scroll target is
            // the end position.
            scrollProcessor.setInRecrodingPage(false);
            if (this.conversation != null) {
                // When switching to another conversation, an empty draft is passed, which makes
                // updateChatState send Config.DEFAULT_CHATSTATE to the old conversation.
                if (this.conversation != conversation) {
                    updateChatState(this.conversation, "");
                }
                this.conversation.trim();
            }
            this.conversation = conversation;
            if (this.conversation.getMode() != Conversation.MODE_SINGLE &&
                    this.conversation.getMucOptions().participating()) {

            }
            messagesView.setAdapter(messageRecyclerAdapter);
            updateMessages();
            messagesLoaded = true;
            synchronized (messageList) {
                // Scroll target is the list index that shows the first unread message, or
                // messageList.size() when there is none. Example: with 10 messages and the first
                // unread at index 7, the target is 7; with no unread message it is 10, one past
                // the last message.
                Message firstUnread = conversation.getFirstUnreadMessage();
                int scrollTo = firstUnread == null ? messageList.size() :
                        getIndexOf(firstUnread.getUuid(), messageList);
                // getIndexOf returns -1 when no entry matches the uuid; that case also falls back
                // to the end position.
                scrollTo = scrollTo < 0 ? messageList.size() : scrollTo;
                if (scrollTo == messageList.size()) {
                    scrollProcessor.setInRecrodingPage(true);
                }
                // After the jump, a one-pixel smooth scroll is started so that scroll listeners,
                // including scrollProcessor, run for the new position.
                scrollToPositionCenterInScreen(scrollTo);
                messagesView.smoothScrollBy(0, 1);
                // The recorder row is masked unless the end position was chosen.
                if (recorderItemViewHolder != null) {
                    if (scrollTo == messageList.size()) {
                        recorderItemViewHolder.mask(false);
                    } else {
                        recorderItemViewHolder.mask(true);
                    }
                }
            }
            // The title comes from the contact info checked at the top. canMarkRead was turned off
            // in onCreateView and is turned back on only here, so read markers wait until a
            // conversation is bound.
            ContactInfo contactInfo = conversation.getContactInfo();
            ((ConversationActivity) getActivity()).getTitleBar().setTitleSTR(contactInfo.getDisplayName());

            ((ConversationActivity) getActivity()).canMarkRead = true;
            ((ConversationActivity) getActivity()).sendReadMarkerIfNecessary(conversation);;
        } catch (Exception e){
            // Any failure while rebinding is logged and swallowed; the fragment keeps whatever
            // state it had reached.
            Log.e(TAG, "reinit", e);
        }
    }

    /**
     * Finds the list position that shows the given uuid. At each entry it first compares the
     * entry's own uuid. If that fails, it starts from the entry itself and follows next() for as
     * long as each message reports wasMergedIntoPrevious, comparing uuids along the way. A null
     * uuid returns size - 1 (that is, -1 for an empty list), and no match returns -1.
     */
    private int getIndexOf(String uuid, List<Message> messages) {
        if (uuid == null) {
            return messages.size() - 1;
        }
        int i = 0;
        while (i < messages.size()) {
            if (uuid.equals(messages.get(i).getUuid())) {
                return i;
            } else {
                Message next = messages.get(i);
                while (next != null && next.wasMergedIntoPrevious()) {
                    if (uuid.equals(next.getUuid())) {
                        return i;
                    }
                    next = next.next();
                }
            }
            ++i;
        }
        return -1;
    }

    /**
     * Until this is called, reInit skips masking, and cancelRecord and release do nothing.
     */
    public void attachRecordViewHolder(RecorderItemViewHolder recorderItemViewHolder) {
        this.recorderItemViewHolder = recorderItemViewHolder;
    }

    /**
     * Only records the counterpart on the bound conversation, so it needs reInit to have set one.
     */
    public void privateMessageWith(final Jid counterpart) {
        conversation.setNextCounterpart(counterpart);
    }

    public void setMessagesLoaded() {
        this.messagesLoaded = true;
    }

    ////// permission check //////////////////////////////////////////////////////////////
    private void requestVideoPermission(Context context) {
        // Asks for camera and audio together; the send_video button calls this when either
        // permission is missing.
        PermissionUtils.requestPermission(context, 5,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Camera-only request, which the take_photo button uses when that permission is missing.
     */
    private void requestCameraPermission(Context context) {
        PermissionUtils.requestPermission(context, 4,
                Manifest.permission.CAMERA);
    }

    /**
     * Builds the view hierarchy and per-view state; a conversation is bound later by reInit.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoPermission = VideoPermission.NONE;
        // This timestamp is the cutoff for updateSendStatusBar. Right after it, read marking on
        // the host is disabled until reInit enables it again.
        fragmentOpenTime = System.currentTimeMillis();
        fileCopyer = new FileCopyer(getContext());

        ((ConversationActivity) getActivity()).canMarkRead = false;
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        lastMarkTime = 0L;

        // Setting even a null listener marks the root view clickable, so taps on empty areas are
        // consumed here and do not pass through.
        view.setOnClickListener(null);

        messagesView = view.findViewById(R.id.messages_recycle_view);
        messagesView.setHasFixedSize(false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        statusBarHeight = DeviceUtils.getStatusBarHeight(getContext());

        // Vertical and not reversed, so position 0 is the oldest message at the top.
        layoutManager = new MessagesLinearLayoutManager(getContext(), MessagesLinearLayoutManager.VERTICAL, false);

        floatRecordButton = view.findViewById(R.id.float_record_button);
        floatRecordButton.setOnClickListener(this);
        floatWarnView = view.findViewById(R.id.float_warn);;

        messagesView.setLayoutManager(layoutManager);
        // The adapter receives the same messageList instance that updateMessages fills; change
        // notifications are sent separately from notifyDataSetChanged.
        messageRecyclerAdapter = new MessageRecyclerAdapter(this, messageList);
        messagesView.setAdapter(messageRecyclerAdapter);
        messageRecyclerAdapter.notifyDataSetChanged();

        // The scroll processor takes this fragment and is attached as a scroll listener after the
        // layout manager exists, because reInit and updateMessages call into it.
        scrollProcessor = new MessageScrollProcessor(this);
        messagesView.addOnScrollListener(scrollProcessor);
        // Long presses on the list open the menu that onCreateContextMenu builds.
        registerForContextMenu(messagesView);

        animateView = view.findViewById(R.id.preview_animate);
        // Width and height are both set to the screen width, giving a square preview.
        ViewGroup.LayoutParams lp = animateView.getLayoutParams();
        lp.width=DeviceUtils.getScreenWidth(getContext());
        lp.height=DeviceUtils.getScreenWidth(getContext());

        animateView.setVisibility(View.GONE);

        sendStatusBar = view.findViewById(R.id.send_status_hint_bar);
        // Tapping the status bar retries only messages in STATUS_SEND_FAILED; a null message or
        // any other status does nothing.
        sendStatusBar.setOnStatusClickListener(new SendStatusBar.OnStatusClickListener() {
            @Override
            public void onClick(Message message) {
                if (message != null) {
                    switch (message.getStatus()) {
                        case Message.STATUS_SEND_FAILED:
                            resendMessage(message);
                            break;

                    }
                }
            }
        });

        // 禁止notifyChange闪烁
        ((SimpleItemAnimator) messagesView.getItemAnimator()).setSupportsChangeAnimations(false);

        resetTitleBar();

        needGuideFilter = false;
        return view;
    }

    /**
     * Restyles the host's title bar for this fragment and makes this fragment its click listener,
     * so taps reach titleBarLeftClick and titleBarRightClick. The play state is reapplied between
     * setting the text colour and setting the icons.
     */
    public void resetTitleBar() {
        getTitleBar().getTitleTextView().setTextColor(getResources().getColor(R.color.divider));
        int playState = ConversationActivity.getPlayState();
        setPlayState(playState);
        getTitleBar().setLeftIcon(R.drawable.titlebar_return);
        getTitleBar().setRightIcon(R.drawable.message_fragment_user_detail);
        getTitleBar().setTitleBarClickListener(this);
    }

    /**
     * Shows the image at path on the preview view and slides it over 300 ms from y to minus its
     * own height, which leaves it fully above the top edge. Example: y 500 and a 1080-pixel view
     * moves from 500 to -1080. When it ends, the view goes back to y and is hidden, so the next
     * run starts from the same place. Each of the four callbacks is forwarded when a listener is
     * given.
     */
    public void animate(float y, String path, Animator.AnimatorListener animatorListener) {
        Drawable drawable = Drawable.createFromPath(path);
        animateView.setImageDrawable(drawable);
        ObjectAnimator animator = ObjectAnimator.ofFloat(animateView, "y",
                y, -animateView.getHeight()).setDuration(300);
        animateView.setVisibility(View.VISIBLE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animateView.setVisibility(View.VISIBLE);
                if (animatorListener != null) {
                    animatorListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animateView.setY(y);
                animateView.setVisibility(View.GONE);
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (animatorListener != null) {
                    animatorListener.onAnimationRepeat(animation);
                }
            }
        });
        // Started once the listeners are in place, so the caller's onAnimationStart runs too.
        animator.start();
    }

    /**
     * Looks up the message at the menu's adapter position while holding the list lock, so the list
     * cannot be repopulated between the lookup and building the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        synchronized (this.messageList) {
            super.onCreateContextMenu(menu, v, menuInfo);
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            this.selectedMessage = MessagesFragment.this.messageList.get(acmi.position);
            populateContextMenu(menu);
        }
    }

    /**
     * Inflates the message menu and makes each item visible when its condition holds for the
     * message's type, status, body and transferable. Nothing here hides an item.
     */
    private void populateContextMenu(ContextMenu menu) {
        final Message m = this.selectedMessage;
        Transferable t = m.getTransferable();
        // Walks forward through the run of messages that are mergeable with the tapped one; the
        // correction option below is decided from the last message of that run, not from the
        // tapped message.
        Message relevantForCorrection = m;
        while (relevantForCorrection.mergeable(relevantForCorrection.next())) {
            relevantForCorrection = relevantForCorrection.next();
        }
        // Status rows return before inflation, so no menu is added for them.
        if (m.getType() == Message.TYPE_STATUS) {
            return;
        }
        // A message counts as a file when it is neither text nor private and has no transferable.
        // Example: a downloaded image with a null transferable is a file, while one still carrying
        // a TransferablePlaceholder is not.
        boolean treatAsFile = m.getType() != Message.TYPE_TEXT && m.getType() != Message.TYPE_PRIVATE && t == null;
        this.activity.getMenuInflater().inflate(R.menu.message_context, menu);
        menu.setHeaderTitle(R.string.message_options);
        MenuItem copyMessage = menu.findItem(R.id.copy_text);
        MenuItem retryDecryption = menu.findItem(R.id.retry_decryption);
        MenuItem correctMessage = menu.findItem(R.id.correct_message);
        MenuItem shareWith = menu.findItem(R.id.share_with);
        MenuItem sendAgain = menu.findItem(R.id.send_again);
        MenuItem copyUrl = menu.findItem(R.id.copy_url);
        MenuItem downloadFile = menu.findItem(R.id.download_file);
        MenuItem cancelTransmission = menu.findItem(R.id.cancel_transmission);
        MenuItem deleteFile = menu.findItem(R.id.delete_file);

        // Copy text needs a non-file, non-geo message that does not require custom handling.
        if (!treatAsFile && !GeoHelper.isGeoUri(m.getBody())) {
            if (m.treatAsCustomMessage() != Message.Decision.MUST) {
                copyMessage.setVisible(true);
            }
        }
        if (m.getEncryption() == Message.ENCRYPTION_DECRYPTION_FAILED) {
            retryDecryption.setVisible(true);
        }
        // Correction is offered only when the last message of the merged run is text and reports
        // that it is the last correctable message.
        if (relevantForCorrection.getType() == Message.TYPE_TEXT && relevantForCorrection.isLastCorrectableMessage()) {
            correctMessage.setVisible(true);
        }
        if (treatAsFile || GeoHelper.isGeoUri(m.getBody())) {
            shareWith.setVisible(true);
        }
        if (m.getStatus() == Message.STATUS_SEND_FAILED) {
            sendAgain.setVisible(true);
        }
        // Copy URL covers remote files, geo bodies, messages that must be handled as custom, and
        // HTTP download connections.
        if (m.hasFileOnRemoteHost()
                || GeoHelper.isGeoUri(m.getBody())
                || m.treatAsCustomMessage() == Message.Decision.MUST
                || (t != null && t instanceof HttpDownloadConnection)) {
            copyUrl.setVisible(true);
        }
        // Download is offered for text with no transferable unless custom handling is NEVER, or
        // for a file or image whose placeholder still points at the remote host. Its title names
        // the file type from UIHelper.
        if ((m.getType() == Message.TYPE_TEXT && t == null && m.treatAsCustomMessage() != Message.Decision.NEVER)
                || (m.isFileOrImage() && t instanceof TransferablePlaceholder
                && m.hasFileOnRemoteHost())) {
            downloadFile.setVisible(true);
            downloadFile.setTitle(activity.getString(R.string.download_x_file,
                    UIHelper.getFileDescriptionString(activity, m)));
        }
        // Cancel is offered for an active transferable that is not a placeholder, or for a file
        // that is still waiting or offered.
        if ((t != null && !(t instanceof TransferablePlaceholder))
                || (m.isFileOrImage() && (m.getStatus() == Message.STATUS_WAITING || m.getStatus() == Message.STATUS_OFFERED))) {
            cancelTransmission.setVisible(true);
        }
        // Delete appears only for messages that count as files, with the file type in its title.
        if (treatAsFile) {
            deleteFile.setVisible(true);
            deleteFile.setTitle(activity.getString(R.string.delete_x_file, UIHelper.getFileDescriptionString(activity, m)));
        }
    }

    /**
     * Acts on selectedMessage by item id. correct_message is consumed without any action. Unknown
     * ids go to the superclass, and handled ids return true so dispatch stops here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_text:
                copyText(this.selectedMessage);
                break;
            case R.id.retry_decryption:
                retryDecryption(this.selectedMessage);
                break;
            case R.id.correct_message:
                break;
            case R.id.share_with:
                shareWith(this.selectedMessage);
                break;
            case R.id.copy_url:
                copyUrl(this.selectedMessage);
                break;
            case R.id.download_file:
                downloadFile(this.selectedMessage);
                break;
            case R.id.cancel_transmission:
                cancelTransmission(this.selectedMessage);
                break;
            case R.id.send_again:
                resendMessage(this.selectedMessage);
                break;
            case R.id.delete_file:
                deleteFile(this.selectedMessage);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void shareWith(Message message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (GeoHelper.isGeoUri(message.getBody())) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.getBody());
            shareIntent.setType("text/plain");
        } else {
            Uri uri = activity.xmppConnectionService.getFileBackend().getJingleFileUri(message);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String mime = message.getMimeType();
            shareIntent.setType(mime == null ? "*/*" : mime);
        }
        try {
            activity.startActivity(Intent.createChooser(shareIntent, getText(R.string.share_with)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the merged body, so a run of merged messages is copied as one text; the toast appears
     * only when the activity reports success.
     */
    private void copyText(Message message) {
        if (activity.copyTextToClipboard(message.getMergedBody(), R.string.message_text)) {
            Toast.makeText(activity, R.string.message_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only when the backend deletes the file does the message get a deleted placeholder and the
     * list refresh; if deletion fails, nothing changes.
     */
    private void deleteFile(Message message) {
        if (activity.xmppConnectionService.getFileBackend().deleteFile(message)) {
            message.setTransferable(new TransferablePlaceholder(Transferable.STATUS_DELETED));
            updateMessages();
        }
    }

    /**
     * File and image messages are resent only if the local file still exists. Otherwise a toast is
     * shown, the message gets a deleted placeholder and the list refreshes, and the context menu
     * then no longer treats it as a file, because its transferable is non-null. Other message
     * types are resent directly.
     */
    public void resendMessage(final Message message) {
        if (message.getType() == Message.TYPE_FILE || message.getType() == Message.TYPE_IMAGE) {
            final File file = activity.xmppConnectionService.getFileBackend().getFile(message);
            if (file.exists()) {
                activity.xmppConnectionService.resendFailedMessages(message);
            } else {
                Toast.makeText(activity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                message.setTransferable(new TransferablePlaceholder(Transferable.STATUS_DELETED));
                updateMessages();
            }
        } else {
            activity.xmppConnectionService.resendFailedMessages(message);
        }
    }

    /**
     * Chooses what to copy in order: a geo body, then the remote file URL from the file params,
     * then the trimmed body. The clipboard label follows the same choice.
     */
    private void copyUrl(Message message) {
        final String url;
        final int resId;
        if (GeoHelper.isGeoUri(message.getBody())) {
            resId = R.string.location;
            url = message.getBody();
        } else if (message.hasFileOnRemoteHost()) {
            resId = R.string.file_url;
            url = message.getFileParams().url.toString();
        } else {
            resId = R.string.file_url;
            url = message.getBody().trim();
        }
        if (activity.copyTextToClipboard(url, resId)) {
            Toast.makeText(activity, R.string.url_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the message to the HTTP connection manager; this fragment keeps no reference to that
     * download.
     */
    private void downloadFile(Message message) {
        activity.xmppConnectionService.getHttpConnectionManager().createNewDownloadConnection(message, true);
    }

    /**
     * An existing transferable is cancelled. With none, which is the waiting or offered file case
     * in the menu, the message is marked failed through the service, so send_again will show next
     * time.
     */
    private void cancelTransmission(Message message) {
        Transferable transferable = message.getTransferable();
        if (transferable != null) {
            transferable.cancel();
        } else {
            activity.xmppConnectionService.markMessage(message, Message.STATUS_SEND_FAILED);
        }
    }

    /**
     * Encryption is set back to PGP and the list redrawn before the account's PGP service is asked
     * to decrypt again.
     */
    private void retryDecryption(Message message) {
        message.setEncryption(Message.ENCRYPTION_PGP);
        updateMessages();
        conversation.getAccount().getPgpDecryptionService().decrypt(message, false);
    }

    /**
     * Forces the adapter to stop and redraws every row. The play state is read before the redraw
     * and written back after it, so the stored value is the same afterwards. Recording is also
     * cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        int playState = ConversationActivity.getPlayState();
        messageRecyclerAdapter.setForceStop(true);
        messageRecyclerAdapter.notifyDataSetChanged();
        ConversationActivity.setPlayState(playState);
        isRecoding = false;
    }

    /**
     * An empty draft selects Config.DEFAULT_CHATSTATE and any text selects PAUSED. The state is
     * sent only when the account is online and setOutgoingChatState returns true.
     */
    private void updateChatState(final Conversation conversation, final String msg) {
        ChatState state = msg.length() == 0 ? Config.DEFAULT_CHATSTATE : ChatState.PAUSED;
        Account account = conversation.getAccount();
        if (account.getStatus() == Account.State.ONLINE && conversation.setOutgoingChatState(state)) {
            activity.xmppConnectionService.sendChatState(conversation);
        }
    }

    //RecyclerView根据消息列表变更仅刷新需要更新的视图
    public void notifyDataSetChanged(int firstPartEnd, List<Message> oldMessageList) {
        // firstPartEnd is a position left out of the change notifications; a negative value means
        // no position is protected. With protected position p, rows 0 to p-1 and p+1 to the end
        // are marked changed and p is skipped, so its holder is not rebound. Rows beyond a shorter
        // new list are reported removed. Example: p = 4, new size 10, old size 12 gives changed
        // 0-3 and 5-9, removed 10-11. With no protected position, an equal or larger list
        // refreshes everything.
        if (firstPartEnd < 0) {
            if (oldMessageList.size() == messageList.size()) {
                messageRecyclerAdapter.notifyDataSetChanged();
            } else if (oldMessageList.size() <= messageList.size()) {
                messageRecyclerAdapter.notifyDataSetChanged();
            } else {

                messageRecyclerAdapter.notifyItemRangeChanged(0, messageList.size() - firstPartEnd - 1);
                messageRecyclerAdapter.notifyItemRangeRemoved(messageList.size(), oldMessageList.size() - messageList.size());

            }
        } else {
            if (oldMessageList.size() <= messageList.size()) {
                messageRecyclerAdapter.notifyItemRangeChanged(0, firstPartEnd);
                messageRecyclerAdapter.notifyItemRangeChanged(firstPartEnd + 1, messageList.size() - firstPartEnd - 1);
            } else {
                messageRecyclerAdapter.notifyItemRangeChanged(0, firstPartEnd);
                messageRecyclerAdapter.notifyItemRangeChanged(firstPartEnd + 1, messageList.size() - firstPartEnd - 1);
                messageRecyclerAdapter.notifyItemRangeRemoved(messageList.size(), oldMessageList.size() - messageList.size());
            }
        }
    }

    /**
     * Maps an adapter position to its on-screen holder by its offset from the first visible
     * position. Example: first visible 12 and position 15 read child 3. Positions above the
     * screen, children not laid out, or holders of another type (the failed cast is caught) give
     * null.
     */
    public MessageRecyclerAdapter.MessageItemViewHolder getMessageViewHolder(int datePosition) {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        MessageRecyclerAdapter.MessageItemViewHolder holder = null;
        if (datePosition - firstVisibleItemPosition >= 0) {
            View view = messagesView.getChildAt(datePosition - firstVisibleItemPosition);
            if (view != null) {
                try {
                    holder = (MessageRecyclerAdapter.MessageItemViewHolder) messagesView.getChildViewHolder(view);
                } catch (Exception e) {
                }
            }
        }
        return holder;
    }

    /**
     * Does nothing until the view exists, the layout manager can scroll and a conversation is
     * bound. The old contents are copied before populateWithMessages rewrites the list, so
     * notifyDataSetChanged can compare the two sizes.
     */
    public void updateMessages() {
        synchronized (this.messageList) {
            if (layoutManager.canScrollVertically() && messageList != null && getView() != null) {
                ConversationActivity activity = (ConversationActivity) getActivity();
                if (this.conversation != null) {

                    final List<Message> oldMessageList = new ArrayList<>();
                    oldMessageList.addAll(messageList);
                    this.conversation.populateWithMessages(messageList);

                    // Whether the user was on the recording page, or the list was empty, is
                    // captured before the adapter is notified.
                    boolean justVoiceRecord = scrollProcessor.isInRecordingPage() || messageList.isEmpty();
                    updateMessagesStatus();

                    //刷新之前获取录制端对事件的处理
                    int oldFirst = layoutManager.findLastCompletelyVisibleItemPosition();
                    // The last fully visible row is protected when it is the end position or its
                    // holder is in STATE_PLAYING. When no holder can be found for it, the whole
                    // list is refreshed.
                    messageRecyclerAdapter.setCurrent(oldFirst);
                    MessageRecyclerAdapter.MessageItemViewHolder messageViewHolder = getMessageViewHolder(oldFirst);

                    if (oldFirst == messageList.size()) {
                        notifyDataSetChanged(oldFirst, oldMessageList);
                    } else if (messageViewHolder == null) {
                        notifyDataSetChanged(-1, oldMessageList);
                    } else if (getMessageViewHolder(oldFirst).state == MessageRecyclerAdapter.MessageItemViewHolder.STATE_PLAYING) {
                        notifyDataSetChanged(oldFirst, oldMessageList);
                    } else {
                        notifyDataSetChanged(-1, oldMessageList);
                    }
                    scrollProcessor.processMaskByViewY(1);
                    activity.sendReadMarkerIfNecessary(this.conversation);

                    // The newest sent message drives the status bar; when there is none, the bar
                    // is left as it is.
                    Message latestMessage = findLatestSendMessage();
                    if (latestMessage != null) {
                        updateSendStatusBar(latestMessage);
                    }

                    //如果此时录制,刷新后再次滚动至隐藏视图
                    if (justVoiceRecord && messageList.size() > oldMessageList.size()) {
                        // Only a larger list triggers the jump; a refresh with the same number of
                        // messages or fewer leaves the position alone.
                        messagesView.scrollToPosition(messageList.size());
                        messagesView.frozenMessageViewTemporary();
                    }
                    // On the recording page the floating button is made transparent and removed
                    // from layout.
                    if (justVoiceRecord) {
                        floatRecordButton.setAlpha(0f);
                        floatRecordButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Scans from the newest end and returns the first SOURCE_SENT message, or null for an empty
     * list or a list with no sent messages.
     */
    private Message findLatestSendMessage() {
        Message message = null;
        if (!messageList.isEmpty()) {
            for (int i = (messageList.size() - 1); i >= 0; --i) {
                final Message cursor = messageList.get(i);
                if (cursor.getSourceType() == Message.SOURCE_SENT) {
                    message = cursor;
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Only a value of 1 shows the sending state; any other value does nothing.
     */
    public void updateSendStatusBar(int type) {
        if (type == 1) {
            sendStatusBar.showSending();
        }
    }

    /**
     * Null hides the bar if it exists. A sent message dated at or after fragmentOpenTime shows its
     * status. Anything else leaves the bar unchanged; for example, with the fragment opened at T,
     * a message sent at T-1000 is ignored.
     */
    public void updateSendStatusBar(Message m) {
        if (m == null) {
            if (sendStatusBar != null) {
                sendStatusBar.setVisibility(View.GONE);
            }
        } else if (m.getSourceType() == Message.SOURCE_SENT && m.getTimeSent() >= fragmentOpenTime) {
            sendStatusBar.show(m);
        }
    }

    /**
     * Only the timestamp flags are recomputed here; updateStatusMessages is not called.
     */
    protected void updateMessagesStatus() {
        markMessagesNeedShowTime();
    }
    /**
     * Adds synthetic rows. A load-more row goes at the front when showLoadMoreMessages allows it.
     * For one-to-one chats, a typing or stopped-typing status row goes at the end, depending on
     * the incoming chat state.
     */
    protected void updateStatusMessages() {
        synchronized (this.messageList) {
            if (showLoadMoreMessages(this.conversation)) {
                this.messageList.add(0, Message.createLoadMoreMessage(this.conversation));
            }

            //获取团队成员正在输入状态提示
            if (this.conversation.getMode() == Conversation.MODE_SINGLE) {
                final ChatState state = this.conversation.getIncomingChatState();
                if (state == ChatState.COMPOSING) {
                    this.messageList.add(Message.createStatusMessage(this.conversation, getString(R.string.contact_is_typing, this.conversation.getName())));
                } else if (state == ChatState.PAUSED) {
                    this.messageList.add(Message.createStatusMessage(conversation, getString(R.string.contact_has_stopped_typing, this.conversation.getName())));
                } else {
                    for (int i = this.messageList.size() - 1; i >= 0; --i) {
                        if (this.messageList.get(i).getStatus() == Message.STATUS_RECEIVED) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 标记与后一条消息相隔超过五分钟的消息需要显示时间 needShowTime
     */
    public void markMessagesNeedShowTime() {
        // Skipped for an empty list or within one minute of lastMarkTime. The walk goes from
        // newest to oldest against a moving reference that starts at now and becomes the send time
        // of each message that gets a timestamp. Example: now at minute 60 and messages at 50, 48
        // and 40. Message 50 shows time (10-minute gap) and becomes the reference, 48 does not (2
        // minutes), and 40 does (10 minutes from 50).
        if (messageList != null && !messageList.isEmpty()
                && (System.currentTimeMillis() - lastMarkTime >= oneMinute)) {
            long currentTimeMillis = System.currentTimeMillis();
            for (int i = messageList.size() - 1; i >= 0; i--) {
                Message message = messageList.get(i);
                long timeSent = message.getTimeSent();
                if (isMoreThan5MinutesFromNow(currentTimeMillis, timeSent)) {
                    //显示时间戳
                    message.setNeedShowTime(true);
                    currentTimeMillis = timeSent;
                } else {
                    message.setNeedShowTime(false);
                }
            }
        }
    }

    /**
     * True only when the difference is strictly greater than 300000 ms.
     */
    public boolean isMoreThan5MinutesFromNow(long currentTime, long timeSent) {
        if (currentTime - timeSent > fiveMinute) {
            return true;
        }
        return false;
    }

    /**
     * Requires archive support. It is then true if history was ever cleared (a non-zero clear
     * time), or if the conversation holds no local messages, the server still has some, and no
     * archive query is already running for it.
     */
    private boolean showLoadMoreMessages(final Conversation c) {
        boolean mam = hasMamSupport(c);
        MessageArchiveService service = activity.xmppConnectionService.getMessageArchiveService();
        return mam && (c.getLastClearHistory() != 0 || (c.countMessages() == 0
                && c.hasMessagesLeftOnServer()
                && !service.queryInProgress(c)));
    }

    /**
     * One-to-one chats check the account connection's features and return false when there is no
     * connection; group chats ask the room options.
     */
    private boolean hasMamSupport(final Conversation c) {
        if (c.getMode() == Conversation.MODE_SINGLE) {
            final XmppConnection connection = c.getAccount().getXmppConnection();
            return connection != null && connection.getFeatures().mam();
        } else {
            return c.getMucOptions().mamSupport();
        }
    }

    /**
     * The floating record button smoothly scrolls to messageList.size(), the end position that
     * reInit treats as the recording page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.float_record_button:
                messagesView.smoothScrollToPosition(messageList.size());
                break;
            default:
                break;
        }
    }

    public void scrollByPage(int pageSize, int scrollToPosition) {
        messagesView.scrollByPage(pageSize, scrollToPosition);
    }

    /**
     * The end position is scrolled to directly and then the guide check runs. Any other position
     * is placed with its top offset by half the height left after a screen-width square. Example:
     * 1920 pixels tall without the status bar and 1080 wide gives (1920-1080)/2 = 420. An empty
     * list only runs the guide check.
     */
    public void scrollToPositionCenterInScreen(int scrollTo) {
        if (!messageList.isEmpty()) {
            if (scrollTo == messageList.size()) {
                messagesView.scrollToPosition(scrollTo);
                scrollProcessor.processGuide(layoutManager, messagesView);
            } else {
                int screenWidth = DeviceUtils.getScreenWidth(getContext());
                int BelowScreenHeight = (DeviceUtils.getScreenHeightWithOutStatusBar(getContext()) -
                        screenWidth) / 2;
                messagesView.scrollToPositionWithOffset(scrollTo, BelowScreenHeight);
            }
        } else {
            scrollProcessor.processGuide(layoutManager, messagesView);
        }
    }

    /**
     * Requires the host to be a TitleBarActivity; any other host fails the cast.
     */
    public CustomTitleBarView getTitleBar() {
        return ((TitleBarActivity) getActivity()).getTitleBar();
    }

    /**
     * Applies fixed styling: a fully opaque right icon, left text at 30% opacity showing the
     * return label in white, and a black background.
     */
    public void setTitleBarState(int state) {
        getTitleBar().getRightIcon().setAlpha(1f);
        getTitleBar().getLeftText().setAlpha(0.3f);
        getTitleBar().setBackgroundColor(getContext().getResources().getColor(R.color.title_bar_black));
        getTitleBar().showLeftText(getString(R.string.title_bar_return), getResources().getColor(R.color.white));
    }

    /**
     * Stores the state statically on ConversationActivity first, then restyles the title bar for
     * states 0 and 1; any other value is only stored.
     */
    public void setPlayState(int state) {
        ConversationActivity.setPlayState(state);
        switch (state) {
            case 0:
                setTitleBarState(0);
                break;
            case 1:
                setTitleBarState(1);
                break;
            default:
                break;
        }
    }

    //人人通信下载视频
    public void downloadVideo(final Message message, final int position, @Nullable String downloadPath) throws MessageFormatException {
        // Downloads a single-file video from the upload info URL to downloadPath, or to the local
        // path of the received OOB data when downloadPath is null or empty. The message is marked
        // opened even when no download starts.
        message.setOpened(true);
        MessageOobReceived video = message.getReceivedOob();
        final String url = video.getUploadInfo().getVideoUrl();
        if (downloadPath == null || downloadPath.isEmpty()) {
            downloadPath = video.getLocalPath();
        }
        final String path = downloadPath;
        // A message already at status -1 starts no new task. If the current account exists but is
        // not online, the message is set to -3 and nothing starts.
        if (message.getStatus() != -1) {
            if (ConversationApplication.currentAccount != null && ConversationApplication.currentAccount.getStatus() != Account.State.ONLINE) {
                message.setStatus(-3);
                return;
            }
            // The task keeps the download path and callbacks, then goes to HttpUtil to run. The
            // callbacks capture message and position, so a later row change is drawn at that
            // adapter position.
            mp4DownloadTask = new DownloadTask( url,  downloadPath, new ConversationDownloadListener() {

                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {
                    try {
                        Log.e(TAG, "download onStarted");
                        if (message.getStatus() == -1) {
                            return;
                        }
                        message.setStatus(-1);
                        // onStarted returns early when the status is already -1, so only the first
                        // start refreshes the list. A low-storage dialog is shown, but the
                        // download is not stopped here.
                        if (!StorageUtil.INSTANCE.isStorageEnough()) {
                            ((XmppActivity)getActivity()).showNotEnoughDialog();
                        }
                        updateMessages();
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    try {
                        // Every progress tick sets the status to -1 again; the rest of this
                        // callback only logs the percentage and the size of path + ".tmp".
                        message.setStatus(-1);
                        if (isDownloading) {
                            File tmp = new File(path + ".tmp");
                            Log.e(TAG, "download onLoading: " + 100 * current / total + "%");
                            Log.e(TAG, "download onLoading: tmp size:" + tmp.length());
                        } else {
                            Log.e(TAG, "download not downloading");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onSuccess(File result) {
                    try {

                        // On success, received messages end at -2 and own messages at STATUS_SEND,
                        // both persisted through markMessage, and then the list is refreshed.
                        if (message.getSourceType() == Message.SOURCE_RECEIVED) {
                            markMessage(message, -2);
                        } else {
                            markMessage(message, Message.STATUS_SEND);
                        }
                        updateMessages();
                        Log.e(TAG, "download onSuccess");
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    try {
                        if (ex instanceof HttpException) {
                            // Mapped by HTTP code: TOKEN_ERROR marks -3 and reports a token error
                            // to the activity, ACCESS_DENY marks -5, NOT_FOUND marks -4, and other
                            // codes or non-HTTP failures mark -3. Only the row at position is
                            // redrawn.
                            switch (((HttpException) ex).getCode()) {
                                case Constants.NetStatusCode.TOKEN_ERROR:
                                    //invalid token or authorization header
                                    markMessage(message, -3);
                                    ((XmppActivity) getActivity()).onTokenError(new TokenError(0));
                                    break;
                                case Constants.NetStatusCode.ACCESS_DENY:
                                    markMessage(message, -5);
                                    break;
                                case Constants.NetStatusCode.NOT_FOUND:
                                    markMessage(message, -4);
                                    break;
                                default:
                                    markMessage(message, -3);
                                    break;
                            }
                        } else {
                            markMessage(message, -3);
                        }

                        messageRecyclerAdapter.notifyItemChanged(position);
                        Log.e(TAG, "download onError", ex);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    try {
                        // Cancellation sets the status to 0 and redraws only the captured row.
                        markMessage(message, 0);

                        messageRecyclerAdapter.notifyItemChanged(position);
                        Log.e(TAG, "download onCancelled");
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onFinished() {
                    Log.e(TAG, "download onFinished");
                }
            });
            HttpUtil.INSTANCE.downloadVideo(mp4DownloadTask);
        }
    }

    /**
     * Segmented variant of downloadVideo, identified by the upload id instead of a URL and created
     * through TransferTsManager. It uses the same default path, opened flag, -1 check and offline
     * check.
     */
    public void downloadM3u8Video(final Message message, final int position, @Nullable String downloadPath) throws MessageFormatException {
        message.setOpened(true);
        MessageOobReceived video = message.getReceivedOob();
        final String videoId = video.getUploadInfo().getId();
        if (downloadPath == null || downloadPath.isEmpty()) {
            downloadPath = video.getLocalPath();
        }
        // A message at -2 whose playlist file loads from downloadPath returns without a new task.
        // A FileNotFoundException or a null load falls through to a fresh download.
        if (message.getStatus() != -1) {
            if (message.getStatus() == -2) {
                try {
                    if (M3u8.loadM3u8File(downloadPath) != null) {
                        return;
                    }
                } catch (FileNotFoundException e) {

                }
            }
            if (ConversationApplication.currentAccount != null && ConversationApplication.currentAccount.getStatus() != Account.State.ONLINE) {
                message.setStatus(-3);
                return;
            }
            m3u8DownloadTask = TransferTsManager.INSTANCE.newSingleDownloadTask(downloadPath, videoId, new DownloadTsUtil.TSDownLoadCallback() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {
                    try {
                        Log.e(TAG, "download onStarted");
                        if (message.getStatus() == -1) {
                            return;
                        }
                        message.setStatus(-1);
                        if (!StorageUtil.INSTANCE.isStorageEnough()) {
                            ((XmppActivity) getActivity()).showNotEnoughDialog();
                        }
                        updateMessages();
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onLoading(int total, float loaded, float progressSize, TreeMap<Integer, TsDownloadInfo> tsDownloadInfoMap) {
                    try {
                        message.setStatus(-1);
                        // Each tick stores the per-segment map on the message's tsPartMap and sets
                        // the status to -1 again; the rest is logging.
                        message.tsPartMap = tsDownloadInfoMap;
                        Log.e(TAG, "download onLoading: " + 100 * progressSize / loaded + "%");
                        Log.e(TAG, "download ts parts start ==== ");
                        for (Map.Entry<Integer, TsDownloadInfo> entry : tsDownloadInfoMap.entrySet()) {
                            Log.e(TAG, "index:" + entry.getKey() + ", state:" + entry.getValue().getTsDownloadDbInfo().getStatus());
                        }
                        Log.e(TAG, "==== download ts parts end");
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        // Final status is -2 for received messages and STATUS_SEND for own ones;
                        // this callback does not call updateMessages.
                        if (message.getSourceType() == Message.SOURCE_RECEIVED) {
                            markMessage(message, -2);
                        } else {
                            markMessage(message, Message.STATUS_SEND);
                        }
                        Log.e(TAG, "download onSuccess");
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                @Override
                public void onError(Throwable ex) {
                    try {
                        if (ex instanceof HttpException) {
                            switch (((HttpException) ex).getCode()) {
                                case Constants.NetStatusCode.TOKEN_ERROR:
                                    //invalid token or authorization header
                                    markMessage(message, -3);
                                    ((XmppActivity) getActivity()).onTokenError(new TokenError(0));
                                    break;
                                case Constants.NetStatusCode.ACCESS_DENY:
                                    markMessage(message, -5);
                                    break;
                                case Constants.NetStatusCode.NOT_FOUND:
                                    markMessage(message, -4);
                                    break;
                                default:
                                    markMessage(message, -3);
                                    break;
                            }
                        } else {
                            markMessage(message, -3);
                        }

                        messageRecyclerAdapter.notifyItemChanged(position);
                        Log.e(TAG, "download onError", ex);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }

                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onM3u8Finish(TsDownloadInfo tsDownloadInfo) {
                    try {
                        // When the playlist part finishes, the status is set to -1 and the list
                        // refreshed.
                        message.setStatus(-1);
                        updateMessages();
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            });
        }

    }

    /**
     * Sets the status on the message first, then persists it through the host activity's service.
     * If the fragment is detached, the cast or the call throws, the exception is swallowed, and
     * only the local status change remains.
     */
    private void markMessage(Message message, int status) {
        try {
            message.setStatus(status);
            ((XmppActivity) getActivity()).xmppConnectionService.markMessage(message, status);
        } catch (Exception e) {

        }
    }

    /**
     * Record mode hides both title buttons. Any other mode shows them and restores the
     * contact-details icon. titleMode also decides what titleBarRightClick does.
     */
    public void changeTitleBarMode(int mode) {
        this.titleMode = mode;
        if (mode == TITLE_MODE_RECORD) {
            getTitleBar().setLeftBtnVisable(false);
            getTitleBar().setRightBtnVisable(false);
        } else {
            getTitleBar().setLeftBtnVisable(true);
            getTitleBar().setRightBtnVisable(true);
            getTitleBar().setRightIcon(R.drawable.message_fragment_user_detail);
        }
    }

    public void cancelRecord() {
        if (recorderItemViewHolder != null) {
            recorderItemViewHolder.cancelRecord();
        }
    }

    @Override
    public void titleBarLeftClick() {
        getActivity().onBackPressed();
    }

    public void release() {
        if (recorderItemViewHolder != null) {
            recorderItemViewHolder.release();
        }
    }

    /**
     * In record mode the right button cancels recording; otherwise it opens the contact's details,
     * which needs a bound conversation.
     */
    @Override
    public void titleBarRightClick() {
        if (titleMode == TITLE_MODE_RECORD) {
            cancelRecord();
        } else {
            ContactInfo contactInfo = conversation.getContactInfo();
            ContactDetailsActivity.startThisActivity(getActivity(), contactInfo,true);
        }
    }


    /**
     * Routes attachment buttons. Image picking starts without a check. Taking a photo starts only
     * with camera permission and asks for it otherwise. The video button only asks for camera and
     * audio when either is missing.
     */
    private View.OnClickListener conversationInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.send_image:
                    activity.attachFile(ConversationActivity.ATTACHMENT_CHOICE_CHOOSE_IMAGE);
                    break;
                case R.id.take_photo:
                    if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA)) {
                        activity.attachFile(ConversationActivity.ATTACHMENT_CHOICE_TAKE_PHOTO);
                    } else {
                        requestCameraPermission(getActivity());
                    }
                    break;
                case R.id.send_video:
                    if (!(PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA) &&
                            PermissionUtils.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO))) {
                        requestVideoPermission(getActivity());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ConversationApplication getConversationApplication() {
        return (ConversationApplication) getActivity().getApplication();
    }

    /**
     * Height of the root view minus the bottom of the visible window frame, i.e. the part hidden
     * below it, such as by a soft keyboard. Example: root 2000 tall with visible bottom 1200 gives
     * 800.
     */
    public int getScreenHeightDiff() {
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        int rootViewHeight = rootView.getHeight();
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rootViewHeight - rect.bottom;
    }

    public enum VideoPermission {
        GRANT, DENY, NONE
    }

    public DefaultTourGuide getTutorialHandler() {
        return mTutorialHandler;
    }

    /**
     * Cleans up the current guide before replacing it, so passing null removes a guide that is
     * showing.
     */
    public void setTourialHandler(DefaultTourGuide tutorialHandler) {
        if (this.mTutorialHandler != null) {
            this.mTutorialHandler.cleanUp();
        }
        this.mTutorialHandler = tutorialHandler;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Friends get the send-video guide, and non-friends who are not blocked get the
     * unconfirmed-video guide, each only if the guider still needs it. Blocked contacts and an
     * unbound fragment get no guide. The contact info is read without a null check.
     */
    public void processGuide(Guider guider) {
        if (getConversation() != null) {
            if (getConversation().getContactInfo().isFriend()) {
                if (guider.needGuide(GuideUtils.Guide.SEND_VIDEO)) {
                    guider.showGuide(GuideUtils.Guide.SEND_VIDEO);
                }
            } else if (!getConversation().getContactInfo().isBlocked()) {
                if (guider.needGuide(GuideUtils.Guide.UN_CONFIRM_VIDEO)) {
                    guider.showGuide(GuideUtils.Guide.UN_CONFIRM_VIDEO);
                }
            }
        }
    }

}
