/*
 * Static helpers that read the running app's own package metadata (label, icon resource, version
 * name and code) and the current process name from Android system services. Each package lookup
 * asks PackageManager about this context's package. When that package is not found, the helpers
 * return null, -1 or "unknown" instead of throwing, so callers must check for these values.
 */
package eu.pelnemex.conversations.common.hotfix.fixutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

public class MAppInfoManager {

    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return null;
    }

    public static int getAppIcon(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // Returns the drawable resource id rather than a Drawable; -1 marks a failed lookup.
            return packageInfo.applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get current version name
     *针对可能抛出的RuntimeException
     */
    public static String getVersionName(Context context) {
        String ver = "unknown";
        // A null context skips the lookup entirely, so the result stays "unknown".
        String pkg = context == null ? null : context.getPackageName();
        if (pkg != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
                // versionName can itself be null when the manifest does not set it, so a non-null
                // result is not guaranteed.
                ver = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ver = "unknown";
            } catch (RuntimeException e) {
                ver = "unknown";
            }

        }
        return ver;
    }


    /**
     * Get current internal version code
     */
    public static int getVersionCode(Context context) {
        try {
            // A null context falls through to the -1 return without querying the package manager.
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getCurProcessName(Context context) {
        // Finds this process's name by matching its pid against the list of running app processes.
        int pid = Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // null when no running process entry has this pid.
        return null;
    }


}
