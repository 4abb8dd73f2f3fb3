/*
 * Shows the user's friends, meaning contacts whose relation is friend or blocked, grouped by the
 * first letter of their sort key, with a letter bar, a search box and rows that open the
 * new-friend and add-contact screens. onCreate builds the views and fills them from the contact
 * list cached in the application's contact manager. Each onResume posts a delayed message, but
 * only if write-storage permission is granted; its handler requests the contact list from the
 * server. onSuccess merges phone-book names into the result, replaces the cache, and then rebuilds
 * the display through initContactList, sortGroup and onContactsListChanged. One list instance
 * backs the adapter, indexer, letter bar, search and item clicks, so every filter clears and
 * refills it in place and then calls sortGroup.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.NewFriendListStatus;
import eu.pelnemex.conversations.ui.friends.enumeration.Relation;
import eu.pelnemex.conversations.ui.friends.widget.ClearEditText;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.BladeView;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;
import eu.pelnemex.conversations.ui.view.BadgeView;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.xml.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, item-click, title-bar and HTTP callback, since
 * requestContactInfoListFromServer passes this to HttpUtil, which then calls onSuccess or onError.
 */
public class FriendsListActivity extends XmppActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CustomTitleBarView.BtnClickListener {

    private static final String TAG = "FriendsListActivity";

    protected ListView contactsListView;

    /**
     * The adapter receives this same instance, so it is never reassigned, only cleared and
     * refilled. Its order is the row order that onItemClick relies on.
     */
    private List<ContactInfo> list = new ArrayList<ContactInfo>();
    private ClearEditText searchField;
    private BladeView mLetterListView;
    private MySectionIndexer mIndexer;
    private LinearLayout noContactPrompt;
    protected FriendsSortAdapter friendAdapter;
    private Button newFriends;
    private Button addFriends;
    private BadgeView badgeView;
    private View divide;
    private View white;
    private View shader;
    private RelativeLayout listrl;
    /**
     * One count per section string from SortListViewUtils.getList(list), in the same order. It is
     * recomputed by sortGroup whenever list changes.
     */
    private int[] counts;
    private LinearLayout linearLayout;

    /**
     * Intent extra read once in onResume. A value of REDIRECT_NEW_CONTACT opens
     * FriendsListNewActivity right after this screen resumes.
     */
    public static final String REDIRECT_MODE = "REDIRECT_MODE";

    public static final int REDIRECT_NEW_CONTACT = 1;

    public static final int NO_REDIRECT = 0;

    @Override
    protected void refreshUiReal() { }

