/*
 * Lists the contacts that the contact manager reports as blocked and lets the user unblock them.
 * The list field is shared with BlacklistAdapter, so each refresh clears and refills that same
 * list object and then notifies the adapter. Tapping a row opens contact details. The adapter's
 * button callback asks for confirmation, then unblocks the contact locally at once and sends the
 * server request, restoring the block if the request fails. A flag records whether the screen is
 * between onStart and onPause.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.adapter.BlacklistAdapter;
import eu.pelnemex.conversations.ui.friends.ContactDetailsActivity;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.CustomWhiteDialog;

import java.util.ArrayList;
import java.util.List;

public class BlacklistActivity extends XmppActivity implements BlacklistAdapter.OnBtnClicker {
	private ListView blacklistlv;
	private BlacklistAdapter blacklistAdapter;
	private List<ContactInfo> blacklist;
	private TextView textView;
	private View shaderview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		blacklistlv = (ListView) findViewById(R.id.blacklistlv);
		textView = (TextView) findViewById(R.id.empty_hint);
		shaderview = findViewById(R.id.shaderview);
		initview();
	}

	/**
	 * Shows the list and its shader view when at least one contact is blocked; otherwise hides
	 * both and shows the empty hint. It must run after blacklist is filled.
	 */
	private void processEmptyHint() {
		if (blacklist.size() > 0) {
			blacklistlv.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			shaderview.setVisibility(View.VISIBLE);
		} else {
			blacklistlv.setVisibility(View.GONE);
			shaderview.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the contact manager's blocked contacts and binds the adapter to that same list object.
	 * It then sets the empty-hint state, the row clicks and the title bar.
	 */
	public void initview() {
		blacklist = new ArrayList<>();
		blacklist.clear();
		blacklist.addAll(getConversationApplication().getContactManager().getBlockedList());
		blacklistAdapter = new BlacklistAdapter(this,blacklist);
		blacklistlv.setAdapter(blacklistAdapter);
		blacklistAdapter.setOnBtnClicker(this);
		processEmptyHint();
		blacklistlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ContactInfo contactInfo = blacklist.get(i);
				ContactDetailsActivity.startThisActivity(BlacklistActivity.this,contactInfo,false);
			}
		});
		initActionBar();
	}

	private void initActionBar() {
		getTitleBar().setBackgroundColor(this.getResources().getColor(R.color.primary_yellow));
		getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
		getTitleBar().setTitleSTR(R.string.title_activity_black_list);
		getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
			@Override
			public void titleBarLeftClick() {
				onBackPressed();
			}

			@Override
			public void titleBarRightClick() {
				//empty
			}
		});
		setBackGroundColor(R.color.primary_yellow);
	}


	@Override
	protected void refreshUiReal() {
		//empty
	}

	@Override
	public void onBackendConnected() {
		//empty
	}

	/**
	 * True from onStart until onPause.
	 */
	private boolean bshow;

	@Override
	protected void onStart() {
		super.onStart();
		bshow = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		bshow = false;
	}

	public boolean isShow() {
		return bshow;
	}

	/**
	 * @Description :修改数据并刷新
	 */
	public void update(ContactInfo contactInfo, boolean blocked) {
		// Writes the block flag onto the contact and saves it through the contact manager. It then
		// reloads the whole blocked list from the manager, so the rows match the stored state. For
		// example, unblocking the only entry leaves the list empty and shows the hint.
		contactInfo.setBlocked(blocked);
		getConversationApplication().getContactManager().updateContactInfoList(contactInfo);
		blacklist.clear();
		blacklist.addAll(getConversationApplication().getContactManager().getBlockedList());
		blacklistAdapter.notifyDataSetChanged();
		processEmptyHint();
	}

	public static void startThisActivity(Context context) {
		context.startActivity(new Intent(context, BlacklistActivity.class));
	}

	@Override
	public void onBtnClicker(ContactInfo contactInfo) {
		confirmUnBlock(contactInfo);
	}

	/**
	 * Nothing changes unless the positive button is chosen; cancel only closes the dialog.
	 */
	public void confirmUnBlock(final ContactInfo contactInfo) {
		CustomWhiteDialog.Builder builder = new CustomWhiteDialog.Builder(this);
		builder.setTitle(R.string.thisone_release_blace_user);
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestContactUnBlock(contactInfo);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//empty
			}
		});
		builder.create().show();
	}


	private void requestContactUnBlock(final ContactInfo contactInfo) {
		// The contact is unblocked locally before the request is sent, so its row disappears
		// immediately.
		update(contactInfo, false);
		HttpRequestModel httpRequestModel = UrlUtil.contactUnblockRequest(contactInfo.getUserInfo().getId());
		HttpUtil.INSTANCE.sendHttpRequest(httpRequestModel, new VolleyListener() {
			@Override
			public void onSuccess(HttpRequestModel request, String response) {
				//empty
			}

			@Override
			public void onError(HttpRequestModel request, int errorCode, VolleyError error) {
				// On failure the user is told and the contact is blocked again, which brings it
				// back into the list.
				Toast.makeText(BlacklistActivity.this, "移除黑名单失败", Toast.LENGTH_SHORT).show();
				update(contactInfo, true);
			}
		},this);
	}
}
