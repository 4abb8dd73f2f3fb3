/*
 * Holds the current account's settings in one shared instance from getInstance and serialises them
 * to JSON with Gson in toString. PreferenceUtils saves that JSON and reads it back into a separate
 * object rather than into the shared one. The mobile and state setters return this so calls can be
 * chained.
 */
package eu.pelnemex.conversations.ui.friends.setting;

import com.google.gson.Gson;

import eu.pelnemex.conversations.ui.friends.enumeration.SelfState;

public class AccountSetting {

    private String mobile = "";

    private SelfState state;

    private boolean isHasConversation = false;
    /**
     * Gson skips static and transient fields, so this reference stays out of the JSON; volatile
     * lets getInstance's double-checked creation publish a fully built object.
     */
    private static transient volatile AccountSetting instance = null;

    private boolean isAuthorizeSynchPhoneContact = false;
    private String lastSyncTimeStamp = "";



    private AccountSetting(){}

    public static AccountSetting getInstance(){
        if(instance == null) {
            synchronized(AccountSetting.class) {
                // The second check, made under the lock, means two threads racing on the first
                // call still create only one instance.
                if(instance == null) {
                    instance = new AccountSetting();
                }
            }
        }
        return instance;
    }

    public SelfState getSelfState() {
        return state;
    }

    public AccountSetting setSelfState(SelfState state) {
        this.state = state;
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    public AccountSetting setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public boolean isHasConversation(){return this.isHasConversation;}

    public void setIsHasConversation(boolean isHasConversation){
        this.isHasConversation = isHasConversation;
    }

    public boolean isAuthorizeSynchPhoneContact() {
        return isAuthorizeSynchPhoneContact;
    }

    public void setIsAuthorizeSynchPhoneContact(boolean authorizeSynchPhoneContact) {
        this.isAuthorizeSynchPhoneContact = authorizeSynchPhoneContact;
    }

    public String getLastSyncTimeStamp() {
        return lastSyncTimeStamp;
    }

    public void setLastSyncTimeStamp(String lastSyncTimeStamp) {
        this.lastSyncTimeStamp = lastSyncTimeStamp;
    }

    @Override
    public String toString(){return new Gson().toJson(this);}
}
