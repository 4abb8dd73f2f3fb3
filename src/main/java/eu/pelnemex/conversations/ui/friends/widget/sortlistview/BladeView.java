/*
 * A vertical index strip that draws a list of letters and reports the touched one.
 * refreshBladeView stores the letters and redraws; onDraw splits the height into equal slots, one
 * letter each, and highlights the chosen one. dispatchTouchEvent maps the finger's y to a slot;
 * each time the slot changes, it notifies the OnItemClickListener and shows a centred popup with
 * that letter. Lifting the finger clears the highlight, the shaded background and the popup, and
 * the choose and showBkg fields carry this touch state over to drawing.
 */
package eu.pelnemex.conversations.ui.friends.widget.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

import java.util.List;

/*
*
*  右边滑动栏,contact选择选择器
* 
*/
public class BladeView extends View {

    /**
     * 实现字母索引功能的接口
     */
    public interface OnItemClickListener {
        public void onItemClick(String s);
    }

    private OnItemClickListener mOnItemClickListener;

    /**
     * Created lazily on the first showPopup and reused afterwards; mPopupText is its content.
     */
    private PopupWindow mPopupWindow;
    private TextView mPopupText;

    String[] letters;

    /**
     * Index of the highlighted letter, or -1 when none; reset to -1 on ACTION_UP.
     */
    int choose = -1;
    Paint paint = new Paint();
    boolean showBkg = false;

    public BladeView(Context context) {
        super(context);

    }

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BladeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * The list is copied into a new array, so later changes to it are not seen until the next
     * call.
     */
    public void refreshBladeView(List<String> lstSortKey) {
        letters = lstSortKey.toArray(new String[lstSortKey.size()]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is painted before the empty check, so the touch shading shows even with
        // no letters.
        if (showBkg) {
            canvas.drawColor(getResources().getColor(R.color.background_search));
        } else {
            canvas.drawColor(getResources().getColor(R.color.transparent));
        }
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        if (letters == null || letters.length <= 0) {
            return;
        }
        // Integer division: a 530px view with 26 letters gives 20px slots and leaves 10px unused
        // at the bottom.
        int eachHeight = viewHeight / letters.length;
        for (int i = 0; i < letters.length; i++) {
            // Colour, size and anti-aliasing are set on every pass because paint.reset() at the
            // end of the loop clears them.
            paint.setColor(getResources().getColor(R.color.primary_text));
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.ten));
            paint.setAntiAlias(true);// 设置锯齿
            // 选中项的颜色
            if (i == choose) {
                paint.setColor(getResources().getColor(R.color.bright_blue));
            }
            float xPos = viewWidth / 2 - paint.measureText(letters[i]) / 2;
            // y is the text baseline at the slot's middle: with 20px slots, letter 3 is drawn at
            // 70.
            float yPos = eachHeight * i + eachHeight / 2;
            canvas.drawText(letters[i], xPos, yPos, paint);
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        // Maps the touch to a slot by proportion. y=105 on a 520px view with 26 letters gives
        // 5.25, truncated to 5. Touches above or below the view give out-of-range indexes, which
        // the range checks below skip. Before refreshBladeView there are no letters and no slot.
        final int selectIndex = letters == null ? -1 : (int) (y / getHeight() * letters.length);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                showBkg = true;
                // Only a change of slot fires, so moving within one letter does not repeat the
                // callback. With no letters both selectIndex and choose are -1, so the
                // letters.length check below is never reached.
                if (oldChoose != selectIndex) {
                    if (selectIndex >= 0 && selectIndex < letters.length) {
                        performItemClicked(selectIndex);
                        choose = selectIndex;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (oldChoose != selectIndex) {
                    if (selectIndex >= 0 && selectIndex < letters.length) {
                        performItemClicked(selectIndex);
                        choose = selectIndex;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                showBkg = false;
                choose = -1;
                dismissPopup();
                invalidate();
                break;
        }
        return true;
    }

    private void showPopup(int item) {
        // The popup view is sized from the eighty dimension and built once; later calls only
        // change its text.
        if (mPopupWindow == null) {
            int windowSize = getResources().getDimensionPixelSize(R.dimen.eighty);
            mPopupText = new TextView(getContext());
            mPopupText.setWidth(windowSize);
            mPopupText.setHeight(windowSize);
            mPopupText.setBackgroundColor(Color.GRAY);
            mPopupText.setPadding(0, -20, 0, 0);
            mPopupText.setTextColor(Color.WHITE);
            mPopupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.twenty));
            mPopupText.setGravity(Gravity.CENTER);

            mPopupWindow = new PopupWindow(mPopupText, windowSize, windowSize);
        }

        final String text = letters[item];
        mPopupText.setText(text);
        // An open popup is refreshed in place instead of being shown a second time.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.update();
        } else {
            mPopupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    private void dismissPopup() {
        // the popup is only created once an item was clicked
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The popup follows the callback, so neither the callback nor the popup happens while no
     * listener is set.
     */
    private void performItemClicked(int item) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(letters[item]);
            showPopup(item);
        }
    }
}
