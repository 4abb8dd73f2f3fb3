/*
 * Reads and writes small values in SharedPreferences: the account settings as one JSON string, a
 * generated app id, and per-page guide and permission flags. Every method is static synchronized,
 * so all of them share the class lock and run one at a time. Writes use apply, which updates the
 * in-memory copy at once and saves to disk in the background.
 */
package eu.pelnemex.conversations.ui.friends.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

import com.google.gson.Gson;

import java.util.UUID;

@Keep
public class PreferenceUtils {

    /**
     * Returns true whenever setting is non-null, without waiting for the disk write; the whole
     * object is stored as its toString JSON under one key.
     */
    public static synchronized boolean saveAccountSetting(Context ctx, AccountSetting setting){
        boolean isOK = false;
        if(setting!=null){
            SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.ACCOUNT_SETTING.FILE_ACCOUNT_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PreferenceName.ACCOUNT_SETTING.NODE_ACCOUNT_SETTING,setting.toString());
            editor.apply();
            isOK=true;
        }
        return isOK;
    }

    public static synchronized AccountSetting readAccountSetting(Context ctx){
        AccountSetting accountSetting;
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.ACCOUNT_SETTING.FILE_ACCOUNT_SETTING, Context.MODE_PRIVATE);
        String str = sp.getString(PreferenceName.ACCOUNT_SETTING.NODE_ACCOUNT_SETTING,"");
        // When no string is stored the method returns null, so callers must handle a first run;
        // otherwise Gson builds a new AccountSetting separate from getInstance().
        if(str.isEmpty()){
            accountSetting=null;
        }else{
            accountSetting = new Gson().fromJson(str,AccountSetting.class);
        }
        return accountSetting;
    }

    public static synchronized String getGeneratedAppId(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.APP_INFO, Context.MODE_PRIVATE);
        String generatedId = sp.getString(PreferenceName.APP_GENERATE_ID,"");
        // The id is created on the first call and saved, so later calls read back the same random
        // UUID.
        if(generatedId.equals("")){
            generatedId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PreferenceName.APP_GENERATE_ID,generatedId);
            editor.apply();
        }
        return generatedId;
    }

    public static synchronized boolean getNeedGuide(Context ctx,String page){
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.GUIDE_INFO, Context.MODE_PRIVATE);
        // A page that was never recorded defaults to true, so its guide shows until setNeedGuid
        // stores false under that page key; getNeedCheckPermission follows the same rule in its
        // own file.
        return sp.getBoolean(page,true);
    }

    public static synchronized void setNeedGuid(Context ctx,String page,boolean flag){
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.GUIDE_INFO, Context.MODE_PRIVATE);
        sp.edit().putBoolean(page,flag).apply();
    }

    public static synchronized boolean getNeedCheckPermission(Context ctx,String page){
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.PERMISSION_INFO, Context.MODE_PRIVATE);
        return sp.getBoolean(page,true);
    }

    public static synchronized void setNeedCheckPermission(Context ctx,String page,boolean flag){
        SharedPreferences sp = ctx.getSharedPreferences(PreferenceName.PERMISSION_INFO, Context.MODE_PRIVATE);
        sp.edit().putBoolean(page,flag).apply();
    }
}
