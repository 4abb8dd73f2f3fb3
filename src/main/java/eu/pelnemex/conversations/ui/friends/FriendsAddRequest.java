/*
 * Screen for writing the message that goes with a friend request. A caller starts it with
 * startThisActivityForResult, passing the target ContactInfo under USER_INFO along with
 * REQUEST_CODE. init prefills the message with the i_am string plus the current username. Confirm
 * sends an add-contact request with this activity as the listener, and the reply closes the
 * screen: RESULT_OK on success, or on failure the HTTP status as result code with the error text
 * under RESULT_MESSAGE. Cancel finishes without setting a result, which Android reports as
 * RESULT_CANCELED.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.widget.ClearEditText;

public class FriendsAddRequest extends HttpActivity implements View.OnClickListener {

    private static final String TAG = FriendsAddRequest.class.getSimpleName();
    private static final String USER_INFO = "user_info";
    public static final int REQUEST_CODE = 2442;
    public static final String RESULT_MESSAGE = "AddResultMessage";
    private ContactInfo contactInfo;
    private Button cancel;
    private Button confirm;
    private ClearEditText content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_request);
        init();
    }

    protected void init() {
        // The extra is needed later on confirm, which reads the target's user id from it.
        contactInfo = (ContactInfo) getIntent().getSerializableExtra(USER_INFO);
        initActionBar();

        content = (ClearEditText) findViewById(R.id.content);

        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        content.setText( getString(R.string.i_am)+ConversationApplication.currentAccount.getUserInfo().getUsername());
        // Places the cursor after the prefilled text so the user's typing continues from there.
        content.setSelection(content.getText().length());
    }

    private void initActionBar() {

    }

    protected void friendsAddRequest(String userId, final String message) {
        HttpRequestModel model = UrlUtil.getAddContactRequest(userId, message);
        // The loading dialog shown here is dismissed in onSuccess for the /contact/add request
        // name, and in onError.
        showLoadingDialog();
        HttpUtil.INSTANCE.sendHttpRequest(model, this, this);
    }

    public static void startThisActivityForResult(Activity context, ContactInfo contactInfo) {
        Intent intent = new Intent(context, FriendsAddRequest.class);
        intent.putExtra(USER_INFO, contactInfo);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onSuccess(HttpRequestModel m, String response) {
        // Only /contact/add dismisses the loading dialog, but every success reports RESULT_OK and
        // closes the screen.
        switch (m.getRequestName()) {
            case "/contact/add":
                dismissLoadingDialog();
                break;
            default:
                break;
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onError(HttpRequestModel httpRequestModel, int statusCode, VolleyError error) {
        dismissLoadingDialog();

        Intent intent = new Intent();
        intent.putExtra(RESULT_MESSAGE, error.getMessage());
        // The HTTP status becomes the result code, so a caller can tell a failure such as 404
        // apart from RESULT_OK (-1) and read the text from RESULT_MESSAGE.
        setResult(statusCode, intent);
        finish();

        Log.e(TAG, "=-=-=error=-=-=" + error.getMessage());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground, including after
        // finish().
        ActivityUtil.hideSoftKeyboard(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel: {
                finish();
                break;
            }
            case R.id.confirm: {
                String message = content.getText().toString();
                // An empty message sends nothing and leaves the screen open.
                if (!TextUtils.isEmpty(message)) {
                    friendsAddRequest(contactInfo.getUserInfo().getId(), message);
                }
                break;
            }
        }
    }

}
