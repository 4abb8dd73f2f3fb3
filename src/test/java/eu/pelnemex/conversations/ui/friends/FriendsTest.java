/*
 * Drives the friends screens of a signed-up account against the test backend, with users Bob,
 * Carol and Dan created over HTTP. The tests cover the friends list and its local filter, incoming
 * requests (live alert, accept, and re-adding a request older than fifteen days), search by id,
 * sending requests, and the contact card's remark, blacklist and delete actions. Each action in
 * the UI is checked against the backend through relation() or Host.api. The static helpers search,
 * tap and touch are reused by other test classes in this package.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.BlacklistActivity;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-30: friends list, new friend requests, search, contact card, requests, remarks, blacklist, delete. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends FriendsTestBase {

    /** Types a key into the add-contacts screen's search field and confirms it. */
    static void search(Activity add, String key) {
        // The field is clicked before typing, and the confirm button is clicked last, so the
        // search only fires once the key is in place.
        Host.click(add, R.id.search_field);
        Host.type(add, R.id.search_field, key);
        Host.click(add, R.id.search_confirm);
    }

    /**
     * Polls for up to 10 s until the latest dialog is showing with the given string resource as
     * its title. The null check comes first because no dialog may have been created yet.
     */
    private boolean dialogSays(int title) {
        return Host.waitFor(() -> dialog() != null && dialog().isShowing() && app.getString(title).equals(dialogTitle()), 10000);
    }

    /** The friends screen once its list from the backend shows n rows. */
    private Activity friends(int n) throws Exception {
        // Waiting for exactly n rows makes the test start only after the backend's friend list has
        // reached the screen, not the empty list shown before it.
        Activity friends = open(main, R.id.rightrl);
        assertTrue(Host.waitFor(() -> rows(friends, R.id.contact_list) == n, 15000));
        return friends;
    }

    /** Taps a row of a list and returns the screen it opens. */
    static Activity tap(Activity activity, int listId, int position) throws Exception {
        ((ListView) activity.findViewById(listId)).performItemClick(row(activity, listId, position), position, position);
        // performItemClick does not start the screen by itself in the test, so Host.next waits up
        // to 10 s for the screen that the click started.
        return Host.next(activity, 10000);
    }

    /**
     * Sends a single ACTION_DOWN at (0, 0) with no matching up event, then pauses for 100 ms. The
     * blacklist switch tests expect this down event alone to bring up the confirm dialog or to
     * flip the switch.
     */
    static void touch(Activity activity, int id) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.waitFor(() -> false, 100);
    }

    static boolean hasConversation(XmppActivity activity, String id) {
        List<Conversation> list = new ArrayList<>();
        activity.xmppConnectionService.populateWithOrderedConversations(list);
        for (Conversation c : list) {
            if (c.getJid().toBareJid().toString().equals(id + "@localhost")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two friends are confirmed on the backend before the screen opens, so the list should show
     * both, Bob first.
     */
    @Test
    public void friendsListShowsFriendsAndSearchesThemLocally() throws Exception {
        befriend(Host.register("Bob"));
        befriend(Host.register("Carol"));
        Activity friends = friends(2);
        assertEquals("Bob", text(row(friends, R.id.contact_list, 0), R.id.contact_list_item_name));
        // The filter is applied locally and is case-sensitive by these assertions. "ob" keeps Bob,
        // "bob" matches no one and shows the empty prompt, and clearing the field brings back both
        // rows.
        Host.click(friends, R.id.search_field);
        Host.type(friends, R.id.search_field, "ob");
        assertEquals(1, rows(friends, R.id.contact_list));
        Host.type(friends, R.id.search_field, "bob");
        assertEquals(0, rows(friends, R.id.contact_list));
        assertTrue(shown(friends, R.id.no_contact_prompt));
        Host.type(friends, R.id.search_field, "");
        assertEquals(2, rows(friends, R.id.contact_list));
        // Row 1 is Carol because of the order checked above, and a friend's card offers Send
        // message.
        Activity card = tap(friends, R.id.contact_list, 1);
        assertEquals("Carol", text(card, R.id.contact_detail_remarks_or_nickname));
        assertTrue(shown(card, R.id.contact_detail_sendMessage));
    }

    /**
     * The friends screen is open before Bob's request is sent, so the request has to arrive live
     * rather than on load.
     */
    @Test
    public void liveRequestAlertsThenAcceptMakesFriendsWithConversation() throws Exception {
        String[] b = Host.register("Bob");
        Activity friends = open(main, R.id.rightrl);
        Host.api("/contact/add", b[1], "id", myId(), "message", "I am Bob");
        // Waits up to 20 s for the literal new-friend-request toast, then for the badge to read 1
        // and for the main screen's more icon to use the red-point drawable.
        assertTrue(Host.waitFor(() -> "您有新的好友请求".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(Host.waitFor(() -> "1".equals(text(friends, R.id.badge_count)) && shown(friends, R.id.newfriends_item_badge), 5000));
        ImageView more = (ImageView) main.findViewById(R.id.righttv);
        assertEquals(R.drawable.user_more_redpoint, shadowOf(more.getDrawable()).getCreatedFromResId());
        Host.click(friends, R.id.new_friendsrl);
        // The new-friends screen is built from the intent the click started, through an
        // ActivityController. The test can then pause it later, which is when the unread count is
        // cleared.
        ActivityController<FriendsListNewActivity> screen = Robolectric.buildActivity(FriendsListNewActivity.class, Host.nextStarted(friends)).setup();
        Activity news = screen.get();
        assertTrue(Host.waitFor(() -> rows(news, R.id.contact_list) == 1, 15000));
        View row = row(news, R.id.contact_list, 0);
        assertEquals("I am Bob", text(row, R.id.contact_list_item_nick_name));
        assertEquals(app.getString(R.string.accept), text(row, R.id.agree));
        // Accepting must create a conversation with Bob, make Bob's relation to us "f" on the
        // backend, and switch the button to the accepted label.
        row.findViewById(R.id.agree).performClick();
        assertTrue(Host.waitFor(() -> hasConversation((XmppActivity) news, b[0]), 15000));
        assertEquals("f", relation(b[1], myId()));
        assertEquals(app.getString(R.string.accept_finished), text(row(news, R.id.contact_list, 0), R.id.agree));
        screen.pause();
        // After pause, the application's new-request unread count is "0".
        assertEquals("0", ((ConversationApplication) app).getAddContactUnreadCount());
    }

    /** Bob and Carol ask A for friendship; the new-friends screen, opened from the main screen, lists both. */
    private Activity newFriendsWithTwoRequests() throws Exception {
        // Bob's and Carol's requests both come from the backend, so the returned screen already
        // holds two request rows.
        String[] b = Host.register("Bob");
        String[] c = Host.register("Carol");
        Host.api("/contact/add", b[1], "id", myId(), "message", "I am Bob");
        Host.api("/contact/add", c[1], "id", myId(), "message", "I am Carol");
        Activity news = open(open(main, R.id.rightrl), R.id.new_friendsrl);
        assertTrue(Host.waitFor(() -> rows(news, R.id.contact_list) == 2, 15000));
        return news;
    }

    /**
     * Aging only row 1 proves that the re-add flow changes the tapped request and leaves the other
     * one alone.
     */
    @Test
    public void requestOlderThanFifteenDaysOffersReAddForItsOwnRow() throws Exception {
        Activity news = newFriendsWithTwoRequests();
        List<ContactInfo> requests = ((ConversationApplication) app).getContactManager().newContactInfoList;
        // createTime is in seconds. Subtracting 16 × 86400 = 1,382,400 s puts the request 16 days
        // in the past, past the 15-day limit in the test name.
        requests.get(1).setCreateTime(System.currentTimeMillis() / 1000 - 16 * 86400);
        row(news, R.id.contact_list, 1).findViewById(R.id.agree).performClick();
        // Two dialogs come one after the other, re-add and then the add request. Both must be
        // confirmed before the relation of row 1 becomes "r", while row 0 stays "w".
        assertTrue(dialogSays(R.string.readd_contact));
        press(R.id.custom_dialog_positiveButton);
        assertTrue(dialogSays(R.string.add_request));
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> "r".equals(requests.get(1).getRelation()), 15000));
        assertEquals("w", requests.get(0).getRelation());
    }

    @Test
    public void findsUserByIdAndSendsRequest() throws Exception {
        String[] b = Host.register("Bob");
        Activity add = open(open(main, R.id.rightrl), R.id.addcontactrl);
        // The add-contacts screen shows our own id. The screen dump is the assertion message, so a
        // failure shows what was on screen.
        assertTrue(Host.screen(add), Host.screen(add).contains(myId()));
        search(add, b[0]);
        Activity card = Host.next(add, 10000);
        assertEquals("Bob", text(card, R.id.contact_detail_remarks_or_nickname));
        assertTrue(shown(card, R.id.contact_detail_layout_add_friend));
        // The request dialog is prefilled with the i_am string plus the sign-up name Alice.
        Host.click(card, R.id.contact_detail_add_friend);
        EditText message = (EditText) dialog().findViewById(R.id.custom_dialog_edittext);
        assertEquals(app.getString(R.string.i_am) + "Alice", message.getText().toString());
        press(R.id.custom_dialog_positiveButton);
        // After sending, the card switches to the waiting-for-confirmation layout. Bob's relation
        // to us becomes "w", and a conversation with Bob already exists.
        toast(R.string.send_oking);
        assertTrue(shown(card, R.id.contact_detail_layout_wait_for_confirm));
        assertEquals("w", relation(b[1], myId()));
        assertTrue(hasConversation((XmppActivity) card, b[0]));
    }

    /**
     * Our own id and the id "1" each end in a titled dialog instead of opening a card.
     */
    @Test
    public void searchRefusesYourselfAndUnknownUsers() throws Exception {
        Activity add = open(open(main, R.id.rightrl), R.id.addcontactrl);
        search(add, myId());
        assertTrue(dialogSays(R.string.cannot_add_self));
        search(add, "1");
        assertTrue(dialogSays(R.string.this_one_user_not_existed));
    }

    @Test
    public void requestAlreadySentAndMessageWithTagsAreRefused() throws Exception {
        String[] c = Host.register("Carol");
        Activity add = open(open(main, R.id.rightrl), R.id.addcontactrl);
        search(add, c[0]);
        Activity card = Host.next(add, 10000);
        Host.click(card, R.id.contact_detail_add_friend);
        ((EditText) dialog().findViewById(R.id.custom_dialog_edittext)).setText("<b>hi</b>");
        press(R.id.custom_dialog_positiveButton);
        toast(R.string.profile_error);
        // Sending the request from our token directly on the backend makes the card's next attempt
        // hit the already-sent case. The prefilled text goes through unchanged this time.
        Host.api("/contact/add", myToken(), "id", c[0], "message", "sent from another device");
        Host.click(card, R.id.contact_detail_add_friend);
        press(R.id.custom_dialog_positiveButton);
        toast(R.string.friend_request_already_sent);
    }

    @Test
    public void cardRemarksBlocksUnblocksAndDeletes() throws Exception {
        String[] b = Host.register("Bob");
        befriend(b);
        Activity card = tap(friends(1), R.id.contact_list, 0);
        // The id row shows the label string plus Bob's id. The avatar cover starts the avatar
        // screen, and Send message starts ConversationActivity.
        assertEquals(app.getString(R.string.contact_detail_id_label) + b[0], text(card, R.id.contact_detail_userid));
        Host.click(card, R.id.contact_detail_headpic_cover);
        assertEquals(DisplayImageAvatarActivity.class.getName(), Host.nextStarted(card).getComponent().getClassName());
        Host.click(card, R.id.contact_detail_sendMessage);
        assertEquals(ConversationActivity.class.getName(), Host.nextStarted(card).getComponent().getClassName());

        // Once the remark is saved, the title shows "Bobby", the nickname line keeps ": Bob", and
        // the backend's search result carries the remark.
        Host.click(card, R.id.contact_detail_modify_remark);
        ((EditText) dialog().findViewById(R.id.custom_dialog_edittext)).setText("Bobby");
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> "Bobby".equals(text(card, R.id.contact_detail_remarks_or_nickname)), 10000));
        assertTrue(text(card, R.id.contact_detail_nickname).endsWith(": Bob"));
        assertEquals("Bobby", Host.api("/contact/search", myToken(), "key", b[0]).getAsJsonObject("result").get("remarks").getAsString());

        CheckBox blacklist = (CheckBox) card.findViewById(R.id.contact_detail_switch);
        // Blocking asks for confirmation, and the dialog title names the contact by remark. After
        // confirming, the switch is checked, the hint is shown and the relation becomes "b".
        touch(card, R.id.contact_detail_switch);
        assertTrue(dialogTitle().contains("Bobby"));
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(blacklist::isChecked, 10000));
        assertTrue(shown(card, R.id.contact_detail_blacklist_hint));
        assertEquals("b", relation(myToken(), b[0]));
        // Unblocking from the card needs no dialog. A second touch alone clears the switch and
        // returns the relation to "f".
        touch(card, R.id.contact_detail_switch);
        assertTrue(Host.waitFor(() -> !blacklist.isChecked(), 10000));
        assertEquals("f", relation(myToken(), b[0]));

        // Blocks again so the blacklist screen, reached from the left button of the main screen,
        // has one row to remove. That row shows the nickname Bob, not the remark.
        touch(card, R.id.contact_detail_switch);
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(blacklist::isChecked, 10000));
        Activity blacklistScreen = open(open(main, R.id.leftrl), R.id.black_list);
        assertEquals(1, rows(blacklistScreen, R.id.blacklistlv));
        View row = row(blacklistScreen, R.id.blacklistlv, 0);
        assertEquals("Bob", text(row, R.id.nametv));
        row.findViewById(R.id.removeiv).performClick();
        press(R.id.custom_dialog_positiveButton);
        // The row is gone right after confirming, before the backend answers. So the relation is
        // then polled, and relation() throwing is counted as not yet.
        assertEquals(0, rows(blacklistScreen, R.id.blacklistlv));
        assertTrue(Host.waitFor(() -> {
            try {
                return "f".equals(relation(myToken(), b[0]));
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // Deleting finishes the card, and the backend then reports "-".
        Host.click(card, R.id.contact_detail_delete_friend);
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(card::isFinishing, 10000));
        assertEquals("-", relation(myToken(), b[0]));
    }

    @Test
    public void blacklistPutsRowBackWhenUnblockFails() throws Exception {
        String[] c = Host.register("Carol");
        befriend(c);
        // Carol is blocked on the backend, and the friends screen is left to load her before the
        // blacklist screen opens with one row.
        Host.api("/contact/block", myToken(), "id", c[0], "resource", "phone");
        friends(1);
        BlacklistActivity blacklist = (BlacklistActivity) open(open(main, R.id.leftrl), R.id.black_list);
        assertEquals(1, rows(blacklist, R.id.blacklistlv));
        // Unblocking on the backend first makes the screen's own unblock request fail.
        Host.api("/contact/unblock", myToken(), "id", c[0], "resource", "phone");
        row(blacklist, R.id.blacklistlv, 0).findViewById(R.id.removeiv).performClick();
        // The click is sent directly, without press and its 100 ms pause. This lets the assertion
        // below see the row removed at once, before the failure arrives. After the failure toast,
        // the row and the list come back.
        dialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertEquals(0, rows(blacklist, R.id.blacklistlv));
        assertTrue(Host.waitFor(() -> "移除黑名单失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, rows(blacklist, R.id.blacklistlv));
        assertTrue(shown(blacklist, R.id.blacklistlv));
    }

    @Test
    public void remarkAfterBeingDeletedSaysNoLongerFriendAndDeleteStillSucceeds() throws Exception {
        String[] b = Host.register("Bob");
        befriend(b);
        Activity card = tap(friends(1), R.id.contact_list, 0);
        // Bob drops the friendship on the backend while the card is open. The remark change then
        // fails with the no-longer-friend toast, and the title keeps "Bob".
        Host.api("/contact/delete", b[1], "id", myId());
        Host.click(card, R.id.contact_detail_modify_remark);
        ((EditText) dialog().findViewById(R.id.custom_dialog_edittext)).setText("Bobby");
        press(R.id.custom_dialog_positiveButton);
        toast(R.string.contact_detail_he_is_no_longer_your_friend);
        assertEquals("Bob", text(card, R.id.contact_detail_remarks_or_nickname));
        // Delete still finishes the card. The first local contact entry is then no longer a
        // friend.
        Host.click(card, R.id.contact_detail_delete_friend);
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(card::isFinishing, 10000));
        assertFalse(((ConversationApplication) app).getContactManager().contactInfoList.get(0).isFriend());
    }

    @Test
    public void blacklistAfterPauseAndResumeDropsTheUnblockedRow() throws Exception {
        String[] c = Host.register("Carol");
        String[] d = Host.register("Dan");
        befriend(c);
        befriend(d);
        Host.api("/contact/block", myToken(), "id", c[0], "resource", "phone");
        Host.api("/contact/block", myToken(), "id", d[0], "resource", "phone");
        friends(2);
        // The screen is paused and resumed straight after setup, so its list is shown after a
        // resume.
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().pause().resume().get();
        ListView list = (ListView) blacklist.findViewById(R.id.blacklistlv);
        // getChildCount counts laid-out row views, not adapter items. So this checks what the
        // ListView really shows after the unblock.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
        list.getChildAt(0).findViewById(R.id.removeiv).performClick();
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 5000));
    }

    @Test
    public void reAddConfirmedAfterTheListChangedUpdatesTheTappedRequest() throws Exception {
        String[] b = Host.register("Bob");
        String[] c = Host.register("Carol");
        String[] d = Host.register("Dan");
        Host.api("/contact/add", b[1], "id", myId(), "message", "I am Bob");
        Host.api("/contact/add", c[1], "id", myId(), "message", "I am Carol");
        // The controller is kept so the screen can be paused and resumed while a dialog is still
        // open.
        ActivityController<FriendsListNewActivity> screen = Robolectric.buildActivity(FriendsListNewActivity.class).setup();
        Activity news = screen.get();
        assertTrue(Host.waitFor(() -> rows(news, R.id.contact_list) == 2, 15000));
        List<ContactInfo> requests = ((ConversationApplication) app).getContactManager().newContactInfoList;
        // Row 1 is aged past 15 days, and its user id is saved. The id tells the tapped request
        // apart once the list is reloaded.
        requests.get(1).setCreateTime(System.currentTimeMillis() / 1000 - 16 * 86400);
        String tapped = requests.get(1).getUserInfo().getId();
        row(news, R.id.contact_list, 1).findViewById(R.id.agree).performClick();
        // This confirms only the first, re-add dialog. The add-request dialog stays open while
        // Dan's request arrives.
        press(R.id.custom_dialog_positiveButton);
        Host.api("/contact/add", d[1], "id", myId(), "message", "I am Dan");
        // Resuming reloads three requests, and the tapped one ends up at index 2. Confirming the
        // still-open dialog must update that request, turning it to "r" with the saved id, and
        // leave index 1 at "w".
        screen.pause().resume();
        assertTrue(Host.waitFor(() -> rows(news, R.id.contact_list) == 3, 15000));
        press(R.id.custom_dialog_positiveButton);
        assertTrue(Host.waitFor(() -> "r".equals(requests.get(2).getRelation()), 15000));
        assertEquals(tapped, requests.get(2).getUserInfo().getId());
        assertEquals("w", requests.get(1).getRelation());
    }

    @Test
    public void recycledRowOfAnAcceptedRequestSendsNothing() throws Exception {
        Activity news = newFriendsWithTwoRequests();
        List<ContactInfo> requests = ((ConversationApplication) app).getContactManager().newContactInfoList;
        // Accepts row 1 normally first, so that row's request is already a friend.
        row(news, R.id.contact_list, 1).findViewById(R.id.agree).performClick();
        assertTrue(Host.waitFor(() -> "f".equals(requests.get(1).getRelation()), 15000));
        ListView list = (ListView) news.findViewById(R.id.contact_list);
        // The view made for row 0 is passed back as convertView for position 1, as a recycling
        // ListView would do. Clicking its button must not accept row 0's request, so the wait is
        // expected to time out after 3 s.
        list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).findViewById(R.id.agree).performClick();
        assertFalse(Host.waitFor(() -> "f".equals(requests.get(0).getRelation()), 3000));
    }

    @Test
    public void longPressOnAvatarOffersSaveAndKeepsTheScreen() throws Exception {
        String[] b = Host.register("Bob");
        // The avatar screen is started with Bob's search result parsed into a ContactInfo.
        DisplayImageAvatarActivity.startThisActivity(main,
                ContactInfo.fromJson(Host.api("/contact/search", myToken(), "key", b[0]).get("result").toString()));
        Activity avatar = Host.next(main, 10000);
        View image = avatar.findViewById(R.id.display_image_view);
        // A down event, 1 s of waiting, then an up event with event time 1000 makes a long press
        // on the image. This must bring up a dialog and leave the screen open.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.waitFor(() -> false, 1000);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitFor(() -> false, 100);
        assertTrue(dialog().isShowing());
        assertFalse(avatar.isFinishing());
    }
}
