/*
 * Toast-style send status bar that shows the same sending, success and failure looks as
 * SendStatusBar and schedules a follow-up one second after most updates through a Handler.
 * delayUpdate() removes any pending follow-up before it posts a new one, and the follow-up either
 * runs show() again for a just-uploaded message or hides the bar and stops the spinner. So any
 * status other than STATUS_SEND stays on screen for about a second. Taps report the last bound
 * message to the registered listener.
 */
package eu.pelnemex.conversations.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

/**
 * 发送状态栏
 */
public class ToastSendStatusBar extends RelativeLayout {
    /**
     * The what code of the follow-up messages; delayUpdate() removes pending messages with this
     * code, and that is how a newer follow-up replaces an older one.
     */
    private static final int DELAY_HANDLER_ID = 0;
    private static final long DELAY_UPDATE_TIME = 1000; // 1 second

    private ImageView sendStatusIconCircle;
    private TextView sendStatusText;
    private ImageView sendStatusMask;

    private ObjectAnimator anim;

    private Context context;

    /**
     * Written out in full because android.os.Message is imported for the Handler; the field is
     * null until show() runs, and a tap passes it on unchanged.
     */
    private eu.pelnemex.conversations.entities.Message message;//当前绑定的Message对象

    public ToastSendStatusBar(Context context) {
        super(context);
        initView(context);
    }

    public ToastSendStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToastSendStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.send_status_bar_toast, this);
        this.context = context;
        sendStatusIconCircle = (ImageView) findViewById(R.id.status_icon_circle);
        sendStatusText = (TextView) findViewById(R.id.send_status_text);
        sendStatusMask = (ImageView) findViewById(R.id.status_mask);

        // Same spinner as in SendStatusBar: 0 to 359 degrees every 400 ms, linear, repeating until
        // cancelled.
        anim = ObjectAnimator.ofFloat(
                sendStatusIconCircle,
                "rotation",
                new float[]{0.0F, 359.0F}
        ).setDuration(400);
        anim.setRepeatCount(Integer.MAX_VALUE);
        anim.setInterpolator(new LinearInterpolator());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onStatusClickListener != null) {
                    onStatusClickListener.onClick(message);
                }
            }
        });
    }

    /**
     * Takes SendStatusBar's listener type, so one callback object can serve both bars.
     */
    public void setOnStatusClickListener(SendStatusBar.OnStatusClickListener onStatusClickListener) {
        this.onStatusClickListener = onStatusClickListener;
    }

    /**
     * Built without a Looper argument, so it delivers messages on the Looper of the thread that
     * constructs this view.
     */
    private Handler delayUpdateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            eu.pelnemex.conversations.entities.Message message = null;
            // msg.obj holds the entity message handed to delayUpdate(); when it is null the bar is
            // hidden instead of shown again.
            if (msg != null) {
                message = (eu.pelnemex.conversations.entities.Message) msg.obj;
            }
            if (message != null) {
                show(message);
            } else {
                setVisibility(View.GONE);
                anim.cancel();
            }
            return false;
        }
    });


    public boolean showSending() {
        setVisibility(View.VISIBLE);
        sendStatusIconCircle.setVisibility(View.VISIBLE);
        sendStatusMask.setVisibility(View.INVISIBLE);
        sendStatusIconCircle.setImageResource(R.drawable.status_sending);
        sendStatusText.setText(R.string.sending);
        anim.start();
        return true;
    }

    /**
     * Removing first means a quick second call cancels the first: a just-upload show() followed
     * 300 ms later by a failed-status show() cancels the re-check, and only the hide fires, 1000
     * ms after the second call.
     */
    private void delayUpdate(final eu.pelnemex.conversations.entities.Message message) {
        delayUpdateHandler.removeMessages(DELAY_HANDLER_ID);
        android.os.Message msg = delayUpdateHandler.obtainMessage(DELAY_HANDLER_ID, message);
        delayUpdateHandler.sendMessageDelayed(msg, DELAY_UPDATE_TIME);
    }

    /**
     * Binds the message, may schedule a follow-up, applies the look and returns whether the bar is
     * visible now, even though the follow-up can still hide it later.
     */
    public boolean show(final eu.pelnemex.conversations.entities.Message message) {
        this.message = message;

        /**
         * 对于直传要做一些特殊处理：
         * 先显示发送成功的状态，1秒后再根据消息状态重新显示。
         */
        if (message.isJustUpload()) {
            // Runs show() again with the same object after one second, and if the message is still
            // just uploaded then, that call schedules yet another follow-up.
            delayUpdate(message);
            setVisibility(View.VISIBLE);
            sendStatusIconCircle.setVisibility(View.INVISIBLE);
            sendStatusMask.setVisibility(View.VISIBLE);
            sendStatusMask.setImageResource(R.drawable.status_send_ok);
            sendStatusText.setText(R.string.send_oking);
            anim.cancel();
        } else {
            // 其它状态在1秒后隐藏
            if(message.getStatus() != eu.pelnemex.conversations.entities.Message.STATUS_SEND){
                // For example, a STATUS_UNSEND message starts the spinner now and hides the bar
                // one second later unless a newer call replaces the follow-up; a STATUS_SEND
                // message schedules nothing and leaves any pending follow-up in place.
                delayUpdate(null);
            }

            // Maps statuses to looks the same way SendStatusBar does, but this bar has no photo
            // icon to toggle.
            switch (message.getStatus()) {
                case eu.pelnemex.conversations.entities.Message.STATUS_UNSEND:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.VISIBLE);
                    sendStatusMask.setVisibility(View.INVISIBLE);
                    sendStatusIconCircle.setImageResource(R.drawable.status_sending);
                    sendStatusText.setText(R.string.sending);
                    anim.start();
                    break;
                case eu.pelnemex.conversations.entities.Message.STATUS_SEND_FAILED:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.INVISIBLE);
                    sendStatusMask.setVisibility(View.VISIBLE);
                    sendStatusMask.setImageResource(R.drawable.status_fail_mask);
                    sendStatusText.setText(R.string.send_failed_and_retry);
                    anim.cancel();
                    break;
                case 11:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.INVISIBLE);
                    sendStatusMask.setVisibility(View.VISIBLE);
                    sendStatusMask.setImageResource(R.drawable.status_fail_mask);
                    sendStatusText.setText(R.string.message_unfriend_error);
                    anim.cancel();
                    break;
                case 12:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.INVISIBLE);
                    sendStatusMask.setVisibility(View.VISIBLE);
                    sendStatusMask.setImageResource(R.drawable.status_fail_mask);
                    sendStatusText.setText(R.string.message_blocking_error);
                    anim.cancel();
                    break;
                case 13:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.INVISIBLE);
                    sendStatusMask.setVisibility(View.VISIBLE);
                    sendStatusMask.setImageResource(R.drawable.status_fail_mask);
                    sendStatusText.setText(R.string.message_blocked_error);
                    anim.cancel();
                    break;
                // Statuses without a case hide the bar at once, and show() returns false.
                default:
                    setVisibility(View.GONE);
                    anim.cancel();
                    break;
            }
        }

        return getVisibility() == View.VISIBLE;
    }

    private SendStatusBar.OnStatusClickListener onStatusClickListener;

    /**
     * Declares the same single method as SendStatusBar.OnStatusClickListener but is a separate
     * type, so it cannot be passed to setOnStatusClickListener().
     */
    public interface OnStatusClickListener {
        void onClick(eu.pelnemex.conversations.entities.Message message);
    }
}
