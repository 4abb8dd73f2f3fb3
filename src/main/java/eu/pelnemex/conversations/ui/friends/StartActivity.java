/*
 * Startup screen that decides where the app opens. If write access to external storage is missing,
 * onCreate initialises Fresco and asks for it. Once the permission is held, startup runs once,
 * from the grant callback or from onResume. It first selects the stored account whose user id
 * matches the application's lastUserId. It then routes: to WelcomeActivity when there is no usable
 * account or session, or to MainActivity after fetching the server contact list and renaming
 * matching entries from the phone book. While the activity is started, token errors posted on the
 * default EventBus also send the user to WelcomeActivity.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.bugtags.library.Bugtags;
import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.FrescoManager;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.LeakUtil;
import eu.pelnemex.conversations.common.util.PatchUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.db.DbUtil;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.SelfState;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;
import eu.pelnemex.conversations.ui.login.WelcomeActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartActivity extends Activity implements View.OnClickListener {

    /**
     * Delay in milliseconds passed to postDelayed in switchToConversationActivity. At 0 the
     * runnable is only queued, so it runs after the current callback has returned, not inside it.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 0;
    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Extra key under which loginState is passed to WelcomeActivity when
     * switchToConversationActivity is called with true.
     */
    public static final String LOGIN_STATE = "LOGIN_STATE";
    /**
     * Static and set at the end of every onCreate, including when the permission is still missing.
     * Nothing here resets it, so it stays true for the rest of the process.
     */
    public static boolean created = false;
    /**
     * Set once initApp and initView have run, so the grant callback and the onResume that follows
     * it don't both start them.
     */
    private boolean initialized = false;

    public StartActivity() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * From API 21, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor to take
     * effect. On older versions the window is left unchanged.
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= 21) { // 21表示5.0，设置状态栏颜色
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams
                    .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.start_page_top));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG,"1=="+System.currentTimeMillis());
        PatchUtil.checkPatch(this);
        //检查文件读写权限，有的话就初始化，没有的话，就申请
        if (!PermissionUtils.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.v(TAG,"=-=-=没有，申请，再初始化=-=-=");
            Log.e(TAG,"2=="+System.currentTimeMillis());
            // Fresco is initialised here only on the path where the permission is missing, before
            // the system dialog appears.
            FrescoManager.initializeFresco(getApplication());
            Log.e(TAG,"3=="+System.currentTimeMillis());
            // The request is asynchronous: the answer arrives in onRequestPermissionsResult, and
            // startup is not run from onCreate on this path.
            this.requestStoragePermission(this);
            Log.e(TAG,"4=="+System.currentTimeMillis());
        }
        created = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);

        // With permission already held, startup runs here once, unless the grant callback has run
        // it already. initApp must run before initView because initView reads the account that
        // initApp selects.
        if (!initialized && PermissionUtils.checkPermission(StartActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The flag is set before initApp, so a second onResume in the same instance cannot
            // start another routing pass.
            initialized = true;
            Log.v(TAG,"=-=-=有，初始化=-=-=");
            Log.e(TAG,"5=="+System.currentTimeMillis());
            initApp();
            Log.e(TAG,"6=="+System.currentTimeMillis());
            initView();
            Log.e(TAG,"7=="+System.currentTimeMillis());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so onTokenError fires only while the
        // activity is started. Registering twice without that pairing would make EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery makes the activity switch run on the UI thread, whichever thread posted the
     * TokenError.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenError(TokenError error) {
        Log.e(TAG, "onTokenError");
        this.switchToLoginActivity();
    }

    private void initView() {
        // There are three outcomes. No selected account goes to login. A readable account setting
        // whose self state is not ACTIVE_EXIT fetches contacts and then opens MainActivity.
        // Anything else goes to login. The first null check guards the second readAccountSetting
        // call.
        if (ConversationApplication.currentAccount == null) {
            switchToLoginActivity();
        } else if (PreferenceUtils.readAccountSetting(this) != null
                              && PreferenceUtils.readAccountSetting(this).getSelfState().getId()
                                     != SelfState.ACTIVE_EXIT.getId()) {

            System.out.println("=-=-=currentAccount: " + ConversationApplication.currentAccount.getUsername());

            // Both callbacks end by leaving this screen, so every answer to the contact request,
            // success or error, routes somewhere.
            HttpRequestModel requestModel = UrlUtil.getListContactRequest();
            HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void onSuccess(HttpRequestModel model, String result) {
                    try {
                        List<ContactInfo> contactInfoList = JsonUtil.parseJsonArray(result, ContactInfo.class);
                        // Phone book entries from the contact manager are used only to replace
                        // display names of matching server contacts.
                        List<PhoneContactDb> phoneContactDbList = ((ConversationApplication)getApplication()).getContactManager().getPhoneContactInfoList(null);
                        // An empty or null server list skips the renaming, but it is still handed
                        // to resetContactInfoList below.
                        if(contactInfoList != null && contactInfoList.size() > 0){
                            for (int i=0; i<contactInfoList.size(); i++) {
                                // Only server contacts with a user info whose status equals "p"
                                // are matched against the phone book.
                                if(contactInfoList.get(i).getUserInfo() != null && "p".equals(contactInfoList.get(i).getUserInfo().getStatus())) {
                                    if(phoneContactDbList != null && phoneContactDbList.size() > 0){
                                        for(int j=0; j<phoneContactDbList.size(); j++){
                                            // The first phone book entry whose phone equals the
                                            // contact's mobile wins, and break stops the search.
                                            // If entries at j=2 and j=5 share that number, only
                                            // the name and alphabetic from j=2 are copied.
                                            if(contactInfoList.get(i).getUserInfo().getMobile() != null
                                                    && contactInfoList.get(i).getUserInfo().getMobile().equals(phoneContactDbList.get(j).getPhone())){
                                                contactInfoList.get(i).getUserInfo().setUsername(phoneContactDbList.get(j).getName());
                                                contactInfoList.get(i).getUserInfo().setAlphabetic(phoneContactDbList.get(j).getAlphabetic());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        ((ConversationApplication)getApplication()).getContactManager().resetContactInfoList(contactInfoList);
                        // On success the contact manager gets the renamed list before MainActivity
                        // opens.
                        switchToConversationActivity(false);

                    } catch (Exception e) {
                        // If parsing or renaming throws, resetContactInfoList is skipped, but the
                        // app still proceeds to MainActivity.
                        Log.e(TAG, "parse json failed");
                        switchToConversationActivity(false);
                    }
                }

                @Override
                public void onError(HttpRequestModel model, int errorType, VolleyError error) {
                    Log.e(TAG, "error");
                    // Only these seven token error codes send the user back to login. Any other
                    // failure still opens MainActivity, without refreshing contacts.
                    if(errorType == Constants.NetErrorCode.TOKEN_EXPIRED || errorType == Constants.NetErrorCode.TOKEN_EXPIRED_KICKED_OUT
                               || errorType == Constants.NetErrorCode.TOKEN_GENERATE_FAILED
                               || errorType == Constants.NetErrorCode.TOKEN_INCORRECT
                               || errorType == Constants.NetErrorCode.TOKEN_NEED
                               || errorType == Constants.NetErrorCode.TOKEN_REFRESH_EXPIRED
                               || errorType == Constants.NetErrorCode.TOKEN_REFRESH_INVALIDED) {
                        switchToLoginActivity();
                    } else {
                        switchToConversationActivity(false);
                    }
                }
            }, this);
        } else {
            // Reached when no account setting can be read or the self state is ACTIVE_EXIT.
            switchToLoginActivity();
        }

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * finish removes the start screen so Back from WelcomeActivity does not return here.
     */
    private void switchToLoginActivity() {
        ActivityUtil.switchActivity(StartActivity.this, WelcomeActivity.class);
        finish();
    }



    /**
     * Every call in this file passes false, so the WelcomeActivity branch below is reached only
     * with true.
     */
    private void switchToConversationActivity(final boolean loginState) {

        // 利用Handler延迟后执行Runnable中的run方法
        new Handler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void run() {
                if (loginState) {
                    ActivityUtil.switchActivity(StartActivity.this, WelcomeActivity.class, LOGIN_STATE, loginState);
                } else {
                    // A conversationUuid extra that is non-empty is forwarded to MainActivity. A
                    // null or empty one opens MainActivity plainly.
                    String conversationUuid = getIntent().getStringExtra("conversationUuid");
                    if (conversationUuid == null || conversationUuid.isEmpty()) {
                        ActivityUtil.switchActivity(StartActivity.this, MainActivity.class);
                    } else {
                        Log.e(TAG, "conversation uuid :" + conversationUuid);
                        ActivityUtil.switchActivity(StartActivity.this, MainActivity.class, "conversationUuid", conversationUuid);
                    }
                }
                // Runs after either branch, so the start screen never stays on the back stack.
                StartActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    /**
     * DbUtil is initialised before accounts are read. The account chosen here is what initView
     * checks, so this must run first.
     */
    private void initApp() {
        DbUtil.INSTANCE.init(((ConversationApplication)getApplication()).daoConfig);
        List<Account> accounts = DatabaseBackend.getInstance(getApplicationContext()).getAccounts();
        // With an empty lastUserId or no account list, nothing is selected. currentAccount is
        // static and is not cleared, so any value it already held stays.
        if (accounts != null && !((ConversationApplication)getApplication()).lastUserId.equals("")) {
            for (int i=0; i<accounts.size(); i++) {
                // Accounts are compared by user id, and the first match becomes the current
                // account.
                if (accounts.get(i).getUserInfo().getId().equals(((ConversationApplication)getApplication()).lastUserId)) {
                    ConversationApplication.currentAccount = accounts.get(i);
                    break;
                }
            }
        }
        // Contacts are loaded only when an account is current, from this call or from earlier in
        // the process.
        if(ConversationApplication.currentAccount != null){
            ((ConversationApplication)getApplication()).getContactManager().initContacts();
        }
    }

    /**
     * REQUEST_CODE_SDCARD identifies this request when PermissionUtils handles the result.
     */
    private void requestStoragePermission(Context context) {
        PermissionUtils.requestPermission(context, PermissionUtils.REQUEST_CODE_SDCARD,
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // PermissionUtils interprets the grant results and calls back either onPermissionsGranted
        // or onPermissionsDenied.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.UiInteractive() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onPermissionsGranted(Object object, int requestCode) {
                Log.v(TAG,"=-=-=StartActivity onPermissionsGranted=-=-=, request code is "+requestCode);
                //读写权限，初始化
                if (!initialized) {
                    // The flag is set here because onResume follows this callback and would
                    // otherwise start a second pass.
                    initialized = true;
                    initApp();
                    initView();
                }
            }

            // A denial only finishes the activity, so the app opens neither welcome nor main.
            @Override
            public void onPermissionsDenied(Object object, int requestCode) {
                Log.v(TAG,"=-=-=StartActivity onPermissionsDenied=-=-=, request code is "+requestCode);
                //拒绝权限，直接退出。
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is reported to Bugtags before normal dispatch, and the result of super is
        // returned unchanged.
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Runs after super.onDestroy, once the activity is already destroyed.
		LeakUtil.fixInputMethodManagerLeak(this);
    }
}
