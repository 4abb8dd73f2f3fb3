/*
 * Feeds a RecyclerView of conversation rows for MainActivity; each row shows the contact's avatar,
 * display name, the time of the latest message and an unread badge. Text sizes are worked out once
 * from the screen width, and the row height from a fixed ratio, so rows scale with the device.
 * Clicks and long clicks are forwarded, with the row position, to an ItemClickListener. That
 * listener does nothing until setItemClickListener replaces it.
 */
package eu.pelnemex.conversations.ui.adapter;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.view.BadgeView;
import eu.pelnemex.conversations.utils.DeviceUtils;
import eu.pelnemex.conversations.utils.UIHelper;

import java.util.List;

public class ConversationOverviewAdapter extends RecyclerView.Adapter<ConversationOverviewAdapter.ConversationItemViewHolder> {
    /**
     * A no-op default, so clicks that come before a listener is set are ignored rather than
     * failing.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onItemSubViewClick(View view, int position) {

        }
    };

    private MainActivity mainActivity;
    /**
     * Sizes in pixels, where -1 means not yet computed; they are filled in lazily by
     * onCreateViewHolder and shared by all rows.
     */
    private int timeTextSize = -1;
    private int nameTextSize = -1;

    private List<Conversation> conversationList;


    public ConversationOverviewAdapter(MainActivity mainActivity, List<Conversation> conversationList) {
        this.mainActivity = mainActivity;
        this.conversationList = conversationList;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public ConversationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.fragment_conversation_list_tiem_view, null);
        final ConversationItemViewHolder holder = new ConversationItemViewHolder(view, mainActivity);

        try {
            // Sizes are scaled from a 750-wide design: on a 1080 px screen, names get 1080*34/750
            // = 48 px and times get 1080*20/750 = 28 px, with integer division dropping the
            // fractions. Only the first call computes them.
            if (nameTextSize < 0){
                nameTextSize = DeviceUtils.getScreenWidth(mainActivity) * 34 / 750;
            }

            if (timeTextSize < 0){
                timeTextSize = DeviceUtils.getScreenWidth(mainActivity) * 20 / 750;
            }
        } catch (Exception e){
            // keep the default text sizes
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ConversationItemViewHolder holder, final int position) {
        // Guards against indexing into an empty list.
        if (conversationList.isEmpty()) {
            return;
        }
        final Conversation conversation = conversationList.get(position);
        ContactInfo contactInfo = conversation.getContactInfo();
        // When the conversation has no contact info, nothing is bound to the row, including the
        // click listeners and the badge.
        if (contactInfo != null) {
            // The row height is recomputed on every bind.
            holder.resize();
            holder.avatarView.setImageURI(contactInfo.getUserInfo().getAvatarUrl());
            holder.nameView.setText(contactInfo.getDisplayName());

            // The time shown is when the latest message was sent, turned into readable text by
            // UIHelper.
            long timeStamp = conversation.getLatestMessage().getTimeSent();
            String readableTime = UIHelper.readableTimeDifferenceFull(mainActivity, timeStamp);

            holder.timeView.setText(readableTime);

            // Sizes stay at the layout defaults when the computation failed or gave zero.
            if (nameTextSize > 0){
                holder.nameView.setTextSize(COMPLEX_UNIT_PX, nameTextSize);
            }
            if (timeTextSize > 0){
                holder.timeView.setTextSize(COMPLEX_UNIT_PX, timeTextSize);
            }

            // The listeners pass the position captured at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemClickListener.onItemLongClick(holder.itemView, position);
                    // Consumed, so lifting the finger does not also click the item.
                    return true;
                }
            });

            // The badge shows the conversation's unread count.
            holder.badgeView.setCount(conversation.getUnReadCount());

        }

    }

    @Override
    public int getItemCount() {
        return conversationList.size();
    }

    /**
     * Row callbacks; each receives the row view and its position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onItemSubViewClick(View view, int position);
    }

    /**
     * Caches the views of one conversation row and keeps the context needed to size it.
     */
    public static class ConversationItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public SimpleDraweeView avatarView;
        public RelativeLayout container;
        public TextView timeView;
        public BadgeView badgeView;
        /**
         * Holds the same view that was passed to the base ViewHolder.
         */
        public View itemView;

        private Context context;
        /**
         * Height factor for the row container.
         */
        public final static float radios = 1.4f;

        public ConversationItemViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            nameView = (TextView) itemView.findViewById(R.id.conversation_item_name);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.conversation_item_avatar);
            container = (RelativeLayout) itemView.findViewById(R.id.conversation_item_container);
            timeView = (TextView) itemView.findViewById(R.id.conversation_time);
            badgeView = (BadgeView) itemView.findViewById(R.id.conversation_item_badge);
            this.itemView = itemView;
        }

        /**
         * Sets the container height to radios times a third of the screen width: 1.4*1080/3 = 504
         * px on a 1080 px screen. Nothing is changed if the layout has no container.
         */
        public void resize() {
            if (container != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
                lp.height = (int) (radios * DeviceUtils.getScreenWidth(context) / 3.0f);
                container.setLayoutParams(lp);
            }
        }


    }
}
