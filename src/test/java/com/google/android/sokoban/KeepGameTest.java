/*
 * Checks that a game outlives its activity in two ways. After a destroy, a fresh start, with
 * either an empty saved-state bundle or none, resumes the collection and level last played. After
 * a recreation, the move stack is replayed so that the man, boxes and counters come back, the old
 * view's timer is stopped, and an undo already made is not repeated.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepGameTest {

    @Test
    public void stateWithoutGameBundleResumesTheSavedLevel() {
        Game game = Game.start();
        // N moves on to level 2, which the new activity must bring back.
        game.keys(KeyEvent.KEYCODE_N);
        game.controller.pause().stop().destroy();
        // An empty Bundle means the saved state holds no game, so the level can only come from
        // what the game stored itself.
        Game again = new Game(Robolectric.buildActivity(Sokoban.class).setup(new Bundle()));
        assertEquals(again.sokoban.getString(R.string.game_restored), again.text(R.id.text));
        again.click(R.id.continue_button);
        assertEquals("Narrow Aisle", again.text(R.id.puzzletitle));
        assertEquals("2", again.text(R.id.level));
    }

    @Test
    public void recreationReplaysTheMoveStack() {
        Game game = Game.start();
        game.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Up and Right push the box from 2,2 to 3,2 (two moves, one push), and the tap walks three
        // more steps to 4,1, for five moves in all.
        game.tap(4, 1);
        Timer clock = (Timer) Game.field(game.view, "mGameTimer");
        Game again = new Game(game.controller.recreate());
        again.draw();
        assertArrayEquals(new int[] { 4, 1 }, again.man());
        assertEquals(true, again.view.mPlayingField.getCell(3, 2).isObject());
        assertEquals("5", again.text(R.id.moves));
        assertEquals("1", again.text(R.id.pushes));
        // The old view's clock is stopped with it.
        assertThrows(IllegalStateException.class, () -> clock.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        again.keys(KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_U);
        // Two undos reach 1,2, so the three-step walk from the tap is undone in one go and the
        // push by the second undo.
        assertArrayEquals(new int[] { 1, 2 }, again.man());
        // An undo just made is not made again by the recreation.
        again.settings().putBoolean("single_step_undo", true).commit();
        again.keys(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_U);
        Game third = new Game(again.controller.recreate());
        third.draw();
        assertArrayEquals(new int[] { 1, 2 }, third.man());
    }

    @Test
    public void aLaterStartResumesTheSavedCollectionAndLevel() {
        Game game = Game.start();
        game.keys(KeyEvent.KEYCODE_N);
        // As once the settings screen has stored a setting.
        game.settings().putBoolean("show_dead_cells", false).commit();
        game.controller.pause().stop().destroy();
        // No bundle at all this time, so the collection and level come only from the game's own
        // saved data.
        Game again = new Game(Robolectric.buildActivity(Sokoban.class).setup());
        assertEquals(again.sokoban.getString(R.string.game_restored), again.text(R.id.text));
        again.click(R.id.continue_button);
        assertEquals("Narrow Aisle", again.text(R.id.puzzletitle));
    }
}
