/*
 * Shows the contact manager's contacts in a letter-sectioned list with an A-Z side bar, and
 * filters them as search text changes. onCreateView builds the list, section indexer, adapter and
 * side bar, then calls refreshUI. Refresh, search and sortGroup all rebuild the shared
 * contactInfoList in place. They then recount the contacts in each letter group and push the
 * counts to the indexer and the side bar. sortGroup uses mIndexer and mLetterListView, so it can
 * only run after onCreateView has assigned them.
 */
package eu.pelnemex.conversations.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.ui.friends.ContactDetailsActivity;
import eu.pelnemex.conversations.ui.friends.FriendsListNewActivity;
import eu.pelnemex.conversations.ui.friends.FriendsSortAdapter;
import eu.pelnemex.conversations.ui.friends.enumeration.SpecialContact;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.BladeView;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;
import eu.pelnemex.conversations.xml.Element;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemClickListener {
    protected ListView contactsListView;
    protected FriendsSortAdapter friendAdapter;
    /**
     * The adapter is given this same instance, so every rebuild must clear and refill it in place
     * instead of replacing it.
     */
    private List<ContactInfo> contactInfoList = new ArrayList<>();
    private static final String TAG = "ContactListFragment";
    private BladeView mLetterListView;// A-Z listview
    /**
     * One count per section, indexed like the letter list from SortListViewUtils.getList.
     */
    private int[] counts;
    private MenuItem menuSearchView;


    private EditText mSearchEditText;// input box,
    // the filter input contacts;
    private LinearLayout noContactPrompt;
    private MySectionIndexer mIndexer;



    private LinearLayout linearLayout;

    private View rootView;

    public ContactListFragment() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public void onPermissionChecked(boolean granted) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_friends_sort, container, false);
        contactsListView = (ListView) rootView.findViewById(R.id.contact_list);
        // On first creation contactInfoList is still empty, so every count is zero; the refreshUI
        // call at the end fills the list and recounts.
        counts = computePreGroupItem(contactInfoList);
        mIndexer = new MySectionIndexer(SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList), counts);
        friendAdapter = new FriendsSortAdapter(getContext(), mIndexer, contactInfoList);
        friendAdapter.setIsAgreeVisiable(false);
        contactsListView.setAdapter(friendAdapter);
        contactsListView.setOnItemClickListener(this);

        mLetterListView = (BladeView) rootView.findViewById(R.id.mLetterListView);
        mLetterListView.refreshBladeView(SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList));
        mLetterListView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onItemClick(String s) {
                // A tapped letter is turned into its index in the section list and then into a
                // list row; a position of -1 means no row for that letter, so the list does not
                // move.
                if (s != null) {
                    // section
                    int section = SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList).indexOf(s);
                    // indexer section
                    int position = mIndexer.getPositionForSection(section);
                    Log.i(TAG, "=-=-=s:" + s + ",section:" + section + ",position:" + position);
                    if (position != -1) {
                        contactsListView.setSelection(position);
                    }
                }
            }
        });
        // This has to come after mLetterListView is assigned, because refreshUI reaches sortGroup,
        // which refreshes the side bar.
        refreshUI();
        return rootView;

    }


    private void initContactList(boolean needAddNewFriend) {
        contactInfoList.clear();
        contactInfoList.addAll(getConversationApplication().getContactManager().contactInfoList);
        if (needAddNewFriend) {
            // The special new-friend entry is inserted at its own fixed index after the copy, so
            // it sits among the real contacts.
            contactInfoList.add(SpecialContact.NEW_FRIEND.getPosition(), SpecialContact.NEW_FRIEND.getContactInfo());
        }
        sortGroup();
    }

    @Override
    public void refreshUI() {
        // Does nothing until onCreate has run.
        if (isCreated()) {
            contactInfoList.clear();
            contactInfoList.addAll(getConversationApplication().getContactManager().contactInfoList);
            // The new-friend entry is added on every refresh and is also counted by sortGroup.
            contactInfoList.add(SpecialContact.NEW_FRIEND.getPosition(), SpecialContact.NEW_FRIEND.getContactInfo());
            friendAdapter.notifyDataSetChanged();
            dismisBlockDialog();
            sortGroup();
        }
    }

    public void showBlockDialog() {
        if (isCreated()) {
            showLoadingDialog();
        }
    }

    public void dismisBlockDialog() {
        if (isCreated()) {
            dismissLoadingDialog();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The key is handed to the adapter and the list is rebuilt for it, then the adapter is
        // notified once.
        String searchKey = s.toString();
        friendAdapter.setSearchKey(searchKey);
        serchInLocalData(searchKey);
        friendAdapter.notifyDataSetChanged();
    }


    private void serchInLocalData(String searchKey) {
        contactInfoList.clear();
        // An empty key clears the adapter's key and restores the full list, without the new-friend
        // entry.
        if (searchKey.isEmpty()) {
            friendAdapter.setSearchKey(null);
            contactInfoList.addAll(getConversationApplication().getContactManager().contactInfoList);
            sortGroup();
            return;
        }
        // For a null or empty source list, contactInfoList stays empty because it was already
        // cleared.
        if (getConversationApplication().getContactManager().contactInfoList == null) {
            return;
        }
        if (getConversationApplication().getContactManager().contactInfoList.isEmpty()) {
            return;
        }
        // Fields are tried in the order mobile, alphabetic, username, each as a case-sensitive
        // substring. A contact is added once at its first match, so one that matches several
        // fields is not duplicated. For example, the key "138" adds a contact whose mobile is
        // "13800000000".
        for (ContactInfo contactInfo : getConversationApplication().getContactManager().contactInfoList) {
            UserInfo info = contactInfo.getUserInfo();
            if (info.getMobile().contains(searchKey)) {
                this.contactInfoList.add(contactInfo);
                continue;
            } else if (info.getAlphabetic().contains(searchKey)) {
                this.contactInfoList.add(contactInfo);
                continue;
            } else if (info.getUsername().contains(searchKey)) {
                this.contactInfoList.add(contactInfo);
                continue;
            }
        }
        sortGroup();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The click position indexes contactInfoList directly.
        ContactInfo contactInfo = contactInfoList.get(position);
        // A "#" relation on the first row opens FriendsListNewActivity instead of the details.
        if (position == 0 && contactInfoList.get(position).getRelation().equals("#")) {
            ActivityUtil.switchActivity(getContext(), FriendsListNewActivity.class);
            return;
        }
        ContactDetailsActivity.startThisActivity(getActivity(), contactInfo, true);
    }


    private void newFriendRequest(Element element) {
        // Shows a short toast about a new friend request, then reloads the list.
        Toast.makeText(getContext(), "您有新的好友请求", Toast.LENGTH_SHORT).show();
        refreshUI();
    }




    /**
     * Counts the contacts in each letter group.
     *
     * @param contactInfoList the contacts to count
     * @return the number of contacts per section, in section order
     */
    private int[] computePreGroupItem(List<ContactInfo> contactInfoList) {
        // The array has one slot per section letter. Each contact counts toward the upper-cased
        // first letter of its alphabetic name; for example, "zhang" gives "Z" and increments
        // counts[indexOf("Z")]. Contacts with an empty alphabetic name are skipped. A letter
        // missing from the section list is printed and not counted.
        int[] counts = new int[SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList).size()];
        for (int i = 0; i < contactInfoList.size(); i++) {
            ContactInfo contactInfo = contactInfoList.get(i);
            if (TextUtils.isEmpty(contactInfo.getUserInfo().getAlphabetic())) {

            } else {
                String firstCharacter = contactInfo.getUserInfo().getAlphabetic().substring(0, 1).toUpperCase();
                int pos = SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList).indexOf(firstCharacter);
                if (pos != -1) {
                    counts[pos]++;
                } else {
                    System.out.println("=-=-=firstCharacter=-=-=" + firstCharacter);
                    for (String string : SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList)) {
                        System.out.print("=-=-=s=-=-=" + string + " ,");
                    }
                }
            }
        }
        return counts;
    }

    // re-sort;
    private void sortGroup() {

        // Counts come from the currently shown list, but the section letters always come from the
        // full contact list. After filtering, letters with no matching contact therefore keep a
        // count of zero.
        counts = computePreGroupItem(contactInfoList);
        mIndexer.update(SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList), counts);
        friendAdapter.setmIndexer(mIndexer);
        mLetterListView.refreshBladeView(SortListViewUtils.getList(getConversationApplication().getContactManager().contactInfoList));
    }
}
