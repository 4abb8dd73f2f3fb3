/*
 * Builds a two-button confirmation dialog that sits at the bottom of the screen, with an optional
 * caller view above the buttons. Builder setters store labels, DialogInterface callbacks and
 * cancel flags. create() inflates the layout and inserts the custom view. It wires each button so
 * its callback gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE before the dialog dismisses,
 * then stretches the window across the screen bottom. A positive label is required; a missing
 * negative label yields a cancel button that only dismisses.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;

/**
 * Plain Dialog subclass; instances come from Builder.create(), which passes the theme through the
 * two-argument constructor.
 */
public class CustomBottomDialog extends Dialog {
    public CustomBottomDialog(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public CustomBottomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        /**
         * Either listener may be null, as the setters allow; create() then leaves that button with
         * its label but no click handler.
         */
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private String positiveButtonText = null;
        private String negativeButtonText = null;
        /**
         * Optional view that create() adds to the inflated root ahead of the buttons; null adds
         * nothing.
         */
        private View contentView = null;

        /**
         * Both default to true, so the dialog closes on back press and outside touch unless a
         * setter turns them off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * The int overload resolves the string resource immediately through the Builder's Context;
         * calling either overload again replaces both label and listener.
         */
        public Builder setPositiveButton(int positiveButtonText, @Nullable DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, @Nullable DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, @Nullable DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, @Nullable DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean isCancel) {
            this.cancelable = isCancel;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
            this.canceledOnTouchOutside = isCanceledOnTouchOutside;
            return this;
        }

        /**
         * Each call builds a new dialog from the current Builder fields, so one Builder can
         * produce several dialogs.
         */
        public CustomBottomDialog create() {

            final CustomBottomDialog dialog;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new CustomBottomDialog(context, R.style.WhiteDialogThemeWithoutBug);
            // The root must be a ViewGroup, because a non-null contentView is cast to it and added
            // at index 0, ahead of every child the layout declares.
            View layout = inflater.inflate(R.layout.dialog_bottom_two_btn, null);
            // A custom content view goes above the buttons.
            if (contentView != null) {
                ((ViewGroup) layout).addView(contentView, 0);
            }
            // The positive button is mandatory: a null label throws below, so setPositiveButton
            // must come before create().
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.custom_dialog_positiveButton)).setText(positiveButtonText);

                // set the confirm button
                if (positiveButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.custom_dialog_positiveButton)).setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // The callback gets this dialog plus BUTTON_POSITIVE, so one listener
                            // can serve both buttons by checking the code; dismiss runs only after
                            // it returns.
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                // Thrown before the dialog is shown; the dialog instance created above is simply
                // discarded.
                throw new UnsupportedOperationException("必须设定PositiveButton");
            }

            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.custom_dialog_negativeButton)).setText(negativeButtonText);
                // A negative label without a listener gets no click handler here, so create() does
                // not make that button dismiss the dialog.
                if (negativeButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.custom_dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                ((TextView) layout.findViewById(R.id.custom_dialog_negativeButton)).setText(R.string.cancel);
                ((TextView) layout.findViewById(R.id.custom_dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        // Default negative button, used when no negative label was set: labelled
                        // with the app's cancel string, it only closes the dialog and calls no
                        // caller callback.
                        dialog.dismiss();
                    }
                });
            }

            // Copies the Builder flags onto the dialog; with cancelable false, the back key no
            // longer closes it.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);


            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            // Full display width in pixels, e.g. 1080 on a 1080-pixel-wide screen; with BOTTOM
            // gravity the sheet spans the screen's bottom edge.
            lp.width = context.getResources().getDisplayMetrics().widthPixels;
            dialogWindow.setAttributes(lp);

            return dialog;
        }
    }
}
