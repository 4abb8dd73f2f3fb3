/*
 * Runs the personal-center screen for the signed-in account. It shows the user's ID, nickname,
 * gender, profile text, avatar and app version, lets the user edit nickname, gender and profile in
 * dialogs, and links to password change, update check, blacklist, terms and logout. onCreate binds
 * the views once and wires the click handlers, and onResume reloads the shown values from
 * ConversationApplication.currentAccount. Each edit runs the same way: it validates the input,
 * skips the request if the value is unchanged, shows a loading dialog and sends an HTTP request
 * through HttpUtil. On success it updates the view and the shared account object, then passes the
 * account to xmppConnectionService. On error it posts a failed UserModifyEvent on the EventBus.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.ValidateUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.ui.friends.UserDetailModifyActivity;
import eu.pelnemex.conversations.ui.friends.event.UserModifyEvent;
import eu.pelnemex.conversations.ui.login.ChangePasswdActivity;
import eu.pelnemex.conversations.ui.login.UserAgreementActivity;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomBottomDialog;
import eu.pelnemex.conversations.ui.widget.CustomEditTextDialog;
import eu.pelnemex.conversations.ui.widget.CustomWhiteListDialog;
import eu.pelnemex.conversations.utils.AppUpdateUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives clicks itself through View.OnClickListener, so one onClick switch handles every row
 * registered with "this".
 */
public class PersonalCenterActivity extends XmppActivity implements View.OnClickListener {

    private SimpleDraweeView headPicView;
    private RelativeLayout nameLayout;
    private RelativeLayout idLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout profileLayout;
    private RelativeLayout changePwLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout blackListLayout;
    private Button logout_button;

    /**
     * These four hold the value cells inside the nickname, ID, gender and profile rows, not the
     * rows themselves.
     */
    private TextView nickNameView;
    private TextView idView;
    private TextView genderView;
    private TextView profileView;
    /**
     * The clickable overlay above the avatar; setHeadPic gives it a listener that opens
     * UserDetailModifyActivity.
     */
    private RelativeLayout headpicCoverLayout;
    private TextView versiontv;

    /**
     * Order matters: the layout must be inflated before findViewById() looks up the fields, and
     * initLayoutAndButton() dereferences those fields, so it must come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        findViewById();
        initActionBar();
        initLayoutAndButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no current account the texts and avatar are left as they are, because setTexts and
        // setHeadPic dereference currentAccount without checking it; the version line is still
        // filled.
        if (ConversationApplication.currentAccount != null) {
            // Runs on every resume, so the shown values always match currentAccount when the user
            // comes back from another screen.
            setTexts();
            setHeadPic();
        }
        versiontv.setText(getVersion());
    }

    private void setTexts() {
        // Precondition: currentAccount is non-null, which onResume checks before calling this.
        idView.setText(ConversationApplication.currentAccount.getUserInfo().getPid());
        nickNameView.setText(ConversationApplication.currentAccount.getUserInfo().getUsername());
        String profile = ConversationApplication.currentAccount.getUserInfo().getProfile();
        profileView.setText(profileAdapter(profile));
        String gender = ConversationApplication.currentAccount.getUserInfo().getGender();
        genderView.setText(genderStringToLocaleString(gender));
    }

    /**
     * Returns the placeholder hint for a null or empty profile and the text unchanged otherwise;
     * for example "" gives the hint, "hello" gives "hello".
     */
    private String profileAdapter(String profile) {
        if (profile == null || profile.isEmpty())
            return  getResources().getString(R.string.personal_center_empty_hint);
        else
            return profile;
    }

    /**
     * Returns a string resource ID, not text, and setText(int) resolves it. Only the exact
     * lowercase values "male" and "female" match; null, "Male" or any other value maps to the
     * empty-field hint.
     */
    private int genderStringToLocaleString(String gender) {
        return "male".equals(gender) ? R.string.male : "female".equals(gender)
                ? R.string.female : R.string.personal_center_empty_hint;
    }

    /**
     * Used after a successful gender change, where the choice is a boolean: true maps to male,
     * false to female.
     */
    private int genderToLocaleString(boolean gender){
        return gender ? R.string.male : R.string.female;
    }

