/*
 * Starts the log export service when this preference is clicked. On API 23 and later it first
 * needs storage write permission already granted; without it the click is dropped, with no
 * permission request and no base click handling.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

import eu.pelnemex.conversations.services.ExportLogsService;

public class ExportLogsPreference extends Preference {
	public ExportLogsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExportLogsPreference(Context context) {
		super(context);
	}

	public ExportLogsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onClick() {
		// Devices below API 23 grant permissions at install time, so only runtime-permission
		// devices need this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Intent serviceIntent = new Intent(getContext(), ExportLogsService.class);
		getContext().startService(serviceIntent);
		super.onClick();
	}
}
