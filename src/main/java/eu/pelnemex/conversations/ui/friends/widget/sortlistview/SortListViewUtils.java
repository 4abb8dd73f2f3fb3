/*
 * Builds the sorted set of index letters from items that implement SortIndex. getList takes the
 * first character of each non-empty sort key and folds it through transferSpecialCharter into an
 * upper-case letter or '#'. It keeps each value once and sorts them with '#' last. The result is
 * one static list that is cleared on every call, so a list returned earlier is refilled by the
 * next call.
 */
package eu.pelnemex.conversations.ui.friends.widget.sortlistview;

import android.text.TextUtils;

import eu.pelnemex.conversations.ui.friends.SortIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortListViewUtils {

    private static final List<String> listFirstCharacter = new ArrayList<String>();
    // 特殊值
    public static final Character specialCharacter = '#';

    public static <T> List<String> getList(List<T> list)
    {
        listFirstCharacter.clear();
        initCharacterList(list);
        return listFirstCharacter;
    }

    private static <T> void initCharacterList(List<T> contacts)
    {
        // An element that is not a SortIndex throws, leaving the letters gathered before it in the
        // shared list, unsorted.
        if (!contacts.isEmpty()) {
            for (T contact : contacts) {
                if (contact instanceof SortIndex) {
                    SortIndex sortKey = (SortIndex) contact;
                    String sortLetters = sortKey.getSortKey();
                    if (!TextUtils.isEmpty(sortLetters)) {
                        // transferSpecialCharter yields lower case or '#', which toUpperCase turns
                        // into the index letter: 'b' gives "B", '3' gives "#".
                        String firstLetter = String.valueOf(transferSpecialCharter(sortLetters.charAt(0))).toUpperCase();
                        if (!listFirstCharacter.contains(firstLetter)) {
                            listFirstCharacter.add(firstLetter);
                        }
                    }
                } else {
                    throw new RuntimeException("the list you sort must implement SortKey");
                }
            }
            Collections.sort(listFirstCharacter, new StringComparator());
        }
    }

    /**
     * Since each letter is stored once, '#' meets the comparator at most once per list, and every
     * other pair uses plain string order.
     */
    private static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            /**
             * 此处我想将特殊字符排序后置
             */
            if (lhs.equals(specialCharacter.toString())) {
                return 1;
            } else if (rhs.equals(specialCharacter.toString())) {
                return -1;
            } else {
                return lhs.compareTo(rhs);
            }
        }
    }

    /**
     * ASCII capitals are lowered by adding 'a' - 'A', lower-case ASCII letters pass through, and
     * anything else, including non-ASCII letters, becomes '#'.
     */
    public static Character transferSpecialCharter(Character character) {
        if (character == null) {
            throw new RuntimeException("transferSpecialCharter exception");
        }
        if (character >= 'A' && character <= 'Z') {
            character = ((char) (character + ('a' - 'A')));
        } else if (character >= 'a' && character <= 'z') {
        } else {
            character = specialCharacter;
        }
        return character;
    }
}
