/*
 * Connects an EditText to a Search implementation and a BaseListAdapter. The field starts
 * non-editable; a click enables it and calls viewChangeBefore. Each text change runs
 * searchLocalData and pushes the result into the adapter, and emptying the field calls
 * viewChangeAfter. Pressing the keyboard's search action hides the keyboard and reruns the same
 * search.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.ui.friends.common.BaseListAdapter;

import java.util.List;

/**
 * 原生search与adapter之间的连接
 * **/
public class InputAndSearch {
    private Context context;
    private EditText searchField;
    private Search search;
    private BaseListAdapter contactAdapter;
    /**
     * Latest result of searchLocalData, overwritten by each text change or search action.
     */
    private List list;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityUtil.setEditable(context, searchField, true);
            search.viewChangeBefore();
        }
    };

    public InputAndSearch(Context context, EditText editText, BaseListAdapter baseListAdapter, Search searchServer) {
        this.context = context;
        this.searchField = editText;
        this.search = searchServer;
        this.contactAdapter = baseListAdapter;

        // textWatcher and listener are declared below, but as instance field initializers they are
        // assigned before this constructor body runs, so they are non-null here.
        editText.setOnEditorActionListener(listener);
        editText.addTextChangedListener(textWatcher);
        editText.setOnClickListener(onClickListener);

        ActivityUtil.setEditable(context, editText, false);
    }

    private final TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String search_key = s.toString();
            // An empty string is searched too, so clearing the field refreshes the adapter before
            // afterTextChanged calls viewChangeAfter.
            list = search.searchLocalData(search_key);
            contactAdapter.setListData(list);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(TextUtils.isEmpty(s)) { //恢复视图
                search.viewChangeAfter();
            }
        }
    };

    private TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ActivityUtil.hideSoftKeyboard(context);
                String search_key = searchField.getText().toString();
                list = search.searchLocalData(search_key);
                contactAdapter.setListData(list);
                result = true;
            }

            // Only the search action is consumed with true; other actions return false and keep
            // their default handling.
            return result;
        }
    };
}
