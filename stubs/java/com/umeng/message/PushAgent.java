// Stand-in for the Umeng push SDK's com.umeng.message.PushAgent (not served by any registry here in
// a usable form): a local push-service stand-in. It keeps the aliases (one per type) and the
// enabled flag in SharedPreferences and answers through the callbacks on the main thread, later
// than the call returns. Nothing is sent anywhere.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class PushAgent {

    private static final String PREFS = "push_agent_stand_in";
    private static PushAgent sInstance;

    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PushAgent(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) sInstance = new PushAgent(context);
        return sInstance;
    }

    /** Binds alias as the only alias of its type, replacing any earlier one. */
    public void addExclusiveAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        final boolean ok = alias != null && !alias.isEmpty() && type != null && !type.isEmpty();
        if (ok) mPrefs.edit().putString("alias." + type, alias).apply();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessage(ok, ok ? "alias " + alias + " bound as " + type : "alias or type is empty");
            }
        });
    }

    public void removeAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        final boolean ok = alias != null && alias.equals(mPrefs.getString("alias." + type, null));
        if (ok) mPrefs.edit().remove("alias." + type).apply();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessage(ok, ok ? "alias " + alias + " removed" : "alias " + alias + " is not bound as " + type);
            }
        });
    }

    public void enable(final IUmengCallback callback) {
        setEnabled(true, callback);
    }

    public void disable(final IUmengCallback callback) {
        setEnabled(false, callback);
    }

    private void setEnabled(boolean enabled, final IUmengCallback callback) {
        mPrefs.edit().putBoolean("enabled", enabled).apply();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
