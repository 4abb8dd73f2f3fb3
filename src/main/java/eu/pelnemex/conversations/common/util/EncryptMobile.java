/*
 * Turns a country code and phone number into an MD5 hash of the full number with a check digit
 * appended, and can verify and strip that check digit again.
 */
package eu.pelnemex.conversations.common.util;

public class EncryptMobile {

    /**
     * Multiplies each decimal digit by 13 and keeps the last digit of the sum. For 0044123 the
     * digits 4, 4, 1, 2 and 3 give 182, so the check digit is 2. Leading zeros vanish in parseLong
     * and don't change the result, while non-digits or more than 19 digits throw
     * NumberFormatException.
     */
    private static int verifyCode(String mobile) {
        long longMobile = Long.parseLong(mobile);
        long sync = 0;
        while (longMobile != 0) {
            long temp = longMobile % 10;
            longMobile /= 10;
            sync += temp * 13;
        }
        System.out.println(sync);
        return (int) (sync % 10);
    }

    public static String FormatCountryCode(String countryCode) {
        // A code of "+44" becomes "0044".
        return countryCode.trim().replace("+", "00");
    }

    public static String FullMobileNumber(String countryCode, String mobileNumber) {
        String temp = FormatCountryCode(countryCode);
        return temp + mobileNumber;
    }

    public static String EncodeMobileNumber(String fullMobileNumber) {
        return fullMobileNumber + verifyCode(fullMobileNumber);
    }

    /**
     * Treats the last character as the check digit and returns the rest only if it matches the
     * recomputed digit; otherwise it returns an empty string.
     */
    public String DecodeMobileNumber(String encodeMobileNumber) {
        String temp = "";
        int sourceMobileLen = encodeMobileNumber.length();
        temp = encodeMobileNumber.substring(0, sourceMobileLen - 1);

        if (verifyCode(temp) == Integer.parseInt(encodeMobileNumber.substring(sourceMobileLen - 1))) {
            return temp;
        } else {
            return "";
        }
    }

    public static String EncryptMobileNumber(String countryCode, String mobileNumber) {
        String temp = FullMobileNumber(countryCode, mobileNumber);
        temp = EncodeMobileNumber(temp);
        temp = Md5(temp);
        return temp;
    }

      public static String Md5(String key) {
          return StringUtil.MD5(key);
    }
}
