/*
 * Backs an Android list view with a replaceable List<T>. The view reads rows through getCount and
 * getItem. setListData swaps in a new list and calls notifyDataSetChanged, so the rows are
 * rebuilt. Subclasses draw each row, and contact rows can keep their views in ViewHolder.
 */
package eu.pelnemex.conversations.ui.friends.common;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * List adapter over a List<T>; subclasses supply getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> list;

    public BaseListAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.list = list;
    }

    /** Replaces the data and redraws the list. */
    public void setListData(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id follows the position, not the item.
        return position;
    }

    /** Row views of a contact row. */
    public static class ViewHolder {
        public ImageView redPoint;
        public TextView seenIdView;
        public SimpleDraweeView imageView;
        public TextView nameView;
        public TextView agree;
    }
}
