/*
 * Abstract base fragment that records whether onCreate has run and lazily manages a single loading
 * dialog. Subclasses must supply permission handling and refreshUI, and can reach the
 * ConversationApplication through the host activity.
 */
package eu.pelnemex.conversations.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.ui.widget.LoadingDialog;

public abstract class BaseFragment extends Fragment {
    private boolean isCreated = false;

    public BaseFragment() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public abstract void onPermissionChecked(boolean granted);

    protected LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses test this flag through isCreated() so that they skip UI work requested before
        // the fragment has been created.
        isCreated = true;
    }

    public void showLoadingDialog() {
        // The dialog is built on first use and reused afterwards; both methods check isShowed, so
        // repeated show or dismiss calls do nothing.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        if (!loadingDialog.isShowed()) {
            loadingDialog.show();
        }
    }
    public void dismissLoadingDialog(){
        if(loadingDialog!=null&&loadingDialog.isShowed()){
            loadingDialog.dismiss();
        }
    }
    public abstract void refreshUI();

    public boolean isCreated() {
        return isCreated;
    }

    public ConversationApplication getConversationApplication() {
        // Needs an attached activity, because getActivity() returns null once the fragment is
        // detached.
        return (ConversationApplication) getActivity().getApplication();
    }
}
