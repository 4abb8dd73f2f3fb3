/*
 * First login screen: it takes a country code and phone number, asks the server whether that
 * number is registered, then opens either the password screen or the captcha-based registration
 * screen. onCreate builds the title bar, then the views, then the listeners, in that order because
 * initEvent uses the views that initView finds. The zone code shown in zoneCodeView decides both
 * the input length limit and the rule that enables the next button. The check request is sent only
 * after READ_PHONE_STATE has been checked or requested, and countryCode and phone are stored first
 * so that the permission callback can reuse them.
 */
package eu.pelnemex.conversations.ui.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.ValidateUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;
import eu.pelnemex.conversations.utils.DeviceUtils;

public class LoginActivity extends LoginBaseActivity implements TextView.OnEditorActionListener {
    /**
     * Static, so it is shared by all instances. It is true from startThisActivity until this
     * activity's onStop.
     */
    public static boolean started = false;


    private static final String TAG = "LoginPasswordActivity";

    protected String countryCode;
    protected String phone;
    protected Button nextButton;
    protected TextView zoneCodeView;
    protected TextView userAgreeMent;
    protected EditText phoneNumberEditText;


    /**
     * Launches the login screen from any Context. NEW_TASK lets a non-activity context start it,
     * and CLEAR_TASK removes the activities already in the target task, so the login screen ends
     * up alone in it.
     */
    public static void startThisActivity(Context context) {
        started = true;
        Log.e("SourceOfLoginActivity", context.getClass().getSimpleName());
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(notificationIntent);
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, and then the application's appExit is called with
        // this activity, so going back from this screen does not return to an earlier screen.
        super.onBackPressed();
        ((ConversationApplication) getApplication()).appExit(this);
    }

    /**
     * Left empty, so account state changes do not run the base class's redirects to the main or
     * account screens while a number is still being entered.
     */
    @Override
    public void onAccountUpdate() {

    }


