/*
 * Covers importing a puzzle collection from an XML file. The first test writes a two-level file
 * into the import folder, picks it in SokobanImportList, and hands the result back to the game. It
 * then checks the new collection row, both level rows and the status text, and answers Yes to
 * remove the file. The second test feeds SAX events to PuzzleXMLHandler by hand to show that a
 * collection is stored even when element names arrive as fresh String objects.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import com.google.provider.SokobanPuzzle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Test
    public void importedFileBecomesACollectionAndIsRemovedOnYes() throws IOException {
        Game game = Game.start();
        File dir = SokobanView.getImportDir(game.sokoban);
        // The file must be in place before the list activity reads the folder, so the folder is
        // made here first.
        dir.mkdirs();
        File file = new File(dir, "pair.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<collection>"
                    + "<title>Pair</title><description>Two levels</description>"
                    + "<www>http://example.org/pair</www><email>pair@example.org</email>"
                    + "<puzzlelevel><name>Left</name><level>1</level><puzzle>#####\n#.$@#\n#####</puzzle></puzzlelevel>"
                    + "<puzzlelevel><name>Right</name><level>2</level><puzzle>#####\n#@$.#\n#####</puzzle></puzzlelevel>"
                    + "</collection>");
        }
        game.menu(R.string.import_file);
        SokobanImportList list = game.child(SokobanImportList.class);
        // Position 0 is the one file written, and the list returns its name as the result intent's
        // action.
        shadowOf(list.getListView()).performItemClick(0);
        game.result(list);

        Cursor collection = game.sokoban.getContentResolver().query(SokobanPuzzle.Collection.CONTENT_URI,
                null, "collection=?", new String[] { "Pair" }, null);
        collection.moveToFirst();
        // The collection's www element ends up in the url column.
        assertEquals("http://example.org/pair", collection.getString(collection.getColumnIndex("url")));
        Cursor levels = game.sokoban.getContentResolver().query(SokobanPuzzle.Puzzle.CONTENT_URI,
                null, "collection=?", new String[] { "Pair" }, null);
        assertEquals(2, levels.getCount());
        levels.moveToLast();
        // The puzzle text keeps its newlines from inside the XML element.
        assertEquals("#####\n#@$.#\n#####", levels.getString(levels.getColumnIndex("puzzle")));
        assertEquals(game.sokoban.getString(R.string.collection_imported), game.text(R.id.text));

        // The positive button of the dialog shown after the import is the Yes that deletes the
        // imported file.
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
    }

    @Test
    public void tagsAreKnownByTheirNameNotByTheStringObject() {
        Game game = Game.start();
        PuzzleXMLHandler handler = new PuzzleXMLHandler();
        handler.setContentResolver(game.sokoban.getContentResolver());
        // A parser may hand each element name over as a new string.
        handler.startElement("", new String("collection"), "collection", null);
        handler.startElement("", new String("title"), "title", null);
        handler.characters("Fresh".toCharArray(), 0, 5);
        handler.endElement("", new String("title"), "title");
        handler.endElement("", new String("collection"), "collection");
        Cursor collection = game.sokoban.getContentResolver().query(SokobanPuzzle.Collection.CONTENT_URI,
                null, "collection=?", new String[] { "Fresh" }, null);
        // By the end of the collection element, a row exists under the title gathered from the
        // characters call.
        assertEquals(1, collection.getCount());
    }
}
