package com.valrera.cameratookit.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    /**
     * The video path without its extension ("/a/123.hls" gives "/a/123"), or with "_tmp" added
     * when it has none. Recorders use it as the segment folder and as the base of the thumbnail
     * ("/a/123.jpg") and temp file names.
     */
    public static String generateVideoTempPath(String videoPath) {
        int dot = videoPath.lastIndexOf('.');
        if (dot > videoPath.lastIndexOf('/')) {
            return videoPath.substring(0, dot);
        }
        return videoPath + "_tmp";
    }

    public static void mkDirIfNotExist(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * File name without folder and extension: "/a/123.hls" gives "123".
     */
    public static String getPureFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Extension without the dot, "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Writes the bitmap at quality 90; false for a null bitmap or a write error.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
