package eu.pelnemex.conversations;

import eu.pelnemex.conversations.xmpp.chatstate.ChatState;

public final class Config {

    /**
     * A fixed server domain would hide the domain part of jids in account lists; null means none.
     */
    public static final String DOMAIN_LOCK = null;

    /**
     * Sent when the user leaves a conversation.
     */
    public static final ChatState DEFAULT_CHATSTATE = ChatState.ACTIVE;

    private Config() {
    }
}
