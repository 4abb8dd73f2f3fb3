/*
 * Keeps a one-to-one chat's messages in memory and serializes the chat's identity to and from a
 * database row. Loaded history is prepended with addAll, new messages are appended with add, and
 * trim drops from the front. Unread counts, read marking and searches all walk the same list while
 * locking on it. The display name comes from contact info looked up through the ContactManager,
 * which must be set before initContactInfo has any effect.
 */
package eu.pelnemex.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.common.util.ContactManager;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.xmpp.chatstate.ChatState;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A one-to-one chat of an account with a contact jid. Keeps its newest messages in memory, oldest
 * first; the contact's details come from the app's ContactManager.
 */
public class Conversation implements Blockable {

    /**
     * Stored in the mode column as 0 or 1.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /**
     * How many messages are kept in memory (and loaded from the database).
     */
    public static final int MAX_MESSAGES = 200;

    private final String uuid;
    private Account account;
    /**
     * Bare when built by the public constructor; a row read by fromCursor keeps whatever jid the
     * database holds.
     */
    private final Jid contactJid;
    private final int mode;
    private final long created;
    /**
     * Every access locks on this list, since messages are added and read from different threads.
     */
    private final List<Message> messages = new ArrayList<>();
    private final MucOptions mucOptions = new MucOptions();
    private Jid nextCounterpart;
    private ChatState outgoingChatState = Config.DEFAULT_CHATSTATE;
    private ChatState incomingChatState = ChatState.ACTIVE;
    private ContactInfo contactInfo;
    private ContactManager contactManager;

    public Conversation(Account account, Jid contactJid, int mode) {
        // The jid is reduced to its bare form, so "alice@host/phone" and "alice@host/laptop" give
        // the same contact jid.
        this(UUID.randomUUID().toString(), account, contactJid.toBareJid(), mode, System.currentTimeMillis());
    }

