package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepGameTest {

    @Test
    public void stateWithoutGameBundleResumesTheSavedLevel() {
        Game game = Game.start();
        game.keys(KeyEvent.KEYCODE_N);
        game.controller.pause().stop().destroy();
        Game again = new Game(Robolectric.buildActivity(Sokoban.class).setup(new Bundle()));
        assertEquals(again.sokoban.getString(R.string.game_restored), again.text(R.id.text));
        again.click(R.id.continue_button);
        assertEquals("Narrow Aisle", again.text(R.id.puzzletitle));
        assertEquals("2", again.text(R.id.level));
    }
}
