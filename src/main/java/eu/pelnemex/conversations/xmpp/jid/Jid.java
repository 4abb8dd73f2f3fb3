/*
 * Parses and holds an XMPP address as an optional localpart, a domainpart and an optional
 * resourcepart. Outside the class, only fromString builds one, and toBareJid derives one from an
 * existing instance. Fields never change, and equality and hashing both go through toString.
 */
package eu.pelnemex.conversations.xmpp.jid;

import java.util.Locale;

/**
 * An XMPP address localpart@domainpart/resourcepart; localpart and resourcepart are optional.
 */
public final class Jid {

    private final String localpart;
    private final String domainpart;
    private final String resourcepart;

    private Jid(String localpart, String domainpart, String resourcepart) {
        this.localpart = localpart;
        this.domainpart = domainpart;
        this.resourcepart = resourcepart;
    }

    public static Jid fromString(String jid) throws InvalidJidException {
        if (jid == null || jid.isEmpty()) {
            throw new InvalidJidException("Empty jid");
        }
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        String resource = slash < 0 ? null : jid.substring(slash + 1);
        int at = bare.indexOf('@');
        String local = at < 0 ? null : bare.substring(0, at);
        String domain = bare.substring(at + 1);
        // Rejects an empty part, a second at sign in the domain, or whitespace before the slash;
        // whitespace in the resource passes.
        if (domain.isEmpty() || domain.indexOf('@') >= 0 || (local != null && local.isEmpty())
                || (resource != null && resource.isEmpty()) || hasSpace(bare)) {
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        return new Jid(local, domain.toLowerCase(Locale.US), resource);
    }

    private static boolean hasSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public Jid toBareJid() {
        return resourcepart == null ? this : new Jid(localpart, domainpart, null);
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomainpart() {
        return domainpart;
    }

    @Override
    public String toString() {
        String bare = localpart == null ? domainpart : localpart + "@" + domainpart;
        return resourcepart == null ? bare : bare + "/" + resourcepart;
    }

    @Override
    public boolean equals(Object o) {
        // Localpart case counts, so Bob@x and bob@x differ, while the domain was already
        // lowercased during parsing.
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
