/*
 * Lets the user crop the image named by the intent's data URI and makes the result the account
 * avatar. Fresco decodes the image off the UI thread, and a Handler shows it and sizes the top and
 * bottom masks around a square clip area. Tapping the right title button clips the bitmap, writes
 * it as a JPEG and runs ImageUtil on it, then uploads the compressed file. A successful upload
 * leads to a set-avatar request. When that succeeds, the account is updated, a UserModifyEvent is
 * posted, the temporary files are deleted and the activity finishes.
 */
package eu.pelnemex.conversations.ui.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.ImageUtil;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.model.own.ImageInfo;
import eu.pelnemex.conversations.model.own.UrlInfo;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.friends.event.UserModifyEvent;
import eu.pelnemex.conversations.ui.view.ClipScaleImageView;
import eu.pelnemex.conversations.ui.view.CustomTitleBarView;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

public class CropImageActivity extends XmppActivity {
    /**
     * These names are appended to the conversations image directory. clearAllPics deletes all
     * three.
     */
    private static final String TEMP_AVATAR = "/temp_avatar.jpg";
    private static final String TEMP_AVATAR_COMPRESS = "/temp_avatar_compress.jpg";
    private static final String TEMP_AVATAR_THUMBNAIL = "/temp_avatar_thumbnail.jpg";
    private static final String TAG = "CropImageActivity";
    private ImageInfo imageUrlInfo = null;
    private Uri imageUri;
    private ClipScaleImageView userAvatar;
    private LinearLayout maskTop;
    private LinearLayout maskBottom;
    private int maskHeight;

    /**
     * Set by saveBitmap. onSuccess, onError and clearAllPics read it, so they rely on saveBitmap
     * having run first.
     */
    private ImageUtil.ConversationImageProcessResult imgResult;

