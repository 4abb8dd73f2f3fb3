/*
 * Turns a launching intent that carries an action code and a jid into a jump to MainActivity
 * naming the screen to open, then finishes without showing anything itself. Nothing is forwarded
 * while ConversationApplication.currentAccount is null.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.ui.friends.FriendsListNewActivity;

public class UmengPushReceiverActivity extends AppCompatActivity {
	public final static int PUSH_ERROR = -1;
	public final static int PUSH_ADD_CONTACT = 0;
	public final static int PUSH_CONFIRM_CONTACT = 1;
	public final static int PUSH_NEW_PHONE_CONTACT = 2;
	public final static int PUSH_NEW_MESSAGE = 3;

	public final static String IS_FROM_UMENGPUSH = "umengpush";

	public final static String TARGET_CLASS = "targetClass";

	public final static String JID = "jid";

	public final static String KEY_ACTION = "action";

	public final static String KEY_JID = "jid";

	public UmengPushReceiverActivity() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (ConversationApplication.currentAccount != null && intent != null) {
			String jid = intent.getStringExtra(KEY_JID);

			// The PUSH_ERROR default signals that no int extra was present.
			int action = intent.getIntExtra(KEY_ACTION, PUSH_ERROR);
			if (PUSH_ERROR == action) {
				// the action may also arrive as a string extra
				try {
					// A missing string extra makes parseInt throw as well, so it ends as
					// PUSH_ERROR; the string "3" would become PUSH_NEW_MESSAGE.
					action = Integer.parseInt(intent.getStringExtra(KEY_ACTION));
				} catch (NumberFormatException e) {
					action = PUSH_ERROR;
				}
			}
			Log.e("UmengReceiverMessage", "action:" + action + ";jid:" + jid);

			// All three contact actions open the friend list; unknown codes fall through and
			// simply finish.
			switch (action) {
			case PUSH_ADD_CONTACT:
				openFriendListNewActivity();
				break;
			case PUSH_CONFIRM_CONTACT:
				openFriendListNewActivity();
				break;
			case PUSH_NEW_PHONE_CONTACT:
				openFriendListNewActivity();
				break;
			case PUSH_NEW_MESSAGE:
				openConversationForContact(jid);
				break;

			default:
				break;
			}
		}

		// Reached on every path, so this activity never stays on screen.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	private void openFriendListNewActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// The target screen is passed as a Class object, and the jid is sent empty because the
		// list needs no contact.
		intent.putExtra(TARGET_CLASS, FriendsListNewActivity.class);
		intent.putExtra(JID, "");
		intent.putExtra(IS_FROM_UMENGPUSH, true);
		startActivity(intent);

		finish();
	}

	private void openConversationForContact(String jid) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(TARGET_CLASS, MainActivity.class);
		// JID and KEY_JID are the same key, so the incoming jid is forwarded under the name it
		// arrived with.
		intent.putExtra(JID, jid);
		intent.putExtra(IS_FROM_UMENGPUSH, true);
		startActivity(intent);

		finish();
	}
}
