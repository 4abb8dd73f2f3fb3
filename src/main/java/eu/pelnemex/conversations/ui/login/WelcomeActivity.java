/*
 * Shows a welcome screen whose start button leads to LoginActivity. onCreate registers the
 * activity with the application under its class name and reads the "LOGIN_STATE" flag from the
 * launching intent. On click, it passes either that flag or a "conversationUuid" extra on to
 * LoginActivity and then finishes itself. startThisActivity launches it as the only activity of a
 * fresh task.
 */
package eu.pelnemex.conversations.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.util.ConversationApplication;

public class WelcomeActivity extends Activity {
    private String activityKey;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activityKey starts null on every new instance, so the registration key is always the
        // class name here.
        if (activityKey == null || activityKey.isEmpty())
            activityKey = this.getClass().getName();
        ((ConversationApplication) this.getApplication()).addActivity(activityKey, WelcomeActivity.this);
        setContentView(R.layout.welcome_layout);
        startButton = (Button) findViewById(R.id.start_button);

        // Defaults to false when the launching intent carries no "LOGIN_STATE" extra.
        final boolean tokenError = getIntent().getBooleanExtra("LOGIN_STATE", false);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToConversationActivity(tokenError);
            }
        });
    }

    private void switchToConversationActivity(boolean loginState) {
        // A true flag takes precedence, so any conversationUuid extra is dropped in that case.
        if (loginState) {
            ActivityUtil.switchActivity(this, LoginActivity.class, "LOGIN_STATE", loginState);
        } else {
            String intentValue = getIntent().getStringExtra("conversationUuid");
            // An empty uuid is treated the same as a missing one, and LoginActivity is started
            // with no extras.
            if (intentValue != null && !intentValue.isEmpty()) {
                ActivityUtil.switchActivity(this, LoginActivity.class, "conversationUuid", intentValue);
            } else {
                ActivityUtil.switchActivity(this, LoginActivity.class);
            }
        }

        // Finishing removes the welcome screen from the back stack, so pressing back in
        // LoginActivity does not return here.
        finish();
    }

    public static void startThisActivity(Context ctx) {
        Intent intent = new Intent(ctx, WelcomeActivity.class);
        // NEW_TASK together with CLEAR_TASK lets a non-activity context start this screen, and it
        // removes every activity already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);

    }

}
