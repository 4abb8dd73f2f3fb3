/*
 * Shows the phone's address book as a list grouped by the first letter of each name's pinyin, and
 * lets the user send a friend request or an invitation to a listed person. Once the title bar has
 * loaded, the contacts permission is checked, and the contacts are read on a worker thread that
 * reports back through `handler` with negative message codes. The raw contacts are then sent to
 * the server as JSON to sync; a successful sync triggers a fetch of the server's list, which is
 * merged, swapped into `list` on the UI thread and saved through the contact manager. `list` is
 * the one collection shown by the adapter, indexer and letter bar, so it is changed in place and
 * re-sorted, and `sortGroup` is called after each change. `server` is written on a worker thread
 * and read on the UI thread under `serverListLock`.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.karumi.dexter.PermissionToken;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.NetStateUtils;
import eu.pelnemex.conversations.common.util.Pinyin4jUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.TimeInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContact;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.ui.TitleBarActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.Relation;
import eu.pelnemex.conversations.ui.friends.widget.ClearEditText;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.BladeView;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomEditTextDialog;
import eu.pelnemex.conversations.ui.widget.PermissionDialog;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机本地通讯录列表
 */
public class ImportPhoneContactActivity extends XmppActivity implements CustomTitleBarView.BtnClickListener {
    /**
     * Log tag, also used for the result logging in the HTTP callbacks.
     */
    private final static String TAG = "PhoneContact";
    /**
     * Runtime permission string, compared with the permission named in the grant and denial
     * callbacks.
     */
    private static final String CONTACT_PERMISSION = "android.permission.READ_CONTACTS";
    /**
     * Index of the dialog button whose background shows the grant state; it matches the single
     * button set with `setButton1`.
     */
    private static final int CONTACT_PERMISSION_INDEX = 1;
    /**
     * Message codes handled by `handler`, all negative; the worker thread in `readLocalContact`
     * sends four of them and the server-list thread sends `REFRESH`.
     */
    private static final int REFRESH = -22;
    private static final int OK = -11;
    private static final int LOADING = -33;
    private static final int PERMISSION_FAILED =-44;
    private static final int ZERO_SIZE_FAILED=-55;

    /**
     * Rationale dialog; it is null until the first check finds the permission missing, so later
     * uses guard against null.
     */
    private PermissionDialog permissionDialog;
    private ListView phoneContactList;
    private ImportPhoneContactAdapter contactAdapter;
    private List<PhoneContact> listPhoneContact;
    /**
     * Rows shown on screen: first the cached entries, later the merged server list; the same
     * object is handed to the adapter, so it is cleared and refilled rather than reassigned.
     */
    private List<PhoneContactDb> list;
    private List<PhoneContactDb> local;
    private BladeView mLetterListView;
    private MySectionIndexer mIndexer;
    /**
     * Row count per letter section, in the same order as the section list from
     * `SortListViewUtils.getList(list)`.
     */
    private int[] counts;
    /**
     * Numbers that `getContactFromPhoneAndSIM` is told to leave out when reading the address book.
     */
    private List<String> discardNumbers;
    private AcquireLocalContact localContact;
    private ClearEditText searchField;
    private View topwhite, whiteview, shaderview, backGroundView;
    /**
     * Guards `server` between the thread that parses the server reply and the `REFRESH` branch on
     * the UI thread.
     */
    private Object serverListLock = new Object();

