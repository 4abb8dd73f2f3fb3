/*
 * Downloads an update APK in an IntentService and launches the system installer for it.
 * startService passes the URL as an extra. onHandleIntent takes the file name from the URL's last
 * path segment and looks for it in the update folder. If the file already exists it is installed
 * straight away; otherwise the notification manager and builder are set up and the download
 * starts. The download listener then shares those two fields: progress updates the ongoing
 * notification, success launches installation, and success or error removes the notification.
 */
package eu.pelnemex.conversations.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.common.hotfix.fixutil.MAppInfoManager;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.http.DownloadTask;

import java.io.File;
import java.io.IOException;

import org.xutils.common.Callback;

public class ApkDownloadService extends IntentService {

    private static final String TAG = "APKDownloadService";
    /**
     * One id so progress updates replace the same notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 197;

    public static String APK_DOWNLOAD_URL = "APK_DOWNLOAD_URL";

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    public ApkDownloadService() {
        super("APKDownloadService");
    }

    public static void startService(Context context, String apkDownloadUrl) {
        Intent intent = new Intent(context, ApkDownloadService.class);
        intent.putExtra(APK_DOWNLOAD_URL, apkDownloadUrl);
        context.startService(intent);
    }

    private void updateProgress(int progress) {
        // Max 100 makes progress a percentage; false means a determinate bar.
        mBuilder.setProgress(100, progress, false);//update progress
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setOngoing(true);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());//push change
    }

    private void installAPK(File apkFile) {
        //file is the APK file you downloaded
        //now setup an intent to install that file
        Intent apkInstallIntent = new Intent(Intent.ACTION_VIEW);

        try {
            // Makes the file world-readable (rw-r--r--) so the installer can read it; an
            // IOException is ignored and installation is still attempted.
            String[] cmds = {"chmod", "644", apkFile.toString()};
            ProcessBuilder builder = new ProcessBuilder(cmds);
            builder.start();
        } catch (IOException ignored) {
        }

        apkInstallIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Needed because the activity is started from a service context, not an activity.
        apkInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(apkInstallIntent);
    }

    private void downloadFile(String apkDownloadUrl, String outputPath) {

        ConversationDownloadListener downloadListener = new ConversationDownloadListener() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Example: current 512 of total 2048 gives 0.25 * 100 = 25. If total is 0 the
                // double division gives infinity or NaN, which the cast turns into
                // Integer.MAX_VALUE or 0.
                int progress = (int) ((double) current / total * 100);
                updateProgress(progress);
            }

            @Override
            public void onSuccess(File result) {
                if (result != null) {
                    installAPK(result);
                }
                // Runs even when result is null, so the notification is removed after every
                // success callback.
                mNotifyManager.cancel(NOTIFICATION_ID);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(getApplicationContext(), "下载安装包失败", Toast.LENGTH_SHORT).show();
                mNotifyManager.cancel(NOTIFICATION_ID);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }
        };

        DownloadTask downloadTask = new DownloadTask(apkDownloadUrl, outputPath, downloadListener);

        HttpUtil.INSTANCE.downloadFile(downloadTask);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String downloadUrl = intent.getStringExtra(APK_DOWNLOAD_URL);
        if (downloadUrl == null) return;

        String apkName = getApkName(downloadUrl);
        File appOutputFile = new File(PathUtil.getUpdateAPKFolderPath(), apkName);
        // An earlier download with the same name is reused without being fetched again.
        if (appOutputFile.exists()) {
            installAPK(appOutputFile);
        } else {
            //setup notification
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            String appName = MAppInfoManager.getAppName(this.getApplicationContext());
            int appIcon = MAppInfoManager.getAppIcon(this.getApplicationContext());
            mBuilder.setContentTitle(appName).setSmallIcon(appIcon);

            downloadFile(downloadUrl, appOutputFile.getAbsolutePath());
        }

    }

    private String getApkName(String downloadUrl) {
        // The substring keeps the leading slash, e.g. ".../files/app.apk" gives "/app.apk", which
        // File joins under the update folder; a URL without "/" makes lastIndexOf -1 and substring
        // throws.
        int lastIndexOf = downloadUrl.lastIndexOf("/");
        return downloadUrl.substring(lastIndexOf, downloadUrl.length());
    }
}
