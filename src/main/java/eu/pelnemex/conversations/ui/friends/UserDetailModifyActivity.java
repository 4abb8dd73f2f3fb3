/*
 * Screen that shows the current user's avatar on black and lets the user replace or save it. The
 * title bar's right icon or the menu key opens a bottom dialog with camera, gallery and cancel
 * buttons. A taken or picked image is passed to CropImageActivity. needActivityBack then makes the
 * next onResume finish this screen. A long press on the avatar opens a dialog whose save button
 * saves the current avatar URL. The avatar is redrawn on every resume and when an AVATAR modify
 * event arrives.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dodola.rocoo.Hack;
import com.facebook.drawee.view.SimpleDraweeView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.ActivityUtil;
import eu.pelnemex.conversations.common.PermissionUtils;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.common.CropImageActivity;
import eu.pelnemex.conversations.ui.friends.event.UserModifyEvent;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;
import eu.pelnemex.conversations.ui.widget.AvatarModifyBottomDialog;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

public class UserDetailModifyActivity extends XmppActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = UserDetailModifyActivity.class.getSimpleName();
    private SimpleDraweeView userAvatar;
    /**
     * Set in onActivityResult just before CropImageActivity is started. The onResume that follows
     * then finishes this screen.
     */
    boolean needActivityBack = false;
    /**
     * Remembers where the camera was told to write the photo. The camera result may carry no data
     * URI, and this is the fallback for request 0x302.
     */
    private Uri currentCameraUri = null;

    public UserDetailModifyActivity() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setEnableLightMode(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify);
        initView();
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes a current account exists. An avatar URL containing "/null", such as one ending
        // in "/avatar/null", shows the empty head picture instead of loading.
        String url = ConversationApplication.currentAccount.getUserInfo().getAvatarUrl();
        if (url.contains("/null")) {
            userAvatar.setImageResource(R.drawable.headpic_empty);
        } else {
            userAvatar.setImageURI(url);
        }
        // Checked after the avatar is set, so a pending crop hand-off closes this screen on
        // resume.
        if (needActivityBack) {
            finish();
        }
    }

    private void initActionBar() {
        getTitleBar().setBackgroundColor(getResources().getColor(android.R.color.black));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_white);
        getTitleBar().setTitleSTR(R.string.activity_user_detail_modify_title);
        getTitleBar().getTitleTextView().setTextColor(getResources().getColor(android.R.color.white));
        getTitleBar().setRightIcon(R.drawable.action_more);
        // The left icon behaves like Back, and the right icon opens the avatar dialog.
        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void titleBarLeftClick() {
                onBackPressed();
            }

            @Override
            public void titleBarRightClick() {
                openDialog();
            }
        });
        setBackGroundColor(android.R.color.black);
    }


    private void openDialog() {
        // All three buttons use this activity as listener, and onClick dispatches by view id. Ids
        // not handled in that switch, including the cancel button's unless it shares one, do
        // nothing there.
        new AvatarModifyBottomDialog.Builder(this).setFirstButtonClickListener(R.string.take_photo, this)
                .setSecondButtonClickListener(R.string.choose_pic, this)
                .setThirdButtonClickListener(R.string.cancel, this).setCancelable(true)
                .setCanceledOnTouchOutside(true).create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the avatar dialog and then still passes through openOptionsMenu and
        // the default key handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openDialog();
            super.openOptionsMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        userAvatar = (SimpleDraweeView) this.findViewById(R.id.contact_avatar_photo);
        userAvatar.setOnLongClickListener(this);
        // The save dialog is built once per onCreate and only shown on long press, so its button
        // listener is already attached.
        initSavePicDialog(true);
    }

    Dialog dialog;

    private void initSavePicDialog(boolean isCanceled) {
        // Each call replaces the dialog field with a new one whose layout contains the save
        // button.
        dialog = new Dialog(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.notitle_dialog, null);

        dialog.setContentView(v);
        dialog.setCancelable(true);

        RelativeLayout savePicBtn = (RelativeLayout) v.findViewById(R.id.save_photo);

        savePicBtn.setOnClickListener(this);
    }

    @Override
    protected void refreshUiReal() {

    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onClick(View v) {
        // The first button opens the camera, the second opens the gallery picker, and save_photo
        // comes from the long-press dialog.
        switch (v.getId()) {
            case R.id.custom_dialog_firstButton:
                // Without the camera permission a request is made instead, and the grant callback
                // then opens the camera. A denial does nothing.
                if (PermissionUtils.checkPermission(this, "android.permission.CAMERA")) {
                    getImageFromCamera();
                } else {
                    requestCameraPermission(this);
                }
                break;
            case R.id.custom_dialog_secondButton:
                choosePic();
                break;
            case R.id.save_photo:
                // The dialog is dismissed after the current avatar URL is handed to
                // saveUserAvatar.
                saveUserAvatar(ConversationApplication.currentAccount.getUserInfo().getAvatarUrl());
                dialog.dismiss();
                break;
        }
    }

    private void requestCameraPermission(Context context) {
        PermissionUtils.requestPermission(context, PermissionUtils.REQUEST_CODE_CAMERA,
                "android.permission.CAMERA");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.UiInteractive() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onPermissionsGranted(Object object, int requestCode) {
                Log.v(TAG, "=-=-=StartActivity onPermissionsGranted=-=-=");
                getImageFromCamera();
            }

            @Override
            public void onPermissionsDenied(Object object, int requestCode) {
            }
        });
    }

    private void choosePic() {
        // Single selection with the in-picker camera hidden. The request code 0x301 routes the
        // result to the picker branch of onActivityResult.
        MultiImageSelector.create()
                .showCamera(false) // 是否显示相机. 默认为显示
                .single() // 单选模式
                .start(this, 0x301);

    }

    protected void getImageFromCamera() {
        String status = Environment.getExternalStorageState();
        // The camera starts only when external storage is mounted. Otherwise a toast is shown and
        // nothing is launched.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            // The camera writes its photo to this URI through EXTRA_OUTPUT, and 0x302 routes the
            // result to the camera branch.
            currentCameraUri = xmppConnectionService.getFileBackend().getTakePhotoUri();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentCameraUri);
            startActivityForResult(cameraIntent, 0x302);

        } else {
            Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("userDetailModify", "getImageFromCamera2");
        // Only RESULT_OK is handled. On cancel needActivityBack stays false, so the screen stays
        // open.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            // data can be null, for example from a camera that wrote to EXTRA_OUTPUT and returned
            // no intent.
            if (data != null) {
                uri = data.getData();
            }
            switch (requestCode) {
                case 0x301:
                    needActivityBack = true;
                    // The picker returns its chosen paths under "select_result". In single mode
                    // only the first path is used.
                    List<String> paths = data.getStringArrayListExtra("select_result");
                    Uri pickedUri = Uri.fromFile(new File(paths.get(0)));
                    Log.e("fileBackEnd", pickedUri.toString());
                    ActivityUtil.switchActivity(this, CropImageActivity.class, pickedUri);

                    break;
                case 0x302:
                    // Falls back to the URI given to the camera when the result carries none.
                    if (uri == null) {
                        uri = currentCameraUri;
                    }
                    needActivityBack = true;
                    ActivityUtil.switchActivity(this, CropImageActivity.class, uri);
                    break;
            }
        }
        // super is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserModifyResult(UserModifyEvent userModifyEvent) {
        super.onUserModifyResult(userModifyEvent);
        // Only AVATAR events redraw the avatar from the current account. Other types are left to
        // the superclass.
        switch (userModifyEvent.getType()) {
            case AVATAR:
                userAvatar.setImageURI(ConversationApplication.currentAccount.getUserInfo().getAvatarUrl());
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.contact_avatar_photo) {
            showNoTitleDialog();
        }
        // Returns false, so the long press is not marked as consumed.
        return false;
    }

    public void showNoTitleDialog() {
        dialog.show();
    }
}
