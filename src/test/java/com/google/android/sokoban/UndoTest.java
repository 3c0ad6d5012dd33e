/*
 * Tests undo, redo, reset, pause and level changes on level 1, where the man starts at (1,3). The
 * U and D keys undo and redo, and the on-screen buttons and menu items do the same. By default a
 * walked path counts as one unit. With single_step_undo on, undo takes back one step of a path.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UndoTest {

    @Test
    public void aWalkedPathIsUndoneAndRedoneAsOneUnit() {
        Game game = Game.start();
        // One step right to (2,3), then a tap walks a path to (7,1). U takes back the whole path
        // at once, leaving 1 move.
        game.keys(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.tap(7, 1);
        assertArrayEquals(new int[] { 7, 1 }, game.man());
        game.keys(KeyEvent.KEYCODE_U);
        assertArrayEquals(new int[] { 2, 3 }, game.man());
        assertEquals("1", game.text(R.id.moves));
        // The button undoes the remaining step, back to (1,3); a further undo from the menu only
        // shows the noundo_move toast.
        game.click(R.id.undo_move_button);
        assertArrayEquals(new int[] { 1, 3 }, game.man());
        game.menu(R.string.undo_move_menu);
        assertEquals(game.sokoban.getString(R.string.noundo_move), ShadowToast.getTextOfLatestToast());
        // Redo also works in units: D restores the single step and the menu item the whole path,
        // after which D finds nothing to redo.
        game.keys(KeyEvent.KEYCODE_D);
        assertArrayEquals(new int[] { 2, 3 }, game.man());
        game.menu(R.string.redo_move_menu);
        assertArrayEquals(new int[] { 7, 1 }, game.man());
        game.keys(KeyEvent.KEYCODE_D);
        assertEquals(game.sokoban.getString(R.string.noredo_move), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleStepUndoTakesBackOneStepOfAPath() {
        Game game = Game.start();
        game.settings().putBoolean("single_step_undo", true).commit();
        // Walking from (1,3) to (3,1) takes 4 steps, so one undo leaves 3 moves. U followed by D
        // then leaves the count at 3.
        game.tap(3, 1);
        game.keys(KeyEvent.KEYCODE_U);
        assertEquals("3", game.text(R.id.moves));
        game.keys(KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_D);
        assertEquals("3", game.text(R.id.moves));
    }

    @Test
    public void resetPauseAndLevelChanges() {
        Game game = Game.start();
        // R resets the level, so moves drop back to 0. The reset button and the reset menu item
        // each undo a later step up, leaving the man at (1,3).
        game.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_R);
        assertEquals("0", game.text(R.id.moves));
        game.keys(KeyEvent.KEYCODE_DPAD_UP);
        game.click(R.id.reset_game_button);
        game.keys(KeyEvent.KEYCODE_DPAD_UP);
        game.menu(R.string.reset_level_menu);
        assertArrayEquals(new int[] { 1, 3 }, game.man());

        // While paused, movement keys are ignored. DPAD_CENTER resumes, and the next step up
        // reaches (1,2).
        game.keys(KeyEvent.KEYCODE_SPACE);
        assertEquals(game.sokoban.getString(R.string.game_paused), game.text(R.id.text));
        game.keys(KeyEvent.KEYCODE_DPAD_UP);
        assertArrayEquals(new int[] { 1, 3 }, game.man());
        game.keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP);
        assertArrayEquals(new int[] { 1, 2 }, game.man());
        game.click(R.id.pause_game_button);
        game.click(R.id.continue_button);
        // Pausing from the menu and resuming with ENTER lets the next step reach (1,1).
        game.menu(R.string.game_paused_menu);
        game.keys(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP);
        assertArrayEquals(new int[] { 1, 1 }, game.man());

        // P at level 1 only shows the no-previous-level message. Two N presses reach level 3,
        // where the next-level menu item is refused. The previous-level item returns to level 2,
        // "Narrow Aisle".
        game.keys(KeyEvent.KEYCODE_P);
        assertEquals(game.sokoban.getString(R.string.game_no_prev_level), game.text(R.id.text));
        game.keys(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_N);
        game.menu(R.string.next_level_menu);
        assertEquals("3", game.text(R.id.level));
        assertEquals(game.sokoban.getString(R.string.game_no_next_level), game.text(R.id.text));
        game.menu(R.string.prev_level_menu);
        assertEquals("Narrow Aisle", game.text(R.id.puzzletitle));
    }
}
