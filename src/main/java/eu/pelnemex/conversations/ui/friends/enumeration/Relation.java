/*
 * Maps one-character relation codes to relationship states between the current user and another
 * user, each with a Chinese label; getRelation turns a stored code back into its constant.
 */
package eu.pelnemex.conversations.ui.friends.enumeration;

public enum Relation {
    SELF("s","我"),
    WAIT_FOR_OTHERS_CONFIRM("r","请求中：已向对方发送好友请求，对方尚未确认"),
    WAIT_FOR_MY_CONFIRM("w","请求中：对方已发来好友请求，尚未确认"),
    BLOCKED("b","黑名单"),
    FRIEND("f","好友关系"),
    NONE("-","非好友关系"),
    UNDEFINE("#","未定义");

    String id;
    String name;

    Relation(String id,String name){
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Reverse of getId: for example "f" gives FRIEND and "#" gives UNDEFINE. A code outside the
     * seven cases leaves relation null and returns null, while a null id throws
     * NullPointerException from the String switch.
     */
    public static Relation getRelation(String id){
        Relation relation = null;
        switch(id){
            case "s":
                relation = SELF;
                break;
            case "r":
                relation=WAIT_FOR_OTHERS_CONFIRM;
                break;
            case "w":
                relation=WAIT_FOR_MY_CONFIRM;
                break;
            case "f":
                relation=FRIEND;
                break;
            case "b":
                relation=BLOCKED;
                break;
            case "-":
                relation=NONE;
                break;
            case "#":
                relation=UNDEFINE;
                break;
        }
        return relation;
    }
}
