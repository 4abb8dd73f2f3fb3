/*
 * Shows a centered dialog that asks the user for permissions through one or two text buttons, plus
 * an icon that closes it. The Builder collects a title, button texts and click handlers. The
 * setButton1/setButton2 overloads that take a permission string make the button start a Dexter
 * permission check, reported to a BackgroundThreadPermissionListener bound to the builder's
 * activity. create() picks the big layout when both buttons have text and the small one otherwise,
 * and sizes the window to match. It then hands the layout to the dialog so that setBtnBackground
 * can later restyle a button.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.PermissionListener;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.permission.BackgroundThreadPermissionListener;
import eu.pelnemex.conversations.ui.BaseActivity;

public class PermissionDialog extends Dialog {
    /**
     * Flag values for setBtnBackground: BTN1 selects the first button, and any other value selects
     * the second.
     */
    private static final int BTN1=1;
    private static final int BTN2=2;
    @SuppressWarnings("unused")
    private static final int BTN3=3;
    /**
     * Set by the one-argument constructor, which create() uses; setBtnBackground loads its
     * drawables through it.
     */
    private Context context;
    /**
     * The inflated layout, stored by create() through setLayoutView; setBtnBackground does nothing
     * while it is null.
     */
    private View layoutView;

    public void setLayoutView(View layoutView) {
        this.layoutView = layoutView;
    }

    public PermissionDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PermissionDialog(Context context, int theme) {
        super(context, theme);
    }

    protected PermissionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Chooses one of four drawables for a button: the big pair when both buttons are visible and
     * the small pair otherwise, then permission_s_* when isS is true and permission_u_* when it is
     * false. For example, with only btn1 visible, flag BTN1 and isS true give btn1tv the
     * permission_s_small background.
     */
    public void setBtnBackground(int flag,boolean isS){
        if(layoutView!=null){
            TextView btn1tv = layoutView.findViewById(R.id.btn1tv);
            TextView btn2tv = layoutView.findViewById(R.id.btn2tv);
            int u = R.drawable.permission_u_big;
            int s = R.drawable.permission_s_big;
            // The empty branch keeps the big drawables when both buttons are visible.
            if(btn1tv.getVisibility()==View.VISIBLE&&btn2tv.getVisibility()==View.VISIBLE){
            }else{
                u = R.drawable.permission_u_small;
                s = R.drawable.permission_s_small;
            }
            if(!isS){
                s = u;
            }
            if(BTN1==flag){
                btn1tv.setBackground(context.getResources().getDrawable(s));
            }else{
                btn2tv.setBackground(context.getResources().getDrawable(s));
            }
        }
    }


    public static class Builder {

        private Context context;
        private String title=null,stringbtn1=null,stringbtn2=null;
        private boolean cancelable=true;
        private TextView btn1tv,btn2tv;
        private PermissionListener permissionListener;

        /**
         * Unlike the white dialogs, touches outside do not close this one by default.
         */
        private boolean canceledOnTouchOutside=false;

        private View.OnClickListener btn1ClickListener;
        private View.OnClickListener btn2ClickListener;

        public Builder(Activity context) {
            this.context = context;
            // The activity is cast to BaseActivity for the permission listener, so any other
            // Activity fails here with ClassCastException.
            permissionListener = new BackgroundThreadPermissionListener((BaseActivity) context);
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each click starts a Dexter check for the given permission unless a Dexter request is
         * already in progress, so rapid taps do not start overlapping requests; results go to the
         * shared permissionListener.
         */
        public Builder setButton1(int text, String permission) {
            this.stringbtn1 = context.getString(text);
            this.btn1ClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!Dexter.isRequestOngoing()){
                        Dexter.checkPermission(permissionListener,permission);
                    }
                }
            };
            return this;
        }

        public Builder setButton2(int text,String permission) {
            this.stringbtn2 = context.getString(text);
            this.btn2ClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!Dexter.isRequestOngoing()){
                        Dexter.checkPermission(permissionListener,permission);
                    }
                }
            };
            return this;
        }

        /**
         * Plain variant: a null listener leaves the button showing its text but with no click
         * handler.
         */
        public Builder setButton1(int text,@Nullable View.OnClickListener listener) {
            this.stringbtn1 = context.getString(text);
            this.btn1ClickListener = listener;
            return this;
        }

        public Builder setButton1(String text,@Nullable View.OnClickListener listener) {
            this.stringbtn1 = text;
            this.btn1ClickListener = listener;
            return this;
        }

        public Builder setButton2(int text,@Nullable View.OnClickListener listener) {
            this.stringbtn2 = context.getString(text);
            this.btn2ClickListener = listener;
            return this;
        }

        public Builder setButton2(String text,@Nullable View.OnClickListener listener) {
            this.stringbtn2 = text;
            this.btn2ClickListener = listener;
            return this;
        }


        public Builder setCancelable(boolean cancelable) {
            this.cancelable=cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
            this.canceledOnTouchOutside=canceledOnTouchOutside;
            return this;
        }


        /**
         * The dialog is created with the one-argument constructor so that context is set for
         * setBtnBackground.
         */
        public PermissionDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final PermissionDialog dialog = new PermissionDialog(context);
            View layout;
            boolean small=false;
            // Both texts set selects the big layout; if either one is missing, the small layout
            // and the narrower width below are used.
            if(stringbtn1!=null&&stringbtn2!=null){
                layout=inflater.inflate(R.layout.dialog_permission_big, null);
            }else{
                layout=inflater.inflate(R.layout.dialog_permission_small, null);
                small=true;
            }

            ((TextView)layout.findViewById(R.id.titletv)).setText(title);

            // Kept in builder fields so the wrapping listeners can pass the TextView itself as the
            // clicked view.
            btn1tv=layout.findViewById(R.id.btn1tv);
            if(stringbtn1!=null){
                btn1tv.setText(stringbtn1);
                if(btn1ClickListener!=null){
                    btn1tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Button clicks do not dismiss the dialog; closing is left to the
                            // dismiss icon and the cancel settings.
                            btn1ClickListener.onClick(btn1tv);
                        }
                    });
                }
            }else{
                // A button without text is hidden, which also makes setBtnBackground use the small
                // drawables.
                btn1tv.setVisibility(View.GONE);
            }
            btn2tv=layout.findViewById(R.id.btn2tv);
            if(stringbtn2!=null){
                btn2tv.setText(stringbtn2);
                if(btn2ClickListener!=null) {
                    btn2tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn2ClickListener.onClick(btn2tv);
                        }
                    });
                }
            }else{
                btn2tv.setVisibility(View.GONE);
            }
            ImageView dismissiv = layout.findViewById(R.id.dismissiv);

            dismissiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);
            // Must follow inflation so setBtnBackground can find btn1tv and btn2tv in the stored
            // layout.
            dialog.setLayoutView(layout);

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;

            // The window width comes from a dimension resource matching the chosen layout, small
            // or big.
            if(small){
                lp.width = context.getResources().getDimensionPixelSize(R.dimen.permission_dialog_width_small);
            }else{
                lp.width = context.getResources().getDimensionPixelSize(R.dimen.permission_dialog_width_big);
            }
            // Writing the changed parameters back to the window applies the center gravity and the
            // width.
            dialog.getWindow().setAttributes(lp);

            return dialog;
        }
    }
}
