/*
 * Maps one phone-contact row to the xUtils table PhoneContactDb, with column names set by the
 * @Column annotations. It also exposes the row to SortIndex-based sorting. Sorting reads pinyin as
 * the sort key and name as the raw key, so both should be filled before a list is sorted. Every
 * column except index starts as an empty string. The getters and setters read and write the public
 * fields directly.
 */
package eu.pelnemex.conversations.model.own.contact;

import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.ui.friends.SortIndex;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "PhoneContactDb")
public class PhoneContactDb implements  SortIndex{

    /**
     * Primary-key column of the table. Unlike the other columns it has no default value and no
     * getter or setter, so callers must assign it directly before saving.
     */
    @Column(name = "index", isId = true)
    public String index;

    /**
     * The empty-string defaults keep these columns non-null unless a setter or direct assignment
     * stores null.
     */
    @Column(name = "account_uid")
    public String account_uid = "";

    @Column(name = "id")
    public String id = "";  // 联系人id

    @Column(name = "name")
    public String name = "";

    @Column(name = "alphabetic")
    public String alphabetic = ""; //首字母

    @Column(name = "number")
    public String number = ""; //电话号码，默认当第一个

    @Column(name = "relation")
    public String relation = "";

    @Column(name = "remarks")
    public String remarks = "";

    @Column(name = "contactInfoStr")
    public String contactInfoStr = "";

    @Column(name = "phone")
    public String phone = ""; //电话号码

    @Column(name = "pinyin")
    public String pinyin = ""; // 拼音

    public UserInfo userInfo;

    /**
     * Omits index, alphabetic, number, relation and remarks, and prints userInfo under the label
     * contactInfo.
     */
    @Override
    public String toString() {
        return "PhoneContactDb{" +
                "account_uid='" + account_uid + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", contactInfoStr='" + contactInfoStr + '\'' +
                ", phone='" + phone + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", contactInfo=" + userInfo +
                '}';
    }

    /**
     * Sorting uses pinyin rather than name, so a row left with the default "" has an empty key.
     */
    @Override
    public String getSortKey() {
        return pinyin;
    }

    @Override
    public String getRawKey() {
        return name;
    }

    /**
     * Every row reports time 0, so time can never tell two contacts apart during sorting.
     */
    @Override
    public long getTime() {
        return 0;
    }

    public String getAccount_uid() {
        return account_uid;
    }

    public void setAccount_uid(String account_uid) {
        this.account_uid = account_uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactInfoStr() {
        return contactInfoStr;
    }

    public void setContactInfoStr(String contactInfoStr) {
        this.contactInfoStr = contactInfoStr;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getAlphabetic() {
        return alphabetic;
    }

    public void setAlphabetic(String alphabetic) {
        this.alphabetic = alphabetic;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
