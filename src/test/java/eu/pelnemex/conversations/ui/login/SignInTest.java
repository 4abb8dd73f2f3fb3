package eu.pelnemex.conversations.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-8: start, sign-up, sign-in, password, session, log out, against the backend replacement and prosody. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Application app;

    @Before
    public void boot() {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    private Activity start() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Host.next(start, 15000);
    }

    @Test
    public void signUpWithCodeReachesMainScreenOnline() throws Exception {
        Activity welcome = start();
        System.out.println(Host.screen(welcome));
        Activity main = Host.signUp(welcome, Host.newMobile(), "abc12345", "Alice");
        System.out.println(Host.screen(main));
        assertTrue(main instanceof MainActivity);
        Account account = ConversationApplication.currentAccount;
        assertTrue(Host.waitFor(() -> account.getStatus() == Account.State.ONLINE, 10000));
    }
}