    private Conversation(String uuid, Account account, Jid contactJid, int mode, long created) {
        this.uuid = uuid;
        this.account = account;
        this.contactJid = contactJid;
        this.mode = mode;
        this.created = created;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    /**
     * Moves the conversation to another object of the same account (same uuid).
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    public Jid getJid() {
        return contactJid;
    }

    @Override
    public Jid getBlockedJid() {
        return contactJid;
    }

    public int getMode() {
        return mode;
    }

    public MucOptions getMucOptions() {
        return mucOptions;
    }

    public void setContactManager(ContactManager contactManager) {
        this.contactManager = contactManager;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Looks the contact up by bare jid in the ContactManager; null when it is not known there.
     */
    public void initContactInfo() {
        if (contactManager != null) {
            // Nothing changes if no ContactManager has been set, so call setContactManager first.
            // Otherwise any earlier value is replaced by the lookup's result.
            contactInfo = contactManager.findContactInfoByJid(account, contactJid.toBareJid().toString());
        }
    }

    public String getName() {
        // Prefers the contact's display name, then the jid's local part, and then the whole jid
        // for a jid without a local part.
        if (contactInfo != null && contactInfo.getDisplayName() != null) {
            return contactInfo.getDisplayName();
        }
        return contactJid.getLocalpart() != null ? contactJid.getLocalpart() : contactJid.toString();
    }

    public void add(Message message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    public void addAll(List<Message> loaded) {
        synchronized (messages) {
            // Inserted at index 0, so a batch of older history goes before the messages already
            // held; the batch itself must be ordered oldest first.
            messages.addAll(0, loaded);
        }
    }

    public void remove(Message message) {
        synchronized (messages) {
            messages.remove(message);
        }
    }

    /**
     * Drops the oldest messages from memory beyond MAX_MESSAGES; the database keeps them.
     */
    public void trim() {
        synchronized (messages) {
            // Removes from the front, the oldest end; with 205 messages, the first five go.
            while (messages.size() > MAX_MESSAGES) {
                messages.remove(0);
            }
        }
    }

    /**
     * Clears the list and fills it with this conversation's messages, oldest first.
     */
    public void populateWithMessages(List<Message> list) {
        synchronized (messages) {
            // The target list is cleared first, so it ends as a copy taken under the lock and can
            // be read afterwards without holding it.
            list.clear();
            list.addAll(messages);
        }
    }

    public int countMessages() {
        synchronized (messages) {
            return messages.size();
        }
    }

    public long getLastClearHistory() {
        return 0;
    }

    /**
     * No message archive is queried, so nothing is known to be left on the server.
     */
    public boolean hasMessagesLeftOnServer() {
        return false;
    }

    /**
     * Backs Message.next and returns null when the message is not in memory or is the newest one.
     * Message does not override equals, so only the very same object is found.
     */
    Message findNext(Message message) {
        synchronized (messages) {
            int index = messages.indexOf(message);
            return index < 0 || index + 1 >= messages.size() ? null : messages.get(index + 1);
        }
    }

    public Message findMessageByUuid(String uuid) {
        synchronized (messages) {
            for (Message message : messages) {
                if (message.getUuid().equals(uuid)) {
                    return message;
                }
            }
        }
        return null;
    }

    public Message findReceivedByRemoteId(String remoteId) {
        synchronized (messages) {
            for (Message message : messages) {
                // Only received messages are matched, so a sent message with the same remote id is
                // skipped; remoteId must not be null.
                if (message.getSourceType() == Message.SOURCE_RECEIVED && remoteId.equals(message.getRemoteMsgId())) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * The newest message; for a conversation without messages, a status row dated at its creation.
     */
    public Message getLatestMessage() {
        synchronized (messages) {
            if (!messages.isEmpty()) {
                return messages.get(messages.size() - 1);
            }
        }
        // The placeholder is not added to the list. It only carries the creation time, so an empty
        // conversation can still be dated and sorted.
        Message placeholder = Message.createStatusMessage(this, null);
        placeholder.setTimeSent(created);
        return placeholder;
    }

    /**
     * The newest received message, or null.
     */
    public Message getLatestReceivedMessage() {
        synchronized (messages) {
            // Walks from the newest end and stops at the first received message.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getSourceType() == Message.SOURCE_RECEIVED) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    public Message getFirstUnreadMessage() {
        synchronized (messages) {
            for (Message message : messages) {
                if (!message.isRead()) {
                    return message;
                }
            }
        }
        return null;
    }

    public int getUnReadCount() {
        int count = 0;
        synchronized (messages) {
            for (Message message : messages) {
                if (!message.isRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Marks every message read and returns the ones that were unread.
     */
    public List<Message> markRead() {
        // Changes the messages in place; the returned list lets the caller store or report only
        // those that changed. It is empty when all messages were already read.
        List<Message> changed = new ArrayList<>();
        synchronized (messages) {
            for (Message message : messages) {
                if (!message.isRead()) {
                    message.setRead(true);
                    changed.add(message);
                }
            }
        }
        return changed;
    }

    public void clearFiles() {
        synchronized (messages) {
            for (Message message : messages) {
                message.clearFile();
            }
        }
    }

    public Jid getNextCounterpart() {
        return nextCounterpart;
    }

    public void setNextCounterpart(Jid nextCounterpart) {
        this.nextCounterpart = nextCounterpart;
    }

    public ChatState getOutgoingChatState() {
        return outgoingChatState;
    }

    /**
     * Returns true when the state changed.
     */
    public boolean setOutgoingChatState(ChatState state) {
        // Lets the caller send a chat-state notice only when the state actually changes.
        if (state == outgoingChatState) {
            return false;
        }
        outgoingChatState = state;
        return true;
    }

    public ChatState getIncomingChatState() {
        return incomingChatState;
    }

    public void setIncomingChatState(ChatState state) {
        this.incomingChatState = state;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        // Only the account's uuid is stored; fromCursor takes the account object from its caller
        // instead of reading this column.
        values.put("account", account.getUuid());
        values.put("jid", contactJid.toString());
        values.put("mode", mode);
        values.put("created", created);
        return values;
    }

    /**
     * Null when the stored jid does not parse.
     */
    public static Conversation fromCursor(Cursor cursor, Account account) {
        try {
            // An unparsable stored jid gives null instead of a conversation, so callers must skip
            // null results.
            return new Conversation(cursor.getString(cursor.getColumnIndex("uuid")), account,
                    Jid.fromString(cursor.getString(cursor.getColumnIndex("jid"))),
                    cursor.getInt(cursor.getColumnIndex("mode")), cursor.getLong(cursor.getColumnIndex("created")));
        } catch (InvalidJidException e) {
            return null;
        }
    }

    /**
     * Group chats are not used; a single chat never takes part in a room.
     */
    public static class MucOptions {
        public boolean participating() {
            return false;
        }

        public boolean mamSupport() {
            return false;
        }
    }
}
