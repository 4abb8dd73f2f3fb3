/*
 * Lays a custom title bar over each subclass screen by adding it, hidden, straight into the window
 * decor view the first time any setContentView variant runs. On every window focus change the bar
 * is shown below the status bar, and the content view gets top padding equal to the bar height
 * unless a subclass opts out. The resume and pause callbacks track visibility so that the loaded
 * listener fires only while the screen is in front.
 */
package eu.pelnemex.conversations.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.utils.DeviceUtils;

/**
 * 在activity中添加TitileBarView
 * 
 */
public class TitleBarActivity extends BaseActivity {

	protected CustomTitleBarView titleBar;
	protected boolean bellowTitleBar = true;
	protected boolean enableTitleBar = true;
	protected String title = "";
	/**
	 * Holds a color resource id, not a color value; it is resolved through getResources at layout
	 * time.
	 */
	private Integer backGroundColor = null;
	private TitleBarListener titleBarListener;
	private boolean activityShowing = false;

	public TitleBarActivity() {
		// Boolean.FALSE unboxes to false, so the print never runs; only the class reference
		// remains.
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	public void setTitleBarListener(TitleBarListener titleBarListener) {
		this.titleBarListener = titleBarListener;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// This goes through the override below, so the bar is created here; a subclass must call
		// setTitleBarEnabled(false) before super.onCreate for that to take effect.
		this.setContentView(R.layout.activity_main);
		activityShowing = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityShowing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityShowing = true;
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);
		initTitleBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTitleBar();

	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initTitleBar();
	}

	/**
	 * UI更新后处理事件
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFoucus) {
		super.onWindowFocusChanged(hasFoucus);
		// Runs on both focus gain and loss, so padding, margins and the listener callback are
		// reapplied each time.
		layoutBellowTitleBar();
	}

	public void setBellowTitleBar(boolean bellowTitleBar) {
		this.bellowTitleBar = bellowTitleBar;
	}

	/**
	 * 设置是否显示titlebar
	 */
	protected void setTitleBarEnabled(boolean enable) {
		this.enableTitleBar = enable;
	}

	public void setBackGroundColor(int colorResid) {
		this.backGroundColor = colorResid;
	}

	/**
	 * 添加statusBar padding
	 */
	public void layoutBellowTitleBar() {
		if (titleBar != null) {
			if (bellowTitleBar && enableTitleBar) {
				this.getContentView().getLayoutParams();
				// The padding is the bar height alone; the status bar offset is applied to the bar
				// itself below.
				getContentView().setPadding(0, titleBar.getDefaultHeight(), 0,
						0);
				if (backGroundColor != null) {
					getContentView().setBackgroundColor(
							getResources().getColor(backGroundColor));
				}
			}
			// 设置titlebar的位置
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleBar
					.getLayoutParams();
			// The cast relies on the params the decor view assigned when the bar was added.
			layoutParams.setMargins(0, DeviceUtils.getStatusBarHeight(this), 0,
					0);
			titleBar.setLayoutParams(layoutParams);
			titleBar.setVisibility(View.VISIBLE);
			if (titleBarListener != null && activityShowing) {
				titleBarListener.titleBarLoaded();
			}
		}
	}

	/**
	 * 添加TitleBar
	 */
	protected void initTitleBar() {
		// The null check keeps repeated setContentView calls from adding a second bar.
		if (enableTitleBar && titleBar == null) {
			titleBar = new CustomTitleBarView(this);
			titleBar.setVisibility(View.GONE);
			ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
			decorView.addView(titleBar);
		}
	}

	/**
	 * 返回contentView
	 */
	public ViewGroup getContentView() {
		return (ViewGroup) getWindow().getDecorView().findViewById(
				android.R.id.content);
	}

	/**
	 * 设置基础属性
	 */
	public void setTitleAttribute(String title, @Nullable Integer leftResId,
			@Nullable Integer rightResId) {
		// Before the bar exists the call is ignored, and the title field is left unchanged too.
		if (titleBar != null) {
			this.title = title;
			titleBar.setTitleSTR(title);
			if (leftResId != null) {
				titleBar.setLeftIcon(leftResId);
			}
			if (rightResId != null) {
				titleBar.setRightIcon(rightResId);
			}
		}
	}

	public CustomTitleBarView getTitleBar() {
		return titleBar;
	}

	/**
	 * 外部添加视图到中间
	 */
	public void setCustomCeterView(View param) {
		// The bar must already exist, that is, setContentView must have run with the bar enabled.
		titleBar.getCenterContainer().addView(param);
	}

	/**
	 * titlebar装载后的监听
	 * 
	 */
	public interface TitleBarListener {

		void titleBarLoaded();
	}
}
