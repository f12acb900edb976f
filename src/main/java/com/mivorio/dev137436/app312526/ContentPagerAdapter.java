/*
 * Adapts a Cursor to a FragmentStatePagerAdapter, turning the row at each page position into a
 * Fragment through createFragment. The cursor is held only by reference: swapCursor replaces it
 * and notifies the pager, and getCount follows its row count, with zero for null. Because
 * getItemPosition always answers POSITION_NONE, every notify rebuilds all pages.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over the rows of a cursor, one Fragment per row, made by createFragment.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    /**
     * @param context          the hosting context
     * @param fragmentManager  the FragmentManager that holds the pages
     */
    public ContentPagerAdapter(Context context, FragmentManager fragmentManager) {
        // The context is not stored.
        super(fragmentManager);
    }

    /**
     * Creates the page of one row.
     *
     * @param cursor the cursor, moved to the page's row
     * @return the page's Fragment
     */
    public abstract Fragment createFragment(Cursor cursor);

    /**
     * @return the current cursor, or null
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Shows the rows of another cursor. The old cursor is not closed (its loader owns it).
     *
     * @param newCursor the new cursor, or null for no pages
     */
    public void swapCursor(Cursor newCursor) {
        // Passing the same cursor again does nothing, so no rebuild happens.
        if (newCursor != cursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // The one cursor is moved for each page, so createFragment must read what it needs from
        // the row before returning, not keep the cursor for later.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    /**
     * Pages are made again after a cursor swap, since rows may have moved.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
