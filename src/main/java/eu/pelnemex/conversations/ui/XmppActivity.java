/*
 * Keeps the bound service in public fields that subclasses and their fragments read, guarded by
 * xmppConnectionServiceBound. Binding sets both fields, registers listeners and then calls
 * onBackendConnected; onStop undoes this in reverse order. refreshUi collapses refresh requests
 * into a single call of the subclass's refreshUiReal. The class also holds shared helpers: theme
 * and Enter-key preference read in onCreate, logout, saving an avatar image, clipboard copy,
 * dp-to-pixel conversion, colour lookups and a generated letter avatar.
 */
package eu.pelnemex.conversations.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.friends.enumeration.SelfState;
import eu.pelnemex.conversations.ui.friends.event.UserModifyEvent;
import eu.pelnemex.conversations.ui.friends.setting.AccountSetting;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;
import eu.pelnemex.conversations.ui.login.LoginActivity;
import eu.pelnemex.conversations.utils.UmengPushUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * Base of the screens that use the XMPP service: binds it between onStart and onStop, registers
 * the listener interfaces the screen implements and calls onBackendConnected once bound.
 */
public abstract class XmppActivity extends HttpActivity {

    private static final String TAG = "XmppActivity";

    public XmppConnectionService xmppConnectionService;
    public boolean xmppConnectionServiceBound = false;
    protected int mTheme;
    protected boolean mUsingEnterKey;
    protected PendingAction mPendingConferenceInvite = null;
    protected Toast mToast;
    private AvatarService mAvatarService;

