/*
 * Keeps the app's contacts, contact requests, phone-book contacts and Ts records in a local xUtils
 * database, scoped to the account held in ConversationApplication.currentAccount. Every method
 * goes through one shared DbManager, which init opens from a DaoConfig and getDbManager reopens
 * from that config if it is missing, so init should run before other calls. Reads turn stored rows
 * into model objects, and writes turn models into rows before saving. Most methods catch database
 * failures and log them, so callers get an empty list, null, false or nothing instead of an
 * exception.
 */
package eu.pelnemex.conversations.db;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.Pinyin4jUtil;
import eu.pelnemex.conversations.model.db.ContactDbInfo;
import eu.pelnemex.conversations.model.db.ContactRequestDbInfo;
import eu.pelnemex.conversations.model.db.TsDbInfo;
import eu.pelnemex.conversations.model.db.TsDownloadDbInfo;
import eu.pelnemex.conversations.model.own.ContactInfo;
import eu.pelnemex.conversations.model.own.UserInfo;
import eu.pelnemex.conversations.model.own.contact.PhoneContact;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 数据库存取工具类
 *
 */
public enum DbUtil {
    /**
     * The only instance; callers reach every method through DbUtil.INSTANCE, so the DbManager and
     * config below are shared process-wide.
     */
    INSTANCE;

    private static final String TAG = "DbUtil";

    /**
     * The open database handle, shared by all methods; getContactInfoByJid reads this field
     * directly rather than going through getDbManager.
     */
    DbManager db;
    /**
     * Kept so getDbManager can reopen the database with the same settings if db is null.
     */
    private DbManager.DaoConfig daoConfig;

    DbUtil() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Stores the config first so a later lazy reopen in getDbManager uses the same settings.
     */
    public void init(DbManager.DaoConfig daoConfig) {
        this.daoConfig = daoConfig;
        db = x.getDb(daoConfig);
    }


    /**
     * Returns the shared handle, and if it is missing reopens it from the saved config and logs an
     * error.
     */
    private DbManager getDbManager() {
        if (db == null) {
            db = x.getDb(daoConfig);
            android.util.Log.e(TAG, "pay attention, db should not be null, find reason");
        }
        return db;
    }

