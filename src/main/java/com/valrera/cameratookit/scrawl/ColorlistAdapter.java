/*
 * Adapter that shows one colored swatch per entry of a string list. The list only sets the item
 * count. getView paints position 0 red and every later position green from color resources, and it
 * reuses inflated rows through a ViewHolder stored in each row's tag.
 */
package com.valrera.cameratookit.scrawl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrera.cameratookit.R;

import java.util.List;

public class ColorlistAdapter extends BaseAdapter {
    private Context mcontext;
    private List<String> mcolorlist;

    public ColorlistAdapter(Context context, List<String> colorlist) {
        mcontext = context;
        this.mcolorlist = colorlist;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return mcolorlist !=null?mcolorlist.size():0;
    }

    @Override
    public Object getItem(int position) {
        return mcolorlist !=null?mcolorlist.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // The row's id is its position, or 0 when there is no list.
        return mcolorlist !=null?position:0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only new rows are inflated and get their ImageView looked up. Recycled rows take the
        // cached holder from the tag instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_colorlist, parent,false);
            holder.iv = (ImageView) convertView.findViewById(R.id.coloriv);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The color string at this position is never read. Position alone picks the color, so a
        // three-entry list shows red, green, green.
        if (position == 0) {
            holder.iv.setImageDrawable(new ColorDrawable(mcontext.getResources().getColor(R.color.red)));
        }else{
            holder.iv.setImageDrawable(new ColorDrawable(mcontext.getResources().getColor(R.color.green)));

        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView iv;
    }
}
