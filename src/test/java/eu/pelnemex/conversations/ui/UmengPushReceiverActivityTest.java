package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.ui.friends.FriendsListNewActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 40: signing in binds the user id as the push alias and logging out removes it (push stand-in); a tapped push
 * opens the new friends or the conversation through the main screen; unknown actions and no account open nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UmengPushReceiverActivityTest {
    private Application app;

    /** Taps a push with these extras; returns what the receiver started (it always finishes). */
    private Intent tap(Object action, String jid) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        Intent push = new Intent(app, UmengPushReceiverActivity.class).putExtra(UmengPushReceiverActivity.KEY_JID, jid);
        if (action instanceof Integer) {
            push.putExtra(UmengPushReceiverActivity.KEY_ACTION, (int) action);
        } else {
            push.putExtra(UmengPushReceiverActivity.KEY_ACTION, (String) action);
        }
        Activity receiver = Robolectric.buildActivity(UmengPushReceiverActivity.class, push).setup().get();
        assertTrue(receiver.isFinishing());
        return Host.nextStarted(receiver);
    }

    /** A new user signed up from the splash, on the main screen. */
    private MainActivity signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = (MainActivity) Host.signUp(Host.next(start, 20000), Host.newMobile(), "abc12345", "Alice");
        return main;
    }

    /** Android hands a singleTask activity in front a new intent: pause, new intent, resume. */
    private static void deliver(Activity activity, Intent intent) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnNewIntent(activity, intent);
        host.callActivityOnResume(activity);
        Host.waitFor(() -> false, 200);
    }

    @Test
    public void aliasFollowsTheSessionAndTapsAreRouted() throws Exception {
        MainActivity main = signedIn();
        String id = ConversationApplication.currentAccount.getUserInfo().getId();
        SharedPreferences push = app.getSharedPreferences("push_agent_stand_in", Context.MODE_PRIVATE);
        assertTrue(Host.waitFor(() -> id.equals(push.getString("alias.UCHAT", null)), 5000));

        // a friend request: the main screen (singleTask, in front) gets it and opens the new friends
        Intent toMain = tap(UmengPushReceiverActivity.PUSH_ADD_CONTACT, null);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        deliver(main, toMain);
        assertEquals(FriendsListNewActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());

        // a new message, its action given as a string: the conversation with the sender opens
        toMain = tap("3", "10002@localhost");
        deliver(main, toMain);
        Intent conversation = Host.nextStarted(main);
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertNotNull(conversation.getStringExtra(ConversationActivity.EXTRA_CONVERSATION));

        assertNull(tap(9, null));
        assertNull(tap("new", null));

        Host.click(main, R.id.leftrl);
        Activity center = Host.next(main, 5000);
        Host.click(center, R.id.logout_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertTrue(Host.waitFor(() -> push.getString("alias.UCHAT", null) == null, 5000));
        assertNull(tap(UmengPushReceiverActivity.PUSH_ADD_CONTACT, null));
    }

    /** A tap on a new message's push brings the stopped main screen back, as Android does, on the conversation. */
    @Test
    public void tapReopensTheStoppedMainScreenOnTheConversation() throws Exception {
        MainActivity main = signedIn();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        Host.waitFor(() -> false, 200);
        Intent toMain = tap("3", "10002@localhost");
        host.callActivityOnNewIntent(main, toMain);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        Intent[] opened = new Intent[1];
        assertTrue(Host.waitFor(() -> (opened[0] = Host.nextStarted(main)) != null, 5000));
        assertEquals(ConversationActivity.class.getName(), opened[0].getComponent().getClassName());
    }
}
