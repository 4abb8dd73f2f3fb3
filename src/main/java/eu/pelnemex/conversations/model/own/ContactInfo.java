/*
 * Represents one contact as the local user sees it: a one-letter relation code, the contact's
 * UserInfo profile, remarks, request validation text, source, phone-book name and two timestamps.
 * Instances are filled from either of two database record types or from JSON through Gson, and are
 * turned back into a record through ContactDbInfo.fromContactInfo. The is* predicates read only
 * the relation code. The SortIndex methods let contact lists sort by the pinyin of the remark,
 * falling back to the profile's alphabetic key.
 */
package eu.pelnemex.conversations.model.own;

import android.text.TextUtils;

import com.dodola.rocoo.Hack;
import com.google.gson.Gson;

import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.Pinyin4jUtil;
import eu.pelnemex.conversations.model.db.ContactDbInfo;
import eu.pelnemex.conversations.model.db.ContactRequestDbInfo;
import eu.pelnemex.conversations.ui.friends.SortIndex;

import java.io.Serializable;

public class ContactInfo implements SortIndex, Serializable{

    private String relation = "-";// w->等待我验证, r->等待对方验证, f->双向好友, b->已屏蔽, s->自己, -->非好友
    private UserInfo userInfo;
    private String remarks;
    /**
     * Both timestamps stay 0 until they are copied from a record; getTime reports createTime.
     */
    private long createTime = 0;
    private long confirmTime = 0;
    private String validation;
    private String source;
    private String nameInPhone;

    public ContactInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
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

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Conversion back to a record is done by ContactDbInfo, which receives bareJid along with this
     * object.
     */
    public ContactDbInfo toContactDbInfo(String bareJid){
        return ContactDbInfo.fromContactInfo(this,bareJid);
    }

    /**
     * A null record gives an empty contact: relation "-", timestamps 0 and no UserInfo, so callers
     * get a non-friend instead of null.
     */
    public static ContactInfo fromContactDbInfo(ContactDbInfo contactDbInfo){
        ContactInfo contactInfo = new ContactInfo();
        if(contactDbInfo != null){
            contactInfo.setRelation(contactDbInfo.getRelation());
            contactInfo.setSource(contactDbInfo.getSource());
            contactInfo.setNameInPhone(contactDbInfo.getNameInPhone());
            contactInfo.setValidation(contactDbInfo.getValidation());
            contactInfo.setRemarks(contactDbInfo.getRemarks());
            contactInfo.setCreateTime(contactDbInfo.getCreateTime());
            contactInfo.setConfirmTime(contactDbInfo.getConfirmTime());
            // The profile is rebuilt from the record's flat columns, including the record's own
            // type.
            contactInfo.setUserInfo(UserInfo.fromParts(contactDbInfo.getId(),contactDbInfo.getJid(),contactDbInfo.getPid(),
                    contactDbInfo.getUsername(),contactDbInfo.getAalphabetic(),contactDbInfo.getGender(),contactDbInfo.getCountry(),
                    contactDbInfo.getMobile(),contactDbInfo.getProfile(),contactDbInfo.getAvatarUrlPath(),contactDbInfo.getAvatarUrlName(),
                    contactDbInfo.getStatus(),contactDbInfo.getType()));
        }
        return contactInfo;
    }

    public static ContactInfo fromContactRequestDbInfo(ContactRequestDbInfo contactRequestDbInfo){
        ContactInfo contactInfo = new ContactInfo();
        if(contactRequestDbInfo != null){
            contactInfo.setRelation(contactRequestDbInfo.getRelation());
            contactInfo.setSource(contactRequestDbInfo.getSource());
            contactInfo.setNameInPhone(contactRequestDbInfo.getNameInPhone());
            contactInfo.setValidation(contactRequestDbInfo.getValidation());
            contactInfo.setRemarks(contactRequestDbInfo.getRemarks());
            contactInfo.setCreateTime(contactRequestDbInfo.getCreateTime());
            contactInfo.setConfirmTime(contactRequestDbInfo.getConfirmTime());
            // Unlike the contact-record path, the type is fixed to "n" here instead of being read
            // from the request record.
            contactInfo.setUserInfo(UserInfo.fromParts(contactRequestDbInfo.getId(),contactRequestDbInfo.getJid(),contactRequestDbInfo.getPid(),
                    contactRequestDbInfo.getUsername(),contactRequestDbInfo.getAalphabetic(),contactRequestDbInfo.getGender(),contactRequestDbInfo.getCountry(),
                    contactRequestDbInfo.getMobile(),contactRequestDbInfo.getProfile(),contactRequestDbInfo.getAvatarUrlPath(),contactRequestDbInfo.getAvatarUrlName(),
                    contactRequestDbInfo.getStatus(),"n"));
        }
        return contactInfo;
    }

    /**
     * Gson builds the object through the no-argument constructor, so JSON without a relation keeps
     * the "-" default.
     */
    public static ContactInfo fromJson(String json){
        return new Gson().fromJson(json, ContactInfo.class);
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(long confirmTime) {
        this.confirmTime = confirmTime;
    }

    /**
     * Each relation check calls equals on the field. If relation was set to null, for instance
     * copied from a record whose column is null, these methods throw NullPointerException.
     */
    public boolean isFriend(){
        return relation.equals("f");
    }

    public boolean isNonFriend() {
        return relation.equals("-");
    }

    public boolean isWaitForOthersConfirm(){ return relation.equals("r");}

    public boolean isWaitForMyConfirm(){ return relation.equals("w");}

    public boolean isBlocked(){ return  relation.equals("b");}
    
    /**
     * Unblocking always sets "f", whatever the relation was before the block.
     */
    public void setBlocked(boolean setblock){
    	if(setblock)
    	      setRelation("b");
    	  else
    		  setRelation("f");
    }
    
    public boolean isMe(){
        return relation.equals("s");
    }

    @Override
    public String toString() {
        return JsonUtil.packageJsonObject(this);
    }

    /**
     * Non-empty remarks are converted by Pinyin4jUtil. With null or empty remarks the key is the
     * profile's alphabetic value, or null when no profile is set.
     */
    @Override
    public String getSortKey() {
        return TextUtils.isEmpty(remarks) ? (userInfo != null ? userInfo.getAlphabetic() : null) : Pinyin4jUtil.getPinYin(remarks);
    }

    /**
     * The raw key is the profile username, or null when no profile is set.
     */
    @Override
    public String getRawKey() {
        return userInfo != null ? userInfo.getUsername() : null;
    }

    /**
     * Ordering by time uses the creation time, which is 0 until set.
     */
    @Override
    public long getTime() {
        return getCreateTime();
    }
    
    /**
     * Same precedence as getSortKey: a non-empty remark wins, then the username. With neither, the
     * empty string comes back instead of null.
     */
    public String getDisplayName()
    {
        String name = "";
    	if((remarks != null) && (!remarks.isEmpty()))
    		name = remarks;
    	else if(userInfo != null)
    		name = userInfo.getUsername();

    	return name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNameInPhone() {
        return nameInPhone;
    }

    public void setNameInPhone(String nameInPhone) {
        this.nameInPhone = nameInPhone;
    }
}
