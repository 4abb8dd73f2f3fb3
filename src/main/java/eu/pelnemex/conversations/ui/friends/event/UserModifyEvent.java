/*
 * Event reporting whether a change to one part of the user's account succeeded, and which part,
 * chosen from Type.
 */
package eu.pelnemex.conversations.ui.friends.event;

public class UserModifyEvent {
    /**
     * Defaults to false, but the only constructor always assigns it; the setters let a receiver
     * change both fields afterwards.
     */
    private boolean succeed = false;
    private Type type;
    public enum Type{

        //个人头像
        AVATAR,

        //用户名
        USER_NAME,

        //个人资料
        PROFILE,

        //性别
        GENDER,

        //密码
        PASSWORD
    }

    public UserModifyEvent(boolean succeed ,Type type){
        this.succeed = succeed;
        this.type = type;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
