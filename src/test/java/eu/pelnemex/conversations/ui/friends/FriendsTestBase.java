package eu.pelnemex.conversations.ui.friends;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account A signed up through the app; B, C, ... made over HTTP; helpers to drive the friends screens. */
abstract class FriendsTestBase {
    protected Application app;
    protected Activity main;

    @Before
    public void signUpA() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        main = Host.signUp(Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 60000), Host.newMobile(),
                "abc12345", "Alice");
    }

    static String myId() {
        return ConversationApplication.currentAccount.getUserInfo().getId();
    }

    static String myToken() {
        return ConversationApplication.currentAccount.getPassword();
    }



    /** The relation the backend holds from token's user to id. */
    static String relation(String token, String id) throws Exception {
        return Host.api("/contact/search", token, "key", id).getAsJsonObject("result").get("relation").getAsString();
    }

    /** B sends A a request and A's side of the backend confirms it (a precondition, not a screen under test). */
    static void befriend(String[] b) throws Exception {
        Host.api("/contact/add", b[1], "id", myId(), "message", "hi");
        Host.api("/contact/confirm", myToken(), "id", b[0]);
    }

    /** Clicks a view and returns the screen it opens. */
    static Activity open(Activity from, int id) throws Exception {
        Host.click(from, id);
        return Host.next(from, 10000);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.custom_dialog_title)).getText().toString();
    }

    /** Presses a button of the latest dialog. */
    static void press(int id) {
        dialog().findViewById(id).performClick();
        Host.waitFor(() -> false, 100);
    }

    /** Waits for the toast of a string resource. */
    void toast(int res) {
        assertTrue("toast " + app.getString(res) + ", latest " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> app.getString(res).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The row view the list's adapter gives for a position. */
    static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
