/*
 * Base for the app's screens. Each instance registers itself with ConversationApplication on
 * create and unregisters on destroy under the same key. It reports resume, pause and every
 * dispatched touch to Bugtags. The permission feedback hooks do nothing here, so subclasses
 * override the ones they need.
 */
package eu.pelnemex.conversations.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;
import com.karumi.dexter.PermissionToken;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.LeakUtil;

/**
 * 所有Activity的基类，做一些通用的业务逻辑
 * 
 */
public class BaseActivity extends AppCompatActivity {

	private String activityKey;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing sets the key before this point, so it becomes the class name, and two live
		// instances of one class use the same key.
		if (activityKey == null || activityKey.isEmpty()) {
			activityKey = getClass().getName();
		}

		((ConversationApplication) getApplication()).addActivity(activityKey, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	}

	/**
	 * Each touch is reported before normal dispatch, and the normal dispatch result is returned
	 * unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}

	public void showPermissionGranted(String permissionName) {
	}

	public void showPermissionDenied(String permissionName, boolean permanentlyDenied) {
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void showPermissionRationale(final PermissionToken token) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ConversationApplication) getApplication()).removeActivity(activityKey);

		LeakUtil.fixInputMethodManagerLeak(this);
	}

}
