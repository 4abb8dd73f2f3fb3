/*
 * Input checks for registration and profile forms: email, nickname, password, profile text and
 * mobile number, each tested against a regular expression or a simple character rule. Only
 * checkEmail tolerates blank input and swallows exceptions; the other checks throw a
 * NullPointerException on null.
 */
package eu.pelnemex.conversations.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ValidateUtil {

    /**
     * Local part: alphanumeric runs, each optionally followed by one separator character, ending
     * in an alphanumeric. The domain is labels joined by dots, ending in a top-level part of at
     * least two letters.
     */
    private static Pattern emailPattern =
            Pattern.compile(
                    "^(([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z])@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
    /**
     * Accepts at most 18 characters before "@" and at most 256 after it.
     */
    private static Pattern emailLengthPattern = Pattern.compile("^(.){0,18}@(.){0,256}$");
    /**
     * 校验邮箱格式是否正确
     */
    public static boolean checkEmail(String emailString) {
        // Stays false for blank input and for any exception raised while matching.
        boolean flag = false;
        try {
            if (!StringUtil.isBlank(emailString)) {
                Matcher matcherLength = emailLengthPattern.matcher(emailString);

                // Both the length pattern and the format pattern must match. The length check
                // runs first: it keeps the format pattern, which backtracks exponentially on a
                // long local part, to at most 18 characters before the "@".
                flag = matcherLength.matches() && emailPattern.matcher(emailString).matches();
            }

        }catch (Exception e){

        }

        return flag;
    }

    /**
     * 校验昵称是否合格
     */
    public static boolean isCurrectNickname(String nickName) {
        // Letters from the CJK range U+4E00 to U+9FA5, ASCII letters and digits, one or more
        // characters; an empty string fails.
        String regex = "^[\\u4E00-\\u9FA5A-Za-z0-9]+$";
        boolean flag;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(nickName);

        flag = m.matches();
        return flag;
    }

    /**
     * 校验密码是否合乎规则
     */
    public static boolean isCurrectPassword(String pw) {
        // From 6 to 16 ASCII letters or digits, so "abc12" fails on length and "abc12!" fails on
        // the "!".
        String regex = "^[a-zA-Z0-9]{6,16}$";
        boolean flag;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(pw);

        flag = m.matches();
        return flag;
    }

    public static boolean isCurrectProfile(String content) {
        // Rejects text containing any of "<", ">" or "/"; an empty string passes.
        boolean contain = content.contains("<") || content.contains(">") || content.contains("/");
        return !contain;
    }

    public static void main(String[] args) {
        // Prints false: the local part "someone." ends with ".", and the format pattern requires
        // an alphanumeric right before "@".
        System.out.println(checkEmail("someone.@mail.example"));
    }

    public static boolean isLegalMobile(String mobile) throws PatternSyntaxException {
        // Exactly 11 ASCII digits, the first of which is 1.
        String regExp = "^1\\d{10}$";

        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(mobile);
        return m.matches();
    }
}
