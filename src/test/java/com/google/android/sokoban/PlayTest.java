/*
 * Plays level 1 of the default collection through every kind of input: keys, the trackball, the
 * four touch-screen modes chosen by the touch_screen_mode setting, and the pause key with the
 * clock. Each touch names a board cell, and Game.touch turns it into the pixel centre of that
 * cell.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 1 of the default collection: the man at 1,3, boxes at 2,2 and 4,3, goals at 6,2 and 7,3. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private static Game touchMode(String mode) {
        Game game = Game.start();
        // The mode is set after start; the game listens to the settings file, so the change
        // applies straight away.
        game.settings().putString("touch_screen_mode", mode).commit();
        return game;
    }

    @Test
    public void keysAndTrackballStepAndPush() {
        Game game = Game.start();
        game.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        game.sokoban.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
        game.draw();
        // Up goes to 1,2, Right pushes the box from 2,2 to 3,2, and the trackball's one unit to
        // the right pushes it on to 4,2: three moves, two of them pushes.
        assertArrayEquals(new int[] { 3, 2 }, game.man());
        assertEquals("3", game.text(R.id.moves));
        assertEquals("2", game.text(R.id.pushes));
        assertEquals(true, game.view.mPlayingField.getCell(4, 2).isObject());
        // Blocked by the wall: nothing moves.
        game.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        // The first Up steps to 3,1 and counts as a move; the second meets the top wall and adds
        // nothing.
        assertEquals("4", game.text(R.id.moves));
    }

    @Test
    public void moveTouchWalksAPathAndPlaysALongPush() {
        Game game = touchMode("move_touch");
        // In move_touch, tapping the next cell takes one step, and tapping the box's cell pushes
        // it.
        game.tap(1, 2);
        assertArrayEquals(new int[] { 1, 2 }, game.man());
        assertEquals("1", game.text(R.id.moves));
        game.tap(2, 2);
        assertArrayEquals(new int[] { 2, 2 }, game.man());
        // Tapping a cell in line beyond the box pushes it all the way: three pushes from 3,2 to
        // 6,2, which leaves the man on 5,2.
        game.tap(6, 2);
        assertEquals(true, game.view.mPlayingField.getCell(6, 2).isObject());
        assertArrayEquals(new int[] { 5, 2 }, game.man());
        assertEquals("5", game.text(R.id.moves));
        assertEquals("4", game.text(R.id.pushes));
        // A free cell is reached by walking a path, three steps from 5,2 to 7,1.
        game.tap(7, 1);
        assertArrayEquals(new int[] { 7, 1 }, game.man());
        assertEquals("8", game.text(R.id.moves));
    }

    @Test
    public void moveReleaseActsOnTheCellWhereTheTouchEnds() {
        Game game = touchMode("move_release");
        game.touch(MotionEvent.ACTION_DOWN, 2, 3);
        game.touch(MotionEvent.ACTION_MOVE, 3, 3);
        // Neither the press nor the drag moves the man; only the lift does, and it walks him to
        // the cell under the finger.
        assertArrayEquals(new int[] { 1, 3 }, game.man());
        game.touch(MotionEvent.ACTION_UP, 3, 3);
        assertArrayEquals(new int[] { 3, 3 }, game.man());
    }

    @Test
    public void moveScrollStepsOneCellPerSwipe() {
        Game game = touchMode("move_scroll");
        game.touch(MotionEvent.ACTION_DOWN, 3, 3);
        game.touch(MotionEvent.ACTION_UP, 3, 1);
        // In move_scroll the swipe's direction counts, not where it starts: an upward swipe from
        // 3,3 moves the man one cell up, from 1,3 to 1,2.
        assertArrayEquals(new int[] { 1, 2 }, game.man());
        game.touch(MotionEvent.ACTION_DOWN, 1, 1);
        game.touch(MotionEvent.ACTION_UP, 3, 1);
        // A rightward swipe steps from 1,2 onto 2,2 and pushes the box there.
        assertArrayEquals(new int[] { 2, 2 }, game.man());
        assertEquals("1", game.text(R.id.pushes));
    }

    @Test
    public void moveDoubleActsOnTheSecondTapOfACell() {
        Game game = touchMode("move_double");
        game.touch(MotionEvent.ACTION_DOWN, 3, 3);
        // A single press does nothing; two presses on the same cell walk the man there.
        assertArrayEquals(new int[] { 1, 3 }, game.man());
        game.touch(MotionEvent.ACTION_DOWN, 1, 1);
        game.touch(MotionEvent.ACTION_DOWN, 1, 1);
        assertArrayEquals(new int[] { 1, 1 }, game.man());
    }

    private static int seconds(Game game) {
        game.draw();
        String[] time = game.text(R.id.display_time).split(":");
        // Turns the "m:s" display into seconds, so "1:05" gives 65; the draw first brings the
        // display up to date.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    @Test
    public void theClockRunsOnlyWhileUnpaused() throws InterruptedException {
        Game game = Game.start();
        // The clock ticks once a second, in real time, on its own thread.
        Thread.sleep(2200);
        int before = seconds(game);
        // After 2.2 seconds at least one tick must have counted.
        assertTrue(before >= 1);
        // Space pauses the game for the four seconds that follow, and Continue resumes it.
        game.keys(KeyEvent.KEYCODE_SPACE);
        Thread.sleep(4000);
        game.click(R.id.continue_button);
        // A tick before the pause and the first one after it may each add up to a second.
        assertTrue(seconds(game) - before <= 2);
    }
}
