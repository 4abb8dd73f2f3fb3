// Stand-in for the Umeng push SDK's com.umeng.message.UTrack (not served by any registry here in a
// usable form): only its callback type is used.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
