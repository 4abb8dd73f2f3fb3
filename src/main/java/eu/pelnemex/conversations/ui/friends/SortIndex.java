/*
 * Contract for sortable items: a sort key, raw key and time.
 */
package eu.pelnemex.conversations.ui.friends;

/**
 * 排序支持協議
 * **/
public interface SortIndex {
    public String getSortKey();
    public String getRawKey();
    public long getTime();
}
