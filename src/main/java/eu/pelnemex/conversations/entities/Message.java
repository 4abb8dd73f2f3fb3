/*
 * Models a chat message and carries it between memory, the database and the UI. Media come as an
 * out-of-band element held twice: as XML text, which is what gets stored, and as an Element parsed
 * lazily from that text. Upload details such as the video id, URL and type are read from the JSON
 * inside the element's url child. getFiles gathers the local files the message owns, and clearFile
 * and getStorageSize work over that list. Messages loaded by fromCursor know only their
 * conversation uuid until setConversation links the object, and next relies on that link.
 */
package eu.pelnemex.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.util.OobElementUtil;
import eu.pelnemex.conversations.common.util.XmlUtil;
import eu.pelnemex.conversations.error.MessageFormatException;
import eu.pelnemex.conversations.model.own.MessageOobReceived;
import eu.pelnemex.conversations.model.own.TsDownloadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One chat message. Media travel in an out-of-band element
 * &lt;x xmlns='jabber:x:oob' custom-type='video'&gt;&lt;url&gt;UploadInfo JSON&lt;/url&gt;&lt;preview&gt;base64&lt;/preview&gt;&lt;/x&gt;.
 */
public class Message {

    // Status codes; negative ones (-5..-1) are set by the video player for received videos.
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;
    public static final int STATUS_WAITING = 5;
    public static final int STATUS_OFFERED = 6;
    public static final int STATUS_SEND_RECEIVED = 7;
    public static final int STATUS_SEND_DISPLAYED = 8;
    public static final int STATUS_QUEUED = 9;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_STATUS = 3;
    public static final int TYPE_PRIVATE = 4;

    public static final int ENCRYPTION_NONE = 0;
    public static final int ENCRYPTION_PGP = 1;
    public static final int ENCRYPTION_DECRYPTION_FAILED = 2;

    public static final int SOURCE_SENT = 0;
    public static final int SOURCE_RECEIVED = 1;

    public static final int CONTENT_TYPE_VIDEO = 7;
    public static final String OOB_NAMESPACE = "jabber:x:oob";

    /**
     * Two seconds: how long isJustUpload stays true after setJustUpload(true).
     */
    private static final long JUST_UPLOAD_MILLIS = 2000;

    public enum Decision {
        MUST, SHOULD, NEVER
    }

    /**
     * Sorted by its integer key. It is not initialized here, so it is null until assigned, and
     * getContentValues does not write it.
     */
    public TreeMap<Integer, TsDownloadInfo> tsPartMap;

    private String uuid;
    private Conversation conversation;
    private String conversationUuid;
    private Jid counterpart;
    private String body;
    private long timeSent;
    private int status;
    private int type = TYPE_TEXT;
    private int sourceType;
    private int encryption = ENCRYPTION_NONE;
    /**
     * The stored form of the out-of-band element. oobElement is its parsed cache, and
     * setOobElement sets both together.
     */
    private String oobXml;
    private Element oobElement;
    private int contentType;
    private String contentPreviewImgPath;
    private String relativeFilePath;
    private boolean opened;
    private boolean read;
    private String remoteMsgId;
    private boolean needShowTime;
    /**
     * Zero means not set; see isJustUpload.
     */
    private long justUploadTime;
    private Transferable transferable;

    private Message() {
    }

    /**
     * A new message of the conversation: sourceType SOURCE_SENT starts as STATUS_UNSEND and read,
     * SOURCE_RECEIVED as STATUS_RECEIVED and unread.
     */
    public Message(Conversation conversation, String body, int sourceType) {
        this.uuid = UUID.randomUUID().toString();
        this.conversation = conversation;
        // A null conversation is allowed and leaves the conversation uuid and counterpart null, so
        // next returns null.
        this.conversationUuid = conversation == null ? null : conversation.getUuid();
        this.counterpart = conversation == null ? null : conversation.getJid();
        this.body = body;
        this.sourceType = sourceType;
        this.status = sourceType == SOURCE_SENT ? STATUS_UNSEND : STATUS_RECEIVED;
        // A sent message starts as read, so it never adds to the unread count.
        this.read = sourceType == SOURCE_SENT;
        this.timeSent = System.currentTimeMillis();
    }

    public static Message createStatusMessage(Conversation conversation, String body) {
        Message message = new Message(conversation, body, SOURCE_RECEIVED);
        message.type = TYPE_STATUS;
        // Status rows are marked read, so they never count as unread even though they are created
        // as received.
        message.read = true;
        return message;
    }

    /**
     * A status row without text that stands for "load older messages".
     */
    public static Message createLoadMoreMessage(Conversation conversation) {
        return createStatusMessage(conversation, null);
    }

    public String getUuid() {
        return uuid;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        // The conversation must not be null here.
        this.conversationUuid = conversation.getUuid();
    }

    public String getConversationUuid() {
        return conversationUuid;
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Jid counterpart) {
        this.counterpart = counterpart;
    }

