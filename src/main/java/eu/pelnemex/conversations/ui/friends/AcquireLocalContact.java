/*
 * Reads the device's contacts through ContentResolver queries and turns them into PhoneContact
 * records. Before a number is kept, its spaces and dashes are stripped, it must pass
 * StringUtil.isMobileNO, and it must not be in a discard list. readPhoneContacts walks the
 * Contacts table, asks getListPhone for each contact's numbers, and drops contacts that are left
 * with none; getContactFromPhoneAndSIM wraps it and logs the count. A kept number carries the
 * plain digits, the provider's type label and a form computed from "0086" plus the number by
 * EncryptMobile or StringUtil.MD5. Other helpers read a SIM's ADN table, a contact's emails, or
 * all numbers of one contact without filtering, and getDiscardNumber builds the list to exclude.
 */
package eu.pelnemex.conversations.ui.friends;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.EncryptMobile;
import eu.pelnemex.conversations.common.util.StringUtil;
import eu.pelnemex.conversations.model.own.OtherContactInfo;
import eu.pelnemex.conversations.model.own.contact.Email;
import eu.pelnemex.conversations.model.own.contact.Phone;
import eu.pelnemex.conversations.model.own.contact.PhoneContact;
import eu.pelnemex.conversations.ui.HttpActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取用户联系人信息
 */
public class AcquireLocalContact {
    private static final String TAG = AcquireLocalContact.class.getSimpleName();
    private static final String SIM_URI_ADN = "content://icc/adn";// SIM卡
    private Context context;
    /**
     * Prepended only to the input of the hash or EncryptMobileNumber; the plain number stored
     * beside it has no prefix.
     */
    private static final String PREFIX = "0086";

    public AcquireLocalContact(Context cxt) {
        this.context = cxt;
    }