    /**
     * Created along with the activity on the thread that constructs it, normally the main thread,
     * so refreshUiReal runs there.
     */
    private final Handler refreshHandler = new Handler();
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUiReal();
        }
    };

    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works for the in-process LocalBinder the service returns.
            xmppConnectionService = ((XmppConnectionService.LocalBinder) service).getService();
            // Set before the callbacks below because subclasses check it there;
            // ManageAccountActivity.refreshUiReal, reached from onBackendConnected, would
            // otherwise skip its refill.
            xmppConnectionServiceBound = true;
            registerListeners();
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here, so code using xmppConnectionService must check the flag
            // first.
            xmppConnectionServiceBound = false;
        }
    };

    public abstract void onBackendConnected();

    protected abstract void refreshUiReal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTheme = findTheme();
        mUsingEnterKey = usingEnterKey();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard avoids binding a second time if onStart runs while still bound.
        if (!xmppConnectionServiceBound) {
            connectToBackend();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners are removed while the service is still reachable, then the service is unbound,
        // then the flag is cleared.
        if (xmppConnectionServiceBound) {
            unregisterListeners();
            unbindService(mConnection);
            xmppConnectionServiceBound = false;
        }
    }

    /**
     * Starts the service (it keeps running after the screens unbind) and binds it.
     */
    protected void connectToBackend() {
        Intent intent = new Intent(this, XmppConnectionService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void registerListeners() {
        xmppConnectionService.registerListener(this);
    }

    protected void unregisterListeners() {
        xmppConnectionService.unregisterListener(this);
    }

    /**
     * Safe from any thread: the refresh runs once on the UI thread however often it is asked for.
     */
    protected void refreshUi() {
        // Removing before posting keeps at most one refresh pending.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    public SharedPreferences getPreferences() {
        // The application context gives every screen the same default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    protected int findTheme() {
        return R.style.AppTheme;
    }

    protected boolean usingEnterKey() {
        return getPreferences().getBoolean("enter_is_send", false);
    }

    public void switchToConversation(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        Intent intent = new Intent(this, ConversationActivity.class);
        // Only the uuid travels in the intent; ConversationActivity looks the conversation up once
        // it is bound.
        intent.putExtra(ConversationActivity.EXTRA_CONVERSATION, conversation.getUuid());
        startActivity(intent);
    }

    @Override
    public void onSuccess(HttpRequestModel model, String response) {
    }

    @Override
    public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
        // Every failed request hides the loading dialog and logs the request name and error code.
        dismissLoadingDialog();
        Log.e(TAG, model.getRequestName() + " failed: " + errorCode, error);
    }

    /**
     * Remembers the deliberate exit, unbinds push, disables the XMPP account (the service then
     * drops its connection) and forgets the contacts. With needLogin the login screen opens.
     */
    @Override
    protected void logout(boolean needLogin) {
        AccountSetting setting = PreferenceUtils.readAccountSetting(this);
        if (setting == null) {
            // A missing stored setting falls back to the shared instance, so the exit state is
            // always written.
            setting = AccountSetting.getInstance();
        }
        PreferenceUtils.saveAccountSetting(this, setting.setSelfState(SelfState.ACTIVE_EXIT));
        Account account = ConversationApplication.currentAccount;
        if (account != null) {
            if (account.getUserInfo() != null) {
                // The push alias is removed by user id, and only when user info is present.
                UmengPushUtils.removeUmengExclusiveAlias(this, account.getUserInfo().getId());
            }
            account.setOption(Account.OPTION_DISABLED, true);
            // When unbound, the disabled option is set only on the in-memory account and is not
            // passed to the service now.
            if (xmppConnectionServiceBound) {
                xmppConnectionService.updateAccount(account);
            }
            ConversationApplication.currentAccount = null;
        }
        // Contacts are cleared even when there was no current account.
        getConversationApplication().getContactManager().clear();
        if (needLogin) {
            LoginActivity.startThisActivity(this);
            // Finishing after launching login means Back does not return to this screen.
            finish();
        }
    }

    /**
     * Failed profile changes end here with a toast; subclasses handle the successes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserModifyResult(UserModifyEvent event) {
        if (!event.isSucceed()) {
            Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the image at url into the public Pictures folder and lets the gallery know.
     */
    protected void saveUserAvatar(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file name uses the current time in milliseconds, so each save makes a new file.
        dir.mkdirs();
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The scan broadcast makes the gallery pick up the new file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(result)));
                Toast.makeText(XmppActivity.this, "已保存到相册", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "save avatar failed", ex);
                Toast.makeText(XmppActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public boolean copyTextToClipboard(String text, int labelResId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns false when no clipboard service is available, so callers can skip a success
        // message.
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(labelResId), text));
        return true;
    }

    public AvatarService avatarService() {
        // Created on first use and kept for the lifetime of the activity.
        if (mAvatarService == null) {
            mAvatarService = new AvatarService();
        }
        return mAvatarService;
    }

    public int getPixel(int dp) {
        // Example: 16 dp at density 2.0 gives 32 px; at density 1.5 it gives 24 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int getOnlineColor() {
        return getResources().getColor(R.color.green);
    }

    public int getSecondaryTextColor() {
        return getResources().getColor(R.color.explain_text);
    }

    public int getWarningTextColor() {
        return getResources().getColor(R.color.red);
    }

    /**
     * Something to run once the backend is bound; returns true when it started work.
     */
    public interface PendingAction {
        boolean execute(XmppActivity activity);
    }

    /**
     * Plain letter avatars: the first letter of the account's user name (or jid) on grey.
     */
    public static class AvatarService {
        public Bitmap get(Account account, int size) {
            // Falls back to the jid when there is no user info or the user name is null or empty.
            String name = account.getUserInfo() != null ? account.getUserInfo().getUsername() : null;
            if (name == null || name.isEmpty()) {
                name = account.getJid().toString();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.GRAY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // The letter is 60% of the bitmap size, so a 100 px avatar draws 60 px text.
            paint.setTextSize(size * 0.6f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline is placed so the glyph is vertically centred: ascent is negative, so
            // with ascent -45 and descent 12 on a 100 px bitmap the baseline sits at 50 + 16.5 =
            // 66.5.
            canvas.drawText(name.substring(0, 1).toUpperCase(), size / 2f,
                    size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            return bitmap;
        }
    }
}
