/*
 * Registration captcha step. It reuses the captcha screen of ForgetPasswordGetCaptchaActivity and
 * fills that screen's hooks with register requests. afterClickGetCaptchaButton requests a code,
 * and on success disables the button and starts the countdown. afterInput6CaptchaLetters sends the
 * typed code for checking. A passed check opens RegisterSetPasswdActivity with the country code,
 * phone number and code, then finishes. Pressing back asks for confirmation before abandoning
 * registration and returning to LoginActivity.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class RegisterGetCaptcha extends ForgetPasswordGetCaptchaActivity {
  public RegisterGetCaptcha() {
    if (Boolean.FALSE) {
      System.out.println(Hack.class);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Called after super.onCreate so that this title is the last one applied.
    initActionBar(R.string.title_activity_register);
  }

  public static void startThisActivity(Context context, String countryCode, String phone) {
    Intent intent = new Intent(context, RegisterGetCaptcha.class);
    intent.putExtra("phonenumber", phone);
    intent.putExtra("countrycode", countryCode);
    context.startActivity(intent);
  }

  public void onBackPressed() {
    // Confirmation dialog: the positive button opens LoginActivity and finishes this screen, and
    // the negative button has no listener.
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
                LoginActivity.startThisActivity(RegisterGetCaptcha.this);
                finish();
              }
            })
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
  }

  @Override
  protected void initTimerButNotMustRequestCaptcha() {
    // Disables the button and starts the countdown without sending any request, unlike
    // afterClickGetCaptchaButton.
    getIdentifyCodeButton.setClickable(false);
    startTimer();
  }

  @Override
  public void onAccountUpdate() {
    // Account updates are ignored during registration.
    return;
  }

  @Override
  protected void afterInput6CaptchaLetters() {
    sendCheckCaptchaForRegisterRequest(countryCode, phone, verificationCode);
  }

  @Override
  protected void afterClickGetCaptchaButton() {
    sendCaptchaForRegisterRequest(countryCode, phone);
  }

  protected void sendCaptchaForRegisterRequest(final String countryCode, final String phone) {
    showLoadingDialog();
    HttpRequestModel request = UrlUtil.getCheckIfRegisRequest(countryCode, phone);
    HttpUtil.INSTANCE.sendHttpRequest(
        request,
        new VolleyListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onSuccess(HttpRequestModel request, String response) {
            // On success the button stays unclickable while the countdown runs.
            dismissLoadingDialog();
            // 获取验证码成功
            getIdentifyCodeButton.setClickable(false);
            startTimer();
          }

          @Override
          public void onError(HttpRequestModel request, int statusCode, VolleyError error) {
            dismissLoadingDialog();
            setButtonClickable();
            // A network failure gets a fixed no-network message; any other error shows the Volley
            // error's own message.
            if (statusCode == Constants.LocalErrorCode.NETWORK_ERROR) {
              Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
          }
        },
        this);
  }

  /** 发送校验验证码请求 */
  protected void sendCheckCaptchaForRegisterRequest(
      final String countryCode, final String phoneNumber, final String verification_code) {
    showLoadingDialog();
    HttpRequestModel request =
        UrlUtil.getIdentifyCheckRequest(countryCode, phoneNumber, verification_code);
    HttpUtil.INSTANCE.sendHttpRequest(
        request,
        new VolleyListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onSuccess(HttpRequestModel request, String response) {
            // 验证码校验成功
            dismissLoadingDialog();
            // Forwards the verified code so that later steps can send it with the registration
            // request.
            RegisterSetPasswdActivity.startThisActivity(
                RegisterGetCaptcha.this, countryCode, phoneNumber, verificationCode);
            // Clears the typed code before this screen finishes.
            editText.setText("");
            finish();
          }

          @Override
          public void onError(HttpRequestModel request, int statusCode, VolleyError error) {
            dismissLoadingDialog();
            // A wrong code shows the inline hint and keeps the screen open for retyping; an
            // expired code, a network failure and any other error only show a toast.
            if (statusCode == Constants.NetErrorCode.IDENTIFY_INCORRECT) {
              wrongVerificationCodeView.setVisibility(View.VISIBLE);
            } else if (statusCode == Constants.NetErrorCode.IDENTIFY_EXPIRED) {
              Toast.makeText(getApplicationContext(), R.string.thisone_identify_code_expired, Toast.LENGTH_SHORT)
                  .show();
            } else if (statusCode == Constants.LocalErrorCode.NETWORK_ERROR) {
              Toast.makeText(getApplicationContext(), R.string.thisone_no_net, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
          }
        },
        this);
  }
}