    /**
     * 读取sim卡中联系人
     */
    private Map<String, PhoneContact> readSIMContact(int maxId, List<String> discardNumbers) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(SIM_URI_ADN),
                null, null, null, null);
        Map<String, PhoneContact> map = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhoneContact info = new PhoneContact();
                // 查找电话信息列表
                info.numbers = new ArrayList<>();
                info.extra = new OtherContactInfo();
                info.extra.address = new ArrayList<>();
                info.extra.email = new ArrayList<>();
                info.extra.specialDay = new ArrayList<>();
                info.extra.website = new ArrayList<>();

                int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                info.id = "" + (maxId + contactId);
                info.name = name;
                // 获取sim卡中电话号码
                String sim = cursor.getString(cursor.getColumnIndex("number"));
                // Removes spaces, then dashes, e.g. "123-45 67" becomes "1234567", before the
                // mobile check and the discard lookup.
                String mobileNumber = sim.replaceAll(" ", "");
                mobileNumber = mobileNumber.replaceAll("-", "");
                if (StringUtil.isMobileNO(mobileNumber) && (!discardNumbers.contains(mobileNumber))) {
                    // The first Phone field is the MD5 of PREFIX plus the number.
                    info.numbers.add(new Phone(StringUtil.MD5(PREFIX + mobileNumber), mobileNumber, ""));
                }
                Log.i(TAG, "readSIMContact: " + info);
                if (!info.numbers.isEmpty()) {
                    map.put(info.id, info);
                }
            }
        }
        return map;
    }

    /**
     * synchronized makes calls on one instance run one at a time. Contacts come back in the
     * provider's cursor order, and only those with at least one accepted number are included. Any
     * failure is rethrown wrapped in a new Exception, and the cursor is closed in finally either
     * way.
     */
    public synchronized List<PhoneContact> readPhoneContacts(List<String> discardNumbers) throws Exception {
        List<PhoneContact> localContactInfos = new ArrayList<PhoneContact>();
        Cursor cursor = null;
        PhoneContact localContactInfo;

        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localContactInfo = new PhoneContact();
                    localContactInfo.numbers = new ArrayList<>();
                    int idFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    String id = cursor.getString(idFieldColumnIndex);
                    String name = cursor.getString(nameFieldColumnIndex);
                    localContactInfo.id = id;
                    localContactInfo.name = name;
                    // isSafe is true, so each kept number also carries its encoded form.
                    localContactInfo.numbers = getListPhone(id, discardNumbers, true);

                    if (!localContactInfo.numbers.isEmpty()) {
                        // phoneNumbers is filled only for contacts that are kept; for dropped ones
                        // it stays unset.
                        localContactInfo.phoneNumbers = localContactInfo.phoneToString();
                        localContactInfos.add(localContactInfo);
                    }
                    Log.i(TAG, "localContactInfo: " + localContactInfo + "  phoneNumbers: " + localContactInfo.phoneNumbers);
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localContactInfos;
    }

    /**
     * Returns one contact's accepted mobile numbers. A null discardNumbers discards nothing.
     * isSafe selects whether the first Phone field is EncryptMobileNumber(PREFIX, number) or null.
     * An exception is printed and the numbers collected so far are returned, so a failure gives a
     * partial or empty list rather than a throw.
     */
    public List<Phone> getListPhone(String contactId, List<String> discardNumbers, boolean isSafe) {
        List<Phone> phones = new ArrayList<>();
        Cursor phoneCursor = null;
        // 获取电话信息
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
            // The contact id is bound to the ? placeholder through conditionArgs instead of being
            // joined into the selection text.
            String condition = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
            String[] conditionArgs = {contactId};
            phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, condition, conditionArgs, null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String mobileNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "").replaceAll("-", "");
                    int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // Turns the stored type code into the platform's label string for that type,
                    // such as the home or work label.
                    String phoneNumberDescription = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType));
                    Log.i(TAG, "phoneNumber: " + mobileNumber + "  phoneNumberDescription: " + phoneNumberDescription);
                    if (StringUtil.isMobileNO(mobileNumber)
                            && (discardNumbers == null || !discardNumbers.contains(mobileNumber))) {
                        if (isSafe) {
                                phones.add(new Phone(EncryptMobile.EncryptMobileNumber(PREFIX, mobileNumber), mobileNumber, phoneNumberDescription));
                            //Encrypt
                        } else {
                            phones.add(new Phone(null, mobileNumber, phoneNumberDescription));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return phones;
    }

    /**
     * Returns every email row of one contact with its type label, unfiltered; on an exception it
     * prints the trace and returns what it has collected.
     */
    public List<Email> getListEmail(String contactId) {
        List<Email> emails = new ArrayList<>();
        Cursor emailCursor = null;
        // 获取邮箱信息
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
            String condition = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
            String[] conditionArgs = {contactId};
            emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, condition, conditionArgs, null);
            if (emailCursor != null) {
                while (emailCursor.moveToNext()) {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    int emailType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String emailDescription = context.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailType));
                    Log.i(TAG, "email: " + email + "  emailDescription: " + emailDescription);
                    emails.add(new Email(email, emailDescription));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
        return emails;
    }

    /**
     * 从手机通讯录读取联系人
     */
    public List<PhoneContact> getContactFromPhoneAndSIM(List<String> discardNumbers) throws Exception {
        List<PhoneContact> phoneContactInfos = readPhoneContacts(discardNumbers);
        Log.v(TAG, "=-=-=读取了=-=-=" + phoneContactInfos.size() + "个联系人");
        return phoneContactInfos;
    }

    /**
     * Collects every number of one contact with no mobile check, no discard list and no encoded
     * form. The name is taken from the phone rows, so it stays null when the contact has none.
     * Errors are printed and the partly filled record is returned.
     */
    public static PhoneContact getPhoneContactById(Context context, String contactId) {
        PhoneContact phoneSingle = new PhoneContact();
        phoneSingle.numbers = new ArrayList<>();
        phoneSingle.id = contactId;
        Cursor phone = null;
        // 获取电话信息
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
            String condition = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
            String[] conditionArgs = {contactId};
            phone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, condition, conditionArgs, null);
            if (phone != null) {
                while (phone.moveToNext()) {
                    phoneSingle.name = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String mobileNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "").replaceAll("-", "");
                    int phoneType = phone.getInt(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String phoneNumberDescription = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType));
                    Log.i(TAG, "phoneNumber: " + mobileNumber + "  phoneNumberDescription: " + phoneNumberDescription);
                    phoneSingle.numbers.add(new Phone(null, mobileNumber, phoneNumberDescription));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phone != null) {
                phone.close();
            }
        }
        return phoneSingle;
    }

    /**
     * Only when the context is an HttpActivity is the current account's mobile added; any other
     * context gets an empty list, which discards nothing.
     */
    public static List<String> getDiscardNumber(Context context) {
        List<String> discardNumbers = new ArrayList<>();
        if(context instanceof HttpActivity){
            discardNumbers.add(ConversationApplication.currentAccount.getUserInfo().getMobile());
        }
        return discardNumbers;
    }
}
