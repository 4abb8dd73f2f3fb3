/*
 * Drives the personal center screen through the real sign-up and login flow. It reads the
 * displayed rows, edits nickname, gender and profile through their dialogs, and checks the
 * validation toasts. It confirms each change reached the account's live user info, then signs out
 * and in again to prove the values came back from the backend. A second test checks the profile
 * field's input class and that a bottom dialog shows the view it is given. Each test signs up a
 * fresh mobile number, so the tests do not share an account.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 33-35: the personal center shows the account; nickname, gender and profile are changed there and are
 * what the backend holds when the user signs out and in again.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {
    /**
     * Runs before each test: boots the app host and grants the storage and phone-state permissions
     * the sign-up flow needs.
     */
    @Before
    public void boot() {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Builds the start screen and waits up to 15 s for the activity it moves on to.
     */
    static Activity welcome() throws Exception {
        return Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 15000);
    }

    /** Opens the personal center from the main screen's left icon. */
    static Activity personalCenter(Activity main) throws Exception {
        Host.click(main, R.id.leftrl);
        return Host.next(main, 5000);
    }

    /**
     * Each row is a container found by its id; its shown value is the child view
     * personal_center_value inside that container.
     */
    private static String row(Activity center, int row) {
        return ((TextView) center.findViewById(row).findViewById(R.id.personal_center_value)).getText().toString();
    }

    /** Opens the edit dialog of a row, types the text and saves. */
    private static void edit(Activity center, int row, String text) {
        Host.click(center, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.custom_dialog_edittext)).setText(text);
        dialog.findViewById(R.id.custom_dialog_positiveButton).performClick();
        Host.waitFor(() -> false, 100);
    }

    @Test
    public void changedNicknameGenderAndProfileAreWhatTheBackendHolds() throws Exception {
        String mobile = Host.newMobile();
        Activity center = personalCenter(Host.signUp(welcome(), mobile, "abc12345", "Alice"));
        // This is the account's live user info object; the later waits poll it until the backend's
        // answer has updated it.
        UserInfo me = ConversationApplication.currentAccount.getUserInfo();
        assertEquals("Alice", row(center, R.id.nickname));
        assertEquals(me.getPid(), row(center, R.id.userid));
        assertEquals("Not set", row(center, R.id.gender));
        assertEquals("Not set", row(center, R.id.profile));
        assertTrue(((TextView) center.findViewById(R.id.versiontv)).getText().toString().startsWith("Conversations "));

        // "Bob!" is rejected for its character and "" for being empty, each with its own toast,
        // before a valid nickname is saved.
        edit(center, R.id.nickname, "Bob!");
        assertEquals("Invalid nickname", ShadowToast.getTextOfLatestToast());
        edit(center, R.id.nickname, "");
        assertEquals("Nickname is empty", ShadowToast.getTextOfLatestToast());
        edit(center, R.id.nickname, "Bob2");
        assertTrue(Host.waitFor(() -> "Bob2".equals(me.getUsername()), 10000));
        assertEquals("Bob2", row(center, R.id.nickname));

        Host.click(center, R.id.gender);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list_listview);
        // The second choice in the list stores "female" and the row shows it as "Female".
        shadowOf(choices).performItemClick(1);
        assertTrue(Host.waitFor(() -> "female".equals(me.getGender()), 10000));
        assertEquals("Female", row(center, R.id.gender));

        edit(center, R.id.profile, "a <b> tag");
        assertEquals("Invalid profile", ShadowToast.getTextOfLatestToast());
        edit(center, R.id.profile, "Likes\nshort videos");
        assertTrue(Host.waitFor(() -> "Likes\nshort videos".equals(me.getProfile()), 10000));
        assertEquals("Likes\nshort videos", row(center, R.id.profile));

        // Signing out goes to the login screen; logging in again with the same mobile and password
        // loads the user info anew, so the three rows show what the backend kept.
        Host.click(center, R.id.logout_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        Activity login = Host.next(center, 5000);
        Host.type(login, R.id.login_edittext, mobile);
        Host.click(login, R.id.login_button);
        Activity password = Host.next(login, 10000);
        Host.type(password, R.id.login_pw_edittext, "abc12345");
        Host.click(password, R.id.login_pw_button);
        center = personalCenter(Host.next(password, 20000));
        assertEquals("Bob2", row(center, R.id.nickname));
        assertEquals("Female", row(center, R.id.gender));
        assertEquals("Likes\nshort videos", row(center, R.id.profile));
    }

    @Test
    public void profileFieldTakesTextAndABottomDialogShowsItsContent() throws Exception {
        Activity center = personalCenter(Host.signUp(welcome(), Host.newMobile(), "abc12345", "Alice"));
        Host.click(center, R.id.profile);
        TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_edittext);
        // Only the class bits are compared, so flags such as multi-line may be set without failing
        // the check.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, field.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        // A bottom dialog built with this content view must put it on screen once shown.
        TextView content = new TextView(center);
        new eu.pelnemex.conversations.ui.widget.CustomBottomDialog.Builder(center).setContentView(content)
                .setPositiveButton(R.string.positive, null).create().show();
        assertTrue(content.isShown());
    }
}
