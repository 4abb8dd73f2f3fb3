/*
 * Collects a new password for a phone number whose country code and number arrive as intent
 * extras. The confirm button trims the entered text and checks it with ValidateUtil; if it fails,
 * a dialog explains the password rule and the screen stays. If it passes, jumpToNextActivity
 * forwards the country code, phone number and password to the code screen. Subclasses override
 * that method to send the data elsewhere.
 */
package eu.pelnemex.conversations.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ValidateUtil;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

public class ForgetResetPasswordActivity extends LoginBaseActivity {

	/**
	 * Boolean.FALSE unboxes to false, so the print never runs. The block only keeps a reference to
	 * the Hack class in the constructor.
	 */
	public ForgetResetPasswordActivity() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	protected static final String TAG = ChangePasswdActivity.class.getSimpleName();
	protected Button confirmButton;
	protected String pw;
	protected static final String PHONE_NUMBER = "phonenumber";
	protected static final String COUNTRYCODE = "countrycode";
	protected String phoneNumber;
	protected String countryCode;
	protected String verification_code;
	protected EditText passwordEditText;
	protected TextView phoneNumberView;
	/**
	 * The dialog in the click listener uses this field as its context, so it must be set in
	 * onCreate before the user can press confirm.
	 */
	protected Activity thisActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		setContentView(R.layout.activity_forgetpw_newpw);
		initActionBar(R.string.thisone_input_new_passwd);
		// initIntent must run before initView, which shows phoneNumber. initEvent needs the views
		// that initView looks up.
		initIntent();
		initView();
		initEvent();
		thisActivity = this;
	}

	protected void initView() {
		phoneNumberView = (TextView) findViewById(R.id.forgetpw_newpw_phonenumber);
		passwordEditText = (EditText) findViewById(R.id.forgetpw_newpw_edittext);
		confirmButton = (Button) findViewById(R.id.forgetpw_newpw_button);
		if (phoneNumber != null) {
			phoneNumberView.setText(phoneNumber);
		}
	}

	protected void initIntent() {
		Intent startIntent = getIntent();
		if (startIntent != null) {
			Bundle bundle = startIntent.getExtras();
			phoneNumber = bundle.getString(PHONE_NUMBER);
			// If no country code extra is present, "+86" is used.
			countryCode = bundle.getString(COUNTRYCODE, "+86");
		}
	}

	protected void initEvent() {
		passwordEditText.addTextChangedListener(new TextWatcher_white2yellow(confirmButton));
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The password is trimmed before validation, so leading and trailing spaces are
				// neither checked nor forwarded.
				pw = passwordEditText.getText().toString().trim();
				if (!ValidateUtil.isCurrectPassword(pw)) {
					new CustomWhiteDialog.Builder(thisActivity).setTitle(R.string.thisone_password_rule_toast)
							.setPositiveButton(R.string.positive, null).create().show();
					return;
				}
				jumpToNextActivity();
			}
		});
	}

	public static void startThisActivity(Context context, String countryCode, String phone_number) {
		Intent intent = new Intent(context, ForgetResetPasswordActivity.class);
		intent.putExtra(PHONE_NUMBER, phone_number);
		intent.putExtra(COUNTRYCODE, countryCode);
		context.startActivity(intent);
	}
	
	/**
	 * Overridable hook that runs only after validation passes. It forwards the password as an
	 * extra to the code screen, which sends it after the code has been verified.
	 */
	protected void jumpToNextActivity() {
		ForgetPasswordGetCaptchaActivity.startThisActivity(this, countryCode, phoneNumber, pw);
	}
		
}
