/*
 * Holds one user's profile as parsed from JSON and written back to it. Fields are filled by Gson
 * or by fromParts and read through getters, and a few setters let callers change the profile after
 * parsing. getAvatarUrl joins the two avatar fields, and toString serialises the whole object
 * through JsonUtil.
 */
package eu.pelnemex.conversations.model.own;

import eu.pelnemex.conversations.common.util.JsonUtil;

import java.io.Serializable;

/**
 * A user as the backend sends it (Gson keys = field names). Strings start as "" so a key missing
 * from the JSON never gives null.
 */
public class UserInfo implements Serializable {
    private String id = "";
    private String jid = "";
    private String pid = "";
    private String username = "";
    private String alphabetic = "";
    private String gender = "";
    private String country = "";
    private String mobile = "";
    private String profile = "";
    private String avatarUrlPath = "";
    private String avatarUrlName = "";
    private String status = "";
    private String type = "";
    /**
     * Stays 0 when the JSON has no createTime. fromParts takes no time and leaves it at 0 as well,
     * so setCreateTime must supply it.
     */
    private long createTime = 0;

    public UserInfo() {
    }

    /**
     * The arguments are stored as given, so a null passed here stays null, unlike the "" that a
     * missing JSON key leaves. createTime is not a parameter.
     */
    public static UserInfo fromParts(String id, String jid, String pid, String username, String alphabetic,
                                     String gender, String country, String mobile, String profile,
                                     String avatarUrlPath, String avatarUrlName, String status, String type) {
        UserInfo u = new UserInfo();
        u.id = id;
        u.jid = jid;
        u.pid = pid;
        u.username = username;
        u.alphabetic = alphabetic;
        u.gender = gender;
        u.country = country;
        u.mobile = mobile;
        u.profile = profile;
        u.avatarUrlPath = avatarUrlPath;
        u.avatarUrlName = avatarUrlName;
        u.status = status;
        u.type = type;
        return u;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public String getPid() {
        return pid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAlphabetic() {
        return alphabetic;
    }

    public void setAlphabetic(String alphabetic) {
        this.alphabetic = alphabetic;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /** The avatar's full URL, path + "/" + name, as the adapters build it. */
    public String getAvatarUrl() {
        // With both parts empty the result is "/", and a null part becomes the text "null" through
        // string concatenation. Example: path "img" and name "x.png" give "img/x.png".
        return avatarUrlPath + "/" + avatarUrlName;
    }

    public String getAvatarUrlPath() {
        return avatarUrlPath;
    }

    public void setAvatarUrlPath(String avatarUrlPath) {
        this.avatarUrlPath = avatarUrlPath;
    }

    public String getAvatarUrlName() {
        return avatarUrlName;
    }

    public void setAvatarUrlName(String avatarUrlName) {
        this.avatarUrlName = avatarUrlName;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // The JSON form is also the text form, so any logging or concatenation of this object
        // writes out every field, mobile number included.
        return JsonUtil.packageJsonObject(this);
    }
}
