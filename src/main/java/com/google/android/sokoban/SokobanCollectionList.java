/*
 * Lists puzzle collections from the provider and returns the chosen row's id to the caller as the
 * result Intent's action string. Each row shows the collection name and a description, and the
 * binder appends url and email lines to the description when they are non-empty.
 */
package com.google.android.sokoban;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.provider.SokobanPuzzle;

public class SokobanCollectionList extends ListActivity {

    /**
     * The url and email columns are not mapped to views; they are read only to extend the
     * description text.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",       // 0
        "collection",     // 1
        "description",     // 2
        "url", // 3
        "email", // 4
        };
    
    private Cursor mCursor;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = this.getIntent();
        if (intent.getData() == null) {
            intent.setData(SokobanPuzzle.Collection.CONTENT_URI);
        }
        getListView().setFocusable(true);
        mCursor =  this.managedQuery(getIntent().getData(), PROJECTION, null, null, null);
        // Bind to our new adapter.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.collection_list,
                mCursor, new String[] { "collection", "description" },
                new int[] { android.R.id.text1, android.R.id.text2});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returns true only for the description column, which it fills itself; for other
            // columns, false lets the adapter set the text normally. For example, description
            // "Easy" with an empty url and a non-empty email becomes "Easy", a newline, then
            // "Email: " and the email.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean result = false;
                int nDescriptionIndex = -1;
                int nUrlIndex = -1;
                int nEmailIndex = -1;                
                if (columnIndex == (nDescriptionIndex = cursor
                        .getColumnIndexOrThrow("description"))) {
                    TextView tv = (TextView) view;
                    String descStr = cursor.getString(nDescriptionIndex);
                    nUrlIndex = cursor.getColumnIndexOrThrow("url");
                    nEmailIndex = cursor.getColumnIndexOrThrow("email");
                    if (cursor.getString(nUrlIndex).length() > 0) {
                        descStr += "\nUrl: "+cursor.getString(nUrlIndex);
                    }
                    if (cursor.getString(nEmailIndex).length() > 0) {
                        descStr += "\nEmail: "+cursor.getString(nEmailIndex);
                    }
                    tv.setText(descStr);
                    result = true;
                }
                return result;
            }
        });
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Sokoban's onActivityResult parses this action with Integer.parseInt and passes it to
        // setCollection as the collection id.
        Intent ret = new Intent().setAction(Long.toString(id));
        setResult(RESULT_OK, ret);
        finish();
    }
}
