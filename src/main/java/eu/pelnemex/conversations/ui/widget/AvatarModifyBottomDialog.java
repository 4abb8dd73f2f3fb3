/*
 * Builds a dialog that sits at the bottom of the screen and has three text buttons. The nested
 * Builder collects button labels, click callbacks and cancel flags through chained setters.
 * create() inflates a fresh layout and wires each button so that its callback runs before the
 * dialog dismisses. It then pins the window to the screen bottom at full display width. The first
 * and second buttons must be set before create(), or it throws; the third falls back to a cancel
 * label that only dismisses.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;

/**
 * Dialog subclass with no behaviour of its own; Builder.create() builds it through the
 * two-argument constructor so the theme style is applied.
 */
public class AvatarModifyBottomDialog extends Dialog {
    public AvatarModifyBottomDialog(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public AvatarModifyBottomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Chainable collector of settings; each create() call inflates a new layout and dialog from
     * the field values current at that moment.
     */
    public static class Builder {

        private Context context;
        /**
         * Each listener may stay null; create() then gives that button its label but attaches no
         * click handler.
         */
        private View.OnClickListener firstButtonClickListener, secondButtonClickListener, thirdButtonClickListener;
        /**
         * A null label means the button was never configured: create() treats a null first or
         * second label as an error and a null third label as a request for the default cancel
         * button.
         */
        private String firstButtonText = null;
        private String secondButtonText = null;
        private String thirdButtonText = null;
        private View contentView = null;

        /**
         * Both default to true, so back presses and outside touches close the dialog unless a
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
         * The resource is resolved at once through the Builder's Context, so the label is fixed at
         * call time; a later call to either overload replaces both the label and the listener.
         */
        public Builder setFirstButtonClickListener(int firstButtonString, View.OnClickListener listener) {
            this.firstButtonText = context.getString(firstButtonString);
            this.firstButtonClickListener = listener;
            return this;
        }

        public Builder setFirstButtonClickListener(String firstButtonString, View.OnClickListener listener) {
            this.firstButtonText = firstButtonString;
            this.firstButtonClickListener = listener;
            return this;
        }

        public Builder setSecondButtonClickListener(int secondButtonString, View.OnClickListener listener) {
            this.secondButtonText = context.getString(secondButtonString);
            this.secondButtonClickListener = listener;
            return this;
        }

        public Builder setSecondButtonClickListener(String secondButtonString, View.OnClickListener listener) {
            this.secondButtonText = secondButtonString;
            this.secondButtonClickListener = listener;
            return this;
        }

        public Builder setThirdButtonClickListener(int thirdButtonString, View.OnClickListener listener) {
            this.thirdButtonText = context.getString(thirdButtonString);
            this.thirdButtonClickListener = listener;
            return this;
        }

        public Builder setThirdButtonClickListener(String thirdButtonString, View.OnClickListener listener) {
            this.thirdButtonText = thirdButtonString;
            this.thirdButtonClickListener = listener;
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

        public AvatarModifyBottomDialog create() {

            final AvatarModifyBottomDialog dialog;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new AvatarModifyBottomDialog(context, R.style.WhiteDialogThemeWithoutBug);
            // Inflated with a null parent, so the root's layout attributes are not resolved
            // against a container; the window width set at the end decides how wide the sheet is.
            View layout = inflater.inflate(R.layout.dialog_bottom_avatar_modify, null);
            if (firstButtonText != null) {
                final TextView firstButton = (TextView) layout.findViewById(R.id.custom_dialog_firstButton);
                firstButton.setText(firstButtonText);

                // set the first button
                if (firstButtonClickListener != null) {
                    firstButton.setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // The callback receives the captured button, which is the same view as
                            // v, and runs before dismiss, so the dialog is still showing while it
                            // executes.
                            firstButtonClickListener.onClick(firstButton);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                // Reached when neither first-button overload was called before create(); nothing
                // has been shown yet.
                throw new UnsupportedOperationException("必须设定firstButton");
            }

            if (secondButtonText != null) {
                final TextView secondButton = (TextView) layout.findViewById(R.id.custom_dialog_secondButton);
                secondButton.setText(secondButtonText);

                // set the second button
                if (secondButtonClickListener != null) {
                    secondButton.setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            secondButtonClickListener.onClick(secondButton);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                throw new UnsupportedOperationException("必须设定secondButton");
            }

            // set the cancel button
            if (thirdButtonText != null) {
                // With a label but no listener, this button gets text and no click handler from
                // create(), unlike the default branch below, which always dismisses.
                final TextView cancel = (TextView) layout.findViewById(R.id.custom_dialog_cancel);
                cancel.setText(thirdButtonText);

                if (thirdButtonClickListener != null) {
                    cancel.setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            thirdButtonClickListener.onClick(cancel);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                ((TextView) layout.findViewById(R.id.custom_dialog_cancel)).setText(R.string.cancel);
                ((TextView) layout.findViewById(R.id.custom_dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        // Default third button, used when no third label was set: it shows the
                        // app's cancel string and only closes the dialog, with no caller callback.
                        dialog.dismiss();
                    }
                });
            }

            // Copies the Builder flags; with cancelable false, the back key no longer dismisses
            // the dialog.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);


            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            // Width is the current display width in pixels, e.g. 1080 on a 1080-pixel-wide screen;
            // together with BOTTOM gravity this makes the window span the screen bottom edge to
            // edge.
            lp.width = context.getResources().getDisplayMetrics().widthPixels;
            dialogWindow.setAttributes(lp);

            return dialog;
        }
    }
}
