/*
 * Turns Chinese text into plain lower-case pinyin by running each character through pinyin4j with
 * one shared output format.
 */
package eu.pelnemex.conversations.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin4jUtil {

    /**
     * Shared by every call and set up once in the static block: lower case, no tone marks, and ü
     * written as "v", so 绿 gives "lv".
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Lower-case full pinyin without tones: each Chinese character becomes its first reading,
     * any other character is kept, lower-cased. For example "王小明" gives "wangxiaoming", "Li" gives
     * "li". Null gives "".
     */
    public static String getPinYin(String src) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            String[] readings = null;
            try {
                // Non-Chinese characters give null here, and a bad format combination also leaves
                // readings null; both cases fall through to the character itself. For a character
                // with several readings, only the first is taken.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
