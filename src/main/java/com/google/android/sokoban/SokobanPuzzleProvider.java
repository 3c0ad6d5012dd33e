/*
 * Content provider over a SQLite database with a puzzles table and a collections table. URIs under
 * the provider's authority match one of four codes: a list or a single numeric id for each table.
 * Query, update and delete pick the table from the code and, for id URIs, also restrict to the id
 * in the second path segment; insert accepts only the two list URIs. Each update, delete or
 * successful insert notifies observers of the affected URI, and query cursors watch the URI they
 * were queried with. DatabaseHelper creates both tables and, on any version change, drops and
 * recreates them, discarding all rows.
 */
package com.google.android.sokoban;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.provider.SokobanPuzzle;

import java.util.HashMap;

public class SokobanPuzzleProvider extends ContentProvider {

    private static final String TAG = "SokobanPuzzleProvider";

    /**
     * Changing DATABASE_VERSION makes an existing database go through onUpgrade, which deletes all
     * stored puzzles and scores.
     */
    private static final String DATABASE_NAME = "sokoban_puzzles.db";
    private static final int DATABASE_VERSION = 5;

    /**
     * Codes returned by URL_MATCHER; each switch below branches on them.
     */
    private static final int PUZZLE = 1;
    private static final int PUZZLE_ID = 2;
    private static final int COLLECTION = 3;
    private static final int COLLECTION_ID = 4;

    /**
     * Filled in the static block at the end of the class.
     */
    private static final UriMatcher URL_MATCHER;

