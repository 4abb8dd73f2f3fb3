/*
 * Finishes a password change by SMS code. The inherited code screen requests the code, checks it
 * once six characters are typed, and then calls sendRequest, which this class overrides to post
 * the new password with its own result handling. On success the token from the response replaces
 * the stored account password, both locally and in the application, and the user goes back to
 * PersonalCenterActivity. The back button asks for confirmation and then leaves the same way.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.model.own.LoginInfo;
import eu.pelnemex.conversations.ui.PersonalCenterActivity;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

public class ChangePasswdGetIdentifyCodeActivity extends ForgetPasswordGetCaptchaActivity {

	public ChangePasswdGetIdentifyCodeActivity() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		initActionBar(R.string.thisone_input_verification_code);
	}


	/**
	 * The keys come from ForgetPasswordGetCaptchaActivity, so the inherited initIntent picks up
	 * all three values, including the password entered on the previous screen.
	 */
	public static void startThisActivity(Context context, String countryCode, String phone_number, String password) {
		Intent intent = new Intent(context, ChangePasswdGetIdentifyCodeActivity.class);
		intent.putExtra(PHONE_NUMBER, phone_number);
		intent.putExtra(PASSWORD, password);
		intent.putExtra(COUNTRYCODE, countryCode);
		context.startActivity(intent);
	}

	@Override
	public void onAccountUpdate() {
		
	}
	
	/**
	 * Replaces the parent's back handling: after confirmation the user returns to the personal
	 * center instead of the login password screen. Cancel has no listener and only closes the
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		new CustomWhiteDialog.Builder(this).setTitle(R.string.thisone_cancel_modify_password)
				.setPositiveButton(R.string.positive, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switchBackToPersonalCenterActivity();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	/**
	 * Called by the inherited code check once the server accepts the code, so the change request
	 * is sent only after the code has been verified.
	 */
	@Override
	protected void sendRequest() {
		sendChangePasswordRequest(countryCode, phone, password, verificationCode);
	}
	
	private void sendChangePasswordRequest(String countryCode, String phone, String password, String verification_code) {
		// The loading dialog is dismissed in both callbacks, so it never outlives the request.
		showLoadingDialog();
		HttpRequestModel request = UrlUtil.getChangePassRequest(countryCode, phone, password, verification_code);
		HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
			
			@Override
			public void onSuccess(HttpRequestModel request, String result) {
				dismissLoadingDialog();
				Toast.makeText(getApplicationContext(), R.string.personal_center_password_change_successful, Toast.LENGTH_SHORT).show();
				
				// ReLoginSilently
				LoginInfo loginInfo = JsonUtil.parseLoginInfo(result);
				// The response is parsed as login info. Its user id and token are used to update
				// the stored credentials before leaving the screen.
				reLoginSilently(loginInfo.getUserInfo().getId(), loginInfo.getToken());
				
				switchBackToPersonalCenterActivity();
			}
			
			@Override
			public void onError(HttpRequestModel request, int code, VolleyError error) {
				dismissLoadingDialog();
				// A network failure shows only the no-network toast and returns, so the generic
				// change-error toast is not shown as well.
				if (code == Constants.LocalErrorCode.NETWORK_ERROR) {
					Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
					return;
				}
				
				Toast.makeText(getApplicationContext(), R.string.change_password_error, Toast.LENGTH_SHORT).show();
			}
		}, this);
	}
	
	/**
	 * Stores the new token as the current account's password, saves it through the database
	 * backend, and then hands the id and token to the application.
	 */
	private void reLoginSilently(String id, String token) {
		Account userAccount = ConversationApplication.currentAccount;
		userAccount.setPassword(token);
		xmppConnectionService.databaseBackend.updateAccount(userAccount);
		ConversationApplication.currentAccount = userAccount;
		((ConversationApplication)getApplication()).saveLoginUIDAndToken(id, token);
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP removes the activities above an existing PersonalCenterActivity
	 * and reuses that instance rather than creating a new one. finish() then closes this screen
	 * even if it is not cleared.
	 */
	private void switchBackToPersonalCenterActivity() {
		Intent backToPersonalCenterIntent = new Intent(this, PersonalCenterActivity.class);
		backToPersonalCenterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backToPersonalCenterIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(backToPersonalCenterIntent);
		finish();
	}
	

}
