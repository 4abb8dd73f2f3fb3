/*
 * Shared static values for the app: host names and the HTTPS prefix, local and server error codes,
 * HTTP status codes, request parameter keys, handler and intent codes, message attribute keys, and
 * page sizes. Nested static classes group related codes, so callers write
 * Constants.NetErrorCode.TOKEN_EXPIRED and similar. Most fields are compile-time constants.
 * appVersionName, appVersionCode, XMPP_HOST and UPLOAD_TAG are not final, so any code can reassign
 * them at runtime, and because they are static every later reader in the process sees the change.
 * birthdaySdf is a single formatter instance shared by everything that reads it.
 */
package eu.pelnemex.conversations.common;

import java.text.SimpleDateFormat;

public class Constants {
	
	//本地Host
	public static final String HOST_NAME = "media.chatservice.example";
	/**
	 * The value already includes the "://" separator, so a URL is built by plain concatenation,
	 * e.g. HTTPS_PROTOCOL_HEAD + HOST_NAME with no extra characters between them.
	 */
	public static final String HTTPS_PROTOCOL_HEAD = "https://";
	public static final String SELF = "self";

	/**
	 * These two start as null and 0 and hold nothing until some code assigns them, so readers must
	 * cope with those defaults.
	 */
	public static String appVersionName = null;
	public static int appVersionCode = 0;
	
	/**
	 * Unlike the other host constants this one is not final, so it can be overridden at runtime
	 * and the new value applies process-wide.
	 */
	public static String XMPP_HOST = "xmpp.chatservice.example";
	//文件上传host
	public static final String UPLOAD_HOST_NAME = "media.chatservice.example";

	public static final String FOLDER = "conversations";

	/**
	 * Recording limits are in milliseconds: 1000 ms is one second, and the maximum 60 * 1000 is
	 * 60000 ms, one minute.
	 */
	public static final long VOICE_RECORD_TIME_MIN_MS = 1000;
	
	public static final long VOICE_RECORD_TIME_MAX_MS = 60 * 1000;
	
	/**
	 * Not final, so its value can be replaced at runtime like the other mutable statics.
	 */
	public static String UPLOAD_TAG = "UPLOAD_TAG";

	public static final String TYPE_IMAGE = "image";//图片
	public static final String TYPE_VOICE = "voice";//语音
	public static final String TYPE_VIDEO = "video";//视频

	/**
	 * Local codes occupy 50001–50006, apart from every NetErrorCode range, so one int can be
	 * checked against both sets without ambiguity. Values are not in declaration order
	 * (FILE_NOT_EXIST 50003 follows REQUEST_CANCELED 50004), so choose any new code by value, not
	 * by position.
	 */
	public static class LocalErrorCode {
		public static final int NETWORK_ERROR = 50001;
		public static final int JSON_ERROR = 50002;
		public static final int REQUEST_CANCELED = 50004;
		public static final int FILE_NOT_EXIST = 50003;
		public static final int LOGIN_ERROR = 50005;
		public static final int CHANGE_PASS_ERROR = 50006;
	}

