/*
 * Runs as a sticky, bound Android service that loads accounts and conversations from
 * DatabaseBackend in onCreate, keeps them in memory lists and connects each account. Outgoing
 * messages, chat states, markers and IQs are built as Element stanzas and sent through the
 * account's XmppConnection. Stanzas arrive on a connection thread through onStanza, are reposted
 * to the main thread and parsed in onMessage into error reports, receipts, markers, chat states,
 * friend notices or new stored messages. Every change ends in a notify method that posts to the
 * main thread and calls each registered listener implementing the matching interface.
 * connectedWith remembers each account's last connection details so reconnectAccount can skip
 * needless reconnects.
 */
package eu.pelnemex.conversations.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.util.ContactManager;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.OobElementUtil;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Blockable;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.http.HttpDownloadConnection;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.OnUpdateBlocklist;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.chatstate.ChatState;
import eu.pelnemex.conversations.xmpp.forms.Data;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the accounts with their connections, the conversations and their messages, stores them
 * through DatabaseBackend and tells registered listeners (on the main thread) about changes.
 * Received media messages and contact notices are also posted on EventBus.
 */
public class XmppConnectionService extends Service implements XmppConnection.Listener {

    /**
     * Log tag, also used by onMessage and onStatusChanged log lines.
     */
    private static final String TAG = "XmppConnectionService";
    /**
     * Namespace of delivery receipts: the "request" child added to outgoing messages and the
     * "received" reply handled in onMessage.
     */
    private static final String NS_RECEIPTS = "urn:xmpp:receipts";
    /**
     * Namespace of chat markers: "markable" on outgoing messages, "displayed" sent by
     * sendDisplayed and read back in onMessage.
     */
    private static final String NS_MARKERS = "urn:xmpp:chat-markers:0";

    public interface OnAccountUpdate {
        void onAccountUpdate();
    }

    public interface OnConversationUpdate {
        void onConversationUpdate();
    }

    public interface OnRosterUpdate {
        void onRosterUpdate();
    }

    public interface OnShowErrorToast {
        void onShowErrorToast(int resId);
    }

    public interface OnCaptchaRequested {
        void onCaptchaRequested(Account account, String id, Data data, Bitmap captcha);
    }

    public interface OnMamPreferencesFetched {
        void onPreferencesFetched(Element prefs);

        void onPreferencesFetchFailed();
    }

