/*
 * Supplies the rows of a country list, where each entry is a String array holding a section index,
 * a country name and a region code. Rows are built from recycled views, and each row's section
 * header is shown only where the section value differs from the row above.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {

    public final static int ITEM_WITH_INDEX = 0;
    public final static int ITEM_NO_INDEX = 1;
    private List<String[]> countryList;
    private LayoutInflater mInflater;

    public CountryListAdapter(Context context, List<String[]> list) {
        countryList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return countryList.size();
    }

    @Override
    public Object getItem(int position) {
        return countryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is passed in. The holder is stored as
        // the view's tag so later reuse skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_countrylist, null);
            holder.sectionView = (TextView) convertView.findViewById(R.id.list_item_section_index);
            holder.countryView = (TextView) convertView.findViewById(R.id.list_item_country_name);
            holder.regionCodeView = (TextView) convertView.findViewById(R.id.list_item_region_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each entry needs at least three elements: 0 is the section, 1 the name and 2 the region
        // code.
        String[] item = countryList.get(position);
        holder.sectionView.setText(item[0]);
        holder.countryView.setText(item[1]);
        holder.regionCodeView.setText(item[2]);

        // For sections "A", "A", "B", the header shows on rows 0 and 2 and is hidden on row 1.
        // Visibility is set in both branches because a recycled view may still carry the state of
        // its previous row.
        if (position == 0 || !item[0].equals(countryList.get(position - 1)[0])) {
            holder.sectionView.setVisibility(View.VISIBLE);
        } else {
            holder.sectionView.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView sectionView;
        public TextView countryView;
        public TextView regionCodeView;
    }

}
