/*
 * Covers the very first start, where the puzzle database is copied in and a new-install dialog
 * offers help. Declining help continues at level 1 of the default collection. Accepting it
 * switches to the First Steps collection and opens SokobanAbout. A second start is checked to
 * clean HASH artefacts out of stored puzzles.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.provider.SokobanPuzzle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCopiesDatabaseAndContinueShowsLevelOne() {
        // The activity is built directly so that the first-run dialog is still showing for the
        // asserts.
        Game game = new Game(Robolectric.buildActivity(Sokoban.class).setup());
        assertTrue(game.sokoban.getDatabasePath("sokoban_puzzles.db").exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.sokoban.getString(R.string.new_install), shadowOf(dialog).getMessage().toString());
        assertEquals(game.sokoban.getString(R.string.game_ready), game.text(R.id.text));
        // Declining help leaves the default collection; Continue then shows its level 1 with 0
        // moves.
        Game.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        game.click(R.id.continue_button);
        assertEquals("Loading Bay", game.text(R.id.puzzletitle));
        assertEquals("1", game.text(R.id.level));
        assertEquals("0", game.text(R.id.moves));
        assertEquals(game.sokoban.getString(R.string.default_collection), game.text(R.id.collection));
    }

    @Test
    public void helpSwitchesToTheEasyCollectionAndOpensAbout() {
        Game game = new Game(Robolectric.buildActivity(Sokoban.class).setup());
        // Accepting help pauses the game, opens SokobanAbout and writes First Steps to the game
        // preferences file.
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        game.child(SokobanAbout.class);
        assertEquals(game.sokoban.getString(R.string.game_paused), game.text(R.id.text));
        assertEquals("First Steps", game.sokoban.getSharedPreferences("com.google.android.sokoban_game_prefs", 0)
                .getString("collection", null));
        game.click(R.id.continue_button);
        assertEquals("First Steps", game.text(R.id.collection));
    }

    @Test
    public void startingStripsHashArtefactsFromPuzzles() {
        // The first start runs to completion and the activity is torn down. The rows inserted next
        // are therefore only seen by the following start, whose startup cleanup is under test.
        Game.start().controller.pause().stop().destroy();
        // The first puzzle loses a HASH(...) with hex digits inside, together with the trailing
        // newline. The second keeps an empty HASH() unchanged.
        String[][] cases = { { "#####\nHASH(0x55aF)#@$.#\n#####\n", "#####\n#@$.#\n#####" },
            { "####HASH()#\n#@$.#\n#####", "####HASH()#\n#@$.#\n#####" } };
        for (int i = 0; i < cases.length; i++) {
            ContentValues row = new ContentValues();
            row.put("collection", "Hashed");
            row.put("level", i + 1);
            row.put("puzzle", cases[i][0]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(SokobanPuzzle.Puzzle.CONTENT_URI, row);
        }
        Game again = new Game(Robolectric.buildActivity(Sokoban.class).setup());
        Cursor rows = again.sokoban.getContentResolver().query(SokobanPuzzle.Puzzle.CONTENT_URI, null,
                "collection=?", new String[] { "Hashed" }, "level ASC");
        // Rows come back in level order, matching the order of the cases.
        for (String[] c : cases) {
            rows.moveToNext();
            assertEquals(c[1], rows.getString(rows.getColumnIndex("puzzle")));
        }
    }
}
