/*
 * List adapter for contact and new-friend rows, built on BaseListAdapter's mContext and list. A
 * ContactInfo whose user id is the empty string renders as the header row, with the new-friend
 * icon and a red dot driven by the application's hasNewFriend flag. Every other entry renders as a
 * contact with an avatar, secondary text and a relation button. The first N rows get a highlight
 * background, where N is the application's unread add-contact count. setSearchKey switches the
 * name and mobile text to highlighted matches, and taps on actionable relation buttons go to
 * OnBtnClicker with the row position.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.common.BaseListAdapter;
import eu.pelnemex.conversations.ui.friends.enumeration.Relation;

import java.util.List;

public class FriendsAdapter extends BaseListAdapter<ContactInfo> {


    /**
     * mContext must be an HttpActivity, since getView casts it to reach the application object.
     */
    public FriendsAdapter(Context mContext, List<ContactInfo>  list){
        super(mContext,list);
        this.mContext=mContext;
        this.list=list;

    }
    /**
     * ListView recycles views per type, so getItemViewType must return only 0 or 1 while this
     * count is 2. That keeps a header layout from being reused as a contact row.
     */
    protected int VIEW_TYPE_TOTAL = 2;
    protected int VIEW_TYPE_ONE = 0;
    protected int VIEW_TYPE_TWO = 1;
    private OnBtnClicker onBtnClicker;
    public void setOnBtnClicker(OnBtnClicker onBtnClicker) {
        this.onBtnClicker = onBtnClicker;
    }

    protected String localPathPre = "res://eu.pelnemex.conversations/";
    protected String searchKey = null;
    /**
     * When false, getView leaves the relation button exactly as the layout or a recycled row left
     * it.
     */
    private boolean isAgreeVisiable=true;

    public boolean isAgreeVisiable() {
        return isAgreeVisiable;
    }

    public void setIsAgreeVisiable(boolean isAgreeVisiable) {
        this.isAgreeVisiable = isAgreeVisiable;
    }

    public boolean isSort() {
        return isSort;
    }

    public void setIsSort(boolean isSort) {
        this.isSort = isSort;
    }

    private boolean isSort;
    public void setSearchKey(String key) {
        this.searchKey = key;
    }

    /**
     * Receives the tapped button view and the adapter position of its row.
     */
    public interface OnBtnClicker {
        void onBtnClicker(View v, int position);
    }

    @Override
    public int getItemViewType(int position) {
        // getId() must not be null here, since the empty-string id is what marks the header entry.
        if (list.get(position).getUserInfo().getId().equals("")) {
            return VIEW_TYPE_ONE;
        } else {
            return VIEW_TYPE_TWO;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_TOTAL;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactInfo r = list.get(position);
        // Read on every getView call, so a changed unread count takes effect on the next redraw.
        // The value must parse as an integer.
        int newCount=Integer.valueOf(((HttpActivity)mContext).getConversationApplication().getAddContactUnreadCount());
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == VIEW_TYPE_ONE) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_list_item_first, parent, false);
                // Only the header layout has a red dot, so contact rows keep redPoint null and the
                // check below skips it.
                holder.redPoint=(ImageView)convertView.findViewById(R.id.red_point);
            }
            else if(getItemViewType(position)==VIEW_TYPE_TWO){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_list_item, parent, false);
            }
            holder.seenIdView = (TextView) convertView.findViewById(R.id.contact_list_item_nick_name);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.contact_list_item_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_list_item_name);
            holder.agree=(TextView) convertView.findViewById(R.id.agree);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Example: with newCount 2, positions 0 and 1 get the new-friend colour and position 2 is
        // white. The else branch matters because a recycled row keeps its old colour.
        if(position<newCount )
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        if (getItemViewType(position) == VIEW_TYPE_ONE) {
            holder.imageView.setImageURI(localPathPre + R.drawable.newfriendiocn);
            if(holder.redPoint!=null) {
                if (((HttpActivity) mContext).getConversationApplication().hasNewFriend) {
                    holder.redPoint.setVisibility(View.VISIBLE);

                } else {
                    holder.redPoint.setVisibility(View.INVISIBLE);
                }

            }
        } else if (getItemViewType(position) == VIEW_TYPE_TWO) {
            // The avatar URI is the path and the file name joined with a slash.
            holder.imageView.setImageURI(r.getUserInfo().getAvatarUrlPath() + "/" + r.getUserInfo().getAvatarUrlName());
            holder.seenIdView.setVisibility(View.VISIBLE);
            // The validation message goes in the secondary text. Search mode and some relation
            // states below overwrite it.
            holder.seenIdView.setText(r.getValidation());
        }



        //正常显示
        if (searchKey == null || searchKey.isEmpty()) {

                if (TextUtils.isEmpty(r.getNameInPhone())){//未通讯录好友
                    holder.nameView.setText(r.getUserInfo().getUsername());
                }else { // 通讯录好友
                    // A phone-book contact shows the phone-book name only when its status is "p";
                    // otherwise the server username is used.
                    if (r.getUserInfo().getStatus().equals("p")){
                        holder.nameView.setText(r.getNameInPhone());
                    }else {
                        holder.nameView.setText(r.getUserInfo().getUsername());
                    }

                }

        } else {
            //搜索结果显示
                holder.nameView.setText(highLightMatchedText(r.getUserInfo().getUsername(), searchKey));
                // In search mode the secondary line shows the mobile number instead of the
                // validation text, with the match highlighted.
                holder.seenIdView.setText(highLightMatchedText(r.getUserInfo().getMobile(), searchKey));

        }

        // The button's look depends on the relation. Only WAIT_FOR_MY_CONFIRM and NONE set
        // isclickable and get a click listener; other rows drop the one a recycled view holds.
        if (isAgreeVisiable && holder.agree != null) {
            holder.agree.setVisibility(View.VISIBLE);
            boolean isclickable=false;
            String relation=r.getRelation();
             // Friends and blocked users get a plain label whose background follows the same
             // newCount tint as the row. The source value picks the wording: "a" and "r" show
             // accept_finished, and "s" shows contact_confirmed and also replaces the secondary
             // text.
             if(relation.equals(Relation.FRIEND.getId())||relation.equals(Relation.BLOCKED.getId())){
                 holder.agree.setTextColor(mContext.getResources().getColor(R.color.accepted_black));
                 if (position<newCount)
                     holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
                 else
                     holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                 if ("a".equals(r.getSource())) {
                     holder.agree.setText(R.string.accept_finished);
                 } else if ("s".equals(r.getSource())) {
                     holder.agree.setText(R.string.contact_confirmed);
                     holder.seenIdView.setText(R.string.had_accepted);
                 } else if ("r".equals(r.getSource())) {
                     holder.agree.setText(R.string.accept_finished);
                 }
             }
             else if(relation.equals(Relation.WAIT_FOR_MY_CONFIRM.getId())){
                 // This state uses a drawable background, so it is not tinted for new rows.
                 holder.agree.setBackgroundResource(R.drawable.newfriendlist_accepte);
                 holder.agree.setText(R.string.accept);
                 holder.agree.setTextColor(mContext.getResources().getColor(R.color.black87));
                 isclickable=true;
             }
             else if(relation.equals(Relation.WAIT_FOR_OTHERS_CONFIRM.getId())){
                 // A request the other side has not answered shows a non-clickable waiting label,
                 // tinted like its row.
                 if (position<newCount)
                     holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.newfriend_textcolor));
                 else
                     holder.agree.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                 holder.agree.setText(R.string.wait_for_confirm);
                 holder.agree.setTextColor(mContext.getResources().getColor(R.color.accepted_black));

             }else if(relation.equals(Relation.NONE.getId())){
                 holder.agree.setText(R.string.add);
                 holder.agree.setBackgroundResource(R.drawable.newfriendlist_add);
                 holder.agree.setTextColor(mContext.getResources().getColor(R.color.black87));
                 // Non-contacts found in the phone book get the phone-book name in the secondary
                 // line, replacing the validation or search text set earlier.
                 holder.seenIdView.setText("通讯录好友："+r.getNameInPhone());
                 isclickable=true;
             }
            if(isclickable) {
                holder.agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the row is bound. The emptiness check keeps
                        // the callback from firing after the list has been cleared.
                        if (onBtnClicker != null && !list.isEmpty()) {
                            onBtnClicker.onBtnClicker(v, position);
                        }
                    }
                });
            } else {
                holder.agree.setOnClickListener(null);
            }
        }

        return convertView;
    }

    /**
     * Only the first case-sensitive occurrence is coloured. Example: src "alice" with key "li"
     * gives indexOf 1 and a span over [1, 3); with no match the text comes back unstyled.
     */
    protected SpannableString highLightMatchedText(String src, String searchKey) {
        SpannableString spannedSrc = new SpannableString(src);
        if (src.contains(searchKey)) {
            spannedSrc.setSpan(
                new ForegroundColorSpan(mContext.getResources().getColor(R.color.primary700)),
                src.indexOf(searchKey),
                src.indexOf(searchKey) + searchKey.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return spannedSrc;
    }
}
