/*
 * Holds an XMPP account's identity, credentials, option bits, profile and live connection state.
 * Options is a bit field written by setOption and read by isOptionSet. getStatus lets the disabled
 * bit override the stored status, so code asking for status sees DISABLED no matter what the
 * connection reported. The uuid is fixed at construction, while jid, password, host and port can
 * change later.
 */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.UUID;

/**
 * An XMPP account: the user's jid, the server token as password, option bits and the user's profile.
 * Status and connection live only in memory; a loaded account starts OFFLINE.
 */
public class Account {

    /**
     * Option bit that keeps the account from connecting.
     */
    public static final int OPTION_DISABLED = 1;

    public enum State {
        DISABLED, OFFLINE, CONNECTING, ONLINE, NO_INTERNET, UNAUTHORIZED, SERVER_NOT_FOUND;

        /**
         * Maps each state to a string resource; OFFLINE has no case of its own and takes the
         * default.
         */
        public int getReadableId() {
            switch (this) {
                case DISABLED:
                    return R.string.account_status_disabled;
                case CONNECTING:
                    return R.string.account_status_connecting;
                case ONLINE:
                    return R.string.account_status_online;
                case NO_INTERNET:
                    return R.string.account_status_no_internet;
                case UNAUTHORIZED:
                    return R.string.account_status_unauthorized;
                case SERVER_NOT_FOUND:
                    return R.string.account_status_server_not_found;
                default:
                    return R.string.account_status_offline;
            }
        }
    }

    private String uuid;
    private Jid jid;
    private String password;
    private int options;
    /**
     * 5222 is the standard XMPP client port, used until setPort changes it.
     */
    private int port = 5222;
    private String hostname;
    public UserInfo userInfo;
    /**
     * Volatile, so a status written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile State status = State.OFFLINE;
    private XmppConnection xmppConnection;
    private final PgpDecryptionService pgpDecryptionService = new PgpDecryptionService();

    public Account(Jid jid, String password) {
        // A new account gets a random uuid and no options set.
        this(UUID.randomUUID().toString(), jid, password, 0);
    }

    public Account(String uuid, Jid jid, String password, int options) {
        this.uuid = uuid;
        this.jid = jid;
        this.password = password;
        this.options = options;
    }

    public String getUuid() {
        return uuid;
    }

    public Jid getJid() {
        return jid;
    }

    public void setJid(Jid jid) {
        this.jid = jid;
    }

    public String getUsername() {
        return jid == null ? null : jid.getLocalpart();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getOptions() {
        return options;
    }

    /**
     * The argument is a bit position, not a mask. OPTION_DISABLED is 1, so
     * setOption(OPTION_DISABLED, true) sets the value 2 in options, and false clears only that
     * bit. Other bits are left as they are.
     */
    public void setOption(int option, boolean value) {
        if (value) {
            options |= 1 << option;
        } else {
            options &= ~(1 << option);
        }
    }

    /**
     * Tests the same bit position setOption writes. With options equal to 2, isOptionSet(1) is
     * true and isOptionSet(0) is false.
     */
    public boolean isOptionSet(int option) {
        return (options & (1 << option)) != 0;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * DISABLED whenever the disabled option is set, whatever the connection does.
     */
    public State getStatus() {
        return isOptionSet(OPTION_DISABLED) ? State.DISABLED : status;
    }

    public void setStatus(State status) {
        this.status = status;
    }

    public XmppConnection getXmppConnection() {
        return xmppConnection;
    }

    public void setXmppConnection(XmppConnection xmppConnection) {
        this.xmppConnection = xmppConnection;
    }

    public PgpDecryptionService getPgpDecryptionService() {
        return pgpDecryptionService;
    }

    @Override
    public String toString() {
        // Uses getStatus, so a disabled account prints DISABLED.
        return "Account{" + jid + ", " + getStatus() + "}";
    }

    /**
     * OpenPGP is not used: no message is ever encrypted, so there is nothing to decrypt.
     */
    public static class PgpDecryptionService {
        public void decrypt(Message message, boolean notify) {
        }
    }
}
