/*
 * Binds each Account in the list to an account_row view that shows its address, avatar, status
 * text and an enable switch. The status text and its color follow the account's current status.
 * The switch reports toggles back to the hosting activity, but only when that activity is a
 * ManageAccountActivity, whose onClickTglAccountState receives the account and the new checked
 * value.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.ui.ManageAccountActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.widget.Switch;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<Account> {

	/**
	 * Host activity, used for the avatar service, pixel conversion, status colors and switch
	 * callbacks.
	 */
	private XmppActivity activity;

	public AccountAdapter(XmppActivity activity, List<Account> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Account account = getItem(position);
		// Recycled rows are reused as they are; every field below is overwritten on each call.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.account_row, parent, false);
		}
		TextView jid = (TextView) view.findViewById(R.id.account_jid);
		// With a domain lock set, only the local part is shown; otherwise the full bare JID is
		// shown.
		if (Config.DOMAIN_LOCK != null) {
			jid.setText(account.getJid().getLocalpart());
		} else {
			jid.setText(account.getJid().toBareJid().toString());
		}
		TextView statusView = (TextView) view.findViewById(R.id.account_status);
		ImageView accountImage = (ImageView) view
				.findViewById(R.id.account_image);
		// The avatar is requested at 48 units, converted to pixels by the activity's getPixel.
		accountImage.setImageBitmap(activity.avatarService().get(account,
				activity.getPixel(48)));
		statusView.setText(getContext().getString(
				account.getStatus().getReadableId()));
		// Online is highlighted, disabled and connecting use the secondary color, and every other
		// status gets the warning color.
		switch (account.getStatus()) {
		case ONLINE:
			statusView.setTextColor(activity.getOnlineColor());
			break;
		case DISABLED:
		case CONNECTING:
			statusView.setTextColor(activity.getSecondaryTextColor());
			break;
		default:
			statusView.setTextColor(activity.getWarningTextColor());
		}
		Switch accountStatus = (Switch) view.findViewById(R.id.tgl_account_status);
		// The switch is on for every status except DISABLED.
		final boolean isDisabled = (account.getStatus()==Account.State.DISABLED)?true:false;
		accountStatus.setChecked(!isDisabled,false);
		accountStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a move away from the current state is forwarded: a disabled account
				// switched on, or an enabled account switched off; a toggle that matches the
				// current state is ignored.
				if (isChecked == isDisabled){
					if (activity instanceof ManageAccountActivity)
                        ((ManageAccountActivity)activity).onClickTglAccountState(account,isChecked);
				}

			}
		});
		return view;
	}
}
