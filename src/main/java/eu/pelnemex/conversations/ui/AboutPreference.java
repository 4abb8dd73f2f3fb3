/*
 * A settings entry whose summary shows the app name followed by the version string from
 * MAppInfoManager, and whose click opens AboutActivity.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import eu.pelnemex.conversations.common.hotfix.fixutil.MAppInfoManager;

public class AboutPreference extends Preference {

	public AboutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSummary();
	}

	public AboutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSummary();
	}

	@Override
	protected void onClick() {
		super.onClick();
		Intent intent = new Intent(getContext(), AboutActivity.class);
		getContext().startActivity(intent);
	}

	/**
	 * Both constructors call this, so the summary is set as soon as the preference is built,
	 * before it is shown.
	 */
	private void setSummary() {
		String version = MAppInfoManager.getVersionName(getContext());
		setSummary("Conversations " + version);
	}

}
