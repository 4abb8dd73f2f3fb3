/*
 * Hosts one ConversationFragment in the R.id.conversation container of activity_friends, adding it
 * only on the activity's first creation.
 */
package eu.pelnemex.conversations.ui.friends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.ConversationFragment;

public class FriendsSendMessage extends FragmentActivity {
    /**
     * Only set when init runs. After recreation it stays null while the restored fragment is
     * shown.
     */
    private ConversationFragment mConversationFragment;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        if (savedInstanceState == null) {
            init();
        }
    }

    public void init(){
        mConversationFragment = new ConversationFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Runs on the first onCreate only; after recreation the restored fragment stays.
        // replace() swaps out whatever fragment already sits in R.id.conversation in
        // activity_friends.
        transaction.replace(R.id.conversation, mConversationFragment, "conversation");
        transaction.commit();
    }
}
