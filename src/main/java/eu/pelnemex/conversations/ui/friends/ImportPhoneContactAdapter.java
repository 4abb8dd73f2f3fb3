/*
 * Binds rows of a phone-contact import list sorted into letter sections. Each row gets a section
 * header and divider from the MySectionIndexer, then one of two layouts. Contacts whose userInfo
 * reports status "n" show their name, app username, avatar and an action button chosen by their
 * relation. The rest show only the phone name, a placeholder avatar and an add or waiting button.
 * Clicks on an active button are forwarded with the row's PhoneContactDb to the listener set
 * through setOnBtnClickListener.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.ui.friends.common.BaseListAdapter;
import eu.pelnemex.conversations.ui.friends.enumeration.Relation;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;

import java.util.List;

/**
 * 有排序功能的Adapter
 */
public class ImportPhoneContactAdapter extends BaseListAdapter<PhoneContactDb> {
    private static final String TAG = "PhoneContactAdapter";

    protected String localPathPre = "res://eu.pelnemex.conversations/";
    private Context context;

    /**
     * Must describe the same order as list, since getView compares its section start positions
     * with list indices; setmIndexer replaces it for later binds.
     */
    private MySectionIndexer mIndexer;
    private OnBtnClickListener onBtnClickListener;

    public ImportPhoneContactAdapter(Context context, MySectionIndexer sectionIndexer, List<PhoneContactDb> list) {
        super(context, list);
        this.mIndexer = sectionIndexer;
        this.context = context;
    }

    public void setmIndexer(MySectionIndexer sectionIndexer) {
        this.mIndexer = sectionIndexer;
    }

