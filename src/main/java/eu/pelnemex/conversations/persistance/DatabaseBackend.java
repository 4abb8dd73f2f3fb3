/*
 * Stores accounts, conversations and messages in one SQLite database through a single shared
 * helper. getInstance creates the helper on first use, and peekInstance only reads it. Accounts
 * are written from accountValues, with the user info serialised by Gson, and read back into new
 * Account objects. Conversations and messages supply their own ContentValues and are rebuilt from
 * cursors by their own classes. Every create call replaces on conflict, so writing a uuid that
 * already exists overwrites the row.
 */
package eu.pelnemex.conversations.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The XMPP layer's database: accounts (jid, token as password, options, user info as JSON),
 * conversations and messages.
 */
public class DatabaseBackend extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "history";
    /**
     * onUpgrade is empty, so raising this number leaves the existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseBackend instance;

    private DatabaseBackend(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseBackend getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to an Activity that
            // was passed in.
            instance = new DatabaseBackend(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The open instance, or null when nothing opened it yet.
     */
    public static synchronized DatabaseBackend peekInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created only when the database file is first made; the userinfo column
        // holds Gson JSON or NULL.
        db.execSQL("CREATE TABLE accounts (uuid TEXT PRIMARY KEY, jid TEXT, password TEXT, options INTEGER,"
                + " port INTEGER, hostname TEXT, userinfo TEXT)");
        db.execSQL("CREATE TABLE conversations (uuid TEXT PRIMARY KEY, account TEXT, jid TEXT, mode INTEGER,"
                + " created INTEGER)");
        db.execSQL("CREATE TABLE messages (uuid TEXT PRIMARY KEY, conversation TEXT, counterpart TEXT, body TEXT,"
                + " time_sent INTEGER, status INTEGER, type INTEGER, source INTEGER, encryption INTEGER, oob TEXT,"
                + " content_type INTEGER, preview TEXT, file TEXT, opened INTEGER, read INTEGER, remote_id TEXT)");
        // Matches the getMessages query, which filters by conversation and orders by time_sent.
        db.execSQL("CREATE INDEX messages_conversation ON messages (conversation, time_sent)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues accountValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("uuid", account.getUuid());
        values.put("jid", account.getJid().toString());
        values.put("password", account.getPassword());
        values.put("options", account.getOptions());
        values.put("port", account.getPort());
        values.put("hostname", account.getHostname());
        // Null user info is stored as SQL NULL, so getAccounts restores null rather than an empty
        // UserInfo.
        values.put("userinfo", account.getUserInfo() == null ? null : new Gson().toJson(account.getUserInfo()));
        return values;
    }

    public void createAccount(Account account) {
        // Creating an account whose uuid already exists replaces the whole row instead of failing.
        getWritableDatabase().insertWithOnConflict("accounts", null, accountValues(account),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean updateAccount(Account account) {
        // Returns true only when a row with this uuid existed. It never inserts, so a new account
        // must go through createAccount.
        return getWritableDatabase().update("accounts", accountValues(account), "uuid=?",
                new String[]{account.getUuid()}) > 0;
    }

    /**
     * Every stored account, each a new object with status OFFLINE and no connection. Rows whose jid
     * does not parse are skipped.
     */
    public List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("accounts", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    // Jid.fromString throws on a stored jid that does not parse, and the catch
                    // below then drops that row. Port, hostname and user info are set after
                    // construction.
                    Account account = new Account(cursor.getString(cursor.getColumnIndex("uuid")),
                            Jid.fromString(cursor.getString(cursor.getColumnIndex("jid"))),
                            cursor.getString(cursor.getColumnIndex("password")),
                            cursor.getInt(cursor.getColumnIndex("options")));
                    account.setPort(cursor.getInt(cursor.getColumnIndex("port")));
                    account.setHostname(cursor.getString(cursor.getColumnIndex("hostname")));
                    String userInfo = cursor.getString(cursor.getColumnIndex("userinfo"));
                    account.setUserInfo(userInfo == null ? null : new Gson().fromJson(userInfo, UserInfo.class));
                    accounts.add(account);
                } catch (InvalidJidException e) {
                    // not an address: the row is unusable
                }
            }
        }
        return accounts;
    }

    public void createConversation(Conversation conversation) {
        getWritableDatabase().insertWithOnConflict("conversations", null, conversation.getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Conversation> getConversations(Account account) {
        List<Conversation> conversations = new ArrayList<>();
        // Returns conversations oldest first by creation time. Rows for which fromCursor returns
        // null are left out.
        try (Cursor cursor = getReadableDatabase().query("conversations", null, "account=?",
                new String[]{account.getUuid()}, null, null, "created ASC")) {
            while (cursor.moveToNext()) {
                Conversation conversation = Conversation.fromCursor(cursor, account);
                if (conversation != null) {
                    conversations.add(conversation);
                }
            }
        }
        return conversations;
    }

    /**
     * Deletes the conversation with its messages.
     */
    public void deleteConversation(Conversation conversation) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the messages by their conversation uuid before deleting the conversation row
        // itself.
        db.delete("messages", "conversation=?", new String[]{conversation.getUuid()});
        db.delete("conversations", "uuid=?", new String[]{conversation.getUuid()});
    }

    public void createMessage(Message message) {
        // Saving a message again with the same uuid overwrites the stored row.
        getWritableDatabase().insertWithOnConflict("messages", null, message.getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateMessage(Message message) {
        // Updates by uuid only; if no row has that uuid, nothing is written.
        getWritableDatabase().update("messages", message.getContentValues(), "uuid=?",
                new String[]{message.getUuid()});
    }

    /**
     * The newest `limit` messages of the conversation, oldest first, attached to it.
     */
    public List<Message> getMessages(Conversation conversation, int limit) {
        List<Message> messages = new ArrayList<>();
        // Example: with 500 stored messages and a limit of 50, the DESC order plus LIMIT picks the
        // newest 50, and the reverse below puts them oldest first. A limit of 0 returns nothing.
        try (Cursor cursor = getReadableDatabase().query("messages", null, "conversation=?",
                new String[]{conversation.getUuid()}, null, null, "time_sent DESC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                Message message = Message.fromCursor(cursor);
                // Each message gets the conversation object passed in, which getAllMessages does
                // not do.
                message.setConversation(conversation);
                messages.add(message);
            }
        }
        Collections.reverse(messages);
        return messages;
    }

    /**
     * Every stored message, oldest first, without its conversation object.
     */
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();
        // Loads the whole table into memory at once, in ascending time_sent order across all
        // conversations.
        try (Cursor cursor = getReadableDatabase().query("messages", null, null, null, null, null, "time_sent ASC")) {
            while (cursor.moveToNext()) {
                messages.add(Message.fromCursor(cursor));
            }
        }
        return messages;
    }
}
