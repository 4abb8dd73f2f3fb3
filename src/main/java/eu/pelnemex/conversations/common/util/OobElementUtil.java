/*
 * Reads the custom-type attribute of an element, giving an empty string when the element is null
 * or the lookup throws.
 */
package eu.pelnemex.conversations.common.util;

import eu.pelnemex.conversations.xml.Element;

public class OobElementUtil {
    public static String getCustomType(Element oobElement) {
        String ctype = "";
        try {
            ctype = oobElement != null ? oobElement.getAttribute("custom-type") : "";
        } catch (Exception e) {

        }
        return ctype;
    }
}
