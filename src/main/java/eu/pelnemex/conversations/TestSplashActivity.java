/*
 * An Activity subclass with no lifecycle overrides; its constructor holds only a block that never
 * runs.
 */
package eu.pelnemex.conversations;

import android.app.Activity;

import com.dodola.rocoo.Hack;

public class TestSplashActivity extends Activity {
    public TestSplashActivity() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
}
