/*
 * Extends EditText so it behaves normally while hasKeyboard is true, and treats touches as
 * vertical drags of its own Y position when hasKeyboard is false. Drags go through move, which
 * clamps the position and adds the applied offset to sumY. moveToOriginal returns the view to a
 * stored resting position, and moveToEnd places it at that resting position plus sumY.
 * setKeyboardHeight and height changes shift the resting position. Every Y change goes through the
 * overridden setY, which does nothing when draggable is false.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valrera.cameratookit.utils.DeviceUtil;

public class DraggableEditTextView extends EditText {
    private static final String TAG = "DraggableEditTextView";


    /**
     * STATE_TOUCH_START marks an active gesture, so startDragPosition is captured only on the
     * first ACTION_DOWN of a gesture.
     */
    private static final int STATE_TOUCH_START = 0;
    private static final int STATE_TOUCH_END = 2;


    private int deltaY;
    /**
     * The running total of vertical offset actually applied by move; moveToEnd adds it to
     * originalPosition.
     */
    private int sumY = 0;
    private int startY = 0;

    /**
     * The -1 means "not yet captured"; moveToOriginal records the current Y here when the value is
     * not positive.
     */
    private float originalPosition = -1;
    private float startDragPosition = -1;
    private float endPosition = -1;
    private boolean hasMoved = false;

    private int keyboardHeight = 0;

    private boolean draggable = true;
    private int state = STATE_TOUCH_END;

    /**
     * When true, touches edit text as usual; when false, touches drag the view and long-press,
     * selection and context-menu actions are turned off.
     */
    public boolean hasKeyboard = true;

    private int originalHeight = 0;


    private boolean editable = true;

    public DraggableEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DraggableEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableEditTextView(Context context) {
        super(context);
    }


    public void setDraggable(boolean isDraggable) {
        draggable = isDraggable;
    }

    /**
     * All five flags are set together so a frozen field takes no focus, shows no cursor and
     * ignores clicks.
     */
    public void setEditableFrozen(boolean forzenFlag) {
        editable = !forzenFlag;
        setEnabled(editable);
        setFocusable(editable);
        setCursorVisible(editable);
        setFocusableInTouchMode(editable);
        setClickable(editable);
    }

    public boolean getDraggable() {
        return draggable;
    }

    private void move(int y) {

        // The target is kept between 0 and DeviceUtil.getScreenWidth minus the view height. y is
        // reduced by the clamped amount, so sumY gains only the movement applied. For example, Y
        // 50 with y -80 gives target -30, which becomes 0 with y = -50.
        float targetY = getY() + y;
        if (targetY < 0) {
            y = (int) (y - targetY);
            targetY = 0;
        } else if (targetY > DeviceUtil.getScreenWidth(getContext()) - getHeight()) {
            y = (int) (y + (DeviceUtil.getScreenWidth(getContext()) - getHeight() - targetY));

            targetY = DeviceUtil.getScreenWidth(getContext()) - getHeight();
        }
        setY(targetY);
        sumY += y;
        hasMoved = true;
    }

    @Override
    public void setY(float y) {
        // When dragging is off, every Y change is dropped, including those from move,
        // moveToOriginal and moveToEnd.
        if (draggable) {
            super.setY(y);
        }
    }

    public void setKeyboardHeight(int keyboardHeight) {
        // The resting position moves by the change in keyboard height. For example, going from 0
        // to 600 moves originalPosition up by 600, say from 1500 to 900.
        if (keyboardHeight != this.keyboardHeight) {
            originalPosition += this.keyboardHeight - keyboardHeight;
        }
        this.keyboardHeight = keyboardHeight;
    }


    public void moveToOriginal() {
        // The first call records the height. Later height changes shift originalPosition by the
        // difference, so the bottom edge stays put; for example, 100 to 160 moves it up by 60.
        if (originalHeight == 0) {
            originalHeight = getHeight();
        } else if (originalHeight != getHeight()) {
            originalPosition += originalHeight - getHeight();
            originalHeight = getHeight();
        }
        // A non-positive originalPosition (the -1 initial value) means none is known yet, so the
        // current Y is adopted instead of moving.
        if (originalPosition > 0) {
            setY(originalPosition);
        } else {
            originalPosition = getY();
        }
        // This resets the text's internal scroll, which is separate from the view's Y position.
        scrollTo(0, 0);

    }

    public void moveToEnd() {
        float targetY;
        // Nothing happens until move has run at least once; the target is the resting position
        // plus the total drag, clamped the same way as in move.
        if (hasMoved) {
            targetY = originalPosition + sumY;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > DeviceUtil.getScreenWidth(getContext()) - getHeight()) {
                targetY = DeviceUtil.getScreenWidth(getContext()) - getHeight();
            }
            setY(targetY);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Without a keyboard, context-menu actions such as cut and paste are refused by returning
        // false.
        if (!hasKeyboard) {
            return false;
        } else {
            return super.onTextContextMenuItem(id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;
        // Long-click and selection are re-synced with hasKeyboard on every touch, because
        // hasKeyboard is a public field that can change at any time.
        if (!hasKeyboard) {
            setLongClickable(false);
            setTextIsSelectable(false);
        } else {
            setLongClickable(true);
            setTextIsSelectable(true);
        }
        // When editing is frozen, the event is neither passed to super nor consumed, so false is
        // returned.
        if (editable) {
            setEditableFrozen(false);
            if (hasKeyboard) {
                flag = super.onTouchEvent(event);
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press still reaches EditText so it can take focus and place the
                        // cursor. Coordinates are relative to the view, so startY is where the
                        // finger touched inside it.
                        super.onTouchEvent(event);
                        if (x >= 0 && y >= 0) {
                            startY = y;
                            if (state == STATE_TOUCH_END) {
                                state = STATE_TOUCH_START;
                                startDragPosition = getY();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // startY is never updated during the drag. Because the view moves with the
                        // finger, the finger's view-relative y drifts back toward startY, so each
                        // MOVE applies only the new offset.
                        deltaY = y - startY;
                        Log.e("==drag==", "dy:" + deltaY);
                        move(deltaY);
                        break;
                    case MotionEvent.ACTION_UP:
                        state = STATE_TOUCH_END;
                        Log.e("==drag==", "up start y:" + startY + ", end y :" + y);
                        // A total movement under 10 px counts as a tap and is passed to EditText.
                        // A longer drag hides the cursor and drops focus instead.
                        if (Math.abs(getY() - startDragPosition) < 10) {
                            super.onTouchEvent(event);
                        } else {
                            setCursorVisible(false);
                            clearFocus();
                        }
                        break;
                    default:
                        // Cancel and other actions end the gesture, so the next ACTION_DOWN
                        // captures a fresh startDragPosition.
                        state = STATE_TOUCH_END;
                }
                // In drag mode every event is consumed, so parents and click listeners do not
                // receive it.
                flag = true;
            }
        }
        return flag;
    }
}
