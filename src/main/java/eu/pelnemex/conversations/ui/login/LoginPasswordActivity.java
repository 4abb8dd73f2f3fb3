/*
 * Second login step. It takes the country code and phone number handed over by startThisActivity,
 * reads a password and sends a login request. The confirm button and the keyboard's Done action
 * both call login, which rejects an empty password with a toast. Otherwise login shows a loading
 * dialog and sends the request with this activity as its listener. The forgot-password link passes
 * the same country code and phone number on to ForgetResetPasswordActivity.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;

public class LoginPasswordActivity extends LoginBaseActivity
    implements View.OnClickListener, TextView.OnEditorActionListener {
  private static final String TAG = "LoginPasswordActivity";
  /**
   * Extra keys shared by startThisActivity and initIntent; they must stay equal for the values to
   * arrive.
   */
  private static final String PHONE_NUMBER = "phonenumber";
  private static final String COUNTRYCODE = "countrycode";
  protected EditText passwordEditText;
  protected Button confirmButton;
  private TextView forgetPasswordView;

  private String phoneNumber;
  private String countryCode;

  public LoginPasswordActivity() {
    if (Boolean.FALSE) {
      System.out.println(Hack.class);
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_pw);
    initActionBar(R.string.title_activity_login_pw);
    initIntent();
    initView();
    initEvent();
  }

  private void initIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      Bundle extras = intent.getExtras();
      phoneNumber = extras.getString(PHONE_NUMBER);
      // Falls back to +86 when no country code extra was put in.
      countryCode = extras.getString(COUNTRYCODE, "+86");
    }
  }

  protected void initView() {
    passwordEditText = (EditText) findViewById(R.id.login_pw_edittext);
    confirmButton = (Button) findViewById(R.id.login_pw_button);
    forgetPasswordView = (TextView) findViewById(R.id.login_pw_forgetpw);
  }

  protected void initEvent() {
    confirmButton.setOnClickListener(this);
    passwordEditText.addTextChangedListener(new TextWatcher_white2yellow(confirmButton));
    passwordEditText.setOnEditorActionListener(this);
    forgetPasswordView.setOnClickListener(this);
  }

  public static void startThisActivity(Context context, String countrycode, String phoneNumber) {
    Intent intent = new Intent(context, LoginPasswordActivity.class);
    intent.putExtra(PHONE_NUMBER, phoneNumber);
    intent.putExtra(COUNTRYCODE, countrycode);
    context.startActivity(intent);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_pw_forgetpw:
        ForgetResetPasswordActivity.startThisActivity(this, countryCode, phoneNumber);
        break;
      case R.id.login_pw_button:
        login();
        break;
    }
  }

  private void login() {
    String pw = passwordEditText.getText().toString();
    // Only an empty string is rejected; a password made only of spaces is still sent.
    if (pw.isEmpty()) {
      Toast.makeText(getApplicationContext(), R.string.thisone_passwd_can_not_be_blank, Toast.LENGTH_SHORT).show();
    } else {
      sendLoginRequest(countryCode, phoneNumber, pw);
    }
  }

  public void onAccountUpdate() {
    // Delegates to the base handler only when the password field holds non-blank text, so an
    // update with an empty field is ignored.
    if (!passwordEditText.getText().toString().trim().equals("")) {
      super.onAccountUpdate();
    }
  }

  private void sendLoginRequest(final String countryCode, final String phone, final String pw) {
    showLoadingDialog();
    HttpRequestModel request = UrlUtil.getLoginRequest(countryCode, phone, pw);
    HttpUtil.INSTANCE.sendHttpRequest(request, this, this);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only the Done action is consumed; returning false for any other action leaves it to the
    // default handling.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      ActivityUtil.hideSoftKeyboard(this);
      login();
      return true;
    }
    return false;
  }
}
