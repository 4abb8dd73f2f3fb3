/*
 * Runs the sign-up, sign-in, password and logout flows against the live backend and XMPP server
 * through Host. Each test builds real screens under Robolectric, moves through them with
 * Host.next, Host.type and Host.click, and checks what follows on screens, dialogs, toasts, the
 * current account and direct Host.api calls. ConversationApplication.currentAccount is the shared
 * state these tests read, and one test clears it to mimic a new process. start(), loginScreen()
 * and passwordScreen() build on one another to reach deeper screens. newCode polls for a fresh SMS
 * code after a second request, and several tests log in again through the API to replace the
 * session and see how the app reacts.
 */
package eu.pelnemex.conversations.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.PersonalCenterActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // Storage and phone-state permissions are granted for every test; the storage test denies
        // write storage again itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** The launcher starts the app; screens that earlier screens asked for (and were finished since) are dropped. */
    private Activity start() throws Exception {
        // Earlier tests and steps leave started intents queued on the application; draining them
        // lets Host.next return the screen this start opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Within 20 s the start screen routes on: Main for a stored session, Welcome otherwise, as
        // the tests below assert.
        return Host.next(start, 20000);
    }

    @Test
    public void signUpThenSecondStartGoesToMainUntilAnotherDeviceSignsIn() throws Exception {
        // A fresh number keeps the run from clashing with numbers registered before.
        String mobile = Host.newMobile();
        Activity main = Host.signUp(start(), mobile, "abc12345", "Alice");
        assertTrue(main instanceof MainActivity);
        Account account = ConversationApplication.currentAccount;
        // The kick-out check below needs this XMPP connection up first.
        assertTrue(Host.waitFor(() -> account.getStatus() == Account.State.ONLINE, 20000));

        // job 1: a second start (a new process keeps only the stored data) goes straight to Main
        ConversationApplication.currentAccount = null;
        // With currentAccount cleared, the start has to load the account from storage; the
        // matching uuid shows it did.
        Activity again = start();
        assertEquals(MainActivity.class, again.getClass());
        assertEquals(account.getUuid(), ConversationApplication.currentAccount.getUuid());

        // job 7: the same user signs in on a second device; the next request here is kicked out
        assertEquals(200, Host.api("/user/login", null, "country", "+86", "mobile", mobile, "password", "abc12345").get("resultCode").getAsInt());
        // Opening the friends screen makes the next request from this app, which is the one
        // refused.
        Host.click(again, R.id.rightrl);
        Activity friends = Host.next(again, 5000);
        // Idles the main looper one second so callbacks posted by the refused request run before
        // the dialog poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.waitFor(() -> app.getString(R.string.confirm_force_re_login).equals(dialogTitle()), 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back cannot dismiss the dialog; only its positive button leads on, to LoginActivity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted(friends).getComponent().getClassName());
        // Leaving also drops the XMPP connection, within 20 s.
        assertTrue(Host.waitFor(() -> !account.getXmppConnection().isConnected(), 20000));

        // job 1: logged out, the next start goes to Welcome
        assertEquals(WelcomeActivity.class, start().getClass());
    }

    @Test
    public void signInWithPasswordReachesMainOnlineAndAnotherDeviceSendsTheNextStartToWelcome() throws Exception {
        // Host.register returns an array whose index 2 is the mobile number used.
        String mobile = Host.register("Bob")[2];
        Activity password = passwordScreen(mobile);
        Host.type(password, R.id.login_pw_edittext, "wrong999");
        Host.click(password, R.id.login_pw_button);
        // A wrong password shows the passwords_error dialog and stays on this screen.
        assertTrue(Host.waitFor(() -> app.getString(R.string.passwords_error).equals(dialogTitle()), 20000));

        Host.type(password, R.id.login_pw_edittext, "abc12345");
        Host.click(password, R.id.login_pw_button);
        assertEquals(MainActivity.class, Host.next(password, 20000).getClass());
        Account account = ConversationApplication.currentAccount;
        assertEquals(mobile, account.getUserInfo().getMobile());
        assertTrue(Host.waitFor(() -> account.getStatus() == Account.State.ONLINE, 20000));

        // job 1: the token was replaced by a sign-in elsewhere (10018): the start routes to Welcome
        Host.api("/user/login", null, "country", "+86", "mobile", mobile, "password", "abc12345");
        assertEquals(WelcomeActivity.class, start().getClass());
    }

    @Test
    public void invalidNumberSendsNothingAndTheCountryPickerSetsTheZone() throws Exception {
        // 23456789012 fails validation under the default zone, so the invalid-number dialog shows.
        Activity login = loginScreen();
        Host.type(login, R.id.login_edittext, "23456789012");
        Host.click(login, R.id.login_button);
        assertEquals(app.getString(R.string.invalid_phonenumber), dialogTitle());
        // Waits a full second on a condition that never holds, giving a wrongly started screen
        // time to appear before asserting that none did.
        Host.waitFor(() -> false, 1000);
        assertNull(Host.nextStarted(login));

        Host.click(login, R.id.login_zonecode);
        // The zone picker is started for a result; it is launched by hand here and its result
        // handed back below.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        Activity country = Host.launch(pick.intent);
        ListView list = country.findViewById(R.id.login_country_listview);
        int row = 0;
        // Each adapter item is a String array; the loop advances until its column 1 reads France.
        while (!"France".equals(((String[]) list.getAdapter().getItem(row))[1])) {
            row++;
        }
        list.performItemClick(null, row, row);
        // Picking a row finishes the picker at once.
        assertTrue(country.isFinishing());
        shadowOf(login).receiveResult(pick.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        // The zone button now shows +33, the code for France.
        assertEquals("+33", ((TextView) login.findViewById(R.id.login_zonecode)).getText().toString());
        // a French number passes on to registration under that zone
        Host.type(login, R.id.login_edittext, "06" + Host.newMobile().substring(3));
        Host.click(login, R.id.login_button);
        assertEquals(RegisterGetCaptcha.class, Host.next(login, 20000).getClass());
    }

    @Test
    public void signUpChecksWrongCodeBadPasswordAndANumberRegisteredMeanwhile() throws Exception {
        String mobile = Host.newMobile();
        Activity login = loginScreen();
        Host.type(login, R.id.login_edittext, mobile);
        Host.click(login, R.id.login_button);
        Activity code = Host.next(login, 20000);
        String sms = Host.smsCode(mobile);
        View wrongCode = code.findViewById(R.id.identify_code_wrongcode);
        // Chooses a code sure to differ from the real one: 111111 when the real code is 000000,
        // 000000 otherwise.
        Host.type(code, R.id.identify_code_edittext, sms.equals("000000") ? "111111" : "000000");
        assertTrue(Host.waitFor(() -> wrongCode.getVisibility() == View.VISIBLE, 20000));
        // A five-digit entry hides the wrong-code mark at once, before any server reply.
        Host.type(code, R.id.identify_code_edittext, "12345");
        assertEquals(View.INVISIBLE, wrongCode.getVisibility());

        // The real code moves on to the password screen.
        Host.type(code, R.id.identify_code_edittext, sms);
        Activity password = Host.next(code, 20000);
        Host.type(password, R.id.forgetpw_newpw_edittext, "abc");
        Host.click(password, R.id.forgetpw_newpw_button);
        // abc breaks the password rule, so the rule dialog shows and no screen starts.
        assertEquals(app.getString(R.string.thisone_password_rule_toast), dialogTitle());
        assertNull(Host.nextStarted(password));
        Host.type(password, R.id.forgetpw_newpw_edittext, "abc12345");
        Host.click(password, R.id.forgetpw_newpw_button);
        Activity name = Host.next(password, 5000);

        // 20002: the number got registered from another phone before this one finished
        assertEquals(200, Host.api("/user/register", null, "country", "+86", "mobile", mobile, "password", "abc12345",
                "username", "Bob", "identifycode", sms).get("resultCode").getAsInt());
        // The number was just registered through the API with the same SMS code, so finishing here
        // fails: the has-registered toast shows and nothing starts.
        Host.type(name, R.id.register_setnickname_edittext, "Carol");
        Host.click(name, R.id.register_setnickname_button);
        assertTrue(Host.waitFor(() -> app.getString(R.string.title_activity_has_registered).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(Host.nextStarted(name));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatSignsIn() throws Exception {
        String mobile = Host.register("Bob")[2];
        // Kept so newCode can wait for the next code, the one sent for the reset.
        String signUpCode = Host.smsCode(mobile);
        Activity password = passwordScreen(mobile);
        Host.click(password, R.id.login_pw_forgetpw);
        Activity reset = Host.next(password, 5000);
        Host.type(reset, R.id.forgetpw_newpw_edittext, "xyz98765");
        Host.click(reset, R.id.forgetpw_newpw_button);
        Activity code = Host.next(reset, 5000);
        // After the new password is set, submitting the new code signs in and reaches Main.
        Host.type(code, R.id.identify_code_edittext, newCode(mobile, signUpCode));
        assertEquals(MainActivity.class, Host.next(code, 20000).getClass());
        Account account = ConversationApplication.currentAccount;
        assertTrue(Host.waitFor(() -> account.getStatus() == Account.State.ONLINE, 20000));
        // The old password is now refused with 10009, while the new one is accepted with 200.
        assertEquals(10009, Host.api("/user/login", null, "country", "+86", "mobile", mobile, "password", "abc12345").get("resultCode").getAsInt());
        assertEquals(200, Host.api("/user/login", null, "country", "+86", "mobile", mobile, "password", "xyz98765").get("resultCode").getAsInt());
    }

    @Test
    public void changePasswordRenewsTheTokenThenLogOutGoesToLogin() throws Exception {
        String mobile = Host.register("Bob")[2];
        String signUpCode = Host.smsCode(mobile);
        Activity password = passwordScreen(mobile);
        Host.type(password, R.id.login_pw_edittext, "abc12345");
        Host.click(password, R.id.login_pw_button);
        Activity main = Host.next(password, 20000);
        Account account = ConversationApplication.currentAccount;
        // The account's password field holds the session token, which a password change must
        // replace.
        String oldToken = account.getPassword();
        assertTrue(Host.waitFor(() -> account.getStatus() == Account.State.ONLINE, 20000));

        // job 6: personal center -> change password -> code
        Host.click(main, R.id.leftrl);
        Activity personal = Host.next(main, 5000);
        Host.click(personal, R.id.change_password);
        Activity change = Host.next(personal, 5000);
        Host.type(change, R.id.forgetpw_newpw_edittext, "new12345");
        Host.click(change, R.id.forgetpw_newpw_button);
        Activity code = Host.next(change, 5000);
        Host.type(code, R.id.identify_code_edittext, newCode(mobile, signUpCode));
        // Polls until the account's token differs from the one before the change.
        assertTrue(Host.waitFor(() -> !oldToken.equals(account.getPassword()), 20000));
        // After the code, the app goes back to the personal center.
        assertEquals(PersonalCenterActivity.class.getName(), Host.nextStarted(code).getComponent().getClassName());
        // The database row for this account must hold the new token as well, so a restart would
        // use it.
        assertTrue(DatabaseBackend.getInstance(app).getAccounts().stream()
                .anyMatch(a -> a.getUuid().equals(account.getUuid()) && a.getPassword().equals(account.getPassword())));
        String[] reply = new String[1];
        // An authenticated contact-list request with the renewed token; only success proves the
        // server accepts that token.
        HttpUtil.INSTANCE.sendHttpRequest(UrlUtil.getListContactRequest(), new VolleyListener() {
            @Override
            public void onSuccess(HttpRequestModel model, String result) {
                reply[0] = "ok";
            }

            @Override
            public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                // Keeping the error code puts it in the failure message of the assert below.
                reply[0] = "error " + errorCode;
            }
        }, app);
        assertTrue(Host.waitFor(() -> reply[0] != null, 20000));
        assertEquals("ok", reply[0]);

        // job 8: log out from the personal center's dialog
        Host.click(personal, R.id.logout_button);
        // Confirming logout starts LoginActivity, marks the account disabled and drops XMPP; after
        // that, the start screen routes to Welcome.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted(personal).getComponent().getClassName());
        assertTrue(account.isOptionSet(Account.OPTION_DISABLED));
        assertTrue(Host.waitFor(() -> !account.getXmppConnection().isConnected(), 20000));
        assertEquals(WelcomeActivity.class, start().getClass());
    }

    private Activity loginScreen() throws Exception {
        Activity welcome = start();
        // Welcome's start button leads to the phone-number screen.
        Host.click(welcome, R.id.start_button);
        return Host.next(welcome, 5000);
    }

    private Activity passwordScreen(String mobile) throws Exception {
        Activity login = loginScreen();
        Host.type(login, R.id.login_edittext, mobile);
        Host.click(login, R.id.login_button);
        Activity password = Host.next(login, 20000);
        // A registered number must lead to the password screen; the class check fails if the
        // number was treated as new.
        assertEquals(LoginPasswordActivity.class, password.getClass());
        return password;
    }

    /** The title of the dialog on screen, or null. */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when it is no longer showing, or when it has no
        // custom_dialog_title view.
        View title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.custom_dialog_title);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    /** Waits for the SMS code that follows `previous`. */
    private static String newCode(String mobile, String previous) {
        String[] code = new String[1];
        // Polls up to 20 s and accepts only a non-null code that differs from previous; an
        // IOException while reading is rethrown as an AssertionError.
        assertTrue(Host.waitFor(() -> {
            try {
                code[0] = Host.smsCode(mobile);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return code[0] != null && !code[0].equals(previous);
        }, 20000));
        return code[0];
    }

    @Test
    public void signInSendsThePasswordInTheBodyNotInTheUrl() throws Exception {
        String mobile = Host.register("Bob")[2];
        Activity password = passwordScreen(mobile);
        Host.type(password, R.id.login_pw_edittext, "abc12345");
        Host.click(password, R.id.login_pw_button);
        assertEquals(MainActivity.class, Host.next(password, 20000).getClass());
        // Reads server.log from the directory named by the STUBS_DATA environment variable, or
        // from the default path when it is unset.
        String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                System.getenv().getOrDefault("STUBS_DATA", "/tmp/conversations-stubs"), "server.log")));
        // Fails if the log has a /user/login request whose query string contains the number. A
        // line like /user/login?country=...&mobile=<number> matches, and \S* keeps the match
        // inside one request path.
        assertFalse(java.util.regex.Pattern.compile("/user/login\\?\\S*" + mobile).matcher(log).find());
    }

    @Test
    public void storageGrantedInTheSystemDialogOpensTheNextScreenOnce() throws Exception {
        // Write storage is denied before setup, so StartActivity starts without it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.pause();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Plays the system dialog's answer, request code 2 with write storage granted, while the
        // activity is paused, then resumes it as when the dialog closes.
        start.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        start.resume();
        // Waits one second for any duplicate start, then expects exactly one Welcome start and
        // nothing after it.
        Host.waitFor(() -> false, 1000);
        assertEquals(WelcomeActivity.class.getName(), Host.nextStarted(start.get()).getComponent().getClassName());
        assertNull(Host.nextStarted(start.get()));
    }

    @Test
    public void anAccountWithoutATokenYetStillReachesTheServer() throws Exception {
        Activity login = loginScreen();
        // An Account built from two nulls replaces the current one before the number is sent; the
        // check must still reach the server and open the captcha screen.
        ConversationApplication.currentAccount = new Account(null, null);
        Host.type(login, R.id.login_edittext, Host.newMobile());
        Host.click(login, R.id.login_button);
        assertEquals(RegisterGetCaptcha.class, Host.next(login, 20000).getClass());
    }
}
