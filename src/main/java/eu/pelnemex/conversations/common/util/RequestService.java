/*
 * Declares the server's HTTP endpoints as a Retrofit interface: a Retrofit instance turns each
 * method into a Call<String>, and executing or enqueuing that call yields the raw response body as
 * a string. Shared constants supply each endpoint's path and each parameter's name, so changing
 * one constant renames it for every method that uses it. Methods marked @FormUrlEncoded put their
 * @Field values in the POST body. Methods with @Query add their values to the URL, even on POST.
 * The @Body methods send a string the caller has already built as the whole request body.
 */
package eu.pelnemex.conversations.common.util;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RequestService {

    /**
     * Query and form parameter names shared by the methods below. Changing a value changes the
     * name the server receives. Calls that carry a password send it as a form field in the POST
     * body, not in the URL.
     */
    String MOBILE = "mobile";
    String IDENTIFYCODE = "identifycode";
    String PASSWORD = "password";
    String USER_NAME = "username";
    String NEWPASSWORD = "newpassword";
    String OLDPASSWORD = "oldpassword";
    String ID = "id";
    String MESSAGE = "message";
    String KEY = "key";
    String URL_PATH = "urlpath";
    String URL_NAME = "urlname";
    String GENDER = "gender";
    String PROFILE = "profile";
    String TUID = "tuid";
    String RESOURCE = "resource";
    String REMARKS = "remark";
    String MALE = "male";
    String FEMALE = "female";
    String TOKEN = "token";
    String VIDEO = "video";

    /**
     * These paths begin with a slash, so Retrofit resolves them against the root of the base URL's
     * host, and any path segment in the base URL is dropped.
     */
    String LOGIN = "/user/login";
    String REGISTER_CHECK_IDENTIFY = "/user/register/checkidentifycode";
    String REGISTER_IDENTIFY = "/user/register/identifycode";
    String REGISTER = "/user/register";
    String SET_USERNAME = "/user/set/username";
    String CHANGE_PW_CHECK_IDENTIFY = "/user/changepassword/checkidentifycode";
    String CHANGE_PASS_IDENTIFY = "/user/changepassword/identifycode";
    String CHANGE_PASS = "/user/changepassword";
    String CHANGE_PASS_LOGINED = "/user/set/password";
    String SET_AVATAR = "/user/set/avatar";
    String SET_GENDER = "/user/set/gender";
    String SET_PROFILE = "/user/set/profile";
    String SET_DEVICE_TOKEN = "/user/set/devicetoken";
    String CHECK_IF_REGIS = "/user/register/check";
    String CHECK_UPDATE = "/version/checkupdate";

    String CONTACT_PHONEBOOK = "/contact/phonebook";
    String CONTACT_PHONE_LIST = "/contact/phone/list";
    String CONTACT_LIST = "/contact/list";
    String CONTACT_LIST_NEW = "/contact/listnew";
    String CONTACT_SEARCH = "/contact/search";
    String CONTACT_ADD = "/contact/add";
    String CONTACT_DELETE = "/contact/delete";
    String CONTACT_CONFIRM = "/contact/confirm";
    String CONTACT_BLOCK = "/contact/block";
    String CONTACT_UNBLOCK = "/contact/unblock";
    String CONTACT_SET_REMARKS = "/contact/remark";
    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path
     * rather than the host root.
     */
    String CONTACT_PHONE_INVITE = "contact/phone/invite";
    String CONTACT_PHONE_SYNC = "/contact/phone/sync";

    String UPLOAD_AUDIO = "/upload/audio";
    String UPLOAD_IMAGE = "/upload/image";
    String UPLOAD_CHAT_VIDEO = "/upload/chat/video";

    String CAPTURE = "capture";
    String DOWNLOAD = "/download";


    @FormUrlEncoded
    @POST(LOGIN)
    Call<String> login(@Field("country") String country, @Field(MOBILE) String mobile, @Field(PASSWORD) String password);


    @POST(CHECK_IF_REGIS)
    Call<String> checkIfRegitered(@Query("country") String country, @Query(MOBILE) String mobile);


    @POST(REGISTER_CHECK_IDENTIFY)
    Call<String> registerCheckIdentify(@Query("country") String country, @Query(MOBILE) String mobile,@Query(IDENTIFYCODE) String identifycode);


    @POST(REGISTER_IDENTIFY)
    Call<String> registerIdentify(@Query(MOBILE) String mobile);


    /**
     * The verification code travels in the same form body as the password and user name, so all
     * five values reach the server in one request.
     */
    @FormUrlEncoded
    @POST(REGISTER)
    Call<String> register(@Field("country") String country, @Field(MOBILE) String mobile, @Field(PASSWORD) String password,
                          @Field(USER_NAME) String username,@Field(IDENTIFYCODE) String identifycode);


    @POST(SET_USERNAME)
    Call<String> setUserName(@Query(USER_NAME) String username);


    @POST(CHANGE_PW_CHECK_IDENTIFY)
    Call<String> changePasswordIdentifyCheck(@Query("country") String country, @Query(MOBILE) String mobile,@Query(IDENTIFYCODE) String identifycode);

    @POST(CHANGE_PASS_IDENTIFY)
    Call<String> changePassIdentify(@Query("country") String country, @Query(MOBILE) String mobile);


    @FormUrlEncoded
    @POST(CHANGE_PASS)
    Call<String> changePass(@Field("country") String country,@Field(MOBILE) String mobile, @Field(PASSWORD) String password, @Field(IDENTIFYCODE) String identifycode);


    /**
     * Only the old and new passwords are sent here, whereas changePass identifies the account by
     * country, mobile and identify code.
     */
    @FormUrlEncoded
    @POST(CHANGE_PASS_LOGINED)
    Call<String> changePassAfterLogined(@Field(OLDPASSWORD) String oldpassword, @Field(NEWPASSWORD) String newpassword);


    @POST(SET_AVATAR)
    Call<String> setAvatar(@Query(URL_PATH) String urlpath, @Query(URL_NAME) String urlname);


    @POST(SET_GENDER)
    Call<String> setGender(@Query(GENDER) String gender);


    @POST(SET_PROFILE)
    Call<String> setProfile(@Query(PROFILE) String profile);

    @POST(CHECK_UPDATE)
    Call<String> checkUpdate(@Body String versionBody);


    @POST(CONTACT_PHONEBOOK)
    Call<String> uploadPhoneContact(@Body String toContactAddressJson);


    @POST(CONTACT_PHONE_SYNC)
    Call<String> contactPhoneSync(@Body String tuidsBody);


    @POST(CONTACT_ADD)
    Call<String> contactAdd(@Query(ID) String id, @Query(MESSAGE) String message);


    @POST(CONTACT_DELETE)
    Call<String> contactDelete(@Query(ID) String id);

    @POST(CONTACT_CONFIRM)
    Call<String> contactConfirm(@Query(ID) String id);


    /**
     * contactBlock and contactUnBlock send the same two query parameters and differ only in their
     * path.
     */
    @POST(CONTACT_BLOCK)
    Call<String> contactBlock(@Query(ID) String id, @Query(RESOURCE) String resource);


    @POST(CONTACT_UNBLOCK)
    Call<String> contactUnBlock(@Query(ID) String id, @Query(RESOURCE) String resource);


    @POST(CONTACT_SET_REMARKS)
    Call<String> contactSetRemarks(@Query(ID) String id, @Query(REMARKS) String remarks);

    @POST(CONTACT_PHONE_INVITE)
    Call<String> inviteContact(@Query("country") String country,@Query(MOBILE) String mobile,@Query(MESSAGE) String message);

    /**
     * Both listContact overloads call the same path; this one adds no header of its own.
     */
    @GET(CONTACT_LIST)
    Call<String> listContact();

    /**
     * Retrofit accepts the overload because the parameter lists differ; the token is sent as a
     * "token" header, and a null token leaves the header out.
     */
    @GET(CONTACT_LIST)
    Call<String> listContact(@Header("token") String token);

    @GET(CONTACT_PHONE_LIST)
    Call<String> listPhoneContact();

    @GET(CONTACT_LIST_NEW)
    Call<String> contactListNew();

    @GET(CONTACT_SEARCH)
    Call<String> contactSearch(@Query(KEY) String key);

}
