/*
 * Checked exception that carries only a text; HttpDownloadConnection.start catches it around the
 * segmented-video setup.
 */
package eu.pelnemex.conversations.error;

public class MessageFormatException extends Exception {

    public MessageFormatException(String message) {
        super(message);
    }
}
