/*
 * Builds a themed white dialog showing a list of strings, where tapping an item reports its index
 * and closes the dialog. The Builder stores the items, a single click listener and the cancel
 * flags. create() inflates the list layout, binds the items through an ArrayAdapter using the list
 * item layout, and returns the dialog without showing it.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.pelnemex.conversations.R;

public class CustomWhiteListDialog extends Dialog {

    public CustomWhiteListDialog(Context context) {
        super(context);
    }

    public CustomWhiteListDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder{
        private Context context;
        private String[] items=null;
        private DialogInterface.OnClickListener itemClickListener;
        private View contentView=null;
        private boolean cancelable=true;
        private boolean canceledOnTouchOutside=true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * The listener is later called with the dialog and the tapped row's position, e.g. 2 for
         * the third string in items.
         */
        public Builder setSingleChoiceItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable=cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
            this.canceledOnTouchOutside=canceledOnTouchOutside;
            return this;
        }

        /**
         * Reads items and itemClickListener directly, so setSingleChoiceItems must be called
         * before create(); each call builds a new dialog.
         */
        public CustomWhiteListDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomWhiteListDialog dialog = new CustomWhiteListDialog(context,R.style.WhiteDialogThemeWithoutBug);
            View layout = inflater.inflate(R.layout.dialog_white_list, null);
            ListView listView = (ListView) layout.findViewById(R.id.custom_dialog_list_listview);
            ArrayAdapter<String> adapter=new ArrayAdapter<>(context,R.layout.dialog_white_list_item,items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener runs before dismiss, so it still receives the dialog while it
                    // is open.
                    itemClickListener.onClick(dialog,position);
                    dialog.dismiss();
                }
            });

            // Both cancel flags default to true, so the back key and outside touches close the
            // list without any item being reported.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
