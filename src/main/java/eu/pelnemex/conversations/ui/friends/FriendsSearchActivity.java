/*
 * Searches for a single user from a phone-type search field in the action bar and shows the hit in
 * a one-row list. Typing switches to a confirm row that echoes the text. Tapping that row or the
 * keyboard's search action sends "/contact/search"; a non-empty reply is parsed into one
 * ContactInfo, which replaces list and gets a fresh adapter. A failure shows a network text for
 * the local network error code, and otherwise a not-found text plus a dialog. Collapsing the
 * search hides both views, clears the field and shows the import-phone-contact button again; that
 * button is hidden while the search is expanded.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.ViewType;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

import java.util.ArrayList;
import java.util.List;

public class FriendsSearchActivity extends HttpActivity implements View.OnClickListener, AdapterView.OnItemClickListener, VolleyListener {


    private static final String TAG = "FriendsSearchActivity";
    private EditText mSearchEditText;
    private TextView searchContent;
    private TextView searchIcon;
    private LinearLayout searchConfirm;
    private ListView searchResultList;
    /**
     * Backing list for the result adapter. Each successful search clears it and refills it with a
     * single entry, and onItemClick indexes into it.
     */
    private List<ContactInfo> list;
    private FriendsAdapter friendAdapter;
    private Button importPhoneContact;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        init();

    }

    protected void init() {
        list = new ArrayList<>();
        searchResultList = (ListView) findViewById(R.id.search_result_list);
        searchResultList.setOnItemClickListener(this);
        searchConfirm = (LinearLayout) findViewById(R.id.search_confirm);
        // onClick reads mSearchEditText, which is only assigned in onCreateOptionsMenu, so the
        // confirm row depends on the menu having been created.
        searchConfirm.setOnClickListener(this);
        searchContent = (TextView) findViewById(R.id.search_content);
        searchIcon = (TextView) findViewById(R.id.search_icon);
        importPhoneContact = (Button) findViewById(R.id.import_phone_contact);
        importPhoneContact.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_contact, menu);
        final MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);

        // The field lives in the menu item's action view. The phone input type narrows the
        // keyboard, and the hint asks for a telephone number.
        mSearchEditText = (EditText) searchViewMenuItem.getActionView().findViewById(R.id.search_field);
        mSearchEditText.setHint(getString(R.string.search_for_tel));
        mSearchEditText.setOnEditorActionListener(listener);
        mSearchEditText.addTextChangedListener(watcher);
        mSearchEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        searchViewMenuItem.setOnActionExpandListener(mOnActionExpandListener);
        return super.onCreateOptionsMenu(menu);
    }

    private final MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(final MenuItem item) {
            // The import button is hidden for as long as the search is expanded.
            importPhoneContact.setVisibility(View.GONE);
            // show the keyboard once the search field is ready
            mSearchEditText.post(new Runnable() {
                @Override
                public void run() {
                    ActivityUtil.showSoftKeyboard(FriendsSearchActivity.this, mSearchEditText);
                }
            });
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
            importPhoneContact.setVisibility(View.VISIBLE);
            ActivityUtil.hideSoftKeyboard(FriendsSearchActivity.this);
            // Clearing the text fires the watcher, which shows the confirm row. The next line must
            // come after it to hide both views again.
            mSearchEditText.setText("");
            viewChangeToList(ViewType.NONE_VISIABLE);
            return true;
        }
    };
    private TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            // Only the search action is consumed; other editor actions return false and keep their
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ActivityUtil.hideSoftKeyboard(FriendsSearchActivity.this);
                String content = mSearchEditText.getText().toString();
                // Empty text is ignored inside requestSearchFriendFromServer, so searching with an
                // empty field does nothing.
                requestSearchFriendFromServer(content);
                handled = true;
            }
            return handled;
        }
    };
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Every change, even to empty text, resets the primary500 color and echoes the text.
            // This undoes the grey network-error text.
            searchContent.setTextColor(FriendsSearchActivity.this.getResources().getColor(R.color.primary500));
            searchContent.setText(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Shows the icon again before each change, after noNetworkConnectionView has hidden
            // it.
            searchIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit hides an earlier result list and shows the confirm row until the next
            // search succeeds.
            viewChangeToList(ViewType.LINEARLAY_VISIABLE);
        }
    };


    /**
     * Each of the three types sets both views explicitly; any other value leaves visibility
     * unchanged.
     */
    private void viewChangeToList(ViewType type) {
        if (type == ViewType.LINEARLAY_VISIABLE) {
            searchResultList.setVisibility(View.GONE);
            searchConfirm.setVisibility(View.VISIBLE);
        } else if (type == ViewType.LIST_VISIABLE) {
            searchResultList.setVisibility(View.VISIBLE);
            searchConfirm.setVisibility(View.GONE);
        }
        else if(type == ViewType.NONE_VISIABLE){
            searchResultList.setVisibility(View.GONE);
            searchConfirm.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_confirm) {
            requestSearchFriendFromServer(mSearchEditText.getText().toString());
        } else if(v.getId() == R.id.import_phone_contact){
            ActivityUtil.switchActivity(this, ImportPhoneContactActivity.class);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        ContactInfo contactInfo = list.get(pos);

        // mark the result as self when it is the current account
        if (contactInfo.getUserInfo().getId().equals(ConversationApplication.currentAccount.getUserInfo().getId())) {
            contactInfo.setRelation("s");
        }
        ContactDetailsActivity.startThisActivity(this, contactInfo, true);

    }

    // 好友搜索接口
    protected void requestSearchFriendFromServer(String content) {

        // Empty or null content sends nothing and gives no feedback.
        if (!TextUtils.isEmpty(content)) {
            Log.v(TAG, "=-=-=content=-=-=" + content);
            HttpRequestModel httpRequestModel = UrlUtil.getSearchContactRequest(content);
            HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, this, this);
        }
    }

    protected void searchFailView() {
        searchContent.setText(getString(R.string.this_one_user_not_existed));
        openReaddContactDilog();
    }

    protected void noNetworkConnectionView() {
        searchContent.setText(getString(R.string.search_failed_network_error));
        searchContent.setTextColor(getResources().getColor(R.color.black54));
        searchIcon.setVisibility(View.GONE);
    }


    @Override
    public void onSuccess(HttpRequestModel httpRequestModel, String result) {
        System.out.println("=-=-=add result: " + result);
        String requestName = httpRequestModel.getRequestName();
        switch (requestName) {
            case "/contact/search":
                // An empty reply changes nothing, and the previous result stays in place.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        list.clear();
                        // The search reply is parsed as a single JSON object, not an array, so
                        // list holds at most one entry.
                        ContactInfo contactInfo = JsonUtil.parseJsonObject(result, ContactInfo.class);
                        list.add(contactInfo);
                        if (!list.isEmpty()) {
                            // A new adapter is built each time, with the agree button hidden
                            // because this screen only views results.
                            friendAdapter = new FriendsAdapter(this, list);
                            friendAdapter.setIsAgreeVisiable(false);
                            searchResultList.setAdapter(friendAdapter);
                            viewChangeToList(ViewType.LIST_VISIABLE);
                        } else {
                            searchFailView();
                        }
                    } catch (Exception e) {
                        // The list has already been cleared by this point, so a parse failure
                        // leaves it empty and only prints the stack trace.
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onError(HttpRequestModel httpRequestModel, int errorCode, VolleyError error) {
        switch (httpRequestModel.getRequestName()) {

            case "/contact/search":
                // 50001: no network access
                if (errorCode == Constants.LocalErrorCode.NETWORK_ERROR) {
                    noNetworkConnectionView();
                } else {
                    searchFailView();
                }

                break;

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over the next screen.
        ActivityUtil.hideSoftKeyboard(this);
    }


    public void openReaddContactDilog() {


        CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
        builder.setTitle(R.string.this_one_user_not_existed);
        // The OK listener is empty, so the dialog carries only the not-found title and the
        // check_count message.
        builder.setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {


            }
        });
        builder.setMessage(R.string.check_count);

        builder.create().show();
    }
}
