/*
 * Immutable event carrying a message string and a Context, both set only in the constructor.
 */
package eu.pelnemex.conversations.ui.friends.event;

import android.content.Context;

public class CloseEvent {
    private String msg;
    private Context current;

    public CloseEvent(String msg,Context current){
        this.msg=msg;
        this.current=current;
    }

    public String getMsg(){
        return msg;
    }

    public Context getCurrent() {
        return current;
    }
}
