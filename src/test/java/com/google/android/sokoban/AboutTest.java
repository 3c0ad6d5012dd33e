/*
 * Drives the About screen as a user would: it is opened from the game's menu, loads the bundled
 * help page into its web view, shows the puzzle and collection counts, and enables Back once the
 * page has history. It also checks that Reset Database from its menu drops an added collection. A
 * second reset is made to fail by putting a folder where the database file was, and that failure
 * must raise a toast.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.WebView;

import com.google.provider.SokobanPuzzle;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsHelpAndCountsAndResetsTheDatabase() throws IOException {
        Game game = Game.start();
        game.menu(R.string.about_label);
        SokobanAbout about = game.child(SokobanAbout.class);
        WebView help = about.findViewById(R.id.about_contents);
        assertEquals("file:///android_asset/help/index.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(about.getAssets().open("help/index.html").available() > 0);
        // These counts come from the default data, which has two collections of three puzzles
        // each.
        assertEquals("6 Puzzles Loaded in 2 Collections", Game.text(about, R.id.about_puzzles));
        // A link followed in the page enables Back.
        shadowOf(help).pushEntryToHistory("file:///android_asset/help/index.html");
        shadowOf(help).pushEntryToHistory("file:///android_asset/help/index.html#keys");
        shadowOf(help).performSuccessfulPageLoadClientCallbacks();
        assertTrue(about.findViewById(R.id.back_button).isEnabled());
        about.findViewById(R.id.back_button).performClick();
        // The shadow counts goBack calls on the web view, so Back must have called it exactly
        // once.
        assertEquals(1, shadowOf(help).getGoBackInvocations());

        ContentValues extra = new ContentValues();
        extra.put("collection", "Extra");
        // An extra collection gives the reset something to remove; afterwards only the two default
        // collections are left.
        about.getContentResolver().insert(SokobanPuzzle.Collection.CONTENT_URI, extra);
        Game.menu(about, R.string.reset_database);
        Cursor collections = about.getContentResolver().query(SokobanPuzzle.Collection.CONTENT_URI, null, null, null, null);
        assertEquals(2, collections.getCount());
        // A reset that cannot write the file says so.
        File database = about.getDatabasePath("sokoban_puzzles.db");
        // delete succeeds only because the file exists, and mkdir then puts a directory at the
        // same path, so the next reset cannot write the database there.
        assertTrue(database.delete() && database.mkdir());
        Game.menu(about, R.string.reset_database);
        assertEquals(about.getString(R.string.reset_database_failed), ShadowToast.getTextOfLatestToast());

        // Exit finishes the About activity itself.
        about.findViewById(R.id.exit_button).performClick();
        assertTrue(about.isFinishing());
    }
}
