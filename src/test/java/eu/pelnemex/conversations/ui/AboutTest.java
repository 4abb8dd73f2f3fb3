/*
 * Checks AboutPreference hosted by a plain Activity: its summary holds the app name and version, a
 * click starts AboutActivity, and that screen's content shows the app_name string.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.pelnemex.conversations.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 39: the about entry of a preference screen shows the version and opens the about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutEntryShowsVersionAndOpensAboutScreen() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity serves as the context, and the attribute set is null.
        AboutPreference preference = new AboutPreference(settings, null);
        assertEquals("Conversations 0.9.1", preference.getSummary().toString());

        preference.onClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The first child of android.R.id.content on the about screen must be a TextView holding
        // app_name.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), text.getText().toString());
    }
}
