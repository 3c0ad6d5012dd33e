/*
 * Checks that settings changed on the settings screen take effect in the running game at once.
 * Turning off on-screen buttons hides their row. Turning on dead cells draws the man, who stands
 * in a dead corner, with the dead-cell art. The move_scroll touch mode makes a drag move the man.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Finds the preference's row in the root adapter by identity and clicks that row as a tap
     * would, so the preference toggles and its change reaches the game. A key that matches no row
     * clicks nothing. Game.idle then runs the queued work.
     */
    private static void click(SokobanSettings settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
                screen.onItemClick(settings.getListView(), null, i, i);
            }
        }
        Game.idle();
    }

    @Test
    public void aChangedSettingReachesTheGameAtOnce() {
        Game game = Game.start();
        // Before the change no dead-man art is drawn, so its drawn area is empty.
        assertTrue(game.drawn("mDeadManDisplay").isEmpty());
        game.menu(R.string.game_settings_menu);
        SokobanSettings settings = game.child(SokobanSettings.class);
        // One click turns the buttons off, so afterwards the row is GONE.
        click(settings, "onscreen_buttons");
        assertEquals(View.GONE, game.sokoban.findViewById(R.id.onscreen_buttons_row).getVisibility());
        click(settings, "show_dead_cells");
        ((ListPreference) settings.findPreference("touch_screen_mode")).setValue("move_scroll");
        game.click(R.id.continue_button);
        // The man stands in a dead corner, so he is drawn with the dead-cell art.
        assertTrue(game.drawn("mDeadManDisplay").width() > 0);
        // In move_scroll mode a drag from (1,3) up to (1,1) moves the man one step up, from (1,3)
        // to (1,2).
        game.touch(MotionEvent.ACTION_DOWN, 1, 3);
        game.touch(MotionEvent.ACTION_UP, 1, 1);
        assertArrayEquals(new int[] { 1, 2 }, game.man());
    }
}
