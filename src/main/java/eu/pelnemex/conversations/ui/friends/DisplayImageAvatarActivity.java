/*
 * Full-screen viewer for a contact's avatar on a black background. Callers open it through
 * startThisActivity, which puts the ContactInfo in the intent under USER_INFO. onCreate reads it
 * back, loads the avatar URL into the Fresco view and builds a save dialog once. A tap on the
 * image leaves via onBackPressed. A long press shows that dialog, whose save row passes the same
 * URL to the inherited saveUserAvatar.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.utils.DeviceUtils;

public class DisplayImageAvatarActivity extends XmppActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String USER_INFO = "user_info";
    private Dialog dialog;
    private SimpleDraweeView simpleDraweeView;
    private ContactInfo contactInfo;
    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {

    }

    private void initActionbar() {
        // Paints both the title bar and the page background black so the image sits on a dark
        // frame.
        getTitleBar().setBackgroundColor(getResources().getColor(android.R.color.black));
        setBackGroundColor(android.R.color.black);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_avatar);
        initActionbar();

        simpleDraweeView=(SimpleDraweeView)this.findViewById(R.id.display_image_view);
        // The extra must be present, because the cast value is dereferenced on the next line. The
        // save handler also reads this field again at click time.
        contactInfo = (ContactInfo) getIntent().getSerializableExtra(USER_INFO);
        simpleDraweeView.setImageURI(contactInfo.getUserInfo().getAvatarUrl());
        simpleDraweeView.setOnLongClickListener(this);
        simpleDraweeView.setOnClickListener(this);
        // Built with show_top false, so the dialog keeps the window's default gravity.
        initSavePicDialog(false);


    }
    public static void startThisActivity(Context context, ContactInfo contactInfo) {
        Intent intent = new Intent(context, DisplayImageAvatarActivity.class);
        intent.putExtra(USER_INFO, contactInfo);
        context.startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        dialog.show();
        // Returning true consumes the long press, so the click listener's onBackPressed does not
        // also run.
        return true;
    }
    public void initSavePicDialog(boolean show_top) {
        dialog = new Dialog(this);
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.notitle_dialog, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);

       // With show_top, the dialog is pinned to the top centre and pushed down by half the screen
       // width plus half its layout height. For a 1080-wide screen and a height of 200, that is
       // 540 + 100 = 640 pixels.
       if (show_top) {
           Window dialogWindow = dialog.getWindow();
           dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER);
           WindowManager.LayoutParams attributes = dialogWindow.getAttributes();

           attributes.y = DeviceUtils.getScreenWidth(this) / 2
                   + attributes.height / 2;
           dialogWindow.setAttributes(attributes);
       }

        RelativeLayout save_photo = (RelativeLayout) contentView
                .findViewById(R.id.save_photo);
        save_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The URL is read from contactInfo when the row is tapped, then the dialog closes.
               saveUserAvatar(contactInfo.getUserInfo().getAvatarUrl());
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onClick(View view) {
        onBackPressed();
    }
}