    private void setHeadPic() {
        try {
            // Set again on each resume; the new listener replaces the one set before.
            headpicCoverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.switchActivity(PersonalCenterActivity.this, UserDetailModifyActivity.class);
                }
            });
            // Fresco's SimpleDraweeView loads the avatar URL asynchronously; any exception while
            // reading the account or URL is caught below.
            headPicView.setImageURI(ConversationApplication.currentAccount.getUserInfo().getAvatarUrl());
        } catch (Exception e) {
            // On failure the error is logged and the avatar is reset with an empty URI, so the
            // screen keeps working.
            Log.e("AVATAR", "setHeadPic failed",e);
            headPicView.setImageURI("");
        }
    }

    private void initActionBar() {
        // The title bar uses the same yellow as the page background set at the end of this method;
        // dialogs later switch the background to white and back.
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setTitleSTR(R.string.title_activity_personalcenter);
        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            @Override
            public void titleBarLeftClick() {
                // The left icon acts as a back button; the right click is given no action.
                PersonalCenterActivity.this.onBackPressed();
            }

            @Override
            public void titleBarRightClick() {

            }
        });
        setBackGroundColor(R.color.primary_yellow);
    }

    /**
     * This no-argument method shadows nothing; the calls inside resolve to
     * Activity.findViewById(int). Each row layout has its own personal_center_value child, so
     * searching inside a row finds that row's value cell.
     */
    private void findViewById(){
        headPicView = (SimpleDraweeView) findViewById(R.id.headpic);
        nameLayout = (RelativeLayout) findViewById(R.id.nickname);
        idLayout = (RelativeLayout) findViewById(R.id.userid);
        genderLayout = (RelativeLayout) findViewById(R.id.gender);
        profileLayout = (RelativeLayout) findViewById(R.id.profile);
        changePwLayout = (RelativeLayout) findViewById(R.id.change_password);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.check_update);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_cache);
        blackListLayout = (RelativeLayout) findViewById(R.id.black_list);
        logout_button = (Button) findViewById(R.id.logout_button);

        nickNameView = (TextView) nameLayout.findViewById(R.id.personal_center_value);
        idView = (TextView) idLayout.findViewById(R.id.personal_center_value);
        genderView = (TextView) genderLayout.findViewById(R.id.personal_center_value);
        profileView = (TextView) profileLayout.findViewById(R.id.personal_center_value);
        headpicCoverLayout = (RelativeLayout) findViewById(R.id.headpic_cover);

        versiontv = (TextView) findViewById(R.id.versiontv);
        // The terms link is the only view registered here rather than in initLayoutAndButton;
        // onClick handles it by its ID.
        findViewById(R.id.termstv).setOnClickListener(this);
    }

    /**
     * Every row reuses one layout with a personal_center_key label, so the labels are filled in
     * here from string resources.
     */
    private void initLayoutAndButton(){
        ((TextView)nameLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_nickname);
        ((TextView)idLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_id);
        ((TextView)genderLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_gender);
        ((TextView)profileLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_profile);
        ((TextView)changePwLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_change_pass);
        ((TextView)checkUpdateLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_check_update);
        ((TextView)clearCacheLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_clear_cache);
        ((TextView)blackListLayout.findViewById(R.id.personal_center_key)).setText(R.string.personal_center_blacklist);

        // The ID row gets no listener, so tapping it does nothing.
        nameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        changePwLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        blackListLayout.setOnClickListener(this);
        logout_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID, which for the rows is the row layout's ID, not the
        // ID of a child view.
        switch (v.getId()) {
            case R.id.nickname:
                openNickNameDialog();
                break;
            case R.id.gender:
                openGenderDialog();
                break;
            case R.id.profile:
                openProfileDialog();
                break;
            case R.id.change_password:
                // Passes the account's country and mobile to the password screen; this needs a
                // non-null currentAccount.
                ChangePasswdActivity.startThisActivity(this, ConversationApplication.currentAccount.getUserInfo().getCountry(),
                        ConversationApplication.currentAccount.getUserInfo().getMobile());
                break;
            case R.id.check_update:
                AppUpdateUtils.update(this, true);
                break;
            case R.id.black_list:
                BlacklistActivity.startThisActivity(this);
                break;
            case R.id.logout_button:
                confirmLogout();
                break;
            case R.id.termstv:
                UserAgreementActivity.startThisActivity(this);
                break;
        }
    }

    private void requireFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /*
     * nickname dialog
     */
    private void openNickNameDialog(){
        // The nickname field is single-line and limited to 16 characters, and it opens with the
        // current username already filled in.
        new CustomEditTextDialog.Builder(this)
                .setTitle(R.string.personal_center_nickname_modify)
                .setEditTextMaxLength(16)
                .setMultiLineEnabled(false)
                .setTexts(ConversationApplication.currentAccount.getUserInfo().getUsername())
                .setPositiveButton(R.string.save, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {
                        // The raw text goes to setNickName, which checks for empty or invalid
                        // input, so the dialog itself does no validation.
                        String nickName = editText.getText().toString();
                        setNickName(nickName);
                        setBackGroundColor(R.color.primary_yellow);
                    }})
                .setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText view) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .create().show();
        // Runs right after show(), so the background turns white while the dialog is open; the
        // save, cancel and dismiss callbacks each set it back to yellow.
        setBackGroundColor(android.R.color.white);
    }


    private void setNickName(final String nickName) {
        // Checks run in order: empty input gets its own long toast before the format check from
        // ValidateUtil.isCurrectNickname.
        if (nickName.isEmpty()) {
            Toast.makeText(this, R.string.nickname_empty, Toast.LENGTH_LONG).show();
        } else if (!ValidateUtil.isCurrectNickname(nickName)) {
            Toast.makeText(this, R.string.nickname_error, Toast.LENGTH_SHORT).show();
        } else {
            // If the nickname equals the current one, no request is sent and no message appears.
            if (!ConversationApplication.currentAccount.userInfo.getUsername().equals(nickName)) {
                HttpRequestModel model = UrlUtil.getSetUserNameUrlRequest(nickName);
                // The loading dialog is dismissed first in both callbacks, so it closes on success
                // and on failure alike.
                super.showLoadingDialog();
                HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
                    @Override
                    public void onSuccess(HttpRequestModel model, String response) {
                        dismissLoadingDialog();
                        // Updates the label first, then the shared account object, then hands the
                        // updated account to xmppConnectionService.
                        nickNameView.setText(nickName);
                        ConversationApplication.currentAccount.getUserInfo().setUsername(nickName);
                        xmppConnectionService.updateAccount(ConversationApplication.currentAccount);
                    }

                    @Override
                    public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                        dismissLoadingDialog();
                        // On failure nothing local changes; the event carries false and the
                        // USER_NAME type, and onUserModifyResult passes failed events on to the
                        // superclass.
                        UserModifyEvent modifyEvent = new UserModifyEvent(false, UserModifyEvent.Type.USER_NAME);
                        EventBus.getDefault().post(modifyEvent);
                    }
                }, this);
            }
        }
    }

    /*
    * gender dialog
    * */
    private void openGenderDialog(){
        CustomWhiteListDialog.Builder builder = new CustomWhiteListDialog.Builder(this);
        // The index order matters: 0 is male and 1 is female, and the click handler below relies
        // on it.
        String[] choices = new String[]{getString(R.string.male), getString(R.string.female)};
        builder.setSingleChoiceItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choiceIndice) {
                if (choiceIndice == 0)
                    setGender(true);
                else
                    setGender(false);
                // The dialog closes right after any choice; setGender decides whether a request is
                // needed.
                dialogInterface.dismiss();
            }
        }).setCancelable(true).setCanceledOnTouchOutside(true).create().show();
    }

    private void setGender(final boolean genderMale) {
        // A request is sent unless the stored gender already equals the choice. For example,
        // stored "male" with genderMale true skips it, stored "female" with genderMale true sends
        // it, and a null or unknown stored gender always sends it.
        if (!("male".equals(ConversationApplication.currentAccount.userInfo.getGender()) && genderMale)
                && !("female".equals(ConversationApplication.currentAccount.userInfo.getGender()) && !genderMale)) {
            HttpRequestModel model = UrlUtil.getSetGenderRequest(genderMale);
            super.showLoadingDialog();
            HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
                @Override
                public void onSuccess(HttpRequestModel model, String response) {
                    dismissLoadingDialog();
                    genderView.setText(genderToLocaleString(genderMale));
                    // Stores the same lowercase strings that genderStringToLocaleString matches,
                    // so the label stays right on the next resume.
                    ConversationApplication.currentAccount.getUserInfo().setGender(genderMale
                            ? "male" : "female");
                    xmppConnectionService.updateAccount(ConversationApplication.currentAccount);
                }

                @Override
                public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                    dismissLoadingDialog();
                    UserModifyEvent modifyEvent = new UserModifyEvent(false, UserModifyEvent.Type.GENDER);
                    EventBus.getDefault().post(modifyEvent);
                }
            }, this);
        }
    }

    /*
     * profile dialog
     * */
    private void openProfileDialog(){
        // Unlike the nickname dialog, the profile field is multi-line, allows 45 characters and
        // hides the clear button; it opens with the current profile filled in.
        new CustomEditTextDialog.Builder(this)
                .setTitle(R.string.personal_center_profile_modify)
                .setEditTextMaxLength(45)
                .setMultiLineEnabled(true)
                .setTexts(ConversationApplication.currentAccount.getUserInfo().getProfile())
                .setTextClearBtnVisible(false)
                .setPositiveButton(R.string.save, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText editText) {
                        String profile = editText.getText().toString();
                        setProfile(profile);
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setNegativeButton(R.string.cancel, new CustomEditTextDialog.OnNewClickListener() {
                    @Override
                    public void onClick(EditText view) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        setBackGroundColor(R.color.primary_yellow);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .create().show();
        // Switches the background to white while the dialog is open; each dialog callback restores
        // the yellow.
        setBackGroundColor(android.R.color.white);
    }

    private void setProfile(final String profile) {
        // An unchanged profile sends nothing. A stored null never equals the typed text, so the
        // check then falls through to validation.
        if (!profile.equals(ConversationApplication.currentAccount.userInfo.getProfile())) {
            if (!ValidateUtil.isCurrectProfile(profile)) {
                Toast.makeText(PersonalCenterActivity.this, R.string.profile_error, Toast.LENGTH_SHORT).show();
            } else {
                HttpRequestModel model = UrlUtil.getSetProfileRequest(profile);
                super.showLoadingDialog();
                HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
                    @Override
                    public void onSuccess(HttpRequestModel model, String response) {
                        dismissLoadingDialog();
                        // Goes through profileAdapter so that an accepted empty profile shows the
                        // hint rather than a blank cell.
                        profileView.setText(profileAdapter(profile));
                        ConversationApplication.currentAccount.getUserInfo().setProfile(profile);
                        xmppConnectionService.updateAccount(ConversationApplication.currentAccount);
                    }

                    @Override
                    public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                        dismissLoadingDialog();
                        UserModifyEvent modifyEvent = new UserModifyEvent(false, UserModifyEvent.Type.PROFILE);
                        EventBus.getDefault().post(modifyEvent);
                    }
                }, this);
            }
        }
    }

    /**
     * Checks run in order and the first failure shows its toast. For example, old "abc123" and new
     * and confirm both "abc12" pass the empty, match and differs-from-old checks, then fail at
     * length 5 < 6 as too short.
     */
    private void changePass(String oldPassword, String newPassword, String confirmPassword) {
        if (newPassword.isEmpty() || confirmPassword.isEmpty() || oldPassword.isEmpty()) {
            Toast.makeText(PersonalCenterActivity.this, R.string.password_should_not_be_empty, Toast.LENGTH_LONG).show();
        } else if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(PersonalCenterActivity.this, R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
        } else if (newPassword.equals(oldPassword)) {
            Toast.makeText(PersonalCenterActivity.this, R.string.newpassword_should_not_equals_oldpassword, Toast.LENGTH_LONG).show();
        } else if (newPassword.length() < 6 || confirmPassword.length() < 6) {
            Toast.makeText(PersonalCenterActivity.this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
        }
        else{
            HttpRequestModel model = UrlUtil.getChangePassAfterLoginedRequest(oldPassword, newPassword);
            HttpUtil.INSTANCE.sendHttpRequest(model, new VolleyListener() {
                @Override
                public void onSuccess(HttpRequestModel model, String response) {
                    // After a successful change the user is logged out through the inherited
                    // logout(true).
                    Toast.makeText(PersonalCenterActivity.this, R.string.personal_center_password_change_successful, Toast.LENGTH_SHORT).show();
                    logout(true);
                }

                // Only the incorrect-password code gets its own message; every other error code,
                // network failures included, shows the generic change-password error.
                @Override
                public void onError(HttpRequestModel model, int errorCode, VolleyError error) {
                    // 10009: the old password was rejected
                    if (errorCode == Constants.NetErrorCode.PASSWORD_INCORRECT)
                        Toast.makeText(PersonalCenterActivity.this, R.string.old_password_incorrect, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(PersonalCenterActivity.this, R.string.change_password_error, Toast.LENGTH_SHORT).show();
                }
            }, this);
        }
    }

    /**
     * Logging out needs confirmation in a bottom dialog; it can be cancelled with the button, the
     * back key or a tap outside.
     */
    public void confirmLogout(){
        CustomBottomDialog.Builder builder = new CustomBottomDialog.Builder(this);
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the inherited logout with the same true argument used after a password
                // change.
                logout(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCanceledOnTouchOutside(true).setCancelable(true);
        builder.create().show();
    }

    @Override
    public void onUserModifyResult(UserModifyEvent event) {
        // Successful events are ignored here, since this class's own success paths update the
        // views directly and post no event; failures go to the superclass handler.
        if (!event.isSucceed()){
            super.onUserModifyResult(event);
        }
    }

    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {

    }

    /**
     * Builds the version line as the app name, a space and the package's versionName, for example
     * "<app name> 2.3".
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = null;
            // Flags 0 asks for the basic PackageInfo, which is enough to read versionName for this
            // app's own package.
            pinfo = pm.getPackageInfo(this.getPackageName(), 0);
            String versionname = pinfo.versionName;
            version = getString(R.string.app_name) + " " + versionname;
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }
}
