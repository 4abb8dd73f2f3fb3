/*
 * Lists blacklisted contacts for BlacklistActivity, one blacklist_item row per ContactInfo, with
 * avatar, name, a labelled ID and a remove icon. A tap on the remove icon is handed to the
 * OnBtnClicker the activity registered, along with that row's contact; the adapter itself never
 * changes the list.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.BlacklistActivity;

import java.util.List;

public class BlacklistAdapter extends BaseAdapter {
    public BlacklistActivity mcontext;
    public List<ContactInfo> mcontactInfoList;
    private OnBtnClicker onBtnClicker;

    public BlacklistAdapter(BlacklistActivity context, List<ContactInfo> contactInfoList) {
        mcontext = context;
        mcontactInfoList = contactInfoList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mcontactInfoList != null ? mcontactInfoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mcontactInfoList != null ? mcontactInfoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not follow a contact when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        final ContactInfo contactInfo = mcontactInfoList.get(position);
        // On first use the row is inflated and its child views are cached in a ViewHolder stored
        // as the view's tag; recycled rows take the holder from the tag instead of looking the
        // views up again.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.blacklist_item, parent, false);
            vh.headportraitiv = (SimpleDraweeView) convertView.findViewById(R.id.headportraitiv);
            vh.nametv = (TextView) convertView.findViewById(R.id.nametv);
            vh.Idtv = (TextView) convertView.findViewById(R.id.beforeIdtv);
            vh.deleteiv = (ImageView) convertView.findViewById(R.id.removeiv);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The avatar URI is built as path + "/" + file name from the user info.
        vh.headportraitiv.setImageURI(contactInfo.getUserInfo().getAvatarUrlPath() + "/" + contactInfo.getUserInfo().getAvatarUrlName());
        vh.nametv.setText(contactInfo.getUserInfo().getUsername());
        // The label string is followed directly by the pid, with no separator added.
        vh.Idtv.setText(mcontext.getString(R.string.contact_detail_id_label) + contactInfo.getUserInfo().getPid());
        // A new listener is set on every bind, so it captures the contact now shown in this
        // recycled row.
        vh.deleteiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no OnBtnClicker registered, the tap does nothing.
                if (onBtnClicker != null) {
                    onBtnClicker.onBtnClicker(contactInfo);
                }
            }
        });
        return convertView;
    }

    public void setOnBtnClicker(OnBtnClicker onBtnClicker) {
        this.onBtnClicker = onBtnClicker;
    }

    /**
     * Callback for the remove icon; it receives the contact of the tapped row.
     */
    public interface OnBtnClicker {
        void onBtnClicker(ContactInfo contactInfo);
    }

    public static class ViewHolder {
        public SimpleDraweeView headportraitiv;
        public TextView nametv;
        public TextView Idtv;
        public ImageView deleteiv;

    }
}