    public Bitmap bm = null;
    /**
     * Created with the no-argument constructor on the main thread, so handleMessage runs on the UI
     * thread. The decode callback hands its bitmap over through bm and this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            userAvatar.setImageBitmap(bm);
            int topHeight = userAvatar.getHeight();
            int clipHeight = userAvatar.getWidth();
            // With a view 1080 wide and 1500 tall, each mask is 210 high, which leaves a 1080 by
            // 1080 square in the middle.
            maskHeight = (topHeight - clipHeight) / 2;

            //设置上下的遮罩层高度
            ViewGroup.LayoutParams linearLayoutParams = maskTop.getLayoutParams();
            linearLayoutParams.height = maskHeight;
            maskTop.setLayoutParams(linearLayoutParams);

            ViewGroup.LayoutParams linearLayoutParams_b = maskBottom.getLayoutParams();
            linearLayoutParams_b.height = maskHeight;
            maskBottom.setLayoutParams(linearLayoutParams_b);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUri = getIntent().getData();
        initView();
        // Must come after initView, because the decode result is applied to userAvatar and the
        // mask layouts.
        processImageUri(imageUri);

    }

    private void initActionBar() {
        //初始化actionbar
        getTitleBar().setBackgroundColor(getResources().getColor(R.color.primary_yellow));
        getTitleBar().setLeftIcon(R.drawable.titlebar_return_black);
        getTitleBar().setRightIcon(R.drawable.ic_done_black_24dp);
        getTitleBar().setTitleSTR(R.string.crop_image_title);
        getTitleBar().setTitleBarClickListener(new CustomTitleBarView.BtnClickListener() {
            @Override
            public void titleBarLeftClick() {
                onBackPressed();
            }

            @Override
            public void titleBarRightClick() {
                try {
                    // Failures that escape clipping or saving end up here and only show a toast.
                    Bitmap bitmap = userAvatar.clip();
                    saveBitmap(bitmap);
                } catch (Exception e) {
                    Toast.makeText(CropImageActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        setBackGroundColor(R.color.primary_yellow);

    }

    private void initView() {
        setContentView(R.layout.activity_crop_image);
        userAvatar = (ClipScaleImageView) findViewById(R.id.contact_avatar_photo);

        maskTop = (LinearLayout) findViewById(R.id.mask_top);
        maskBottom = (LinearLayout) findViewById(R.id.mask_bottom);
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crop_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * orientation is in degrees. For 90 or 270, the new bitmap's width and height are swapped.
     */
    private Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void processImageUri(Uri uri) {
        // The resize hint keeps the decoded image around 1080 pixels per side, and auto-rotate
        // applies the image's stored orientation.
        ResizeOptions options = new ResizeOptions(1080, 1080);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setAutoRotateEnabled(true)//自动旋转
                .setResizeOptions(options)
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
        // CallerThreadExecutor runs these callbacks on the thread that delivers the result, which
        // is why the bitmap goes through the handler instead of touching views directly.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                bm = bitmap;
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // On failure the view stays empty and the masks keep their layout heights.
                Log.e(TAG, "process bitmap fail");
            }
        }, CallerThreadExecutor.getInstance());

    }

    @Override
    public void onBackendConnected() {

    }

    @Override
    protected void refreshUiReal() {

    }

    /**
     * 保存方法
     */
    public void saveBitmap(Bitmap bm) {
        // Any earlier temp file is removed so the new JPEG replaces it. mkdirs creates the image
        // directory if it is missing.
        File f = new File(PathUtil.getConversationsImageDirectory() + TEMP_AVATAR);
        if (f.exists()) {
            f.delete();
        }
        f.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.flush();
            // The stream is closed before processImage reads the file back from disk.
            out.close();

            ImageUtil imgUtil = new ImageUtil();
            // The result supplies compressPath for the upload, width and height for the ImageInfo,
            // and clearPics for cleanup.
            imgResult = imgUtil.processImage(f.getAbsolutePath());

            HttpRequestModel requestModel = UrlUtil.getUploadImageRequest(imgResult.compressPath, "jpeg");
            HttpUtil.INSTANCE.sendUploadRequest(requestModel, this);
            // The dialog stays up until one of the upload or set-avatar callbacks dismisses it.
            showLoadingDialog();
        } catch (Exception e) {
            // Closes a stream left open when compressing, processing or sending fails partway.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }
            Toast.makeText(CropImageActivity.this, "处理图片失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the files tracked by imgResult, then the three fixed temp files. Delete failures are
     * ignored.
     */
    private void clearAllPics() {
        imgResult.clearPics();
        try {
            (new File(PathUtil.getConversationsImageDirectory() + TEMP_AVATAR)).delete();
            (new File(PathUtil.getConversationsImageDirectory() + TEMP_AVATAR_COMPRESS)).delete();
            (new File(PathUtil.getConversationsImageDirectory() + TEMP_AVATAR_THUMBNAIL)).delete();
        } catch (Exception e) {
        }
    }

    private void updateLocalAvatarUrl(ImageInfo info) {
        //update database and event
        ConversationApplication.currentAccount.getUserInfo().setAvatarUrlPath(info.urlInfo.getUrlPath());
        ConversationApplication.currentAccount.getUserInfo().setAvatarUrlName(info.urlInfo.getUrlName());
        // Persists the new avatar path and name on the current account through the service.
        xmppConnectionService.updateAccount(ConversationApplication.currentAccount);

        UserModifyEvent event = new UserModifyEvent(true, UserModifyEvent.Type.AVATAR);
        EventBus.getDefault().post(event);

        //clear pictures file
        clearAllPics();
    }

    @Override
    public void onSuccess(HttpRequestModel requestModel, String responseStr) {
        super.onSuccess(requestModel, responseStr);
        // Only the upload response is handled here. The set-avatar request carries its own
        // listener, so its responses go there instead of here.
        switch (requestModel.getRequestName()) {
            case "/upload/image":
                //set user avatar
                imageUrlInfo = new ImageInfo(imgResult.width, imgResult.height, UrlInfo.fromJson(responseStr));
                Log.e("imageinfo", imageUrlInfo.urlInfo.getUrlPath() + "/" + imageUrlInfo.urlInfo.getUrlName());
                HttpRequestModel httpRequest = UrlUtil.getSetAvataRequest(imageUrlInfo.urlInfo.getUrlPath(),
                        imageUrlInfo.urlInfo.getUrlName());
                HttpUtil.INSTANCE.sendHttpRequest(httpRequest, new VolleyListener() {
                    @Override
                    public void onSuccess(HttpRequestModel requestModel, String responseStr) {
                        //更新本地头像标识
                        if (imageUrlInfo != null) {
                            updateLocalAvatarUrl(imageUrlInfo);
                            dismissLoadingDialog();
                            CropImageActivity.this.finish();
                        }
                    }

                    @Override
                    public void onError(HttpRequestModel requestModel, int errorCode, VolleyError volleyError) {
                        // If setting the avatar fails, its message is shown and the activity
                        // closes with the local avatar unchanged.
                        Toast.makeText(CropImageActivity.this, volleyError.getMessage(), Toast.LENGTH_LONG).show();
                        dismissLoadingDialog();
                        CropImageActivity.this.finish();
                    }
                }, this/*context*/);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(HttpRequestModel requestModel, int errorCode, VolleyError volleyError) {
        super.onError(requestModel, errorCode, volleyError);

        // On upload failure, the last login account is restored and listeners are told to refresh
        // the avatar. Then the processed images are removed and the activity closes.
        getConversationApplication().restoreLastLoginAccount(this);

        UserModifyEvent event = new UserModifyEvent(true, UserModifyEvent.Type.AVATAR);
        EventBus.getDefault().post(event);

        imgResult.clearPics();
        dismissLoadingDialog();
        CropImageActivity.this.finish();
    }
}