    public String getBody() {
        return body;
    }

    public String getMergedBody() {
        return body;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(long timeSent) {
        this.timeSent = timeSent;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMergedStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 0 = sent by this account, 1 = received.
     */
    public int getSourceType() {
        return sourceType;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getRemoteMsgId() {
        return remoteMsgId;
    }

    public void setRemoteMsgId(String remoteMsgId) {
        this.remoteMsgId = remoteMsgId;
    }

    public Element getOobElement() {
        // Parsing happens only once. On failure the XML is dropped, so parsing is not retried and
        // a later getContentValues stores no oob value.
        if (oobElement == null && oobXml != null) {
            try {
                oobElement = XmlUtil.INSTANCE.readElement(oobXml);
            } catch (Exception e) {
                oobXml = null;
            }
        }
        return oobElement;
    }

    /**
     * Also sets the content type to video when the element's custom-type is "video".
     */
    public void setOobElement(Element oob) {
        this.oobElement = oob;
        this.oobXml = oob == null ? null : oob.toString();
        // Only ever sets video; an element of another custom-type, or a null element, leaves the
        // earlier content type as it was.
        if (Constants.TYPE_VIDEO.equals(getOobType())) {
            contentType = CONTENT_TYPE_VIDEO;
        }
    }

    /**
     * The custom-type of the out-of-band element ("video", "add_contact", ...), or "".
     */
    public String getOobType() {
        String type = OobElementUtil.getCustomType(getOobElement());
        return type == null ? "" : type;
    }

    public MessageOobReceived getReceivedOob() throws MessageFormatException {
        return MessageOobReceived.fromMessage(this);
    }

    private UploadInfo getUploadInfo() {
        Element oob = getOobElement();
        try {
            // The url child holds the UploadInfo JSON, not a plain URL. A missing child or bad
            // JSON gives null.
            return oob == null ? null : UploadInfo.fromJson(oob.findChildContent(Constants.TAG_URL));
        } catch (Exception e) {
            return null;
        }
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContentPreviewImgPath() {
        return contentPreviewImgPath;
    }

    public void setContentPreviewImgPath(String contentPreviewImgPath) {
        this.contentPreviewImgPath = contentPreviewImgPath;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }

    /**
     * True for a short while after the message went out, so the row can show "sent".
     */
    public boolean isJustUpload() {
        // Example: setJustUpload(true) at time t makes this true until t + 1999 ms and false from
        // t + 2000. With justUploadTime 0, the difference is the whole current time, so the result
        // is false.
        return System.currentTimeMillis() - justUploadTime < JUST_UPLOAD_MILLIS;
    }

    public void setJustUpload(boolean justUpload) {
        this.justUploadTime = justUpload ? System.currentTimeMillis() : 0;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Stored at once when the database is open.
     */
    public void setOpened(boolean opened) {
        // Writes only when the flag changes, and only if the database is already open and the
        // message belongs to a conversation. Otherwise the change stays in memory until the next
        // save.
        if (this.opened != opened) {
            this.opened = opened;
            DatabaseBackend database = DatabaseBackend.peekInstance();
            if (database != null && conversationUuid != null) {
                database.updateMessage(this);
            }
        }
    }

    public void setNeedShowTime(boolean needShowTime) {
        this.needShowTime = needShowTime;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setTransferable(Transferable transferable) {
        this.transferable = transferable;
    }

    /**
     * The message after this one in its conversation, or null.
     */
    public Message next() {
        return conversation == null ? null : conversation.findNext(this);
    }

    /**
     * Messages are shown one by one (each is a video tile), so none is merged.
     */
    public boolean mergeable(Message message) {
        return false;
    }

    public boolean wasMergedIntoPrevious() {
        return false;
    }

    public boolean isLastCorrectableMessage() {
        // True only for a sent text message that is not a video and has nothing after it in its
        // conversation's in-memory list.
        return sourceType == SOURCE_SENT && type == TYPE_TEXT && contentType != CONTENT_TYPE_VIDEO && next() == null;
    }

    public boolean isFileOrImage() {
        return type == TYPE_FILE || type == TYPE_IMAGE;
    }

    public Decision treatAsCustomMessage() {
        // Any message with an out-of-band element is drawn as a custom row; all others never are.
        return getOobElement() != null ? Decision.MUST : Decision.NEVER;
    }

    public FileParams getFileParams() {
        FileParams params = new FileParams();
        UploadInfo info = getUploadInfo();
        try {
            // Uses the upload's video URL. Missing upload info or a malformed URL leaves url null,
            // which makes hasFileOnRemoteHost false.
            params.url = info == null ? null : new URL(info.getVideoUrl());
        } catch (Exception e) {
            params.url = null;
        }
        return params;
    }

    public boolean hasFileOnRemoteHost() {
        return getFileParams().url != null;
    }

    public String getMimeType() {
        // Videos get their type from the upload: an m3u8 upload is an HLS playlist, and any other
        // video is treated as MP4. Other messages guess the type from the file name's suffix, and
        // return null when there is no file.
        if (contentType == CONTENT_TYPE_VIDEO) {
            UploadInfo info = getUploadInfo();
            return info != null && Constants.CHAT_VIDEO_TYPE_M3U8.equals(info.getType())
                    ? "application/x-mpegURL" : "video/mp4";
        }
        return relativeFilePath == null ? null : URLConnection.guessContentTypeFromName(relativeFilePath);
    }

    /**
     * Local files of this message that exist: the sent file, its preview and the downloaded video.
     * A playlist stands for its folder, where its segments lie beside it; a folder is listed by its
     * files and then itself, so that clearFile leaves none behind.
     */
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        addFile(files, relativeFilePath);
        addFile(files, contentPreviewImgPath);
        UploadInfo info = getUploadInfo();
        if (info != null && info.getId() != null) {
            // Downloaded videos lie under the external storage folder named by Constants.FOLDER,
            // in video/<upload id>, which may be a folder or a single file.
            addFile(files, Environment.getExternalStorageDirectory() + "/" + Constants.FOLDER + "/video/" + info.getId());
        }
        return files;
    }

    private static void addFile(List<File> files, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // A playlist path stands for its folder, so ".../abc/index.m3u8" lists every file in
        // ".../abc" and then the folder itself.
        File file = path.endsWith(".m3u8") ? new File(path).getParentFile() : new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Only plain files inside are taken and subfolders are not entered; a path
                    // that does not exist adds nothing.
                    if (child.isFile()) {
                        files.add(child);
                    }
                }
            }
            // The folder goes after its files, so deleting in list order empties it before it is
            // removed.
            files.add(file);
        } else if (file.isFile()) {
            files.add(file);
        }
    }

    public void clearFile() {
        for (File file : getFiles()) {
            // The result of delete is ignored, so a file that cannot be deleted stays without any
            // report.
            file.delete();
        }
    }

    public long getStorageSize() {
        long size = 0;
        for (File file : getFiles()) {
            // Sums the lengths of all listed entries, folder entries included.
            size += file.length();
        }
        return size;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("conversation", conversationUuid);
        values.put("counterpart", counterpart == null ? null : counterpart.toString());
        values.put("body", body);
        values.put("time_sent", timeSent);
        values.put("status", status);
        values.put("type", type);
        values.put("source", sourceType);
        values.put("encryption", encryption);
        values.put("oob", oobXml);
        values.put("content_type", contentType);
        values.put("preview", contentPreviewImgPath);
        values.put("file", relativeFilePath);
        // Booleans are stored as 1 or 0, and fromCursor reads any nonzero value back as true.
        values.put("opened", opened ? 1 : 0);
        values.put("read", read ? 1 : 0);
        values.put("remote_id", remoteMsgId);
        return values;
    }

    public static Message fromCursor(Cursor cursor) {
        // The private constructor leaves conversation null and only its uuid is read here, so
        // setConversation must link the object before next works. The transferable and tsPartMap
        // are not in the row and start null.
        Message message = new Message();
        message.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        message.conversationUuid = cursor.getString(cursor.getColumnIndex("conversation"));
        try {
            String counterpart = cursor.getString(cursor.getColumnIndex("counterpart"));
            // An unparsable stored counterpart becomes null rather than failing the whole row.
            message.counterpart = counterpart == null ? null : Jid.fromString(counterpart);
        } catch (InvalidJidException e) {
            message.counterpart = null;
        }
        message.body = cursor.getString(cursor.getColumnIndex("body"));
        message.timeSent = cursor.getLong(cursor.getColumnIndex("time_sent"));
        message.status = cursor.getInt(cursor.getColumnIndex("status"));
        message.type = cursor.getInt(cursor.getColumnIndex("type"));
        message.sourceType = cursor.getInt(cursor.getColumnIndex("source"));
        message.encryption = cursor.getInt(cursor.getColumnIndex("encryption"));
        message.oobXml = cursor.getString(cursor.getColumnIndex("oob"));
        message.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
        message.contentPreviewImgPath = cursor.getString(cursor.getColumnIndex("preview"));
        message.relativeFilePath = cursor.getString(cursor.getColumnIndex("file"));
        message.opened = cursor.getInt(cursor.getColumnIndex("opened")) != 0;
        message.read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
        message.remoteMsgId = cursor.getString(cursor.getColumnIndex("remote_id"));
        return message;
    }

    @Override
    public String toString() {
        // Shows the out-of-band XML in place of the body when there is one.
        return "Message{" + uuid + ", " + (sourceType == SOURCE_SENT ? "to " : "from ") + counterpart
                + ", status " + status + ", " + (oobXml != null ? oobXml : body) + "}";
    }

    public static class FileParams {
        public URL url;
    }
}
