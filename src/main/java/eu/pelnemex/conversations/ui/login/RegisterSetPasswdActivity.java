/*
 * Password step of registration. It reuses the new-password layout and logic of
 * ForgetResetPasswordActivity. It reads the country code, phone number and verification code from
 * its own extras. jumpToNextActivity then forwards these with the entered password to
 * RegisterSetNameActivity instead of resetting a password.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

public class RegisterSetPasswdActivity extends ForgetResetPasswordActivity {
  /**
   * This key differs from the captcha key that RegisterSetNameActivity uses, so each screen reads
   * only its own extra.
   */
  protected static final String VERIFICATION_CODE = "VERIFICATION_CODE";

  public RegisterSetPasswdActivity() {
    if (Boolean.FALSE) {
      System.out.println(Hack.class);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgetpw_newpw);
    initActionBar(R.string.thisone_input_passwd);
    initIntent();
    initView();
    initEvent();
  }

  public static void startThisActivity(Context c, String countryCode, String phoneNumber, String verification_code) {
    Intent intent = new Intent(c, RegisterSetPasswdActivity.class);
    intent.putExtra("phonenumber", phoneNumber);
    intent.putExtra(VERIFICATION_CODE, verification_code);
    intent.putExtra("countrycode", countryCode);
    c.startActivity(intent);
  }

  @Override
  protected void initIntent() {
    Intent intent = this.getIntent();
    if (intent != null) {
      Bundle extras = intent.getExtras();
      phoneNumber = extras.getString("phonenumber");
      verification_code = extras.getString(VERIFICATION_CODE);
      // Defaults to +86 when the country code extra is absent.
      countryCode = extras.getString("countrycode", "+86");
    }
  }

  public void onAccountUpdate() {
    // Account updates are ignored while registering.
    return;
  }

  @Override
  public void onBackPressed() {
    new CustomWhiteDialog.Builder(this)
        .setTitle(R.string.thisone_cancel_register)
        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            LoginActivity.startThisActivity(RegisterSetPasswdActivity.this);
            finish();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create().show();
  }

  @Override
  protected void jumpToNextActivity() {
    // pw is the inherited password field; the code from the captcha step is passed along
    // unchanged.
    RegisterSetNameActivity.startThisActivity(this, countryCode, phoneNumber, pw, verification_code);
    finish();
  }
}
