/*
 * Comparator for SortIndex that puts larger getTime() values first.
 */
package eu.pelnemex.conversations.ui.friends;

import com.dodola.rocoo.Hack;

import java.util.Comparator;

public class TimeComparator implements Comparator<SortIndex> {

    public TimeComparator() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public int compare(SortIndex lhs, SortIndex rhs) {
        // With lhs 5 and rhs 9 it returns 1, so 9 sorts ahead of 5. Equal times return 0.
        return lhs.getTime() < rhs.getTime() ? 1 : lhs.getTime() > rhs.getTime() ? -1 : 0;
    }
}
