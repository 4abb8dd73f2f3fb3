/*
 * Static helpers around the Umeng PushAgent: they bind or remove an alias of type "UCHAT" for this
 * device, and turn push delivery off or on. Each call gets the agent for the given context and
 * returns at once. Results arrive later through callbacks.
 */
package eu.pelnemex.conversations.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class UmengPushUtils {
    /**
     * 绑定友盟别名
     */
    public static void setUmengExclusiveAlias(Context context,String alias){
        // The agent is fetched with the application context, so an Activity passed in is not what
        // the agent holds. The callback only logs the outcome, so the caller cannot tell success
        // from failure.
        PushAgent mPushAgent = PushAgent.getInstance(context.getApplicationContext());
        mPushAgent.addExclusiveAlias(alias, "UCHAT", new UTrack.ICallBack(){
            @Override
            public void onMessage(boolean isSuccess, String message) {
                if(isSuccess){
                    Log.e("UmengPush", "id与deviceToken绑定成功");
                }else {
                    Log.e("UmengPush", "绑定失败");
                }
            }
        });
    }
    /**
     * 解绑删除别名
     */
    public static void removeUmengExclusiveAlias(Context context,String alias){
        PushAgent mPushAgent = PushAgent.getInstance(context.getApplicationContext());
        // Uses the same "UCHAT" type as setUmengExclusiveAlias, so passing the alias bound there
        // targets that binding.
        mPushAgent.removeAlias(alias, "UCHAT", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                if(isSuccess){
                    Log.e("UmengPush","id与deviceToken解绑成功");
                }else {
                    Log.e("UmengPush","解绑失败");
                }
            }
        });
    }

    public static void disableUmengPush(Context context){
        // Unlike the alias helpers, this passes the context as given rather than its application
        // context. Both callback bodies are empty, so the outcome is not observed.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.disable(new IUmengCallback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String s, String s1) {
            }
        });
    }

    public static void enableUmengPush(Activity activity){
        PushAgent mPushAgent = PushAgent.getInstance(activity);
        mPushAgent.enable(new IUmengCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String s, String s1) {
            }
        });
    }

}
