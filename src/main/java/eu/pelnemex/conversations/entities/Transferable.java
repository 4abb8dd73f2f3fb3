package eu.pelnemex.conversations.entities;

/**
 * A file transfer attached to a message.
 */
public interface Transferable {

    int STATUS_UNKNOWN = 0x200;
    int STATUS_DOWNLOADING = 0x201;
    int STATUS_FAILED = 0x202;
    int STATUS_DELETED = 0x203;

    int getStatus();

    void cancel();
}
