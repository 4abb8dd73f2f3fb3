/*
 * Tests importing contacts from the phone's address book and the background sync of that book to
 * the backend. PhoneBook is a fake contacts provider, registered under ContactsContract.AUTHORITY
 * before each test and fed from a static entry list. The import screen is reached through friends,
 * add contacts and the phone-contacts channel, and each test waits until the backend's relations
 * fill its rows. Results are checked against the backend through relation() and hasPhoneUser.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31-32: importing phone contacts (add, invite) and the background phone-book sync. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest extends FriendsTestBase {

    /** The host's contacts provider: contacts {id, name, number} as the phone's address book holds them. */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> ENTRIES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI other than Phone.CONTENT_URI is answered as the contacts table, with every
            // entry as an (_ID, DISPLAY_NAME) row.
            boolean phones = uri.equals(Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] e : ENTRIES) {
                if (!phones) {
                    cursor.addRow(new Object[]{e[0], e[1]});
                } else if (e[0].equals(args[0])) {
                    cursor.addRow(new Object[]{e[2], Phone.TYPE_MOBILE, e[1]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phoneBook() {
        // Clears entries from any earlier test before the provider is registered, so each test
        // sees only the contacts it adds.
        PhoneBook.ENTRIES.clear();
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    /** Friends, add contacts, phone contacts: the import screen once the backend's n rows are shown. */
    private Activity importScreen(int n) throws Exception {
        // Waits up to 20 s for n rows whose first item already carries a relation that is not "".
        // The rows are then past their initial loading state.
        Activity phone = open(open(open(main, R.id.rightrl), R.id.addcontactrl), R.id.contact_channel);
        ListView list = (ListView) phone.findViewById(R.id.phone_contact_list);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == n
                && !"".equals(((PhoneContactDb) list.getAdapter().getItem(0)).getRelation()), 20000));
        return phone;
    }

    /**
     * Looks for the user id among the backend's stored phone contacts that have a userInfo. Any
     * exception, such as an empty reply, counts as not found, so the check can be polled.
     */
    private boolean hasPhoneUser(String id) {
        try {
            for (JsonElement e : Host.api("/contact/phone/list", myToken()).getAsJsonArray("result")) {
                if (e.getAsJsonObject().has("userInfo")
                        && id.equals(e.getAsJsonObject().getAsJsonObject("userInfo").get("id").getAsString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Test
    public void importShowsRegisteredContactWithAddAndUnknownNumberWithInvite() throws Exception {
        String[] c = Host.register("Carol");
        // Carol's number is stored with a space and a hyphen, for example 13812345678 as "138
        // 1234-5678". The import must still match it to her account.
        PhoneBook.ENTRIES.add(new String[]{"1", "Carol", c[2].substring(0, 3) + " " + c[2].substring(3, 7) + "-" + c[2].substring(7)});
        PhoneBook.ENTRIES.add(new String[]{"2", "Dan", Host.newMobile()});
        PhoneBook.ENTRIES.add(new String[]{"3", "Me", ConversationApplication.currentAccount.getUserInfo().getMobile()});
        PhoneBook.ENTRIES.add(new String[]{"4", "Office", "010-12345678"});
        // Four entries give two rows. Our own number and the landline are left out, which leaves
        // Carol and Dan.
        Activity phone = importScreen(2);
        View carol = row(phone, R.id.phone_contact_list, 0);
        // A registered contact is shown as the app name plus ": Carol" with an Add button.
        // Confirming the add-request dialog changes the button to waiting, and Carol's relation to
        // us becomes "w".
        assertEquals(app.getString(R.string.app_name) + ": Carol", text(carol, R.id.contact_list_item_nick_name));
        assertEquals(app.getString(R.string.add), text(carol, R.id.agree));
        carol.findViewById(R.id.agree).performClick();
        assertEquals(app.getString(R.string.add_request), dialogTitle());
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> app.getString(R.string.wait_for_confirm)
                .equals(text(row(phone, R.id.phone_contact_list, 0), R.id.agree)), 10000));
        assertEquals("w", relation(c[1], myId()));

        View dan = row(phone, R.id.phone_contact_list, 1);
        assertEquals("Dan", text(dan, R.id.contact_list_item_name1));
        // A number without an account gets an Invite dialog instead, and after confirming it also
        // shows waiting.
        dan.findViewById(R.id.agree).performClick();
        assertEquals(app.getString(R.string.invite), dialogTitle());
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> app.getString(R.string.wait_for_confirm)
                .equals(text(row(phone, R.id.phone_contact_list, 1), R.id.agree)), 10000));
    }

    @Test
    public void addingWhenOfflineOrAlreadyFriendsAndAnEmptyPhoneBook() throws Exception {
        String[] c = Host.register("Carol");
        PhoneBook.ENTRIES.add(new String[]{"1", "Carol", c[2]});
        Activity phone = importScreen(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Add fails with the add_fail toast before any dialog appears. The
        // saved network info is then restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(phone, R.id.phone_contact_list, 0).findViewById(R.id.agree).performClick();
        toast(R.string.add_fail);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once Carol is a friend on the backend, a second add gets the friend_already toast and
        // the accepted label.
        befriend(c);
        row(phone, R.id.phone_contact_list, 0).findViewById(R.id.agree).performClick();
        press(R.id.custom_dialog_positiveButton);
        toast(R.string.friend_already);
        assertEquals(app.getString(R.string.accept_finished), text(row(phone, R.id.phone_contact_list, 0), R.id.agree));

        // With an empty phone book, opening the import screen shows an alert titled with the
        // permission_denied_dialog_title string.
        PhoneBook.ENTRIES.clear();
        open(open(open(main, R.id.rightrl), R.id.addcontactrl), R.id.contact_channel);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        assertEquals(app.getString(R.string.permission_denied_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backgroundSyncUploadsThePhoneBookWhenTheSystemStartsIt() throws Exception {
        String[] c = Host.register("Carol");
        PhoneBook.ENTRIES.add(new String[]{"7", "Carol", c[2]});
        // Earlier starts are cleared first, so Host.startService takes the sync service started
        // here. The contact then has to appear on the backend within 20 s.
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, SyncContactService.class));
        assertNotNull(Host.startService(app));
        assertTrue(Host.waitFor(() -> hasPhoneUser(c[0]), 20000));
    }

    @Test
    public void importListsAPhoneContactWithoutANameLast() throws Exception {
        // A contact with an empty name sorts after Dan, even though it was added first.
        PhoneBook.ENTRIES.add(new String[]{"1", "", Host.newMobile()});
        PhoneBook.ENTRIES.add(new String[]{"2", "Dan", Host.newMobile()});
        Activity phone = importScreen(2);
        assertEquals("Dan", text(row(phone, R.id.phone_contact_list, 0), R.id.contact_list_item_name1));
    }
}
