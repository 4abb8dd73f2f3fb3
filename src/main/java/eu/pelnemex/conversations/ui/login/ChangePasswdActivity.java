/*
 * Reuses the new-password screen for the password-change path. After the inherited confirm button
 * accepts the password, the phone number, country code and password go to
 * ChangePasswdGetIdentifyCodeActivity instead of the forgot-password code screen.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dodola.rocoo.Hack;

public class ChangePasswdActivity extends ForgetResetPasswordActivity {

	public ChangePasswdActivity() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
	}
	
	@Override
	protected void jumpToNextActivity() {
		ChangePasswdGetIdentifyCodeActivity.startThisActivity(this, countryCode, phoneNumber, pw);
	}

	/**
	 * The extras use the keys that the inherited initIntent reads, so phoneNumber and countryCode
	 * are filled in when this screen opens.
	 */
	public static void startThisActivity(Context context, String countryCode, String phone_number) {
		Intent intent = new Intent(context, ChangePasswdActivity.class);
		intent.putExtra(PHONE_NUMBER, phone_number);
		intent.putExtra(COUNTRYCODE, countryCode);
		context.startActivity(intent);
	}

	@Override
	public void onAccountUpdate() {
		
	}
	
}
