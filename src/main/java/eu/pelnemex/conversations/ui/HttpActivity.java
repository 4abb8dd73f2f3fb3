/*
 * Base activity that subclasses extend for shared session, permission and event handling. onCreate
 * builds two relogin dialogs and sets status bar colours. onResume registers an "EXIT" broadcast
 * receiver and rechecks storage permission, then either opens the xUtils database or restarts the
 * app at StartActivity. onStart and onStop bracket EventBus registration, so the subscriber
 * methods here get events only between those calls. A TokenError event calls the logout hook and
 * shows a relogin dialog, whose button opens LoginActivity and finishes this activity.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityTaskUtils;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.FrescoManager;
import eu.pelnemex.conversations.common.util.NetStateUtils;
import eu.pelnemex.conversations.common.util.OobElementUtil;
import eu.pelnemex.conversations.common.util.StatusBarUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.model.own.PatchResource;
import eu.pelnemex.conversations.ui.friends.StartActivity;
import eu.pelnemex.conversations.ui.friends.event.CloseEvent;
import eu.pelnemex.conversations.ui.login.LoginActivity;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;
import eu.pelnemex.conversations.ui.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.DbManager;
import org.xutils.x;

/**
 * 基础activity
 */

public abstract class HttpActivity extends TitleBarActivity implements VolleyListener {

  private static final String TAG = HttpActivity.class.getSimpleName();

  protected DbManager db;
  protected CustomWhiteDialog forceReloginDialog, reLoginDialog;
  /**
   * onCreate reads this flag after super.onCreate, so a subclass must call setEnableLightMode
   * before calling super.onCreate for the change to take effect.
   */
  protected boolean lightMode = true;
  protected LoadingDialog loadingDialog;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrescoManager.initializeFresco(getApplication());

