/*
 * Wraps Android runtime-permission checks, requests and result handling for an Activity or a
 * framework Fragment. A caller passes a request code to requestPermission, which uses
 * getNeedPermission and checkPermission to narrow the list to permissions not yet granted and asks
 * the system only for those. The host then forwards its onRequestPermissionsResult here. If every
 * result is granted, UiInteractive.onPermissionsGranted runs; otherwise the first denied
 * permission not in the shared static filterList gets a dialog that leads to this app's system
 * settings page.
 */
package eu.pelnemex.conversations.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Button;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * Used only by openSystemAppSetting to build an explicit intent to the settings app.
     */
    public static final String PACKAGE_NAME = "com.android.settings";
    public static final String CLASS_NAME = "com.android.settings.ManageApplications";
    public static final String ACTION = Intent.ACTION_MAIN;
    /**
     * Permissions whose denial skips the settings dialog. It is static, so all callers share it
     * for the life of the process; it only grows, and adding a permission twice stores it twice.
     */
    private static final List<String> filterList = new ArrayList<>();
    /**
     * Request codes are handed to requestPermissions and come back in onRequestPermissionsResult;
     * nothing in this class branches on them.
     */
    public static final int REQUEST_CODE_PHONE_STATE = 6;
    public static final int REQUEST_CODE_CONTACT = 7;
    public static final int REQUEST_CODE_SDCARD = 2;
    public static final int REQUEST_CODE_RECORD_AUDIO = 3;
    public static final int REQUEST_CODE_CAMERA = 4;
    public static final int REQUEST_CODE_VIDEO = 5;

    public PermissionUtils() {
        // Boolean.FALSE unboxes to false, so this never prints; it only leaves a reference to Hack
        // in the class.
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * True on API 23 and above, where dangerous permissions must be requested at runtime.
     */
    public static boolean isOverMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    public static boolean checkPermission(final Context context, final String perm) {
        // Any state other than PERMISSION_GRANTED counts as missing.
        if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stops at the first missing permission and returns false; an empty perms array keeps the
     * initial true.
     */
    public static boolean checkPermissions(final Context context, final String... perms) {
        boolean result = true;

        for (String perm : perms) {
            result = checkPermission(context, perm);
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Every permission not yet granted, in argument order.
     */
    public static List<String> getNeedPermission(final Activity context, final String... perms) {
        List<String> mPerms = new ArrayList<>();
        for (String perm : perms) {
            if (!checkPermission(context, perm)) {
                mPerms.add(perm);
            }
        }
        return mPerms;
    }


    /**
     * Message is the feedback text followed by getPermissionDetail for the denied permission.
     * Either button finishes the activity when the permission is WRITE_EXTERNAL_STORAGE, so a
     * storage denial always closes the screen; for other permissions the screen stays open.
     */
    public static void permissionGotoSettingsDialog(final Activity context,
                                                    final String permIsDenied) {

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppDialog)
                .setTitle(
                        context.getApplicationContext()
                                .getString(R.string.permission_denied_dialog_title))
                .setMessage(
                        context.getApplicationContext().getString(R.string.permission_denied_dialog_feedback)
                                + PermissionUtils.getPermissionDetail(
                                context.getApplicationContext(), permIsDenied))
                .setPositiveButton(
                        context.getApplicationContext().getString(R.string.permission_rationale_settings_goto_text),
                        new DialogInterface.OnClickListener() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Hack.class);
                                }
                            }

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                // The package: URI opens this app's own details page. NEW_TASK is
                                // needed because the activity is started from the application
                                // context, which is not an Activity.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.getApplicationContext().startActivity(intent);
                                if (permIsDenied.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    context.finish();
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.permission_rationale_settings_cancel_text,
                        new DialogInterface.OnClickListener() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Hack.class);
                                }
                            }

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                if (permIsDenied.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    context.finish();
                                }
                            }
                        }
                ).show();
        // Runs after show(), so it applies to the visible dialog; the back key can still dismiss
        // it.
        dialog.setCanceledOnTouchOutside(false);
        // getButton returns null before the dialog is created; show() has already run, and the
        // null check guards this anyway.
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNegative != null) {
            btnNegative.setTextColor(context.getApplicationContext().getResources().getColor(android.R.color.darker_gray));
        }
    }


    /**
     * Maps four permissions to their denial text. Any other permission falls through and the raw
     * permission string is returned: CAMERA yields camera_permission_denied_msg, while
     * READ_PHONE_STATE yields its own name.
     */
    public static String getPermissionDetail(final Context context, final String perm) {
        String rationale = perm;
        switch (perm) {
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                rationale = context.getString(R.string.storage_permission_denied_msg);
            }
            break;
            case android.Manifest.permission.CAMERA: {
                rationale = context.getString(R.string.camera_permission_denied_msg);
            }
            break;
            case android.Manifest.permission.RECORD_AUDIO: {
                rationale = context.getString(R.string.audio_permission_denied_msg);
            }
            break;
            case Manifest.permission.READ_CONTACTS: {
                rationale = context.getString(
                        R.string.contact_permission_denied_msg);
            }
        }
        return rationale;
    }

    /**
     * Anything that is neither a Fragment nor an Activity, including a plain Context, yields null,
     * as does a Fragment that is not attached.
     */
    public static Activity getActivity(final Object object) {
        if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            return (Activity) object;
        }
        return null;
    }

    @TargetApi(23)
    private static void innerRequestPermission(final Object object, final int code,
                                               final String... perms) {
        Log.v(TAG, "=-=-=requestPermission requestCode=-=-=" + code);
        // On old versions this only logs; it does not return, so the check and request below still
        // run.
        if (!isOverMarshmallow()) {
            for (int x = 0; x < perms.length; x++) {
                Log.v(TAG, "=-=-=低版本，无需申请权限=-=-=" + perms[x]);
            }
        }

        // Only ungranted permissions are requested. For example, asking for CAMERA and
        // RECORD_AUDIO with CAMERA already granted requests just RECORD_AUDIO under the same code.
        List<String> deniedPermissions = getNeedPermission(getActivity(object), perms);

        Log.v(TAG, "=-=-=deniedPermissions.size()=-=-=" + deniedPermissions.size());
        if (deniedPermissions.size() > 0) {
            // The system reports the outcome through that same object's onRequestPermissionsResult
            // with this code.
            if (object instanceof Activity) {
                ((Activity) object).requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), code);
            } else if (object instanceof Fragment) {
                ((Fragment) object).requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), code);
            } else {
                throw new IllegalArgumentException(object.getClass().getName() + " is not supported!");
            }

        } else {
            // When nothing needs requesting, no result callback arrives, so onPermissionsGranted
            // is not reached from this path.
            for (int j = 0; j < perms.length; j++) {
                Log.v(TAG, "=-=-=已经拥有权限=-=-=" + perms[j]);
            }
        }

    }

    /**
     * Public entry point; passes its arguments unchanged.
     */
    public static void requestPermission(final Object object, final int code,
                                         final String... perms) {
        innerRequestPermission(object, code, perms);

    }

    /**
     * 逻辑编写在ui层的onRequestPermissionsResult
     */
    public static void onRequestPermissionsResult(final Object object, final int requestCode,
                                                  final String[] permissions,
                                                  final int[] grantResults, final UiInteractive uiInteractive) {

        // Pairs each grant result with the permission at the same index.
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //有权限申请失败
                mPermissionList.add(permissions[i]);
            }
        }

        // At most one dialog is shown per result, because the loop breaks after the first
        // unfiltered denial. If every denied permission is filtered, no dialog appears and the
        // method returns without calling UiInteractive.
        if (mPermissionList.size() > 0) {
            //有权限没有通过
            for (int x = 0; x < mPermissionList.size(); x++) {
                Log.v(TAG, "=-=-=部分权限申请失败=-=-=" + mPermissionList.get(x));
                if (!filterList.contains(mPermissionList.get(x))) {
                    permissionGotoSettingsDialog(getActivity(object), mPermissionList.get(x));
                    break;
                }
            }

        } else {
            //说明权限都通过了
            for (int i = 0; i < permissions.length; i++) {
                Log.v("", "=-=-=" + permissions[i] + "权限申请成功=-=-=");
                switch (permissions[i]) {
                    case android.Manifest.permission.WRITE_EXTERNAL_STORAGE: {

                    }
                    break;
                    default: {
                    }
                }
            }

            // Reached when no entry in grantResults is denied, which includes an empty
            // grantResults array.
            uiInteractive.onPermissionsGranted(object, requestCode);
        }
    }

    /**
     * Opens the settings app's application list with NO_HISTORY, so it is not kept on the back
     * stack, then finishes the activity behind the context.
     */
    private static void openSystemAppSetting(final Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
        getActivity(context).finish();
    }

    /**
     * Filtered permissions never trigger the settings dialog in onRequestPermissionsResult for any
     * caller until the process ends.
     */
    public static void putPermissionIntoFilterList(final String permission) {
        filterList.add(permission);
    }

    /**
     * target is the Activity or Fragment that was passed to onRequestPermissionsResult.
     */
    public interface UiInteractive {
        void onPermissionsGranted(Object target, int requestCode);

        void onPermissionsDenied(Object target, int requestCode);
    }
}
