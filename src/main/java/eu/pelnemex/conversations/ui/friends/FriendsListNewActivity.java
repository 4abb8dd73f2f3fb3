/*
 * Shows the contact manager's newContactInfoList, refetches it from "/contact/listnew" half a
 * second after each resume when storage write permission is granted, and lets the user confirm or
 * add the listed users. A row button tap is routed by the row's relation. A waiting request is
 * confirmed directly, or, once older than fifteen days, goes through a re-add dialog and then an
 * edit-text dialog that posts "/contact/add". A row with no relation goes straight to that
 * edit-text dialog. onSuccess and onError dispatch on the request name, update the manager's
 * lists, refresh the adapter and empty image through onContactsListChanged, and open a
 * conversation for the contact's JID. The index field carries the tapped row from the dialog to
 * the HTTP reply, and is looked up again by user id at each step.
 */
package eu.pelnemex.conversations.ui.friends;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.Relation;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomEditTextDialog;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.List;

public class FriendsListNewActivity extends XmppActivity implements AdapterView.OnItemClickListener, FriendsAdapter.OnBtnClicker, CustomTitleBarView.BtnClickListener {

    private static final String TAG = "FriendsListNewActivity";
    protected ListView contactsListView;
    protected FriendsAdapter friendAdapter;
    /**
     * Position of the row whose add button was last tapped. The list may be re-sorted or refilled
     * meanwhile, so it is looked up again by user id when the dialog is confirmed and when the
     * "/contact/add" reply or its error arrives.
     */
    private int index;
    private ImageView emptyImageView;

    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        init();
    }

    private void init() {
        initActionBar();
        contactsListView = (ListView) findViewById(R.id.contact_list);
        emptyImageView = (ImageView) findViewById(R.id.empty_image);
        // The adapter is built over the manager's newContactInfoList itself, and onItemClick and
        // onBtnClicker use the positions they receive directly as indexes into that list.
        friendAdapter = new FriendsAdapter(this, getConversationApplication().getContactManager().newContactInfoList);
        friendAdapter.setOnBtnClicker(this);
        contactsListView.setAdapter(friendAdapter);
        contactsListView.setOnItemClickListener(this);
        //所有新好友显示成功后隐藏红点
        getConversationApplication().getContactManager().updateHasNewFriend(false);
        Log.v(TAG, "=-=-=hasNewFriend=-=-=" + getConversationApplication().hasNewFriend);
    }

    private void initActionBar() {
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setTitleSTR(this.getResources().getString(R.string.new_friend));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setRightBtnVisable(false);
        getTitleBar().setTitleBarClickListener(this);
        setBackGroundColor(R.color.primary_yellow);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission no fetch is scheduled, so the list shows only what the manager
        // already holds.
        if (PermissionUtils.checkPermission(FriendsListNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Posts DELAY_MSG with a 500 ms delay; handler turns it into requestListNewFromServer.
            handler.sendEmptyMessageDelayed(DELAY_MSG, DELAY_LONG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a fetch still pending, so leaving within the 500 ms sends no request after pause.
        handler.removeMessages(DELAY_MSG);
        // Leaving the screen counts the shown requests as read: the unread count is reset to "0"
        // and the service marks them read.
        getConversationApplication().setAddcontactUnreadCount("0");
        xmppConnectionService.markReadContactNew();
    }


    // 确认好友请求接口
    protected void requestConfirmContactRequest(String id) {
        System.out.println("=-=-=requestConfirmContactRequest id: " + id);
        // The loading dialog shown here is dismissed at the top of both onSuccess and onError.
        showLoadingDialog();
        HttpRequestModel httpRequestModel = UrlUtil.getConfirmContactRequest(id);
        HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, this, this);

    }


    // 获取新好友数据接口
    protected void requestListNewFromServer() {
        HttpRequestModel httpRequestModel = UrlUtil.getListNewContactRequest();
        HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, this, this);

    }


    public void onContactsListChanged() {
        friendAdapter.notifyDataSetChanged();
        // An empty list swaps the list for the empty image; any other size hides the image.
        if (getConversationApplication().getContactManager().newContactInfoList.size() == 0) {
            emptyImageView.setVisibility(View.VISIBLE);
        } else {
            emptyImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(HttpRequestModel httpRequestModel, String result) {
        Log.v(TAG, "=-=-=request Name  " + result);


        // Dismissed for every request name before dispatch, including the list fetch, which never
        // showed it.
        dismissLoadingDialog();
        switch (httpRequestModel.getRequestName()) {
            case "/contact/listnew":
                try {
                    // The reply is expected to be a JSON array of ContactInfo.
                    List<ContactInfo> friendInfoList = JsonUtil.parseJsonArray(result, ContactInfo.class);
                    getConversationApplication().getContactManager().updateNewContactInfoList(friendInfoList);
                    onContactsListChanged();
                } catch (Exception e) {
                    // A parse failure is passed to onError with JSON_ERROR. onError has no
                    // "/contact/listnew" case, so it only logs and dismisses the dialog again.
                    this.onError(httpRequestModel, Constants.LocalErrorCode.JSON_ERROR, new VolleyError("parse json failed"));
                }
                break;
            case "/contact/confirm":
                // Uses the "id" param of the finished request rather than the index field, since
                // several confirms may be in flight.
                switchNewContactToFriend(httpRequestModel.getParams().get("id"));
                // Runs even when no entry matched, which just redraws the unchanged list.
                onContactsListChanged();
                break;

            case "/contact/add":
                // The list may have been refetched since the dialog was confirmed, so the row is
                // found again by user id. The stored index is used only when the id is gone.
                index = indexOfRequest(httpRequestModel.getParams().get("id"));
                ContactInfo item = getConversationApplication().getContactManager().newContactInfoList.get(index);
                // Sets the relation to "r" and writes the same object into both manager lists
                // before redrawing.
                item.setRelation("r");
                getConversationApplication().getContactManager().updateContactInfoList(item);
                getConversationApplication().getContactManager().updateNewContactInfoList(item);
                onContactsListChanged();
                createConversationForContact(item.getUserInfo().getJid());


                break;

        }
    }


    /**
     * Scans linearly for the first entry whose user id equals id, skipping entries without user
     * info or id. The match gets relation "f", is added as a contact, then gets source "r" and is
     * stored back in the new list before a conversation is opened. break stops after that first
     * match; no match changes nothing.
     */
    private synchronized void switchNewContactToFriend(String id) {
        if (getConversationApplication().getContactManager().newContactInfoList != null) {
            int size = getConversationApplication().getContactManager().newContactInfoList.size();
            for (int i = 0; i < size; i++) {
                ContactInfo contactInfo = getConversationApplication().getContactManager().newContactInfoList.get(i);
                if (contactInfo.getUserInfo() != null && contactInfo.getUserInfo().getId() != null) {
                    if (contactInfo.getUserInfo().getId().equals(id)) {
                        contactInfo.setRelation("f");
                        getConversationApplication().getContactManager().addContact(contactInfo);
                        contactInfo.setSource("r");
                        getConversationApplication().getContactManager().updateNewContactInfoList(contactInfo);
                        createConversationForContact(contactInfo.getUserInfo().getJid());
                        break;
                    }
                }
            }
        }
    }


    @Override
    public void onError(HttpRequestModel httpRequestModel, int errorCode, VolleyError error) {
        // For a JSON_ERROR raised from onSuccess this logs "parse json failed".
        Log.e(TAG, "=-=-=error request Name  " + error.getMessage());
        dismissLoadingDialog();
        switch (httpRequestModel.getRequestName()) {
            case "/contact/confirm":
                Toast.makeText(this, R.string.receive_fail, Toast.LENGTH_LONG).show();
                break;
            case "/contact/add":
                // 30007: already friends
                if (errorCode == Constants.NetErrorCode.INVITE_ERROR_5) {
                    Toast.makeText(this, R.string.friend_already, Toast.LENGTH_LONG).show();
                    // Same lookup by user id as in onSuccess, falling back to the stored index.
                    index = indexOfRequest(httpRequestModel.getParams().get("id"));
                    ContactInfo item = getConversationApplication().getContactManager().newContactInfoList.get(index);
                    item.setRelation("f");
                    getConversationApplication().getContactManager().updateContactInfoList(item);
                    getConversationApplication().getContactManager().updateNewContactInfoList(item);
                    onContactsListChanged();
                    createConversationForContact(item.getUserInfo().getJid());
                } else {
                    Toast.makeText(this, R.string.contact_detail_add_friend_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        ContactInfo contactInfo = getConversationApplication().getContactManager().newContactInfoList.get(pos);
        // isFriend only picks the boolean passed to ContactDetailsActivity; the same ContactInfo
        // is opened either way.
        if (contactInfo.isFriend()) {
            ContactDetailsActivity.startThisActivity(this, contactInfo, true);
        } else {
            ContactDetailsActivity.startThisActivity(this, contactInfo, false);
        }
    }

    @Override
    public void onBtnClicker(View view, int index) {
        ContactInfo contactInfo = getConversationApplication().getContactManager().newContactInfoList.get(index);
        String relation = contactInfo.getRelation();
        // Relations other than WAIT_FOR_MY_CONFIRM and NONE make the button do nothing.
        if (relation.equals(Relation.WAIT_FOR_MY_CONFIRM.getId())) {
            // requests older than 15 days (in seconds) have expired
            if (contactInfo.getCreateTime() + 1296000L < System.currentTimeMillis() / 1000) {
                // Stored before any dialog so indexOfRequest has a fallback if the id disappears
                // from the list.
                this.index = index;
                openReaddContactDilog(contactInfo.getUserInfo().getId());
            } else {
                requestConfirmContactRequest(contactInfo.getUserInfo().getId());
            }

        } else if (relation.equals(Relation.NONE.getId())) {
            this.index = index;
            openAddContactDilog(contactInfo.getUserInfo().getId());
        }
    }


    public void openReaddContactDilog(String id) {


        CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
        builder.setTitle(R.string.readd_contact);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // Confirming only leads on to the edit-text dialog with the same id; nothing is
                // sent from this dialog.
                openAddContactDilog(id);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }


    private void openAddContactDilog(String id) {


        // The field is prefilled with the i_am string plus the current username, limited to 16
        // characters on a single line.
        new CustomEditTextDialog.Builder(this).setTitle(R.string.add_request).setEditTextMaxLength(16).setMultiLineEnabled(false).setTexts(getString(R.string.i_am) + ConversationApplication.currentAccount.getUserInfo().getUsername()).setPositiveButton(R.string.positive, new CustomEditTextDialog.OnNewClickListener() {
            @Override
            public void onClick(EditText editText) {
                // Resolved at confirm time because the list may have changed while the dialog was
                // open.
                index = indexOfRequest(id);
                // The typed text is saved as the entry's validation before the request is sent, so
                // it stays on the entry even if the request fails.
                getConversationApplication().getContactManager().newContactInfoList.get(index).setValidation(editText.getText().toString());
                friendsAddRequest(id, editText.getText().toString());
                setBackGroundColor(R.color.primary_yellow);

            }
        }).setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
            @Override
            public void onClick(EditText editText) {
                setBackGroundColor(R.color.primary_yellow);
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setBackGroundColor(R.color.primary_yellow);
            }
        }).setCancelable(true).setCanceledOnTouchOutside(true).create().show();

        // The background turns white while the dialog is up. The positive, negative and dismiss
        // listeners each set it back to yellow.
        setBackGroundColor(android.R.color.white);
    }


    /**
     * Position of the request from this user id, or the stored index when the list no longer
     * holds it.
     */
    private int indexOfRequest(String id) {
        List<ContactInfo> requests = getConversationApplication().getContactManager().newContactInfoList;
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getUserInfo().getId().equals(id)) {
                return i;
            }
        }
        return index;
    }

    // 添加好友
    protected void friendsAddRequest(String id, String content) {


        HttpRequestModel httpRequestModel = UrlUtil.getAddContactRequest(id, content);
        // Cleared by dismissLoadingDialog in onSuccess or onError.
        showLoadingDialog();
        HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, this, this);

    }

    protected void createConversationForContact(String jid) {
        try {
            // Jid.fromString throws InvalidJidException for a malformed JID. Only a short toast is
            // shown, and list changes already made stay.
            xmppConnectionService.findOrCreateConversation(ConversationApplication.currentAccount, Jid.fromString(jid), false);
        } catch (final InvalidJidException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void titleBarLeftClick() {
        onBackPressed();
    }

    @Override
    public void titleBarRightClick() {

    }

    @Override
    public void onContactMessageReceived(ContactMessage contactMessage) {
        super.onContactMessageReceived(contactMessage);
        // After the base class has handled the contact message, the list and the empty image are
        // redrawn.
        onContactsListChanged();
    }

    private final int DELAY_MSG = 0;
    private final int DELAY_LONG = 500;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity. Only DELAY_MSG triggers a fetch.
     */
    Handler handler = new Handler() {


        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == DELAY_MSG) {
                requestListNewFromServer();
            }
        }

    };
}
