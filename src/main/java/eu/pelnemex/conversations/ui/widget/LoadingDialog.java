/*
 * Wraps a single non-cancelable progress dialog that shows a loading message while work runs. The
 * constructor builds the CustomProgressDialog once and reuses it. Each show call sets the text
 * first, either the loading_dialog_message string or the caller's text, then shows it, and dismiss
 * hides it again.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

public class LoadingDialog {

    Context context;
    private CustomProgressDialog mCustomDialog;

    public LoadingDialog(Context context) {
        this(context,"");
    }

    public LoadingDialog(Context context, String text) {
        this.context = context;
        mCustomDialog = new CustomProgressDialog(context,R.style.custom_progress_dialog,text);
        mCustomDialog.setCanceledOnTouchOutside(false);
        mCustomDialog.setCancelable(false);//对话框不可消失,用来拦截点击事件
    }

    /**
     * 展示对话框
     */
    public void show() {
        // Replaces any text given to the constructor with the standard loading string on every
        // call.
        mCustomDialog.setText(context.getApplicationContext().getResources()
                .getString(R.string.loading_dialog_message));
        mCustomDialog.show();
    }

    public void show(String text){
        mCustomDialog.setText(text);
        mCustomDialog.show();
    }

    public boolean isShowed(){
        return mCustomDialog.isShowing();
    }

    /**
     * 隐藏对话框
     */
    public void dismiss() {
        mCustomDialog.dismiss();
    }

    /**
     * Dialog that uses the custom_loading_dialog layout, centered in its window, with the TextView
     * tv holding the message.
     */
    static class CustomProgressDialog extends Dialog {

        TextView tv;

        public CustomProgressDialog(Context context) {
            this(context,null);
        }

        public CustomProgressDialog(Context context, String text) {
            this(context, R.style.custom_progress_dialog,text);
        }

        public CustomProgressDialog(Context context, int theme,String text) {
            super(context, theme);
            this.setContentView(R.layout.custom_loading_dialog);
            this.getWindow().getAttributes().gravity = Gravity.CENTER;  //设置对话框居中

            tv = (TextView) findViewById(R.id.tv);
            // Null or empty text leaves whatever text the layout already defines.
            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
            }
        }

        public void setText(String text) {
            // Null is turned into an empty string, so a call always replaces the previous message.
            if (text == null) {
                text = "";
            }
            tv.setText(text);
        }
    }
}
