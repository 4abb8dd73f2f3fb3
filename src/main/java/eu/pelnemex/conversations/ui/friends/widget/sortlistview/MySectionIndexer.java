/*
 * Maps between list positions and sections for a list grouped into consecutive sections whose
 * sizes are given by counts. compute, run by both constructors and by update, turns the counts
 * into each section's starting position and the total item count. getPositionForSection reads a
 * start directly, and getSectionForPosition finds the section by binary search over the starts.
 */
package eu.pelnemex.conversations.ui.friends.widget.sortlistview;

import android.util.Log;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;

public class MySectionIndexer implements SectionIndexer {

    private static final String TAG = MySectionIndexer.class.getSimpleName();
    private String[] mSections;
    private int[] mPositions;
    private int mCount;
    private int counts[];
    private String sections[];

    public MySectionIndexer(List<String> sections, int[] counts) {
        this.sections = sections.toArray(new String[sections.size()]);
        this.counts = counts;
        compute();
    }

    /**
     * This array is kept and then trimmed in place by compute, so the caller's array is changed;
     * the list forms copy first.
     */
    public MySectionIndexer(String[] sections, int[] counts) {
        this.sections = sections;
        this.counts = counts;
        compute();
    }

    public void update(List<String> sections, int[] counts) {
        this.counts = counts;
        this.sections = sections.toArray(new String[sections.size()]);
        compute();
    }

    /**
     * Starts are running sums: counts {3, 0, 2} give starts {0, 3, 3} and mCount 5. Null section
     * names become empty strings and the others are trimmed.
     */
    public void compute() {
        if (sections == null || counts == null) {
            throw new NullPointerException();
        }

        if (sections.length != counts.length) {
            throw new IllegalArgumentException("The sections and counts arrays must have the same length");
        }

        mSections = sections;
        mPositions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            if (mSections[i] == null) {
                mSections[i] = "";
            } else {
                mSections[i] = mSections[i].trim();
            }

            mPositions[i] = position;
            position += counts[i];
            Log.v(TAG, "=-=-=counts[" + i + "]: " + counts[i] + " mPositions[" + i + "]: " + mPositions[i]);
        }

        mCount = position;

        Log.v(TAG, "=-=-=mCount=-=-=" + mCount);
    }

    @Override
    public Object[] getSections() {

        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {

        if (section < 0 || section >= mSections.length) {
            return -1;
        }

        return mPositions[section];
    }

    // 根据position获取所处的分组索引
    @Override
    public int getSectionForPosition(int position) {

        if (position < 0 || position >= mCount) {
            return -1;
        }

        // A miss returns -(insertion point) - 1, so -index - 2 is the section before the insertion
        // point: with starts {0, 3, 5}, position 4 gives -3 and then 1. When zero counts make
        // starts equal, Arrays.binarySearch does not say which of the equal entries an exact hit
        // returns.
        int index = Arrays.binarySearch(mPositions, position);
        return index >= 0 ? index : -index - 2;
    }

}
