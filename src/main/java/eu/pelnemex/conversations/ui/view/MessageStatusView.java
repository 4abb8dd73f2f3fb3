/*
 * Status badge for a message that shows either a spinning loading icon or a fixed icon, plus a
 * text line, chosen by setStatus from a status code. One ObjectAnimator spins the loading image.
 * Showing an icon, hiding or resetting cancels it, so only the loading state keeps it running.
 * reset clears the icon and hides the whole view.
 */
package eu.pelnemex.conversations.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Message;

public class MessageStatusView extends RelativeLayout {
    private static final String TAG = "MessageStatusView";
    private ObjectAnimator anim;
    private ImageView statusImageView;
    private ImageView animateImageView;
    private TextView statusTextView;
    private Context context;
    public int currentStatus;

    public MessageStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MessageStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MessageStatusView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.message_status_view, this);
        statusImageView = (ImageView) findViewById(R.id.status_image_view);
        animateImageView = (ImageView) findViewById(R.id.animate_image_view);
        statusTextView = (TextView) findViewById(R.id.status_text);

        animateImageView.setImageResource(R.drawable.message_status_video_loading);
        // initAnimate must come before reset, since reset calls hide, which cancels anim.
        initAnimate();
        reset();
    }

    private void initAnimate() {
        // Rotates from 0 to 359 degrees every 400 ms with a linear interpolator and
        // Integer.MAX_VALUE repeats, which reads as a continuous spin.
        anim = ObjectAnimator
                .ofFloat(animateImageView, "rotation", 0f, 359)
                .setDuration(400);
        anim.setRepeatCount(Integer.MAX_VALUE);
        anim.setInterpolator(new LinearInterpolator());
    }

    /**
     * The text is left to the caller; this only swaps the images, makes the badge visible and
     * starts the spin.
     */
    public void setLoadingAnimate() {
        show();
        animateImageView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the status icon's space in the layout while the spinner
        // shows.
        statusImageView.setVisibility(INVISIBLE);
        anim.start();
    }

    public void setImage(int res) {
        show();
        statusImageView.setImageResource(res);
        statusImageView.setVisibility(VISIBLE);
        animateImageView.setVisibility(INVISIBLE);
        anim.cancel();
    }

    public void reset() {
        // Clears the icon but leaves the text; the hidden view shows neither until show is called.
        statusImageView.setImageDrawable(null);
        hide();
    }

    public void hide() {
        this.setVisibility(GONE);
        anim.cancel();
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    public void setStatus(int status) {
        // Message constants and literal codes share one switch, so the compiler guarantees no
        // constant equals a literal label here. Codes with the same icon and text can share an
        // outcome; for example, -3 and STATUS_SEND_FAILED end the same way.
        switch (status) {
            case Message.STATUS_QUEUED: //排队发送
            case Message.STATUS_UNSEND://发送中
                setLoadingAnimate();
                statusTextView.setText(getContext().getString(R.string.sending));
                break;
            case -1: //接收中
            case Message.STATUS_WAITING:
                setLoadingAnimate();
                statusTextView.setText(getContext().getString(R.string.status_loading));
                break;
            case -3:
                setImage(R.drawable.message_status_video_failed);
                statusTextView.setText(getContext().getString(R.string.message_send_failed_and_retry));
                break;
            case -5:
                setImage(R.drawable.message_status_expired);
                statusTextView.setText(getContext().getString(R.string.message_video_expired));
                break;
            case -4:
                setImage(R.drawable.message_status_expired);
                statusTextView.setText(getContext().getString(R.string.message_video_not_found));
                break;
            case Message.STATUS_SEND_FAILED:
                setImage(R.drawable.message_status_video_failed);
                statusTextView.setText(getContext().getString(R.string.message_send_failed_and_retry));
                break;
            // STATUS_SEND and every unmatched code both clear and hide the badge.
            case Message.STATUS_SEND:
                reset();
                break;
            case 10:
                setImage(R.drawable.message_status_send_ok);
                statusTextView.setText(getContext().getString(R.string.send_oking));
                break;
            case 11:  //不是好友
                setImage(R.drawable.message_status_video_failed);
                statusTextView.setText(getContext().getString(R.string.message_unfriend_error));
                break;
            case 12:
                //对方拉黑
                setImage(R.drawable.message_status_video_failed);
                statusTextView.setText(getContext().getString(R.string.message_blocking_error));
                break;
            case 13:
                setImage(R.drawable.message_status_video_failed);
                statusTextView.setText(getContext().getString(R.string.message_blocked_error));
                break;
            default:
                reset();
        }
        // Recorded after the switch for every code, including ones that only reset the view.
        currentStatus = status;
    }

}
