/*
 * Runs the home screen: a ViewPager of conversation fragments under a custom title bar whose
 * centre view shows the current account's connection state. Once the XMPP service is bound,
 * onBackendConnected either sends the user to login or restores the current account. It then
 * replays any postponed activity result, fills the shared conversationList and opens a
 * conversation requested by a push intent. Service callbacks and a self-rescheduling handler both
 * go through refreshUi, which ends in refreshUiReal. A one-time contacts-permission dialog starts
 * from the title-bar-loaded callback.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.karumi.dexter.PermissionToken;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.ImageUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.StorageUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Blockable;
import eu.pelnemex.conversations.entities.ContactMessage;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.error.TokenError;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.ConversationFragmentPagerAdapter;
import eu.pelnemex.conversations.ui.fragment.ConversationListFragment;
import eu.pelnemex.conversations.ui.friends.FriendsListActivity;
import eu.pelnemex.conversations.ui.friends.ImportPhoneContactActivity;
import eu.pelnemex.conversations.ui.friends.enumeration.SelfState;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;
import eu.pelnemex.conversations.ui.friends.widget.BarPopWindow;
import eu.pelnemex.conversations.ui.login.LoginActivity;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.view.MainTitleCenterView;
import eu.pelnemex.conversations.ui.widget.PermissionDialog;
import eu.pelnemex.conversations.utils.AppUpdateUtils;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.OnUpdateBlocklist;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every service callback implemented here (account, conversation, roster and blocklist updates)
 * only calls refreshUi, so all UI updates share the one refreshUiReal path; the title bar's left
 * and right buttons open the personal center and friends list.
 */