    /**
     * Identity maps from requested to real column names; with a map set, SQLiteQueryBuilder
     * rejects a requested column that is not a key. Only the list URIs set a map, so id queries
     * accept any column.
     */
    private static HashMap<String, String> PUZZLE_LIST_PROJECTION_MAP;
    private static HashMap<String, String> PUZZLE_COLLECTION_PROJECTION_MAP;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Package-private, so the helper is built only from within this package.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only _id is constrained; every other column may be null, and "url" and "email" are
            // declared without a type.
            db.execSQL("CREATE TABLE puzzles ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "collection" + " TEXT,"
                    + "level" + " INTEGER,"
                    + "name" + " TEXT,"
                    + "puzzle" + " TEXT,"
                    + "lastdate" + " INTEGER,"
                    + "lastpushes" + " INTEGER,"
                    + "lastmoves" + " INTEGER,"
                    + "lasttime" + " INTEGER,"
                    + "bestdate" + " INTEGER,"
                    + "bestpushes" + " INTEGER,"
                    + "bestmoves" + " INTEGER,"
                    + "besttime" + " INTEGER,"
                    + "bestsolution" + " TEXT,"
                    + "bestname" + " TEXT"
                    + ");");
            db.execSQL("CREATE TABLE collections ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "collection" + " TEXT,"
                    + "description" + " TEXT,"
                    + "url" + ","
                    + "email"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops both tables whatever the old and new versions are, so every upgrade starts
            // from empty tables.
            Log.w(TAG, "Upgrading database from version " 
                    + oldVersion + " to " + newVersion 
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS puzzles");
            db.execSQL("DROP TABLE IF EXISTS collections");
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // A constructor never yields null, so this always reports success; the database file is
        // opened later, on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return (mOpenHelper == null) ? false : true;
    }


    /**
     * Make a query to the database. Takes the sql query elements in pieces.
     *
     * @param url The URL to query. This will be parsed to determine if the caller wants
     *            to see the list of puzzles or collections, or an individual one,
     *            selected by its id.
     * @param projection The list of columns to put into the cursor. If
     *            null all columns are included.
     * @param selection A selection criteria to apply when filtering rows.
     *            If null then all rows are included.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *            the values from selectionArgs, in order that they appear in the 
     *            selection. They will be bound as Strings.
     * @param sortOrder How the rows in the cursor should be sorted. If null then the 
     *            provider is free to define the sort order.
     * @return a cursor for the rows found by the query
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URL_MATCHER.match(url)) {
            case PUZZLE:
                qb.setTables("puzzles");
                qb.setProjectionMap(PUZZLE_LIST_PROJECTION_MAP);
                break;
            case PUZZLE_ID:
                qb.setTables("puzzles");
                // The "#" pattern only matches digits, so segment 1 here is a numeric id, e.g.
                // "puzzle/7" adds "_id=7" to the WHERE clause.
                qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
                break;
            case COLLECTION:
                qb.setTables("collections");
                qb.setProjectionMap(PUZZLE_COLLECTION_PROJECTION_MAP);
                break;
            case COLLECTION_ID:
                qb.setTables("collections");
                qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // If no sort order is specified use the default collection / level sorting order
        String orderBy;
        // A null or empty sort order falls back to a default: puzzles by collection then level,
        // collections by collection name.
        if (TextUtils.isEmpty(sortOrder)) {
        	if( URL_MATCHER.match(url) == PUZZLE || URL_MATCHER.match(url) == PUZZLE_ID ) {
        		orderBy = "collection ASC, level ASC";        		
        	} else {
                orderBy = "collection ASC";        		        		
        	}
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No GROUP BY or HAVING clause is used.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public String getType(Uri url)
    {
        // Directory types for the list URIs, item types for the id URIs; unknown URIs throw like
        // the other methods.
        switch (URL_MATCHER.match(url)) {
        case PUZZLE:
        	return "vnd.android.cursor.dir/vnd.google.puzzle";
        case PUZZLE_ID:
        	return "vnd.android.cursor.item/vnd.google.puzzle";
        case COLLECTION:
        	return "vnd.android.cursor.dir/vnd.google.collection";
        case COLLECTION_ID:
        	return "vnd.android.cursor.item/vnd.google.collection";
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(url)) {
            case PUZZLE:
                count = db.update("puzzles", values, where, whereArgs);
                break;

            case PUZZLE_ID:
                // A caller's filter is wrapped in parentheses after the id test, so e.g. where
                // "level=3" on "puzzle/7" becomes "_id=7 AND (level=3)" and an OR inside it cannot
                // reach other rows.
                String segment = url.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    where = "_id=" + segment;
                } else {
                    where = "_id=" + segment + " AND (" + where + ")";
                }
                count = db.update("puzzles", values, where, whereArgs);
                break;
            case COLLECTION:
                count = db.update("collections", values, where, whereArgs);
                break;

            case COLLECTION_ID:
                String collection_segment = url.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    where = "_id=" + collection_segment;
                } else {
                    where = "_id=" + collection_segment + " AND (" + where + ")";
                }
                count = db.update("collections", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Sent after any of the four branches, with the URI as passed in, even when count is zero.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

   @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Same table and id handling as update, with rows removed instead of changed.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(url)) {
            case PUZZLE:
                count = db.delete("puzzles", where, whereArgs);
                break;

            case PUZZLE_ID:
                String segment = url.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    where = "_id=" + segment;
                } else {
                    where = "_id=" + segment + " AND (" + where + ")";
                }
                count = db.delete("puzzles", where, whereArgs);
                break;
            case COLLECTION:
                count = db.delete("collections", where, whereArgs);
                break;

            case COLLECTION_ID:
                String collection_segment = url.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    where = "_id=" + collection_segment;
                } else {
                    where = "_id=" + collection_segment + " AND (" + where + ")";
                }
                count = db.delete("collections", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Notifies observers of the URI as passed in, even when count is zero.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues)
    {
        ContentValues values;
        // Copies the caller's values into a new set before the insert.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        if( URL_MATCHER.match(url) == PUZZLE ) {
            // "puzzle" as the null-column hack lets an empty values set still insert a row, with a
            // null puzzle.
            long rowId = db.insert("puzzles", "puzzle", values);
            // SQLiteDatabase.insert returns -1 on failure; that and any other non-positive id fall
            // through to the SQLException below.
            if (rowId > 0) {
                // The returned URI is built on the puzzle content URI from SokobanPuzzle, not on
                // the URI passed in.
                Uri puzUrl = ContentUris.withAppendedId(SokobanPuzzle.Puzzle.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(puzUrl, null);
                return puzUrl;
            }
        } else if( URL_MATCHER.match(url) == COLLECTION ) {
            long rowId = db.insert("collections", "collection", values);
            if (rowId > 0) {
                Uri collUrl = ContentUris.withAppendedId(SokobanPuzzle.Collection.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(collUrl, null);
                return collUrl;
            }
        } else {
        	// Id URIs and unmatched URIs are rejected here, before any row is written.
        	throw new IllegalArgumentException("Unknown URL " + url);
        }
        throw new SQLException("Failed to insert row into " + url);
     }

    /**
     * To initialize the static variables
     */

    static {
        // NO_MATCH is returned for any URI not added below, which sends it to the default branch
        // in each switch.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI("com.google.provider.SokobanPuzzle", "puzzle", PUZZLE);
        URL_MATCHER.addURI("com.google.provider.SokobanPuzzle", "puzzle/#", PUZZLE_ID);
        URL_MATCHER.addURI("com.google.provider.SokobanPuzzle", "collection", COLLECTION);
        URL_MATCHER.addURI("com.google.provider.SokobanPuzzle", "collection/#", COLLECTION_ID);

        // Create the puzzle list projection map
        PUZZLE_LIST_PROJECTION_MAP = new HashMap<String, String>();
        // Keys and values are the same names as the puzzles table columns.
        PUZZLE_LIST_PROJECTION_MAP.put("_id", "_id");
        PUZZLE_LIST_PROJECTION_MAP.put("collection", "collection");
        PUZZLE_LIST_PROJECTION_MAP.put("name", "name");
        PUZZLE_LIST_PROJECTION_MAP.put("level", "level");
        PUZZLE_LIST_PROJECTION_MAP.put("puzzle", "puzzle");
        PUZZLE_LIST_PROJECTION_MAP.put("lastdate", "lastdate");
        PUZZLE_LIST_PROJECTION_MAP.put("lastpushes", "lastpushes");
        PUZZLE_LIST_PROJECTION_MAP.put("lastmoves", "lastmoves");
        PUZZLE_LIST_PROJECTION_MAP.put("lasttime", "lasttime");
        PUZZLE_LIST_PROJECTION_MAP.put("bestdate", "bestdate");
        PUZZLE_LIST_PROJECTION_MAP.put("bestpushes", "bestpushes");
        PUZZLE_LIST_PROJECTION_MAP.put("bestmoves", "bestmoves");
        PUZZLE_LIST_PROJECTION_MAP.put("besttime", "besttime");
        PUZZLE_LIST_PROJECTION_MAP.put("bestsolution", "bestsolution");
        PUZZLE_LIST_PROJECTION_MAP.put("bestname", "bestname");

        PUZZLE_COLLECTION_PROJECTION_MAP = new HashMap<String, String>();
        // Keys and values are the same names as the collections table columns.
        PUZZLE_COLLECTION_PROJECTION_MAP.put("_id", "_id");
        PUZZLE_COLLECTION_PROJECTION_MAP.put("collection", "collection");
        PUZZLE_COLLECTION_PROJECTION_MAP.put("description", "description");
        PUZZLE_COLLECTION_PROJECTION_MAP.put("url", "url");
        PUZZLE_COLLECTION_PROJECTION_MAP.put("email", "email");
    }
}
