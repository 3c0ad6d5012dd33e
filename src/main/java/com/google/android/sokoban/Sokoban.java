/*
 * Hosts the game screen: it wires the layout's text views and three buttons into SokobanView, then
 * drives the game by passing mode constants to setMode from buttons, menu items and returned
 * activity results. Settings come from one SharedPreferences file and are pushed into the view by
 * SetPreferences, which runs again on every change to that file. The current collection and level
 * live in a second file written by SavePreferences. onCreate picks how play starts: from the saved
 * instance bundle, from stored preferences, or as a NEW_GAME.
 */
package com.google.android.sokoban;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.provider.SokobanPuzzle;

/*
 * Sokoban Activity class
 * 
 * This is the glue that ties together the Sokoban
 * view class, controls, and menu system.
 */
public class Sokoban extends Activity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The only game object this class drives; every button, menu item and returned result ends up
     * as a setMode call on it.
     */
    private SokobanView mSokobanView;
    private Button mUndoButton;
    private Button mResetButton;
    private Button mPauseButton;
    private TableRow mOnscreenButtonsRow;

    /**
     * Request codes that onActivityResult checks to tell which activity replied;
     * ABOUT_REQUEST_CODE has no branch there, so a result from the about screen is ignored.
     */
    private final static int COLLECTION_REQUEST_CODE = 1;
    private final static int LEVEL_JUMP_REQUEST_CODE = 2;
    private final static int ABOUT_REQUEST_CODE = 20;
    private final static int IMPORT_FILE_REQUEST_CODE = 3;
    private final static int SETTINGS_REQUEST_CODE = 4;
    /**
     * mPrefs holds the user settings and is watched by this activity as a listener; mGamePrefs
     * holds only the current collection and level, which SavePreferences writes and SetPreferences
     * reads.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences mGamePrefs;

    // Menu items
    private static final int COLLECTION_MENU_ITEM = Menu.FIRST;
    private static final int LEVEL_JUMP_MENU_ITEM = Menu.FIRST + 1;
    private static final int IMPORT_FILE_ITEM = Menu.FIRST + 2;
    private static final int SETTINGS_ITEM = Menu.FIRST + 3;
    /**
     * These ids are what onOptionsItemSelected matches; display order is passed separately in
     * onCreateOptionsMenu, so About has id FIRST+19 but order 20.
     */
    private static final int ABOUT_MENU_ITEM = Menu.FIRST + 19;
    private static final int GAME_OPTIONS_SUBMENU_ITEM = Menu.FIRST + 9;
    private static final int NEXT_LEVEL_MENU_ITEM = Menu.FIRST + 9;
    private static final int PREV_LEVEL_MENU_ITEM = Menu.FIRST + 10;
    private static final int RESET_LEVEL_MENU_ITEM = Menu.FIRST + 11;
    private static final int UNDO_MOVE_MENU_ITEM = Menu.FIRST + 12;
    private static final int REDO_MOVE_MENU_ITEM = Menu.FIRST + 13;
    private static final int GAME_PAUSE_MENU_ITEM = Menu.FIRST + 14;
    
    /*
     * Activity life cycle methods
     */

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to come before setContentView, because the window rejects
        // feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        Log.i("Sokoban Activity", "Set the main content layout.");
        mSokobanView = (SokobanView) findViewById(R.id.sokoban);
        Log.i("Sokoban Activity", "Found the sokoban view object");
        // The view gets its display widgets and buttons here, before any setMode call in this
        // method.
        mSokobanView.setStatusTextView((TextView) findViewById(R.id.text));
        mSokobanView.setLevelTextView((TextView) findViewById(R.id.level));
        mSokobanView.setMovesTextView((TextView) findViewById(R.id.moves));
        mSokobanView.setPushesTextView((TextView) findViewById(R.id.pushes));
        mSokobanView.setCollectionTextView((TextView) findViewById(R.id.collection));
        mSokobanView.setTitleTextView((TextView) findViewById(R.id.puzzletitle));
        mSokobanView.setTimeTextView((TextView) findViewById(R.id.display_time));
        mSokobanView.setContinueButton((Button) findViewById(R.id.continue_button));
        mResetButton = (Button) findViewById(R.id.reset_game_button);
        mSokobanView.setResetButton(mResetButton);
        // The reset button and the submenu's reset item both send RESET_LEVEL.
        mResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               mSokobanView.setMode(SokobanView.RESET_LEVEL); 
            }
        });
        mPauseButton = (Button) findViewById(R.id.pause_game_button);
        mSokobanView.setPauseButton(mPauseButton);
        // The pause button sends GAME_PAUSED, the same mode sent before opening another activity
        // and on save and destroy.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               mSokobanView.setMode(SokobanView.GAME_PAUSED); 
            }
        });
        // The undo button sends UNDO_MOVE, the same mode as the submenu's undo item.
        mUndoButton = (Button) findViewById(R.id.undo_move_button);
        mSokobanView.setUndoButton(mUndoButton);
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               mSokobanView.setMode(SokobanView.UNDO_MOVE); 
            }
        });
        mOnscreenButtonsRow = (TableRow) findViewById(R.id.onscreen_buttons_row);
        // When the launch intent has no data, it is given the puzzle table URI.
        final Intent intent = this.getIntent();
        if (intent.getData() == null) {
            intent.setData(SokobanPuzzle.Puzzle.CONTENT_URI);
        }
        // Resolver and context are supplied before initializeData runs. A true return is logged as
        // a fresh database and brings up the first-install dialog.
        mSokobanView.setContentResolver(this.getContentResolver());
        mSokobanView.setContext(this);
        if (mSokobanView.initializeData(false))
        {
            Log.i("Sokoban","Database was initialized");
            // show() returns at once, so the rest of onCreate, including SetPreferences and the
            // start mode below, runs before the user answers. The help button later overrides the
            // collection with the easy default, saves it and opens the about screen.
            new AlertDialog.Builder(Sokoban.this)
                .setTitle(R.string.new_install_title)
                .setMessage(R.string.new_install)
                .setPositiveButton(R.string.confirm_help,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mSokobanView.setMode(SokobanView.GAME_PAUSED);
                            // This call takes a collection name string; onActivityResult uses the
                            // numeric id form instead.
                            mSokobanView.setCollection(
                                    getText(R.string.default_easy_collection).toString());
                            // The easy collection is saved at once, so a later restart reads it
                            // back from mGamePrefs.
                            SavePreferences();
                            Intent i = new Intent();
                            i.setClass(Sokoban.this, SokobanAbout.class);
                            startActivityForResult(i, ABOUT_REQUEST_CODE);
                        }
                    })
                .setNegativeButton(R.string.confirm_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
               .show(); 
        }
        /* Load preferences here */
        mPrefs = this.getSharedPreferences("com.google.android.sokoban_preferences", 0);
        mGamePrefs = this.getSharedPreferences("com.google.android.sokoban_game_prefs", 0);
        SetPreferences();
        // Only changes to mPrefs call back here; SavePreferences writes mGamePrefs, so saving the
        // position never triggers SetPreferences.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        if (mPrefs.getBoolean("onscreen_buttons",true))
        {
            mOnscreenButtonsRow.setVisibility(View.VISIBLE);
        } else {
            mOnscreenButtonsRow.setVisibility(View.GONE);
        }
        // A null icicle is a fresh launch; which start mode follows depends on whether settings
        // were ever stored.
        if (icicle == null) {
            Log.i("Sokoban","No icicle was passed through to the start of the activity");
            // The presence of "show_dead_cells" marks that a settings file exists. If it does,
            // play resumes from the saved collection and level. Otherwise NEW_GAME is set.
            if (mPrefs.contains("show_dead_cells")) {
                /* Here we have a saved preferences file so we should
                 * consider that the game preferences were recently saved
                 */
                Log.i("Sokoban","Preferences were found -- loading");
                // The view already holds the collection and level that SetPreferences read from
                // mGamePrefs when doStart and GAME_RESTORED run.
                mSokobanView.doStart(false, true);
                mSokobanView.setMode(SokobanView.GAME_RESTORED);
            } else {
                /* If we get here then there's no preferences */
                Log.i("Sokoban","Preferences were not found -- initializing");
                mSokobanView.setMode(SokobanView.NEW_GAME);
            }
        } else {
            Log.i("Sokoban","An icicle was found -- using it to initialize");
            // A non-null icicle means the activity is being recreated; the "sokoban" bundle is the
            // one onSaveInstanceState filled from saveState.
            Bundle map = icicle.getBundle("sokoban");
            if (map != null) {
                Log.i("Sokoban","A state bundle was found, restoring");
                mSokobanView.restoreState(map);
            } else {
                Log.i("Sokoban","No state bundle was found, initializing");
                // The collection is saved in mGamePrefs, so its key there marks a game to resume.
                if (mGamePrefs.contains("collection")) {
                    // Same resume path as a fresh launch with stored settings, but the check is on
                    // mGamePrefs, the file that SavePreferences writes.
                    mSokobanView.doStart(false, true);
                    mSokobanView.setMode(SokobanView.GAME_RESTORED);
                } else {
                    Log.i("Sokoban","No preferences file is present so do default initialization");
                    mSokobanView.setMode(SokobanView.NEW_GAME);
                }
             }
         }
    }
    
    /**
     * Each item that opens another activity first pauses the game and then starts it for a result;
     * game items map one-to-one to a mode. Ids with no case, such as the submenu's own id 0, fall
     * through and still return true, so the item counts as handled.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent();
        switch (item.getItemId()) {
        case COLLECTION_MENU_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            i.setClass(Sokoban.this, SokobanCollectionList.class);
            startActivityForResult(i, COLLECTION_REQUEST_CODE);
            break;
        case LEVEL_JUMP_MENU_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            i.setClass(Sokoban.this, SokobanLevelList.class);
            // The level list is told which collection to show, taken from the view when the menu
            // item is chosen.
            i.putExtra("collection", mSokobanView.getCollection());
            startActivityForResult(i, LEVEL_JUMP_REQUEST_CODE);
            break; 
        case ABOUT_MENU_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            i.setClass(Sokoban.this, SokobanAbout.class);
            startActivityForResult(i, ABOUT_REQUEST_CODE);
            break;
        case SETTINGS_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            i.setClass(Sokoban.this, SokobanSettings.class);
            startActivityForResult(i, SETTINGS_REQUEST_CODE);
            break;
        case IMPORT_FILE_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            i.setClass(Sokoban.this,SokobanImportList.class);
            startActivityForResult(i, IMPORT_FILE_REQUEST_CODE);
        	break;
        case NEXT_LEVEL_MENU_ITEM:
            mSokobanView.setMode(SokobanView.NEXT_LEVEL);
            break;
        case PREV_LEVEL_MENU_ITEM:
            mSokobanView.setMode(SokobanView.PREV_LEVEL);
            break;
        case RESET_LEVEL_MENU_ITEM:
            mSokobanView.setMode(SokobanView.RESET_LEVEL);
            break;
        case UNDO_MOVE_MENU_ITEM:
            mSokobanView.setMode(SokobanView.UNDO_MOVE);
            break;
        case REDO_MOVE_MENU_ITEM:
            mSokobanView.setMode(SokobanView.REDO_MOVE);
            break;
        case GAME_PAUSE_MENU_ITEM:
            mSokobanView.setMode(SokobanView.GAME_PAUSED);
            break;
        }
        return true;    	
    }
    
    /**
     * Only RESULT_OK replies are handled; a cancelled chooser leaves the view in the GAME_PAUSED
     * mode set before launch. Each chooser returns its answer as the Intent's action string. For
     * the collection and level lists that string is a row id in decimal: picking collection row 7
     * gives action "7", which is parsed to 7 and passed to setCollection.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String return_data = data.getAction();
            if (requestCode == COLLECTION_REQUEST_CODE) {
                mSokobanView.setCollection(Integer.parseInt(return_data));
                // SavePreferences stores the view's collection and current level before the
                // NEW_COLLECTION mode is applied.
                SavePreferences();
                mSokobanView.setMode(SokobanView.NEW_COLLECTION);
            } else if (requestCode == LEVEL_JUMP_REQUEST_CODE) {
                mSokobanView.setLevelId(Integer.parseInt(return_data));
                SavePreferences();
                mSokobanView.setMode(SokobanView.JUMP_LEVEL);
            } else if (requestCode == IMPORT_FILE_REQUEST_CODE) {                
                // The import chooser's action string is passed to importPuzzle without parsing.
                mSokobanView.importPuzzle(return_data); 
                mSokobanView.setMode(SokobanView.COLLECTION_IMPORTED);
            } else if (requestCode == SETTINGS_REQUEST_CODE) {
                // Here the mode is set before saving, the reverse of the collection and level
                // branches.
                mSokobanView.setMode(SokobanView.SETTINGS_SAVED);   
                SavePreferences();
            }
        }
    }

    /** Create menu items when the menu button is pressed */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The third argument of each add is the display order, not the id: Settings (4) shows
        // before the game submenu (10), which shows before About (20).
        super.onCreateOptionsMenu(menu);

        /* Create the base menu entries */
        menu.add(0, COLLECTION_MENU_ITEM, 1, R.string.choose_collection)
             .setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, LEVEL_JUMP_MENU_ITEM, 2, R.string.level_jump_list)
             .setIcon(android.R.drawable.ic_menu_recent_history);
        menu.add(0, IMPORT_FILE_ITEM, 3, R.string.import_file)
             .setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, ABOUT_MENU_ITEM, 20, R.string.about_label)
            .setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, SETTINGS_ITEM, 4, R.string.game_settings_menu)
          .setIcon(android.R.drawable.ic_menu_preferences);

        /* Create the submenu items */
        SubMenu game_submenu = menu.addSubMenu(0, 0, 10, R.string.game_submenu);
        game_submenu.setIcon(android.R.drawable.ic_menu_more);
        // Submenu items use ids FIRST+9 to FIRST+14 and orders 10 to 15; onOptionsItemSelected
        // dispatches them by id.
        game_submenu.add(0, NEXT_LEVEL_MENU_ITEM, 10, R.string.next_level_menu);
        game_submenu.add(0, PREV_LEVEL_MENU_ITEM, 11, R.string.prev_level_menu);
        game_submenu.add(0, RESET_LEVEL_MENU_ITEM, 12, R.string.reset_level_menu);        
        game_submenu.add(0, UNDO_MOVE_MENU_ITEM, 13, R.string.undo_move_menu);
        game_submenu.add(0, REDO_MOVE_MENU_ITEM, 14, R.string.redo_move_menu);
        game_submenu.add(0, GAME_PAUSE_MENU_ITEM, 15, R.string.game_paused_menu);
        return true;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle icicle) {
        // The bundle stored under "sokoban" is read back in onCreate. The state is captured before
        // GAME_PAUSED is set.
        super.onSaveInstanceState(icicle);
        Log.i("Sokoban","Save instance method called -- saving state and preferences");
        icicle.putBundle("sokoban", mSokobanView.saveState());
        // Also writes collection and level to mGamePrefs, which onCreate falls back on when the
        // icicle lacks the "sokoban" bundle.
        SavePreferences();
        mSokobanView.setMode(SokobanView.GAME_PAUSED);
	}
	
    /**
     * Copies every setting from mPrefs, plus level and collection from mGamePrefs, into the view.
     * Missing keys fall back to the inline defaults: level 1, the default_collection string,
     * onscreen buttons on, touch mode "move_touch", every other flag off. Since it runs on every
     * mPrefs change, it also re-applies the stored level and collection each time.
     */
    private void SetPreferences()
    {
        Log.i("Sokoban-SetPreferences","Loading from a SharedPreferences");
        // These two checks only log; nothing below depends on them.
        if (mPrefs.contains("show_dead_cells")) {
            Log.i("Sokoban-SetPreferences","Contains key 'show_dead_cells'");
        }
        if (mPrefs.getBoolean("show_dead_cells",false)) {
            Log.i("Sokoban-SetPreferences","show_dead_cells = true");
        } else {
            Log.i("Sokoban-SetPreferences","show_dead_cells = false");            
        }
        mSokobanView.setLevel(mGamePrefs.getInt("level",1));
        mSokobanView.setCollection(
                mGamePrefs.getString("collection",getResources().getString(R.string.default_collection)));
        mSokobanView.setShowDeadCells(mPrefs.getBoolean("show_dead_cells",false));
        mSokobanView.setAlertDeadCells(mPrefs.getBoolean("alert_dead_cells",false));
        mSokobanView.setShowDeadlocks(mPrefs.getBoolean("show_deadlocks",false));
        mSokobanView.setAlertDeadlocks(mPrefs.getBoolean("alert_deadlocks",false));
        mSokobanView.setSingleStepUndo(mPrefs.getBoolean("single_step_undo",false));
        mSokobanView.setAutoRotatePuzzle(mPrefs.getBoolean("auto_rotate",false));
        mSokobanView.setOnscreenButtons(mPrefs.getBoolean("onscreen_buttons",true));
        // The button row's visibility follows the value just stored in the view.
        if (mSokobanView.getOnscreenButtons()) {
            mOnscreenButtonsRow.setVisibility(View.VISIBLE);
        } else {
            mOnscreenButtonsRow.setVisibility(View.GONE);
        }
        mSokobanView.setAutoSubmitBestScores(mPrefs.getBoolean("auto_submit_best",false));
        mSokobanView.setDisableGameMessages(mPrefs.getBoolean("disable_game_messages",false));
        mSokobanView.setTouchScreenMode(mPrefs.getString("touch_screen_mode","move_touch"));    	
    }

    /**
     * commit writes synchronously, so collection and level are stored before the caller continues.
     * Called before opening the about screen on first install, after collection, level and
     * settings results, on instance save and on destroy.
     */
    private void SavePreferences()
    {
        SharedPreferences.Editor editor = mGamePrefs.edit();
        editor.putString("collection",mSokobanView.getCollection());
        editor.putInt("level", mSokobanView.getCurrentLevel());
        editor.commit();
    }

    /**
     * The listener is removed first, so no later mPrefs change calls SetPreferences; the game is
     * then paused and its position saved.
     */
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	Log.i("Sokoban","Activity getting destroyed");
    	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    	mSokobanView.setMode(SokobanView.GAME_PAUSED);
    	SavePreferences();
    }

    /* Preferences change listener for when a preference is changed */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Every setting is reloaded whichever key changed.
		SetPreferences();
	}	
}
