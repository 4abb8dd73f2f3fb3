/*
 * Displays the about screen by inflating its layout after the base setup, and reads the "theme"
 * preference (default "light") into a local flag.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.pelnemex.conversations.R;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean dark = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this.getApplicationContext()).getString("theme", "light").equals("dark");
		setContentView(R.layout.activity_about);
	}

}
