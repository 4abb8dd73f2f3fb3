/*
 * Collects the device identity once and serves it, along with screen measurements, through static
 * getters. initDeviceTypeAndId must run first: until then getDeviceId and getAppGeneratedId return
 * empty strings. The screen helpers read the display metrics of the given context on every call.
 */
package eu.pelnemex.conversations.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;

/**
 * Device values sent as request headers, and screen sizes (all in px).
 */
public class DeviceUtils {

    private static String deviceId = "";
    private static String appGeneratedId = "";
    private static String deviceType = Constants.MY_CLIENT_TYPE;

    /**
     * Caches the device id (the phone's IMEI when READ_PHONE_STATE is granted, else ANDROID_ID),
     * the app-generated id and the device type for the no-argument getters.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static void initDeviceTypeAndId(Context context) {
        String id = null;
        // getDeviceId can throw when the phone-state permission is missing; that failure, a
        // missing telephony service and an empty id all fall back to ANDROID_ID below.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException ignored) {
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Stored as "" rather than null, so getDeviceId never returns null.
        deviceId = id == null ? "" : id;
        appGeneratedId = PreferenceUtils.getGeneratedAppId(context);
        deviceType = Constants.MY_CLIENT_TYPE;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getAppGeneratedId() {
        return appGeneratedId;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenHeightWithOutStatusBar(Context context) {
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    /** The system status bar height, 0 when the platform does not say. */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimension resource by name; an id of 0 means it was not
        // found.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which truncates to 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