	/**
	 * Server codes are grouped by leading digit: 10001–10018 cover verification codes, passwords,
	 * tokens and login; 20001–20004 cover user accounts; 30001–30014 cover contacts, invitations
	 * and blocking; 40001–40009 cover uploads and sending restrictions. A new code should go into
	 * the range of its group.
	 */
	public static class NetErrorCode {
		public static final int IDENTIYI_TOO_FAST = 10001;//获取验证码过于频繁
		public static final int MOBILE_ILEAGAL = 10002;//手机格式非法
		public static final int IDENTIFY_TOO_MUCH = 10003;//已获取验证码次数过多
		public static final int IDENTIFY_UNKNOWN_ERROR = 10004;//绑定发送验证码平台失败
		public static final int IDENTIFY_USED = 10005;//验证码已使用
		public static final int IDENTIFY_EXPIRED = 10006;//验证码已过期
		public static final int IDENTIFY_INCORRECT = 10007;//验证码错误
		public static final int PASSWORD_ILEAGAL = 10008;//密码格式非法
		public static final int PASSWORD_INCORRECT = 10009;//密码错误
		public static final int TOKEN_GENERATE_FAILED = 10010;//生成token失败
		public static final int TOKEN_NEED = 10011;//需要token
		public static final int TOKEN_INCORRECT = 10012;//token失效
		public static final int TOKEN_EXPIRED = 10013;//token过期
		public static final int THIRD_LOGIN_FAILED = 10014;//第三方帐号登录失败
		public static final int LOGIN_TYPE_FAILED = 10015;//登录类型错误
		public static final int TOKEN_REFRESH_INVALIDED = 10016;//refreshtoken无效
		public static final int TOKEN_REFRESH_EXPIRED = 10017;//refreshtoken过期
		public static final int TOKEN_EXPIRED_KICKED_OUT = 10018;//token过期，被踢出
        public static final int USER_STATUS_ERROR = 20001;//status错误
		public static final int USER_REGITED = 20002;//该email或手机号已被注册
		public static final int USER_UNKOWN = 20003;//无法找到当前用户
		public static final int USER_GENDER_FAILED = 20004;//用户性别错误
		public static final int UPLOAD_NO_FILE = 40001;//没有上传文件
		public static final int UPLOAD_NUM_ERROR = 40002;//上传文件数量错误
		public static final int UPLOAD_NO_FILE_1 = 40003;//取不到上传文件路径
		public static final int UPLOAD_NO_SIZE = 40004;//取不到上传文件大小
		public static final int UPLOAD_FAILED = 40005;//上传失败
		public static final int SEND_USER_BLOCK_ME = 40006;//发送对象屏蔽我
		public static final int SEND_USER_BLOCK_HIM = 40007;//发送对象被我屏蔽
		public static final int SEND_USER_WAITING_CONFIRM = 40008;//发送对象待确认关系
		public static final int SEND_USER_UNFRIEND = 40009;//发送对象未加好友
		public static final int ASYNC_LOCAL_PHONEBOOK_FAILED = 30001;//同步本地通讯录失败
		public static final int INVITE_ERROR_0 = 30002;//邀请密友数量为0
		public static final int INVITE_ERROR_1 = 30003;//邀请密友数量超上限
		public static final int INVITE_ERROR_2 = 30004;//邀请密友中有非法用户
		public static final int INVITE_ERROR_3 = 30005;//非密友朋友已达上限
		public static final int INVITE_ERROR_4 = 30006;//邀请过于频繁
		public static final int INVITE_ERROR_5 = 30007;//邀请对象中有已添加为密友的用户
		public static final int NOT_FRIEND = 30008;//此用户不是您的密友
		public static final int FRIEND_REQUEST_ALREADY_SENT = 30009;//验证信息已经发送
		public static final int CONFIRM_FAILED = 30010;//确认好友关系失败
		public static final int ALREADY_BLOCKED = 30011;//用户已被屏蔽
		public static final int NOT_BLOCKED_YET = 30012;//用户没有被屏蔽过
		public static final int CANNOT_BLOCK_BECAUSE_NOT_FRIEND = 30013;//由于不是好友关系，不能屏蔽
		public static final int CANNOT_UNBLOCK_BECAUSE_NOT_FRIEND = 30014;//由于不是好友关系，不能取消屏蔽
        
	}

	/**
	 * These are the standard HTTP statuses 200 OK, 401 Unauthorized, 403 Forbidden and 404 Not
	 * Found.
	 */
	public static class NetStatusCode {
		public static final int OK = 200;
		public static final int TOKEN_ERROR = 401;
		public static final int ACCESS_DENY = 403;
		public static final int NOT_FOUND = 404;

	}

	public static class TimeOut {
		/**
		 * No time unit is attached to the 15 here, so check how the value is interpreted where it
		 * is used before changing it.
		 */
		public static final int CONNECT_TIMEOUT = 15;
	}
	
	/**
	 * Values are the literal parameter names sent in requests, and several differ from their
	 * constant names (PHONE is "numbers", LAST_ID is "id", REQUEST_CONTENT is "report_content"),
	 * so change a value only when the server's field name changes.
	 */
	public static class RequestParamenter {
		public static final String NICK_NAME = "nickname";
		public static final String TOKEN = "token";
		public static final String PROFILE = "profile";
		public static final String GENDER = "gender";
		public static final String BIRTHDAY = "birthday";
		public static final String PHONE = "numbers";
		public static final String ACCESS_TOKEN = "accessToken";
		public static final String OPEN_ID = "openid";
		public static final String CLIENT_TYPE = "clientType";
		public static final String CLIENT_VERSION = "clientVersion";
		public static final String UPDATE_TIMESTAMP = "updateTimeStamp";
		public static final String EMAIL = "email";
		public static final String PASSWD = "passwd";
		public static final String PAGE_COUNT = "count";
		public static final String LAST_TIME = "time";
		public static final String LAST_ID = "id";
		public static final String REQUEST_CONTENT = "report_content";
		public static final String REQUEST_TYPE = "report_type";
		public static final String IDENTIFY_CODE = "identifycode";
		public static final String ARTICLE_ID = "article_id";
		public static final String ARTICLE_TITLE = "title";
		public static final String SELECTION_ID = "selection_id";
		public static final String AVATAR_URL = "avatar_url";
		public static final String PIC_ONE_URL = "pic_one_url";
		public static final String PIC_TWO_URL = "pic_two_url";
		public static final String BLACK_USER_ID = "black_user_id";
		public static final String TYPE = "type";
		public static final String USER_ID = "user_id";
        public static final String TARGET = "target";
    }
	
