package eu.pelnemex.conversations.entities;

/**
 * EventBus event: a friend request or confirmation arrived over XMPP. Carries the number of unread
 * add-contact notices after it.
 */
public class ContactMessage {

    private final int xmppmsgcount;
    private final Message message;

    public ContactMessage(int xmppmsgcount, Message message) {
        this.xmppmsgcount = xmppmsgcount;
        this.message = message;
    }

    public int getXmppmsgcount() {
        return xmppmsgcount;
    }

    public Message getMessage() {
        return message;
    }
}