    /**
     * get the contact information from the DB
     *
     * @return contact list
     */
    public List<ContactInfo> getContactInfoListFromDb() {

        List<ContactInfo> infoList;

        try {
            // Selects only rows whose account_id matches the signed-in account, ordered by the
            // alphabetic column; in xUtils the true flag asks for descending order.
            List<ContactDbInfo> dbInfoList = getDbManager().selector(ContactDbInfo.class)
                    .where("account_id", "in", new String[]{ConversationApplication.currentAccount.getUserInfo().getId()}).orderBy("alphabetic", true)
                    .findAll();

            // findAll can return null when nothing matches; an empty list keeps the loop below
            // simple.
            if (dbInfoList == null) {
                dbInfoList = new ArrayList<>();
            }


            infoList = new ArrayList<>();

            for (int i = 0; i < dbInfoList.size(); i++) {
                ContactDbInfo contactDbInfo = dbInfoList.get(i);
                ContactInfo contactInfo = ContactInfo.fromContactDbInfo(contactDbInfo);
                Log.v(TAG, "=-=-=getContactInfoListFromDb : ContactInfo()=-=-=" + contactInfo.getUserInfo().toString());
                infoList.add(contactInfo);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getContactInfoListFromDb exception", ex);

            // Any failure, including a missing current account, ends in an empty list instead of
            // an exception.
            infoList = new ArrayList<>();

        }

        return infoList;
    }

    public List<ContactInfo> getNewContactRequestInfoListFromDb() {
        List<ContactInfo> infoList;
        try {
            // Same account filter as contacts, but request rows are ordered by englishName.
            List<ContactRequestDbInfo> dbInfoList = getDbManager().selector(ContactRequestDbInfo.class)
                    .where("account_id", "in", new String[]{ConversationApplication.currentAccount.getUserInfo().getId()}).orderBy("englishName", true)
                    .findAll();

            if (dbInfoList == null) {
                dbInfoList = new ArrayList<>();
            }


            infoList = new ArrayList<>();

            for (int i = 0; i < dbInfoList.size(); i++) {
                ContactRequestDbInfo dbInfo = dbInfoList.get(i);
                ContactInfo contactInfo = ContactInfo.fromContactRequestDbInfo(dbInfo);
                Log.v(TAG, "=-=-=getContactInfoListFromDb : ContactInfo()=-=-=" + contactInfo.getUserInfo().toString());
                infoList.add(contactInfo);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getContactInfoListFromDb exception", ex);

            infoList = new ArrayList<>();

        }
        return infoList;
    }

    /**
     * 保存联系人信息列表
     */
    public void saveContactInfoListInDb(List<ContactInfo> infoList) {

        // A null or empty list returns before any delete, so existing contact rows stay as they
        // are.
        if (infoList == null || infoList.isEmpty()) {
            return;
        }

        List<ContactDbInfo> dbInfoList = new ArrayList<>();
        String[] uidArray = new String[infoList.size()];
        for (int i = 0; i < infoList.size(); i++) {
            ContactInfo contactInfo = infoList.get(i);
            ContactDbInfo dbInfo = ContactDbInfo.fromContactInfo(contactInfo, ConversationApplication.currentAccount.getUserInfo().getId());
            dbInfoList.add(dbInfo);

            // Collects each row's id so the old copies of exactly these contacts can be deleted
            // before saving.
            uidArray[i] = dbInfo.getId();
        }
        WhereBuilder builder = WhereBuilder.b("id", "in", uidArray);
        try {
            // Delete then saveOrUpdate rewrites only the rows whose ids appear in the list; other
            // contacts of the account are kept.
            getDbManager().delete(ContactDbInfo.class, builder);
            getDbManager().saveOrUpdate(dbInfoList);
        } catch (Exception ex) {
            Log.e(TAG, "saveContactInfoListInDb exception", ex);
        }
    }


    /**
     * 清空对应账号新的联系人邀请列表
     */
    public void saveNewContactRequestInfoListInDb(List<ContactInfo> infoList) {
        List<ContactRequestDbInfo> dbInfoList = new ArrayList<>();
        String[] uidArray = new String[infoList.size()];

        for (int i = 0; i < infoList.size(); i++) {
            ContactInfo contactInfo = infoList.get(i);
            ContactRequestDbInfo dbInfo = ContactRequestDbInfo.fromContactInfo(contactInfo, ConversationApplication.currentAccount.getUserInfo().getId());
            dbInfoList.add(dbInfo);

            uidArray[i] = dbInfo.getId();
        }
        WhereBuilder builder = WhereBuilder.b("id", "in", uidArray);
        WhereBuilder whereBuilder = WhereBuilder.b("account_id", "=", ConversationApplication.currentAccount.getUserInfo().getId());
        try {
            // Deletes every request row of the current account, not only the listed ids, so the
            // saved list replaces the whole set; an empty list simply clears it.
            getDbManager().delete(ContactRequestDbInfo.class, whereBuilder);
            getDbManager().saveOrUpdate(dbInfoList);
        } catch (Exception ex) {
            Log.e(TAG, "saveNewContactInfoListInDb exception", ex);
        }
    }

    /**
     * 保存联系人信息
     */
    public void saveContactInfoInDb(ContactInfo contactInfo) {
        // Converts with the current account id, then saveOrUpdate inserts a new row or overwrites
        // the one with the same key.
        ContactDbInfo dbInfo = ContactDbInfo.fromContactInfo(contactInfo, ConversationApplication.currentAccount.getUserInfo().getId());
        try {
            getDbManager().saveOrUpdate(dbInfo);
        } catch (Exception ex) {
            Log.e(TAG, "saveContactInfoListInDb exception", ex);
        }
    }

    /**
     * 查询联系人信息
     */
    public ContactInfo getContactInfoByJid(String jid) {

        ContactInfo contactInfo = null;

        // Returns null when init has not set db, rather than reopening the database as
        // getDbManager would.
        if (db == null) {
            return contactInfo;
        }

        try {
            // Looks up by jid across all stored contacts, taking the first match.
            ContactDbInfo info = getDbManager().selector(ContactDbInfo.class).where("jid", "in", new String[]{jid}).findFirst();
            if (db != null && info != null) {
                contactInfo = ContactInfo.fromContactDbInfo(info);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getContactInfoByJid exception", ex);

        }

        return contactInfo;
    }

    /**
     * 删除联系人
     */
    public boolean deleteContactInfoById(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return false;
        }

        try {
            // Row ids are the account id, "#" and the contact id; for account "u1" and contact
            // "c9" the key is "u1#c9".
            String id = ConversationApplication.currentAccount.userInfo.getId() + "#" + contactId;
            WhereBuilder builder = WhereBuilder.b("id", "=", id);
            int ret = getDbManager().delete(ContactDbInfo.class, builder);

            // True only if exactly one row was removed; zero rows or a failure give false.
            if (ret == 1) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * 存数据库
     */
    public void savePhoneContactInfoListInDb(List<PhoneContact> infoList) {
        // Without a signed-in account there is no owner id to stamp on the rows, so nothing is
        // saved.
        if (ConversationApplication.currentAccount == null) {
            return;
        }
        String uid = ConversationApplication.currentAccount.getUserInfo().getId();
        try {
            int size = infoList.size();
            List<PhoneContactDb> dbInfos = new ArrayList<>(size);
            String[] uidArray = new String[size];

            for (int i = 0; i < size; i++) {
                PhoneContact info = infoList.get(i);
                uidArray[i] = info.id;
                PhoneContactDb phoneContactDb = new PhoneContactDb();
                phoneContactDb.account_uid = uid;
                phoneContactDb.id = info.id;
                phoneContactDb.name = info.name;
                phoneContactDb.phone = info.phoneNumbers;
                // Stores a pinyin form of the name so the list can be sorted or searched by it.
                phoneContactDb.pinyin = Pinyin4jUtil.getPinYin(phoneContactDb.name);
                System.out.println("=-=-=数据库DbUtil=-=-=" + phoneContactDb);
                dbInfos.add(phoneContactDb);
            }
            // Dropping the table removes every phone-contact row, for all accounts, before the new
            // list is written.
            getDbManager().dropTable(PhoneContactDb.class);
            getDbManager().saveOrUpdate(dbInfos);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取出数据库
     * 输入excludeIds则从数据库中排查这几个;不输入则查出全部
     */
    public List<PhoneContactDb> getContactInfoListInDb(String[] excludeIds) {
        List<PhoneContactDb> infoList = null;
        if (ConversationApplication.currentAccount == null) {
            return new ArrayList<>();
        }
        String uid = ConversationApplication.currentAccount.getUserInfo().getId();
        // With exclusions, a raw SQL query is built by hand; without them, the xUtils selector
        // below is used.
        if (excludeIds != null && excludeIds.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            //新建"(",装入str拼接的值

            String str;
            for (int i = 0, count = excludeIds.length; i < count; i++) {
                str = excludeIds[i];
                Log.v(TAG, "=-=-=str " + str);
                // 单引号转义,防止拼接进SQL时破坏语句
                sb.append("'").append(str == null ? null : str.replace("'", "''")).append("'").append(",");
            }
            // Removes the trailing comma before closing the parenthesis; the list is never empty
            // here because of the length check above.
            sb.deleteCharAt(sb.length() - 1).append(")");
            String excludeIdstr = sb.toString();
            // The account uid gets the same quote doubling as the ids.
            String sql = "select id, name, contactInfoStr, phone, account_uid, pinyin from PhoneContactDb where account_uid = '"
                    + (uid == null ? null : uid.replace("'", "''")) + "' and id not in " + excludeIdstr;
            Log.v(TAG, "=-=-=" + sql);
            Cursor cursor = null;
            try {
                // Columns are read by name from the cursor, so they must match the names selected
                // in the query.
                cursor = getDbManager().execQuery(sql);
                if (cursor != null) {
                    infoList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        PhoneContactDb contactDb = new PhoneContactDb();
                        contactDb.id = cursor.getString(cursor.getColumnIndex("id"));
                        contactDb.name = cursor.getString(cursor.getColumnIndex("name"));
                        contactDb.account_uid = cursor.getString(cursor.getColumnIndex("account_uid"));
                        contactDb.contactInfoStr = cursor.getString(cursor.getColumnIndex("contactInfoStr"));
                        contactDb.phone = cursor.getString(cursor.getColumnIndex("phone"));
                        contactDb.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                        //把contactInfoStr转换为userInfo
                        if (!TextUtils.isEmpty(contactDb.contactInfoStr)) {
                            // userInfo is not stored as its own column; it is rebuilt from the
                            // JSON text in contactInfoStr.
                            contactDb.userInfo = JsonUtil.parseJsonObject(contactDb.contactInfoStr, UserInfo.class);
                        }
                        infoList.add(contactDb);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The cursor is closed in finally so it is released even when a row fails to
                // parse.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            // No exclusions: every phone-contact row of the current account is returned.
            WhereBuilder builder = WhereBuilder.b("account_uid", "=", uid);
            try {

                infoList = getDbManager().selector(PhoneContactDb.class).where(builder).findAll();

                if (infoList != null) {
                    for (int i = 0; i < infoList.size(); i++) {
                        PhoneContactDb contactDb = infoList.get(i);
                        //这里也需要把contactInfoStr转换为userInfo
                        if (!TextUtils.isEmpty(contactDb.contactInfoStr)) {
                            contactDb.userInfo = JsonUtil.parseJsonObject(contactDb.contactInfoStr, UserInfo.class);
                        }

                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.v(TAG, "=-=-=数据库取出" + infoList);

        // Both branches can leave infoList null on failure or no cursor; callers always get a
        // list.
        if (infoList == null) {
            infoList = new ArrayList<>();
        }

        return infoList;
    }

    /**
     * 更新
     */
    public void updateContactInfoListInDb(List<PhoneContactDb> infoList) {
        Log.v(TAG, "=-=-=更新infoList " + infoList);
        if (ConversationApplication.currentAccount == null) {
            return;
        }
        String uid = ConversationApplication.currentAccount.getUserInfo().getId();
        try {
            List<String> ids = new ArrayList<>();
            Map<String, PhoneContactDb> updateMap = new HashMap<>();
            for (int i = 0; i < infoList.size(); i++) {
                PhoneContactDb phoneContactDb = infoList.get(i);
                // Entries with a null id or the literal text "null" are skipped and never written.
                if (phoneContactDb.id != null && !phoneContactDb.id.equals("null")) {
                    ids.add(phoneContactDb.id);
                    // Serializes userInfo into contactInfoStr, which is the column actually
                    // stored.
                    phoneContactDb.contactInfoStr = JsonUtil.packageJsonObject(phoneContactDb.userInfo);
                    // Keyed by id, so if the input repeats an id the later entry wins.
                    updateMap.put(phoneContactDb.id, phoneContactDb);
                }
            }
            if (ids.isEmpty()) {
                Log.v(TAG, "=-=-=没有需要更新的ID" + ids);
            } else {
                Log.v(TAG, "=-=-=需要更新的ID" + ids);
                String[] uidArray = new String[ids.size()];
                uidArray = ids.toArray(uidArray);
                // Loads only rows that already exist for this account and id; ids with no stored
                // row are not inserted.
                WhereBuilder builder = WhereBuilder.b("account_uid", "=", uid).and("id", "in", uidArray);
                List<PhoneContactDb> dbInfos = getDbManager().selector(PhoneContactDb.class).where(builder).findAll();
                if (dbInfos != null) {
                    for (int i = 0; i < dbInfos.size(); i++) {
                        PhoneContactDb phoneContactDb = dbInfos.get(i);
                        PhoneContactDb updatePhoneContactDb = updateMap.get(phoneContactDb.id);

                        // Copies just contactInfoStr and relation from the incoming entry onto the
                        // loaded row, leaving the other stored columns as they were.
                        phoneContactDb.contactInfoStr = updatePhoneContactDb.getContactInfoStr();
                        phoneContactDb.relation = updatePhoneContactDb.getRelation();
                    }
                    // Writes the changed rows back in one update call.
                    getDbManager().update(dbInfos);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void resetPhoneContactDbInfoList(List<PhoneContactDb> infoList) {
        // Empty or null input returns without touching the table.
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        if (ConversationApplication.currentAccount == null || ConversationApplication.currentAccount.getUserInfo() == null) {
            return;
        }
        String uid = ConversationApplication.currentAccount.getUserInfo().getId();
        for (int i = 0; i < infoList.size(); i++) {
            PhoneContactDb phoneContactDb = infoList.get(i);
            // Stamps each row with the current account uid and serializes userInfo, so the rows
            // match what getContactInfoListInDb reads back.
            phoneContactDb.setAccount_uid(uid);

            phoneContactDb.contactInfoStr = JsonUtil.packageJsonObject(phoneContactDb.userInfo);
        }
        try {
            // Deletes every phone-contact row, whatever account owns it, then inserts the given
            // list as the new full contents.
            getDbManager().delete(PhoneContactDb.class);

            getDbManager().save(infoList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveTsDbInfo(TsDbInfo tsDbInfo) {
        try {
            // saveOrUpdate inserts or replaces by primary key; a DbException is printed and not
            // passed on.
            getDbManager().saveOrUpdate(tsDbInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveTsDownloadDbInfo(TsDownloadDbInfo downloadDbInfo) {
        try {
            // Same insert-or-replace as saveTsDbInfo, for download records.
            getDbManager().saveOrUpdate(downloadDbInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
