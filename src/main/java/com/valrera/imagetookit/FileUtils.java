/*
 * Reads facts about local files: whether a path is a regular file, its length, and its image type.
 * getFileType takes the type from the first 12 bytes of the file, and uses the name's extension
 * only when no known signature matches.
 */
package com.valrera.imagetookit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtils {

    public static final String SUPPORT_FORMAT = "JPG,JPEG,PNG,GIF,WEBP";

    /** True when the path is an existing file. */
    public static boolean exists(String path) {
        // isFile is false for a directory as well as for a missing path.
        return path != null && new File(path).isFile();
    }

    /** 0 for a null or missing path. */
    public static long getFileLength(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Upper-case type read from the file's first bytes (JPG, PNG, GIF, WEBP), else the upper-case
     * extension, else "".
     */
    public static String getFileType(String path) {
        // 12 bytes is the longest prefix checked, since the WEBP test reads bytes 0 to 11.
        byte[] b = new byte[12];
        int n = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A single read may return fewer bytes than asked, so each signature test first
            // requires n to cover every byte it inspects.
            n = in.read(b);
        } catch (IOException e) {
            // An unreadable file leaves n at 0, so only the extension decides.
            n = 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (n >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return "JPG";
        }
        if (n >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "PNG";
        }
        if (n >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "GIF";
        }
        if (n >= 12 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WEBP")) {
            return "WEBP";
        }
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Returns "" when there is no dot or the last dot lies in a directory name: "/a.b/c" gives
        // "", "/x/photo.jpeg" gives "JPEG", not "JPG".
        return dot < 0 || path.lastIndexOf('/') > dot ? "" : path.substring(dot + 1).toUpperCase(Locale.US);
    }
}