	/**
	 * Handler message codes 0, 1 and 2 must stay distinct so one handler can tell the three
	 * messages apart.
	 */
	public static class MsgWhat {
		public static final int MSG_CAMERA = 0;
		public static final int MSG_GALLARY = 1;
		public static final int MSG_SET_BITMAP = 2;
	}
	
	/**
	 * Request codes are spaced by 100 and must stay distinct, because a returned result is matched
	 * to its request only by this number.
	 */
	public static class IntentRequestCode {
		public static final int START_CAMERA_INTENT_REQUEST_CODE = 100;
		public static final int START_GALLARY_INTENT_REQUEST_CODE = 200;
		public static final int START_CROP_INTENT_REQUEST_CODE = 300;
		public static final int START_EDIT_EMAIL_REQUEST_CODE = 400;
		public static final int START_EDIT_NICKNAME_REQUEST_CODE = 500;
		public static final int START_EDIT_INTRO_REQUEST_CODE = 600;
	}

	//图片加载线程池大小
	public static final int IMAGE_LOADER_THREAD_POOL_SIZE = 4;

	/**
	 * The pattern writes a four-digit year, a two-digit month and a two-digit day, each followed
	 * by the Chinese year, month or day character; no locale is passed, so the default locale
	 * applies.
	 */
	public static final SimpleDateFormat birthdaySdf = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Upper bound of 16 for the message that goes with an add request.
     */
    public static final int MAX_ADD_MESSAGE_LENGTH = 16;

    public static final String CUSTOM_TYPE = "custom-type";
    //日常
    public static final String MESSAGE_CUSTOM_DAILY = "Daily";
    //热点
    public static final String MESSAGE_CUSTOM_TREND = "Trend";

    //热点
    public static final int TREND_TOPIC_NUM = 100;
    //日常
    public static final int DAILY_TOPIC_NUM = 10;

    /**
     * Attribute keys are plain strings, so stored values are strings too.
     */
    public static final String ATTRIBUTE_WIDTH = "width";
    public static final String ATTRIBUTE_HEIGHT = "height";
    public static final String ATTRIBUTE_SIZE = "size";
    public static final String ATTRIBUTE_LOCALPATH = "local-path";
    public static final String ATTRIBUTE_TIME_SPAN = "time-span";
    public static final String ATTRIBUTE_OPENED = "opened";

    /**
     * The opened marker is the string "1", so a check against it must compare strings with equals,
     * not numbers.
     */
    public static final String IS_OPENED = "1";
    public static final String CHAT_VIDEO_TYPE_MP4 = "mp4";
    public static final String CHAT_VIDEO_TYPE_M3U8 = "m3u8";

    /**
     * The base ends with "/", so a file name can be appended directly; it uses plain http rather
     * than HTTPS_PROTOCOL_HEAD.
     */
    public static final String M3U8_DOWNLOAD_URL = "http://videos.chatservice.example/chat_videos/";
    public static final String EXIT = "EXIT";

    //视频缩略图
    public static final String VIDEO_PREVIEW = "video_preview";
    public static final String VIDEO_TASK_ID = "video_task_id";

    public static final String TAG_USERS = "users";

    public static final String TAG_USER = "user";
    public static final String TAG_URL = "url";

    /**
     * The value is "preview", not "thumbnail"; match on the value when reading or writing this
     * key.
     */
    public static final String TAG_THUMBNAIL = "preview";
    public static final String TAG_PARAMETERS = "parameters";

    public static final String MY_CLIENT_TYPE = "android";

	public static final String USER_INFO = "user_info";

    /**
     * These three strings must stay distinct so a request, a confirmation and a deletion can be
     * told apart by type.
     */
    public static final String TYPE_FRIEND_REQUEST = "add_contact";
    public static final String TYPE_FRIEND_CONFIRM = "confirm_contact";
    public static final String TYPE_FRIEND_DELETE = "delete_contact";

    //屏蔽状态
    public static class BlackUserStatus {

        //正常状态
        public static final int DEFAULT = 0;

        //白名单
        public static final int WHITE = -1;

        //屏蔽
        public static final int BLACK = 1;


