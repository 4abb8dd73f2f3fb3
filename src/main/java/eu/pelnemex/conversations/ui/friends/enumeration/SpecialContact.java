/*
 * Builds the fixed entry that heads a contact list: a ContactInfo with relation "#" and a user
 * named "新的朋友" with empty id and mobile. The NEW_FRIEND constant keeps one shared instance, while
 * the static list methods build fresh ones on each call.
 */
package eu.pelnemex.conversations.ui.friends.enumeration;

import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.UserInfo;

import java.util.ArrayList;
import java.util.List;

public enum  SpecialContact {
    NEW_FRIEND(0,getFirstContactInfo());

    /**
     * Slot in the list where the entry sits; NEW_FRIEND uses 0.
     */
    int position;
    ContactInfo contactInfo;

    SpecialContact(int position,ContactInfo contactInfo){
        this.position = position;
        this.contactInfo=contactInfo;
    }

    private static ContactInfo getFirstContactInfo(){
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setRelation("#");
        UserInfo userInfo = new UserInfo();
        userInfo.setId("");
        userInfo.setUsername("新的朋友");
        userInfo.setMobile("");
        contactInfo.setUserInfo(userInfo);
        return contactInfo;
    }

    public int getPosition() {
        return position;
    }

    public ContactInfo getContactInfo(){
        return contactInfo;
    }

    /**
     * Returns a new list holding a new entry, so callers may change it without touching the
     * NEW_FRIEND instance; getSpecialContactNumber gives its size, 1.
     */
    public static List<ContactInfo> getSpecialContactList(){
        List<ContactInfo> contactInfoList = new ArrayList<>();
        contactInfoList.add(getFirstContactInfo());
        return contactInfoList;
    }

    public static int getSpecialContactNumber(){
        return getSpecialContactList().size();
    }

}
