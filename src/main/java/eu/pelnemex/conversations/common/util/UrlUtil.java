/*
 * Builds backend URLs and HttpRequestModel objects for the messaging client. String constants hold
 * the form-field keys and the endpoint paths. Most builders pair a path constant with whatever
 * HttpUtil.INSTANCE's request service returns for that call. The upload builders instead start
 * from getUploadRequestModel and set the method, params, headers and file paths on the model
 * themselves. Full addresses come from host(), so the "conversations.server" system property can
 * replace the default host. The upload builders read ConversationApplication.currentAccount
 * without a null check, so an account must be set before they are called.
 */
package eu.pelnemex.conversations.common.util;

import android.util.Log;

import com.android.volley.Request;

import eu.pelnemex.conversations.common.HttpRequestModel;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {
    /**
     * Log tag, used by getImageFullUrl when it logs the finished URL.
     */
    public static final String TAG = UrlUtil.class.getSimpleName();

    /**
     * Key for the session token. The upload builders use it as a form parameter or a header name,
     * and ZJJsonObjectRequest uses it as a header name; the value is always the current account's
     * getPassword() result.
     */
    public static final String TOKEN = "token";
    public static final String MESSAGE = "message";
    public static final String APP_GENERATED_ID = "app_generated_id";
    // 上传照片、语音、视频相关配置
    public static final String URL_PATH = "urlpath";
    public static final String URL_NAME = "urlname";

    // 注册，登陆相关的字段
    public static final String MOBILE = "mobile";
    public static final String IDENTIFYCODE = "identifycode";
    public static final String PASSWORD = "password";
    public static final String RESOURCE = "resource";
    public static final String KEY = "key";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_ID = "device_id";
    /**
     * VIDEO and CAPTURE are each used as both key and value in the chat-video upload params, and
     * VIDEO also keys the video file in multiPathMap.
     */
    public static final String VIDEO = "video";
    public static final String CAPTURE = "capture";

    // 联系人相关字段
    public static final String REMARKS = "remark";
    public static final String ID = "id";

    // 个人信息相关
    public static final String USER_NAME = "username";
    public static final String PROFILE = "profile";
    public static final String GENDER = "gender";
    /**
     * Same literals that getSetGenderRequest sends for its boolean.
     */
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String OLDPASSWORD = "oldpassword";
    public static final String NEWPASSWORD = "newpassword";

    // 通讯录相关
    public static final String TUID = "tuid";
    public static final String COUNTRY = "country";

    //API
    public static final String UPLOAD_IMAGE = "/upload/image";
    public static final String UPLOAD_AUDIO = "/upload/audio";
    public static final String UPLOAD_CHAT_VIDEO = "/upload/chat/video";
    /**
     * Equal to the path that getUploadChatVideoRequest builds as UPLOAD_CHAT_VIDEO + "/part".
     */
    public static final String UPLOAD_CHAT_VIDEO_PART = "/upload/chat/video/part";
    public static final String UPLOAD_CHAT_VIDEO_COMPLETE = "/upload/chat/video/complete";
    // 注册，登陆相关的请求接口
    public static final String LOGIN = "/user/login";
    public static final String CHANGE_PW = "/user/changepassword";
    public static final String SET_USERNAME = "/user/set/username";
    public static final String SET_PROFILE = "/user/set/profile";
    public static final String SET_GENDER = "/user/set/gender";
    public static final String SET_AVATAR = "/user/set/avatar";
    public static final String CHANGE_PW_LOGINED = "/user/set/password";
    public static final String SET_DEVICE_TOKEN = "/user/set/devicetoken";
    public static final String REGISTER = "/user/register";
    public static final String REGISTER_IDENTIFY = "/user/register/identifycode";
    public static final String REGISTER_CHECK_IDENTIFY = "/user/register/checkidentifycode";
    public static final String CHANGE_PW_IDENTIFY = "/user/changepassword/identifycode";
    public static final String CHANGE_PW_CHECK_IDENTIFY = "/user/changepassword/checkidentifycode";
    public static final String CHECK_IF_REGIS = "/user/register/check";

    // 联系人相关
    public static final String CONTACT_LIST_NEW = "/contact/listnew";
    public static final String CONTACT_LIST = "/contact/list";
    public static final String CONTACT_SEARCH = "/contact/search";
    public static final String CONTACT_SET_REMARKS = "/contact/remark";
    public static final String CONTACT_ADD = "/contact/add";
    public static final String CONTACT_CONFIRM = "/contact/confirm";
    public static final String CONTACT_PHONE_INVITE = "contact/phone/invite";
    public static final String CONTACT_DELETE = "/contact/delete";
    public static final String CONTACT_BLOCK = "/contact/block";
    public static final String CONTACT_UNBLOCK = "/contact/unblock";

    //通讯录 相关
    public static final String CONTACT_PHONEBOOK = "/contact/phonebook";
    public static final String CONTACT_PHONE_SYNC = "/contact/phone/sync";
    public static final String CONTACT_PHONE_LIST = "/contact/phone/list";

    //检查更新
    public static final String CHECK_UPDATE = "/version/checkupdate";
    public static final String DOWNLOAD = "/download";


    public static String getFullUrl(String baseUrl, String nodeUrl) {
        StringBuilder sb = new StringBuilder();

        if (!StringUtil.isBlank(baseUrl)) {
            sb.append(baseUrl.trim());

            // The check reads the untrimmed baseUrl, while the trimmed value is what was appended.
            if (!baseUrl.endsWith("/")) {
                sb.append("/");
            }
        }

        if (!StringUtil.isBlank(nodeUrl)) {
            sb.append(nodeUrl.trim());
        }

        return sb.toString();
    }

    public static String getImageFullUrl(String baseUrl, String imageLocation, String style) {
        StringBuilder sb = new StringBuilder();

        if (!StringUtil.isBlank(baseUrl)) {
            sb.append(baseUrl.trim());

            if (!baseUrl.endsWith("/")) {
                sb.append("/");
            }
        }

        // Unlike the other two parts, style is appended without trimming.
        if (!StringUtil.isBlank(style)) {
            sb.append(style);
            sb.append("/");
        }

        if (!StringUtil.isBlank(imageLocation)) {
            sb.append(imageLocation.trim());
        }
        Log.d(TAG, "Url : " + sb.toString());

        return sb.toString();
    }

    /**
     * The three overloads below differ only in the fixed style segment they pass through
     * unchanged.
     */
    public static String getImageFullUrl(String baseUrl, String imageLocation) {
        return getImageFullUrl(baseUrl, imageLocation, "c_zoom,w_375,q_70");
    }

    public static String getImageSmallUrl(String baseUrl, String imageLocation) {
        return getImageFullUrl(baseUrl, imageLocation , "c_zoom,w_90,q_70");
    }

    public static String getAvatarBlurFullUrl(String baseUrl, String imageLocation) {
        return getImageFullUrl(baseUrl, imageLocation , "c_lfill,w_150,h_150,e_blur:100");
    }

    /**
     * The model receives both the full address from getUrl and the bare path, so the path can
     * still identify which call a response belongs to.
     */
    public static HttpRequestModel getRequestModel(String path) {
        return new HttpRequestModel(UrlUtil.getUrl(path), path);
    }

    /**
     * Same as getRequestModel but resolved through getUploadUrl.
     */
    public static HttpRequestModel getUploadRequestModel(String path) {
        return new HttpRequestModel(UrlUtil.getUploadUrl(path), path);
    }

    /**
     * This builder and the similar ones below hand the request service's call object to
     * HttpRequestModel together with the path constant naming the endpoint.
     */
    public static HttpRequestModel getLoginRequest(String country, String mobile, String password) {
        return new HttpRequestModel(LOGIN, HttpUtil.INSTANCE.getRequestService().login(country, mobile, password));
    }

    public static HttpRequestModel getSetUserNameUrlRequest(String username) {
        return new HttpRequestModel(SET_USERNAME, HttpUtil.INSTANCE.getRequestService().setUserName(username));
    }

    public static HttpRequestModel getSetProfileRequest(String profile) {
        return new HttpRequestModel(SET_PROFILE, HttpUtil.INSTANCE.getRequestService().setProfile(profile));
    }

    public static HttpRequestModel getSetGenderRequest(boolean isMale) {
        // Maps the boolean onto the same strings as MALE and FEMALE.
        return new HttpRequestModel(SET_GENDER, HttpUtil.INSTANCE.getRequestService().setGender(isMale ? "male" : "female"));
    }

    public static HttpRequestModel getChangePassAfterLoginedRequest(String oldPassword, String newPassword) {
        return new HttpRequestModel(CHANGE_PW_LOGINED, HttpUtil.INSTANCE.getRequestService().changePassAfterLogined(oldPassword, newPassword));
    }

    public static HttpRequestModel getSetAvataRequest(String urlPath, String urlName) {
        return new HttpRequestModel(SET_AVATAR, HttpUtil.INSTANCE.getRequestService().setAvatar(urlPath, urlName));
    }

    public static HttpRequestModel getRegisterRequest(String country, String mobile, String password, String username, String identifycode) {
        return new HttpRequestModel(REGISTER, HttpUtil.INSTANCE.getRequestService().register(country, mobile, password, username, identifycode));
    }

    public static HttpRequestModel getIdentifyCheckRequest(String country, String mobile, String identifycode) {
        return new HttpRequestModel(REGISTER_CHECK_IDENTIFY, HttpUtil.INSTANCE.getRequestService().registerCheckIdentify(country, mobile, identifycode));
    }

    public static HttpRequestModel getCheckIfRegisRequest(String country, String mobile) {
        return new HttpRequestModel(CHECK_IF_REGIS, HttpUtil.INSTANCE.getRequestService().checkIfRegitered(country, mobile));
    }

    /**
     * Sends only the mobile number, while the other identify-code builders also send a country.
     */
    @Deprecated
    public static HttpRequestModel getRegisterIndentifyRequest(String mobile) {
        return new HttpRequestModel(REGISTER_IDENTIFY, HttpUtil.INSTANCE.getRequestService().registerIdentify(mobile));
    }

    public static HttpRequestModel getChangePassRequest(String country, String mobile, String password, String identifycode) {
        return new HttpRequestModel(CHANGE_PW, HttpUtil.INSTANCE.getRequestService().changePass(country, mobile, password, identifycode));
    }

    public static HttpRequestModel getChangePassIdentifyRequest(String country, String mobile) {
        return new HttpRequestModel(CHANGE_PW_IDENTIFY, HttpUtil.INSTANCE.getRequestService().changePassIdentify(country, mobile));
    }

    public static HttpRequestModel getChangePasswordIdentifyCheckRequest(String country, String mobile, String identifycode) {
        return new HttpRequestModel(CHANGE_PW_CHECK_IDENTIFY, HttpUtil.INSTANCE.getRequestService().changePasswordIdentifyCheck(country, mobile, identifycode));
    }

    public static HttpRequestModel getListContactRequest() {
        return new HttpRequestModel(CONTACT_LIST, HttpUtil.INSTANCE.getRequestService().listContact());
    }

    /**
     * Overload that passes an explicit token to the service instead of relying on the service's
     * own default.
     */
    public static HttpRequestModel getListContactRequest(String token) {
        return new HttpRequestModel(CONTACT_LIST, HttpUtil.INSTANCE.getRequestService().listContact(token));
    }

    public static HttpRequestModel getSearchContactRequest(String searchName) {
        return new HttpRequestModel(CONTACT_SEARCH, HttpUtil.INSTANCE.getRequestService().contactSearch(searchName));
    }

    public static HttpRequestModel getSetRemarksRequest(String id, String remarks) {
        return new HttpRequestModel(CONTACT_SET_REMARKS, HttpUtil.INSTANCE.getRequestService().contactSetRemarks(id, remarks));
    }

    public static HttpRequestModel getAddContactRequest(String id, String msg) {
        HttpRequestModel httpRequestModel = new HttpRequestModel(CONTACT_ADD, HttpUtil.INSTANCE.getRequestService().contactAdd(id, msg));
        // The contact id is also stored in the model's params, so it travels with the model to
        // ZJJsonObjectRequest and the listener callbacks.
        Map<String, String> params = new HashMap<>();
        params.put(ID, id);
        httpRequestModel.setParams(params);

        return httpRequestModel;
    }

    public static HttpRequestModel getInviteContactRequest(String mobile, String msg) {
        // The first argument is the fixed value "+86", in the position where the other builders
        // pass the caller's country. The mobile number is then stored under the ID key, as the
        // contact builders store an id.
        HttpRequestModel httpRequestModel = new HttpRequestModel(CONTACT_PHONE_INVITE, HttpUtil.INSTANCE.getRequestService().inviteContact("+86", mobile, msg));
        Map<String, String> params = new HashMap<>();
        params.put(ID, mobile);
        httpRequestModel.setParams(params);

        return httpRequestModel;
    }

    public static HttpRequestModel getConfirmContactRequest(String id) {
        HttpRequestModel httpRequestModel = new HttpRequestModel(CONTACT_CONFIRM, HttpUtil.INSTANCE.getRequestService().contactConfirm(id));
        Map<String, String> params = new HashMap<>();
        params.put(ID, id);
        httpRequestModel.setParams(params);

        return httpRequestModel;
    }

    public static HttpRequestModel getListNewContactRequest() {
        return new HttpRequestModel(CONTACT_LIST_NEW, HttpUtil.INSTANCE.getRequestService().contactListNew());
    }

    public static HttpRequestModel getDeleteContactRequest(String id) {
        return new HttpRequestModel(CONTACT_DELETE, HttpUtil.INSTANCE.getRequestService().contactDelete(id));
    }

    public static HttpRequestModel getUploadImageRequest(String imagePath, String imageType) {
        // Image upload uses the manual-model path: POST, token in the form params, the local file
        // path as content, and an image MIME type built from imageType.
        HttpRequestModel httpRequestModel = getUploadRequestModel(UPLOAD_IMAGE);

        // 设置上传的方式
        httpRequestModel.setMethod(Request.Method.POST);

        // token
        Map<String, String> params = new HashMap<>();
        // Throws a NullPointerException if no account is set.
        params.put(TOKEN, ConversationApplication.currentAccount.getPassword());
        httpRequestModel.setParams(params);

        // 上传图片路径
        httpRequestModel.setContentPath(imagePath);

        Map<String, String> headers = new HashMap<>();
        // For example, imageType "png" gives the header value "image/png".
        headers.put("Content-type", "image/" + imageType);
        httpRequestModel.setHeaders(headers);

        return httpRequestModel;
    }

    /**
     * Mirrors getUploadImageRequest with an audio MIME type and the audio file's path.
     */
    public static HttpRequestModel getUploadAudioRequest(String audioPath, String audioType) {
        HttpRequestModel httpRequestModel = getUploadRequestModel(UPLOAD_AUDIO);

        httpRequestModel.setMethod(Request.Method.POST);

        // token
        Map<String, String> params = new HashMap<>();
        params.put(TOKEN, ConversationApplication.currentAccount.getPassword());
        httpRequestModel.setParams(params);

        // 语音路径
        httpRequestModel.setContentPath(audioPath);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "audio/" + audioType);
        httpRequestModel.setHeaders(headers);

        return httpRequestModel;
    }

    /**
     * Uploads one part of a chat video. Unlike the image and audio uploads, the token goes in a
     * header together with vid, fname and tuid, and the file is attached through multiPathMap
     * under the "video" key rather than through setContentPath.
     */
    public static HttpRequestModel getUploadChatVideoRequest(String videoPath, String videoType, String tuid, String vid, String fname) {
        HttpRequestModel httpRequestModel = getUploadRequestModel(UPLOAD_CHAT_VIDEO + "/part");

        httpRequestModel.setMethod(Request.Method.POST);

        Map<String, String> params = new HashMap<>();
        params.put(VIDEO, VIDEO);
        params.put(CAPTURE, CAPTURE);
        httpRequestModel.setParams(params);
        httpRequestModel.multiPathMap.put(VIDEO, videoPath);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "video/" + videoType);
        headers.put(TOKEN, ConversationApplication.currentAccount.getPassword());
        headers.put("vid", vid);
        headers.put("fname", fname);
        headers.put(TUID, tuid);
        httpRequestModel.setHeaders(headers);

        return httpRequestModel;
    }

    /**
     * Finishing call of a chat-video upload. It attaches the playlist file and the capture image
     * as two multipart files and repeats the same identifying headers as the part upload; no form
     * params are set.
     */
    public static HttpRequestModel getUploadChatVideoCompleteRequest(String m3u8Path, String capturePath, String vid, String fname, String tuid) {
        HttpRequestModel httpRequestModel = getUploadRequestModel(UPLOAD_CHAT_VIDEO_COMPLETE);

        httpRequestModel.setMethod(Request.Method.POST);

        httpRequestModel.multiPathMap.put("m3u8", m3u8Path);
        httpRequestModel.multiPathMap.put("capture", capturePath);

        Map<String, String> headers = new HashMap<>();
        headers.put(TOKEN, ConversationApplication.currentAccount.getPassword());
        headers.put("vid", vid);
        headers.put("fname", fname);
        headers.put(TUID, tuid);
        httpRequestModel.setHeaders(headers);

        return httpRequestModel;
    }

    public static HttpRequestModel getCheckUpdateRequest(String versionStr) {
        return new HttpRequestModel(CHECK_UPDATE, HttpUtil.INSTANCE.getRequestService().checkUpdate(versionStr));
    }

    /** The backend's host: the system property "conversations.server" (e.g. http://127.0.0.1:8090) where set, else the host given. */
    public static String host(String defaultHost) {
        return System.getProperty("conversations.server", defaultHost);
    }

    public static String getUrl(String path) {
        return host("https://sns.example") + path;
    }

    /**
     * Resolves the same way as getUrl.
     */
    public static String getUploadUrl(String path) {
        return host("https://sns.example") + path;
    }

    /**
     * The three phone-contact builders pass a single string to the service, which is received here
     * as the phoneContacts argument.
     */
    public static HttpRequestModel uploadPhoneContact(String phoneContacts) {
        return new HttpRequestModel(CONTACT_PHONEBOOK, HttpUtil.INSTANCE.getRequestService().uploadPhoneContact(phoneContacts));
    }

    public static HttpRequestModel syncPhoneContact(String phoneContacts) {
        return new HttpRequestModel(CONTACT_PHONE_SYNC, HttpUtil.INSTANCE.getRequestService().contactPhoneSync(phoneContacts));
    }

    public static HttpRequestModel getPhoneContact() {
        return new HttpRequestModel(CONTACT_PHONE_LIST, HttpUtil.INSTANCE.getRequestService().listPhoneContact());
    }

    /**
     * Builds a GET-style URL with a query string. This overload writes the scheme and host
     * literally instead of calling host(), so the system property does not affect it.
     */
    public static String getUrl(String path, Map<String, String> params) {
        StringBuilder builder = new StringBuilder();

        builder.append("https://");
        builder.append("sns.example");
        builder.append(path);

        if (params != null && !params.isEmpty()) {
            builder.append("?");
            // HashMap gives no fixed iteration order, so parameter order in the query string can
            // vary.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(entry.getKey());
                builder.append("=");
                // Only values are percent-encoded; keys are written as given.
                builder.append(android.net.Uri.encode(entry.getValue()));
                builder.append("&");
            }

            // drop the trailing '&'
            return builder.substring(0, builder.length() - 1);
        }

        return builder.toString();
    }

    public static HttpRequestModel contactBlockRequest(String id) {
        // Both block calls pass the fixed second argument "phone" alongside the id.
        return new HttpRequestModel(CONTACT_BLOCK, HttpUtil.INSTANCE.getRequestService().contactBlock(id, "phone"));
    }

    public static HttpRequestModel contactUnblockRequest(String id) {
        return new HttpRequestModel(CONTACT_UNBLOCK, HttpUtil.INSTANCE.getRequestService().contactUnBlock(id, "phone"));
    }

}
