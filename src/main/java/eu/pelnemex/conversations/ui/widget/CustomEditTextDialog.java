/*
 * Builds a dialog anchored at the top of the screen with a title, a length-limited text field, a
 * clear button and two buttons, and shows or hides the soft keyboard around it. The Builder stores
 * settings through chained setters. create() inflates the layout, applies the length filter and
 * line mode, and wires the buttons so the caller's OnNewClickListener receives the EditText. It
 * also seeds the text, toggles the clear button as the text changes, and wraps the dismiss and
 * cancel listeners. The Builder keeps the created dialog and EditText in fields that
 * popInputMethod, closeInputMethod and every handler read when they run.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;

/**
 * Dialog subclass with no behaviour of its own; Builder.create() builds it through the
 * two-argument constructor so the theme is applied.
 */
public class CustomEditTextDialog extends Dialog {


    public CustomEditTextDialog(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public CustomEditTextDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Button callback that receives the dialog's EditText so the caller can read what was typed;
     * it runs before the keyboard is closed and the dialog dismissed.
     */
    public interface OnNewClickListener {
        void onClick(EditText text);
    }

    public static class Builder {

        /**
         * Assigned on every create(); the click handlers read this field when they fire, so they
         * always dismiss the dialog from the latest create() call.
         */
        private CustomEditTextDialog dialog;

        private Context context;
        private String title = null;
        private OnNewClickListener positiveButtonClickListener;
        private OnNewClickListener negativeButtonClickListener;
        /**
         * Assigned in create() and read at event time by the handlers, the text watcher and
         * closeInputMethod.
         */
        private EditText editText = null;
        /**
         * Enforced by an InputFilter.LengthFilter, which also cuts text set programmatically: with
         * 16, a 20-character setTexts value shows only its first 16 characters.
         */
        private int inputMaxLength = 16; //默认16的长度
        /**
         * Initial field text; null is turned into an empty string by create().
         */
        private String editText_text = null;
        private String positiveButtonText = null;
        private String negativeButtonText = null;
        private View contentView = null;
        private ImageView textClearBtn = null;

        private boolean isCancelable = true;
        private boolean isCanceledOnTouchOutside = true;
        /**
         * When true, create() switches the field to multi-line text input capped at three visible
         * lines.
         */
        private boolean isMultiLine = false; //使用多行布局默认false
        /**
         * When false, the clear button is hidden at creation and the text watcher never makes it
         * visible again.
         */
        private boolean isTextClearBtnEnabled = true;
        /**
         * Caller listeners are wrapped in create() so the keyboard is hidden before they run; when
         * a listener is null, no wrapper is installed.
         */
        private DialogInterface.OnDismissListener onDismissListener = null;
        private DialogInterface.OnCancelListener onCancelListener = null;

        public Builder(Context context) {
            this.context = context;
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        public Builder setTexts(String text) {
            this.editText_text = text;
            return this;
        }

        public Builder setTexts(int textID) {
            this.editText_text = context.getString(textID);
            return this;
        }

        /**
         * Only takes effect at the next create(); zero or a negative value goes straight into the
         * LengthFilter.
         */
        public Builder setEditTextMaxLength(int length) {
            this.inputMaxLength = length;
            return this;
        }

        /**
         * Resolved immediately through the Builder's Context; create() sets the title text without
         * checking for null.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setMultiLineEnabled(boolean isMultiLine) {
            this.isMultiLine = isMultiLine;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, @Nullable OnNewClickListener listener) {
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, @Nullable OnNewClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, @Nullable OnNewClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, @Nullable OnNewClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
            this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
            return this;
        }


        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        /**
         * Takes a boxed Boolean that is unboxed into the primitive field, so passing null throws a
         * NullPointerException here.
         */
        public Builder setTextClearBtnVisible(Boolean isVisible) {
            this.isTextClearBtnEnabled = isVisible;
            return this;
        }

        /**
         * Throws UnsupportedOperationException if no positive label was set; otherwise returns a
         * configured dialog that the caller must still show.
         */
        public CustomEditTextDialog create() {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new CustomEditTextDialog(context, R.style.WhiteDialogThemeWithoutBug);
            View layout = inflater.inflate(R.layout.dialog_edittext_white, null);

            ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);

            //设置editText
            editText = (EditText) layout.findViewById(R.id.custom_dialog_edittext);
            // setFilters replaces the whole filter array, so any filters declared on the field in
            // the layout are dropped in favour of this one length limit.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(inputMaxLength)
            });

            if (isMultiLine) {
                // The multi-line flag plus setSingleLine(false) lets Enter insert line breaks;
                // setMaxLines then limits the visible height to three lines.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setSingleLine(false);
                editText.setMaxLines(3);
            } else {
                editText.setSingleLine(true);
            }

            // The positive button is mandatory: without a label, create() throws below.
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.custom_dialog_positiveButton)).setText(positiveButtonText);
                // set the confirm button
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.custom_dialog_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public void onClick(View v) {
                                    // The listener runs first, while the field still has its
                                    // normal input type; closeInputMethod then switches it to
                                    // TYPE_NULL and hides the keyboard.
                                    positiveButtonClickListener.onClick(editText);
                                    closeInputMethod();
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) layout.findViewById(R.id.custom_dialog_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public void onClick(View v) {
                                    // Even without a caller listener, the positive button hides
                                    // the keyboard and closes the dialog.
                                    closeInputMethod();
                                    dialog.dismiss();
                                }
                            });
                }

            } else {
                // Reached when neither setPositiveButton overload was called before create().
                throw new UnsupportedOperationException("必须设定PositiveButton");
            }


            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.custom_dialog_negativeButton)).setText(negativeButtonText);
                // The negative button follows the same order as the positive one: caller listener,
                // then keyboard close, then dismiss.
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.custom_dialog_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(editText);
                                    closeInputMethod();
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) layout.findViewById(R.id.custom_dialog_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public void onClick(View v) {
                                    closeInputMethod();
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                ((Button) layout.findViewById(R.id.custom_dialog_negativeButton)).setText(R.string.cancel);
                ((Button) layout.findViewById(R.id.custom_dialog_negativeButton)).setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        // Default negative button, used when no negative label was set: labelled
                        // with the app's cancel string, it only hides the keyboard and dismisses.
                        closeInputMethod();
                        dialog.dismiss();
                    }
                });
            }

            // Seeding happens after the length filter, so the text is truncated to inputMaxLength.
            // It also happens before the text watcher is attached, so it does not trigger
            // clear-button toggling.
            if (editText_text != null) {
                editText.setText(editText_text);
            } else {
                editText.setText("");
            }

            textClearBtn = (ImageView) layout.findViewById(R.id.custom_dialog_clearbtn);
            textClearBtn.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    // Clearing fires onTextChanged with an empty sequence, and that handler hides
                    // the clear button.
                    editText.setText("");
                }
            });

            // Only hides: when the button is enabled, its visibility at creation is whatever the
            // layout declares, since the watcher missed the seeded text.
            if (!isTextClearBtnEnabled) textClearBtn.setVisibility(View.INVISIBLE);

            editText.addTextChangedListener(new TextWatcher() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Empty text always hides the button; other text shows it only when enabled.
                    // For example, typing one character into an empty field shows the button, and
                    // deleting it hides the button again.
                    if (charSequence.length() == 0) {
                        textClearBtn.setVisibility(View.INVISIBLE);
                    } else if (isTextClearBtnEnabled) textClearBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            // Copies the Builder flags; with cancelable false, back presses and outside touches no
            // longer close the dialog or reach the cancel wrapper.
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            //自动弹出软键盘
            popInputMethod(editText, dialog);
            dialog.setContentView(layout);

            // The wrapper hides the keyboard before the caller learns of the dismissal; without a
            // caller listener nothing is installed, and only the button handlers close the
            // keyboard.
            if (onDismissListener != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closeInputMethod();
                        onDismissListener.onDismiss(dialog);
                    }
                });
            }

            // Runs on back press or outside touch when those are allowed; Dialog dismisses after
            // cancelling, so with both listeners set closeInputMethod runs twice, which only
            // repeats the hide.
            if (onCancelListener != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        closeInputMethod();
                        onCancelListener.onCancel(dialog);
                    }
                });
            }


            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            // Anchored at the top of the screen rather than the bottom, at full display width in
            // pixels, e.g. 1080 on a 1080-pixel-wide screen.
            dialogWindow.setGravity(Gravity.TOP);

            lp.width = context.getResources().getDisplayMetrics().widthPixels;
            dialogWindow.setAttributes(lp);

            return dialog;
        }

        /**
         * Registers a focus listener that asks the dialog window to keep the keyboard visible on
         * any focus change of the field, gained or lost, then requests focus for the field.
         */
        private void popInputMethod(EditText editText, final Dialog dialog) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            editText.requestFocus();
        }

        /**
         * Setting TYPE_NULL stops the field from opening a keyboard again, and the hide request
         * uses the field's window token. It acts on the EditText from the latest create() call.
         */
        private void closeInputMethod() {
            editText.setInputType(InputType.TYPE_NULL);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);//隐藏键盘
        }
    }
}
