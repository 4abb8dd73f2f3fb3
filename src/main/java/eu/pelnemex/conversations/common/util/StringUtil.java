/*
 * Static string helpers: a blank check, a millisecond duration formatted as hours, minutes and
 * seconds, regex checks for a mobile number and an e-mail address, and a lowercase hex MD5 digest.
 */
package eu.pelnemex.conversations.common.util;

import com.dodola.rocoo.Hack;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public StringUtil() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }


    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, because trim removes every leading and trailing
        // character up to U+0020.
        if (str == null || str.trim().length() < 1) {
            return true;
        }
        return false;
    }


    /**
     * Example: 3725000 ms becomes 3725 s, which gives 1 h, 2 min and 5 s, so the result is "01 :
     * 02 : 05". Hours do not wrap at 24, and negative input yields negative fields.
     */
    public static String changeMillsToCountDownStr(long l) {
        l = l / 1000;
        long min = 0;
        long sec = 0;
        long hour = 0;
        hour = l / 3600;
        min = l % 3600 / 60;
        sec = l % 60;
        return String.format("%02d : %02d : %02d", hour, min, sec);
    }

    public static boolean isMobileNO(String mobiles) {
        Pattern p = Pattern
                .compile("^[1][3578][0-9]{9}");
        // After spaces are removed, the whole string must be eleven digits: a 1, then 3, 5, 7 or
        // 8, then nine more digits. A null argument throws NullPointerException.
        Matcher m = p.matcher(mobiles.replaceAll(" ", ""));
        return m.matches();
    }


    public static boolean isEmail(String email) {
        Pattern p = Pattern
                .compile("^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
        Matcher m = p.matcher(email);
        return m.matches();
    }


    public static String MD5(String str) {

        MessageDigest md5 = null;
        String temp = "";

        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] digest = md5.digest(str.getBytes());

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // %02X keeps a leading zero for bytes below 0x10 and prints negative bytes as
                // unsigned, so -1 becomes FF; the 16 bytes yield 32 hex characters.
                sb.append(String.format("%02X", digest[i]));
            }

            temp = sb.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return temp;
    }
}
