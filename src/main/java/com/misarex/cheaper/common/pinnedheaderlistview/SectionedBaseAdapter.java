/*
 * Turns sections into one flat position list for a ListView, where each section takes one header
 * row followed by getCountForSection rows. Subclasses supply the section counts, items, item views
 * and header views. Every flat-position method maps positions by the same walk over the sections,
 * with index -1 marking a header. The mapping is recomputed by looping over the sections on each
 * call.
 */
package com.misarex.cheaper.common.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 把分组摊平成行：每组先是一行组头，后面是该组的各行。
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // The + 1 counts the header row. Sections of 2 and 3 rows give (2+1) + (3+1) = 7
            // positions.
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        // Header rows have no item and give null here; getItemId gives 0 for them.
        return index < 0 ? null : getItem(section, index);
    }

    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        return index < 0 ? 0 : getItemId(section, index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        if (index < 0) {
            // The same method builds both header rows in the list and the pinned copy that
            // PinnedHeaderListView draws.
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, index, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle header rows only into header positions and item rows
        // only into item positions. Type ids 0 and 1 stay below this count.
        return 2;
    }

    @Override
    public boolean isSectionHeader(int position) {
        return getPositionInSection(position) < 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            // With sections of 2 and 3 rows, section 0 covers positions 0 to 2 and section 1
            // covers 3 to 6.
            if (position < end) {
                return i;
            }
            start = end;
        }
        // A position past the end falls back to section 0.
        return 0;
    }

    /** 行在本组中的序号，组头为 -1。 */
    private int getPositionInSection(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position < end) {
                // Continuing that example, position 4 lies in section 1 with start 3, so 4 - 3 - 1
                // = 0, its first row. Position 3 gives -1, the header.
                return position - start - 1;
            }
            start = end;
        }
        // A position past the end also gives -1, so isSectionHeader treats it as a header.
        return -1;
    }
}