public class MainActivity extends XmppActivity
        implements XmppConnectionService.OnAccountUpdate,
		XmppConnectionService.OnConversationUpdate,
		XmppConnectionService.OnRosterUpdate,
		XmppConnectionService.OnShowErrorToast, CustomTitleBarView.BtnClickListener, OnUpdateBlocklist {
	private static final String CONTACT_PERMISSION = Manifest.permission.READ_CONTACTS;
	/**
	 * Passed as the button index to PermissionDialog.setBtnBackground, paired with the single
	 * button added through setButton1.
	 */
	private static final int CONTACT_PERMISSION_INDEX = 1;

	private TextView tittleLeft;
	private TextView tittleMiddle;
	private TextView tittleRight;
	private MainTitleCenterView mainTitleCenterView;
	private BarPopWindow barPopWindow;
	private static final String TAG = "MainActivity";
	private ViewPager mViewPager;
	/**
	 * Filled in place by populateWithOrderedConversations, emptied on every onResume, and searched
	 * by openConversation, so its contents are only as fresh as the last updateConversationList
	 * call.
	 */
	public List<Conversation> conversationList = new ArrayList<>();
	private Pair<Integer, Intent> mPostponedActivityResult;

	public ConversationFragmentPagerAdapter mSectionsPagerAdapter;
	private PermissionDialog permissionDialog;
	/**
	 * Set in onPause; onResume clears it only when WRITE_EXTERNAL_STORAGE is granted. While it is
	 * true the refresh loop stops at its next tick.
	 */
	private boolean mActivityPaused = false;
	/**
	 * compareAndSet in onBackendConnected lets the login redirect happen at most once per start;
	 * onStart resets it.
	 */
	private AtomicBoolean mRedirected = new AtomicBoolean(false);
	private static final int MSG_REFRESH = 0;
	private boolean isTouching = false;
	private boolean startTokenError = false;
	private static final int DELAY_TIME = 3000;
	/**
	 * Self-rescheduling refresh loop: each MSG_REFRESH refreshes and queues the next one
	 * DELAY_TIME (3000 ms) later, removing any pending copy first so at most one is queued. If the
	 * activity is paused or being touched, nothing is re-queued and the chain ends until onResume
	 * or setTouching(false) sends a new message.
	 */
	private Handler refreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH) {
				if (!mActivityPaused && !isTouching) {
					MainActivity.this.refreshUi();
					refreshHandler.removeMessages(MSG_REFRESH);
					refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, DELAY_TIME);
				}
			}
			return false;
		}
	});
	// 检查权限
	private boolean hasCheckedPermission = false;
	private ConversationListFragment conversationListFragment;
	/**
	 * Delegates to the pager adapter; the result can be null, which updateConversationList checks
	 * before use.
	 */
	private ConversationListFragment getConversationListFragment(){
		return mSectionsPagerAdapter.getConversationListFragment() ;
	}

	public void contactPermissionCheck() {
		// The dialog is built and shown only when READ_CONTACTS is not yet granted; its button
		// starts in the not-granted style.
		boolean hasPermission = PermissionUtils.checkPermission(this, CONTACT_PERMISSION);
		if (!hasPermission) {
			permissionDialog = new PermissionDialog.Builder(this)
					.setTitle(R.string.contact_permission_rational_title)
					.setButton1(R.string.contact_permission_tip, CONTACT_PERMISSION)
					.setCanceledOnTouchOutside(false)
					.create();
			permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, hasPermission);
			permissionDialog.show();
		}
	}

	public void showGotoPermissionSettingsDialog() {
		PermissionUtils.permissionGotoSettingsDialog(this, CONTACT_PERMISSION);
	}

	@Override
	public void showPermissionGranted(String permission) {
		// A grant for the contacts permission turns the button to the granted style and closes the
		// dialog; grants for other permissions are ignored.
		if (CONTACT_PERMISSION.equals(permission)) {
			if (permissionDialog != null) {
				permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, true);
				permissionDialog.dismiss();
			}
		}
	}

	@Override
	public void showPermissionDenied(String permission, boolean canceled) {
		if (CONTACT_PERMISSION.equals(permission)) {
			if (permissionDialog != null) {
				permissionDialog.setBtnBackground(CONTACT_PERMISSION_INDEX, false);
			}
		}
		// A canceled request closes the dialog and points the user to the system settings instead,
		// since asking again from here would not be answered.
		if (canceled) {
			permissionDialog.dismiss();
			showGotoPermissionSettingsDialog();
		}
	}

	@Override
	public void showPermissionRationale(PermissionToken token) {
		// No explanation screen is shown; the request continues straight away.
		token.continuePermissionRequest();
	}

	private TitleBarActivity.TitleBarListener mTitleBarLoadListener = new TitleBarActivity.TitleBarListener() {
		@Override
		public void titleBarLoaded() {
			if (!hasCheckedPermission) {
				hasCheckedPermission = true;
				// The stored per-permission flag is cleared right after the dialog is shown, so
				// this prompt appears only on the first launch that reaches it, not on every
				// start.
				if (PreferenceUtils.getNeedCheckPermission(getApplicationContext(), CONTACT_PERMISSION)) {
					contactPermissionCheck();

					PreferenceUtils.setNeedCheckPermission(getApplicationContext(), CONTACT_PERMISSION, false);
				}
			}
		}
	};

	private View.OnClickListener tittleBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Routes by view id: left opens PersonalCenterActivity, right opens
			// FriendsListActivity, the same targets as titleBarLeftClick and titleBarRightClick.
			if (view.getId() == R.id.tittle_left) {
				ActivityUtil.switchActivity(MainActivity.this, PersonalCenterActivity.class);
			} else if (view.getId() == R.id.tittle_right) {
				ActivityUtil.switchActivity(MainActivity.this, FriendsListActivity.class);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager_conversation);

		// init must run before the title-bar listener is set, because the listener's dialog and
		// the connection-state view both depend on the title bar built in initActionBar.
		init();
		hasCheckedPermission = false;

		setTitleBarListener(mTitleBarLoadListener);
	}

	@SuppressLint("WrongConstant")
	public void openConversation(String conversationUUID) {
		Conversation selectedConversation = null;
		// The scan has no break, so if two entries share a UUID the last one wins; if none
		// matches, nothing happens.
		for (Conversation con : conversationList
				 ) {
			if (con.getUuid().equals(conversationUUID)) {
				selectedConversation = con;
			}
		}
		if (selectedConversation != null)
			switchToConversation(selectedConversation);
	}


	private void init() {
		// The title bar is configured before the adapter and pager are created.
		initActionBar();
		mSectionsPagerAdapter = new ConversationFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	private void initActionBar() {
		mainTitleCenterView = new MainTitleCenterView(this);
		setCustomCeterView(mainTitleCenterView);

		getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
		getTitleBar().setLeftIcon(R.drawable.account_detail);
		getTitleBar().setRightIcon(R.drawable.user_more);
		getTitleBar().setTitleBarClickListener(this);
		setBackGroundColor(R.color.primary_yellow);
		// The initial badge comes from the application's current account, or OFFLINE when none is
		// set.
		if (getConversationApplication().getCurrentAccount() != null) {
			setConnectState(getConversationApplication().getCurrentAccount().getStatus());
		} else {
			setConnectState(Account.State.OFFLINE);
		}

		// An intent started with LOGIN_STATE true is treated at once as a token error with code 0.
		startTokenError = getIntent().getBooleanExtra("LOGIN_STATE", false);
		if (startTokenError) {
			onTokenError(new TokenError(0));
		}
		getTitleBar().hideLeftText();
	}

	// 1 = online, 0 = connecting, -1 = offline
	private void setConnectState(Account.State state) {
		// Returns early when the centre view has not been created yet, so a state change that
		// arrives before initActionBar does nothing.
		if (null == mainTitleCenterView) {
			return;
		}

		// ONLINE and CONNECTING map one to one; DISABLED, OFFLINE and NO_INTERNET all show
		// DISCONNECT; any other state is shown as CONNECTING.
		switch (state) {
			case ONLINE:
				mainTitleCenterView.setConnectState(MainTitleCenterView.ONLINE);
				break;
			case CONNECTING:
				mainTitleCenterView.setConnectState(MainTitleCenterView.CONNECTING);
				break;
			case DISABLED:
			case OFFLINE:
			case NO_INTERNET:
				mainTitleCenterView.setConnectState(MainTitleCenterView.DISCONNECT);
				break;
			default:
				mainTitleCenterView.setConnectState(MainTitleCenterView.CONNECTING);
				break;
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Allows a fresh redirect on every start; if the service is already bound, the backend
		// work is redone here, because the bind callback will not run again.
		mRedirected.set(false);
		if (xmppConnectionServiceBound) {
			this.onBackendConnected();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.mActivityPaused = true;
		if (xmppConnectionServiceBound) {
			// Turned off while paused so the notification service knows this screen is no longer
			// visible.
			xmppConnectionService.getNotificationService().setIsInForeground(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptied on resume and refilled by the refresh started below, so openConversation sees
		// only conversations loaded after this resume.
		conversationList.clear();
		// Runs before the service may be bound; in that case the push is left on the intent for
		// onBackendConnected.
		afterReceiveUmengPush();
		if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			int theme = findTheme();
			boolean usingEnterKey = usingEnterKey();
			// A change of theme or of the enter-key setting since creation rebuilds the activity
			// so the new values apply.
			if (this.mTheme != theme || usingEnterKey != mUsingEnterKey) {
				recreate();
			}
			this.mActivityPaused = false;
			if (xmppConnectionServiceBound) {
				xmppConnectionService.getNotificationService().setIsInForeground(true);
			}
		}
		Log.e("onResume", "=-=-=conversationList onResume=-=-=" + conversationList.size());

		StorageUtil.INSTANCE.checkAndClearStorage(this);
		if (!StorageUtil.INSTANCE.isStorageEnough()) {
			showNotEnoughDialog();
		}

		// A positive add-contact unread count shows the red-dot icon; zero restores the plain
		// icon.
		if (Integer.valueOf(getConversationApplication().getAddContactUnreadCount()) > 0) {
			getTitleBar().setRightIcon(R.drawable.user_more_redpoint);
		} else {
			getTitleBar().setRightIcon(R.drawable.user_more);
		}

		// Starts the refresh loop at once instead of waiting DELAY_TIME.
		refreshHandler.sendEmptyMessage(MSG_REFRESH);

		AppUpdateUtils.update(this, false);
	}

	public void setTouching(boolean value) {
		isTouching = value;
		// Any pending refresh is dropped first; releasing the touch restarts the loop at once, so
		// the list does not redraw during a gesture.
		refreshHandler.removeMessages(MSG_REFRESH);
		if (!isTouching) {
			refreshHandler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// DOWN and MOVE mark a gesture in progress; every other action, such as UP or CANCEL, ends
		// it and resumes refreshing.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				setTouching(true);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				setTouching(true);
				break;
			}
			default: {
				setTouching(false);
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e("onNewIntent", "true");
		super.onNewIntent(intent);
		// Replaces the stored intent so the next afterReceiveUmengPush on resume reads the new
		// extras.
		setIntent(intent);
	}

	@SuppressLint("ApplySharedPref")
	private void setNeverAskForBatteryOptimizationsAgain() {
		// commit writes synchronously, so the flag is on disk when this returns.
		getPreferences().edit().putBoolean("show_battery_optimization", false).commit();
	}

	private boolean isFriendConversation(Conversation conversation) {
		// True only when a contact with the same user id exists and is not blocked; the
		// conversation's contact info is filled in lazily, and any exception during the scan gives
		// false.
		boolean isFriend = false;
		try {
			for (ContactInfo info : getConversationApplication().getContactManager().getContactInfoList()) {
				if (conversation.getContactInfo() == null) {
					conversation.initContactInfo();
				}
				if (info.getUserInfo().getId().equals(conversation.getContactInfo().getUserInfo().getId())) {
					if (!info.isBlocked()) {
						isFriend = true;
						break;
					}
				}
			}
		} catch (Exception e) {

		}
		return isFriend;
	}

	// handle a notification click and go to the specific conversation
	private void afterReceiveUmengPush() {
		// Acts only when the "umengpush" extra is true. A non-empty jid opens that conversation
		// for the current account, and an empty jid starts the activity class passed in
		// "targetClass".
		Intent intent = this.getIntent();
		if (intent != null) {
			Class targetActivityClass = (Class) intent.getSerializableExtra("targetClass");
			String jid = intent.getStringExtra("jid");
			if (intent.getBooleanExtra("umengpush", false)) {
				if (!jid.equals("")) {
					if (this.xmppConnectionServiceBound) {
						try {
							Conversation conversation = this.xmppConnectionService.findOrCreateConversation(
									ConversationApplication.currentAccount,
									Jid.fromString(jid),
									false);
							switchToConversation(conversation);
						} catch (InvalidJidException i) {
							i.printStackTrace();
						}
					} else {
						// Kept for onBackendConnected, which handles it once the service is bound.
						return;
					}
				} else {
					startActivity(new Intent(this, targetActivityClass));
				}

				// The push is consumed even if the conversation could not be opened (a bad jid);
				// getIntent then returns null, which the check above covers.
				this.setIntent(null);
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (barPopWindow != null) {
			barPopWindow.dismiss();
		}
	}

	@Override
	public void onBackendConnected() {
		// Marks this screen as in the foreground as soon as the service is bound, matching what
		// onResume does.
		this.xmppConnectionService.getNotificationService().setIsInForeground(true);
		if (this.mPendingConferenceInvite != null) {
			// A pending conference invite is run once and then dropped, whether or not execute
			// reports success; the toast appears only on success.
			if (this.mPendingConferenceInvite.execute(this)) {
				mToast = Toast.makeText(this, R.string.creating_conference, Toast.LENGTH_LONG);
				mToast.show();
			}
			this.mPendingConferenceInvite = null;
		}

		Log.e("MainActivity", "accounts size " + xmppConnectionService.getAccounts().size());


		// && binds tighter than ||, so this reads as (bound and no accounts) or self state
		// ACTIVE_EXIT.
		if (xmppConnectionServiceBound && xmppConnectionService.getAccounts().size() == 0
				|| PreferenceUtils.readAccountSetting(this).getSelfState().getId()
				== SelfState.ACTIVE_EXIT.getId()) {

			// if there is no account or self state is ACTIVE_EXIT, re login (only once)
			if (mRedirected.compareAndSet(false, true) && !LoginActivity.started) {
				Log.e("MainActivity", "re login because of this");
				// LoginActivity.started keeps a second login screen from being opened when one is
				// already running.
				LoginActivity.startThisActivity(this);
				finish();
			}
		} else {
			// With no current account, the service's account whose user id equals lastUserId
			// becomes current; an empty lastUserId skips the search.
			if (ConversationApplication.currentAccount == null) {
				List<Account> accountList = xmppConnectionService.getAccounts();
				if (accountList != null && !((ConversationApplication) getApplication()).lastUserId.equals("")) {
					for (int accountIndex = 0; accountIndex < accountList.size(); accountIndex++) {
						if (accountList.get(accountIndex).getUserInfo().getId().
								equals(((ConversationApplication) getApplication()).lastUserId)) {
							ConversationApplication.currentAccount = accountList.get(accountIndex);
							break;
						}
					}
				}
				xmppConnectionService.updateAccount(ConversationApplication.currentAccount);

			} else if (ConversationApplication.currentAccount.getStatus() != Account.State.CONNECTING
					&& ConversationApplication.currentAccount.getStatus() != Account.State.ONLINE) {
				// An account that is neither connecting nor online is replaced by the service's
				// instance for the same JID before being passed to updateAccount.
				ConversationApplication.currentAccount = xmppConnectionService.findAccountByJid(ConversationApplication.currentAccount.getJid());
				xmppConnectionService.updateAccount(ConversationApplication.currentAccount);
			}
		}

		if (this.mPostponedActivityResult != null) {
			// A result saved while the service was unbound is replayed now, always as RESULT_OK.
			this.onActivityResult(mPostponedActivityResult.first, Activity.RESULT_OK, mPostponedActivityResult.second);
		}

		updateConversationList(true);
		// A push that came before the service was bound is handled now, before the intent is
		// replaced so its extras are not handled again by afterReceiveUmengPush on the next resume.
		afterReceiveUmengPush();
		// Replacing the intent with an empty one keeps the push extras from being handled again.
		this.setIntent(new Intent());
	}

	@Override
	protected void unregisterListeners() {
		super.unregisterListeners();
		// Clears the open conversation so notifications are not suppressed for a conversation this
		// screen no longer shows.
		xmppConnectionService.getNotificationService().setOpenConversation(null);
	}

	@SuppressLint("NewApi")
	private static List<Uri> extractUriFromIntent(Intent intent) {
		return ImageUtil.extractUriFromIntent(intent);
	}

	public void updateConversationList(boolean flag) {
		try {
			// Skipped while the re-login dialog is showing or no account is current; otherwise the
			// list is refilled in order and the fragment redraws. Any exception is logged and
			// leads to a new backend connection.
			if (!reLoginDialog.isShowing()) {
				if (ConversationApplication.currentAccount != null) {
					xmppConnectionService.populateWithOrderedConversations(conversationList);
					if (getConversationListFragment() != null) {
						getConversationListFragment().refreshUI();
					}
				}
			}
		} catch (Exception e) {
			Log.e("MainActivity", "update conversation list failed", e);
			connectToBackend();
		}

	}

	public void runIntent(PendingIntent pi, int requestCode) {
		try {
			// The result comes back through onActivityResult with requestCode; a failure to send
			// is ignored.
			this.startIntentSenderForResult(pi.getIntentSender(),
					requestCode, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException ignored) {
		}
	}

	public boolean useSendButtonToIndicateStatus() {
		// Defaults: send-button status and received indicators are off unless set; green
		// background is on.
		return getPreferences().getBoolean("send_button_status", false);
	}

	public boolean indicateReceived() {
		return getPreferences().getBoolean("indicate_received", false);
	}

	public boolean useGreenBackground() {
		return getPreferences().getBoolean("use_green_background", true);
	}

	@Override
	protected void refreshUiReal() {
		updateConversationList(false);

		if (ConversationApplication.currentAccount != null) {
			setConnectState(ConversationApplication.currentAccount.getStatus());
		} else {
			setConnectState(Account.State.OFFLINE);
		}
		Log.e("MainActivity", "refreshUiReal");

	}

	@Override
	public void onAccountUpdate() {
		refreshUi();
	}

	@Override
	public void onConversationUpdate() {
		refreshUi();
	}

	@Override
	public void onRosterUpdate() {
		refreshUi();
	}

	@Override
	public void OnUpdateBlocklist(final OnUpdateBlocklist.Status status) {

		refreshUi();
	}

	public void unblockConversation(final Blockable conversation) {
		xmppConnectionService.sendUnblockRequest(conversation);
	}

	public boolean enterIsSend() {
		return getPreferences().getBoolean("enter_is_send", false);
	}

	@Override
	public void onShowErrorToast(final int resId) {
		// Posted to the UI thread because the service may report the error from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String onOobMessageReceived(eu.pelnemex.conversations.entities.Message message) {
		// Only "add_contact" triggers a reaction (a toast and a menu refresh); "confirm_contact"
		// and other types are just returned.
		String oobType = super.onOobMessageReceived(message);
		if (oobType.equals("add_contact")) {
			newFriendRequest(message.getOobElement());
		} else if (oobType.equals("confirm_contact")) {

		}
		return oobType;
	}

	private void newFriendRequest(Element messageElement) {
		Toast.makeText(this, "您有新的好友请求", Toast.LENGTH_SHORT).show();

		invalidateOptionsMenu();
	}

	//获取联系人列表
	protected void requestContactInfoListFromServer() {
		// The reply is handled in onSuccess under the request name "/contact/list".
		HttpRequestModel request = UrlUtil.getListContactRequest();
		HttpUtil.INSTANCE.sendHttpRequest(request, this, this);
	}

	@Override
	public void onSuccess(HttpRequestModel requestModel, String result) {
		super.onSuccess(requestModel, result);
		// Only "/contact/list" is handled; if its JSON cannot be parsed, the failure goes to
		// onError as JSON_ERROR with a new VolleyError.
		switch (requestModel.getRequestName()) {
			default:
				break;

			case "/contact/list": {
				try {
					getConversationApplication().getContactManager().resetContactInfoList(JsonUtil.parseJsonArray(result, ContactInfo.class));
				} catch (Exception e) {
					VolleyError volleyError = new VolleyError("parse json failed");
					onError(requestModel, Constants.LocalErrorCode.JSON_ERROR, volleyError);
				}
				break;
			}
		}
	}

	@Override
	public void onError(HttpRequestModel requestModel, int errorCode, VolleyError error) {
		super.onError(requestModel, errorCode, error);


	}

	public void moveToPage(int page) {
		// Avoids calling setCurrentItem when the pager is already on that page.
		if (page != mViewPager.getCurrentItem()) {
			mViewPager.setCurrentItem(page);
		}
	}

	@Override
	public void titleBarLeftClick() {
		ActivityUtil.switchActivity(this, PersonalCenterActivity.class);
	}

	@Override
	public void titleBarRightClick() {
		ActivityUtil.switchActivity(this, FriendsListActivity.class);
	}


	boolean isExit = false;
	/**
	 * Any message delivered to this handler resets isExit to false.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and handed to appExit, so the default back handling
		// never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		((ConversationApplication) getApplication()).appExit(this);
	}

	@Override
	public void onContactMessageReceived(ContactMessage contactMessage) {
		super.onContactMessageReceived(contactMessage);
		// Only switches to the red-dot icon; clearing it is left to onResume.
		if (Integer.valueOf(getConversationApplication().getAddContactUnreadCount()) > 0) {
			getTitleBar().setRightIcon(R.drawable.user_more_redpoint);
		}
	}

	public void onClickView(View v) {
		// The clicked view is ignored; any caller opens the phone-contact import screen.
		ActivityUtil.switchActivity(this, ImportPhoneContactActivity.class);
	}
}
