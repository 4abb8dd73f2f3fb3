/*
 * Orders SortIndex entries for a sorted list: empty sort keys go last, then keys whose first
 * character transferSpecialCharter maps to specialCharacter, and the rest follow by that mapped
 * first character, with ties broken by the full sort key and then the raw key.
 */
package eu.pelnemex.conversations.ui.friends;

import eu.pelnemex.conversations.ui.friends.widget.sortlistview.SortListViewUtils;

import java.util.Comparator;

public class CharacterComparator implements Comparator<SortIndex> {

    @Override
    public int compare(SortIndex indexa, SortIndex indexb) {
        // empty keys and special characters are sorted last
        if ("".equals(indexa.getSortKey())) {
            return "".equals(indexb.getSortKey()) ? 0 : 1;
        }
        if ("".equals(indexb.getSortKey())) {
            return -1;
        }
        Character a = SortListViewUtils.transferSpecialCharter(indexa.getSortKey().charAt(0));
        Character b = SortListViewUtils.transferSpecialCharter(indexb.getSortKey().charAt(0));
        if (a == SortListViewUtils.specialCharacter && b != SortListViewUtils.specialCharacter) {
            return 1;
        }
        if (b == SortListViewUtils.specialCharacter && a != SortListViewUtils.specialCharacter) {
            return -1;
        }
        // E.g. "b1" against "a2" compares 'b' with 'a' and returns a positive value, so "a2" comes
        // first; "ab" against "ac" share the first character and fall through to the full keys.
        int ret = a.compareTo(b);
        if (ret == 0) {
            ret = indexa.getSortKey().compareTo(indexb.getSortKey());
            if (ret == 0) {
                ret = indexa.getRawKey().compareTo(indexb.getRawKey());
            }
        }
        return ret;
    }

}
