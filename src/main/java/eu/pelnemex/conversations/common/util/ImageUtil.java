/*
 * Image helpers for sending pictures. processImage writes a compressed copy and a thumbnail next
 * to the source file using an external image processor with fixed limits, and wraps the reported
 * sizes and both paths in ConversationImageProcessResult. The static helpers collect Uris from a
 * picker Intent, read orientation from MediaStore or from EXIF data, resolve a content Uri to a
 * file path, and save a Bitmap as a JPEG in the app's image directory.
 */
package eu.pelnemex.conversations.common.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.valrera.imagetookit.ImageProcessor;
import com.valrera.imagetookit.Options;
import com.valrera.imagetookit.ProcessResult;

import eu.pelnemex.conversations.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片处理类
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * 图片压缩及缩略图生成的参数
     *
     * @param thumbPicPath 缩略图保存路径
     * @return
     */
    private Options initImageOptions(String thumbPicPath) {
        // Caps the compressed image at 1920 by 1920 at quality 75, and bounds the thumbnail at 50
        // by 50 written to thumbPicPath.
        Options options = new Options();
        options.setMaxWidth(1920);
        options.setMaxHeight(1920);
        options.setWriteBackThumbPic(true);
        options.setThumbPicMaxSize(50, 50);
        options.setQulity(75);
        options.setThumbPicPath(thumbPicPath);
        return options;
    }

    /**
     * An inner, non-static class, so it can only be created through an ImageUtil instance; the -1
     * defaults mean "not reported".
     */
    public class ConversationImageProcessResult {
        // 原图长宽
        public int width = -1;
        public int height = -1;
        // 图片长宽
        public int thumbWidth = -1;
        public int thumbHeight = -1;
        // 图片大小
        public long destPicLength = -1;
        public long thumbPicLength = -1;
        public String thumbnailPath;
        public String compressPath;

        /**
         * Copies the processor's sizes so callers do not depend on ProcessResult.
         */
        public ConversationImageProcessResult(ProcessResult result, String thumbnailPath, String compressPath) {
            this.thumbnailPath = thumbnailPath;
            this.compressPath = compressPath;
            this.width = result.width;
            this.height = result.height;
            this.thumbWidth = result.thumbWidth;
            this.thumbHeight = result.thumbHeight;
            this.destPicLength = result.destPicLength;
            this.thumbPicLength = result.thumbPicLength;
        }

        /**
         * deleteOnExit only schedules removal for when the VM exits; the thumbnail stays on disk
         * until then.
         */
        public void clearThumbnailPic() {
            try {
                new File(thumbnailPath).deleteOnExit();
            } catch (Exception e) {
                Log.e(TAG, "delete preview fail", e);
            }
        }

        /**
         * Deletes both files at once; File.delete returns false for a missing file without
         * throwing, and a null path throws, which is caught and logged.
         */
        public void clearPics() {
            try {
                new File(thumbnailPath).delete();
                new File(compressPath).delete();
            } catch (Exception e) {
                Log.e(TAG, "delete fail", e);
            }
        }
    }

    /**
     * The suffix comes from PathUtil.getSuffix and the path is cut at the last dot. For example,
     * "/p/img.jpg" gives "/p/img_thumbnail." and "/p/img_compress." followed by that suffix.
     */
    public ConversationImageProcessResult processImage(String picPath) throws Exception {
        String originalPicFormat;
        String thumbPicPath;
        String compressedPicPath = "";
        if (picPath.contains(".")) {
            int dotIndex = picPath.lastIndexOf(".");
            originalPicFormat = PathUtil.getSuffix(picPath);
            thumbPicPath = picPath.substring(0, dotIndex) + "_thumbnail" + "." + originalPicFormat;
            compressedPicPath = picPath.substring(0, dotIndex) + "_compress" + "." + originalPicFormat;
        } else {
            // With no dot in the path, the markers are simply appended, so "/p/img" gives
            // "/p/img_thumbnail" and "/p/img_compress".
            thumbPicPath = picPath + "_thumbnail";
            compressedPicPath = picPath + "_compress";
        }

        // 开始处理图片
        Options options = initImageOptions(thumbPicPath);
        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.setOptions(options);

        // Any failure from CompressImage propagates to the caller, since this method declares
        // throws Exception.
        return new ConversationImageProcessResult(imageProcessor.CompressImage(picPath, compressedPicPath, 1.0), thumbPicPath, compressedPicPath);
    }


    /**
     * 从Intent中提取文件的Uri
     *
     * @param data
     * @return
     */
    public static List<Uri> extractUriFromIntent(Intent data) {
        // The returned list may contain null, because getData() is added as is on the path that
        // does not use ClipData.
        List<Uri> uris = new ArrayList<Uri>();
        if (data != null) {
            Uri selectedUri = data.getData();
            // On API 18+ with no single data Uri, every ClipData item is collected, none when there
            // is no ClipData. Otherwise the list holds getData(). A null intent gives an empty list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && selectedUri == null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    selectedUri = item.getUri();
                    uris.add(selectedUri);
                }
            } else {
                uris.add(selectedUri);
            }
        }
        return uris;
    }

    /**
     * 获得图片的方向
     *
     * @param context
     * @param imageUri
     * @return
     */
    public static int getOrientation(Context context, Uri imageUri) {
        // Returns 0 when the provider gives no cursor and -1 when it does not give exactly one
        // row, so -1 separates "ambiguous" from "no rotation".
        Cursor cursor = context.getContentResolver().query(imageUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor == null) {
            return 0;
        } else if (cursor.getCount() != 1) {
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Maps EXIF rotation to 90, 180 or 270 degrees; every other orientation value, including
     * mirrored ones, and any exception while reading the file give 0.
     */
    public static int readPictureDegree(Context ctx, Uri uri) {
        int degree = 0;
        try {
            String path = FileUtils.getPath(ctx, uri);
            File file = new File(path);
            if (!file.exists()) {
                file = new File("file://" + path);
            }
            file.exists();
            // ExifInterface reads tags from the file at the chosen path.
            ExifInterface exifInterface = new ExifInterface(file.getPath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "read img degree failed");
        }
        return degree;
    }

    /**
     * 取得图片的位置
     *
     * @param contentUri
     * @return
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) throws Exception {
        // A null cursor or a missing data column surfaces to the caller as an exception; a query
        // with no rows returns null.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    /**
     * 保存图片在本地
     *
     * @param bitmap
     * @param fileName
     * @throws Exception
     * @return
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) throws Exception {
        // Any existing file with this name is removed first so the new JPEG replaces it.
        File newFile = new File(PathUtil.getConversationsImageDirectory() + fileName);
        if (newFile.exists()) {
            newFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(newFile);
        // Written as JPEG at quality 90, whatever format the bitmap came from.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
        // The bitmap is recycled here, so the caller must not draw or reuse it after this call.
        bitmap.recycle();

        return newFile.getAbsolutePath();
    }
}
