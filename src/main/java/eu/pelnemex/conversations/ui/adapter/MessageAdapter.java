package eu.pelnemex.conversations.ui.adapter;

/**
 * Only the view holder type is used (by CancelableOpusPlayer's listener); the message list itself
 * is shown by MessageRecyclerAdapter.
 */
public class MessageAdapter {

    public static class ViewHolder {
    }
}
