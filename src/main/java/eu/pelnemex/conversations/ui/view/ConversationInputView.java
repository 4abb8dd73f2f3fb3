/*
 * Holds the chat input bar: it inflates the input layout, keeps references to its widgets, and
 * switches between a text field and a voice button and between a send button and a button for a
 * collapsible panel. The mode lives in string tags: changeModeButton's tag records which input is
 * showing, and mSendButton's tag records whether it sends or opens more. The panel is shown or
 * hidden by setting its height to 400 or 0 pixels, and opening it hides the soft keyboard. A
 * single click listener is spread across the child views, so the caller tells the sources apart by
 * view id or tag.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.ui.EditMessage;
import eu.pelnemex.conversations.utils.DeviceUtils;

public class ConversationInputView extends RelativeLayout {
    /**
     * SEND and MORE are the two tags mSendButton carries, so a shared click listener can tell a
     * send tap from a tap that asks for the panel.
     */
    public static final String SEND = "SEND";
    public static final String MORE = "MORE";

    /**
     * Tag values for changeModeButton: once changeContentInputView has run, TO_MODE_TEXT marks
     * that the text field is showing and TO_MODE_VOICE marks that the voice button is showing.
     */
    public static final String TO_MODE_VOICE = "TO_MODE_VOICE";
    public static final String TO_MODE_TEXT = "TO_MODE_TEXT";

    public ImageButton voiceButton;
    public ImageButton changeModeButton;
    public EditMessage mEditMessage;
    public Button mSendButton;
    public RelativeLayout inputMoreView;

    private LinearLayout container1;
    private LinearLayout container2;
    private LinearLayout container3;

    private ImageButton imageButton;
    private ImageButton cameraButton;
    private ImageButton videoButton;

    private static final String TAG = "ConversationInputView";

    public ConversationInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ConversationInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ConversationInputView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        // Inflating with this view as root attaches the layout's children directly, so every
        // findViewById below searches that inflated tree.
        LayoutInflater.from(getContext()).inflate(R.layout.conversation_input, this);
        inputMoreView = (RelativeLayout) findViewById(R.id.input_more);
        setInputMoreViewVisibility(false);
        voiceButton = (ImageButton) this.findViewById(R.id.voice_input);
        mEditMessage = (EditMessage) this.findViewById(R.id.textinput);
        changeModeButton = (ImageButton) this.findViewById(R.id.button_change_mode);
        // The tag must be set before changeContentInputView runs, because that method calls equals
        // on it; starting from TO_MODE_VOICE makes the first call open in text mode.
        changeModeButton.setTag(TO_MODE_VOICE);
        mSendButton = (Button) this.findViewById(R.id.textSendButton);

        // Returning false lets EditMessage still handle the touch (focus, cursor, keyboard), while
        // the press first collapses the panel.
        mEditMessage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        setInputMoreViewVisibility(false);
                        break;
                    }
                }
                return false;
            }
        });

        mEditMessage.setKeyboardListener(new EditMessage.KeyboardListener() {
            @Override
            public void onTypingStarted() {

            }

            @Override
            public void onTypingStopped() {

            }

            @Override
            public void onTextDeleted() {

            }

            @Override
            public void onTextChanged() {
                // Empty text turns the button into the panel trigger, with no label and the "more"
                // background. Any text turns it back into a labelled send button.
                if (mEditMessage.getText().toString().equals("")) {
                    mSendButton.setTag(MORE);
                    mSendButton.setText("");
                    mSendButton.setBackgroundResource(R.drawable.conversation_input_more);
                } else {
                    mSendButton.setTag(SEND);
                    mSendButton.setText(R.string.send);
                    mSendButton.setBackgroundResource(R.drawable.send_message_button_state);
                }
            }

            @Override
            public boolean onEnterPressed() {
                return false;
            }

            @Override
            public boolean onTabPressed(boolean repeated) {
                return false;
            }
        });

        // Because the tag was seeded with TO_MODE_VOICE, this call takes the else branch: the text
        // field becomes visible and the voice button is hidden.
        changeContentInputView();

        container1 = (LinearLayout) findViewById(R.id.container_first);
        container2 = (LinearLayout) findViewById(R.id.container_second);
        container3 = (LinearLayout) findViewById(R.id.container_third);

        LayoutParams lp1 = (LayoutParams) container1.getLayoutParams();
        LayoutParams lp3 = (LayoutParams) container3.getLayoutParams();

        int screenW = DeviceUtils.getScreenWidth(getContext());
        // This splits the spare width into four equal gaps around three containers as wide as
        // container1. For example, a 1080 px screen with 300 px containers gives (1080 - 900) / 4
        // = 45 px. It needs lp1.width to be a fixed pixel width, not a match or wrap constant.
        int padding = (screenW - lp1.width * 3) / 4;
        int top = lp1.topMargin;

        // Only the outer containers get the side gap; the middle container keeps its own layout
        // params.
        lp1.setMargins(padding, top, 0, 0);
        lp3.setMargins(0, top, padding, 0);
        container1.setLayoutParams(lp1);
        container3.setLayoutParams(lp3);

        imageButton = (ImageButton) this.findViewById(R.id.send_image);
        cameraButton = (ImageButton) this.findViewById(R.id.take_photo);
        videoButton = (ImageButton) this.findViewById(R.id.send_video);
    }

    /**
     * Instead of registering on this layout, the listener goes to six child views, so taps on the
     * bare layout are not reported.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {

        mEditMessage.setOnClickListener(onClickListener);
        changeModeButton.setOnClickListener(onClickListener);
        mSendButton.setOnClickListener(onClickListener);

        imageButton.setOnClickListener(onClickListener);
        cameraButton.setOnClickListener(onClickListener);
        videoButton.setOnClickListener(onClickListener);
    }

    /**
     * Any exception from ActivityUtil is logged and swallowed, so the mode switch and the panel
     * toggle never fail because of the keyboard.
     */
    public void hideSoftKeyboard() {
        try {
            ActivityUtil.hideSoftKeyboard(getContext());
        } catch (Exception e) {
            Log.e(TAG, "hide softKeyBoard fail", e);
        }
    }

    public void setInputMoreViewVisibility(boolean hasMore) {
        // The tag stores the boolean open state, so other code can read whether the panel is
        // showing.
        inputMoreView.setTag(hasMore);
        if (inputMoreView != null) {
            ViewGroup.LayoutParams mmp = inputMoreView.getLayoutParams();
            if (hasMore) {
                // 400 is raw pixels, not dp, so the panel's physical height changes with screen
                // density.
                mmp.height = 400;
                try {
                    hideSoftKeyboard();
                } catch (Exception err) {
                    Log.e(TAG, err.getMessage(), err);
                }
            } else {
                mmp.height = 0;
            }
            inputMoreView.setLayoutParams(mmp);
        }
    }

    public void changeContentInputView() {
        // Each call flips the mode: the text branch shows the field and sets the voice icon, and
        // the voice branch hides the field and sets the keyboard icon. The icon always shows the
        // mode the next tap leads to.
        if (changeModeButton.getTag().equals(TO_MODE_TEXT)) {
            //转到语音模式
            mEditMessage.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            changeModeButton.setTag(TO_MODE_VOICE);
            changeModeButton.setBackgroundResource(R.drawable.mode_keyboard);
            // Leaving text mode hides the keyboard; the text branch does not reopen it, so the
            // user must tap the field again.
            hideSoftKeyboard();
        } else {
            mEditMessage.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
            changeModeButton.setTag(TO_MODE_TEXT);
            changeModeButton.setBackgroundResource(R.drawable.mode_voice);
        }
    }
}
