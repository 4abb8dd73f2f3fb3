/*
 * Two self states with numeric ids from getId, ACTIVE_EXIT 0 and ONLINE 1, plus Chinese labels.
 */
package eu.pelnemex.conversations.ui.friends.enumeration;

public enum SelfState {
    ACTIVE_EXIT(0,"主动退出"),
    ONLINE(1,"在线");

    int id;
    String name;
    SelfState(int id,String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
