/*
 * Lets the user look up another user by the text typed into a search field, and links to a
 * phone-contact import screen. A text watcher keeps a confirm row echoing the query; tapping that
 * row or pressing the keyboard's search action sends one request through HttpUtil with this
 * activity as the callback. The inherited onSuccess and onError handle the "/contact/search"
 * reply: they open ContactDetailsActivity, show a "cannot add self" dialog, show a failure dialog,
 * or show a network-error message in the confirm row. The field starts read-only and becomes
 * editable only when clicked, which also hides the import section; touching the blank area brings
 * that section back while the field is empty.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.ViewType;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Clicks, list items and the title bar all report to this one activity, so each handler tells its
 * sources apart by view id or by request name.
 */
public class FriendsImportChannelList extends HttpActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, CustomTitleBarView.BtnClickListener {

	private final static String TAG = "ChannelList";
	/**
	 * Holds the parsed search result: onSuccess clears it before adding the reply's contact, and
	 * onItemClick reads it by list position.
	 */
	private List<ContactInfo> list;
	private LinearLayout importChannelList;
	private LinearLayout searchLayout;
	private ListView searchResultList;
	private LinearLayout searchConfirm;
	private TextView searchContent;
	private TextView searchIcon;
	private EditText mSearchEditText;
	private View blankview;
	/**
	 * Returns true only for the search action, so that event counts as consumed; any other action
	 * returns false and gets the default handling.
	 */
	private TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean status = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				status = true;
				ActivityUtil.hideSoftKeyboard(FriendsImportChannelList.this);
				// Empty text sends nothing, because requestSearchFriendFromServer checks for it.
				String content = mSearchEditText.getText().toString();
				requestSearchFriendFromServer(content);
			}
			return status;
		}
	};
	private final TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Every edit shows the search icon again, undoing noNetworkConnectionView, which hides
			// it.
			searchIcon.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			 
			// Any change hides the result list and shows the confirm row, so a new query never
			// sits beside earlier results.
			viewChangeToList(ViewType.LINEARLAY_VISIABLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s.toString())) {
				searchLayout.setVisibility(View.VISIBLE);
				// The colour is set again on each edit because noNetworkConnectionView gives
				// searchContent a different colour for its error text.
				searchContent.setTextColor(getResources().getColor(R.color.primary500));
				searchContent.setText(s.toString());
			} else {
				searchLayout.setVisibility(View.GONE);
				searchContent.setText("");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init(), since init looks up every view by id.
		setContentView(R.layout.activity_import_channel_list);
		init();
	}

	private void init() {
		this.list = new ArrayList<ContactInfo>();
		initActionBar();
		TextView myId = (TextView) this.findViewById(R.id.my_id);
		TextView contactChannel;
		
		// The id line is filled only while an account is present; otherwise it keeps whatever text
		// the layout gives it.
		if (getConversationApplication().currentAccount != null) {
			myId.setText(getString(R.string.my_id)
					+ getConversationApplication().getCurrentAccount()
							.getUserInfo().getPid());
		}

		this.importChannelList = (LinearLayout) this
				.findViewById(R.id.import_channel_list);
		this.searchLayout = (LinearLayout) this.findViewById(R.id.search_layout);
		contactChannel = (Button) this
				.findViewById(R.id.contact_channel);
		this.searchResultList = (ListView) this
				.findViewById(R.id.search_result_list);
		this.searchConfirm = (LinearLayout) this
				.findViewById(R.id.search_confirm);
		this.searchContent = (TextView) this.findViewById(R.id.search_content);
		this.searchIcon = (TextView) this.findViewById(R.id.search_icon);
		this.mSearchEditText = (EditText) this.findViewById(R.id.search_field);
		this.mSearchEditText.setHint(this.getString(R.string.search_babbleid_mobile));
		this.mSearchEditText.setOnEditorActionListener(listener);
		this.mSearchEditText.addTextChangedListener(watcher);
		// Because the field starts read-only, the first tap reaches onClick as a plain click,
		// which turns editing on and hides the import section.
		ActivityUtil.setEditable(FriendsImportChannelList.this, this.mSearchEditText, false);
		contactChannel.setOnClickListener(FriendsImportChannelList.this);
		this.searchResultList.setOnItemClickListener(FriendsImportChannelList.this);
		this.searchConfirm.setOnClickListener(FriendsImportChannelList.this);
		this.mSearchEditText.setOnClickListener(FriendsImportChannelList.this);
		this.blankview = findViewById(R.id.blankview);
		// Touching the blank area hides the keyboard for whichever view has focus, then consumes
		// the touch by returning true.
		this.blankview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				InputMethodManager inputmethodmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View focusedView = getCurrentFocus();
				if (focusedView != null && inputmethodmanager != null)
					inputmethodmanager.hideSoftInputFromWindow(focusedView
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				// The import section comes back only for an empty query, so typed text keeps the
				// search views in place.
				if (TextUtils.isEmpty(mSearchEditText.getText().toString()))
					importChannelList.setVisibility(View.VISIBLE);
				return true;
			}
		});
	}

	/**
	 * 界面转换
	 * 
	 * @param type
	 *            界面转换类型的枚举
	 */
	private void viewChangeToList(ViewType type) {
		// LINEARLAY_VISIABLE shows only the confirm row, LIST_VISIABLE shows only the result list,
		// NONE_VISIABLE hides both, and any other value leaves both views as they are.
		if (type == ViewType.LINEARLAY_VISIABLE) {
			searchResultList.setVisibility(View.GONE);
			searchConfirm.setVisibility(View.VISIBLE);
		} else if (type == ViewType.LIST_VISIABLE) {
			searchResultList.setVisibility(View.VISIBLE);
			searchConfirm.setVisibility(View.GONE);
		} else if (type == ViewType.NONE_VISIABLE) {
			searchResultList.setVisibility(View.GONE);
			searchConfirm.setVisibility(View.GONE);
		}
	}

	protected void requestSearchFriendFromServer(String content) {
		// Empty content sends no request and leaves the screen unchanged; otherwise the reply
		// arrives later in onSuccess or onError, matched by its request name.
		if (!TextUtils.isEmpty(content)) {
			Log.v(TAG, "=-=-=content: " + content);
			HttpRequestModel requestModel = UrlUtil
					.getSearchContactRequest(content);
			HttpUtil.INSTANCE.sendHttpRequest(requestModel, this, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen loses the foreground.
		ActivityUtil.hideSoftKeyboard(FriendsImportChannelList.this);
	}

	/**
	 * The left title icon leads to titleBarLeftClick, which finishes the activity; the right
	 * button is hidden, so titleBarRightClick is left empty.
	 */
	private void initActionBar() {
		getTitleBar().setBackgroundColor(
				FriendsImportChannelList.this.getResources()
						.getColor(R.color.primary_yellow));
		getTitleBar().setTitleSTR(
				this.getResources()
						.getString(R.string.add_new_friend));
		getTitleBar()
				.setLeftIcon(
						R.drawable.titlebar_return_black);
		getTitleBar().setRightBtnVisable(false);
		getTitleBar()
				.setTitleBarClickListener(
						FriendsImportChannelList.this);
		setBackGroundColor(R.color.primary_yellow);
	}

	/**
	 * 搜索失败后
	 * 
	 */
	protected void searchFailView() {
		this.openSearchFaiSDilog();
	}

	protected void noNetworkConnectionView() {
		// Shows the error inline instead of in a dialog; the next edit restores the icon and
		// colour through the watcher.
		searchContent.setText(getString(R.string.search_failed_network_error));
		searchContent.setTextColor(getResources().getColor(R.color.black54));
		searchIcon.setVisibility(View.GONE);
	}

	@Override
	public void onSuccess(HttpRequestModel requestModel, String response) {
		System.out.println("=-=-=add result: " + response);
		String requestName = requestModel.getRequestName();
		switch (requestName) {
		case "/contact/search":
			// An empty response body does nothing: no dialog and no change to the views.
			if (!TextUtils.isEmpty(response)) {
				try {
					list.clear();
					String selfId = getConversationApplication().currentAccount
							.getUserInfo().getId();
					// The reply is parsed as one ContactInfo object; any exception thrown while
					// reading the account, parsing or opening the next screen ends in the failure
					// dialog.
					ContactInfo contactInfo = JsonUtil.parseJsonObject(response, ContactInfo.class);
					if (!TextUtils.isEmpty(selfId)) {
						// A found id equal to the user's own id shows the "cannot add self" dialog
						// and opens nothing; with an empty own id this check is skipped and the
						// contact is opened directly.
						if (selfId.equals(contactInfo.getUserInfo().getId()))
							this.openAddselfDilog();
						else {
							list.add(contactInfo);
							if (!list.isEmpty()) {
								// The contact goes to ContactDetailsActivity under the "user_info"
								// key, the same key onItemClick uses.
								ActivityUtil.switchActivity(this, ContactDetailsActivity.class,
										"user_info", contactInfo);
							} else {
								this.searchFailView();
							}
						}
					} else {
						list.add(contactInfo);
						if (!list.isEmpty()) {
							ActivityUtil.switchActivity(this, ContactDetailsActivity.class,
									"user_info", contactInfo);
						} else {
							this.searchFailView();
						}
					}
				} catch (Exception e) {
					// A response that fails to parse shows the failure view.
					e.printStackTrace();
					this.searchFailView();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(HttpRequestModel requestModel, int erroCode,
			VolleyError erroMsg) {
		String requestName = requestModel.getRequestName();
		switch (requestName) {
		case "/contact/search":
			// 50001: 无网络连接
			if (erroCode == Constants.LocalErrorCode.NETWORK_ERROR)
				this.noNetworkConnectionView();
			else
				this.searchFailView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_field:
				ActivityUtil.setEditable(FriendsImportChannelList.this, this.mSearchEditText, true);
				importChannelList.setVisibility(View.GONE);
				break;
			case R.id.contact_channel:
				ActivityUtil.switchActivity(FriendsImportChannelList.this,
						ImportPhoneContactActivity.class);
				break;
			case R.id.search_confirm:
				requestSearchFriendFromServer(mSearchEditText.getText().toString());
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list, so list must be in the same order as the rows shown in
		// searchResultList.
		ContactInfo contact = list.get(position);
		String userId = contact.getUserInfo().getId();
		// When the chosen contact is the current user, its relation is set to "s" before the
		// details screen opens.
		if (userId.equals(getConversationApplication().currentAccount
				.getUserInfo().getId())) {
			contact.setRelation("s");
		}
		Intent intent = new Intent(FriendsImportChannelList.this,
				ContactDetailsActivity.class);
		intent.putExtra("user_info", contact);
		// Request code 0 is the one onActivityResult checks.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from the details screen, whatever its result code, the current query is sent
		// again if the field is not empty.
		if (requestCode == 0) {
			if (!TextUtils.isEmpty(mSearchEditText.getText().toString()))
				requestSearchFriendFromServer(mSearchEditText.getText()
						.toString());
		}
	}

	@Override
	public void titleBarLeftClick() {
		finish();
	}

	@Override
	public void titleBarRightClick() {

	}

	/**
	 * 打开添加好友搜索失败
	 */
	public void openSearchFaiSDilog() {
		// Builds the "user not found" dialog; its OK listener does nothing itself.
		CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
		builder.setTitle(R.string.this_one_user_not_existed);
		builder.setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setMessage(R.string.check_count);
		builder.create().show();
	}

	/**
	 * 打开不能添加自己为好友的提示
	 */
	public void openAddselfDilog() {
		// Same dialog pattern without a message, shown when the search finds the user's own
		// account.
		CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
		builder.setTitle(R.string.cannot_add_self);
		builder.setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the keyboard again on stop, using the window token of the view that currently has
		// focus; nothing is done when no view has focus.
		InputMethodManager inputmethodmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null && inputmethodmanager != null)
			inputmethodmanager.hideSoftInputFromWindow(focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

	}

}
