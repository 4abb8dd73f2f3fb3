package eu.pelnemex.conversations.entities;

/**
 * Marks a message whose transfer is over (for example its file was deleted); nothing to cancel.
 */
public class TransferablePlaceholder implements Transferable {

    private final int status;

    public TransferablePlaceholder(int status) {
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void cancel() {
    }
}
