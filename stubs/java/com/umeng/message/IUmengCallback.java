// Stand-in for the Umeng push SDK's com.umeng.message.IUmengCallback (not served by any registry
// here in a usable form): the answer to PushAgent.enable/disable.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String s, String s1);
}
