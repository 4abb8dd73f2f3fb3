/*
 * Shows another user's profile and offers actions that depend on the relation code stored in the
 * ContactInfo, which arrives through the launch Intent or the saved state. onCreate fills the
 * fixed profile views, then showLowerLayout picks the bottom panel and
 * initOtherViewsUnderVariousRelation sets the name line, blacklist switch and send button for that
 * code. Each action (add, accept, block, unblock, remark, delete) sends an HttpUtil request. Its
 * success callback changes contactInfo's relation or remarks, refreshes the matching views and
 * pushes the changed object to the contact manager. A loading dialog is shown before each of those
 * requests and dismissed in both callbacks.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.ValidateUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.MainActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomBottomDialog;
import eu.pelnemex.conversations.ui.widget.CustomEditTextDialog;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * Implements View.OnClickListener so that one onClick can route the buttons by view id; the
 * VolleyListener interface is implemented too, and each request passes this as the final argument
 * of sendHttpRequest.
 */
public class ContactDetailsActivity extends XmppActivity implements View.OnClickListener, VolleyListener {

	/**
	 * Extra and bundle key for the serialized ContactInfo; onCreate, startThisActivity and
	 * onSaveInstanceState all use it.
	 */
	private static final String USER_INFO = "user_info";
	/**
	 * Extra and bundle key for the flag that controls the send button and what happens after a
	 * friend is deleted.
	 */
	private static final String CANSENDMESSAGE = "canSendMessage";
	/**
	 * Holds the displayed contact for the whole screen; the request callbacks change its relation,
	 * remarks and source in place before handing it to the contact manager.
	 */
	private ContactInfo contactInfo;
	private boolean canSendMessage;
	private SimpleDraweeView headPicView;
	private TextView remarks_or_nickname_View;
	private ImageView genderView;
	private TextView idView;
	private TextView nicknameView;
	private TextView profileView;
	private LinearLayout addFriendLayout;
	private TextView addFriendButton;
	private LinearLayout waitForConfirmLayout;
	private LinearLayout admitFriendRequestLayout;
	private TextView waitForConfirmImage;
	private TextView friendVerifyMessage;
	private TextView admitFriendRequestButton;
	private RelativeLayout headpicCoverLayout;
	private RelativeLayout alreadyFriendLowerLayout;
	private CheckBox addToBlacklistSwitch;
	private TextView blacklist_hint_text;
	private TextView sendButton;
	private RelativeLayout modifyRemarkLayout;
	private TextView deleteFriendButton;
	private RelativeLayout blaklistrl;
	private View shaderUselessLayout2;
	private static final String TAG = ContactDetailsActivity.class.getSimpleName();

	@Override
	protected void refreshUiReal() {
	}

	@Override
	public void onBackendConnected() {
	}

