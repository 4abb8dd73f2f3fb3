/*
 * Background IntentService that syncs the phone book with the server at most once every four
 * hours. It reads the local contacts only when the account setting has no last sync time or one
 * older than four hours. It gives the list to the contact manager on a separate thread, and sends
 * the same list as JSON to the server. When the phonebook request succeeds, the server's list goes
 * to the contact manager and the setting's last sync timestamp is set to the current time. Both
 * contact manager updates happen only when context is an HttpActivity.
 */
package eu.pelnemex.conversations.ui.friends;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.JsonUtil;
import eu.pelnemex.conversations.common.util.UrlUtil;
import eu.pelnemex.conversations.common.util.VolleyListener;
import eu.pelnemex.conversations.model.own.contact.PhoneContactDb;
import eu.pelnemex.conversations.ui.HttpActivity;
import eu.pelnemex.conversations.ui.friends.setting.AccountSetting;
import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;

import java.util.List;

public class SyncContactService extends IntentService {

    /**
     * Used for the preference lookup, the contact read and the HTTP request. The no-argument
     * constructor sets it to the service itself, the Context constructor to the caller's context,
     * and the String constructor leaves it unset.
     */
    private Context context;

    // 4小时才同步一次通讯录
    private static final long syncInterval = 4 * 3600 * 1000;

    public SyncContactService(String name) {
        super(name);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public SyncContactService(Context context) {
        super("SyncContactService");
        this.context = context;
    }

    public SyncContactService() {
        super("SyncContactService");
        this.context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the check returns false the intent is dropped without any other work.
        if (isNeedUploadContactBook(context)) {
            AcquireLocalContact acquireLocalContact = new AcquireLocalContact(context);
            try {
                // The raw List is used for both the contact manager update and the JSON upload
                // below.
                final List listPhoneContact = acquireLocalContact.getContactFromPhoneAndSIM(AcquireLocalContact.getDiscardNumber(context));
                // This thread runs alongside the upload, with no ordering between the local reset
                // and the server reply.
                new Thread(new Runnable() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void run() {
                        if(SyncContactService.this.context instanceof HttpActivity){
                            ((HttpActivity) SyncContactService.this.context).getConversationApplication().getContactManager().resetPhoneContactInfoList(listPhoneContact);
                        }
                    }
                }).start();
                // Upload failures are not reported back here. The response, if any, is handled by
                // the listener in uploadPhoneContactList.
                uploadPhoneContactList(JsonUtil.packageJsonObject(listPhoneContact));

            } catch (Exception e) {
                // Any exception from reading, packaging or sending is only printed. The timestamp
                // is then unchanged, so the next intent tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否需要上传通讯录，4小时才上传一次
     */
    private boolean isNeedUploadContactBook(Context context) {
        AccountSetting setting = PreferenceUtils.readAccountSetting(context);
        // Without an account setting no sync is ever attempted.
        if (setting == null) {
            return false;

        } else {
            // A missing or empty timestamp means no sync was recorded, so one is due.
            if (TextUtils.isEmpty(setting.getLastSyncTimeStamp())) {
                return true;
            } else {
                // The interval is 4 × 3600 × 1000 = 14,400,000 ms. With a stored 1000000000000, a
                // sync becomes due only when the current time exceeds 1000014400000. Exactly four
                // hours is not enough. A non-numeric timestamp throws NumberFormatException out of
                // onHandleIntent, because this check sits outside its try.
                return System.currentTimeMillis() - syncInterval >
                               Long.parseLong(setting.getLastSyncTimeStamp());
            }
        }
    }



    /**
     * 上传电话联系人
     */
    protected void uploadPhoneContactList(String jsonObject) {
        // The request body is the JSON built from the phone contact list.
        HttpRequestModel requestModel = UrlUtil.uploadPhoneContact(jsonObject);
        HttpUtil.INSTANCE.sendHttpRequest(requestModel, new VolleyListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onSuccess(HttpRequestModel model, String result) {
                // The reply is used only when the request name is "/contact/phonebook".
                if (model.getRequestName().equals("/contact/phonebook")) {
                    try {
                        List<PhoneContactDb> list = JsonUtil.parseJsonArray(result, PhoneContactDb.class);
                        if(context instanceof HttpActivity){
                            ((HttpActivity) context).getConversationApplication().getContactManager().updatePhoneContactInfoList(list);
                            // 更新	last_sync_time_stamp
                            AccountSetting setting = PreferenceUtils.readAccountSetting(context);
                            // The timestamp is set on the AccountSetting object just read, and
                            // only after the contact manager received the server list.
                            if (setting != null) {
                                setting.setLastSyncTimeStamp(String.valueOf(System.currentTimeMillis()));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Errors are ignored, and the last sync time stays as it was.
            @Override
            public void onError(HttpRequestModel model, int errorType, VolleyError error) {

            }


        }, context);
    }
}