    /**
     * May stay null; clicks are then ignored because each handler checks it first.
     */
    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final PhoneContactDb info = list.get(position);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.import_phone_contact_list_item, parent, false);
            holder.imageView = (SimpleDraweeView) view.findViewById(R.id.contact_list_item_img);
            holder.nameView = (TextView) view.findViewById(R.id.contact_list_item_name);
            holder.seenIdView = (TextView) view.findViewById(R.id.contact_list_item_nick_name);
            holder.nameView1 = (TextView) view.findViewById(R.id.contact_list_item_name1);
            holder.agree = (TextView) view.findViewById(R.id.agree);
            // The button is made visible once at inflation; later binds change only its text,
            // colors, background and listener.
            holder.agree.setVisibility(View.VISIBLE);
            holder.groupTittle = (TextView) view.findViewById(R.id.group_title);
            holder.divider_long = view.findViewById(R.id.divderl);
            holder.divider_short = view.findViewById(R.id.divders);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }




        int section = mIndexer.getSectionForPosition(position);
        // The first row of a section shows the header and the long divider; e.g. a section
        // starting at position 3 gives row 3 a header and row 4 a short divider.
        if (mIndexer.getPositionForSection(section) == position) {
            holder.groupTittle.setVisibility(View.VISIBLE);
            // Header text and color are set only when pinyin is non-empty; otherwise the title is
            // made visible with the text and color the view already had. Colors rotate by section,
            // e.g. section 5 gives 5 % 3 = 2 and friend_title_2.
            if (!TextUtils.isEmpty(info.pinyin)) {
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
                Character character = SortListViewUtils.transferSpecialCharter(info.getSortKey().charAt(0));

                holder.groupTittle.setText(String.valueOf(character).toUpperCase());
                Log.v(TAG, "=-=-=character: " + character + " getPositionForSection(section): " + mIndexer.getPositionForSection(section) + " position: " + position);
            }
            holder.divider_long.setVisibility(View.VISIBLE);
            holder.divider_short.setVisibility(View.GONE);
        } else {
            holder.groupTittle.setVisibility(View.INVISIBLE);
            holder.divider_long.setVisibility(View.GONE);
            holder.divider_short.setVisibility(View.VISIBLE);
        }
        // Runs after the header branch so the final row loses both dividers whichever branch ran.
        if (position == list.size() - 1) {//最后一个
            holder.divider_long.setVisibility(View.GONE);
            holder.divider_short.setVisibility(View.GONE);
        }

        // A contact counts as registered only when it has userInfo with status "n"; all others,
        // including those with null userInfo, take the unregistered branch.
        if (null != info.getUserInfo() && "n".equals(info.getUserInfo().getStatus())) {//注册
            holder.nameView1.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(info.getName());

            holder.seenIdView.setVisibility(View.VISIBLE);
            holder.seenIdView.setText(mContext.getString(R.string.app_name) + ": " + info.getUserInfo().getUsername());

            holder.imageView.setImageURI(info.getUserInfo().getAvatarUrlPath() + "/" + info.getUserInfo().getAvatarUrlName());

            // relation must be non-null here because equals is called on it; a value matching none
            // of the four cases leaves the button as the recycled view had it.
            String relation = info.getRelation();

            if (relation.equals(Relation.FRIEND.getId())
                    || relation.equals(Relation.BLOCKED.getId())) {
                holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder.agree.setText(R.string.accept_finished);
                holder.agree.setTextColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
                // Clearing the listener matters because a recycled row may still hold the add
                // handler bound for another contact.
                holder.agree.setOnClickListener(null);
            } else if (relation.equals(Relation.WAIT_FOR_MY_CONFIRM.getId())) {
                holder.agree.setBackgroundResource(R.drawable.receive_finished_btn_bg_state);
                holder.agree.setText(R.string.accept_finished);
                holder.agree.setOnClickListener(null);
            } else if (relation.equals(Relation.NONE.getId())) {
                holder.agree.setText(R.string.add);
                holder.agree.setBackgroundResource(R.drawable.newfriendlist_add);
                holder.agree.setTextColor(mContext.getResources().getColor(R.color.black87));
                // A new listener per bind captures this row's final info, so the callback receives
                // the right contact even after the view is reused.
                holder.agree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(onBtnClickListener != null) {
                            onBtnClickListener.onBtnClick(v, info);
                        }
                    }
                });
            } else if (relation.equals(Relation.WAIT_FOR_OTHERS_CONFIRM.getId())) {
                holder.agree.setText(R.string.wait_for_confirm);
                holder.agree.setTextColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
                holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder.agree.setOnClickListener(null);
            }

        } else {//未注册

            // getId must parse as an int; the remainder picks one of three placeholder avatars,
            // e.g. id "7" gives 7 % 3 = 1 and contact2.
            int icon_index = Integer.valueOf(info.getId()) % 3;

            holder.nameView1.setVisibility(View.VISIBLE);
            holder.nameView1.setText(info.name);
            holder.nameView.setVisibility(View.GONE);

            // Defaults to an active add button; the check below overrides it only when an
            // invitation already waits for the other side's confirmation.
            holder.agree.setText(R.string.add);
            holder.agree.setTextColor(mContext.getResources().getColor(R.color.black87));
            holder.agree.setBackgroundResource(R.drawable.newfriendlist_add);
            holder.seenIdView.setVisibility(View.GONE);

            /**已发送邀请显示*/
            if (null != info.getUserInfo() && null != info.getRelation() && info.getRelation().equals(Relation.WAIT_FOR_OTHERS_CONFIRM.getId())) {
                holder.agree.setText(R.string.wait_for_confirm);
                holder.agree.setTextColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
                holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder.agree.setOnClickListener(null);
            } else {
                holder.agree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(onBtnClickListener != null) {
                            onBtnClickListener.onBtnClick(v, info);
                        }
                    }
                });
            }

            switch (icon_index) {
                case 0:
                    holder.imageView.setImageURI(localPathPre + R.drawable.contact1);
                    break;
                case 1:
                    holder.imageView.setImageURI(localPathPre + R.drawable.contact2);
                    break;
                case 2:
                    holder.imageView.setImageURI(localPathPre + R.drawable.contact3);
                    break;
            }


        }

        return view;
    }

    /**
     * Receives the tapped button and its row's contact; only rows showing an add action fire it.
     */
    public interface OnBtnClickListener {
        void onBtnClick(View view, PhoneContactDb phoneContactDb);
    }

    /**
     * Caches child views per row; nameView1 holds the name for unregistered contacts and nameView
     * for registered ones, with only one visible at a time.
     */
    public static class ViewHolder {

        public SimpleDraweeView imageView;
        public TextView nameView;
        public TextView seenIdView;
        public TextView groupTittle;
        public TextView agree;
        public View divider_long;
        public View divider_short;
        public TextView nameView1;
    }
}
