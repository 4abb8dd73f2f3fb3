/*
 * Builds a themed white alert-style dialog with a title, an optional message and one or two
 * buttons. Callers chain Builder setters to store texts, listeners and cancel flags, then call
 * create(). create() inflates the dialog layout, fills or hides each view from that stored state,
 * and wires each button click to run its listener and then dismiss. The dialog it returns is not
 * yet shown, and the overridden show() makes a second show call do nothing while the dialog is
 * already on screen.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

public class CustomWhiteDialog extends Dialog {
    public CustomWhiteDialog(Context context) { super(context); }

    public CustomWhiteDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        // Only calls super.show when the dialog is not visible, so repeated calls while it is
        // showing are ignored.
        if (!isShowing()) {
            super.show();
        }
    }

    /**
     * Holds the configuration until create(); each setter overwrites the earlier value for its
     * field, so the last call wins.
     */
    public static class Builder {
        private Context context;
        private String title=null,message=null,positiveButtonText=null,negativeButtonText=null;
        private DialogInterface.OnClickListener positiveButtonClickListener,negativeButtonClickListener;
        private View contentView=null;
        private boolean cancelable=true;
        private boolean canceledOnTouchOutside=true;

        /**
         * The activity is used both to resolve string resources for the int setters and to inflate
         * the layout in create().
         */
        public Builder(Activity context) { this.context = context; }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The resource is resolved at once, so the text is fixed when the setter runs rather
            // than when create() runs.
            this.message = context.getString(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * A null listener is allowed; the button then only dismisses the dialog.
         */
        public Builder setPositiveButton(int textResId,@Nullable DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getString(textResId);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text,@Nullable DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textResId,@Nullable DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(textResId);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,@Nullable DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable=cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside=canceledOnTouchOutside;
            return this;
        }

        /**
         * Each call builds a fresh dialog from the current builder state, so one builder can
         * produce several dialogs.
         */
        public CustomWhiteDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so the anonymous click listeners below can hand it to the caller's
            // listener and dismiss it.
            final CustomWhiteDialog dialog = new CustomWhiteDialog(context,R.style.WhiteDialogThemeWithoutBug);
            // Inflated with no parent; setContentView attaches it to the dialog at the end.
            View layout = inflater.inflate(R.layout.dialog_white, null);
            ((TextView) layout.findViewById(R.id.custom_dialog_title))
                    .setText(title);

            // The positive button is required: if it has no text, create() throws
            // UnsupportedOperationException and no dialog is returned.
            if(positiveButtonText!=null){
                ((Button) layout.findViewById(R.id.custom_dialog_positiveButton))
                        .setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.custom_dialog_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The caller's listener receives the dialog and
                                    // BUTTON_POSITIVE before the dialog is dismissed, so listeners
                                    // need not dismiss it themselves.
                                    positiveButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) layout.findViewById(R.id.custom_dialog_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            }else {
                throw new UnsupportedOperationException("必须设定PositiveButton");
            }

            // The negative button is optional and follows the same listener-then-dismiss order,
            // reporting BUTTON_NEGATIVE.
            if(negativeButtonText != null){
                ((Button) layout.findViewById(R.id.custom_dialog_negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.custom_dialog_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) layout.findViewById(R.id.custom_dialog_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            }else{
                // Without negative text, both the negative button and the divider beside it are
                // hidden, leaving the positive button on its own.
                layout.findViewById(R.id.custom_dialog_negativeButton).setVisibility(View.GONE);
                layout.findViewById(R.id.custom_dialog_vertical_divider).setVisibility(View.GONE);
            }

            // set the message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.custom_dialog_message))
                        .setText(message);
            }else{
                ((TextView) layout.findViewById(R.id.custom_dialog_message)).setVisibility(View.GONE);
            }
            // Both flags default to true, so the back key and touches outside close the dialog
            // unless the caller turned them off.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Set last, after every child view has been filled in or hidden.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
