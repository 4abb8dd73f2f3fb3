/*
 * Runs the SMS verification step of a password reset. onCreate reads the phone number, country
 * code and new password from the intent, binds the views, and at once clicks the get-code button
 * to request a code. A successful request locks the button behind a 60-second countdown. Typing
 * six or more characters sends a check request, and when the server accepts the code, sendRequest
 * submits the new password. Subclasses change the ending by overriding sendRequest and
 * afterInput6CaptchaLetters. The timer is cancelled when the activity is destroyed.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

public class ForgetPasswordGetCaptchaActivity extends LoginBaseActivity {

	public ForgetPasswordGetCaptchaActivity() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	private static final String TAG = ChangePasswdGetIdentifyCodeActivity.class.getSimpleName();
	/**
	 * These intent keys are shared with startThisActivity here and in
	 * ChangePasswdGetIdentifyCodeActivity. They must stay equal to the keys used by
	 * ForgetResetPasswordActivity's screens.
	 */
	protected static final String PASSWORD = "password";
	protected static final String PHONE_NUMBER = "phonenumber";
	protected static final String COUNTRYCODE = "countrycode";
	protected String phone;
	protected String countryCode;
	protected String password;
	protected TextView phoneNumberView;
	
	protected Button getIdentifyCodeButton;
	protected EditText editText;
	
	/**
	 * Holds the field's latest text, updated on every change, and sent with both the check request
	 * and the change request.
	 */
	protected String verificationCode;
	protected TextView wrongVerificationCodeView;
	protected CountDownTimer sendTimer;
	
	/**
	 * The order matters. initIntent fills phone before initView displays it, and initEvent sets
	 * the click listener that initTimerButNotMustRequestCaptcha triggers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		setContentView(R.layout.activity_identify_code);
		initActionBar(R.string.thisone_input_verification_code);
		initIntent();
		initView();
		initEvent();
		initTimerButNotMustRequestCaptcha();
	}


	/**
	 * performClick runs the button's listener, so a code is requested as soon as the screen opens,
	 * without a tap.
	 */
	protected void initTimerButNotMustRequestCaptcha() {
		getIdentifyCodeButton.performClick();
	}


	protected void initIntent() {
		Intent startIntent = getIntent();
		if (startIntent != null) {
			Bundle bundle = startIntent.getExtras();
			phone = bundle.getString(PHONE_NUMBER);
			// If no country code extra is present, "+86" is used.
			countryCode = bundle.getString(COUNTRYCODE, "+86");
			password = bundle.getString(PASSWORD);
		}
	}


	@Override
	public void onBackPressed() {
		// After confirmation the user goes back to the login password screen with the same country
		// code and phone number, and this screen closes. Cancel has no listener and only dismisses
		// the dialog.
		new CustomWhiteDialog.Builder(this).setTitle(R.string.thisone_cancel_modify_password)
				.setPositiveButton(R.string.positive, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginPasswordActivity.startThisActivity(ForgetPasswordGetCaptchaActivity.this, countryCode, phone);
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}


	protected void initView() {
		editText = (EditText) findViewById(R.id.identify_code_edittext);
		getIdentifyCodeButton = (Button) findViewById(R.id.identify_code_button);
		phoneNumberView = (TextView) findViewById(R.id.identify_code_phonenumber);
		wrongVerificationCodeView = (TextView) findViewById(R.id.identify_code_wrongcode);
		// The wrong-code message starts hidden. It is shown only when the server rejects a code,
		// and hidden again when the input drops below six characters.
		wrongVerificationCodeView.setVisibility(View.INVISIBLE);
		if (phone != null) {
			phoneNumberView.setText(phone);
		}
	}


	protected void initEvent() {
		getIdentifyCodeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					afterClickGetCaptchaButton();
				}
		});
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change while the text has six or more characters sends another check
				// request. Shorter text only hides the wrong-code message.
				verificationCode = s + "";
				if (s.length() >= 6) {
					afterInput6CaptchaLetters();
				} else {
					wrongVerificationCodeView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops the ticks from updating the button of a destroyed activity.
		cancelTimer();
	}


	/**
	 * Overridable hook. By default it checks the typed code with the server, which leads to
	 * sendRequest on success.
	 */
	protected void afterInput6CaptchaLetters() {
		sendCheckIdentifyCodeForChangePasswordRequest(countryCode, phone, verificationCode);
	}
	
	
	public static void startThisActivity(Context context, String countryCode, String phone_number, String password) {
		Intent intent = new Intent(context, ForgetPasswordGetCaptchaActivity.class);
		intent.putExtra(PHONE_NUMBER, phone_number);
		intent.putExtra(COUNTRYCODE, countryCode);
		intent.putExtra(PASSWORD, password);
		context.startActivity(intent);
	}

	
	/**
	 * Any running countdown is cancelled first, so repeated successful requests never leave two
	 * timers updating the button.
	 */
	protected void startTimer() {
		cancelTimer();
		sendTimer = new CountDownTimer(60000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {
				timerTicker(millisUntilFinished);
			}
			
			@Override
			public void onFinish() {
				setButtonClickable();
			}
		};
		sendTimer.start();
	}


	/**
	 * The remaining time is shown in whole seconds by integer division. For example, 42500 ms left
	 * shows "(42)". The button stays unclickable and unbolded until onFinish calls
	 * setButtonClickable.
	 */
	protected void timerTicker(long millisUntilFinished) {
		getIdentifyCodeButton.setText(getString(R.string.thisone_resend_verification_code) + "(" +
				millisUntilFinished/1000 + ")");
		getIdentifyCodeButton.setTextColor(getResources().getColor(R.color.explain_text));
		getIdentifyCodeButton.getPaint().setFakeBoldText(false);
		getIdentifyCodeButton.setClickable(false);
	}


	/**
	 * Restores the resend label, bold text and primary color. It runs when the countdown ends and
	 * after a failed code request, so the user can try again.
	 */
	protected void setButtonClickable() {
		getIdentifyCodeButton.setText(R.string.thisone_resend_verification_code);
		getIdentifyCodeButton.getPaint().setFakeBoldText(true);
		getIdentifyCodeButton.setTextColor(getResources().getColor(R.color.primary_text));
		getIdentifyCodeButton.setClickable(true);
	}


	protected void cancelTimer() {
		if (sendTimer != null) {
			sendTimer.cancel();
		}
	}


	protected void afterClickGetCaptchaButton() {
		sendIdentifyCodeForChangePasswordRequest(countryCode, phone);
	}


	/**
	 * On success the button is disabled and the countdown starts. On error it is re-enabled at
	 * once, the code is logged, and only a network error shows a toast.
	 */
	protected void sendIdentifyCodeForChangePasswordRequest(String countryCode, String phone) {
		showLoadingDialog();
		HttpRequestModel request = UrlUtil.getChangePassIdentifyRequest(countryCode, phone);
		HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
					
			@Override
			public void onSuccess(HttpRequestModel request, String result) {
				dismissLoadingDialog();
				getIdentifyCodeButton.setClickable(false);
				startTimer();
			}
			
			@Override
			public void onError(HttpRequestModel request, int code, VolleyError error) {
				dismissLoadingDialog();
				setButtonClickable();
				Log.e("获取验证码", "code " + code, error);
				
				if (code == Constants.LocalErrorCode.NETWORK_ERROR) {
					Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
				}
			}
		}, this);
	}
	
	
	/**
	 * A wrong code reveals the inline message. An expired code, a network error, or any other
	 * failure shows a toast, and the last case uses the error's message.
	 */
	protected void sendCheckIdentifyCodeForChangePasswordRequest(String countryCode, String phone, String verification_code) {
		showLoadingDialog();
		HttpRequestModel request = UrlUtil.getChangePasswordIdentifyCheckRequest(countryCode, phone, verification_code);
		HttpUtil.INSTANCE.sendHttpRequest(request, new VolleyListener() {
		
			@Override
			public void onSuccess(HttpRequestModel request, String result) {
				dismissLoadingDialog();
				sendRequest();
			}
	
			@Override
			public void onError(HttpRequestModel request, int code, VolleyError error) {
				dismissLoadingDialog();
				if (code == Constants.NetErrorCode.IDENTIFY_INCORRECT) { // Wrong verify code.
					wrongVerificationCodeView.setVisibility(View.VISIBLE);
				} else if (code == Constants.NetErrorCode.IDENTIFY_EXPIRED) { // Verify code expired.
					Toast.makeText(getApplicationContext(), R.string.thisone_identify_code_expired, Toast.LENGTH_SHORT).show();
				} else if (code == Constants.LocalErrorCode.NETWORK_ERROR) {
					Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}, this);
	}


	/**
	 * Overridable step that runs after the code passes its check. By default it posts the change
	 * with this activity as the response listener.
	 */
	protected void sendRequest() {
		sendChangePasswordRequest(countryCode, phone, verificationCode, password);
	}
		
	
	private void sendChangePasswordRequest(String countryCode, String phone, String verification_code, String password) {
		showLoadingDialog();
		// UrlUtil takes the password before the code, so the arguments are reordered from this
		// method's own parameter order.
		HttpRequestModel changePassRequest = UrlUtil.getChangePassRequest(countryCode, phone, password, verification_code);
		HttpUtil.INSTANCE.sendHttpRequest(changePassRequest, this, this);
	}
	
	
}
