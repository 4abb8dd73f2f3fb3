/*
 * Three page states for a friend list, each carrying a numeric id returned by getId and a Chinese
 * label.
 */
package eu.pelnemex.conversations.ui.friends.enumeration;

public enum  NewFriendListStatus {
    SEARCH(0,"搜索好友时，页面状态，去掉新的朋友"),
    HAVE_FRIENDS(1,"有好友时，页面状态，包含新的朋友"),
    NO_FRIENDS(2,"没有好友时，页面状态，引导");

    int id;
    String name;
    NewFriendListStatus(int id,String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
