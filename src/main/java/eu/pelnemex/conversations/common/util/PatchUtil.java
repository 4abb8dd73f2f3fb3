/*
 * Manages downloadable resource patches. checkPatch asks the server whether a patch exists, and if
 * so downloadPatch fetches its zip. A background thread then unzips it into a folder for that
 * version, and only a fully successful unzip saves the new patch version and URL to the
 * UPDATE_INFO preferences. getPatchDrawable loads images from the app assets and falls back to the
 * folder of the saved patch version. The static patchDownloading flag stops checkPatch from
 * requesting again while a download is under way.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.http.DownloadTask;
import eu.pelnemex.conversations.model.own.PatchResource;
import eu.pelnemex.conversations.model.own.UpdateInfo;
import eu.pelnemex.conversations.model.own.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xutils.common.Callback;

public class PatchUtil {
    /**
     * Preference file name and keys for stored update details; savePatchInfo writes only the patch
     * version and patch URL keys.
     */
    public static final String UPDATE_INFO = "UPDATE_INFO";
    public static final String PATCH_VERSION = "patchVersion";
    public static final String PATCH_URL = "patchUrl";
    public static final String UPDATE_VERSION = "updateVersion";
    public static final String UPDATE_URL = "updateUrl";
    public static final String NEED_PATCH = "needPatch";
    public static final String NEED_UPDATE = "needUpdate";
    public static final String FORCE_UPDATE = "forceUpdate";

    /**
     * Set when downloadPatch starts. It is cleared when the download fails or finishes, or when
     * its unzip thread ends. checkPatch skips the server request while it is set.
     */
    public static boolean patchDownloading = false;


    /**
     * Never returns null: a key that is missing reads as an empty string or false.
     */
    public static UpdateInfo getPatchInfo(Context context) {
        SharedPreferences info = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        String patchVersion = info.getString(PATCH_VERSION, "");
        String patchUrl = info.getString(PATCH_URL, "");
        String updateVersion = info.getString(UPDATE_VERSION, "");
        String updateUrl = info.getString(UPDATE_URL, "");
        boolean needPatch = info.getBoolean(NEED_PATCH, false);
        boolean needUpdate = info.getBoolean(NEED_UPDATE, false);
        boolean forceUpdate = info.getBoolean(FORCE_UPDATE, false);

        return new UpdateInfo(patchVersion, patchUrl, needPatch, updateVersion, updateUrl, needUpdate, forceUpdate);
    }

    public static void savePatchInfo(Context context, UpdateInfo updateInfo) {
        SharedPreferences info = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putString(PATCH_VERSION, updateInfo.getPatchVersion());
        editor.putString(PATCH_URL, updateInfo.getPatchUrl());
        // apply writes to disk asynchronously, but the new values are visible to getPatchInfo in
        // this process straight away.
        editor.apply();
    }


    /**
     * Returns true only when the version's patch folder exists as a directory and every public
     * field of a new PatchResource, read as a String, names a file in that folder. One missing
     * name is enough to return false.
     */
    public static boolean checkResourcesExist(Context context, UpdateInfo updateInfo) {
        PatchResource patchResource = new PatchResource();

        String patchFolder = PathUtil.getPatchFolderPath(context, updateInfo.getPatchVersion());

        File file = new File(patchFolder);
        if (file.exists()) {
            if (file.isDirectory()) {
                Map<String, File> fileMap = new HashMap<>();
                File[] files = file.listFiles();
                for (File f : files) {

                    fileMap.put(f.getName(), f);
                }

                // getFields lists public fields, inherited ones included, and each value is read
                // as a file name to look up in fileMap.
                Field[] fields = patchResource.getClass().getFields();
                try {
                    for (Field field : fields) {
                        String fieldName = field.getName();
                        String value = (String) field.get(patchResource);
                        if (!fileMap.containsKey(value)) {
                            return false;
                        }
                    }
                } catch (IllegalAccessException e) {
                    return false;
                }

                //排除多下载的资源
                for (File f : files) {
                    if (!fileMap.containsKey(f.getName())) {
                        return false;
                    }
                }
                return true;
            } else {
                // A plain file sitting at the folder path is deleted, so a later unzip can create
                // the directory there.
                file.delete();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * False when the archive can't be read or an entry fails to write.
     */
    public static boolean unzipPatch(Context context, UpdateInfo updateInfo) {

        // Both paths come from the patch version, so each version unzips into its own folder. The
        // trailing slash lets entry names be appended directly.
        String zipPath = PathUtil.getPatchZipPath(context, updateInfo.getPatchVersion());
        String destPath = PathUtil.getPatchFolderPath(context, updateInfo.getPatchVersion()) + "/";
        boolean unzipped = true;

        try {
            FileInputStream fis = new FileInputStream(zipPath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            // A failing entry sets the result to false, but the loop goes on to the next entry, so
            // a false result can still leave some files extracted.
            while ((ze = zis.getNextEntry()) != null) {
                try {
                    Log.d("Unzip: ", "=" + ze);
                    int count;
                    byte data[] = new byte[4096];
                    String fileName = ze.getName();
                    File destFile = new File(destPath + fileName);
                    // 跳过解压到补丁目录之外的条目
                    if (!destFile.getCanonicalPath().startsWith(new File(destPath).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // If a plain file sits where the entry's parent folder should be, it is
                    // removed so that mkdirs can create the directory.
                    File parent = new File(destFile.getParent());
                    if (parent.exists() && !parent.isDirectory()) {
                        parent.delete();
                    }
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    if (destFile.exists()) {
                        destFile.delete();
                    }

                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so this loop copies exactly one entry's bytes.
                    while ((count = zis.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    unzipped = false;
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            unzipped = false;
        }
        return unzipped;
    }

    /**
     * Looks up the generated drawable id through reflection on the field with this name. It throws
     * NoSuchFieldException when no drawable has that name; the class argument is ignored because
     * the field is static.
     */
    public static int getIdByName(String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = R.drawable.class.getField(name);
        return field.getInt(R.drawable.class);
    }


    /**
     * Tries the bundled assets first. Any exception there, including a missing asset, falls back
     * to the assets folder of the saved patch version, and NotFoundException is thrown only when
     * that file is missing too. For a name such as icons/a.png it tries the asset icons/a.png,
     * then the patch assets path followed by /icons/a.png.
     */
    public static Drawable getPatchDrawable(Context context, String name) throws Resources.NotFoundException {
        UpdateInfo updateInfo = getPatchInfo(context);
        AssetManager asset = context.getAssets();
        InputStream ims = null;
        Drawable drawable = null;
        try {
            ims = asset.open(name);
            // decodeStream returns null on undecodable data instead of throwing, so such an asset
            // does not trigger the fallback.
            Bitmap bm = BitmapFactory.decodeStream(ims);
            drawable = new BitmapDrawable(context.getResources(), bm);
        } catch (Exception e) {
            String filePath = PathUtil.getPatchAssetsPath(context, updateInfo.getPatchVersion());
            filePath = filePath + "/" + name;
            File file = new File(filePath);
            if (file.exists()) {
                drawable = new BitmapDrawable(context.getResources(), file.getAbsolutePath());
            } else {
                throw new Resources.NotFoundException(name);
            }
        } finally {
            // Closes the asset stream whichever branch ran; a failure while closing is ignored.
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {
                }
            }
        }
        return drawable;
    }

    /**
     * Sends the app version code, the current patch version, the device model and the SDK level to
     * the update endpoint. A reply flagged needPatch starts downloadPatch, and request errors are
     * ignored.
     */
    public static void checkPatch(final Context context) {
        if (!patchDownloading) {
            UpdateInfo patchInfo = getPatchInfo(context);
            String patchVersion = patchInfo != null?patchInfo.getPatchVersion():"";
            VersionInfo versionInfo = new VersionInfo(ConversationApplication.appVersionCode, patchVersion, Build.MODEL, Build.VERSION.SDK_INT + "");

            HttpRequestModel requestModel = UrlUtil.getCheckUpdateRequest(versionInfo.toString());

            HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
                @Override
                public void onSuccess(HttpRequestModel request, String result) {
                    UpdateInfo updateInfo = UpdateInfo.fromJson(result);
                    if (updateInfo != null && updateInfo.isNeedPatch()) {
                        downloadPatch(context, updateInfo);
                    }
                }

                @Override
                public void onError(HttpRequestModel request, int code, VolleyError result) {

                }
            }, context);
        }
    }

    private static void downloadPatch(final Context context, final UpdateInfo updateInfo) {
        // Holding the class lock while setting the flag and starting the download keeps concurrent
        // calls from interleaving these two steps.
        synchronized (PatchUtil.class) {
            patchDownloading = true;
            if (updateInfo != null) {
                String url = updateInfo.getPatchUrl();
                String destPath = PathUtil.getPatchZipPath(context, updateInfo.getPatchVersion());
                DownloadTask task = new DownloadTask(url, destPath, new ConversationDownloadListener() {
                    @Override
                    public void onWaiting() {


                    }

                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {

                    }

                    @Override
                    public void onSuccess(File result) {
                        //异步解压

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (unzipPatch(context, updateInfo)) {
                                    savePatchInfo(context, updateInfo);
                                }
                                patchDownloading = false;
                            }
                        }).start();


                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A failed download clears the flag, so the next checkPatch can request
                        // again.
                        patchDownloading = false;
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                        patchDownloading = false;
                    }
                });

                HttpUtil.INSTANCE.downloadFile(task);
            }
        }
    }
}
