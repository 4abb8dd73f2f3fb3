/*
 * Escapes text so it can be placed in XML, as Element does with its text content.
 */
package eu.pelnemex.conversations.utils;

public final class XmlHelper {

    private XmlHelper() {
    }

    /**
     * Escapes the five XML special characters; null becomes "".
     */
    public static String encodeEntities(String content) {
        if (content == null) {
            return "";
        }
        // Sized to the input; every escape makes the text longer, so the builder may still grow.
        StringBuilder out = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            switch (c) {
                // '&' must be escaped too, so that a literal "&lt;" in the input becomes
                // "&amp;lt;" and reads back as the same text.
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
