/*
 * Tests what solving a level does: the provider's best and last columns are filled, a name is
 * asked for, and play moves on. Solving also works when the last push comes from a trackball or a
 * swipe. A further test checks when a solve counts as a new best. level and value read one row of
 * Warehouse Rounds from the puzzle provider.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.provider.SokobanPuzzle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SolveTest {
    /**
     * Returns the cursor already positioned on the single row for that level, so callers can read
     * columns at once.
     */
    private static Cursor level(Game game, int level) {
        Cursor row = game.sokoban.getContentResolver().query(SokobanPuzzle.Puzzle.CONTENT_URI, null,
                "collection=? AND level=?", new String[] { "Warehouse Rounds", Integer.toString(level) }, null);
        row.moveToFirst();
        return row;
    }

    /**
     * Strings come back as String and every other column type as Long, which is why the asserts
     * compare against values such as 11L.
     */
    private static Object value(Cursor row, String column) {
        return row.getType(row.getColumnIndex(column)) == Cursor.FIELD_TYPE_STRING
                ? row.getString(row.getColumnIndex(column)) : row.getLong(row.getColumnIndex(column));
    }

    /**
     * The name prompt's input is the text1 view of the most recent AlertDialog.
     */
    private static TextView nameField() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.text1);
    }

    @Test
    public void solvingStoresTheResultAndAsksForAName() {
        Game game = Game.start();
        // The recorded solution "uRRRRlldRRR" has 11 moves. Its 7 uppercase letters (four R, then
        // three more R) are the pushes, matching bestmoves 11 and bestpushes 7.
        game.keys(Game.LEVEL_1);
        assertEquals(game.sokoban.getString(R.string.new_best_solution), game.text(R.id.text));
        Cursor row = level(game, 1);
        assertEquals(11L, value(row, "bestmoves"));
        assertEquals(7L, value(row, "bestpushes"));
        assertEquals("uRRRRlldRRR", value(row, "bestsolution"));
        assertEquals(11L, value(row, "lastmoves"));
        assertTrue((Long) value(row, "bestdate") > 0);
        // The name is stored only after OK is pressed; after the dialog closes and a redraw, level
        // 2, "Narrow Aisle", is on screen.
        nameField().setText("Bo");
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bo", value(level(game, 1), "bestname"));
        game.draw();
        assertEquals("Narrow Aisle", game.text(R.id.puzzletitle));

        game.keys(Game.LEVEL_2);
        // The prompt for level 2 is prefilled with the name given last time.
        assertEquals("Bo", nameField().getText().toString());
        // Declining the name still leaves the level solved, and Continue then opens level 3.
        Game.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(game.sokoban.getString(R.string.game_new_level), game.text(R.id.text));
        game.click(R.id.continue_button);
        assertEquals("3", game.text(R.id.level));
    }

    @Test
    public void aLastPushByTrackballOrSwipeSolvesTheLevel() {
        Game game = Game.start();
        // Every key but the last, then a rightward trackball move (x = 1) makes the final push;
        // lastmoves 11 shows the solve counted.
        game.keys(Arrays.copyOf(Game.LEVEL_1, Game.LEVEL_1.length - 1));
        game.sokoban.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
        game.draw();
        assertEquals(11L, value(level(game, 1), "lastmoves"));
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        game.settings().putString("touch_screen_mode", "move_scroll").commit();
        game.keys(Arrays.copyOf(Game.LEVEL_2, Game.LEVEL_2.length - 1));
        // In move_scroll mode, a swipe from (1,1) right to (3,1) makes level 2's last push, giving
        // 27 moves.
        game.touch(MotionEvent.ACTION_DOWN, 1, 1);
        game.touch(MotionEvent.ACTION_UP, 3, 1);
        assertEquals(27L, value(level(game, 2), "lastmoves"));
    }

    @Test
    public void aSolveIsANewBestOnlyWhenItBeatsTheStoredOne() {
        Game game = Game.start();
        // Stored best moves, pushes and time, and whether the solve (11, 7, under 1000 s) beats it.
        long[][] cases = { { 0, 0, 0, 1 }, { 12, 7, 0, 1 }, { 11, 8, 0, 1 }, { 11, 7, 1000, 1 },
            { 11, 7, 0, 0 }, { 10, 9, 1000, 0 } };
        for (long[] c : cases) {
            ContentValues best = new ContentValues();
            best.put("bestmoves", c[0]);
            best.put("bestpushes", c[1]);
            best.put("besttime", c[2]);
            game.sokoban.getContentResolver().update(SokobanPuzzle.Puzzle.CONTENT_URI, best,
                    "collection=? AND level=1", new String[] { "Warehouse Rounds" });
            // Resetting puts the man back at the start so LEVEL_1 solves the level again on each
            // pass.
            game.menu(R.string.reset_level_menu);
            game.keys(Game.LEVEL_1);
            assertEquals(game.sokoban.getString(c[3] == 1 ? R.string.new_best_solution : R.string.game_new_level),
                    game.text(R.id.text));
            // A solve that is not a new best leaves the stored bestmoves as it was.
            assertEquals(c[3] == 1 ? 11L : c[0], value(level(game, 1), "bestmoves"));
        }
    }
}
