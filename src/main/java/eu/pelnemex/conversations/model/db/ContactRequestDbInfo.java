package eu.pelnemex.conversations.model.db;

import eu.pelnemex.conversations.model.own.ContactInfo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One pending friend request of one account: the ContactDbInfo columns in a table of its own,
 * plus "englishName" (the sort key, the user's alphabetic form) and "account_uid" (the account,
 * as "account_id" holds it too).
 */
@Table(name = "ContactRequestDbInfo")
public class ContactRequestDbInfo extends ContactDbInfo {
    @Column(name = "englishName")
    public String englishName;
    @Column(name = "account_uid")
    public String accountUid;

    public ContactRequestDbInfo() {
    }

    public static ContactRequestDbInfo fromContactInfo(ContactInfo contactInfo, String accountId) {
        ContactRequestDbInfo info = new ContactRequestDbInfo();
        info.fill(contactInfo, accountId);
        info.englishName = info.alphabetic;
        info.accountUid = accountId;
        return info;
    }
}
