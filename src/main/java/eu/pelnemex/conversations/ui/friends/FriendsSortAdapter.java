/*
 * Binds rows for a sorted friend list; the list, context, search key and two view types come from
 * the inherited adapter. Rows of the first type show a fixed new-friend icon and a red dot driven
 * by the application's hasNewFriend flag. Rows of the second type show the contact avatar and, on
 * the first row of each section given by the MySectionIndexer, a colored letter header. Views are
 * recycled through a ViewHolder stored as the view tag, so every visual state is set again on each
 * bind.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;

import java.util.List;

/**
 * 有排序功能的Adapter
 */
public class FriendsSortAdapter extends FriendsAdapter {
    private static final String TAG = FriendsSortAdapter.class.getSimpleName();

    private Context context;

    /**
     * Maps list positions to sections; getView compares its section start positions with list
     * indices, so it must describe the same ordering as the list currently held.
     */
    private MySectionIndexer mIndexer;

    public FriendsSortAdapter(Context context, MySectionIndexer sectionIndexer, List<ContactInfo> list) {
        super(context, list);
        this.mIndexer = sectionIndexer;
        this.context = context;
    }

    /**
     * Swaps the indexer used by later getView calls; it does not refresh the list by itself.
     */
    public void setmIndexer(MySectionIndexer sectionIndexer) {
        this.mIndexer = sectionIndexer;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ContactInfo info = list.get(position);
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // The layout depends on the view type; redPoint is looked up only in the first layout
            // and groupTittle only in the second, so the other stays null in the holder.
            if (getItemViewType(position) == VIEW_TYPE_ONE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.friend_list_item_first, parent, false);
                holder.redPoint = (ImageView) view.findViewById(R.id.red_point);
            } else if (getItemViewType(position) == VIEW_TYPE_TWO) {
                view = LayoutInflater.from(mContext).inflate(R.layout.friend_list_item_sort, parent, false);
                holder.groupTittle = (TextView) view.findViewById(R.id.group_title);
            }
            holder.imageView = (SimpleDraweeView) view.findViewById(R.id.contact_list_item_img);
            holder.nameView = (TextView) view.findViewById(R.id.contact_list_item_name);
            holder.seenIdView = (TextView) view.findViewById(R.id.contact_seen_id);
            holder.agree = (Button) view.findViewById(R.id.agree);
            holder.divider_long = view.findViewById(R.id.divderl);
            holder.divider_short = view.findViewById(R.id.divders);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (getItemViewType(position) == VIEW_TYPE_ONE) {
            holder.imageView.setImageURI(localPathPre + R.drawable.newfriend);
            if (null != holder.redPoint) {
                // mContext is cast to HttpActivity, so this adapter must be built with such an
                // activity; the else branch hides the dot again because a recycled row may have
                // shown it.
                if (((HttpActivity)mContext).getConversationApplication().hasNewFriend ){
                    holder.redPoint.setVisibility(View.VISIBLE);
                } else {
                    holder.redPoint.setVisibility(View.INVISIBLE);
                }
            }
        } else if (getItemViewType(position) == VIEW_TYPE_TWO) {
            holder.imageView.setImageURI(info.getUserInfo().getAvatarUrlPath() + "/" + info.getUserInfo().getAvatarUrlName());

            int section = mIndexer.getSectionForPosition(position);
            Log.v(TAG, "=-=-=section: " + section + " getPositionForSection(section): " + mIndexer.getPositionForSection(section) + " position: " + position);
            // A header is shown only on the first row of its section: if section 2 starts at
            // position 5, row 5 shows the letter and row 6 hides it.
            if (mIndexer.getPositionForSection(section) == position) {
                holder.groupTittle.setVisibility(View.VISIBLE);
                // 这里的字母要做特殊处理
                Character character = SortListViewUtils.transferSpecialCharter(info.getSortKey().charAt(0));
                // The section number picks one of three title colors in rotation, e.g. section 4
                // gives 4 % 3 = 1 and friend_title_1.
                switch (section%3) {
                    case 0:
                        holder.groupTittle.setTextColor(context.getResources().getColor(R.color.friend_title_0));
                        break;
                    case 1:
                        holder.groupTittle.setTextColor(context.getResources().getColor(R.color.friend_title_1));
                        break;
                    case 2:
                        holder.groupTittle.setTextColor(context.getResources().getColor(R.color.friend_title_2));
                        break;
                }
                holder.groupTittle.setText(String.valueOf(character).toUpperCase());
                holder.divider_long.setVisibility(View.VISIBLE);
                holder.divider_short.setVisibility(View.GONE);
            } else {
                // INVISIBLE rather than GONE keeps the title's space in the layout.
                holder.groupTittle.setVisibility(View.INVISIBLE);
                holder.divider_long.setVisibility(View.GONE);
                holder.divider_short.setVisibility(View.VISIBLE);
            }
            // This runs after the header branch so the last row ends with no divider, overriding
            // whichever one was just shown.
            if (position == list.size() - 1) {//最后一个
                holder.divider_long.setVisibility(View.GONE);
                holder.divider_short.setVisibility(View.GONE);
            }
        }

        // With a non-empty search key the name goes through the inherited highlighter; otherwise
        // plain text replaces any highlighted name left on a recycled view.
        if (searchKey != null && !searchKey.isEmpty()) {
            holder.nameView.setText(highLightMatchedText(info.getDisplayName(), searchKey));
        } else {
            holder.nameView.setText(info.getDisplayName());
        }
        return view;
    }

    public static class ViewHolder {

        public SimpleDraweeView imageView;
        public TextView nameView;
        public TextView seenIdView;
        public TextView groupTittle;
        public Button agree;
        public View divider_long;
        public View divider_short;
        public ImageView redPoint;
    }
}
