/*
 * Names the SharedPreferences files and keys that PreferenceUtils uses.
 */
package eu.pelnemex.conversations.ui.friends.setting;

import android.support.annotation.Keep;

@Keep
public class PreferenceName {

    /**
     * Read once when the class loads, so the mobile must be set first: with mobile "123" the
     * account file becomes "123_account_setting".
     */
    public static String prefix = AccountSetting.getInstance().getMobile()+"_";

    public static String APP_INFO = "app_info";
    public static String APP_GENERATE_ID = "app_generated_id";
    public static String GUIDE_INFO = "guide_info";
    public static String PERMISSION_INFO = "permission_info";

    public static class ACCOUNT_SETTING{
        public static final String FILE_ACCOUNT_SETTING = prefix+"account_setting";
        public static final String NODE_ACCOUNT_SETTING = "account_setting";
    }
}