    /**
     * Latest contact list parsed from the server reply, with phones and pinyin filled in.
     */
    private List<PhoneContactDb> server;
    /**
     * Makes the rationale dialog appear only on the first title-bar load; later loads check again
     * without prompting.
     */
    private boolean hasCheckedPermission = false;
    /**
     * Set by `handler` on every message, including the first `LOADING`, so once a read has started
     * no later permission check starts another one.
     */
    private volatile boolean hasReadLocalContact = false;
    private ImageView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_phone_contact);
        emptyView = (ImageView) findViewById(R.id.empty_image);
        backGroundView = findViewById(R.id.bgview);
        init();
        // Both flags are reset after `init`, so the first title-bar callback prompts for the
        // permission.
        hasCheckedPermission = false;
        hasReadLocalContact = false;
        // The permission check waits for the title bar to finish loading, because the listener is
        // what calls `contactPermissionCheck`.
        setTitleBarListener(mTitleBarLoadListener);
    }

    private TitleBarActivity.TitleBarListener mTitleBarLoadListener = new TitleBarActivity.TitleBarListener() {
        @Override
        public void titleBarLoaded() {
            // First load: show the rationale dialog if the permission is missing. Later loads pass
            // false, which only reads contacts when the permission has been granted in the
            // meantime.
            if (!hasCheckedPermission) {
                hasCheckedPermission = true;
                contactPermissionCheck(true);
            } else {
                contactPermissionCheck(false);
            }
        }
    };

    /**
     * 读取通讯录权限验证
     *
     * @param showRationale 是否显示权限弹窗
     */
    public void contactPermissionCheck(boolean showRationale) {
        // Before Marshmallow the permission is granted at install time, so contacts are read
        // directly when they have not been read yet.
        if (PermissionUtils.isOverMarshmallow()) {
            boolean hasPermission = PermissionUtils.checkPermission(this, CONTACT_PERMISSION);
            // Without the permission and with `showRationale` false, nothing happens; the user has
            // to come back to trigger another check.
            if (!hasPermission && showRationale) {
                permissionDialog = new PermissionDialog
                        .Builder(this)
                        .setTitle(R.string.contact_permission_rational_title)
                        .setButton1(R.string.contact_permission_tip, CONTACT_PERMISSION)
                        .setCanceledOnTouchOutside(false)
                        .create();
                // Marks the button as not granted before showing; the grant and denial callbacks
                // later flip this same button.
                permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, hasPermission);
                permissionDialog.show();
            } else if (hasPermission && !hasReadLocalContact) {
                readLocalContact();
            }
        } else {
            if (!hasReadLocalContact) {
                readLocalContact();
            }
        }
    }

    //显示通讯录权限设置 dialog
    public void showGotoPermissionSettingsDialog() {
        // Sends the user toward the system settings, since the app can no longer ask for the
        // permission itself.
        PermissionUtils.permissionGotoSettingsDialog(this, CONTACT_PERMISSION);
    }

    @Override
    public void showPermissionGranted(String permission) {
        // Only the contacts permission changes the dialog; the read below runs for any granted
        // permission.
        if (CONTACT_PERMISSION.equals(permission)) {
            if (permissionDialog != null) {
                permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, true);
                permissionDialog.dismiss();
            }
        }
        readLocalContact();
    }

    @Override
    public void showPermissionDenied(String permissionRequested, boolean neverAskAgainChecked) {
        if (CONTACT_PERMISSION.equals(permissionRequested)) {
            if (permissionDialog != null) {
                permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, false);
            }
        }
        // With "never ask again" the system prompt will not show again, so the dialog is closed
        // and the user is offered the settings page instead.
        if (neverAskAgainChecked) {
            permissionDialog.dismiss();
            showGotoPermissionSettingsDialog();
        }
    }

    @Override
    public void showPermissionRationale(final PermissionToken token) {
        // Continues the request straight away, without any extra explanation screen of its own.
        token.continuePermissionRequest();
    }

    @Override
    protected void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
        // 后台连接成功时的回调
    }

    /**
     * Created on the UI thread with the no-argument constructor, so it is bound to that thread's
     * looper; worker threads post to it to touch views and `list`.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any reply, even a failure, counts as "read", which stops later title-bar loads from
            // starting another read.
            hasReadLocalContact = true;
            dismissLoadingDialog();
            switch (msg.what) {
                // A thrown exception while reading is treated as a missing permission, and the
                // user is offered the settings page.
                case PERMISSION_FAILED:
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    showGotoPermissionSettingsDialog();
                    break;
                // An empty result is handled like a denial, because on some devices a refused read
                // comes back as an empty list instead of an exception.
                case ZERO_SIZE_FAILED:
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    showGotoPermissionSettingsDialog();

                    break;
                case OK:
                    // Hands the raw contacts to the contact manager on its own thread, keeping
                    // that work off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getConversationApplication().getContactManager().resetPhoneContactInfoList(listPhoneContact);
                        }
                    }).start();

                    // Rows are built from the raw contacts only when nothing was cached; otherwise
                    // the cached rows stay on screen until the server list arrives. Pinyin is
                    // computed from the name so that sorting and the letter sections work.
                    if (list.size() == 0) {
                        String accountUid = ConversationApplication.currentAccount.getUserInfo().getId();
                        int size = listPhoneContact.size();
                        for (int i = 0; i < size; i++) {
                            PhoneContact phonecontact = listPhoneContact.get(i);
                            PhoneContactDb phoneContactDb = new PhoneContactDb();
                            phoneContactDb.account_uid = accountUid;
                            phoneContactDb.id = phonecontact.id;
                            phoneContactDb.name = phonecontact.name;
                            phoneContactDb.phone = phonecontact.phoneNumbers;
                            phoneContactDb.pinyin = Pinyin4jUtil.getPinYin(phoneContactDb.name);
                            list.add(phoneContactDb);
                        }
                        Collections.sort(list, new CharacterComparator());
                        sortGroup();
                    }
                    // The whole raw list is sent to sync; when the "/contact/phone/sync" request
                    // succeeds, `onSuccess` calls `getPhoneContactList`, which fetches the merged
                    // list.
                    String jsonValue = JsonUtil.packageJsonObject(listPhoneContact);
                    syncPhoneContactList(jsonValue);
                    break;
                case REFRESH:
                    // The copy happens under the lock because the worker thread can still be
                    // assigning `server`; sorting and regrouping then run on `list` outside the
                    // lock.
                    synchronized (serverListLock) {
                        list.clear();
                        list.addAll(server);
                    }
                    Collections.sort(list, new CharacterComparator());
                    sortGroup();

                    break;
                case LOADING:
                    // The spinner only shows when there is nothing to display, so a cached list is
                    // not covered by it.
                    if (list != null && list.isEmpty()) {
                        showLoadingDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Activity Create
     */
    private void init() {
        //设置ActionBar
        initActionBar();
        //需要过滤的通讯录
        discardNumbers = AcquireLocalContact.getDiscardNumber(this);
        //通讯录
        phoneContactList = (ListView) findViewById(R.id.phone_contact_list);
        // No dividers between rows.
        phoneContactList.setDivider(null);
        //加载通讯录
        list = getConversationApplication().getContactManager().getPhoneContactInfoList(null);
        // Sorted before the section counts are computed, because each letter's rows must sit next
        // to each other for the indexer's positions to be right.
        Collections.sort(list, new CharacterComparator());
        //搜索框
        searchField = (ClearEditText) findViewById(R.id.search_field);
        searchField.setHint(getString(R.string.search_hint));
        localContact = new AcquireLocalContact(this);
        //初始化按首字母分栏排序组件
        counts = computePreGroupItem(list);

        // The indexer maps each section to the position of its first row, using the per-letter
        // counts.
        mIndexer = new MySectionIndexer(SortListViewUtils.getList(list), counts);
        topwhite = findViewById(R.id.topwhite);
        whiteview = findViewById(R.id.whiteview);
        shaderview = findViewById(R.id.shaderview);

        mLetterListView = (BladeView) findViewById(R.id.mLetterListView);
        // The letter bar is filled in and given a click handler but starts hidden.
        mLetterListView.setVisibility(View.GONE);
        mLetterListView.refreshBladeView(SortListViewUtils.getList(list));
        mLetterListView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            public void onItemClick(String s) {
                if (s != null) {
                    // Letter to section index to list position. For example, "C" at index 2 with
                    // counts {3, 1, 4} gives the row at position 3 + 1 = 4. A position of -1
                    // leaves the list where it is.
                    int section = SortListViewUtils.getList(list).indexOf(s);
                    int position = mIndexer.getPositionForSection(section);
                    Log.i(TAG, "=-=-=s:" + s + ",section:" + section + ",position:" + position);
                    if (position != -1) {
                        phoneContactList.setSelection(position);
                    }
                }
            }
        });
        contactAdapter = new ImportPhoneContactAdapter(this, mIndexer, list);
        contactAdapter.setOnBtnClickListener(new ImportPhoneContactAdapter.OnBtnClickListener() {
            @Override
            public void onBtnClick(View view, PhoneContactDb db) {
                // Without a network connection nothing is sent; a failure toast is shown instead.
                if (!hasNetworkConnection()) {
                    Toast.makeText(ImportPhoneContactActivity.this, R.string.add_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (db == null) {
                    return;
                }
                String relation = db.getRelation();
                // Only rows with relation NONE react. With no user info, or with user status "p",
                // the person is invited by phone number; otherwise a friend request goes to their
                // user id.
                if (!TextUtils.isEmpty(relation)) {
                    if (relation.equals(Relation.NONE.getId())) {
                        if (db.getUserInfo() == null) {
                            openInviteContactDilog(db.getPhone());
                        } else {
                            if (db.getUserInfo().getStatus() != null && db.getUserInfo().getStatus().equals("p")) {
                                openInviteContactDilog(db.getPhone());
                            } else {
                                openAddContactDilog(db.getUserInfo().getId());
                            }
                        }
                    }
                }
            }
        });

        phoneContactList.setAdapter(contactAdapter);

        // Fills the section counts and the visibility of the decoration views for the initial
        // cached list.
        sortGroup();
        //搜索框的内容变化监听事件
        new InputAndSearch(ImportPhoneContactActivity.this, searchField, contactAdapter, new Search() {
            //内容发生变化前
            @Override
            public void viewChangeBefore() {

            }

            //加载数据
            @Override
            public List searchLocalData(String inputString) {

                // Search runs over the rows currently in `list`, not over the raw phone contacts.
                return searchInLocalData(inputString);
            }

            //内容发生变化后
            @Override
            public void viewChangeAfter() {
            }
        });
    }


    private void openAddContactDilog(final String id) {
        new CustomEditTextDialog.Builder(this)
                .setTitle(R.string.add_request).setEditTextMaxLength(16)
                .setMultiLineEnabled(false)
                .setTexts(getString(R.string.i_am) + ConversationApplication.currentAccount.getUserInfo().getUsername())
                .setPositiveButton(R.string.positive, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {

                        friendsAddRequest(id, editText.getText().toString());
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .create().show();
        // Runs right after `show()`, so the white background appears together with the dialog.
        setBackGroundColor(android.R.color.white);


    }

    private boolean hasNetworkConnection() {
        if (!NetStateUtils.hasNetWorkConnection(this)) {
            return false;
        }
        return true;
    }

    /**
     * Same dialog as `openAddContactDilog`, but the confirm button sends an invitation to the
     * phone number instead of a friend request to a user id.
     */
    private void openInviteContactDilog(final String mobile) {
        new CustomEditTextDialog.Builder(this)
                .setTitle(R.string.invite).setEditTextMaxLength(16)
                .setMultiLineEnabled(false)
                .setTexts(getString(R.string.i_am) + ConversationApplication.currentAccount.getUserInfo().getUsername())
                .setPositiveButton(R.string.positive, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {
                        friendsInviteRequest(mobile, editText.getText().toString());
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .create().show();
        setBackGroundColor(android.R.color.white);


    }

    /**
     * The loading dialog opened here is closed in `onSuccess` or `onError`, because this activity
     * is passed as both callback targets.
     */
    protected void friendsAddRequest(String id, String message) {

        // `onSuccess` later reads the target back from the request's "id" parameter to find the
        // matching row.
        HttpRequestModel model = UrlUtil.getAddContactRequest(id, message);
        showLoadingDialog();
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);

    }

    protected void friendsInviteRequest(String id, String text) {
        // `onSuccess` matches the "id" parameter of this request against row phone numbers.
        HttpRequestModel model = UrlUtil.getInviteContactRequest(id, text);
        showLoadingDialog();
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);

    }

    /**
     * 排序操作
     */
    private void sortGroup() {
        // Everything below is derived from `list`, so callers sort `list` first. Sections, counts,
        // indexer, adapter and letter bar are refreshed together to keep them in step.
        List<String> sections = SortListViewUtils.getList(list);
        System.out.println("=-=-=sortGroup " + sections);
        counts = computePreGroupItem(list);
        mIndexer.update(sections, counts);
        contactAdapter.setmIndexer(mIndexer);
        mLetterListView.refreshBladeView(sections);
        // The decoration views are hidden when there are no rows, and shown again once rows exist.
        if (list == null || list.size() == 0) {
            topwhite.setVisibility(View.GONE);
            whiteview.setVisibility(View.GONE);
            shaderview.setVisibility(View.GONE);
        } else {
            topwhite.setVisibility(View.VISIBLE);
            whiteview.setVisibility(View.VISIBLE);
            shaderview.setVisibility(View.VISIBLE);
        }
        refresh();
    }

    /**
     * Counts the rows per section. Each row's pinyin initial goes through `transferSpecialCharter`
     * and is uppercased, then its section index in `getList(list)` is incremented. For example,
     * pinyin "zhangsan" adds one to the "Z" slot. Rows with empty pinyin are not counted. The
     * array length equals the number of sections.
     */
    private int[] computePreGroupItem(List<PhoneContactDb> list) {
        int[] sectionCounts = new int[SortListViewUtils.getList(list).size()];
        for (int i = 0; i < list.size(); i++) {
            String pinyin = list.get(i).pinyin;
            if (!TextUtils.isEmpty(pinyin)) {
                Character lowerC = pinyin.charAt(0);
                Character indexChar = SortListViewUtils.transferSpecialCharter(lowerC);
                sectionCounts[SortListViewUtils.getList(list).indexOf(String.valueOf(indexChar).toUpperCase())]++;
            }
        }
        return sectionCounts;
    }

    /**
     * 设置 ActionBar
     */
    private void initActionBar() {
        // Yellow title bar with a back arrow and no right button; the back arrow finishes the
        // activity through `titleBarLeftClick`.
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setTitleSTR(getResources().getString(R.string.add_phone_contact));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setRightBtnVisable(false);
        getTitleBar().setTitleBarClickListener(this);
        setBackGroundColor(R.color.primary_yellow);
    }


    /**
     * 读取本地通讯录
     */
    private void readLocalContact() {
        // The read runs off the UI thread; every result, including failures, comes back through
        // `handler`, so views are only touched there.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Sent first, so the spinner can appear before the slow read and the read flag is
                // set early.
                handler.sendEmptyMessage(LOADING);
                try {
                    listPhoneContact = localContact.getContactFromPhoneAndSIM(discardNumbers);
                    if (listPhoneContact != null && !listPhoneContact.isEmpty()) {
                        handler.sendEmptyMessage(OK);
                    } else if (listPhoneContact == null || listPhoneContact.size() == 0) {
                        //show alert dialog
                        handler.sendEmptyMessage(ZERO_SIZE_FAILED);
                    }
                } catch (Exception e) {
                    // Any exception during the read is reported as a permission failure.
                    handler.sendEmptyMessage(PERMISSION_FAILED);
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 上传通讯录
     *
     * @param jsonString
     */
    protected void uploadPhoneContactList(String jsonString) {
        // Sends the JSON through the same HTTP helper, with this activity receiving the result.
        HttpRequestModel model = UrlUtil.uploadPhoneContact(jsonString);
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);
    }


    /**
     * 同步通讯录
     *
     * @param jsonString
     */
    protected void syncPhoneContactList(String jsonString) {
        // Step two of the chain: the reply to this request, "/contact/phone/sync", leads to
        // `getPhoneContactList`.
        HttpRequestModel model = UrlUtil.syncPhoneContact(jsonString);
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);
    }


    /**
     * 获取通讯录列表
     */
    protected void getPhoneContactList() {
        // The spinner only shows when the screen is empty; its reply is handled under
        // "/contact/phone/list".
        if (list == null || list.isEmpty()) {
            showLoadingDialog();
        }
        HttpRequestModel model = UrlUtil.getPhoneContact();
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the activity leaves the foreground.
        ActivityUtil.hideSoftKeyboard(this);
    }

    @Override
    public void onSuccess(HttpRequestModel requestModel, final String result) {
        Log.v(TAG, "=-=-=result " + result);
        // Closes the dialog opened by the add, invite or list requests before the reply is
        // handled.
        dismissLoadingDialog();
        switch (requestModel.getRequestName()) {
            case "/contact/phone/list":
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // Merging and parsing run on a worker thread. The server entry is only
                        // swapped into `list` later, through `REFRESH` on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This local `list` is the cached database copy and hides the
                                // field of the same name. It is indexed by id so that server
                                // entries without a phone can take the phone of the cached entry
                                // with the same id.
                                List<PhoneContactDb> list = getConversationApplication().getContactManager().getPhoneContactInfoList(null);
                                if (list != null && !list.isEmpty()) {
                                    Map<String, PhoneContactDb> pairs = new HashMap<>();
                                    for (int i = 0; i < list.size(); i++) {
                                        pairs.put(list.get(i).getId(), list.get(i));
                                    }
                                    synchronized (serverListLock) {
                                        server = JsonUtil.parseJsonArray(result, PhoneContactDb.class);
                                        // Pinyin is taken from the server's alphabetic field, so
                                        // sorting uses the server's spelling, not one computed
                                        // locally.
                                        if (server != null && !server.isEmpty()) {
                                            for (int i = 0; i < server.size(); i++) {
                                                if (TextUtils.isEmpty(server.get(i).getPhone())) {
                                                    if (pairs.get(server.get(i).getId()) != null) {
                                                        server.get(i).setPhone(pairs.get(server.get(i).getId()).getPhone());
                                                    }
                                                }
                                                server.get(i).setPinyin(server.get(i).getAlphabetic());
                                            }
                                        }
                                    }

                                }
                                // `REFRESH` is only sent when the server returned rows, so an
                                // empty reply leaves the current list on screen.
                                if (server != null && !server.isEmpty()) {
                                    handler.sendEmptyMessage(REFRESH);
                                }

                                //保存通讯录到数据库
                                getConversationApplication().getContactManager().resetPhoneContactDbInfoList(server);
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "/contact/confirm":
                refresh();
                break;
            case "/contact/add":
                if (!TextUtils.isEmpty(result)) {
                    // The row is found by the user id sent in the request, not by anything in the
                    // reply.
                    String id = requestModel.getParams().get("id");

                    if (!TextUtils.isEmpty(id)) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getUserInfo() != null) {
                                if (id.equals(list.get(i).getUserInfo().getId())) {
                                    // "r" is written to the row and to the stored contact, and the
                                    // create time from the reply is parsed into both. The `break`
                                    // inside leaves the loop after the first matching row.
                                    list.get(i).setRelation("r");
                                    list.get(i).getUserInfo().setCreateTime(JsonUtil.parseJsonObject(result, TimeInfo.class).getCreateTime());
                                    refresh();
                                    //写入数据库和内存
                                    ContactInfo info = new ContactInfo();
                                    info.setUserInfo(list.get(i).getUserInfo());
                                    info.setRelation("r");
                                    info.setCreateTime(JsonUtil.parseJsonObject(result, TimeInfo.class).getCreateTime());
                                    info.setNameInPhone(list.get(i).getName());
                                    getConversationApplication().getContactManager().updateNewContactInfoList(info);
                                    getConversationApplication().getContactManager().updateContactInfoList(info);
                                    // A conversation with the new contact is opened right after
                                    // the contact is stored.
                                    createConversationForContact(info.getUserInfo().getJid());
                                    break;
                                }

                            }

                        }

                    }
                }
                break;
            case "/contact/phone/sync":
                getPhoneContactList();
                break;
            case "contact/phone/invite":
                if (!TextUtils.isEmpty(result)) {
                    // For invitations the "id" parameter holds the phone number, so rows are
                    // matched on `getPhone()`.
                    String mobile = requestModel.getParams().get("id");
                    ContactInfo contactInfo = JsonUtil.parseJsonObject(result, ContactInfo.class);
                    if (!TextUtils.isEmpty(mobile)) {
                        for (int i = 0; i < list.size(); i++) {
                            if (mobile.equals(list.get(i).getPhone())) {
                                // Relation and user info come from the reply. Before storing, the
                                // user's name is replaced by the name saved in the phone, and its
                                // alphabetic form is recomputed from that name.
                                list.get(i).setRelation(contactInfo.getRelation());list.get(i).setUserInfo(contactInfo.getUserInfo());
                                refresh();
                                //写入数据库和内存
                                contactInfo.getUserInfo().setUsername(list.get(i).getName());
                                contactInfo.getUserInfo().setAlphabetic(Pinyin4jUtil.getPinYin(list.get(i).getName()));
                                getConversationApplication().getContactManager().updateNewContactInfoList(contactInfo);
                                getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
                                createConversationForContact(contactInfo.getUserInfo().getJid());
                                // Stops at the first row with that number.
                                break;
                            }
                        }
                    }
                }

                break;

        }
    }

    @Override
    public void onError(HttpRequestModel requestModel, int errorcode, VolleyError error) {
        dismissLoadingDialog();
        // `error` is dereferenced here, so this callback expects a non-null Volley error.
        Log.v(TAG, "=-=-=result " + error.toString());
        Log.v(TAG, "" + errorcode);
        switch (requestModel.getRequestName()) {
            case "contact/phone/invite":
                Toast.makeText(this, R.string.invite_fail, Toast.LENGTH_LONG).show();
                break;
            case "/contact/add":
                // This error code is taken to mean the two users are already friends. The row is
                // set to "f", stored with source "a", and a conversation is opened, just like a
                // successful add.
                if (errorcode == Constants.NetErrorCode.INVITE_ERROR_5) {
                    Toast.makeText(this, R.string.friend_already, Toast.LENGTH_LONG).show();
                    String id = requestModel.getParams().get("id");
                    if (!TextUtils.isEmpty(id)) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getUserInfo() != null) {
                                if (id.equals(list.get(i).getUserInfo().getId())) {
                                    list.get(i).setRelation("f");
                                    refresh();
                                    //写入数据库和内存
                                    ContactInfo info = new ContactInfo();
                                    info.setUserInfo(list.get(i).getUserInfo());
                                    info.setRelation("f");
                                    info.setSource("a");
                                    info.setNameInPhone(list.get(i).getName());
                                    getConversationApplication().getContactManager().updateNewContactInfoList(info);
                                    getConversationApplication().getContactManager().updateContactInfoList(info);
                                    createConversationForContact(info.getUserInfo().getJid());
                                    break;
                                }

                            }

                        }

                    }
                } else {
                    // Any other error code on an add request only shows a failure toast and leaves
                    // the list as it is.
                    Toast.makeText(this, R.string.contact_detail_add_friend_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:

                break;
        }
    }


    /**
     * Also copies each row's alphabetic field into its pinyin as a side effect. Ids that are null
     * or the literal string "null" are skipped. The array is sized to the input list, so any
     * skipped ids leave null slots at its end.
     */
    private String[] getPhoneContactIds(List<PhoneContactDb> list) {
        List<String> ls = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            PhoneContactDb db = list.get(i);
            db.pinyin = db.getAlphabetic();
            if (list.get(i).id != null && !list.get(i).id.equals("null")) {
                ls.add(list.get(i).id);
            }

        }

        return ls.toArray(new String[list.size()]);
    }


    /**
     * 确认对方发送的好友请求
     *
     * @param contactId 请求添加方的 Id
     */
    protected void requestConfirmContactRequest(String contactId) {
        // On success, "/contact/confirm" only refreshes the adapter.
        HttpRequestModel model = UrlUtil.getConfirmContactRequest(contactId);
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued handler messages so that worker threads finishing after destroy do not
        // update this activity's views; the threads themselves keep running.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Matches a row when the key is a substring of its name, its phone, or its user's username.
     * The `continue` stops a row from being added twice. For example, "138" matches phone
     * "13812345678". Matching is case-sensitive.
     */
    private List<PhoneContactDb> searchInLocalData(String key) {
        List<PhoneContactDb> ls = new ArrayList<>();
        for (PhoneContactDb db : list) {
            if (db.name != null && db.name.contains(key)) {
                ls.add(db);
                continue;
            }
            if (db.getPhone() != null && db.getPhone().contains(key)) {
                ls.add(db);
                continue;

            }
            if (db.userInfo!=null&&db.getUserInfo().getUsername().contains(key)) {
                ls.add(db);
            }
        }
        return ls;
    }

    /**
     * 创建和好友的聊天会话
     */
    protected void createConversationForContact(String jid) {
        // Looks up or creates the conversation for the current account and the parsed JID. A JID
        // that cannot be parsed shows its error message as a toast.
        try {
            xmppConnectionService.findOrCreateConversation(ConversationApplication.currentAccount, Jid.fromString(jid), false);
            return;
        } catch (InvalidJidException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Redraws the rows after a contact message, since relations shown in the list may have
     * changed.
     */
    public void onContactMessageReceived(ContactMessage message) {
        super.onContactMessageReceived(message);
        refresh();
    }

    @Override
    public void titleBarLeftClick() {
        // Back arrow in the title bar.
        finish();
    }

    @Override
    public void titleBarRightClick() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the keyboard using the focused view's window; with no focused view, nothing is
        // done.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View localView = getCurrentFocus();
        if (localView != null && imm != null) {
            imm.hideSoftInputFromWindow(localView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Redraws the adapter and swaps between the empty image on white and the list on gray. The
     * `emptyView` check also covers `backGroundView`, since both are looked up in `onCreate`.
     */
    private void refresh() {
        contactAdapter.notifyDataSetChanged();
        if (list.isEmpty()) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                backGroundView.setBackgroundColor(getResources().getColor(R.color.white));
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
                backGroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
            }
        }
    }
}
