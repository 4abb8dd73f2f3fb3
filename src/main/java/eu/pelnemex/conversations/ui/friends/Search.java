/*
 * Contract InputAndSearch uses to query local data and switch search views.
 */
package eu.pelnemex.conversations.ui.friends;

import java.util.List;

/**
 *  原生search与adapter之间的协议
 * **/
public interface Search {
    public List searchLocalData(String search_key);

    public void viewChangeBefore();

    public void viewChangeAfter();
}
