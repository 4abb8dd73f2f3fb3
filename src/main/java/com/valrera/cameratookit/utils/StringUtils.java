/*
 * Treats null, empty and whitespace-only strings as blank.
 */
package com.valrera.cameratookit.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
