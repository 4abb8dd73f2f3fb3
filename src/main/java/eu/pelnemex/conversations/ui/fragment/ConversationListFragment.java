/*
 * Shows the activity's conversations as a three-column grid, where a tap opens a conversation and
 * a long press asks to delete it. The adapter and the click handlers read
 * getMainActivity().conversationList, and refreshUI or updateConversationList re-render the grid
 * and show an empty-state image when that list is empty. Touches on the grid are passed to the
 * activity through setTouching. A delete runs the service call in a background task, then removes
 * the entry from the activity's list and refreshes on the UI thread.
 */
package eu.pelnemex.conversations.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.adapter.ConversationOverviewAdapter;
import eu.pelnemex.conversations.ui.view.DividerGridItemDecoration;
import eu.pelnemex.conversations.ui.widget.CustomBottomDialog;

public class ConversationListFragment extends BaseFragment implements ConversationOverviewAdapter.ItemClickListener {

    private final static String TAG = "ConversationListFragment";
    private static final String STATE_OPEN_CONVERSATION = "state_open_conversation";
    private static final String STATE_PANEL_OPEN = "state_panel_open";
    private static final String STATE_PENDING_URI = "state_pending_uri";

    private ImageView emptyImageView;
    private RecyclerView conversationsRecyclerView;
    private GridLayoutManager layoutManager;

    private ConversationOverviewAdapter recyclerAdapter;

    /**
     * Restored in onCreate from STATE_OPEN_CONVERSATION and stays null when nothing was saved.
     */
    private String mOpenConverstaion = null;
    /**
     * True both on a first start and when a restored bundle lacks STATE_PANEL_OPEN.
     */
    private boolean mPanelOpen = true;

    /**
     * Set to the tapped index only after a click opened its conversation without throwing.
     */
    private int clickPosition = 0;

    private View mContentView;
    /**
     * The conversation that the last tap chose; openConversation reads it, so onItemClick sets it
     * before that call.
     */
    private Conversation mSelectedConversation = null;
    /**
     * Read markers go out only while this is false.
     */
    private boolean mActivityPaused = false;

    public Conversation getSelectedConversation() {
        return mSelectedConversation;
    }

    public void setSelectedConversation(Conversation conversation) {
        this.mSelectedConversation = conversation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The defaults passed here equal the field initialisers, so a bundle missing a key
            // behaves like a first start.
            mOpenConverstaion = savedInstanceState.getString(STATE_OPEN_CONVERSATION, null);
            mPanelOpen = savedInstanceState.getBoolean(STATE_PANEL_OPEN, true);
            savedInstanceState.getString(STATE_PENDING_URI, null);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_conversations_view, container, false);

        conversationsRecyclerView = view.findViewById(R.id.conversations_recycler_view);
        conversationsRecyclerView.setHasFixedSize(true);
        // Three columns, scrolling vertically, not reversed.
        layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        conversationsRecyclerView.setLayoutManager(layoutManager);

