/*
 * Watches key presses and text changes on an EditText and turns them into events for a single
 * KeyboardListener. Typing state is a flag plus a delayed runnable on a Handler: each non-empty
 * change restarts a three-second timer, and if no newer change comes before it fires, the listener
 * gets onTypingStopped. Emptying the field ends typing at once with onTextDeleted. Enter without
 * Shift and Tab go to the listener first, and the key is consumed only when the listener returns
 * true.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Message text field that reports typing, deletion and Enter/Tab presses to a KeyboardListener.
 */
public class EditMessage extends EditText {

    private static final long TYPING_PAUSE_MS = 3000;

    private KeyboardListener keyboardListener;
    private Handler typingHandler;
    private boolean typing = false;
    private boolean lastKeyWasTab = false;
    private final Runnable typingStopped = new Runnable() {
        @Override
        public void run() {
            // Checking the flag means a stop is reported at most once per typing run.
            if (typing && keyboardListener != null) {
                typing = false;
                keyboardListener.onTypingStopped();
            }
        }
    };

    public EditMessage(Context context) {
        super(context);
    }

    public EditMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyboardListener != null) {
            // Shift+Enter skips the listener and falls through to the normal EditText handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()) {
                lastKeyWasTab = false;
                if (keyboardListener.onEnterPressed()) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                // A Tab right after a Tab is reported as repeated: Tab, Tab gives false, then
                // true; any other key resets the flag.
                boolean repeated = lastKeyWasTab;
                lastKeyWasTab = true;
                if (keyboardListener.onTabPressed(repeated)) {
                    return true;
                }
            } else {
                lastKeyWasTab = false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the EditText constructor, before any listener can be set.
        if (keyboardListener == null) {
            return;
        }
        if (typingHandler == null) {
            // Created lazily on the first change after a listener is set, on the thread delivering
            // text changes, so the stop runnable runs on that thread too.
            typingHandler = new Handler();
        }
        // Each change cancels the pending stop, so only the last change in a burst starts the
        // three-second wait.
        typingHandler.removeCallbacks(typingStopped);
        if (text.length() == 0) {
            typing = false;
            keyboardListener.onTextDeleted();
        } else {
            if (!typing) {
                typing = true;
                keyboardListener.onTypingStarted();
            }
            typingHandler.postDelayed(typingStopped, TYPING_PAUSE_MS);
        }
        // Reported on every change, after any typing or deletion event.
        keyboardListener.onTextChanged();
    }

    public interface KeyboardListener {
        void onTypingStarted();

        void onTypingStopped();

        void onTextDeleted();

        void onTextChanged();

        boolean onEnterPressed();

        boolean onTabPressed(boolean repeated);
    }
}