        //被屏蔽
        public static final int BLACKED = 2;

        //即屏蔽别人又被别人屏蔽
        public static final int BLACK_AND_BLACKED = 3;
    }

    /**
     * The first string names a preference store and the second a key inside it; both must keep
     * their values or saved counts will no longer be found.
     */
    public static final String ADD_CONTACT_UNREADCOUNT_PREFERENCE = "add_contact_unreadcount_preference";

    public static final String ADD_CONTACT_UNREADCOUNT_NUM = "add_contact_unreadcount_num";

    //new friend 消息接收
	public static final String TYPE_CONTACT_NEW_PHONE_CONTACT = "new_phone_contact";//通讯录新朋友

    public static final String TYPE_CONTACT_NEW_PHONE_CONTACT_TO_ADD = "new_phone_contact_to_add";//未添加的通讯录新朋友

	public static final String NEW_FRIEND_TIPS_PREFERENCE = "NEW_FRIEND_TIPS_PREFERENCE";

    public static final String NEW_FRIEND = "NEW_FRIEND";


	/**
	 * Each value equals its own field name, so keys stay unique as long as field names do.
	 */
	public static class SaveStateKey {
		public static final String SAVE_MAIN_TAB_ACTIVITY_PREIVOUS_ID = "SAVE_MAIN_TAB_ACTIVITY_PREIVOUS_ID";
        public static final String SAVE_OTHER_USER_ARTICLE_LIST_ACTIVITY_USER = "SAVE_OTHER_USER_ARTICLE_LIST_ACTIVITY_USER";
        public static final String SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_USER = "SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_USER";
        public static final String SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_ARTICLES = "SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_ARTICLES";
        public static final String SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_TOTALNUM = "SAVE_OTHER_USER_ARTICLE_PAGE_FRAGMENT_TOTALNUM";
        public static final String SAVE_USER_LIST_ACTIVITY_USER = "SAVE_USER_LIST_ACTIVITY_USER";
    }

	/**
	 * As with SaveStateKey, each key's value repeats its field name, keeping every extra key
	 * unique within an intent.
	 */
	public static class IntentKey {
		public static final String INTENT_KEY_USER = "INTENT_KEY_USER";
		public static final String INTENT_KEY_ARTICLE = "INTENT_KEY_ARTICLE";
		public static final String INTENT_KEY_ARTICLE_LIST = "INTENT_KEY_ARTICLE_LIST";
		public static final String INTENT_KEY_ARTICLE_POSITION = "INTENT_KEY_ARTICLE_POSITION";
		public static final String INTENT_KEY_APP_NAME = "INTENT_KEY_APP_NAME";
		public static final String INTENT_KEY_NEW_APP_URL = "INTENT_KEY_NEW_APP_URL";
		public static final String INTENT_KEY_ARTICLE_TOTAL_NUM = "INTENT_KEY_ARTICLE_TOTAL_NUM";
		public static final String INTENT_KEY_CUSTOM = "INTENT_KEY_CUSTOM";
		//更换手机号
		public static final String INTENT_KEY_PHONE_NUM = "INTENT_KEY_PHONE_NUM";
		//更换密码
		public static final String INTENT_KEY_PASSWD = "INTENT_KEY_PASSWD";
		//邮箱
		public static final String INTENT_KEY_EMAIL = "INTENT_KEY_EMAIL";
		//昵称
		public static final String INTENT_KEY_NICKNAME = "INTENT_KEY_NICKNAME";
		//简介
		public static final String INTENT_KEY_INTRO = "INTENT_KEY_INTRO";
	}

	public static final int ARTICLE_TITLE_COUNT = 30;

	/**
	 * userlistactivity 每一页显示 50条数据
	 */
	public static final int USER_LIST_PAGE_COUNT = 50;

    /**
     * CHOICE_ONE and CHOICE_TWO are the indexes 0 and 1; the sentinels -1 and -2 are negative so
     * they can never be mistaken for an index.
     */
    public static class ArticleChoice {
        public static final int CHOICE_ONE = 0;
        public static final int CHOICE_TWO = 1;
        public static final int DEFAULT_CHOICE = -1;
        public static final int MY_ARTICLE = -2;
    }

	/**
	 * Report types start at 1, not 0.
	 */
	public static class ReportType {
		public static final int TYPE_AD = 1;
		public static final int TYPE_OBSENCE = 2;
		public static final int TYPE_TORT = 3;
	}

	/**
	 * userarticlepagefragment 每一页显示 50条数据
	 */
	public static final int USER_ARTICLE_PAGE_COUNT = 50;

}
