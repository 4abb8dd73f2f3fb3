/*
 * Last registration step. It receives the country code, phone number, password and verification
 * code from startThisActivity, asks for a nickname and sends the registration request. The confirm
 * button trims the nickname and checks it with ValidateUtil. An invalid nickname shows a dialog; a
 * valid one shows a loading dialog and sends the request with this activity as its listener.
 * Pressing back asks for confirmation before dropping the registration and returning to
 * LoginActivity.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.ValidateUtil;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

/** 设置昵称并发送注册请求 */
public class RegisterSetNameActivity extends LoginBaseActivity {
  private static final String TAG = RegisterSetNameActivity.class.getSimpleName();
  private static final String PHONE_NUMBER = "phonenumber";
  /**
   * Extra keys shared by startThisActivity and initIntent; this captcha key differs from the key
   * RegisterSetPasswdActivity uses for its own code extra.
   */
  private static final String VERIFICATION_CODE = "captcha";
  private static final String COUNTRYCODE = "countrycode";
  private static final String PASSWORD = "password";

  private String phone;
  private String passwd;
  private String verification_code;
  private String countryCode;

  private EditText etNickName;
  private Button confirmButton;

  private String nickname;

  public RegisterSetNameActivity() {
    if (Boolean.FALSE) {
      System.out.println(Hack.class);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_nickname);
    initActionBar(R.string.thisone_input_nickname);
    // initView must run before initEvent, because initEvent attaches listeners to the views that
    // initView looks up; initIntent only fills the string fields.
    initView();
    initIntent();
    initEvent();
  }

  private void initIntent() {
    Intent intent = this.getIntent();
    if (intent != null) {
      // No defaults are given here, so a missing extra leaves its field null.
      Bundle extras = intent.getExtras();
      phone = extras.getString(PHONE_NUMBER);
      passwd = extras.getString(PASSWORD);
      countryCode = extras.getString(COUNTRYCODE);
      verification_code = extras.getString(VERIFICATION_CODE);
    }
  }

  public void onBackPressed() {
    new CustomWhiteDialog.Builder(this)
        .setTitle(R.string.thisone_cancel_register)
        .setPositiveButton(
            R.string.positive,
            new DialogInterface.OnClickListener() {
              {
                if (Boolean.FALSE) {
                  System.out.println(Hack.class);
                }
              }

              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                LoginActivity.startThisActivity(RegisterSetNameActivity.this);
                // Opens the login screen and closes this one, discarding the values gathered so
                // far.
                finish();
              }
            })
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
  }

  public static void startThisActivity(
      Context c,
      String countryCode,
      String phoneNumber,
      String password,
      String verification_code) {
    Intent intent = new Intent(c, RegisterSetNameActivity.class);
    intent.putExtra(COUNTRYCODE, countryCode);
    intent.putExtra(PHONE_NUMBER, phoneNumber);
    intent.putExtra(PASSWORD, password);
    intent.putExtra(VERIFICATION_CODE, verification_code);
    c.startActivity(intent);
  }

  private void initView() {
    etNickName = (EditText) findViewById(R.id.register_setnickname_edittext);
    confirmButton = (Button) findViewById(R.id.register_setnickname_button);
  }

  private void initEvent() {
    etNickName.addTextChangedListener(new TextWatcher_white2yellow(confirmButton));
    confirmButton.setOnClickListener(
        new View.OnClickListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onClick(View v) {
            // Trimmed before validation and before sending, so leading or trailing spaces never
            // reach the request.
            nickname = etNickName.getText().toString().trim();
            if (!ValidateUtil.isCurrectNickname(nickname)) {
              new CustomWhiteDialog.Builder(RegisterSetNameActivity.this)
                  .setTitle(R.string.thisone_nickname_wrong)
                  .setPositiveButton(R.string.positive, null)
                  .create()
                  .show();
            } else {
              // Every value except the nickname comes from the intent extras read in initIntent.
              sendRegisterRequest(countryCode, phone, passwd, nickname, verification_code);
            }
          }
        });
  }

  private void sendRegisterRequest(
      String countryCode,
      String phoneNumber,
      String password,
      String nickname,
      String verification_code) {
    showLoadingDialog();
    HttpRequestModel request = UrlUtil.getRegisterRequest(countryCode, phoneNumber, password, nickname, verification_code);
    HttpUtil.INSTANCE.sendHttpRequest(request, this, this);
  }
}
