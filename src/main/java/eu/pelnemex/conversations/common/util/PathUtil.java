/*
 * Builds the app's storage paths under external storage, maps file names and MIME types to
 * suffixes and message send types, finds images in Fresco's disk caches, and deletes folders
 * recursively. The record and update-folder getters create their folder when it is missing. The
 * picture, cache and patch getters only build the string. All patch paths hang off
 * getPatchFolderPath, so the jar, assets and zip of one patch version share one folder.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;

public class PathUtil {

    //图片、音频存放路径格式
    private static final String CONVERSATIONS = "/Conversations/";

    private static final String PATCH_RESOURCE = "/patch_resource.zip";

    /**
     * Maps the lower-case suffix to a send type: "amr" or "opus" give 6 and "mp4" gives 7. Every
     * other suffix, image or not, falls through to the default of 1. For example "clip.MP4" gives
     * "mp4" and so 7, while "note.txt" gives 1.
     */
    public static int getTypeByName(String path) {
        String type = getSuffix(path);
        int sendType = 1;
        switch (type) {
            case "amr":
            case "opus":
                sendType = 6;
                break;
            case "mp4":
                sendType = 7;
                break;
            case "jpg":
            case "png":
            case "jpeg":
            case "gif":
            case "webp":
            default:
                break;
        }
        return sendType;
    }

    /**
     * Takes everything after the last dot, lower-cased. With no dot, lastIndexOf gives -1, so the
     * whole path comes back lower-cased: "README" gives "readme". A null path throws inside the
     * try and yields "".
     */
    public static String getSuffix(String path) {
        String type = "";
        try {
            type = path.substring(path.lastIndexOf(".") + 1);
            type = type.toLowerCase();
        } catch (Exception e) {

        }
        return type;
    }

    //取url文件名

    public static String getUrlName(String path) {
        String fileName = "";
        try {
            fileName = path.substring(path.lastIndexOf("/") + 1);
            fileName = fileName.toLowerCase();
        } catch (Exception e) {
            fileName = System.currentTimeMillis() + "";
        }

        return fileName;
    }


    public static String getConversationsImageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + CONVERSATIONS;
    }

    public static String getConversationsRecordDirectory() {

        // The folder is created on first use; the path is returned whether or not mkdirs
        // succeeded.
        String dir = Environment.getExternalStorageDirectory() + "/Conversations/record/";
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        return dir;
    }


    public static String getConversationsCacheImageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + CONVERSATIONS + "/" + "frescocache/";
    }

    /**
     * Builds the same encoded cache key Fresco uses for this URI, so an image already fetched
     * through the pipeline can be found on disk. When the image is in neither cache, or its file
     * is gone, a short toast is shown and null is returned. The toast needs a thread with a
     * Looper, such as the main thread.
     */
    public static File getFrescoCacheImgFile(String img, Context context) {
        File file;
        ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(img));
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context);
        file = getCachedImage(cacheKey);
        if (file == null || !file.exists()) {
            Toast.makeText(context, "文件未下载完成", Toast.LENGTH_SHORT).show();
            file = null;
        }
        return file;
    }

    /**
     * 得到SD卡上缓存图片文件对象
     */
    public static File getCachedImage(CacheKey cacheKey) {
        // The main disk cache is checked before the small-image cache. The resource is cast to
        // FileBinaryResource, so both caches must be file-backed. A null key gives null.
        File localFile = null;
        if (cacheKey != null) {
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                localFile = ((FileBinaryResource) resource).getFile();
            } else if (ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(cacheKey);
                localFile = ((FileBinaryResource) resource).getFile();
            }
        }
        return localFile;
    }

    /**
     * Unknown types, "image/gif" among them, fall back to ".jpg". The match ignores case, so
     * "IMAGE/PNG" gives ".png". A null type throws.
     */
    public static String getSuffixByMime(String mimeType) {
        String type = "";
        switch (mimeType.toLowerCase()){
            case "image/png":
                type = ".png";
                break;
            case "image/jpeg":
                type = ".jpg";
                break;
            case "image/webp":
                type = ".webp";
                break;
            default:
                type = ".jpg";
                break;
        }
        return type;
    }

    /**
     * 补丁文件存放路径
     */

    public static String getPatchJarPath(Context context,String patchVersion) {
        return getPatchFolderPath(context,patchVersion) + "/patch.jar";
    }

    public static String getPatchAssetsPath(Context context,String patchVersion) {
        return getPatchFolderPath(context,patchVersion) + "/assets";
    }


    public static String getPatchFolderPath(Context context, String patchVersion) {
        String packageName = context.getPackageName();
        // Example: version "3" gives <external storage>/Conversations/patch/patch_3, and
        // getPatchJarPath then adds "/patch.jar".
        return Environment.getExternalStorageDirectory()+"/Conversations" + "/patch/patch_" + patchVersion;
    }

    public static String getUpdateAPKFolderPath() {

        String dir = Environment.getExternalStorageDirectory() +  "/Conversations/update";

        File file = new File(dir);
        if(!file.exists()){
            file.mkdirs();
        }
        return dir;
    }

    public static String getPatchZipPath(Context context, String patchVersion) {
        return getPatchFolderPath(context,patchVersion) + PATCH_RESOURCE;
    }

    /**
     * Deletes depth-first: each child is removed before its parent, since File.delete fails on a
     * non-empty folder. It stops at the first child that cannot be deleted and returns false,
     * leaving the rest in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            //递归删除目录中的子目录下
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    }


}
