/*
 * Keeps the in-memory friend list and the pending friend-request list for the current account, and
 * writes them through DbUtil. initContacts loads both lists from the database and orders requests
 * with TimeComparator. The reset and update methods then replace the lists or merge entries by
 * user id under a lock on ContactManager.class, save the whole list, and notify the registered
 * XmppConnectionService when one is set. Phone address-book rows are read and written through
 * DbUtil under a separate lock on ConversationApplication.class.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import eu.pelnemex.conversations.db.DbUtil;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContact;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.friends.CharacterComparator;
import eu.pelnemex.conversations.ui.friends.TimeComparator;
import eu.pelnemex.conversations.ui.friends.setting.AccountSetting;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactManager {

    /**
     * Null until registerXmppService is called; each list update checks for null before calling
     * updateContactInfos.
     */
    private XmppConnectionService xmppConnectionService;

    //好友状态
    public static final String RELATION_NONE = "-" ;
    public static final String RELATION_FRIEND = "f" ;
    public static final String RELATION_BLCOK = "b" ;
    //等待自己确认
    public static final String RELATION_WAIT_FOR_MY_CONFIRM = "w" ;
    //等待别人确认
    public static final String RELATION_WAIT_FOR_OTHERS_CONFIRM = "r" ;
    public static final String RELATION_UNDEFINE = "#" ;
    /**
     * Shares the value "s" with USER_TYPE_SERVICE and FRIEND_SOURCE_S, so each code is only
     * meaningful within its own field.
     */
    public static final String RELATION_SELF = "s" ;


    public static final String USER_TYPE_NORMAL = "n" ;
    public static final String USER_TYPE_SERVICE = "s" ;

    public static final String USER_STATUS_N = "n" ;
    public static final String USER_STATUS_P = "p" ;

    public static final String FRIEND_SOURCE_S = "s" ;
    public static final String FRIEND_SOURCE_R = "r" ;
    public static final String FRIEND_SOURCE_A = "a" ;

    /**
     * Fifteen days in seconds: 1*60*60*24*15 = 1,296,000.
     */
    public static final long MAX_WAIT_FOR_MY_CONFIRM = (1*60*60*24*15L);
    private ConversationApplication application;

    /**
     * Each call returns a fresh manager with empty lists.
     */
    public static ContactManager createInstance(ConversationApplication application){
        return new ContactManager(application);
    }

    private ContactManager(ConversationApplication application) {
        this.application = application;
    }

    /**
     * initContacts swaps in new list objects, while the reset and update methods change the
     * existing lists in place, so a reference a caller took earlier stays live only across the
     * latter.
     */
    public List<ContactInfo> contactInfoList = new ArrayList<>();
    public List<ContactInfo> newContactInfoList = new ArrayList<>();

    public boolean hasNewFriend = false;


    /**
     * Does nothing without a current account; otherwise replaces both lists with database copies
     * and copies the account's mobile number into AccountSetting.
     */
    public void initContacts(){
        if(ConversationApplication.currentAccount != null) {

            contactInfoList = DbUtil.INSTANCE.getContactInfoListFromDb();
            newContactInfoList = DbUtil.INSTANCE.getNewContactRequestInfoListFromDb();

            // Only the request list is sorted here; the friend list keeps database order.
            Collections.sort(newContactInfoList,new TimeComparator());

            AccountSetting accountSetting = AccountSetting.getInstance();
            accountSetting.setMobile(ConversationApplication.currentAccount.getUserInfo().getMobile());
        }
    }

    public void registerXmppService(XmppConnectionService xmppConnectionService){
        this.xmppConnectionService = xmppConnectionService;
    }

    /**
     * 通过xmppJid获取联系人
     *
     * @param account
     * @param jid
     * @return
     */
    public ContactInfo findContactInfoByJid(Account account, String jid) {
        // Searches friends first, then pending requests, so a jid present in both resolves to the
        // friend entry; null when neither list matches.
        for (ContactInfo contactInfo : contactInfoList) {
            if (contactInfo.getUserInfo().getJid().equals(jid)) {
                return contactInfo;
            }
        }

        for (ContactInfo contactInfo : newContactInfoList) {
            if (contactInfo.getUserInfo().getJid().equals(jid)) {
                return contactInfo;
            }
        }

        return null;
    }

    /**
     * 重置联系人列表
     * @param contactInfos
     */

    public void resetContactInfoList(List<ContactInfo> contactInfos){
        Log.v("","=-=-=resetContactInfoList=-=-="+contactInfos);
        // Locks on the class object, the same lock the other list methods use, not on this
        // instance.
        synchronized (ContactManager.class) {
            // A null list adopts the argument unsorted. Otherwise the argument itself is sorted by
            // MyComparator, which also reorders the caller's list, and its entries are then copied
            // in.
            if(contactInfoList == null){//第一次
                contactInfoList =  contactInfos;
            }else {
                contactInfoList.clear();
                Collections.sort(contactInfos, new MyComparator());
                contactInfoList.addAll(contactInfos);
            }
            if(xmppConnectionService != null){
                xmppConnectionService.updateContactInfos();
            }
            // Saves the argument, which after the else branch holds the same entries in the same
            // order as contactInfoList.
            DbUtil.INSTANCE.saveContactInfoListInDb(contactInfos);
        }
    }






    /**
     * 主动添加联系人到联系人随想列表中
     *
     * @param contactInfo
     */
    public void addContact(ContactInfo contactInfo) {
        // Appends without checking for an existing user id, so adding a present contact leaves two
        // entries. It sorts with CharacterComparator, saves, and posts the whole list on EventBus
        // rather than notifying the service.
        synchronized (ContactManager.class) {
            contactInfoList.add(contactInfo);
            Collections.sort(contactInfoList,new CharacterComparator());
            DbUtil.INSTANCE.saveContactInfoListInDb(contactInfoList);
            EventBus.getDefault().post(contactInfoList);
        }
    }

    /**
     * 重置新的好友验证请求列表
     * @param contactInfos
     */
    public void resetNewContactInfoList(List<ContactInfo> contactInfos){
        // Unlike the friend-list reset, this does not sort, so the list keeps the caller's order
        // until the next update.
        synchronized (ContactManager.class) {
            if(newContactInfoList == null){
                newContactInfoList = contactInfos;
            }else {
                newContactInfoList.clear();
                newContactInfoList.addAll(contactInfos);
            }
            if(xmppConnectionService != null){
                xmppConnectionService.updateContactInfos();
            }
            DbUtil.INSTANCE.saveNewContactRequestInfoListInDb(newContactInfoList);

        }
    }

    /**
     * 更新新的好友验证请求列表
     * @param contactInfo
     */

    public void updateNewContactInfoList(ContactInfo contactInfo){
        // Replaces the entry with the same user id, or inserts the contact at the front when none
        // exists; the TimeComparator sort then sets its final position.
        synchronized (ContactManager.class) {
            if(contactInfo == null){
                return;
            }
            boolean find = false;
            for(int i=0;i<newContactInfoList.size();i++){
                if(newContactInfoList.get(i).getUserInfo().getId().equals(contactInfo.getUserInfo().getId())){
                    newContactInfoList.set(i,contactInfo);
                    find = true;
                    break;
                }
            }
            if(!find) {
                newContactInfoList.add(0, contactInfo);
            }
            if(xmppConnectionService != null){
                xmppConnectionService.updateContactInfos();
            }
            Collections.sort(newContactInfoList,new TimeComparator());
            DbUtil.INSTANCE.saveNewContactRequestInfoListInDb(newContactInfoList);

        }
    }
    /**
     * 更新新的好友验证请求列表
     * @param contactInfos
     */

    public void updateNewContactInfoList(List<ContactInfo> contactInfos){
        synchronized (ContactManager.class) {

            // A null list adopts the batch as is, with no phone-book name lookup and no merge.
            if (newContactInfoList == null) {
                newContactInfoList = contactInfos;
            }else {

                List<PhoneContactDb> phoneContacts = getPhoneContactInfoList(null);
                // Keyed by phone number; when two rows share a number, the later row wins.
                HashMap<String,PhoneContactDb> map = new HashMap<>();
                //根据mobile转成hashmap
                for(int j=0;j<phoneContacts.size();j++){
                    map.put(phoneContacts.get(j).getPhone(), phoneContacts.get(j));
                }
                for (int i = 0; i<contactInfos.size();i++) {
                    ContactInfo contactInfo = contactInfos.get(i);
                    // Only users with status "p" get a phone-book name, e.g. a user whose mobile
                    // matches a stored phone row named "Ann" gets nameInPhone "Ann".
                    if (null!= contactInfo.getUserInfo() && contactInfo.getUserInfo().getStatus().equals(ContactManager.USER_STATUS_P)) {
                        //说明在注册用户中,获取该联系人的本地手机的name
                        if (null != map.get(contactInfo.getUserInfo().getMobile())) {
                            contactInfo.setNameInPhone(map.get(contactInfo.getUserInfo().getMobile()).getName());
                        }
                    }
                    if (contactInfo != null) {
                        boolean find = false;
                        // Same merge as the single-item overload: replace by user id or insert at
                        // the front, so new entries end up in reverse batch order before sorting.
                        for (int j = 0; j < newContactInfoList.size(); j++) {
                            if (newContactInfoList.get(j).getUserInfo().getId().equals(contactInfo.getUserInfo().getId())) {
                                newContactInfoList.set(j, contactInfo);
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            newContactInfoList.add(0, contactInfo);
                        }
                    }
                }

            }

            if (xmppConnectionService != null) {
                xmppConnectionService.updateContactInfos();
            }
            // The sort runs after the service notice, so the service is told before the final
            // order is set.
            Collections.sort(newContactInfoList, new TimeComparator());
            DbUtil.INSTANCE.saveNewContactRequestInfoListInDb(newContactInfoList);
        }
    }

    /**
     * 删除联系人
     * @param contactInfo
     * @return
     */
    public boolean deleteContactInfo(ContactInfo contactInfo){
        // Removes the first friend with a matching id, then breaks so the for-each never continues
        // over a modified list. Returns the database deletion result whether or not an in-memory
        // entry was found, and does not notify the service.
        synchronized (ContactManager.class) {
            if(contactInfo == null){
                return false;
            }
            for(ContactInfo contactInfo1:contactInfoList){
                if(contactInfo1.getUserInfo().getId().equals(contactInfo.getUserInfo().getId())){
                    contactInfoList.remove(contactInfo1);
                    break;
                }
            }
            return DbUtil.INSTANCE.deleteContactInfoById(contactInfo.getUserInfo().getId());
        }
    }

    /**
     * 更新联系人信息
     * @param contactInfo
     */
    public void updateContactInfoList(ContactInfo contactInfo) {
        synchronized (ContactManager.class) {
            if(contactInfo == null){
                return;
            }

            boolean find = false;
            // Does not break, so every entry with this id is replaced in place; replacements keep
            // their position.
            for(int i = 0;i < contactInfoList.size() ;i++) {
                if (contactInfoList.get(i).getUserInfo().getId().equals(contactInfo.getUserInfo().getId())) {
                    contactInfoList.set(i,contactInfo);
                    find = true;
                }
            }
            // Only a new contact triggers the MyComparator sort; it is appended first, then moved
            // into place.
            if(!find) {
                contactInfoList.add(contactInfo);
                Collections.sort(contactInfoList, new MyComparator());
            }

            if(xmppConnectionService != null){
                xmppConnectionService.updateContactInfos();
            }

            DbUtil.INSTANCE.saveContactInfoListInDb(contactInfoList);

        }
    }



    /**
     * Locks on this instance, not the class, so it does not contend with list changes. The flag is
     * stored in three places: this field, the application field, and the NEW_FRIEND preference,
     * which apply() writes asynchronously.
     */
    public void updateHasNewFriend(boolean hasNewFriend) {
        synchronized (this) {
            this.hasNewFriend = hasNewFriend;
            application.hasNewFriend = hasNewFriend;
            SharedPreferences prefs = application.getSharedPreferences("USER_PREFRERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NEW_FRIEND", hasNewFriend);
            editor.apply();
        }
    }

    /**
     * Empties both lists in memory only, with no lock, database write or service notice.
     */
    public void clear(){

        contactInfoList.clear();
        newContactInfoList.clear();
    }

    /**
     * Matches by user id against the friend list only, so a pending request returns false.
     */
    public boolean isFriend(ContactInfo contactInfo) {
        if(contactInfo == null || contactInfo.getUserInfo() == null){
            return false ;
        }
        for(ContactInfo contactInfo1 : contactInfoList){
            if(contactInfo1.getUserInfo().getId().equals(contactInfo.getUserInfo().getId())){
                    return true;
            }
        }
        return false;
    }


    /**
     * Orders contacts by the first character of the sort key. Empty keys come first, then letters
     * after mapping and upper-casing, and keys that map to the special character come last.
     */
    public class MyComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            String str_a = lhs.getSortKey();
            String str_b = rhs.getSortKey();
            // The default 1 covers the case where only rhs is empty, placing the empty key first.
            int result = 1;
            if (TextUtils.isEmpty(str_a) || TextUtils.isEmpty(str_b)) {
                if(TextUtils.isEmpty(str_a)){
                    result = TextUtils.isEmpty(str_b) ? 0 : -1;
                }
                return  result;
            }
            // 开头为特殊字符的排在后面
            char zfa_a = str_a.charAt(0);
            char zfa_b = str_b.charAt(0);
            String firstLetterA = String.valueOf(SortListViewUtils.transferSpecialCharter(zfa_a)).toUpperCase();
            String firstLetterB= String.valueOf(SortListViewUtils.transferSpecialCharter(zfa_b)).toUpperCase();

            // Two keys that both map to the special character tie at 0.
            if (firstLetterA.equals(SortListViewUtils.specialCharacter.toString())) {
                result = firstLetterB.equals(SortListViewUtils.specialCharacter.toString()) ? 0 : 1;
            } else if (firstLetterB.equals(SortListViewUtils.specialCharacter.toString())) {
                result = -1;
            } else {
                // Only the first letter is compared, so "Adam" and "Alice" tie at 0 and keep their
                // relative order under the stable Collections.sort.
                result =  firstLetterA.compareTo(firstLetterB);
            }
            return result;
        }
    }



    /**
     * Phone-contact access serializes on ConversationApplication.class, a different lock from the
     * one the contact lists use.
     */
    public List<PhoneContactDb> getPhoneContactInfoList(String[] phones) {
        synchronized (ConversationApplication.class){
            return  DbUtil.INSTANCE.getContactInfoListInDb(phones);
        }

    }


    public void updatePhoneContactInfoList(List<PhoneContactDb> contactDbs){
        synchronized (ConversationApplication.class){
            DbUtil.INSTANCE.updateContactInfoListInDb(contactDbs);
        }
    }

    public void resetPhoneContactDbInfoList(List<PhoneContactDb> contactDbs){
        synchronized (ConversationApplication.class){
            DbUtil.INSTANCE.resetPhoneContactDbInfoList(contactDbs);
        }

    }

    public void resetPhoneContactInfoList(List<PhoneContact> contactInfos){
        synchronized (ConversationApplication.class){
            DbUtil.INSTANCE.savePhoneContactInfoListInDb(contactInfos);
        }
    }

    public List<ContactInfo> getBlockedList() {
        // Returns a fresh list, so changes to it do not alter contactInfoList.
        List<ContactInfo> blockedList=new ArrayList<>();
            for (ContactInfo contactInfo : contactInfoList) {
                if(contactInfo.isBlocked()){
                    blockedList.add(contactInfo);
                }
            }

        return blockedList;
    }

    public List<ContactInfo> getContactInfoList(){
        // Reloads from the database when the list is null or empty. With no current account,
        // initContacts does nothing and the same list comes back. Returns the live list, not a
        // copy.
        synchronized (ContactManager.class){
            if(contactInfoList== null||contactInfoList.isEmpty()){
                initContacts();
            }
            return contactInfoList;
        }
    }
}
