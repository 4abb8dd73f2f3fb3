/*
 * Shared base for the login screens; it turns a successful server login, registration or password
 * change into a signed-in XMPP account. onSuccess parses the login reply and stores the account
 * setting and the push alias. refreshContactList then fetches the server contact list, fills in
 * names from local phone contacts and calls login, which updates or creates the Account with the
 * server token as its password. The XMPP service reports progress through onAccountUpdate, which
 * opens the main screen once the account is online and connected. mAccount is the state shared
 * along this path: it starts from ConversationApplication.currentAccount, and login writes it back
 * there.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.LoginInfo;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.ManageAccountActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.SelfState;
import eu.pelnemex.conversations.ui.friends.setting.AccountSetting;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;
import eu.pelnemex.conversations.utils.UmengPushUtils;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.OnKeyStatusUpdated;
import eu.pelnemex.conversations.xmpp.forms.Data;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.List;

public class LoginBaseActivity extends XmppActivity implements KeyChainAliasCallback,
        XmppConnectionService.OnAccountUpdate, XmppConnectionService.OnCaptchaRequested,
        XmppConnectionService.OnMamPreferencesFetched, XmppConnectionService.OnShowErrorToast, OnKeyStatusUpdated {
    private String TAG = "LoginBaseActivity";
    protected Account mAccount;
    protected Jid jidToEdit;
    /**
     * Read only in login, where it decides whether option 4 is recomputed.
     */
    protected boolean mInitMode = false;
    protected boolean mUsernameMode = Config.DOMAIN_LOCK != null;
    protected boolean mShowOptions = false;
    /**
     * Read by onAccountUpdate. While it is set, an account that is not online sends the user to
     * ManageAccountActivity.
     */
    protected boolean mFetchingAvatar = false;
    protected String messageFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks up any account that an earlier login stored application-wide, so that login takes
        // its first branch and reuses that account.
        this.mAccount = ConversationApplication.currentAccount;
    }

    /**
     * Title bar for login sub-screens: a yellow bar and background, a black return icon, and a
     * left click that acts like back.
     */
    protected void initActionBar(int titleid) {
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));

        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);

        getTitleBar().setTitleSTR(titleid);

        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            @Override
            public void titleBarRightClick() {
            }

            @Override
            public void titleBarLeftClick() {
                onBackPressed();
            }
        });

        setBackGroundColor(R.color.primary_yellow);

    }

    @Override
    public void onTokenError(TokenError error) {
    }

    /**
     * Callers in this class pass the login token as password. A jid that does not parse makes the
     * method return without changing anything or showing a message.
     */
    public void login(UserInfo userInfo, String password,
                      List<ContactInfo> contactInfoList) {

        final Jid jid;
        try {
            jid = Jid.fromString(userInfo.getJid());
        } catch (final InvalidJidException ignored) {
            return;
        }

        // Three cases. If the activity already holds an account, it is repointed at the new jid
        // and credentials. If the service already knows the jid, that account is reused. Otherwise
        // a new account is created. Every case resets the app's contact list to contactInfoList
        // before the account is enabled or created.
        if (mAccount != null) {
            // In init mode, with option 4 already set, option 4 stays set only if the stored
            // password contains the new one.
            if (this.mInitMode && mAccount.isOptionSet(4)) {
                this.mAccount.setOption(4, this.mAccount.getPassword().contains(password));
            }
            // Unlike the other two branches, this one sets the full jid rather than its bare form.
            // Port 5222 is the standard XMPP client port.
            this.mAccount.setJid(jid);
            this.mAccount.setPort(5222);
            this.mAccount.setHostname(null);
            this.mAccount.setPassword(password);
            this.mAccount.setOption(2, false);
            this.mAccount.setUserInfo(userInfo);
            getConversationApplication().getContactManager().resetContactInfoList(contactInfoList);
            enableAccount(this.mAccount);
        } else {
            // Reached only when no account was inherited. The account found by jid becomes the
            // application's current account.
            mAccount = xmppConnectionService.findAccountByJid(jid);
            if (mAccount != null) {
                mAccount.setJid(jid.toBareJid());
                mAccount.setPassword(password);
                mAccount.setUserInfo(userInfo);
                ConversationApplication.currentAccount = mAccount;
                getConversationApplication().getContactManager().resetContactInfoList(contactInfoList);
                // An open connection is disconnected before enableAccount passes the updated
                // account to the service.
                if (mAccount.getXmppConnection() != null) {
                    mAccount.getXmppConnection().disconnect(true);
                }
                enableAccount(mAccount);
            } else {
                // New accounts start with options 0 and 3 on and option 2 off. They are added
                // through createAccount instead of updateAccount.
                mAccount = new Account(jid.toBareJid(), password);
                mAccount.setPort(5222);
                mAccount.setHostname(null);
                mAccount.setOption(0, true);
                mAccount.setOption(3, true);
                mAccount.setOption(2, false);
                mAccount.setUserInfo(userInfo);
                ConversationApplication.currentAccount = mAccount;
                getConversationApplication().getContactManager().resetContactInfoList(contactInfoList);
                xmppConnectionService.createAccount(mAccount);
            }
        }


    }

    @Override
    public void onAccountUpdate() {
        if (this.mAccount != null) {
            Log.e(TAG, "onAccountUpdate: " + getString(mAccount.getStatus().getReadableId()));
        }
        invalidateOptionsMenu();
        // States other than ONLINE act only while mFetchingAvatar is set. Otherwise they are
        // ignored and the screen waits for the next update.
        if (this.mAccount != null
                && this.mAccount.getStatus() != Account.State.ONLINE) {
            if (this.mFetchingAvatar) {
                this.dismissLoadingDialog();

                startActivity(new Intent(getApplicationContext(),
                        ManageAccountActivity.class));
                finish();
            }
        }
        if ((this.mAccount != null)
                && this.mAccount.getStatus() == Account.State.ONLINE) {
            // ONLINE with a connection that is not yet connected only logs, and navigation waits
            // for a later update. Once connected, the user id and the account password, which is
            // the login token, are saved, and then MainActivity replaces this screen.
            if (!this.mAccount.getXmppConnection().isConnected()) {
                Log.e(TAG, "connecting...");
            } else {
                ((ConversationApplication) getApplication()).saveLoginUIDAndToken(this.mAccount.getUserInfo().getId(), this.mAccount.getPassword());

                dismissLoadingDialog();
                startActivity(new Intent(getApplicationContext(),
                        MainActivity.class));
                finish();
            }
        }
    }

    /**
     * This callback and the XMPP callbacks below it only log what they receive; null arguments are
     * skipped.
     */
    @Override
    public void alias(String alias) {
        if (alias!=null){
            Log.e(TAG, "alias:"+alias);
        }
    }

    @Override
    public void onCaptchaRequested(Account account, String id, Data data, Bitmap captcha) {
        if (account!=null){
            Log.e(TAG, "onCaptchaRequested: account:"+account.toString());
        }
    }

    @Override
    public void onKeyStatusUpdated(AxolotlService.FetchStatus report) {
        if (report!=null){
            Log.e(TAG, "AxolotlService.FetchStatus: report:"+report.toString());
        }
    }


    @Override
    public void onPreferencesFetched(Element prefs) {
        if (prefs!=null){
            Log.e(TAG, "onPreferencesFetched: ELEMENT:"+prefs.toString());
        }
    }

    @Override
    public void onPreferencesFetchFailed() {
        Log.e(TAG, "onPreferencesFetchFailed");
    }

    /**
     * Only logs the resolved string. No toast is shown here.
     */
    @Override
    public void onShowErrorToast(int resId) {
        Log.e(TAG, "onShowErrorToast:"+getString(resId) );
    }

    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {
    }

    /**
     * Fetches the contact list with the login token, merges local phone contact names into it, and
     * then calls login with the result.
     */
    private void refreshContactList(final LoginInfo loginInfo) {
        HttpRequestModel model = UrlUtil.getListContactRequest(loginInfo.getToken());
        HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
            @Override
            public void onSuccess(HttpRequestModel model, String result) {
                try {
                    List<ContactInfo> contactInfoList = JsonUtil.parseJsonArray(result, ContactInfo.class);
                    List<PhoneContactDb> lst = getConversationApplication().getContactManager().getPhoneContactInfoList(null);
                    if (contactInfoList != null && contactInfoList.size() > 0) {
                        for (int i =0;i<contactInfoList.size();i++) {
                            // Only contacts whose user status is "p" are matched, and only when
                            // local phone contacts exist. Each one is compared by mobile against
                            // the local entries, and the first entry with the same phone supplies
                            // username and alphabetic. For example, a server contact with mobile M
                            // and a local entry (M, name N) gets username N. Contacts without a
                            // match keep the server values.
                            if (contactInfoList.get(i).getUserInfo() != null && "p".equals(contactInfoList.get(i).getUserInfo().getStatus())
                                    && lst != null && lst.size() > 0) {
                                for (int j = 0; j < lst.size(); j++) {
                                    if (contactInfoList.get(i).getUserInfo().getMobile() != null && contactInfoList.get(i).getUserInfo().getMobile().equals(lst.get(j).getPhone())) {
                                        contactInfoList.get(i).getUserInfo().setUsername(lst.get(j).getName());
                                        contactInfoList.get(i).getUserInfo().setAlphabetic(lst.get(j).getAlphabetic());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Called even when the parsed list is null or empty, so the account is still
                    // set up with no contacts.
                    login(loginInfo.getUserInfo(), loginInfo.getToken(),contactInfoList);
                } catch (JsonSyntaxException e) {
                    dismissLoadingDialog();
                    // A body that does not parse as JSON goes to the activity's onError as
                    // JSON_ERROR, so it is reported like any other failure for this request.
                    LoginBaseActivity.this.onError(model,Constants.LocalErrorCode.JSON_ERROR,new VolleyError(e.getMessage()));
                }
            }

            @Override
            public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                // Network and server errors are passed to the activity's shared onError.
                LoginBaseActivity.this.onError(model, errorCode, error);
            }
        }, this);
    }

    @Override
    public void onSuccess(HttpRequestModel model, String result) {
        // Replies to register, login and change-password share one path. Replies with any other
        // request name are ignored here.
        switch (model.getRequestName()) {
            case "/user/register":
            case "/user/login":
            case "/user/changepassword":
                LoginInfo loginInfo = JsonUtil.parseLoginInfo(result);

                // A null parse result counts as a failed login. On success, the mobile is saved
                // with an ONLINE self state and the user id is set as the exclusive push alias
                // before the contact list is fetched.
                if (loginInfo != null) {
                    PreferenceUtils.saveAccountSetting(this, AccountSetting.getInstance().setMobile(loginInfo.getUserInfo().getMobile()).setSelfState(SelfState.ONLINE));
                    UmengPushUtils.setUmengExclusiveAlias(this,loginInfo.getUserInfo().getId());
                    refreshContactList(loginInfo);
                } else {
                    onError(model, Constants.LocalErrorCode.LOGIN_ERROR, new VolleyError(getString(R.string.login_error)));
                }
                break;
        }
    }


    /**
     * Clears the disabled option and passes the account to the service through updateAccount.
     */
    private void enableAccount(final Account account) {
        account.setOption(Account.OPTION_DISABLED, false);
        xmppConnectionService.updateAccount(account);
    }

    @Override
    public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
        dismissLoadingDialog();
        // A local network error wins over the request name, so every request shows the same
        // no-network toast. Otherwise the message depends on the request. Login shows a dialog for
        // a wrong password and a toast for other failures, and register has its own toast for an
        // already registered user. Change-password and the contact list show fixed messages. Any
        // other request shows the error's own message.
        if (errorCode == Constants.LocalErrorCode.NETWORK_ERROR) {
            Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
        } else {
            switch (model.getRequestName()) {
                case "/user/login":
                    if (errorCode == Constants.NetErrorCode.PASSWORD_INCORRECT) {
                        new CustomWhiteDialog.Builder(this).setPositiveButton(R.string.positive, null).setTitle(R.string.passwords_error).create().show();
                    } else {
                        Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
                    }
                    Log.e("login", error.getMessage());
                    break;
                case "/user/register":
                    if (errorCode == Constants.NetErrorCode.USER_REGITED) {
                        Toast.makeText(this, R.string.title_activity_has_registered, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.account_status_regis_fail, Toast.LENGTH_SHORT).show();
                    }
                    Log.e("regis", error.getMessage());
                    break;
                case "/user/changepassword":
                    Toast.makeText(this, R.string.change_password_error, Toast.LENGTH_SHORT).show();
                    Log.e("change_password", error.getMessage());
                    break;
                case "/contact/list":
                    Toast.makeText(this, getString(R.string.list_contact_error) + "," + error.getMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Enables confirmButton as soon as the watched text is non-empty, making it bold on a yellow
     * selector background. Empty text disables it and resets it to white. As an inner class, it
     * reads colours from the enclosing activity's resources.
     */
    class TextWatcher_white2yellow implements TextWatcher {

        private Button confirmButton;

        public TextWatcher_white2yellow(final Button confirmButton) {
            this.confirmButton = confirmButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                confirmButton.setTextColor(getResources().getColor(R.color.primary_text));
                confirmButton.getPaint().setFakeBoldText(true);
                confirmButton.setClickable(true);
                confirmButton.setBackgroundResource(R.drawable.select_yellow_bg);
            } else {
                confirmButton.setTextColor(getResources().getColor(R.color.explain_text));
                confirmButton.getPaint().setFakeBoldText(false);
                confirmButton.setClickable(false);
                confirmButton.setBackgroundResource(android.R.color.white);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
