/*
 * Lists the service's accounts in a ListView built in code, backed by one list that the adapter
 * shares. refreshUiReal refills that list from the service and notifies the adapter; it runs at
 * bind time and, through the base class's coalesced refreshUi, on every account update. Switching
 * a row flips the account's disabled option and passes the account back to the service.
 */
package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.widget.ListView;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.AccountAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored XMPP accounts with their state; each row's switch enables or disables one.
 */
public class ManageAccountActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate {

    private final List<Account> accountList = new ArrayList<>();
    private AccountAdapter mAccountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView accountListView = new ListView(this);
        mAccountAdapter = new AccountAdapter(this, accountList);
        accountListView.setAdapter(mAccountAdapter);
        setContentView(accountListView);
    }

    @Override
    public void onBackendConnected() {
        refreshUiReal();
    }

    @Override
    protected void refreshUiReal() {
        if (xmppConnectionServiceBound) {
            // The list is refilled in place because the adapter holds this same instance; while
            // unbound the old rows stay.
            accountList.clear();
            accountList.addAll(xmppConnectionService.getAccounts());
            mAccountAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccountUpdate() {
        refreshUi();
    }

    public void onClickTglAccountState(Account account, boolean enabled) {
        // The switch state is inverted for the option: enabled true stores OPTION_DISABLED false.
        account.setOption(Account.OPTION_DISABLED, !enabled);
        xmppConnectionService.updateAccount(account);
    }
}
