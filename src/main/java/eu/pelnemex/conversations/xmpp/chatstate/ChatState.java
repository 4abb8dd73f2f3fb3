package eu.pelnemex.conversations.xmpp.chatstate;

import eu.pelnemex.conversations.xml.Element;

import java.util.Locale;

/**
 * Chat state notifications: each state is an empty child of a message, e.g.
 * &lt;composing xmlns='http://jabber.org/protocol/chatstates'/&gt;.
 */
public enum ChatState {
    ACTIVE, INACTIVE, GONE, COMPOSING, PAUSED;

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    /**
     * The state carried by the message, or null when it has none.
     */
    public static ChatState parse(Element message) {
        for (Element child : message.getChildren()) {
            if (NAMESPACE.equals(child.getAttribute("xmlns"))) {
                try {
                    return valueOf(child.getName().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public Element toElement() {
        return new Element(name().toLowerCase(Locale.US)).setAttribute("xmlns", NAMESPACE);
    }
}
