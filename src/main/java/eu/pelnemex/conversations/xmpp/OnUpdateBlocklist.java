/*
 * Callback told whether a block list change blocked or unblocked.
 */
package eu.pelnemex.conversations.xmpp;

public interface OnUpdateBlocklist {

    enum Status {
        BLOCKED, UNBLOCKED
    }

    @SuppressWarnings("MethodNameSameAsClassName")
    void OnUpdateBlocklist(Status status);
}
