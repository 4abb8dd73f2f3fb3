package eu.pelnemex.conversations.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.karumi.dexter.Dexter;
import com.umeng.message.PushAgent;
import com.valrera.cameratookit.scrawl.AppContextUtil;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.hotfix.fixutil.MAppInfoManager;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * The application: sets up the libraries, holds the logged-in account, the contact manager and the
 * open activities, and keeps the last login (user id and token) in preferences.
 */
public class ConversationApplication extends Application {

    private static final String LOGIN_PREFS = "LOGIN_INFO";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    /** The logged-in account; its password is the HTTP token. */
    public static Account currentAccount;
    public static int appVersionCode;
    public static NetStateUtils.NetState netState;

    /** The user id of the last login, "" when none. */
    public String lastUserId = "";
    /** Mirrors ContactManager's "NEW_FRIEND" preference. */
    public boolean hasNewFriend;
    public DbManager.DaoConfig daoConfig;

    private ContactManager contactManager;
    private final Map<String, Activity> activities = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appVersionCode = MAppInfoManager.getVersionCode(this);
        contactManager = ContactManager.createInstance(this);
        x.Ext.init(this);
        daoConfig = new DbManager.DaoConfig().setDbName("conversations_app.db").setDbVersion(1);
        FrescoManager.onCreate();
        FrescoManager.initializeFresco(this);
        Dexter.initialize(this);
        AppContextUtil.init(this);
        DeviceUtils.initDeviceTypeAndId(this);
        lastUserId = getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE).getString(KEY_UID, "");
        hasNewFriend = getSharedPreferences("USER_PREFRERENCE", MODE_PRIVATE).getBoolean("NEW_FRIEND", false);
        // The push agent binds to the application here; the alias is set at login.
        PushAgent.getInstance(this);
        // BuildConfigUtil.ShowBugtagsBall() is false, so Bugtags is not started.
        Thread checker = new Thread(new NetStateChecker(this), "NetStateChecker");
        checker.setDaemon(true);
        checker.start();
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    private SharedPreferences unreadPrefs() {
        return getSharedPreferences(Constants.ADD_CONTACT_UNREADCOUNT_PREFERENCE, MODE_PRIVATE);
    }

    /** The number of unread friend requests as a numeric string, "0" when none. */
    public String getAddContactUnreadCount() {
        return unreadPrefs().getString(Constants.ADD_CONTACT_UNREADCOUNT_NUM, "0");
    }

    public void setAddcontactUnreadCount(String count) {
        unreadPrefs().edit().putString(Constants.ADD_CONTACT_UNREADCOUNT_NUM, count).apply();
    }

    /** Remembers the login so that the next start restores this user's account. */
    public void saveLoginUIDAndToken(String uid, String token) {
        lastUserId = uid == null ? "" : uid;
        getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE).edit()
                .putString(KEY_UID, lastUserId).putString(KEY_TOKEN, token).apply();
    }

    /**
     * Undoes local, unsaved edits of the current account's user info by reloading it from the
     * stored account of the last login.
     */
    public void restoreLastLoginAccount(Context context) {
        List<Account> accounts = DatabaseBackend.getInstance(context.getApplicationContext()).getAccounts();
        if (accounts == null) {
            return;
        }
        for (Account account : accounts) {
            if (account.getUserInfo() != null && account.getUserInfo().getId().equals(lastUserId)) {
                if (currentAccount == null) {
                    currentAccount = account;
                } else {
                    currentAccount.setUserInfo(account.getUserInfo());
                }
                return;
            }
        }
    }

    public void addActivity(String key, Activity activity) {
        synchronized (activities) {
            activities.put(key, activity);
        }
    }

    public void removeActivity(String key) {
        synchronized (activities) {
            activities.remove(key);
        }
    }

    /** Finishes every registered activity and the given one. */
    public void appExit(Activity activity) {
        List<Activity> open;
        synchronized (activities) {
            open = new ArrayList<>(activities.values());
            activities.clear();
        }
        for (Activity a : open) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
