/*
 * Launches the friends-package screens that the app's own navigation does not reach, straight from
 * intents: phone search, the friend-request form and the rename dialog. It also tests
 * ContactListFragment, hosted in the main screen. Each test checks the screen's effect on the
 * backend or on the started intents.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.fragment.ContactListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens nothing in the app opens, started by their intents, and ContactListFragment hosted by a screen. */
@RunWith(RobolectricTestRunner.class)
public class UnlinkedScreensTest extends FriendsTestBase {

    /**
     * The options menu is built by hand into a MenuBuilder. Expanding the search action makes its
     * action view the EditText that the confirm button reads.
     */
    @Test
    public void phoneSearchScreenFindsUsersFromItsMenuField() throws Exception {
        String[] b = Host.register("Bob");
        FriendsSearchActivity search = (FriendsSearchActivity) Host.launch(new Intent(app, FriendsSearchActivity.class));
        MenuBuilder menu = new MenuBuilder(search);
        search.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.expandActionView();
        assertFalse(shown(search, R.id.import_phone_contact));
        EditText field = (EditText) item.getActionView();
        // "1" gets the user-not-found dialog. Bob's mobile number (b[2]) shows him in the result
        // list, and tapping him starts ContactDetailsActivity.
        field.setText("1");
        Host.click(search, R.id.search_confirm);
        assertTrue(Host.waitFor(() -> dialog() != null && app.getString(R.string.this_one_user_not_existed).equals(dialogTitle()), 10000));
        field.setText(b[2]);
        Host.click(search, R.id.search_confirm);
        assertTrue(Host.waitFor(() -> shown(search, R.id.search_result_list), 10000));
        assertEquals("Bob", text(row(search, R.id.search_result_list, 0), R.id.contact_list_item_name));
        ((ListView) search.findViewById(R.id.search_result_list)).performItemClick(null, 0, 0);
        assertEquals(ContactDetailsActivity.class.getName(), Host.nextStarted(search).getComponent().getClassName());
    }

    @Test
    public void requestAndRenameScreensWorkByTheirIntents() throws Exception {
        String[] b = Host.register("Bob");
        ContactInfo bob = ContactInfo.fromJson(Host.api("/contact/search", myToken(), "key", b[0]).get("result").toString());
        Activity request = Host.launch(new Intent(app, FriendsAddRequest.class).putExtra("user_info", bob));
        // The message starts as the i_am string plus Alice. An empty message leaves the screen
        // open.
        assertEquals(app.getString(R.string.i_am) + "Alice", text(request, R.id.content));
        Host.type(request, R.id.content, "");
        Host.click(request, R.id.confirm);
        assertFalse(request.isFinishing());
        Host.type(request, R.id.content, "hello");
        // A non-empty message finishes the screen with RESULT_OK and makes Bob's relation to us
        // "w".
        Host.click(request, R.id.confirm);
        assertTrue(Host.waitFor(request::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals("w", relation(b[1], myId()));

        // The rename screen starts with the current name. Saving closes it at once and changes the
        // name on the backend, polled from Bob's side, and in the local account.
        Activity rename = Host.launch(new Intent(app, DialogTextActivity.class));
        assertEquals("Alice", text(rename, R.id.dialog_edit_text));
        Host.type(rename, R.id.dialog_edit_text, "Alicia");
        Host.click(rename, R.id.dialog_button_positive);
        assertTrue(rename.isFinishing());
        assertTrue(Host.waitFor(() -> {
            try {
                return Host.api("/contact/search", b[1], "key", myId()).getAsJsonObject("result").getAsJsonObject("userInfo")
                        .get("username").getAsString().equals("Alicia");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertEquals("Alicia", ConversationApplication.currentAccount.getUserInfo().getUsername());
    }

    @Test
    public void contactListFragmentListsFiltersAndOpensNewFriends() throws Exception {
        befriend(Host.register("Bob"));
        befriend(Host.register("Carol"));
        Activity friends = open(main, R.id.rightrl);
        assertTrue(Host.waitFor(() -> rows(friends, R.id.contact_list) == 2, 15000));
        ContactListFragment fragment = new ContactListFragment();
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.contact_list);
        // Two friends give three rows, because position 0 is the new-friends entry opened below.
        assertEquals(3, list.getAdapter().getCount());
        EditText field = (EditText) fragment.getView().findViewById(R.id.search_field);
        // The fragment is attached as the field's TextWatcher here, so typing "ca" filters the
        // list to Carol alone.
        field.addTextChangedListener(fragment);
        field.setText("ca");
        assertEquals(1, list.getAdapter().getCount());
        field.setText("");
        // Clearing the text and calling refreshUI brings back all three rows.
        fragment.refreshUI();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        List<String> started = new ArrayList<>();
        // Every queued start is drained, because sign-up may have queued earlier ones. The test
        // then only requires FriendsListNewActivity to be among them.
        for (Intent next = Host.nextStarted(main); next != null; next = Host.nextStarted(main)) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(FriendsListNewActivity.class.getName()));
    }

    @Test
    public void contactListFragmentNewFriendsEntryOpensOnlyTheRequests() throws Exception {
        ContactListFragment fragment = new ContactListFragment();
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // what sign-up left queued (a repeated account update may ask for the main screen again) goes first
        while (Host.nextStarted(main) != null) {
        }
        ((ListView) fragment.getView().findViewById(R.id.contact_list)).performItemClick(null, 0, 0);
        // After the drain, the tap on row 0 starts the new-friends screen and nothing else.
        assertEquals(FriendsListNewActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
        assertEquals(null, Host.nextStarted(main));
    }
}
