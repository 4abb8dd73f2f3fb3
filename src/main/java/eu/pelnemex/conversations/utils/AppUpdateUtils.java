/*
 * Asks the server whether a newer app version exists and, if so, offers it in a dialog. update
 * builds a VersionInfo from the installed version code, any applied patch version, the device
 * model and the SDK level, then sends it through HttpUtil. If the reply calls for an update and
 * has a download URL, offer shows a dialog whose "Update" button starts ApkDownloadService with
 * that URL. The static shownDialog is shared between calls: while it is showing, new checks are
 * skipped. Replies that arrive once the activity is finishing are dropped.
 */
package eu.pelnemex.conversations.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.DialogUtils;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.PatchUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.model.own.UpdateInfo;
import eu.pelnemex.conversations.model.own.VersionInfo;
import eu.pelnemex.conversations.services.ApkDownloadService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks /version/checkupdate whether a newer app is out and offers it; the APK is fetched by
 * ApkDownloadService.
 */
public class AppUpdateUtils {

    /** The offer on screen, so that repeated checks (every resume) do not stack dialogs. */
    private static AlertDialog shownDialog;

    /**
     * manual: the user asked, so "up to date" is reported too. A forced update cannot be declined
     * or dismissed.
     */
    public static void update(final Activity activity, final boolean manual) {
        // No request is sent while an earlier offer is still on screen; a dismissed dialog no
        // longer counts.
        if (shownDialog != null && shownDialog.isShowing()) {
            return;
        }
        UpdateInfo patchInfo = PatchUtil.getPatchInfo(activity);
        // Without patch info the patch version is sent as an empty string.
        String patchVersion = patchInfo != null ? patchInfo.getPatchVersion() : "";
        VersionInfo versionInfo = new VersionInfo(ConversationApplication.appVersionCode, patchVersion,
                Build.MODEL, Build.VERSION.SDK_INT + "");
        HttpRequestModel requestModel = UrlUtil.getCheckUpdateRequest(versionInfo.toString());
        HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
            @Override
            public void onSuccess(HttpRequestModel model, String response) {
                UpdateInfo info = UpdateInfo.fromJson(response);
                // The reply can arrive after the user has left the screen; nothing is shown on a
                // finishing activity.
                if (activity.isFinishing()) {
                    return;
                }
                // An offer needs a parsed reply, the needUpdate flag and a non-empty download URL;
                // if any is missing, only a manual check reports "up to date".
                if (info != null && info.isNeedUpdate() && !TextUtils.isEmpty(info.getUpdateUrl())) {
                    offer(activity, info, isForced(response));
                } else if (manual) {
                    Toast.makeText(activity, "You have the latest version", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpRequestModel model, int statusCode, VolleyError error) {
                // Automatic checks fail silently; only a manual check tells the user that the
                // network failed.
                if (manual && !activity.isFinishing()) {
                    Toast.makeText(activity, R.string.thisone_no_net, Toast.LENGTH_SHORT).show();
                }
            }
        }, activity);
    }

    /** UpdateInfo keeps forceUpdate to itself, so it is read from the reply. */
    private static boolean isForced(String json) {
        try {
            // optBoolean gives false when the key is missing or not boolean-like, and malformed
            // JSON also counts as not forced.
            return new JSONObject(json).optBoolean("forceUpdate");
        } catch (JSONException e) {
            return false;
        }
    }

    private static void offer(final Activity activity, final UpdateInfo info, boolean force) {
        String title = "New version " + (info.getUpdateVersion() == null ? "" : info.getUpdateVersion());
        String message = info.getUpdateLog() == null ? "" : info.getUpdateLog();
        DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApkDownloadService.startService(activity.getApplicationContext(), info.getUpdateUrl());
            }
        };
        DialogInterface.OnClickListener later = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // A forced update has no "later" button, and the dialog cannot be cancelled.
        shownDialog = DialogUtils.createDialog(activity, title, message, "Update",
                force ? null : activity.getString(R.string.cancel), download, force ? null : later);
        // The back button cannot close a forced offer, and with setCanceledOnTouchOutside(false) a
        // tap outside closes neither kind.
        shownDialog.setCancelable(!force);
        shownDialog.setCanceledOnTouchOutside(false);
        shownDialog.show();
    }
}
