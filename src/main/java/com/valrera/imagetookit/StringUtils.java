/*
 * Null-tolerant string checks: null counts as blank, and contains is false when either argument is
 * null.
 */
package com.valrera.imagetookit;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean contains(String seq, String search) {
        return seq != null && search != null && seq.contains(search);
    }
}