    /**
     * Overloads, and does not override, the base initActionBar(int). No return icon is set and the
     * left text is hidden. The left click goes to onBackPressed, which on this screen calls
     * appExit.
     */
    private void initActionBar() {
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));

        getTitleBar().setTitleSTR(R.string.title_activity_phone_login);

        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            @Override
            public void titleBarRightClick() {
            }

            @Override
            public void titleBarLeftClick() {
                onBackPressed();
            }
        });

        setBackGroundColor(R.color.primary_yellow);

        getTitleBar().hideLeftText();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LoginActivity", "created");

        setContentView(R.layout.activity_login_phonenumber);

        initActionBar();
        initView();
        initEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("LoginActivity", "resumed");

    }

    protected void initView() {
        phoneNumberEditText = (EditText) findViewById(R.id.login_edittext);
        nextButton = (Button) findViewById(R.id.login_button);
        zoneCodeView = (TextView) findViewById(R.id.login_zonecode);
        userAgreeMent = (TextView) findViewById(R.id.login_user_agreement);

        // The default limit of 11 characters matches the +86 default. onActivityResult switches it
        // to 20 for any other zone.
        phoneNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on the result code, not the request code, so any child activity that
        // returns LoginCountryActivity.RESULTCODE with a "countrycode" extra updates the zone. For
        // example, "+86" restores the 11-character limit and "+1" sets 20.
        switch (resultCode) {
            case LoginCountryActivity.RESULTCODE:

                zoneCodeView.setText(data.getStringExtra("countrycode"));
                if (zoneCodeView.getText().toString().equals("+86")) {
                    phoneNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                } else {
                    phoneNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                }
                break;
            default:
                break;

        }

    }

    protected void initEvent() {

        // For +86 the number must pass ValidateUtil.isLegalMobile, or a dialog is shown and
        // nothing is sent. Other zones skip the local check, and the server may answer with
        // MOBILE_ILEAGAL, which is handled in sendCheckIfRegisRequest.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String zoneCodeStr = zoneCodeView.getText().toString();
                if (zoneCodeStr.equals("+86") && !ValidateUtil.isLegalMobile(phoneNumberEditText.getText().toString())) {
                    new CustomWhiteDialog.Builder(LoginActivity.this).setTitle(R.string.invalid_phonenumber).setPositiveButton(R.string.positive, null).create().show();
                } else {
                    // Stored before the permission check because, when the permission dialog is
                    // shown, the request is sent later from onRequestPermissionsResult using these
                    // fields.
                    countryCode = zoneCodeStr;
                    phone = phoneNumberEditText.getText().toString();
                    if (!PermissionUtils.checkPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        PermissionUtils.requestPermission(LoginActivity.this, PermissionUtils.REQUEST_CODE_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
                    } else {
                        sendCheckIfRegisRequest();
                    }
                }
            }
        });

        zoneCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 17631 is only a request code. onActivityResult reads the answer by its result
                // code.
                startActivityForResult(new Intent(LoginActivity.this, LoginCountryActivity.class), 17631);
            }
        });

        // Must come after setOnClickListener, because setting a click listener makes a view
        // clickable again. The button stays disabled until the text watcher sees an acceptable
        // length.
        nextButton.setClickable(false);

        userAgreeMent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAgreementActivity.startThisActivity(LoginActivity.this);
            }
        });

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rule uses the zone code at the moment of typing. For +86 the text must be
                // exactly 11 characters: with 10 digits the button stays disabled, and the 11th
                // enables it. For other zones any non-empty text enables it. Enabled uses
                // primary_text and fake bold, and disabled uses explain_text at normal weight.
                if (zoneCodeView.getText().toString().equals("+86")) {
                    if (s.length() == 11) {
                        nextButton.setClickable(true);
                        nextButton.setTextColor(getResources().getColor(R.color.primary_text));
                        nextButton.getPaint().setFakeBoldText(true);
                    } else {
                        nextButton.setClickable(false);
                        nextButton.setTextColor(getResources().getColor(R.color.explain_text));
                        nextButton.getPaint().setFakeBoldText(false);
                    }
                } else {
                    if (s.length() > 0) {
                        nextButton.setClickable(true);
                        nextButton.setTextColor(getResources().getColor(R.color.primary_text));
                        nextButton.getPaint().setFakeBoldText(true);
                    } else {
                        nextButton.setClickable(false);
                        nextButton.setTextColor(getResources().getColor(R.color.explain_text));
                        nextButton.getPaint().setFakeBoldText(false);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the Done action is consumed, after hiding the keyboard. Returning false for any
        // other action lets the default editor handling run.
        if (i == EditorInfo.IME_ACTION_DONE) {
            ActivityUtil.hideSoftKeyboard(this);
            return true;
        }
        return false;
    }

    /**
     * The loading dialog shown here is dismissed by both callbacks before they navigate or show a
     * toast. The device type and id are initialised before the request model is built.
     */
    private void sendCheckIfRegisRequest() {
        showLoadingDialog();
        DeviceUtils.initDeviceTypeAndId(this);
        HttpRequestModel model = UrlUtil.getCheckIfRegisRequest(countryCode,phone);
        HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
            @Override
            public void onSuccess(HttpRequestModel model, String result) {
                dismissLoadingDialog();
                // The response body is compared with the literal string "true". A registered
                // number goes to password login, and any other body, including "false", goes to
                // registration.
                if (result.equals("true")) {
                    LoginPasswordActivity.startThisActivity(LoginActivity.this, countryCode, phone);
                } else {
                    RegisterGetCaptcha.startThisActivity(LoginActivity.this, countryCode, phone);
                }
            }

            @Override
            public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                dismissLoadingDialog();
                // Errors are handled here rather than in the base onError. An illegal mobile and a
                // local network failure each get their own message, and every other code gets the
                // generic login error.
                if (errorCode == Constants.NetErrorCode.MOBILE_ILEAGAL) {
                    Toast.makeText(LoginActivity.this, R.string.invalid_phonenumber, Toast.LENGTH_SHORT).show();
                } else if (errorCode == Constants.LocalErrorCode.NETWORK_ERROR) {
                    Toast.makeText(LoginActivity.this, R.string.thisone_no_net, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static launch flag once this screen is no longer visible.
        started = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the phone-state request code the registration check is sent with the stored
        // countryCode and phone. Other request codes are ignored.
        switch (requestCode) {
            case PermissionUtils.REQUEST_CODE_PHONE_STATE:
                sendCheckIfRegisRequest();
                break;

        }
    }
}