	/**
	 * Paints the title bar and page background yellow and makes the left title icon act as Back;
	 * the right-click callback does nothing.
	 */
	private void initActionbar() {
		getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
		getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
		getTitleBar().setTitleSTR(R.string.contact_detail_actionbar_title);
		getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
			@Override
			public void titleBarLeftClick() {
				onBackPressed();
			}

			@Override
			public void titleBarRightClick() {

			}
		});
		setBackGroundColor(R.color.primary_yellow);
	}

	/**
	 * Builds the launch Intent; the ContactInfo has to be Serializable because it travels as a
	 * serializable extra.
	 */
	public static void startThisActivity(Context context, ContactInfo info, boolean canSendMessage) {
		Intent intent = new Intent(context, ContactDetailsActivity.class);
		intent.putExtra(USER_INFO, info);
		intent.putExtra(CANSENDMESSAGE, canSendMessage);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_detail);
		initActionbar();
		// On a fresh start the contact comes from the Intent, where canSendMessage defaults to
		// false if absent; after recreation it comes from the bundle that onSaveInstanceState
		// wrote, so relation or remark changes made here survive rotation.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				contactInfo = (ContactInfo) intent.getSerializableExtra(USER_INFO);
				canSendMessage = intent.getBooleanExtra(CANSENDMESSAGE, false);

				Log.e("ContactDetailsActivity", "Relations:" + contactInfo.getRelation());
			}
		} else {
			contactInfo = (ContactInfo) savedInstanceState.getSerializable(USER_INFO);
			canSendMessage = savedInstanceState.getBoolean(CANSENDMESSAGE);
		}
		// Order matters: initConstantViews finds every view that the next two calls change, so it
		// has to run first, and contactInfo has to be set by this point.
		initConstantViews();
		showLowerLayout(contactInfo.getRelation());
		initOtherViewsUnderVariousRelation();
	}

	/**
	 * Saves the current, possibly changed contactInfo under the same keys that onCreate reads
	 * back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(USER_INFO, contactInfo);
		outState.putBoolean(CANSENDMESSAGE, canSendMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fills the parts of the screen that do not depend on the relation: avatar, gender icon, id
	 * line and profile text.
	 */
	private void initConstantViews() {
		findViewByIds();
		setOnClickListeners();
		headPicView.setImageURI(contactInfo.getUserInfo().getAvatarUrl());
		// Only the exact string "male" picks the male icon; any other value, null included, shows
		// the female icon.
		if ("male".equals(contactInfo.getUserInfo().getGender()))
			genderView.setImageResource(R.drawable.contact_detail_male);
		else
			genderView.setImageResource(R.drawable.contact_detail_female);
		idView.setText(getString(R.string.contact_detail_id_label) + contactInfo.getUserInfo().getPid());
		// An empty profile is replaced by a fixed prompt text.
		if (contactInfo.getUserInfo().getProfile().isEmpty()) {
			profileView.setText("向大家介绍一下你的人设吧!");
		} else {
			profileView.setText(contactInfo.getUserInfo().getProfile());
		}
		// For a pid equal to "babble" the delete button, remark row, blacklist row, its shader
		// view and the gender icon are all hidden, so none of those actions can be reached for
		// that contact.
		if ("babble".equals(contactInfo.getUserInfo().getPid())) {
			shaderUselessLayout2.setVisibility(View.GONE);
			deleteFriendButton.setVisibility(View.GONE);
			modifyRemarkLayout.setVisibility(View.GONE);
			blaklistrl.setVisibility(View.GONE);
			genderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up every view used by the activity; it must run before any field is read, because the
	 * fields stay null until then.
	 */
	private void findViewByIds() {
		headpicCoverLayout = (RelativeLayout) findViewById(R.id.contact_detail_headpic_cover);
		headPicView = (SimpleDraweeView) findViewById(R.id.contact_detail_headpic);
		remarks_or_nickname_View = (TextView) findViewById(R.id.contact_detail_remarks_or_nickname);
		genderView = (ImageView) findViewById(R.id.contact_detail_gender);
		idView = (TextView) findViewById(R.id.contact_detail_userid);
		nicknameView = (TextView) findViewById(R.id.contact_detail_nickname);
		profileView = (TextView) findViewById(R.id.contact_detail_profile);
		addFriendLayout = (LinearLayout) findViewById(R.id.contact_detail_layout_add_friend);
		addFriendButton = (TextView) findViewById(R.id.contact_detail_add_friend);
		waitForConfirmLayout = (LinearLayout) findViewById(R.id.contact_detail_layout_wait_for_confirm);
		waitForConfirmImage = (TextView) findViewById(R.id.contact_detail_wait_for_confirm);
		admitFriendRequestLayout = (LinearLayout) findViewById(R.id.contact_detail_layout_admit_friend_request);
		friendVerifyMessage = (TextView) findViewById(R.id.contact_detail_verify_message);
		admitFriendRequestButton = (TextView) findViewById(R.id.contact_detail_admit_button);
		alreadyFriendLowerLayout = (RelativeLayout) findViewById(R.id.contact_detail_layout_alreadyfriend);
		sendButton = (TextView) findViewById(R.id.contact_detail_sendMessage);
		blacklist_hint_text = (TextView) findViewById(R.id.contact_detail_blacklist_hint);
		modifyRemarkLayout = (RelativeLayout) findViewById(R.id.contact_detail_modify_remark);
		addToBlacklistSwitch = (CheckBox) findViewById(R.id.contact_detail_switch);
		deleteFriendButton = (TextView) findViewById(R.id.contact_detail_delete_friend);
		blaklistrl = (RelativeLayout) findViewById(R.id.contact_detail_useless_layout2);
		shaderUselessLayout2 = findViewById(R.id.shader_contact_detail_useless_layout2);
	}

	/**
	 * The avatar area opens a full avatar viewer; the action buttons all go through the shared
	 * onClick below.
	 */
	private void setOnClickListeners() {
		headpicCoverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisplayImageAvatarActivity.startThisActivity(ContactDetailsActivity.this, contactInfo);
			}
		});
		addFriendButton.setOnClickListener(this);
		admitFriendRequestButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		modifyRemarkLayout.setOnClickListener(this);
		deleteFriendButton.setOnClickListener(this);
		// The blacklist checkbox is driven by touch, not by a change listener. On ACTION_DOWN the
		// current checked state decides the request: unchecked asks to confirm a block, checked
		// sends an unblock.
		addToBlacklistSwitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!addToBlacklistSwitch.isChecked())
						confirmBlock();
					else
						requestContactUnblock();
				}
				// Returning true consumes every touch event, so the checkbox never toggles by
				// itself; its state changes only when a block or unblock callback calls
				// setComponentsWhenBlacklisted or setComponentsWhenUnBlacklisted.
				return true;
			}
		});
	}

	/**
	 * Sets the name line, blacklist switch and send button for each relation code; any code not
	 * listed leaves these views unchanged.
	 */
	private void initOtherViewsUnderVariousRelation() {
		switch (contactInfo.getRelation()) {
			case "-": {
				showUserNameAndHideRemarks();
				break;
			}
			case "f": {
				setComponentsWhenUnBlacklisted();
				if (!hasRemarks(contactInfo)) {
					showUserNameAndHideRemarks();
				} else {
					showUserNameAndShowRemarks(contactInfo.getRemarks());
				}
				// The send button appears only when the activity was started with canSendMessage
				// true, whatever the relation.
				if (canSendMessage) {
					sendButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.GONE);
				}
				break;
			}
			case "b": {
				setComponentsWhenBlacklisted();
				if (!hasRemarks(contactInfo)) {
					showUserNameAndHideRemarks();
				} else {
					showUserNameAndShowRemarks(contactInfo.getRemarks());
				}
				if (canSendMessage) {
					sendButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.GONE);
				}
				break;
			}
			case "w": {
				/**
				 * 显示该用户发给我的好友验证信息
				 */
				friendVerifyMessage.setText("“" + contactInfo.getValidation() + "”");
			}
			case "r": {
				showUserNameAndHideRemarks();
				break;
			}
		}
	}

	/**
	 * Shows a single name and hides the nickname line; used when there are no remarks or the
	 * relation allows none.
	 */
	private void showUserNameAndHideRemarks() {
		nicknameView.setVisibility(View.INVISIBLE);
		// A user status of "p" shows the contact's name in the phone instead of the username;
		// getStatus() must not be null here, because equals is called on it.
		if (contactInfo.getUserInfo().getStatus().equals("p")) {
			remarks_or_nickname_View.setText(contactInfo.getNameInPhone());

		} else {
			remarks_or_nickname_View.setText(contactInfo.getUserInfo().getUsername());
		}
	}

	/**
	 * The remark becomes the main title and the real username moves to the nickname line, prefixed
	 * by its label.
	 */
	private void showUserNameAndShowRemarks(String remarks) {
		nicknameView.setVisibility(View.VISIBLE);
		remarks_or_nickname_View.setText(remarks);
		nicknameView.setText(getString(R.string.personal_center_nickname) + ": " + contactInfo.getUserInfo().getUsername());
	}

	/**
	 * Only updates the switch and the hint text; the relation code is set separately by the
	 * caller.
	 */
	private void setComponentsWhenBlacklisted() {
		addToBlacklistSwitch.setChecked(true);
		blacklist_hint_text.setVisibility(View.VISIBLE);
	}

	private void setComponentsWhenUnBlacklisted() {
		addToBlacklistSwitch.setChecked(false);
		blacklist_hint_text.setVisibility(View.GONE);
	}


	/**
	 * Fills a format string with the remark if one is set, otherwise with the username. With the
	 * remark "Bob" and a template such as "Block %s?", the result is "Block Bob?".
	 */
	private String replaceWithUsernameOrRemarks(int stringId, ContactInfo contactInfo) {
		if (hasRemarks(contactInfo))
			return String.format(getResources().getString(stringId), contactInfo.getRemarks());
		else
			return String.format(getResources().getString(stringId), contactInfo.getUserInfo().getUsername());
	}

	/**
	 * Both null and "" count as no remarks.
	 */
	private boolean hasRemarks(ContactInfo contactInfo) {
		return contactInfo.getRemarks() != null && !contactInfo.getRemarks().isEmpty();
	}

	/**
	 * Exactly one of the four bottom panels is visible for each known code: "-" add, "f" and "b"
	 * friend panel, "w" accept, "r" waiting. An unknown code leaves the layout XML defaults.
	 */
	private void showLowerLayout(String userRelation) {
		switch (userRelation) {
			case "-": {
				addFriendLayout.setVisibility(View.VISIBLE);
				admitFriendRequestLayout.setVisibility(View.GONE);
				waitForConfirmLayout.setVisibility(View.GONE);
				alreadyFriendLowerLayout.setVisibility(View.GONE);
				break;
			}
			case "f": {
				admitFriendRequestLayout.setVisibility(View.GONE);
				addFriendLayout.setVisibility(View.GONE);
				waitForConfirmLayout.setVisibility(View.GONE);
				alreadyFriendLowerLayout.setVisibility(View.VISIBLE);
				break;
			}
			case "b": {
				admitFriendRequestLayout.setVisibility(View.GONE);
				addFriendLayout.setVisibility(View.GONE);
				waitForConfirmLayout.setVisibility(View.GONE);
				alreadyFriendLowerLayout.setVisibility(View.VISIBLE);
				break;
			}
			case "w": {
				admitFriendRequestLayout.setVisibility(View.VISIBLE);
				addFriendLayout.setVisibility(View.GONE);
				waitForConfirmLayout.setVisibility(View.GONE);
				alreadyFriendLowerLayout.setVisibility(View.GONE);
				break;
			}
			case "r": {
				waitForConfirmLayout.setVisibility(View.VISIBLE);
				admitFriendRequestLayout.setVisibility(View.GONE);
				addFriendLayout.setVisibility(View.GONE);
				alreadyFriendLowerLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Shared handler for the buttons registered with this in setOnClickListeners; the avatar cover
	 * and the blacklist switch use their own listeners.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact_detail_add_friend: {
				openFriendRequestDialog();
				break;
			}
			case R.id.contact_detail_admit_button: {
				requestConfirmContactRequest(contactInfo.getUserInfo().getId());
				break;
			}
			case R.id.contact_detail_sendMessage: {
				openConversationForContact(contactInfo.getUserInfo().getJid());
				break;
			}
			case R.id.contact_detail_modify_remark: {
				modifyRemarks();
				break;
			}
			case R.id.contact_detail_delete_friend: {
				confirmDelete();
				break;
			}
		}
	}

	private void openFriendRequestDialog() {
		// Opens an editable dialog of at most 16 characters, prefilled with a greeting that holds
		// the current account's username. Sending, cancelling and dismissing all restore the
		// yellow background.
		new CustomEditTextDialog.Builder(this)
				.setTitle(String.format(getResources().getString(R.string.contact_detail_add_friend), contactInfo.getUserInfo().getUsername()))
				.setEditTextMaxLength(16)
				.setTexts(getString(R.string.i_am) + ConversationApplication.currentAccount.getUserInfo().getUsername())
				.setMultiLineEnabled(true).setTextClearBtnVisible(true)
				.setPositiveButton(R.string.send, new CustomEditTextDialog.OnNewClickListener() {
					@Override
					public void onClick(EditText ed) {
						String reqMesage = ed.getText().toString();
						sendFriendAddRequestToServer(reqMesage);
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
					@Override
					public void onClick(EditText ed) {
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.create().show();
		// The background turns white while the dialog is up; the dialog listeners turn it yellow
		// again.
		setBackGroundColor(android.R.color.white);
	}

	/**
	 * Messages that ValidateUtil rejects show a toast and send nothing, so no loading dialog is
	 * opened for them.
	 */
	protected void sendFriendAddRequestToServer(String message) {
		if (!ValidateUtil.isCurrectProfile(message)) {
			Toast.makeText(this, R.string.profile_error, Toast.LENGTH_SHORT).show();
			return;
		}
		HttpRequestModel request = UrlUtil.getAddContactRequest(contactInfo.getUserInfo().getId(), message);
		showLoadingDialog();
		// On success the relation becomes "r" and the waiting panel is shown. The contact is
		// stored in both the contact list and the new-contact list, and a conversation for its JID
		// is created before the loading dialog closes.
		HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
			@Override
			public void onSuccess(HttpRequestModel requestModel, String response) {
				showLowerLayout("r");
				contactInfo.setRelation("r");
				getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
				getConversationApplication().getContactManager().updateNewContactInfoList(contactInfo);
				createConversationForContact(contactInfo.getUserInfo().getJid());
				dismissLoadingDialog();
				Toast.makeText(ContactDetailsActivity.this, R.string.send_oking, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(HttpRequestModel e, int errorCode, VolleyError error) {
				Log.e(TAG, "=-=-=error=-=-=" + error.getMessage());
				// An already-sent request gets its own long toast; every other error gets a
				// generic failure toast.
				if (errorCode == Constants.NetErrorCode.FRIEND_REQUEST_ALREADY_SENT) {
					Toast.makeText(ContactDetailsActivity.this, R.string.friend_request_already_sent, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_add_friend_fail, Toast.LENGTH_LONG).show();
				dismissLoadingDialog();
			}
		}, this);
	}

	/**
	 * Accepting a request turns the relation into "f" and shows the friend panel. Only the bottom
	 * panel is switched here; the name line and switch set by initOtherViewsUnderVariousRelation
	 * are left as they were.
	 */
	protected void requestConfirmContactRequest(String userId) {
		showLoadingDialog();
		HttpRequestModel request = UrlUtil.getConfirmContactRequest(userId);
		HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
			@Override
			public void onSuccess(HttpRequestModel requestModel, String response) {
				showLowerLayout("f");
				contactInfo.setRelation("f");
				getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
				dismissLoadingDialog();
			}

			@Override
			public void onError(HttpRequestModel e, int errorCode, VolleyError error) {
				dismissLoadingDialog();
				// The toast shows the raw VolleyError message.
				Toast.makeText(ContactDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}, this);
	}

	/**
	 * Needs xmppConnectionService to be connected. A JID that fails to parse shows its exception
	 * message and creates nothing.
	 */
	protected void createConversationForContact(String jid) {
		try {
			xmppConnectionService.findOrCreateConversation(ConversationApplication.currentAccount, Jid.fromString(jid), false);
		} catch (InvalidJidException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds or creates the conversation for the contact's JID, then opens it through
	 * switchToConversation.
	 */
	protected void openConversationForContact(String jid) {
		Conversation conversation = null;
		try {
			conversation = xmppConnectionService.findOrCreateConversation(ConversationApplication.currentAccount, Jid.fromString(jid), false);
		} catch (InvalidJidException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		switchToConversation(conversation);
	}

	/**
	 * Remark editor with the same 16-character single-line limit and the same white-while-open
	 * background handling as the friend-request dialog; it is prefilled with the current remark.
	 */
	private void modifyRemarks() {
		new CustomEditTextDialog.Builder(this)
				.setTitle(R.string.contact_detail_modify_remark)
				.setEditTextMaxLength(16)
				.setTexts(contactInfo.getRemarks())
				.setMultiLineEnabled(false)
				.setPositiveButton(R.string.save, new CustomEditTextDialog.OnNewClickListener() {
					@Override
					public void onClick(EditText ed) {
						String remarks = ed.getText().toString();
						requestModifyRemarksFromServer(remarks);
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
					@Override
					public void onClick(EditText ed) {
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setBackGroundColor(R.color.primary_yellow);
					}
				})
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.create().show();
		setBackGroundColor(android.R.color.white);
	}

	/**
	 * Sends a request only when the new text differs from the stored remark, so saving the same
	 * text sends no request and opens no loading dialog.
	 */
	protected void requestModifyRemarksFromServer(final String remarks) {
		if (!remarks.equals(contactInfo.getRemarks())) {
			HttpRequestModel request = UrlUtil.getSetRemarksRequest(contactInfo.getUserInfo().getId(), remarks);
			showLoadingDialog();
			HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
				@Override
				public void onSuccess(HttpRequestModel requestModel, String response) {
					// Saving an empty remark clears it: the name falls back to username or phone
					// name, and "" is stored, which hasRemarks treats as none.
					if (remarks.isEmpty())
						showUserNameAndHideRemarks();
					else
						showUserNameAndShowRemarks(remarks);
					contactInfo.setRemarks(remarks);
					getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
					dismissLoadingDialog();
				}

				@Override
				public void onError(HttpRequestModel e, int errorCode, VolleyError error) {
					Log.e(TAG, "=-=-=error=-=-=" + error.getMessage());
					// A not-friend error shows a specific toast; any other error shows the generic
					// failure toast. The remark and views stay as they were.
					if (errorCode == Constants.NetErrorCode.NOT_FRIEND)
						Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_he_is_no_longer_your_friend, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ContactDetailsActivity.this, getString(R.string.contact_detail_modify_remark_failed), Toast.LENGTH_SHORT).show();
					dismissLoadingDialog();
				}
			}, this);
		}
	}

	/**
	 * CLEAR_TOP brings the main activity forward and closes the activities stacked above it in the
	 * task, this one included.
	 */
	private void backToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/*
	 * Relative with contact blocking action
	 */
	public void confirmBlock() {
		// The dialog title names the contact by remark or username; only the positive button sends
		// the block request.
		CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
		builder.setTitle(replaceWithUsernameOrRemarks(R.string.contact_detail_add_to_blacklist_message, contactInfo));
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestContactBlock();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/**
				 * 取消可以啊
				 */
			}
		});

		builder.create().show();
	}

	/**
	 * An empty id sends nothing.
	 */
	protected void requestContactBlock() {
		String id = contactInfo.getUserInfo().getId();
		if (!TextUtils.isEmpty(id)) {
			Log.v(TAG, "=-=-=block id=-=-=" + id);
			// The id is cut at its first dot, so "abc.def" is sent as "abc". A dot at index 0, as
			// in ".x", is not a cut point and the id is sent whole.
			int index = id.indexOf(".");
			String new_id = index > 0 ? id.substring(0, index) : id;
			showLoadingDialog();
			HttpRequestModel requestModel = UrlUtil.contactBlockRequest(new_id);
			HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
				@Override
				public void onSuccess(HttpRequestModel requestModel, String response) {
					dismissLoadingDialog();
					Log.i(TAG, "成功加入黑名单");
					// On success the relation becomes "b", the switch becomes checked and the hint
					// appears.
					contactInfo.setRelation("b");
					setComponentsWhenBlacklisted();
					getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
				}

				@Override
				public void onError(HttpRequestModel requestModel, int errorCode, VolleyError error) {
					dismissLoadingDialog();
					// On failure the switch is forced back to unchecked, then a toast names the
					// cause: not a friend, already blocked, or a generic failure.
					setComponentsWhenUnBlacklisted();
					if (errorCode == Constants.NetErrorCode.CANNOT_BLOCK_BECAUSE_NOT_FRIEND) {
						Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_he_is_no_longer_your_friend, Toast.LENGTH_SHORT).show();
					} else if (errorCode == Constants.NetErrorCode.ALREADY_BLOCKED) {
						Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_already_in_blacklist, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ContactDetailsActivity.this, R.string.thisone_black_user_failed, Toast.LENGTH_SHORT).show();
						Log.e("BlockFailed", String.valueOf(error.getMessage()));
					}
				}
			}, this);
		}
	}

	/**
	 * Mirror of requestContactBlock: the same empty-id check and the same dot cut, but for the
	 * unblock request.
	 */
	protected void requestContactUnblock() {
		String id = contactInfo.getUserInfo().getId();
		if (!TextUtils.isEmpty(id)) {
			Log.v(TAG, "=-=-=unblock id=-=-=" + id);
			int index = id.indexOf(".");
			String new_id = index > 0 ? id.substring(0, index) : id;
			showLoadingDialog();
			HttpRequestModel requestModel = UrlUtil.contactUnblockRequest(new_id);
			HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
				@Override
				public void onSuccess(HttpRequestModel requestModel, String response) {
					dismissLoadingDialog();
					Log.i(TAG, "成功解除黑名单");
					// On success the switch is unchecked and the relation goes back to "f".
					setComponentsWhenUnBlacklisted();
					contactInfo.setRelation("f");
					getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
				}

				@Override
				public void onError(HttpRequestModel requestModel, int errorCode, VolleyError error) {
					dismissLoadingDialog();
					// On failure the switch stays checked; the specific toasts cover not a friend
					// and not blocked yet.
					setComponentsWhenBlacklisted();
					if (errorCode == Constants.NetErrorCode.CANNOT_UNBLOCK_BECAUSE_NOT_FRIEND) {
						Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_he_is_no_longer_your_friend, Toast.LENGTH_SHORT).show();
					} else if (errorCode == Constants.NetErrorCode.NOT_BLOCKED_YET) {
						Toast.makeText(ContactDetailsActivity.this, R.string.contact_detail_not_yet_in_blacklist, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ContactDetailsActivity.this, R.string.thisone_release_black_user_failed, Toast.LENGTH_SHORT).show();
						Log.e("UnblockFailed", String.valueOf(error.getMessage()));
					}
				}
			}, this);
		}
	}

	/**
	 * Bottom-sheet confirmation; only the delete button sends the request, with the contact's full
	 * id and no dot cut.
	 */
	public void confirmDelete() {
		CustomBottomDialog.Builder builder = new CustomBottomDialog.Builder(this);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestDeleteFriendFromServer(contactInfo.getUserInfo().getId());
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/**
				 * 取消
				 */
			}
		});

		builder.create().show();
	}

	/**
	 * An empty user id does nothing.
	 */
	protected void requestDeleteFriendFromServer(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			Log.v(TAG, "=-=-=delete id=-=-=" + userId);
			HttpRequestModel request = UrlUtil.getDeleteContactRequest(userId);
			showLoadingDialog();
			HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
				@Override
				public void onSuccess(HttpRequestModel requestModel, String response) {
					dismissLoadingDialog();
					deleteFriendLocal();
				}

				@Override
				public void onError(HttpRequestModel requestModel, int errorCode, VolleyError error) {
					dismissLoadingDialog();
					// A not-friend error is handled like success, so the local record is cleared
					// even though the server call failed.
					if (errorCode == Constants.NetErrorCode.NOT_FRIEND) {
						deleteFriendLocal();
					} else {
						Log.e(TAG, "=-=-=error=-=-=" + error.getMessage());
						Toast.makeText(ContactDetailsActivity.this, getString(R.string.contact_detail_delete_friend_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}, this);
		}
	}

	/**
	 * Resets the relation to "-" and the source to "". The changed contact is pushed to the
	 * new-contact list first and then to the contact list, before the screen is closed.
	 */
	private void deleteFriendLocal() {
		contactInfo.setRelation("-");
		contactInfo.setSource("");
		getConversationApplication().getContactManager().updateNewContactInfoList(contactInfo);
		getConversationApplication().getContactManager().updateContactInfoList(contactInfo);

		// When the screen was opened with canSendMessage it simply finishes; otherwise it goes
		// back to the main activity, which also removes this one from the stack.
		if (canSendMessage)
			finish();
		else
			backToMainActivity();
	}
}