    @Override
    public void onBackendConnected() {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * DELAY_MSG is the what-code that the handler reacts to. DELAY_LONG is the 500 ms wait before
     * the server request.
     */
    private final int DELAY_MSG = 0x0;
    private final int DELAY_LONG = 500;
    @Override
    public void onResume() {
        super.onResume();
        // 权限验证 如果权限验证通过 延迟发送请求到服务器
        if(PermissionUtils.checkPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")){
            // onPause removes this message, so leaving within 500 ms sends no request, and every
            // later resume posts a new one.
            handler.sendEmptyMessageDelayed(DELAY_MSG, DELAY_LONG);
            Log.v(TAG,"=-=-=hasNewFriend=-=-="+getConversationApplication().hasNewFriend);
        }

        // The new-friends badge shows the application's unread add-contact count;
        // onContactMessageReceived also refreshes it.
        int xmppmsgcount = Integer.valueOf(getConversationApplication().getAddContactUnreadCount());
        badgeView.setCount(xmppmsgcount);

        int flag = this.getIntent().getIntExtra(REDIRECT_MODE, NO_REDIRECT);
        // Replacing the intent after reading the flag makes the next onResume see NO_REDIRECT, so
        // the redirect happens only once per delivered intent.
        this.setIntent(new Intent());
        switch (flag) {
            case NO_REDIRECT:
                break;
            case REDIRECT_NEW_CONTACT:
                ActivityUtil.switchActivity(this, FriendsListNewActivity.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(DELAY_MSG);
    }

    /**
     * SEARCH and HAVE_FRIENDS both show the list area and hide the empty prompt, differing only in
     * background colour: light gray versus white. NO_FRIENDS hides the list area and shows the
     * prompt without touching the background. Any other status changes nothing.
     */
    private void viewSwitcher(NewFriendListStatus flag) {

        if (flag.getId() == NewFriendListStatus.SEARCH.getId()) {
            linearLayout.setBackgroundColor(getResources().getColor(R.color.light_gray));
            listrl.setVisibility(View.VISIBLE);
            divide.setVisibility(View.VISIBLE);
            white.setVisibility(View.VISIBLE);
            shader.setVisibility(View.VISIBLE);
            noContactPrompt.setVisibility(View.GONE);
        } else if (flag.getId() == NewFriendListStatus.HAVE_FRIENDS.getId()) {
            linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
            listrl.setVisibility(View.VISIBLE);
            divide.setVisibility(View.VISIBLE);
            white.setVisibility(View.VISIBLE);
            shader.setVisibility(View.VISIBLE);
            noContactPrompt.setVisibility(View.GONE);
        } else if(flag.getId() == NewFriendListStatus.NO_FRIENDS.getId()){
            listrl.setVisibility(View.GONE);
            divide.setVisibility(View.GONE);
            white.setVisibility(View.GONE);
            shader.setVisibility(View.GONE);
            noContactPrompt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Copies from the cached contact list, in cache order, each entry whose relation is non-empty
     * and equals the FRIEND or BLOCKED id, then calls sortGroup to rebuild counts and refresh the
     * views.
     */
    private void initContactList(boolean fromCache) {
        List<ContactInfo> contactInfos = getConversationApplication().getContactManager().contactInfoList;
        list.clear();
        for(int i=0; i<contactInfos.size(); i++) {
            if (!TextUtils.isEmpty(contactInfos.get(i).getRelation())) {
                if (contactInfos.get(i).getRelation().equals(Relation.FRIEND.getId()) ||
                        contactInfos.get(i).getRelation().equals(Relation.BLOCKED.getId())) {
                    list.add(contactInfos.get(i));
                }
            }
        }
        sortGroup();
    }

    /**
     * An empty query clears the adapter's search key and restores the full friend list. Otherwise
     * an entry matches on a case-sensitive substring test of username, then pid, then non-empty
     * remarks; for example, query "an" matches username "Jane".
     */
    private void searchInLocalData(String query) {
        if(query.isEmpty()) {
            friendAdapter.setSearchKey(null);
            initContactList(true);
        } else {
            friendAdapter.setSearchKey(query);
            list.clear();
            if(getConversationApplication().getContactManager().contactInfoList == null ||
                    getConversationApplication().getContactManager().contactInfoList.isEmpty()) {
                // If the cache is null or empty, the method returns with list cleared and skips
                // sortGroup.
                return;
            }
            for (ContactInfo contactInfo : getConversationApplication().getContactManager().contactInfoList) {
                if (!TextUtils.isEmpty(contactInfo.getRelation())) {
                    if (contactInfo.getRelation().equals(Relation.FRIEND.getId()) ||
                            contactInfo.getRelation().equals(Relation.BLOCKED.getId())) {
                        UserInfo userInfo = contactInfo.getUserInfo();
                        if (userInfo != null && userInfo.getUsername().contains(query)) {
                            list.add(contactInfo);
                        } else if (userInfo != null && userInfo.getPid().contains(query)) {
                            list.add(contactInfo);
                        } else if (!TextUtils.isEmpty(contactInfo.getRemarks())) {
                            if (contactInfo.getRemarks().contains(query))
                                list.add(contactInfo);
                        }
                    }
                }
            }

            sortGroup();
        }
    }

    /**
     * 向服务器端请求联系人列表
     */
    protected void requestContactInfoListFromServer() {
        // The request description comes from UrlUtil. The reply reaches onSuccess under the
        // request name "/contact/list", or else onError.
        HttpRequestModel model = UrlUtil.getListContactRequest();
        HttpUtil.INSTANCE.sendHttpRequest(model,this,this);
    }

    /**
     * 刷新ListView
     */
    public void onContactsListChanged() {
        // After every list change, this picks the empty prompt or the list layout, then redraws
        // the adapter if one exists.
        if(null == list || list.size() == 0){
            viewSwitcher(NewFriendListStatus.NO_FRIENDS);
        } else {
            viewSwitcher(NewFriendListStatus.HAVE_FRIENDS);
        }
        if(friendAdapter != null){
            friendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(HttpRequestModel model, String result) {
        Log.v(TAG, "=-=-=result=-=-=" + result);
        dismissLoadingDialog();
        // Only "/contact/list" is handled; any other request name only dismisses the loading
        // dialog.
        switch (model.getRequestName()){
            case "/contact/list":
                try{
                    // list is cleared before parsing, so a parse failure leaves it empty, and the
                    // onError path then shows the no-friends prompt.
                    list.clear();
                    List<ContactInfo> contactInfos = JsonUtil.parseJsonArray(result, ContactInfo.class);

                    // This choice uses the raw server result before the friend or blocked filter.
                    // The sortGroup call reached through initContactList switches again based on
                    // the filtered list.
                    if(contactInfos.isEmpty()){
                        viewSwitcher(NewFriendListStatus.NO_FRIENDS);
                    }else {
                        viewSwitcher(NewFriendListStatus.HAVE_FRIENDS);
                    }

                    List<PhoneContactDb> phoneContactDbs = getConversationApplication().getContactManager().getPhoneContactInfoList(null);
                    if(contactInfos != null && contactInfos.size() > 0){
                        for(int i=0; i<contactInfos.size(); i++){
                            if(contactInfos.get(i).getUserInfo() != null){
                                // Only users with status "p" take a phone-book name. The first
                                // phone contact whose phone equals the user's mobile replaces
                                // username and alphabetic, and break stops the search there. For
                                // example, mobile "555" matching a phone contact named "Ann" makes
                                // the username "Ann".
                                if("p".equals(contactInfos.get(i).getUserInfo().getStatus())){
                                    // 用手机通讯录中的名字替换对应号码的用户名
                                    if(phoneContactDbs != null && phoneContactDbs.size() > 0){
                                        for(int j = 0; j < phoneContactDbs.size(); j++){
                                            PhoneContactDb phoneContactDb = phoneContactDbs.get(j);
                                            if(contactInfos.get(i).getUserInfo().getMobile() != null &&
                                                    contactInfos.get(i).getUserInfo().getMobile().equals(phoneContactDb.getPhone())){
                                                contactInfos.get(i).getUserInfo().setUsername(phoneContactDb.getName());
                                                contactInfos.get(i).getUserInfo().setAlphabetic(phoneContactDb.getAlphabetic());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The cache is replaced first because initContactList reads from it.
                    getConversationApplication().getContactManager().resetContactInfoList(contactInfos);
                    initContactList(true);
                }catch (Exception e){
                    // Any exception during parsing or merging goes to onError with the local
                    // JSON_ERROR code.
                    VolleyError volleyError = new VolleyError("parse json failed");
                    onError(model,Constants.LocalErrorCode.JSON_ERROR,volleyError);
                    return;
                }
                break;
        }
    }

    @Override
    public void onError(HttpRequestModel model, int statusCode, VolleyError error) {
        Log.e(TAG,"=-=-=error=-=-="+error.getMessage());
        dismissLoadingDialog();
        // Re-sorting whatever list holds keeps the indexer, letter bar and visible layout
        // consistent after a failed request.
        sortGroup();
    }

    @Override
    public String onOobMessageReceived(eu.pelnemex.conversations.entities.Message message) {
        String oob = super.onOobMessageReceived(message);
        // For the "add_contact" out-of-band type, shows a toast and refreshes the views; other
        // types only pass through to the caller.
        if(oob.equals("add_contact")){
            newFriendRequest(message.getOobElement());
        }
        return oob;
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes list directly because the adapter is built on the same list and the
        // list view has no header rows.
        ContactInfo contactInfo = list.get(position);
        
        ContactDetailsActivity.startThisActivity(this, contactInfo, true);
    }

    private void newFriendRequest(Element xmlElement){
        Toast.makeText(this,"您有新的好友请求",Toast.LENGTH_SHORT).show();
        onContactsListChanged();
    }


    /**
     * Builds the indexer and adapter over list while it is still empty, and keeps the letter bar
     * hidden. It then wires search through InputAndSearch and fills list from the cache; the
     * indexer must exist before initContactList, because sortGroup updates it.
     */
    private void initView() {
        setContentView(R.layout.activity_friends_sort);
        initActionBar();

        contactsListView = (ListView) findViewById(R.id.contact_list);
        contactsListView.setDivider(null);
        listrl = (RelativeLayout) findViewById(R.id.listrl);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        noContactPrompt = (LinearLayout) findViewById(R.id.no_contact_prompt);
        divide = findViewById(R.id.divideview);
        white =findViewById(R.id.whiteview);
        shader = findViewById(R.id.shaderview);


        newFriends = (Button)findViewById(R.id.new_friends);
        newFriends.setOnClickListener(this);
        addFriends = (Button)findViewById(R.id.add_friends);
        addFriends.setOnClickListener(this);

        counts = computePreGroupItem(list);
        // The indexer is created once here and later refreshed through update in sortGroup rather
        // than replaced.
        mIndexer = new MySectionIndexer(SortListViewUtils.getList(list), counts);

        friendAdapter = new FriendsSortAdapter(this, mIndexer, list );
        friendAdapter.setIsAgreeVisiable(false);


        contactsListView.setAdapter(friendAdapter);

        contactsListView.setOnItemClickListener(this);
        mLetterListView = (BladeView) findViewById(R.id.mLetterListView);

        mLetterListView.setVisibility(View.GONE);
        mLetterListView.refreshBladeView(SortListViewUtils.getList(list));
        // jump to the first item of the touched letter's section
        mLetterListView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (s != null) {
                    // The touched letter's index in the section list is the section number.
                    // getPositionForSection maps it to the first row of that section, and -1 means
                    // no row, so the selection stays unchanged.
                    int section = SortListViewUtils.getList(list).indexOf(s);
                    int position = mIndexer.getPositionForSection(section);
                    Log.i(TAG, "=-=-=s:" + s + ",section:" + section + ",position:" + position);
                    if (position != -1) {
                        contactsListView.setSelection(position);
                    }
                }
            }
        });
        searchField = (ClearEditText) findViewById(R.id.search_field);
        searchField.setHint(getString(R.string.search_hint));
        findViewById(R.id.new_friendsrl).setOnClickListener(this);
        findViewById(R.id.addcontactrl).setOnClickListener(this);
        badgeView = (BadgeView)findViewById(R.id.newfriends_item_badge);

        // The search callback refilters list in place through searchInLocalData and returns that
        // same list to InputAndSearch.
        new InputAndSearch(this, searchField, friendAdapter, new Search() {
            @Override
            public void viewChangeBefore() {

            }

            @Override
            public List searchLocalData(String sname) {
                searchInLocalData(sname);
                return list;
            }

            @Override
            public void viewChangeAfter() {

            }
        });

        initContactList(true);
        // initContactList already ran onContactsListChanged through sortGroup, so this repeats the
        // empty-list switch.
        if(null == list || list.size() == 0){
            viewSwitcher(NewFriendListStatus.NO_FRIENDS);
        }
    }

    private void initActionBar(){
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setTitleSTR(getResources().getString(R.string.friend));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setRightBtnVisable(false);
        getTitleBar().setTitleBarClickListener(this);
        setBackGroundColor(R.color.primary_yellow);
    }

    /**
     * Sizes the result to the number of section strings. For each item with a non-empty sort key,
     * it maps the first character through transferSpecialCharter, upper-cases it and increments
     * that letter's slot. With sections [A, B] and keys "amy", "bob" and "Bill", the result is [1,
     * 2]. Items with empty keys are not counted.
     */
    private int[] computePreGroupItem(List<ContactInfo> friendList){
        int[] result = new int[SortListViewUtils.getList(friendList).size()];
            for(int i=0; i<friendList.size(); i++){
                String sortKey = friendList.get(i).getSortKey();
                if (!TextUtils.isEmpty(sortKey)) {
                    Character firstChar = SortListViewUtils.transferSpecialCharter(sortKey.charAt(0));
                    int index = SortListViewUtils.getList(friendList).indexOf(String.valueOf(firstChar).toUpperCase());
                    result[index]++;
                }
            }
        return result;
    }

    /**
     * Order matters: sections and counts are computed together so they line up, the indexer is
     * updated before the adapter and letter bar use it, and onContactsListChanged redraws last.
     */
    private void sortGroup(){
        List<String> sections = SortListViewUtils.getList(list);
        counts = computePreGroupItem(list);
        mIndexer.update(sections,counts);
        friendAdapter.setmIndexer(mIndexer);
        mLetterListView.refreshBladeView(sections);
        onContactsListChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both rows only open another activity; this screen stays on the back stack.
            case R.id.new_friendsrl: {
                ActivityUtil.switchActivity(this, FriendsListNewActivity.class);
                break;
            }
            case R.id.addcontactrl: {
                ActivityUtil.switchActivity(this, FriendsImportChannelList.class);
                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void titleBarLeftClick() {
        finish();
    }

    @Override
    public void titleBarRightClick() {

    }
    @Override
    public void onContactMessageReceived(ContactMessage message){
        super.onContactMessageReceived(message);
        // The badge is re-read only when the message carries a positive count, but the list is
        // always refreshed.
        if(message.getXmppmsgcount() > 0){
            int xmppcount = Integer.valueOf(getConversationApplication().getAddContactUnreadCount());
            badgeView.setCount(xmppcount);
        }
        onContactsListChanged();
    }

    /**
     * The handler is built with the looper of the thread constructing the activity, so the delayed
     * server request starts on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DELAY_MSG) {
                requestContactInfoListFromServer();
            }
        }
    };


    // hides the soft input pad when the activity stops
    @Override
    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard from the focused view's window, if there is a focused view, so
        // it does not stay open after the screen stops.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null && imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
