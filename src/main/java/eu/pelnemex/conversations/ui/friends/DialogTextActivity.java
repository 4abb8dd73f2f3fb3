/*
 * Dialog-styled screen for changing the signed-in user's username. onCreate fills the text field
 * with the current name. The positive button and the keyboard's Done action both run
 * positiveEvent, while the negative button just closes the screen. positiveEvent sends the new
 * name to the server and writes it into the shared ConversationApplication.currentAccount, then
 * finishes. The request's own listener later either pushes the account to the XMPP service or
 * restores the last login account, and in both cases it posts a UserModifyEvent on EventBus
 * carrying the outcome.
 */
package eu.pelnemex.conversations.ui.friends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.event.UserModifyEvent;

import org.greenrobot.eventbus.EventBus;

public class DialogTextActivity extends XmppActivity implements View.OnClickListener , TextView.OnEditorActionListener{
    protected TextView negtitive;
    protected TextView positive;
    protected EditText editText;
    private static final String TAG = "DialogTextActivity";
    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_dialog);
        editText=(EditText)findViewById(R.id.dialog_edit_text);
        negtitive=(TextView)findViewById(R.id.dialog_button_negative);
        positive=(TextView)findViewById(R.id.dialog_button_positive);
        negtitive.setOnClickListener(this);
        positive.setOnClickListener(this);
        editText.setOnEditorActionListener(this);
        // Because the field starts with the stored name, positiveEvent skips the request when the
        // user confirms without editing.
        editText.setText(ConversationApplication.currentAccount.getUserInfo().getUsername());
    }

    @Override
    public void onSuccess(HttpRequestModel m, String response) {

    }

    @Override
    public void onError(HttpRequestModel httpRequestModel, int statusCode, VolleyError error) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is consumed. Returning false for any other action lets the EditText apply its
        // default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            positiveEvent();
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        switch ((v.getId())){
            case R.id.dialog_button_negative:
                negativeEvent();
                break;
            case R.id.dialog_button_positive:
                positiveEvent();
                default:
                    break;
        }
    }
    /**
     * An empty field, or a name equal to the current one, sends nothing, and the screen still
     * closes. Example: current name "bob" and field "bob" means no request, just finish().
     */
    public  void  positiveEvent(){
        Log.e(TAG,"positive");
        final String getedit=editText.getText().toString();
        if((!getedit.equals(""))&&(!getedit.equals(ConversationApplication.currentAccount.getUserInfo().getUsername()))) {

            HttpRequestModel httpRequestModel = UrlUtil.getSetUserNameUrlRequest(getedit);
            // The result arrives through this anonymous listener, not through the activity's own
            // empty onSuccess and onError. It posts UserModifyEvent with true or false and type
            // USER_NAME.
            HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, new VolleyListener() {
                @Override
                public void onSuccess(HttpRequestModel m, String response) {
                    xmppConnectionService.updateAccount(ConversationApplication.currentAccount);
                    UserModifyEvent userModifyEvent=new UserModifyEvent(true, UserModifyEvent.Type.USER_NAME);
                    EventBus.getDefault().post(userModifyEvent);
                }
                @Override
                public void onError(HttpRequestModel httpRequestModel, int statusCode, VolleyError error) {
                    // On error this path reloads the last login account rather than resetting the
                    // name written at the end of the if-block.
                    getConversationApplication().restoreLastLoginAccount(DialogTextActivity.this);
                    UserModifyEvent userModifyEvent=new UserModifyEvent(false, UserModifyEvent.Type.USER_NAME);
                    EventBus.getDefault().post(userModifyEvent);
                }

            },this);
            // The local name changes as soon as sendHttpRequest returns, without waiting for the
            // server's reply.
            ConversationApplication.currentAccount.getUserInfo().setUsername(getedit);
        }
        // finish() runs on every path, so the listener's callbacks fire after this screen has
        // begun closing.
        finish();
    }
    public  void  negativeEvent(){
        Log.e(TAG,"negative");
        finish();
    }

}
