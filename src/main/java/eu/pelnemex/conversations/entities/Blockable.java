package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * Something that can be put on or taken off the server's block list.
 */
public interface Blockable {
    Account getAccount();

    Jid getBlockedJid();
}
