/*
 * Hosts a ConversationInputView in a bare Robolectric Activity and checks the input bar. The send
 * button's tag and label follow whether the text field has text. The more panel opens at 400 px
 * and collapses when the field is touched, the mode toggle swaps the text field and the voice
 * button, and clicks on six child views reach one listener. host runs before the test, so the view
 * is always freshly attached.
 */
package eu.pelnemex.conversations.ui.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.pelnemex.conversations.R;

import static org.junit.Assert.assertEquals;

/** Job 19: the input bar (ConversationInputView with EditMessage) as a layout hosting it gets it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationInputViewTest {
    private Activity activity;
    private ConversationInputView input;

    @Before
    public void host() {
        // setup() carries the activity through its create-to-resume lifecycle, so the view is
        // attached to a live window before anything is checked.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        input = new ConversationInputView(activity);
        activity.setContentView(input);
    }

    @Test
    public void textTogglesSendAndMoreTheModeTogglesAndButtonsReachTheListener() {
        // The tag must flip to SEND on "hello" and back to MORE with an empty label on "", so the
        // switch reacts to every text change, not only the first.
        assertEquals(ConversationInputView.MORE, input.mSendButton.getTag());
        input.mEditMessage.setText("hello");
        assertEquals(ConversationInputView.SEND, input.mSendButton.getTag());
        assertEquals(activity.getString(R.string.send), input.mSendButton.getText().toString());
        input.mEditMessage.setText("");
        assertEquals(ConversationInputView.MORE, input.mSendButton.getTag());
        assertEquals("", input.mSendButton.getText().toString());

        // the "more" panel opens 400 px tall; touching the text field closes it
        input.setInputMoreViewVisibility(true);
        assertEquals(400, input.inputMoreView.getLayoutParams().height);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1) is dispatched, and the height is read straight after with
        // no wait.
        input.mEditMessage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, input.inputMoreView.getLayoutParams().height);

        // voice mode hides the text field, and back
        input.changeContentInputView();
        assertEquals(View.GONE, input.mEditMessage.getVisibility());
        assertEquals(View.VISIBLE, input.voiceButton.getVisibility());
        // A second call must restore text mode, so the call toggles rather than forcing voice
        // mode.
        input.changeContentInputView();
        assertEquals(View.VISIBLE, input.mEditMessage.getVisibility());
        assertEquals(View.GONE, input.voiceButton.getVisibility());

        List<Integer> clicked = new ArrayList<>();
        // Ids are recorded in call order; list equality shows each of the six views forwards
        // exactly one click, in the order clicked.
        input.setOnClickListener(v -> clicked.add(v.getId()));
        List<Integer> ids = Arrays.asList(R.id.textinput, R.id.button_change_mode, R.id.textSendButton, R.id.send_image,
                R.id.take_photo, R.id.send_video);
        for (int id : ids) {
            input.findViewById(id).performClick();
        }
        assertEquals(ids, clicked);
    }
}
