/*
 * Shows the user agreement screen. onCreate sets the layout, and initView then reads
 * "UserAgreement.txt" from the app assets through getArticle, renders it as HTML in a TextView
 * that scrolls on its own, and styles the title bar. The title bar's left icon goes back. Other
 * screens open this one through startThisActivity. The XmppActivity callbacks refreshUiReal and
 * onBackendConnected are left empty.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * UserAgreement Activity
 */
public class UserAgreementActivity extends XmppActivity {
    protected TextView userAgreementTextView;

    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView needs the inflated layout, so setContentView has to run before it.
        setContentView(R.layout.activity_user_agreement);
        initView();
        initActionBar();
    }

    private void initActionBar() {
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setTitleSTR(R.string.title_activity_user_agreement);
        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            @Override
            public void titleBarLeftClick() {
                // The left title bar icon behaves like the system back key.
                onBackPressed();
            }

            @Override
            public void titleBarRightClick() {

            }
        });
        // Sets the same yellow as the title bar, so both colors match.
        setBackGroundColor(R.color.primary_yellow);
    }

    public static void startThisActivity(Context ctx) {
        Intent intent = new Intent(ctx, UserAgreementActivity.class);
        ctx.startActivity(intent);
    }


    protected void initView() {
        userAgreementTextView = (TextView) findViewById(R.id.user_agreement_text);
        // Html.fromHtml turns markup in the asset text into styled spans, so the text's layout has
        // to come from HTML tags.
        userAgreementTextView.setText(Html.fromHtml(getArticle()));
        // With ScrollingMovementMethod the TextView scrolls long text itself, without an enclosing
        // ScrollView.
        userAgreementTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Reads the asset line by line and appends the lines with no separator, so the file's own line
     * breaks disappear. Returns null when opening or reading throws an IOException.
     */
    private String getArticle() {
        String result = null;
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("UserAgreement.txt");
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null)
                stringBuilder.append(line);
            result =stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                // Closing the asset stream releases the file underneath the reader chain wrapped
                // around it.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
