package eu.pelnemex.conversations.ui;

import android.support.v4.app.Fragment;

/**
 * Empty placeholder that FriendsSendMessage puts into its container.
 */
public class ConversationFragment extends Fragment {

    public ConversationFragment() {
    }
}
