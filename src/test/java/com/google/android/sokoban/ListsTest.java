/*
 * Tests the two list screens opened from the game's menu. The collection list shows each
 * collection's description, followed by its url and email when they are set. The level list shows
 * each level's title with its last result and its best score. Picking a row in either list hands
 * the choice back to the game. The helpers open a list through the menu and child(), read the text
 * of a rendered row, and click a row and deliver the result.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.google.provider.SokobanPuzzle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private static String row(ListActivity list, int position, int id) {
        // The adapter builds the row with no recycled view, so its text reflects the data at the
        // time of the call.
        View row = list.getListAdapter().getView(position, null, list.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends ListActivity> T open(Game game, int menuTitle, Class<T> type) {
        game.menu(menuTitle);
        return game.child(type);
    }

    private static void pick(Game game, ListActivity list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        game.result(list);
    }

    @Test
    public void aChosenCollectionStartsAtLevelOne() {
        Game game = Game.start();
        ContentValues contact = new ContentValues();
        contact.put("url", "http://example.org/first");
        contact.put("email", "first@example.org");
        // Gives the first collection a url and an email so that its row's second line shows them.
        game.sokoban.getContentResolver().update(SokobanPuzzle.Collection.CONTENT_URI, contact,
                "collection=?", new String[] { "First Steps" });
        // One move is made first, so the move count of 0 below shows that the chosen collection
        // starts fresh at level one.
        game.keys(Game.LEVEL_1[0]);
        SokobanCollectionList list = open(game, R.string.choose_collection, SokobanCollectionList.class);
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("First Steps", row(list, 0, android.R.id.text1));
        // The Url and Email lines are added only for the collection that has them; the second row
        // shows its description alone.
        assertEquals("Three small puzzles to learn the moves.\nUrl: http://example.org/first\n"
                + "Email: first@example.org", row(list, 0, android.R.id.text2));
        assertEquals("Three warehouse puzzles with room to think.", row(list, 1, android.R.id.text2));
        pick(game, list, 0);
        // A newly chosen collection waits on the status screen until Continue is pressed.
        assertEquals(game.sokoban.getString(R.string.game_new_collection), game.text(R.id.text));
        game.click(R.id.continue_button);
        assertEquals("One Push", game.text(R.id.puzzletitle));
        assertEquals("First Steps", game.text(R.id.collection));
        assertEquals("0", game.text(R.id.moves));
    }

    @Test
    public void theLevelListShowsResultsJumpsAndClearsBestScores() {
        Game game = Game.start();
        game.keys(Game.LEVEL_1);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.text1)).setText("Cy");
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        SokobanLevelList list = open(game, R.string.level_jump_list, SokobanLevelList.class);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("Loading Bay", row(list, 0, android.R.id.text2));
        // icon1 holds the last result and icon2 the best one: 11 moves and 7 pushes from LEVEL_1,
        // and a time under ten seconds, matched by the single digit.
        assertTrue(row(list, 0, android.R.id.icon1).contains(" - M: 11, P: 7, T: 0:0"));
        assertTrue(row(list, 0, android.R.id.icon2).matches(".* - M: 11, P: 7, T: 0:0\\d, N: Cy"));
        // Level 2 was never played, so it has no last result and no best score.
        assertEquals("Never", row(list, 1, android.R.id.icon1));
        assertEquals("N/A", row(list, 1, android.R.id.icon2));

        Game.menu(list, R.string.clear_best_scores_menu);
        // Clearing asks for confirmation first, and the positive button confirms it.
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.best_scores_cleared), ShadowToast.getTextOfLatestToast());
        // The list is reopened to read fresh rows: the best score is gone, but the last result is
        // kept.
        list = open(game, R.string.level_jump_list, SokobanLevelList.class);
        assertEquals("N/A", row(list, 0, android.R.id.icon2));
        assertTrue(row(list, 0, android.R.id.icon1).contains(" - M: 11"));

        // Picking row 2 jumps straight to level 3, with no Continue press needed, unlike choosing
        // a new collection.
        pick(game, list, 2);
        assertEquals("Back Corner", game.text(R.id.puzzletitle));
        assertEquals("3", game.text(R.id.level));
    }
}
