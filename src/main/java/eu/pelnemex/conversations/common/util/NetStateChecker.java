/*
 * Polls the connection type once a second on whatever thread runs it. Each state that differs from
 * the application-wide netState is posted to the default EventBus, and every poll then stores the
 * new state. cancel or an interrupt ends the loop.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

/**
 * 客户端网络状态监听
 */
public class NetStateChecker implements Runnable {

    protected Context context;
    boolean running = true;

    public NetStateChecker(Context context) {
        this.context = context;
        running = true;
    }

    @Override
    public void run() {
        while (running){
            NetStateUtils.NetState state = NetStateUtils.getNetWorkConnectionType(context);
            if(!state.equals(ConversationApplication.netState)){
                EventBus.getDefault().post(state);
            }
            ConversationApplication.netState = state;
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    public void cancel(){
        running = false;
    }
}
