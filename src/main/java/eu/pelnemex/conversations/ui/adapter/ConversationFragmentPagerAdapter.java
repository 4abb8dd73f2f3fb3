/*
 * A pager with exactly one page, which is always the same ConversationListFragment created along
 * with the adapter. getConversationListFragment hands that instance to callers, so they can reach
 * the page directly without going through the fragment manager.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import eu.pelnemex.conversations.ui.fragment.ConversationListFragment;

public class ConversationFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGER_SUM = 1;
    private ConversationListFragment conversationListFragment = new ConversationListFragment();

    public ConversationFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return conversationListFragment;

    }

    @Override
    public int getCount() {
        return PAGER_SUM;
    }

    public ConversationListFragment getConversationListFragment() {
        return conversationListFragment;
    }
}
