/*
 * Builds AlertDialogs wrapped in the UpdateDialogStyle theme; each method only creates the dialog,
 * so the caller must still show it.
 */
package eu.pelnemex.conversations.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import eu.pelnemex.conversations.R;

public class DialogUtils {

    /**
     * One listener serves both buttons, so it must check the which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) to know which was pressed; this dialog
     * keeps the default cancelable setting.
     */
    public static AlertDialog createDialog(Activity activity, String titileText, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.UpdateDialogStyle));

        builder.setTitle(titileText);

        builder.setPositiveButton(positiveText, listener);

        builder.setNegativeButton(negativeText, listener);

        return builder.create();

    }

    public static AlertDialog createDialog(Activity activity, String titleText, String messageText, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.UpdateDialogStyle));

	    builder.setTitle(titleText);

	    builder.setMessage(messageText);

	    builder.setPositiveButton(positiveText, positiveListener);

	    builder.setNegativeButton(negativeText, negativeListener);

        // With cancelable off, the back key and outside touches do not dismiss the dialog, so only
        // the two buttons close it.
        builder.setCancelable(false);

        return builder.create();

    }

}
