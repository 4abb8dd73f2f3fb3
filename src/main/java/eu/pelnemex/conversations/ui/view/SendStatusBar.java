/*
 * Shows a message's send state as a small bar: a spinning ring while sending, a mask image with
 * text for a just-uploaded or failed message, and nothing for any other status. show() binds a
 * message and picks the look from isJustUpload() and getStatus(), while showSending() forces the
 * spinning look without binding anything. A just-uploaded message first gets the success look and
 * is checked again one second later through a posted callback. Tapping the bar hands the last
 * bound message to the registered listener.
 */
package eu.pelnemex.conversations.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Message;

/**
 * 发送状态栏
 */
public class SendStatusBar extends RelativeLayout {
    private SimpleDraweeView sendStatusIcon;
    private ImageView sendStatusIconCircle;
    private TextView sendStatusText;
    private ImageView sendStatusMask;


    /**
     * One rotation animator is shared by every state: each state either starts or cancels it, so
     * the ring keeps spinning only in the sending looks.
     */
    private ObjectAnimator anim;

    private Context context;

    private Message message;//当前绑定的Message对象

    public SendStatusBar(Context context) {
        super(context);
        initView(context);
    }

    public SendStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SendStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById lookups below resolve against them.
        LayoutInflater.from(getContext()).inflate(R.layout.send_status_bar, this);
        this.context = context;
        sendStatusIcon = (SimpleDraweeView) findViewById(R.id.status_icon);
        sendStatusIconCircle = (ImageView) findViewById(R.id.status_icon_circle);
        sendStatusText = (TextView) findViewById(R.id.send_status_text);
        sendStatusMask = (ImageView) findViewById(R.id.status_mask);

        // Turns the ring from 0 to 359 degrees in 400 ms, about 2.5 turns a second, and the linear
        // timing with the large repeat count keeps it spinning steadily until cancel().
        anim = ObjectAnimator.ofFloat(
                sendStatusIconCircle,
                "rotation",
                new float[]{0.0F, 359.0F}
        ).setDuration(400);
        anim.setRepeatCount(Integer.MAX_VALUE);
        anim.setInterpolator(new LinearInterpolator());

        // The tap passes the message field, which stays null until show() has run, so the listener
        // can receive null.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onStatusClickListener != null) {
                    onStatusClickListener.onClick(message);
                }
            }
        });
    }

    public void setOnStatusClickListener(OnStatusClickListener onStatusClickListener) {
        this.onStatusClickListener = onStatusClickListener;
    }

    public void initIcon(String url) {
        sendStatusIcon.setImageURI(url);
    }

    /**
     * Binds no message, so a later tap still reports whatever show() bound last; it also leaves
     * the photo icon's visibility as the last show() set it, and it always returns true.
     */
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
     * Binds the message, applies the look for its state and returns whether the bar ended up
     * visible, for example false for any status without a case below.
     */
    public boolean show(final Message message) {
        this.message = message;

        /**
         * 对于直传要做一些特殊处理：
         * 先显示发送成功的状态，1秒后再根据消息状态重新显示。
         */
        if (message.isJustUpload()) {
            // Each call posts its own callback. After 1000 ms, show() runs again with the same
            // object and reads its state at that time, unless the bar was bound to another
            // message meanwhile.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The comparison is by reference, so binding a different object for the same
                    // message also stops this check; if isJustUpload() is still true at that
                    // point, show() posts another callback and the check repeats every second
                    // until the flag clears.
                    if (SendStatusBar.this.message == message) {
                        show(message);
                    }

                }
            }, 1000);

            setVisibility(View.VISIBLE);
            sendStatusIconCircle.setVisibility(View.INVISIBLE);
            sendStatusMask.setVisibility(View.VISIBLE);
            sendStatusMask.setImageResource(R.drawable.status_send_ok);
            sendStatusIcon.setVisibility(View.INVISIBLE);
            sendStatusText.setText(R.string.send_oking);
            anim.cancel();
        } else {
            // The just-upload branch hides the photo icon, so it has to be shown again here before
            // a status look is chosen.
            sendStatusIcon.setVisibility(View.VISIBLE);
            // STATUS_SEND_FAILED and codes 11, 12 and 13 share the fail mask and differ only in
            // their text, while STATUS_UNSEND spins the ring the same way showSending() does.
            switch (message.getStatus()) {
                case Message.STATUS_SEND_FAILED:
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
                case Message.STATUS_UNSEND:
                    setVisibility(View.VISIBLE);
                    sendStatusIconCircle.setVisibility(View.VISIBLE);
                    sendStatusMask.setVisibility(View.INVISIBLE);
                    sendStatusIconCircle.setImageResource(R.drawable.status_sending);
                    sendStatusText.setText(R.string.sending);
                    anim.start();
                    break;
                // Any other status hides the bar and stops the spinner, so show() returns false.
                default:
                    setVisibility(View.GONE);
                    anim.cancel();
                    break;
            }
        }

        return getVisibility() == View.VISIBLE;
    }

    /**
     * Null until setOnStatusClickListener() runs, and the tap handler ignores taps while it is
     * null.
     */
    private OnStatusClickListener onStatusClickListener;

    /**
     * Callback that receives the bound message when the bar is tapped.
     */
    public interface OnStatusClickListener {
        void onClick(Message message);
    }
}
