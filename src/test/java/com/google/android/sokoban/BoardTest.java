/*
 * Tests SokobanBoard's analyses in two ways: through the running game, for the dead-cell and
 * deadlock alerts and auto-rotation, and on boards built straight from text in the usual Sokoban
 * notation. The text boards use '#' for a wall, '@' for the man, '$' for a box, '.' for a goal and
 * '*' for a box on a goal, one text line per row. On those boards the tests check dead cells,
 * frozen boxes, reachability values and path finding, the width of ragged rows, and rotation.
 * getCell(x, y) takes the column first and the row second, both counted from zero.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;

import com.google.provider.SokobanPuzzle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    @Test
    public void pushesOntoADeadCellAndIntoAFreezeAreAlerted() {
        Game game = Game.start();
        game.settings().putBoolean("alert_dead_cells", true).putBoolean("alert_deadlocks", true).commit();
        // From the level 1 start at 1,3, Right steps to 2,3 and Up then pushes the box on 2,2
        // toward the top wall, which raises both alerts.
        game.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP);
        // The two alerts are the last two dialogs shown, dead cell first and deadlock second, so
        // they are read from the end of the list.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(game.sokoban.getString(R.string.alert_dead_cells_message),
                shadowOf((AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
        assertEquals(game.sokoban.getString(R.string.alert_deadlocks_message),
                shadowOf((AlertDialog) shown.get(shown.size() - 1)).getMessage().toString());
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        game.draw();
        // After the positive answer the box is back on 2,2, so the alerted push does not stand.
        assertTrue(game.view.mPlayingField.getCell(2, 2).isObject());
    }

    @Test
    public void autoRotationTurnsATallBoardInAWideView() {
        Game game = Game.start();
        game.settings().putBoolean("auto_rotate", true).commit();
        // Each N moves on one level, so two presses reach level 3 of the starting collection, the
        // one the query below reads.
        game.keys(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_N);
        // The test screen is wider than it is tall, which is what triggers the turn.
        assertTrue(game.view.getWidth() > game.view.getHeight());
        assertEquals(8, game.view.mPlayingField.getDimX());
        assertArrayEquals(new int[] { 3, 3 }, game.man());
        // Down on the turned board is right on the stored one.
        game.keys(KeyEvent.KEYCODE_DPAD_DOWN);
        // man() reads the turned board, so the step shows up as y going from 3 to 4.
        assertArrayEquals(new int[] { 3, 4 }, game.man());
        // Solved on the turned board, the best solution is stored in the stored board's directions.
        game.keys(Game.UP, Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.LEFT, Game.LEFT, Game.UP, Game.UP,
                Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.LEFT, Game.DOWN, Game.RIGHT);
        // The stored solution has one letter per move, 18 in all (the earlier Down plus these 17
        // keys), with pushes in upper case. Turning swaps down with right and up with left, so the
        // first letters read r, l, l from Down, Up, Up, and the third key, Left, is stored as the
        // push U.
        Cursor row = game.sokoban.getContentResolver().query(SokobanPuzzle.Puzzle.CONTENT_URI,
                new String[] { "bestsolution" }, "collection=? AND level=3", new String[] { "Warehouse Rounds" }, null);
        row.moveToFirst();
        assertEquals("rllUdrruulLdddRurD", row.getString(0));
    }

    @Test
    public void deadCellsAreThoseFromWhichNoPushReachesAGoal() {
        SokobanBoard board = new SokobanBoard("#######\n#    .#\n#@$   #\n#######");
        // 1,1 is a corner. Every cell of row 2 lies against the bottom wall, so a box there can
        // only slide sideways and never reach the goal on row 1.
        assertTrue(board.getCell(1, 1).isDeadCell());
        assertTrue(board.getCell(3, 2).isDeadCell());
        assertFalse(board.getCell(5, 1).isDeadCell());
        // On row 1 a box can still be pushed right, along the top wall, onto the goal at 5,1.
        assertFalse(board.getCell(3, 1).isDeadCell());
        // Beside the goal, yet no push can reach it from there.
        assertTrue(board.getCell(5, 2).isDeadCell());
    }

    @Test
    public void frozenBoxes() {
        // A box in a corner and off any goal is frozen. The same corner holding a box on a goal is
        // not frozen, and a box against a single wall can still slide along it.
        assertTrue(new SokobanBoard("#####\n#@  #\n#  $#\n#####").isFrozen());
        assertFalse(new SokobanBoard("#####\n#@ .#\n#  *#\n#####").isFrozen());
        assertFalse(new SokobanBoard("######\n#@   #\n# $ .#\n######").isFrozen());
        // A box stuck in a pocket under another box, which is checked first and can still move.
        SokobanBoard pocket = new SokobanBoard("#######\n#.   .#\n#  $ @#\n###$###\n#######");
        assertTrue(pocket.getCell(3, 3).isFrozen());
        assertFalse(pocket.getCell(3, 2).isFrozen());
        // One frozen box that is off a goal is enough to make the whole board frozen.
        assertTrue(pocket.isFrozen());
        // A box between a frozen box and a movable one cannot be pushed along that row.
        SokobanBoard row = new SokobanBoard("#######\n###...#\n#$$$ @#\n###   #\n#######");
        assertTrue(row.getCell(2, 2).isFrozen());
        // The third box has open cells above and below it, so it can still be pushed up onto a
        // goal.
        assertFalse(row.getCell(3, 2).isFrozen());
    }

    @Test
    public void reachabilityAndPathFinding() {
        SokobanBoard board = new SokobanBoard("#######\n#@ $  #\n## ## #\n#     #\n#######");
        // Before any path is sought, a box reads -1, a wall -2, and a cell the man can reach a
        // positive value.
        assertEquals(-1, board.getCell(3, 1).getReachableValue());
        assertEquals(-2, board.getCell(1, 2).getReachableValue());
        assertTrue(board.getCell(5, 1).getReachableValue() > 0);
        assertTrue(board.findPlayerPath(5, 1));
        // Only one chain of steps is left, from the man at 1 to the target.
        int[][] path = { { 1, 1 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 3, 3 }, { 4, 3 }, { 5, 3 }, { 5, 2 }, { 5, 1 } };
        // After findPlayerPath only the chosen route keeps numbers, from 1 at the man up to 9 at
        // the target. The box on row 1 forces the route down through row 3.
        for (int step = 0; step < path.length; step++) {
            assertEquals(step + 1, board.getCell(path[step][0], path[step][1]).getReachableValue());
        }
        // 1,3 is reachable but lies off the route, so its value has been reset to 0.
        assertEquals(0, board.getCell(1, 3).getReachableValue());

        SokobanBoard shut = new SokobanBoard("######\n#@$  #\n######");
        // The box fills the only corridor, so the cell behind it cannot be reached.
        assertFalse(shut.findPlayerPath(3, 1));
    }

    @Test
    public void aLastRowWithoutNewlineCountsInTheWidth() {
        SokobanBoard board = new SokobanBoard("#####\n#@$.#\n######");
        // The rows are 5, 5 and 6 characters long, and the width is the longest of them, 6, even
        // though the last row has no trailing newline; 5,2 is that row's extra wall.
        assertEquals(6, board.getDimX());
        assertTrue(board.getCell(5, 2).isWall());
    }

    @Test
    public void rotationTransposesTheBoard() {
        SokobanBoard board = new SokobanBoard("#####\n#@$.#\n#   #\n#####");
        // Rotation swaps x and y for every cell: the 5 by 4 board becomes 4 by 5, the box moves
        // from 2,1 to 1,2, the goal from 3,1 to 1,3, and the man stays on 1,1.
        board.rotatePuzzle();
        assertEquals(4, board.getDimX());
        assertEquals(5, board.getDimY());
        assertEquals(1, board.getX());
        assertEquals(1, board.getY());
        assertTrue(board.getCell(1, 2).isObject());
        assertTrue(board.getCell(1, 3).isGoal());
        assertTrue(board.getCell(2, 1).isClear());
        assertTrue(board.getCell(0, 1).isWall());
    }
}
