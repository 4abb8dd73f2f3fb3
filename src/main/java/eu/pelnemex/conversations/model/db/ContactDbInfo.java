/*
 * Maps a contact onto one row of an xUtils table, one row per account and friend. fromContactInfo
 * builds the row through fill(), which takes the identity and profile columns from the contact's
 * UserInfo. It takes relation, source, validation, remarks and times from the contact itself. The
 * getters read the stored fields back, and subclasses reuse fill() and then add their own columns.
 */
package eu.pelnemex.conversations.model.db;

import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.UserInfo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One friend of one account, flattened from ContactInfo and its UserInfo. The key column "id" is
 * "accountId#userId" (as DbUtil.deleteContactInfoById builds it); getId() returns the user id.
 */
@Table(name = "ContactDbInfo")
public class ContactDbInfo {
    /**
     * The key combines account and user, so the same friend can be stored once for each account;
     * for example, account "a1" and user "u9" give "a1#u9".
     */
    @Column(name = "id", isId = true)
    public String key;
    @Column(name = "account_id")
    public String accountId;
    @Column(name = "uid")
    public String uid;
    @Column(name = "jid")
    public String jid;
    @Column(name = "pid")
    public String pid;
    @Column(name = "username")
    public String username;
    @Column(name = "alphabetic")
    public String alphabetic;
    @Column(name = "gender")
    public String gender;
    @Column(name = "country")
    public String country;
    @Column(name = "mobile")
    public String mobile;
    @Column(name = "profile")
    public String profile;
    @Column(name = "avatarUrlPath")
    public String avatarUrlPath;
    @Column(name = "avatarUrlName")
    public String avatarUrlName;
    @Column(name = "status")
    public String status;
    @Column(name = "type")
    public String type;
    @Column(name = "relation")
    public String relation;
    @Column(name = "source")
    public String source;
    @Column(name = "nameInPhone")
    public String nameInPhone;
    @Column(name = "validation")
    public String validation;
    @Column(name = "remarks")
    public String remarks;
    @Column(name = "createTime")
    public long createTime;
    @Column(name = "confirmTime")
    public long confirmTime;

    /**
     * No-argument constructor, which the database library needs to create objects when it reads
     * rows.
     */
    public ContactDbInfo() {
    }

    public static ContactDbInfo fromContactInfo(ContactInfo contactInfo, String accountId) {
        ContactDbInfo info = new ContactDbInfo();
        info.fill(contactInfo, accountId);
        return info;
    }

    /** Copies the contact (and its user, when set) into this row for the given account. */
    protected void fill(ContactInfo c, String accountId) {
        // With no user attached, fill() falls back to an empty UserInfo. Every user column then
        // becomes "" and the key becomes accountId + "#", with no exception.
        UserInfo u = c.getUserInfo() != null ? c.getUserInfo() : new UserInfo();
        this.accountId = accountId;
        key = accountId + "#" + u.getId();
        uid = u.getId();
        jid = u.getJid();
        pid = u.getPid();
        username = u.getUsername();
        alphabetic = u.getAlphabetic();
        gender = u.getGender();
        country = u.getCountry();
        mobile = u.getMobile();
        profile = u.getProfile();
        avatarUrlPath = u.getAvatarUrlPath();
        avatarUrlName = u.getAvatarUrlName();
        status = u.getStatus();
        type = u.getType();
        // From here on the values come from the contact, not from its user.
        relation = c.getRelation();
        source = c.getSource();
        nameInPhone = c.getNameInPhone();
        validation = c.getValidation();
        remarks = c.getRemarks();
        createTime = c.getCreateTime();
        confirmTime = c.getConfirmTime();
    }

    /**
     * Returns the user id, not the key column. A row is found by its key as accountId + "#" + this
     * id.
     */
    public String getId() {
        return uid;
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

    public String getAalphabetic() {
        return alphabetic;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProfile() {
        return profile;
    }

    public String getAvatarUrlPath() {
        return avatarUrlPath;
    }

    public String getAvatarUrlName() {
        return avatarUrlName;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getRelation() {
        return relation;
    }

    public String getSource() {
        return source;
    }

    public String getNameInPhone() {
        return nameInPhone;
    }

    public String getValidation() {
        return validation;
    }

    public String getRemarks() {
        return remarks;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getConfirmTime() {
        return confirmTime;
    }
}
