/*
 * Provides a reusable title bar with left and right icon containers, a centre title, optional left
 * text, an unread-count badge and a slot for a custom centre view. Clicks on the two side
 * containers reach this view's onClick, which sends them to a BtnClickListener based on the
 * container id. Hidden side buttons use INVISIBLE, so they keep their space in the layout. The
 * background setters are overridden to paint an inner background view instead of this layout.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.utils.DeviceUtils;

/**
 * 标题栏
 */
public class CustomTitleBarView extends RelativeLayout implements View.OnClickListener {

    private ImageView leftIcon;//左侧图标
    private TextView titleTextView;//中间标题
    private ImageView rightIcon;//右侧图标
    /**
     * This stays null until setTitleBarClickListener is called; while it is null, taps on the side
     * containers are ignored.
     */
    private BtnClickListener listener;
    private RelativeLayout leftContainer;
    private RelativeLayout rightContainer;
    private TextView unreadCountView;
    private TextView leftText;
    private RelativeLayout centerContainer;
    private RelativeLayout background;

    public CustomTitleBarView(Context context) {
        super(context);
        init(context);
    }

    public CustomTitleBarView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CustomTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.custom_titlebar, this);
        leftIcon = (ImageView) findViewById(R.id.lefttv);
        rightIcon = (ImageView) findViewById(R.id.righttv);
        titleTextView = (TextView) findViewById(R.id.middletv);
        leftContainer = (RelativeLayout) findViewById(R.id.leftrl);
        rightContainer = (RelativeLayout) findViewById(R.id.rightrl);
        unreadCountView = (TextView) findViewById(R.id.unread_count);
        leftText = (TextView) findViewById(R.id.left_text);
        centerContainer = (RelativeLayout) findViewById(R.id.center_container);

        // Listeners go on the containers rather than the icons, so the whole container area is
        // tappable, and onClick matches on the container ids.
        leftContainer.setOnClickListener(this);
        rightContainer.setOnClickListener(this);
        // This inner view is what the overridden setBackgroundColor and setBackgroundResource
        // paint.
        background = (RelativeLayout) findViewById(R.id.background);
    }

    /**
     * The color is a packed ARGB int, not a resource id.
     */
    public void showLeftText(String text, int color) {
        leftText.setText(text);
        leftText.setTextColor(color);
        leftText.setVisibility(VISIBLE);
    }

    public TextView getLeftText() {
        return leftText;
    }

    public void hideLeftText() {
        leftText.setVisibility(GONE);
    }

    /**
     * Children are added without clearing the container, so repeated calls stack several views in
     * the centre.
     */
    public void setCenterView(View child) {
        centerContainer.addView(child);
    }

    public void setUnreadCount(int unreadCount) {
        // Only positive counts show the badge; for example 5 shows "5", while 0 or any negative
        // value hides it.
        if (unreadCount > 0) {
            unreadCountView.setVisibility(VISIBLE);
            unreadCountView.setText("" + unreadCount);
        } else {
            hideUnreadCount();
        }
    }

    public void hideUnreadCount() {
        unreadCountView.setVisibility(GONE);
    }

    public void setTitleBarClickListener(BtnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Views other than the two containers fall through the switch and trigger nothing.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.leftrl:
                    listener.titleBarLeftClick();
                    break;
                case R.id.rightrl:
                    listener.titleBarRightClick();
                    break;
            }
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the hidden container's layout space.
     */
    public void setLeftBtnVisable(boolean isFlag) {
        if (isFlag) {
            leftContainer.setVisibility(VISIBLE);
        } else {
            leftContainer.setVisibility(INVISIBLE);
        }
    }

    public void setRightBtnVisable(boolean isFlag) {
        if (isFlag) {
            rightContainer.setVisibility(VISIBLE);
        } else {
            rightContainer.setVisibility(INVISIBLE);
        }
    }

    /**
     * The boxed id lets null mean "no icon": null hides the container and leaves the previous
     * image in place.
     */
    public void setLeftIcon(Integer drawableId) {
        if (drawableId != null) {
            leftIcon.setImageResource(drawableId);
            setLeftBtnVisable(true);
        } else {
            setLeftBtnVisable(false);
        }
    }

    /**
     * The alpha variant always makes the container visible. The alpha applies to the ImageView,
     * from 0 (transparent) to 1 (opaque).
     */
    public void setLeftIcon(int drawableId, float alpha) {
        setLeftBtnVisable(true);
        leftIcon.setImageResource(drawableId);
        leftIcon.setAlpha(alpha);
    }

    public void setRightIcon(Integer drawableId) {
        if (drawableId != null) {
            rightIcon.setImageResource(drawableId);
            setRightBtnVisable(true);
        } else {
            setRightBtnVisable(false);
        }
    }

    public void setRightIcon(int drawableId, float alpha) {
        setRightBtnVisable(true);
        rightIcon.setImageResource(drawableId);
        rightIcon.setAlpha(alpha);
    }

    public void setTitleSTR(String string) {
        titleTextView.setText(string);
    }

    public void setTitleSTR(int stringId) {
        titleTextView.setText(stringId);
    }

    /**
     * 默认高度
     */
    public int getDefaultHeight() {
        // 43 dp converted to pixels by DeviceUtils.dp2px, for callers that size content below the
        // bar.
        return DeviceUtils.dp2px(getContext(), 43.0f);
    }

    /**
     * This scales by the given context's display density, and adding 0.5 before the int cast
     * rounds to the nearest pixel. For example, density 1.5 and 43 dp give 64.5 + 0.5 = 65.0, so
     * the result is 65.
     */
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    public BtnClickListener getListener() {
        return listener;
    }

    public RelativeLayout getLeftContainer() {
        return leftContainer;
    }

    public RelativeLayout getRightContainer() {
        return rightContainer;
    }

    public TextView getUnreadCountView() {
        return unreadCountView;
    }

    public RelativeLayout getCenterContainer() {
        return centerContainer;
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int color) {
        background.setBackgroundResource(color);
    }

    /**
     * Callbacks invoked from onClick, one for the left container and one for the right.
     */
    public interface BtnClickListener {
        void titleBarLeftClick();

        void titleBarRightClick();
    }
}
