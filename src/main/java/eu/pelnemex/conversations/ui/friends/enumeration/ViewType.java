/*
 * Three visibility modes with ids 0, 1 and 3 from getId, so NONE_VISIABLE's id differs from its
 * ordinal.
 */
package eu.pelnemex.conversations.ui.friends.enumeration;

public enum ViewType {
    LINEARLAY_VISIABLE(0,"线性布局显示"),
    LIST_VISIABLE(1,"搜索结果显示"),
    NONE_VISIABLE(3,"都不显示");


    int id;
    String name;

    ViewType(int id,String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
