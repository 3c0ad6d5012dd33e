/*
 * Shows the bundled help pages in a WebView with Back and Exit buttons, plus a count of
 * collections and puzzles read from the puzzle provider. AboutClient updates the title and the
 * Back button after each page load, and the hardware BACK key walks the page history before
 * leaving. The single options-menu action overwrites the puzzle database file with the copy
 * packaged as a raw resource.
 */
package com.google.android.sokoban;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.provider.SokobanPuzzle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* About information activity
 * 
 * This class displays a WebView of the 
 * about information from the game
 */
public class SokobanAbout extends Activity {
	WebView mWebView;
    TextView mPuzzleCount; 
    Button mBackButton;
    Button mExitButton;
    private static final String DEFAULT_URL = "file:///android_asset/help/index.html";
    private static final String DB_NAME = "sokoban_puzzles.db";
    
    // Menu items
    private static final int RESET_DATABASE_MENU_ITEM = Menu.FIRST;
    
    private final View.OnClickListener mBackListener= new View.OnClickListener() {
        public void onClick(View v) {
            mWebView.goBack();
        }
    };
    
    private final View.OnClickListener mExitListener= new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);        
        setContentView(R.layout.about);
        mPuzzleCount = (TextView)findViewById(R.id.about_puzzles);
        mWebView = (WebView)findViewById(R.id.about_contents);
        mWebView.setWebViewClient(new AboutClient());
        // After recreation the WebView history is restored from the bundle onSaveInstanceState
        // filled; otherwise the help index is loaded.
        if (icicle != null)
            mWebView.restoreState(icicle);
        else
            mWebView.loadUrl(DEFAULT_URL);
        mBackButton = (Button)findViewById(R.id.back_button);
        mBackButton.setOnClickListener(mBackListener);
        mExitButton = (Button)findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(mExitListener);
        // Counts come from two queries that fetch only _id. For example, 3 collection rows and 120
        // puzzle rows give "120 Puzzles Loaded in 3 Collections". A null or empty cursor leaves
        // its count at 0.
        int num_puzzles = 0;
        int num_collections = 0;
        Cursor c;
        Intent i = this.getIntent();
        // The launch intent is reused only to hold each query's URI.
        i.setData(SokobanPuzzle.Collection.CONTENT_URI);
        // Closed here, so not handed to the activity to manage.
        c = getContentResolver().query(i.getData(), PROJECTION_COLLECTION, null, null, null);
        if (c != null && c.moveToFirst()) {
            num_collections = c.getCount();
        }
        if (c != null) c.close();
        i.setData(SokobanPuzzle.Puzzle.CONTENT_URI);
        // This cursor is left to the activity to manage instead of being closed here.
        c = managedQuery(i.getData(), PROJECTION_PUZZLE, null, null, null);
        if (c != null && c.moveToFirst()) {
            num_puzzles = c.getCount();
        }    
        mPuzzleCount.setText(Integer.toString(num_puzzles)+" Puzzles Loaded in "+
        		Integer.toString(num_collections)+" Collections");	              
    }

    private static final String[] PROJECTION_COLLECTION = new String[] {
        "_id",       
        };
    
    private static final String[] PROJECTION_PUZZLE = new String[] {
        "_id",       
        };
    
    /**
     * Runs after each page load, so the Back button is enabled only while there is history to
     * return to.
     */
    private final class AboutClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            setTitle(view.getTitle());
            mBackButton.setEnabled(view.canGoBack());
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Stores only the WebView's state; onCreate restores the page history from it.
        mWebView.saveState(state);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case RESET_DATABASE_MENU_ITEM:
            // Overwrite the puzzle database with the copy bundled in the raw resources
            File dbHandle = getDatabasePath(DB_NAME);
            File dbBase = dbHandle.getParentFile();
            dbBase.mkdirs();
            InputStream inputStream = this.getResources().openRawResource(R.raw.sokoban_puzzles);
            try {
            dbHandle.createNewFile();
            FileOutputStream outStream = new FileOutputStream(dbHandle);
            byte buffer[] = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of stream. A failure
                // shows the reset-failed toast; success shows nothing.
                while((length=inputStream.read(buffer))>0) {
                    outStream.write(buffer,0,length);
                }
                outStream.close();
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.reset_database_failed, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.reset_database_failed, Toast.LENGTH_LONG).show();
            }
        }
        // Returns true for any item, matched or not.
        return true;
    }
	
    /** Create menu items when the menu button is pressed */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, RESET_DATABASE_MENU_ITEM, 1, R.string.reset_database)
        .setIcon(android.R.drawable.ic_menu_revert);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // BACK is consumed while the WebView has history; otherwise default handling takes over
        // and the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }
}