        // Built on the activity's conversationList, the same list onItemClick and
        // confirmDeleteConversation index by grid position.
        recyclerAdapter = new ConversationOverviewAdapter(getMainActivity(), getMainActivity().conversationList);
        conversationsRecyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.setItemClickListener(this);
        conversationsRecyclerView.addItemDecoration(new DividerGridItemDecoration(getContext(), R.drawable.virtual_line_vertical, R.drawable.virtual_line_horizional));
        // Tells the activity whether a finger is on the grid: DOWN and MOVE set touching, and any
        // other action (UP, CANCEL and the rest) clears it.
        conversationsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            getMainActivity().setTouching(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            getMainActivity().setTouching(true);
                            break;
                        default:
                            getMainActivity().setTouching(false);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("onTouch", "", e);
                }
                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // and its items still get clicks.
                return false;
            }

        });
        emptyImageView = view.findViewById(R.id.empty_image);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until onCreateView has created the adapter, nor once the fragment has left its
     * activity (a refresh still pending when the screen was rotated).
     */
    public void updateConversationList() {
        if (recyclerAdapter != null && getMainActivity() != null) {
            recyclerAdapter.notifyDataSetChanged();
            // The empty image shows only when the activity's list has no entries; a refresh after
            // a delete hides or shows it again.
            if ((getMainActivity().conversationList.size() == 0) && emptyImageView != null) {
                emptyImageView.setVisibility(View.VISIBLE);
            } else {
                emptyImageView.setVisibility(View.GONE);
            }
        }
    }

    private MainActivity getMainActivity() {
        // Returns null once the fragment has left its activity, which is why the delayed paths
        // check it.
        return (MainActivity) getActivity();
    }

    /**
     * Marks the selected conversation as open in the notification service and switches to it, but
     * only while the service is bound; the grid is re-rendered either way.
     */
    private void openConversation() {
        if (getMainActivity().xmppConnectionServiceBound) {
            final Conversation conversation = getSelectedConversation();
            getMainActivity().xmppConnectionService.getNotificationService()
                    .setOpenConversation(conversation);
            getMainActivity().switchToConversation(conversation);
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a read marker through the service unless the fragment is flagged paused or no
     * conversation is given.
     */
    public void sendReadMarkerIfNecessary(Conversation conversation) {
        if (!mActivityPaused && conversation != null) {
            getMainActivity().xmppConnectionService.sendReadMarker(conversation);
        }
    }

    /**
     * Prefers a market: URI so a store app handles it; if no installed activity resolves that
     * intent, it falls back to the web store page for the same id, e.g. package "a.b" gives
     * details?id=a.b.
     */
    private Intent getInstallApkIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(getMainActivity().getPackageManager()) == null) {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        }
        return intent;
    }

    @Override
    public void onPermissionChecked(boolean requestPermission) {

    }

    @Override
    public void refreshUI() {
        updateConversationList();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            // Compares references, so the selection changes only when a different object sits at
            // the tapped position; get throws when the position is past the list's end.
            if (getSelectedConversation() != getMainActivity().conversationList.get(position)) {
                setSelectedConversation(getMainActivity().conversationList.get(position));
            }
            openConversation();
            clickPosition = position;
        } catch (Exception e) {
            Toast.makeText(getContext(), "会话不存在", Toast.LENGTH_SHORT).show();
            updateConversationList();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long press goes straight to the delete confirmation for that position.
        confirmDeleteConversation(position);
    }

    @Override
    public void onItemSubViewClick(View view, int position) {

    }

    /**
     * 删除会话
     *
     * @param position
     */
    public void confirmDeleteConversation(final int position) {
        // Taken at long-press time, so the conversation pressed is the one deleted even if the
        // list reorders or shrinks before the confirmation.
        final Conversation conversation = getMainActivity().conversationList.get(position);

        // A bottom dialog with delete and cancel; tapping outside it or pressing back closes it as
        // cancel does.
        CustomBottomDialog.Builder builder = new CustomBottomDialog.Builder(this.getContext());
        builder.setPositiveButton(R.string.delete_conversation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final MainActivity mainActivity = getMainActivity();
                // The loading dialog stays up until onPostExecute dismisses it.
                mainActivity.showLoadingDialog();
                (new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        long currenttime = System.currentTimeMillis();

                        // Files are cleared and the service deletes the conversation; the list the
                        // grid reads is changed on the UI thread, in onPostExecute.
                        conversation.clearFiles();
                        mainActivity.xmppConnectionService.deleteConversation(conversation);
                        long endtime = System.currentTimeMillis();
                        // Pads the work to at least one second so the loading dialog does not just
                        // flash, e.g. a delete taking 300 ms sleeps 700 ms more.
                        if (endtime - currenttime < 1000) {
                            try {
                                Thread.sleep(1000 - (endtime - currenttime));
                            } catch (InterruptedException e) {
                                // An interrupted sleep only prints the trace; the task still
                                // returns and onPostExecute still runs.
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Object o) {
                        // Once the screen was left or rotated the fragment has no activity: the
                        // dialog went with the old window and a new screen lists the
                        // conversations afresh.
                        if (getMainActivity() != null) {
                            // Removes by object rather than by position, so the right entry goes
                            // even if the list order changed during the delete.
                            getMainActivity().conversationList.remove(conversation);
                            getMainActivity().updateConversationList(true);
                            getMainActivity().dismissLoadingDialog();
                        }
                    }

                }).execute();
                // The choice dialog closes at once, and the loading dialog covers the wait.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCanceledOnTouchOutside(true).setCancelable(true);
        builder.create().show();

    }
}
