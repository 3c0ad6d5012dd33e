package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCopiesDatabaseAndContinueShowsLevelOne() {
        Sokoban sokoban = Robolectric.buildActivity(Sokoban.class).setup().get();
        assertTrue(sokoban.getDatabasePath("sokoban_puzzles.db").exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sokoban.getString(R.string.new_install), shadowOf(dialog).getMessage().toString());
        assertEquals(sokoban.getString(R.string.game_ready), text(sokoban, R.id.text));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        sokoban.findViewById(R.id.continue_button).performClick();
        SokobanView view = sokoban.findViewById(R.id.sokoban);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("Loading Bay", text(sokoban, R.id.puzzletitle));
        assertEquals("1", text(sokoban, R.id.level));
        assertEquals("0", text(sokoban, R.id.moves));
        assertEquals(sokoban.getString(R.string.default_collection), text(sokoban, R.id.collection));
    }

    private static String text(Sokoban sokoban, int id) {
        return ((TextView) sokoban.findViewById(id)).getText().toString();
    }
}
