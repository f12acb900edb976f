/*
 * Stores RSS channels and their items in a SQLite database and serves three uris: the channel
 * table, one channel by row id, and the item table. Every operation first maps the uri to a table
 * with getTable, which rejects unknown uris. For the single-channel uri, an "_id=?" condition is
 * put in front of the caller's selection, and prependId puts its argument in front of the caller's
 * arguments. Writes that change rows notify the table uri, and query registers each cursor on that
 * same uri, so open cursors reload after any change to their table.
 */
package com.mivorio.dev137436.app312526;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev137436.app312526.RssContract.ChannelContract;
import com.mivorio.dev137436.app312526.RssContract.ItemContract;

/**
 * SQLite store behind RssContract: channels and their items.
 */
public class RssProvider extends ContentProvider {
    /**
     * Raising the version makes the helper call onUpgrade, which leaves the tables as they are.
     */
    private static final String DATABASE_NAME = "rss.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by uriMatcher; an unmatched uri gives NO_MATCH (-1) and falls into the
     * default branches.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;

    /**
     * Items are listed newest first; items without a date follow in the order they were stored.
     */
    private static final String ITEM_SORT_ORDER = ItemContract.PUBDATE + " DESC, " + ItemContract._ID + " ASC";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(RssContract.AUTHORITY, ChannelContract.TABLE, CHANNELS);
        // "#" matches only a numeric segment, so the id argument built by prependId is always
        // digits.
        uriMatcher.addURI(RssContract.AUTHORITY, ChannelContract.TABLE + "/#", CHANNEL_ID);
        // No per-item uri is registered: items are read, changed and removed only through
        // selections on the table uri, and an "items/5" uri fails in getTable.
        uriMatcher.addURI(RssContract.AUTHORITY, ItemContract.TABLE, ITEMS);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE link is what insert relies on when it looks a channel up by link before
            // inserting.
            db.execSQL("CREATE TABLE " + ChannelContract.TABLE + " ("
                    + ChannelContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ChannelContract.TITLE + " TEXT, "
                    + ChannelContract.LINK + " TEXT NOT NULL UNIQUE, "
                    + ChannelContract.LAST_UPDATE + " TEXT)");
            // PUBDATE is TEXT, so ITEM_SORT_ORDER orders by string comparison of the stored
            // values.
            db.execSQL("CREATE TABLE " + ItemContract.TABLE + " ("
                    + ItemContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ItemContract.CHANNEL_ID + " INTEGER NOT NULL, "
                    + ItemContract.TITLE + " TEXT, "
                    + ItemContract.LINK + " TEXT, "
                    + ItemContract.SUMMARY + " TEXT, "
                    + ItemContract.DESCRIPTION + " TEXT, "
                    + ItemContract.CONTENT + " TEXT, "
                    + ItemContract.MEDIA_LINK + " TEXT, "
                    + ItemContract.PUBDATE + " TEXT, "
                    + ItemContract.DATA + " TEXT, "
                    + ItemContract.THUMB + " TEXT, "
                    + ItemContract.LAST_UPDATE + " TEXT)");
            // Serves item lookups by channel and link, such as the per-item update selections that
            // upsert refreshed items.
            db.execSQL("CREATE INDEX items_channel_link ON " + ItemContract.TABLE + " ("
                    + ItemContract.CHANNEL_ID + ", " + ItemContract.LINK + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only version 1.
        }
    }

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; the tables are made on the first
        // getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Unlike the other operations, an unknown uri gives null here instead of an exception.
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + ".channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd." + RssContract.AUTHORITY + ".channel";
            case ITEMS:
                return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + ".item";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        String table = getTable(match, uri);

        if (match == CHANNEL_ID) {
            // The id condition comes first so that its placeholder lines up with the id prependId
            // puts first; with no caller selection the result is just "_id=?".
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = prependId(uri, selectionArgs);
        }
        // Only item queries get a default order; a caller's order replaces it entirely.
        if ((sortOrder == null) && (match == ITEMS)) {
            sortOrder = ITEM_SORT_ORDER;
        }

        Cursor cursor = databaseHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Loaders reload when the table behind the uri changes.
        cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(match));
        return cursor;
    }

    /**
     * Inserts a row. A channel whose link is already stored is not inserted again: the uri of
     * the stored row is returned and that row keeps its id and last_update.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        String table = getTable(match, uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id = -1;

        if (match == CHANNELS) {
            Cursor cursor = db.query(table, new String[]{ChannelContract._ID}, ChannelContract.LINK + "=?",
                    new String[]{values.getAsString(ChannelContract.LINK)}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
            if (id != -1) {
                return ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id);
            }
        } else if (match != ITEMS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }

        // insertOrThrow throws on a constraint failure, such as an item without channel_id or a
        // second channel with the same link.
        id = db.insertOrThrow(table, null, values);
        Uri tableUri = getTableUri(match);
        getContext().getContentResolver().notifyChange(tableUri, null);
        // The new row's uri is built on the table uri, not on the uri that was passed in.
        return ContentUris.withAppendedId(tableUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        String table = getTable(match, uri);

        if (match == CHANNEL_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = prependId(uri, selectionArgs);
        }

        int count = databaseHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // Observers are notified only when rows actually changed, so a no-op update causes no
        // reload.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(getTableUri(match), null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        String table = getTable(match, uri);

        if (match == CHANNEL_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = prependId(uri, selectionArgs);
        }

        int count = databaseHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(getTableUri(match), null);
        }
        return count;
    }

    /**
     * @return the row id of the uri followed by the given arguments
     */
    private static String[] prependId(Uri uri, String[] selectionArgs) {
        // Example: channels/7 with arguments {"x"} gives {"7", "x"}.
        String[] idArgs = new String[]{uri.getLastPathSegment()};
        return selectionArgs == null ? idArgs : DatabaseUtils.appendSelectionArgs(idArgs, selectionArgs);
    }

    private static String getTable(int match, Uri uri) {
        switch (match) {
            case CHANNELS:
            case CHANNEL_ID:
                return ChannelContract.TABLE;
            case ITEMS:
                return ItemContract.TABLE;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static Uri getTableUri(int match) {
        // Only reached after getTable has accepted the match, so every other code here is ITEMS.
        return ((match == CHANNELS) || (match == CHANNEL_ID)) ? ChannelContract.CONTENT_URI : ItemContract.CONTENT_URI;
    }
}