    /**
     * Returned from onBind; a client bound in the same process calls getService to use this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    /**
     * Set in onCreate, so it is null before the service has been created.
     */
    public DatabaseBackend databaseBackend;
    private final IBinder binder = new LocalBinder();
    /**
     * Listener callbacks and stanza handling are posted here so they run on the main thread,
     * whichever thread triggers them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let the main thread iterate over a snapshot while other calls add or
     * remove entries, without a ConcurrentModificationException.
     */
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    /**
     * Account uuid to the "jid, password, host:port" string the account was last connected with;
     * reconnectAccount compares against it.
     */
    private final Map<String, String> connectedWith = new HashMap<>();
    private final FileBackend fileBackend = new FileBackend();
    private final HttpConnectionManager httpConnectionManager = new HttpConnectionManager();
    private final MessageArchiveService messageArchiveService = new MessageArchiveService();
    private NotificationService notificationService;
    /**
     * The latest friend request, confirmation or removal notice; markReadContactNew consumes and
     * clears it.
     */
    private Message lastContactMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        // The database is opened before anything else here because the contact manager
        // registration and the loading loop below read from it.
        databaseBackend = DatabaseBackend.getInstance(this);
        notificationService = new NotificationService(this);
        ContactManager contactManager = getContactManager();
        if (contactManager != null) {
            contactManager.registerXmppService(this);
        }
        for (Account account : databaseBackend.getAccounts()) {
            accounts.add(account);
            for (Conversation conversation : databaseBackend.getConversations(account)) {
                conversation.setContactManager(contactManager);
                // Only the newest Conversation.MAX_MESSAGES messages of each conversation are
                // loaded into memory.
                conversation.addAll(databaseBackend.getMessages(conversation, Conversation.MAX_MESSAGES));
                conversation.initContactInfo();
                conversations.add(conversation);
            }
            // Each account is connected after its conversations are loaded; disabled accounts are
            // only disconnected by reconnectAccount.
            reconnectAccount(account);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which can then be null, is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Each account that has a connection is disconnected before the service itself is torn
        // down.
        for (Account account : accounts) {
            if (account.getXmppConnection() != null) {
                account.getXmppConnection().disconnect(false);
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null when the Application is not a ConversationApplication; conversations then get a
     * null contact manager.
     */
    private ContactManager getContactManager() {
        Application application = getApplication();
        return application instanceof ConversationApplication
                ? ((ConversationApplication) application).getContactManager() : null;
    }

    // ---- listeners

    /**
     * Registers the object for each listener interface of this service (and OnUpdateBlocklist,
     * OnKeyStatusUpdated) it implements.
     */
    public void registerListener(Object listener) {
        // Duplicates (by equals) are skipped so a listener is not called twice for one change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Object listener) {
        listeners.remove(listener);
    }

    private void notifyAccountUpdate() {
        // The callbacks run later on the main thread even when this is called from it, so
        // listeners never run inside the caller's own code.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof OnAccountUpdate) {
                        ((OnAccountUpdate) listener).onAccountUpdate();
                    }
                }
            }
        });
    }

    private void notifyConversationUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof OnConversationUpdate) {
                        ((OnConversationUpdate) listener).onConversationUpdate();
                    }
                }
            }
        });
    }

    private void notifyRosterUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof OnRosterUpdate) {
                        ((OnRosterUpdate) listener).onRosterUpdate();
                    }
                }
            }
        });
    }

    private void notifyBlocklistUpdate(final OnUpdateBlocklist.Status status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof OnUpdateBlocklist) {
                        ((OnUpdateBlocklist) listener).OnUpdateBlocklist(status);
                    }
                }
            }
        });
    }

    // ---- accounts

    public List<Account> getAccounts() {
        // Returns the live list, not a copy.
        return accounts;
    }

    /**
     * The account with this bare jid, or null.
     */
    public Account findAccountByJid(Jid jid) {
        if (jid != null) {
            for (Account account : accounts) {
                if (account.getJid().toBareJid().equals(jid.toBareJid())) {
                    return account;
                }
            }
        }
        return null;
    }

    private Account findAccountByUuid(String uuid) {
        for (Account account : accounts) {
            if (account.getUuid().equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Stored and added without a duplicate check; the caller must not create an account that
     * already exists.
     */
    public void createAccount(Account account) {
        databaseBackend.createAccount(account);
        accounts.add(account);
        reconnectAccount(account);
        notifyAccountUpdate();
    }

    /**
     * Stores the account and (re)connects it, or disconnects it when it is disabled. An object
     * that is a copy of a known account (same uuid) takes the known one's place. Null is ignored.
     */
    public void updateAccount(Account account) {
        if (account == null) {
            return;
        }
        // A different object with a known uuid is a replacement copy: the old one is disconnected
        // and swapped out in place.
        Account known = findAccountByUuid(account.getUuid());
        if (known != account) {
            if (known != null) {
                if (known.getXmppConnection() != null) {
                    known.getXmppConnection().disconnect(true);
                }
                // Forgetting the old details stops reconnectAccount from treating the replacement
                // as already connected.
                connectedWith.remove(known.getUuid());
                // set at the same index keeps the accounts' order unchanged.
                accounts.set(accounts.indexOf(known), account);
                for (Conversation conversation : conversations) {
                    // Conversations are repointed by reference so none keeps the stale Account
                    // object.
                    if (conversation.getAccount() == known) {
                        conversation.setAccount(account);
                    }
                }
            } else {
                accounts.add(account);
            }
        }
        // Acts as an upsert: a row is created when the update does not report success.
        if (!databaseBackend.updateAccount(account)) {
            databaseBackend.createAccount(account);
        }
        reconnectAccount(account);
        notifyAccountUpdate();
    }

    /**
     * Keeps a live connection made with the same address and password; otherwise connects anew.
     */
    private void reconnectAccount(Account account) {
        XmppConnection connection = account.getXmppConnection();
        if (account.isOptionSet(Account.OPTION_DISABLED)) {
            if (connection != null) {
                connection.disconnect(false);
            }
            connectedWith.remove(account.getUuid());
            return;
        }
        // Any change of jid, password, hostname or port gives a different string and forces a
        // fresh connection.
        String credentials = account.getJid() + "\n" + account.getPassword() + "\n" + account.getHostname()
                + ":" + account.getPort();
        Account.State status = account.getStatus();
        // The reconnect is skipped only when a connection exists, the details match and the
        // account is ONLINE or CONNECTING; with the same details but another status it reconnects.
        if (connection != null && credentials.equals(connectedWith.get(account.getUuid()))
                && (status == Account.State.ONLINE || status == Account.State.CONNECTING)) {
            return;
        }
        // An existing connection object is reused after being disconnected; a new one is stored on
        // the account.
        if (connection == null) {
            connection = new XmppConnection(account, this);
            account.setXmppConnection(connection);
        } else {
            connection.disconnect(true);
        }
        // Recorded before connect() so the next reconnectAccount call compares against these
        // details.
        connectedWith.put(account.getUuid(), credentials);
        connection.connect();
    }

    @Override
    public void onStatusChanged(XmppConnection connection) {
        Account account = connection.getAccount();
        if (connection.getLastError() != null && account.getStatus() != Account.State.ONLINE) {
            Log.d(TAG, account.getJid() + ": " + account.getStatus() + " (" + connection.getLastError() + ")");
        }
        notifyAccountUpdate();
    }

    // ---- conversations

    public Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
        // Lookup by bare jid; a new conversation is stored in the database and announced to
        // listeners, while an existing one is returned unchanged.
        Conversation conversation = findConversation(account, jid);
        if (conversation == null) {
            conversation = new Conversation(account, jid, muc ? Conversation.MODE_MULTI : Conversation.MODE_SINGLE);
            conversation.setContactManager(getContactManager());
            conversation.initContactInfo();
            conversations.add(conversation);
            databaseBackend.createConversation(conversation);
            notifyConversationUpdate();
        }
        return conversation;
    }

    private Conversation findConversation(Account account, Jid jid) {
        Jid bare = jid.toBareJid();
        for (Conversation conversation : conversations) {
            // Accounts are compared by uuid, so a replaced Account object still matches; the
            // stored jid has to equal the bare form to be found.
            if (conversation.getAccount().getUuid().equals(account.getUuid()) && conversation.getJid().equals(bare)) {
                return conversation;
            }
        }
        return null;
    }

    public Conversation findConversationByUuid(String uuid) {
        for (Conversation conversation : conversations) {
            if (conversation.getUuid().equals(uuid)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Fills the list with the current account's conversations (all accounts' when there is no
     * current one), newest message first.
     */
    public void populateWithOrderedConversations(List<Conversation> list) {
        // Static field of the application; null means conversations of all accounts are listed.
        Account current = ConversationApplication.currentAccount;
        List<Conversation> ordered = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (current == null || conversation.getAccount().getUuid().equals(current.getUuid())) {
                // Contact details are filled in lazily for conversations that have none yet.
                if (conversation.getContactInfo() == null) {
                    conversation.initContactInfo();
                }
                ordered.add(conversation);
            }
        }
        Collections.sort(ordered, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                // Arguments swapped for descending order: with times 200 and 100,
                // Long.compare(100, 200) is negative, so the 200 conversation comes first.
                return Long.compare(b.getLatestMessage().getTimeSent(), a.getLatestMessage().getTimeSent());
            }
        });
        // The caller's list is refilled in place, so code holding that list sees the new order.
        list.clear();
        list.addAll(ordered);
    }

    /**
     * Deletes the conversation and its stored messages.
     */
    public void deleteConversation(Conversation conversation) {
        // Removed from memory, the database and the notification area, in that order, before
        // listeners are told.
        conversations.remove(conversation);
        databaseBackend.deleteConversation(conversation);
        notificationService.clear(conversation);
        notifyConversationUpdate();
    }

    /**
     * Refreshes every conversation's contact details from the ContactManager.
     */
    public void updateContactInfos() {
        // Re-reads contact details for every conversation, for example after the contact manager's
        // data changed.
        for (Conversation conversation : conversations) {
            conversation.initContactInfo();
        }
        notifyConversationUpdate();
    }

    // ---- messages

    /**
     * Adds the message to its conversation and stores it when it is new, then sends it; a message
     * with STATUS_QUEUED (its upload still running) is only stored until it is sent again with
     * another status. Sent becomes STATUS_SEND (briefly isJustUpload), not connected
     * STATUS_SEND_FAILED.
     */
    public void sendMessage(Message message) {
        Conversation conversation = message.getConversation();
        // Matched by uuid, so sending an already added message again does not add or store it a
        // second time.
        if (conversation.findMessageByUuid(message.getUuid()) == null) {
            conversation.add(message);
            databaseBackend.createMessage(message);
        }
        // A queued message waits for its upload; sendMessage must be called again with another
        // status to transmit it.
        if (message.getStatus() == Message.STATUS_QUEUED) {
            databaseBackend.updateMessage(message);
        } else {
            transmit(message);
        }
        notifyConversationUpdate();
    }

    /**
     * Sends the message again (after a failure).
     */
    public void resendFailedMessages(Message message) {
        // A video with no out-of-band element never finished uploading, so the file is uploaded
        // again instead of re-sending a bare message.
        if (message.getContentType() == Message.CONTENT_TYPE_VIDEO && message.getOobElement() == null) {
            // The upload failed: the recording is uploaded again and sent when done.
            try {
                // The current time in milliseconds is the task's key; the conversation jid's
                // localpart, the file path and the preview path are passed along.
                MultiCallbackUploadTask task = TransferTsManager.INSTANCE.restartUploadTask(String.valueOf(System.currentTimeMillis()),
                        message.getConversation().getJid().getLocalpart(), message.getRelativeFilePath(), message.getContentPreviewImgPath());
                // Marked queued before sendWhenUploaded attaches to the task; if the recording
                // file is missing, the status stays as it was.
                markMessage(message, Message.STATUS_QUEUED);
                ConversationActivity.sendWhenUploaded(this, message, task, message.getContentPreviewImgPath());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "the recording is gone", e);
            }
            return;
        }
        // Reset to STATUS_UNSEND first; transmit then sets STATUS_SEND or STATUS_SEND_FAILED.
        message.setStatus(Message.STATUS_UNSEND);
        transmit(message);
        notifyConversationUpdate();
    }

    private void transmit(Message message) {
        Conversation conversation = message.getConversation();
        XmppConnection connection = conversation.getAccount().getXmppConnection();
        // A next counterpart is used for one message only and cleared, so later messages go to the
        // conversation's jid again.
        Jid to = conversation.getNextCounterpart() != null ? conversation.getNextCounterpart() : conversation.getJid();
        conversation.setNextCounterpart(null);
        Element packet = new Element("message").setAttribute("type", "chat").setAttribute("to", to.toString())
                .setAttribute("id", message.getUuid());
        String body = message.getBody();
        // A file message with an empty body sends its URL as the body.
        if ((body == null || body.isEmpty()) && message.getFileParams().url != null) {
            body = message.getFileParams().url.toString();
        }
        if (body != null && !body.isEmpty()) {
            packet.addChild("body", null).setContent(body);
        }
        if (message.getOobElement() != null) {
            packet.addChild(message.getOobElement());
        }
        // Every outgoing chat message asks for a delivery receipt and is markable for displayed
        // markers.
        packet.addChild("request", NS_RECEIPTS);
        packet.addChild("markable", NS_MARKERS);
        // Counts as sent only when a connection exists, is connected and accepts the packet;
        // otherwise the message is marked failed and can be resent later.
        if (connection != null && connection.isConnected() && connection.sendPacket(packet)) {
            message.setStatus(Message.STATUS_SEND);
            message.setJustUpload(true);
        } else {
            message.setStatus(Message.STATUS_SEND_FAILED);
        }
        // Stored in both outcomes so the database holds the final status.
        databaseBackend.updateMessage(message);
    }

    /**
     * Sets and stores the message's status.
     */
    public void markMessage(Message message, int status) {
        message.setStatus(status);
        databaseBackend.updateMessage(message);
        notifyConversationUpdate();
    }

    /**
     * Sends the conversation's outgoing chat state to the contact.
     */
    public void sendChatState(Conversation conversation) {
        XmppConnection connection = conversation.getAccount().getXmppConnection();
        // Chat states are dropped, not queued, while offline; the no-store hint asks the server
        // not to archive them.
        if (connection != null && connection.isConnected()) {
            Element packet = new Element("message").setAttribute("type", "chat")
                    .setAttribute("to", conversation.getJid().toString());
            packet.addChild(conversation.getOutgoingChatState().toElement());
            packet.addChild("no-store", "urn:xmpp:hints");
            connection.sendPacket(packet);
        }
    }

    /**
     * Marks the conversation's messages read, removes its notification and tells the contact the
     * newest received message was seen.
     */
    public void sendReadMarker(Conversation conversation) {
        // markRead returns only messages that were unread; when there are none, nothing is stored,
        // cleared or sent.
        List<Message> read = conversation.markRead();
        if (read.isEmpty()) {
            return;
        }
        for (Message message : read) {
            databaseBackend.updateMessage(message);
        }
        notificationService.clear(conversation);
        // Only the newest received message gets a displayed marker, since it covers the messages
        // before it.
        Message latest = conversation.getLatestReceivedMessage();
        if (latest != null) {
            sendDisplayed(conversation.getAccount(), latest);
        }
        notifyConversationUpdate();
    }

    private void sendDisplayed(Account account, Message message) {
        XmppConnection connection = account.getXmppConnection();
        // Needs the sender's message id and counterpart; the marker goes to the bare jid and is
        // skipped while offline.
        if (message.getRemoteMsgId() != null && message.getCounterpart() != null
                && connection != null && connection.isConnected()) {
            Element packet = new Element("message").setAttribute("type", "chat")
                    .setAttribute("to", message.getCounterpart().toBareJid().toString());
            packet.addChild("displayed", NS_MARKERS).setAttribute("id", message.getRemoteMsgId());
            connection.sendPacket(packet);
        }
    }

    /**
     * The friend-request notices were seen: tells their sender and forgets them.
     */
    public void markReadContactNew() {
        // Cleared before sending, so each notice is acknowledged at most once; it is sent through
        // the current account's connection.
        Message notice = lastContactMessage;
        lastContactMessage = null;
        Account account = ConversationApplication.currentAccount;
        if (notice != null && account != null) {
            sendDisplayed(account, notice);
        }
    }

    /**
     * Asks the server to take the contact off the account's block list; OnUpdateBlocklist
     * listeners hear when it is done.
     */
    public void sendUnblockRequest(Blockable blockable) {
        XmppConnection connection = blockable.getAccount().getXmppConnection();
        // Nothing is sent and no listener is called while offline.
        if (connection == null || !connection.isConnected()) {
            return;
        }
        Element iq = new Element("iq").setAttribute("type", "set");
        iq.addChild("unblock", "urn:xmpp:blocking").addChild("item", null)
                .setAttribute("jid", blockable.getBlockedJid().toBareJid().toString());
        connection.sendIq(iq, new XmppConnection.OnIqResult() {
            @Override
            public void onIqResult(Element result) {
                // Only a "result" reply notifies listeners; an error reply is ignored.
                if ("result".equals(result.getAttribute("type"))) {
                    notifyBlocklistUpdate(OnUpdateBlocklist.Status.UNBLOCKED);
                }
            }
        });
    }

    // ---- received stanzas (connection thread -> main thread)

    @Override
    public void onStanza(final XmppConnection connection, final Element stanza) {
        // Called on the connection's thread; the work is posted so that conversations, the
        // database and listeners are used on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("message".equals(stanza.getName())) {
                        onMessage(connection.getAccount(), stanza);
                    } else {
                        // Every stanza that is not a message is taken as a roster change.
                        notifyRosterUpdate();
                    }
                } catch (Exception e) {
                    // Any exception is logged so one malformed stanza cannot crash the main
                    // thread.
                    Log.e(TAG, "cannot handle " + stanza, e);
                }
            }
        });
    }

    private void onMessage(Account account, Element packet) {
        Jid from;
        try {
            // A stanza whose sender is not a valid jid is dropped.
            from = Jid.fromString(packet.getAttribute("from"));
        } catch (InvalidJidException e) {
            return;
        }
        String id = packet.getAttribute("id");
        Conversation conversation = findConversation(account, from);
        if ("error".equals(packet.getAttribute("type"))) {
            // An error reply carries the id of our message, which is the message uuid; that
            // message is marked failed.
            Message failed = conversation == null || id == null ? null : conversation.findMessageByUuid(id);
            if (failed != null) {
                markMessage(failed, Message.STATUS_SEND_FAILED);
            }
            return;
        }
        if (conversation != null) {
            // Receipts, markers and chat states are handled before the body check, so a stanza
            // carrying only these stops at the next check.
            Element received = packet.findChild("received", NS_RECEIPTS);
            Element displayed = packet.findChild("displayed", NS_MARKERS);
            if (received != null) {
                advanceStatus(conversation, received.getAttribute("id"), Message.STATUS_SEND_RECEIVED);
            }
            if (displayed != null) {
                advanceStatus(conversation, displayed.getAttribute("id"), Message.STATUS_SEND_DISPLAYED);
            }
            ChatState state = ChatState.parse(packet);
            if (state != null) {
                conversation.setIncomingChatState(state);
                notifyConversationUpdate();
            }
        }
        Element oob = packet.findChild("x", Message.OOB_NAMESPACE);
        String body = packet.findChildContent("body");
        // Nothing to store without a body or an out-of-band element.
        if (oob == null && body == null) {
            return;
        }
        String customType = OobElementUtil.getCustomType(oob);
        // Friend requests, confirmations and removals go to onContactNotice and never enter a
        // conversation.
        if (Constants.TYPE_FRIEND_REQUEST.equals(customType) || Constants.TYPE_FRIEND_CONFIRM.equals(customType)
                || Constants.TYPE_FRIEND_DELETE.equals(customType)) {
            onContactNotice(from, id, body, oob, customType);
            return;
        }
        if (conversation == null) {
            // An unknown sender gets a new single-user conversation.
            conversation = findOrCreateConversation(account, from, false);
        } else if (id != null && conversation.findReceivedByRemoteId(id) != null) {
            return;
        }
        Message message = new Message(conversation, body, Message.SOURCE_RECEIVED);
        message.setCounterpart(from);
        message.setRemoteMsgId(id);
        message.setTimeSent(getSentTime(packet));
        message.setOobElement(oob);
        conversation.add(message);
        databaseBackend.createMessage(message);
        // A receipt is returned only when the sender requested one and gave an id; it goes to the
        // full sender jid.
        if (id != null && packet.findChild("request", NS_RECEIPTS) != null && account.getXmppConnection() != null) {
            Element receipt = new Element("message").setAttribute("to", from.toString()).setAttribute("type", "chat");
            receipt.addChild("received", NS_RECEIPTS).setAttribute("id", id);
            account.getXmppConnection().sendPacket(receipt);
        }
        // A message without a chat state implies the sender is active again.
        if (ChatState.parse(packet) == null) {
            conversation.setIncomingChatState(ChatState.ACTIVE);
        }
        if (oob != null) {
            // Media messages (with an out-of-band element) are posted on EventBus as well.
            EventBus.getDefault().post(message);
        }
        // push itself decides whether to show a notification, from the foreground state and the
        // open conversation.
        notificationService.push(message);
        notifyConversationUpdate();
    }

    /**
     * Friend request / confirmation / removal from the server: not a chat message. Requests and
     * confirmations raise the app's add-contact unread count; all are posted on EventBus as the
     * Message and as a ContactMessage with that count.
     */
    private void onContactNotice(Jid from, String id, String body, Element oob, String customType) {
        // Built with a null conversation and kept in lastContactMessage for markReadContactNew.
        Message notice = new Message(null, body, Message.SOURCE_RECEIVED);
        notice.setCounterpart(from);
        notice.setRemoteMsgId(id);
        notice.setOobElement(oob);
        lastContactMessage = notice;
        int count = 0;
        Application application = getApplication();
        if (!Constants.TYPE_FRIEND_DELETE.equals(customType) && application instanceof ConversationApplication) {
            ConversationApplication app = (ConversationApplication) application;
            // The count is stored as a string; an unreadable value restarts at 0, so it becomes 1,
            // while "4" becomes "5".
            try {
                count = Integer.parseInt(app.getAddContactUnreadCount());
            } catch (NumberFormatException e) {
                count = 0;
            }
            count++;
            app.setAddcontactUnreadCount(String.valueOf(count));
        }
        EventBus.getDefault().post(notice);
        // A removal posts a count of 0, because only requests and confirmations update the count.
        EventBus.getDefault().post(new ContactMessage(count, notice));
        notifyConversationUpdate();
    }

    /**
     * Only sent messages found by uuid are advanced.
     */
    private void advanceStatus(Conversation conversation, String id, int status) {
        Message message = id == null ? null : conversation.findMessageByUuid(id);
        if (message != null && message.getSourceType() == Message.SOURCE_SENT) {
            int current = message.getStatus();
            // && binds tighter than ||: unsent, sent or failed messages take the new status, and a
            // STATUS_SEND_RECEIVED message only moves to a status with a larger value.
            if (current == Message.STATUS_UNSEND || current == Message.STATUS_SEND
                    || current == Message.STATUS_SEND_FAILED || current < status && current == Message.STATUS_SEND_RECEIVED) {
                markMessage(message, status);
            }
        }
    }

    /**
     * The delay stamp of a stored (offline) message, else now.
     */
    private static long getSentTime(Element packet) {
        Element delay = packet.findChild("delay", "urn:xmpp:delay");
        String stamp = delay == null ? null : delay.getAttribute("stamp");
        // Only the first 19 characters ("yyyy-MM-ddTHH:mm:ss") are parsed, as UTC; fractional
        // seconds and the zone suffix are dropped.
        if (stamp != null && stamp.length() >= 19) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(stamp.substring(0, 19)).getTime();
            } catch (Exception e) {
                // fall through to now
            }
        }
        // With no stamp, or one that cannot be parsed, the arrival time is used.
        return System.currentTimeMillis();
    }

    // ---- helpers reached through the service

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public FileBackend getFileBackend() {
        return fileBackend;
    }

    public HttpConnectionManager getHttpConnectionManager() {
        return httpConnectionManager;
    }

    public MessageArchiveService getMessageArchiveService() {
        return messageArchiveService;
    }

    /**
     * Where the app keeps files: &lt;external storage&gt;/conversations/...
     */
    public class FileBackend {

        /**
         * Creates the folder on each call; the mkdirs result is not checked.
         */
        private File folder(String name) {
            File folder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER + "/" + name);
            folder.mkdirs();
            return folder;
        }

        /**
         * A new file for the camera to write a photo into.
         */
        public Uri getTakePhotoUri() {
            // Named by the current milliseconds; returns a file URI for the camera to write to.
            return Uri.fromFile(new File(folder("camera"), "IMG_" + System.currentTimeMillis() + ".jpg"));
        }

        /**
         * The message's local file: the sent file, else the downloaded video.
         */
        public File getFile(Message message) {
            // A stored relative path is used as the file path as it stands.
            if (message.getRelativeFilePath() != null) {
                return new File(message.getRelativeFilePath());
            }
            try {
                // Any exception while reading the received out-of-band data falls back to a file
                // named by the message uuid in the video folder.
                return new File(message.getReceivedOob().getLocalPath());
            } catch (Exception e) {
                return new File(folder("video"), message.getUuid());
            }
        }

        public Uri getJingleFileUri(Message message) {
            return Uri.fromFile(getFile(message));
        }

        public boolean deleteFile(Message message) {
            // Returns false when nothing was deleted, for example when the file does not exist.
            return getFile(message).delete();
        }
    }

    public class HttpConnectionManager {
        public HttpDownloadConnection createNewDownloadConnection(Message message, boolean interactive) {
            // The download is started before the connection is returned to the caller.
            HttpDownloadConnection connection = new HttpDownloadConnection(XmppConnectionService.this, message);
            connection.start();
            return connection;
        }
    }
}