    // The dialog cannot be cancelled by touch or back, so its positive button is the only way out,
    // and that button always leads to LoginActivity.
    reLoginDialog = new CustomWhiteDialog.Builder(this)
        .setTitle(R.string.confirm_re_login)
        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LoginActivity.startThisActivity(HttpActivity.this);
            HttpActivity.this.finish();
          }
        })
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .create();
    forceReloginDialog = new CustomWhiteDialog.Builder(this)
        .setTitle(R.string.confirm_force_re_login)
        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LoginActivity.startThisActivity(HttpActivity.this);
            HttpActivity.this.finish();
          }
        })
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .create();

    // Light mode pairs dark status bar icons with the yellow bar; otherwise the bar is black and
    // the icon mode is left unchanged.
    if (lightMode) {
      StatusBarUtil.StatusBarLightMode(HttpActivity.this);
      StatusBarUtil.setStatusBarColor(HttpActivity.this, R.color.primary_yellow);
    }else{
      StatusBarUtil.setStatusBarColor(HttpActivity.this, R.color.black);
    }
  }

  public ConversationApplication getConversationApplication() {
    return (ConversationApplication) getApplication();
  }

  protected void setEnableLightMode(boolean value) {
    lightMode = value;
  }

  @Override
  protected void onResume() {
    super.onResume();
    regesterBroadcast();
    checkPermission();
  }

  /**
   * Runs on every resume. If permission is held, db is (re)opened from the application's daoConfig
   * and true is returned. If not, db is left as it was, which is null on the first pass.
   * StartActivity is then launched and false is returned.
   */
  public boolean checkPermission() {
    ActivityTaskUtils manager = new ActivityTaskUtils(this);
    Log.v("=-=-=" + HttpActivity.TAG + " ", manager.toString());

    boolean isAlive = false;
    if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      isAlive = true;
      Log.v(TAG, "=-=-=有，初始化=-=-=");
      db = x.getDb(getConversationApplication().daoConfig);
    } else {
      isAlive = false;
      Log.v(TAG, "=-=-=没有，申请，再初始化=-=-=");
      Intent i = new Intent(this, StartActivity.class);
      // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so the app
      // restarts from StartActivity.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
      this.startActivity(i);
    }
    return isAlive;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration is tied to onStart and unregistration to onStop, so each registration has
    // exactly one matching unregistration.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    hideKeyBoard();
  }

  protected void hideKeyBoard() {
    // Any failure while hiding the keyboard is logged and swallowed, so onPause still completes.
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      View v = getCurrentFocus();
      if (v != null) {
        imm.hideSoftInputFromWindow(v.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
      }
    } catch (Exception e) {
      Log.e(TAG, "hide keyboard failed", e);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTokenError(TokenError tokenError) {
    Log.e(TAG, "onTokenError");
    // logout is an empty hook here, so nothing is cleared unless a subclass overrides it.
    logout(false);
    showReLoginDialog(tokenError.getErrorCode());
  }

  public void showReLoginDialog(int code) {
    // Error code 0 shows the ordinary relogin dialog. Any other code, for example 1 or -1, shows
    // the forced one.
    if (code == 0) {
      reLoginDialog.show();
    } else {
      forceReloginDialog.show();
    }
  }

  protected void logout(boolean needLogin) {
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public String onOobMessageReceived(Message message) {

    String command = "";

    try {
      if (message != null && message.getOobElement() != null) {
        Log.e("EVENT BUS", message.toString());
        // If getCustomType returns null, switching on it throws a NullPointerException. That
        // exception is caught below and the method returns "".
        command = OobElementUtil.getCustomType(message.getOobElement());

        switch (command) {
          // Only "add_contact" has an effect here: it marks that a new friend is pending. Other
          // commands are returned unchanged.
          case "add_contact":
            getConversationApplication().getContactManager().updateHasNewFriend(true);
            break;
        }
      }
    } catch (Exception e) {
      command = "";
    }

    return command;
  }

  /**
   * Empty hook for subclasses that react to contact messages.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onContactMessageReceived(ContactMessage contactMessage) {
  }

  /**
   * Empty hook for subclasses that react to network state changes.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNetStateChanged(NetStateUtils.NetState netState) {
  }

  /**
   * Any "EXIT" broadcast finishes each HttpActivity that currently has this receiver registered.
   */
  protected BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if (intent.getAction().equals("EXIT")) {
          ((Activity) context).finish();
        }
      }
    }
  };

  protected void regesterBroadcast() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("EXIT");
    registerReceiver(receiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
      // for example if the activity is destroyed before its first onResume.
      unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /**接收每一次登陆发送的 非本界面类名，关闭掉这个类，实现常驻一个登陆界面
   * @param event 每修改一次，此参数就有效
   */
  @Subscribe
  public void onLogoutEvent(CloseEvent event) {
    // Every HttpActivity other than the event's current one finishes itself, so only the activity
    // that posted the event stays open.
    if (event!=null) {
      if ( event.getCurrent() != this) {//关闭上一个登陆界面-免得后面多个login activity
        Log.e(this.getClass().getName(),event.getMsg());
        finish();
        }
    }
  }

  //补丁注入
  public PatchResource getPatchResource(){
    // The base class supplies no patch resource. Subclasses override this to return one.
    return null;
  }

  //菊花
  public void showLoadingDialog(){
    // The dialog is created lazily once and then reused across calls.
    if(loadingDialog == null) loadingDialog = new LoadingDialog(this);
    // The isShowed check makes repeated calls safe and keeps a second show from being issued.
    if(!loadingDialog.isShowed())
      loadingDialog.show();
  }

  public void dismissLoadingDialog(){
    // Calling this before any showLoadingDialog call is a no-op, because loadingDialog is still
    // null.
    if(loadingDialog != null && loadingDialog.isShowed())
      loadingDialog.dismiss();
  }

    /**
     * 弹框内存不够dialog
     */
    public void showNotEnoughDialog(){
        // A new dialog is built on each call. The positive button's listener performs no action of
        // its own.
        CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
        builder.setTitle(getString(R.string.storage_not_enough));
        builder.setPositiveButton(R.string.positive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }
}
