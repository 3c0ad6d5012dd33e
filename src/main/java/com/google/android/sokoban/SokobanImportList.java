package com.google.android.sokoban;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.provider.SokobanImport;

import java.io.File;

/**
 * Lists the files of the import folder. Selecting one returns its name to Sokoban as the result
 * intent's action string.
 */
public class SokobanImportList extends ListActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        File importDir = SokobanView.getImportDir(this);
        // FileListCursor refuses a folder that does not exist.
        importDir.mkdirs();
        getListView().setFocusable(true);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.import_list,
                new FileListCursor(importDir.getPath()), new String[] { SokobanImport.Files.FILE },
                new int[] { android.R.id.text1 });
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter moves the cursor to the clicked row, whose file column holds the name.
        Cursor file = (Cursor) l.getItemAtPosition(position);
        Intent ret = new Intent().setAction(file.getString(file.getColumnIndexOrThrow(SokobanImport.Files.FILE)));
        setResult(RESULT_OK, ret);
        finish();
    }
}
