/*
 * Tests the puzzle content provider through a ContentResolver. It runs inserts, queries, updates
 * and deletes on the collection and puzzle list URIs and on single-row id URIs, checks the MIME
 * type reported for each kind of URI, and expects IllegalArgumentException for an unknown path or
 * for an insert aimed at an id URI.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.provider.SokobanPuzzle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The first value after the column name is that column's string; the rest are name and Integer
     * pairs, so insert(uri, "collection", "Mine", "level", 1) stores collection Mine at level 1.
     */
    private Uri insert(Uri uri, String column, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put(column, (String) pairs[0]);
        for (int i = 1; i < pairs.length; i += 2) {
            values.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        return mResolver.insert(uri, values);
    }

    /**
     * Reads every row behind the URI, requires exactly one, and returns that row's column as a
     * string.
     */
    private String only(Uri uri, String column) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c.getString(c.getColumnIndex(column));
    }

    @Test
    public void queryInsertUpdateAndDeleteOnEveryUri() {
        Uri collection = insert(SokobanPuzzle.Collection.CONTENT_URI, "collection", "Mine");
        Uri level1 = insert(SokobanPuzzle.Puzzle.CONTENT_URI, "collection", "Mine", "level", 1);
        Uri level2 = insert(SokobanPuzzle.Puzzle.CONTENT_URI, "collection", "Mine", "level", 2);
        // The returned URI is the list URI with the new row's id appended, so stripping the
        // trailing digits gives back CONTENT_URI.
        assertEquals(SokobanPuzzle.Puzzle.CONTENT_URI, Uri.parse(level2.toString().replaceAll("/\\d+$", "")));
        assertEquals("Mine", only(collection, "collection"));

        ContentValues values = new ContentValues();
        values.put("name", "First");
        // An id URI narrows the caller's clause to its own row.
        assertEquals(1, mResolver.update(level1, values, "collection=? OR 1", new String[] { "Mine" }));
        // level2's row has level 2, so combined with level=1 nothing matches.
        assertEquals(0, mResolver.update(level2, values, "level=?", new String[] { "1" }));
        assertEquals("First", only(level1, "name"));
        Cursor levels = mResolver.query(SokobanPuzzle.Puzzle.CONTENT_URI, null, "collection=?",
                new String[] { "Mine" }, null);
        // Both levels are still there: the update renamed a row and removed nothing.
        assertEquals(2, levels.getCount());
        values.clear();
        values.put("description", "Mine alone");
        // A count of 1 shows that Mine is the only collection in this test's database.
        assertEquals(1, mResolver.update(SokobanPuzzle.Collection.CONTENT_URI, values, null, null));
        assertEquals(1, mResolver.update(collection, values, null, null));

        assertEquals(1, mResolver.delete(level1, null, null));
        // After level1's removal, only level2 is left to match.
        assertEquals(1, mResolver.delete(SokobanPuzzle.Puzzle.CONTENT_URI, "collection=?", new String[] { "Mine" }));
        // The clause is combined with the id, and the row is named Mine, so Other matches nothing.
        assertEquals(0, mResolver.delete(collection, "collection=?", new String[] { "Other" }));
        assertEquals(1, mResolver.delete(collection, null, null));
        // The collection table is now empty.
        assertEquals(0, mResolver.delete(SokobanPuzzle.Collection.CONTENT_URI, null, null));
    }

    @Test
    public void typesOfTheFourUrisAndUnknownUrisRefused() {
        // Id 3 need not exist, since the type depends only on the shape of the URI.
        Uri puzzle = ContentUris.withAppendedId(SokobanPuzzle.Puzzle.CONTENT_URI, 3);
        Uri collection = ContentUris.withAppendedId(SokobanPuzzle.Collection.CONTENT_URI, 3);
        assertEquals("vnd.android.cursor.dir/vnd.google.puzzle", mResolver.getType(SokobanPuzzle.Puzzle.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.google.puzzle", mResolver.getType(puzzle));
        assertEquals("vnd.android.cursor.dir/vnd.google.collection",
                mResolver.getType(SokobanPuzzle.Collection.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.google.collection", mResolver.getType(collection));

        // The provider has no level path, so every call below on this URI is expected to be
        // refused.
        Uri unknown = Uri.parse("content://com.google.provider.SokobanPuzzle/level");
        Runnable[] refused = {
            () -> mResolver.query(unknown, null, null, null, null),
            () -> mResolver.getType(unknown),
            () -> mResolver.update(unknown, new ContentValues(), null, null),
            () -> mResolver.delete(unknown, null, null),
            () -> insert(unknown, "collection", "Mine"),
            () -> insert(puzzle, "collection", "Mine"),
        };
        for (Runnable call : refused) {
            try {
                call.run();
                // fail raises AssertionError, which this catch does not take, so a call that
                // returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
