/*
 * Runs a Sokoban game inside an Android View: puzzles come from a content provider, the board
 * lives in a SokobanBoard, and key, trackball and touch input become GameMove objects that
 * makeMove applies and records on mMoveStack. setMode is the state machine. It starts levels
 * through doStart and initializePuzzle, shows status text or toasts, and moves between the undo,
 * redo and animation modes. onDraw caches walls, floors and goals in a bitmap sized by
 * computeGridSize, draws the man and objects over it, and advances queued animation steps one per
 * frame while a board mode lasts. After each handled move checkEndOfLevel looks for a finished
 * board and writes results back to the provider. The text view, button, content resolver and
 * context setters have to be called before setMode, onDraw or any database method, because those
 * paths use the fields directly.
 */
package com.google.android.sokoban;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.provider.SokobanPuzzle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Two other threads touch this object: the Timer thread runs UpdateGameTime, which reads
 * mGamePaused and mMode and writes the clock fields, and PostScoreThread reads mContext and
 * mContent and hands its result back through View.post; input, drawing and setMode run on the UI
 * thread.
 */
public class SokobanView extends View {
	

	/**
	 * Modes of operation
	 */
	public static final int PLAYING         = 0;
	/**
	 * Mode values live in mMode. setMode handles them in three groups: PLAYING and MOVE_ANIMATION
	 * show no message, UNDO_ANIMATION and REDO_ANIMATION are stepped by onDraw, and every other
	 * mode shows either a toast or the status text with the continue button.
	 */
	public static final int NEW_GAME        = 1;
	public static final int NEW_LEVEL       = 2;
	public static final int RESET_LEVEL     = 3;
	public static final int UNDO_MOVE       = 4;
	public static final int REDO_MOVE       = 5;
	public static final int NEXT_LEVEL      = 6;
	public static final int PREV_LEVEL      = 7;
	public static final int NEW_COLLECTION  = 8;
	public static final int NOUNDO_MOVE     = 9;
	public static final int NOREDO_MOVE     = 10;
	public static final int MOVE_ANIMATION  = 11;
	public static final int JUMP_LEVEL      = 12;
	public static final int GAME_PAUSED     = 13;
	public static final int COLLECTION_IMPORTED = 14;
	public static final int GAME_RESTORED   = 15;
	public static final int SETTINGS_SAVED  = 16;
	public static final int UNDO_ANIMATION  = 17;
	public static final int REDO_ANIMATION  = 18;
    public static final int INITIALIZING    = 19;
	public static final int NEW_HIGH_SCORE  = 20;
	public static final int HIGHLIGHT_TARGET= 21;

    /**
     * Directional Constants
     */
    public static final int MOVE_UP         = 1;
    /**
     * Directions as held in GameMove. On a rotated board GameMove swaps UP with LEFT and DOWN with
     * RIGHT both when storing and when reading, so getMove gives back the direction that was
     * passed in, while getRawMove gives the swapped value.
     */
    public static final int MOVE_LEFT       = 2;
    public static final int MOVE_DOWN       = 3;
    public static final int MOVE_RIGHT      = 4;
    
    /**
     * Animation Sleep of 1/100th of a second
     */
    public final static long SLEEP_PERIOD = 10;
    
    final Handler mPrivateHandler = new PrivateHandler();
	
	/**
	 * Current game mode and the move stacks.
	 */
	private int mMode;
	/**
	 * Moves applied so far, oldest at index 0. Each one carries a player flag that marks the last
	 * step of a unit, and non-single-step undo takes back a whole unit.
	 */
	private Stack <GameMove> mMoveStack;
	/**
	 * Moves taken back by undo, newest on top; makeMove clears it whenever it records a new move,
	 * so redo only continues a line of play that has not been changed.
	 */
	private Stack <GameMove> mRedoStack;
	/**
	 * Queued steps for MOVE_ANIMATION. Although it is a Stack, onDraw takes from index 0, so steps
	 * run in the order they were pushed.
	 */
	private Stack <GameMove> mAnimationStack;

	/**
     * Playing field (a sokoban board)
     */
    SokobanBoard mPlayingField;
    
    /**
     * Is the current playing field rotated?
     */
    private boolean mRotatedPuzzle;
    
    /**
     * Variables that contain game information 
     */
    private int mCurrentLevel;
    /**
     * Set from the provider row by initializePuzzle and saved by savePreferences; mCurrentLevel is
     * a level number within the collection, not a row id.
     */
    private String mCurrentCollection;
    private String mCurrentTitle;
    /**
     * Unpaused play time in milliseconds, grown by UpdateGameTime; mCurrentSeconds is this divided
     * by 1000, so 125400 ms shows as 125 seconds.
     */
    private long mCurrentMS;
    private int mCurrentMoves;
    private int mCurrentSeconds;
    private int mCurrentPushes;
    /**
     * Best results read from columns 9 to 11 of the level's row; checkEndOfLevel treats
     * mBestPushes of 0 as meaning no record yet.
     */
    private int mBestMoves;
    private int mBestPushes;
    private int mBestTime;
    /**
     * Pixel size of one square cell, chosen by computeGridSize from 4 to 64; while it is 0, onDraw
     * computes it before drawing.
     */
    private int mCurrentGridSize;
    private int mDimX;
    private int mDimY;
    /**
     * Pixel offsets that centre the board bitmap in the view; the touch handlers subtract them
     * before dividing by mCurrentGridSize.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * Finger-down position kept by standardMoveOnScroll so the swipe can be measured at ACTION_UP.
     */
    private int mOriginalX;
    private int mOriginalY;
    /**
     * While true, UpdateGameTime adds nothing to mCurrentMS; setMode sets and clears it along with
     * the message modes.
     */
    private boolean mGamePaused;    
    /**
     * Only suppresses toasts; the mode changes that come with them still happen.
     */
    private boolean mDisableGameMessages;
    
    /**
     * Drawable items
     */
    private Drawable mFloorDisplay;
    /**
     * Images for cell contents. Each is shared by every cell of its kind, so setBounds is called
     * right before every draw.
     */
    private Drawable mGoalDisplay;
    private Drawable mManDisplay;
    private Drawable mManGoalDisplay;
    private Drawable mObjectDisplay;
    private Drawable mObjectGoalDisplay;
    private Drawable mDeadFloorDisplay;
    private Drawable mDeadManDisplay;
    private Drawable mDeadObjectDisplay;
    private Drawable mDeadlockObjectDisplay;
    private Drawable mDeadDeadlockObjectDisplay;
    /**
     * One image per wall shape, picked in DrawGameBackground by the SokobanBoard wall type of the
     * cell.
     */
    private Drawable mWallNoneDisplay;
    private Drawable mWallUpDisplay;
    private Drawable mWallDownDisplay;
    private Drawable mWallLeftDisplay;
    private Drawable mWallRightDisplay;
    private Drawable mWallUpDownDisplay;
    private Drawable mWallLeftRightDisplay;
    private Drawable mWallUpLeftDisplay;
    private Drawable mWallUpRightDisplay;
    private Drawable mWallDownLeftDisplay;
    private Drawable mWallDownRightDisplay;
    private Drawable mWallUpDownLeftDisplay;
    private Drawable mWallUpDownRightDisplay;
    private Drawable mWallUpLeftRightDisplay;
    private Drawable mWallDownLeftRightDisplay;
    private Drawable mWallAllDisplay;
    /**
     * Highlight for the cell under a touch in the release and double-tap modes: target_hi over
     * goals, target_lo over other floor.
     */
    private Drawable mTargetLoDisplay;
    private Drawable mTargetHiDisplay;

    /**
     * Cached image of walls, floors and goals at the current grid size; setting it to null makes
     * the next onDraw rebuild it through DrawGameBackground.
     */
    private Bitmap mPlayingBitmap;
    /**
     * Wrapper that places the cached bitmap at the centring offsets.
     */
    private BitmapDrawable mPlayingDrawable;
    
    /**
     * Database variables
     */
    private static final String DB_NAME = "sokoban_puzzles.db";

    /**
     * The folder that collection files are imported from, in the app's own data folder.
     */
    static File getImportDir(Context context) {
        // The path is rebuilt on each call from the application's data directory, so importPuzzle
        // and its delete dialog point at the same folder.
        return new File(context.getApplicationInfo().dataDir, "import");
    }
	/**
	 * Column order matters. Rows are read by index: 0 collection, 1 name, 2 level, 3 puzzle, 9
	 * bestpushes, 10 bestmoves, 11 besttime. Inserting or reordering entries breaks those reads.
	 */
	private static final String[] PUZZLE_PROJECTION = new String[] {
		"collection",
		"name",
		"level",
		"puzzle",
		"lastdate",
		"lastpushes",
		"lastmoves",
		"lasttime",
		"bestdate",
		"bestpushes",
		"bestmoves",
		"besttime",
		"bestname",
	};
	/**
	 * setCollection(int) reads the collection name from index 0 of this projection.
	 */
	private static final String[] COLLECTION_PROJECTION = new String[] {
		"collection",
		"description",
		"url",
		"email",
	};

	/**
	 * Holds only the current collection and level between runs; settings and the move stack go
	 * through saveState instead.
	 */
	private SharedPreferences mGamePrefs;
	
	/**
	 * User settings. saveState and restoreState carry them through a Bundle, except
	 * mTouchScreenMode and mAccelerometerEnabled, which are not saved there.
	 */
	private boolean mShowDeadCells;
	private boolean mAlertDeadCells;
	private boolean mShowDeadlocks;
	private boolean mAlertDeadlocks;
	private boolean mSingleStepUndo;	
	/**
	 * Lets computeGridSize rotate a board whose long side runs across the view's short side.
	 */
	private boolean mAutoRotatePuzzle;
    /**
     * When true, computeGridSize reserves 20 more pixels of height for the on-screen buttons.
     */
    private boolean mOnscreenButtons;
    private boolean mAutoSubmitBestScores;
    /**
     * Matched by onTouchEvent against "move_touch", "move_release", "move_scroll" and
     * "move_double"; any other value leaves touches unhandled.
     */
    private String mTouchScreenMode;
    private boolean mAccelerometerEnabled;
	
	/**
	 * Highest level number in the current collection, refreshed by getMaxLevel. NEW_LEVEL,
	 * NEXT_LEVEL and the high-score dialog stop advancing at it.
	 */
	private int mMaxLevel;
	private ContentResolver mContent;
	private TextView mTitleText;
	private TextView mLevelText;
	private TextView mMovesText;
	private TextView mPushesText;
	private TextView mTimeText;
	private TextView mCollectionText;
	/**
	 * The status text and continue button carry the persistent messages of setMode; onDraw hides
	 * both whenever it draws in PLAYING.
	 */
	private TextView mStatusText;
	private Button mContinueButton;
	private Button mResetButton;
	private Button mPauseButton;
	private Button mUndoButton;
	/**
	 * Context used for toasts and the telephony service; it is set separately through setContext
	 * rather than taken from the view.
	 */
	private Context mContext;
	/**
	 * Background Timer that runs GameTimerTask once a second.
	 */
	private Timer mGameTimer;
	/**
	 * Time of the last clock tick; UpdateGameTime adds only the gap since this value.
	 */
	private long mLastMS;

	/**
	 * Cell to highlight, with -1 meaning none; the release and double-tap touch modes set it and
	 * onDraw reads it.
	 */
	private int mHighlightX;
	private int mHighlightY;

	/**
	 * Starts in GAME_RESTORED with an empty board. The first setMode(PLAYING) loads the stored
	 * level because the board's dimensions are still 0. The clock starts here and ticks every 1000
	 * ms after a 1000 ms delay until the view leaves its window.
	 */
	public SokobanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        // Focus is needed for onKeyDown to receive D-pad and letter keys.
        setFocusable(true);
        if (isFocusable()) {
            requestFocus();
        }
        
        /**
         * Start the game in the GAME_RESTORED state with empty stacks
         */
        mMode = GAME_RESTORED;
        // The three stacks start empty; restoreState refills mMoveStack when a saved state exists.
        mMoveStack = new Stack<GameMove> ();
        mRedoStack = new Stack<GameMove> ();
        mAnimationStack = new Stack<GameMove> ();

        /**
         * Create an empty playing field
         */
        mPlayingField = new SokobanBoard(""); 
        // The board starts unrotated; initializePuzzle resets this flag again for every loaded
        // level.
        mRotatedPuzzle = false;

        /**
         * Initialize drawable variables
         */
        mFloorDisplay = context.getResources().getDrawable(R.drawable.floor);  
        // All images are loaded once here and shared across every draw.
        mGoalDisplay = context.getResources().getDrawable(R.drawable.goal);  
        mManDisplay = context.getResources().getDrawable(R.drawable.man);
        mManGoalDisplay = context.getResources().getDrawable(R.drawable.mangoal);  
        mObjectDisplay = context.getResources().getDrawable(R.drawable.object);  
        mObjectGoalDisplay = context.getResources().getDrawable(R.drawable.objectgoal);  
        mDeadFloorDisplay = context.getResources().getDrawable(R.drawable.deadfloor);  
        mDeadManDisplay = context.getResources().getDrawable(R.drawable.deadman);
        mDeadObjectDisplay = context.getResources().getDrawable(R.drawable.deadobject); 
        mDeadlockObjectDisplay = context.getResources().getDrawable(R.drawable.deadlockobject); 
        mDeadDeadlockObjectDisplay = context.getResources().getDrawable(R.drawable.deaddeadlockobject); 
        
        mWallNoneDisplay = context.getResources().getDrawable(R.drawable.wallnone);
        mWallUpDisplay = context.getResources().getDrawable(R.drawable.wallup);
        mWallDownDisplay = context.getResources().getDrawable(R.drawable.walldown);
        mWallLeftDisplay = context.getResources().getDrawable(R.drawable.wallleft);
        mWallRightDisplay = context.getResources().getDrawable(R.drawable.wallright);
        mWallUpDownDisplay = context.getResources().getDrawable(R.drawable.wallupdown);
        mWallLeftRightDisplay = context.getResources().getDrawable(R.drawable.wallleftright);
        mWallUpLeftDisplay = context.getResources().getDrawable(R.drawable.wallupleft);
        mWallUpRightDisplay = context.getResources().getDrawable(R.drawable.wallupright);
        mWallDownLeftDisplay = context.getResources().getDrawable(R.drawable.walldownleft);
        mWallDownRightDisplay = context.getResources().getDrawable(R.drawable.walldownright);
        mWallUpDownLeftDisplay = context.getResources().getDrawable(R.drawable.wallupdownleft);
        mWallUpDownRightDisplay = context.getResources().getDrawable(R.drawable.wallupdownright);
        mWallUpLeftRightDisplay = context.getResources().getDrawable(R.drawable.wallupleftright);
        mWallDownLeftRightDisplay = context.getResources().getDrawable(R.drawable.walldownleftright);
        mWallAllDisplay = context.getResources().getDrawable(R.drawable.wallall);
        
        mTargetLoDisplay = context.getResources().getDrawable(R.drawable.target_lo);
        mTargetHiDisplay = context.getResources().getDrawable(R.drawable.target_hi);
        
        /**
         * Retrieve any saved preferences
         */
        mGamePrefs = getContext().getSharedPreferences("com.google.android.sokoban_game_prefs", 0);
        // The level defaults to 1 and the collection to the default_collection string when nothing
        // has been saved.
        mCurrentLevel = mGamePrefs.getInt("level", 1);
        mCurrentCollection = mGamePrefs.getString("collection", getContext().getResources().getString(R.string.default_collection));
        
        /**
         * Initialize settings variables
         */
        mShowDeadCells = false;
        // Defaults that restoreState or the settings setters replace later.
        mAlertDeadCells = false;
        mShowDeadlocks = false;
        mAlertDeadlocks = false;
        mSingleStepUndo = false; 
        mAutoRotatePuzzle = false;
        mOnscreenButtons = true;
        mAutoSubmitBestScores = false;
        mTouchScreenMode = "move_touch";
        mAccelerometerEnabled = false;
        
        /**
         * Initialize other variables used for edit/highlighting
         */
        mHighlightX = -1;
        // No cell is highlighted until a touch mode sets one.
        mHighlightY = -1;
        
        /**
         * Initialize animation variables
         */
        mPlayingBitmap = null;
        // Setting the clock reference now means the first tick measures from construction.
        mLastMS = System.currentTimeMillis();
        mGameTimer = new Timer();
 		// The task runs on the Timer's own thread, first after 1000 ms and then every 1000 ms.
 		mGameTimer.schedule(new GameTimerTask(), 1000, 1000);
	}

	/**
	 * Initialize the puzzle database, only if the database
	 * doesn't exist or ignore_existing = true.
	 * @param ignore_existing True if the file should be reinitialized.
	 * @return True if the database was copied, false otherwise
	 */
	public boolean initializeData(boolean ignore_existing)
	{
		// Stays false unless the copy below completes.
		boolean ret = false;
		// The file that the provider's DatabaseHelper opens, inside the folder created below.
		File dbHandle = getContext().getDatabasePath(DB_NAME);
		// Folder the database file lives in; it may not exist on a first run.
		File dbBase = dbHandle.getParentFile();
		
		/*
		 * Check to see if the database exists. If not, 
		 * initialize the database.
		 */
		if (!dbHandle.exists() || ignore_existing) {
			// The folder has to exist before createNewFile and FileOutputStream can create the
			// file.
			dbBase.mkdirs();

			InputStream rawDBInput = 
				getContext().getResources().openRawResource(R.raw.sokoban_puzzles);
			FileOutputStream rawDBOutput;
			try {
				dbHandle.createNewFile();
				rawDBOutput = new FileOutputStream(dbHandle);
				// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the stream.
				byte[] buf = new byte[1024];
				int len;
				while ((len = rawDBInput.read(buf)) > 0) {
					rawDBOutput.write(buf, 0, len);
				}
				rawDBOutput.close();
				rawDBInput.close();
				// Reached only when every read and write succeeded and both streams were closed.
				ret = true;
			} catch (FileNotFoundException e) {
				// When the copy fails the error is only printed, ret stays false and cleanupData
				// still runs.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		/*
		 * The puzzle data needs some cleanup before the game
		 * will work properly.
		 */
		cleanupData();
		// cleanupData, just above, runs on every call whether or not a copy happened and queries
		// through mContent, so setContentResolver must come first.
		return ret;
	}
	
    /**
     * Function to save the state of the application in a Bundle. This is 
     * used when rotating the screen or leaving the application.
     * @return Bundle object to store data
     */
    public Bundle saveState(){

    	// Keys match field names, and restoreState reads back the same keys.
    	Bundle map = new Bundle();
    	
    	// Saved as is; restoreState turns UNDO_MOVE and REDO_MOVE into PLAYING.
    	map.putInt("mMode", mMode);
    	// restoreState reads back exactly this many stack entries, taking mCurrentMoves as the
    	// length of the saved stack.
    	map.putInt("mCurrentMoves", mCurrentMoves);
    	map.putInt("mCurrentLevel", mCurrentLevel);
    	map.putString("mCurrentCollection", mCurrentCollection);
    	map.putLong("mCurrentMS", mCurrentMS);
    	
    	// Settings
        map.putBoolean("mShowDeadCells", mShowDeadCells);
        map.putBoolean("mAlertDeadCells", mAlertDeadCells);
        map.putBoolean("mShowDeadlocks", mShowDeadlocks);
        map.putBoolean("mAlertDeadlocks", mAlertDeadlocks);
        map.putBoolean("mSingleStepUndo", mSingleStepUndo);
        map.putBoolean("mAutoRotatePuzzle", mAutoRotatePuzzle);
        map.putBoolean("mOnscreenButtons", mOnscreenButtons);
        map.putBoolean("mAutoSubmitBestScores", mAutoSubmitBestScores);
        map.putBoolean("mDisableGameMessages", mDisableGameMessages);

        // Move Stack
        boolean tempRotatedPuzzle = mRotatedPuzzle;
        mRotatedPuzzle = false;
        for (int i=0;i<mMoveStack.size();i++) {
        	// Each move i becomes three keys, for example mMoveStack-0, mMoveStackPush-0 and
        	// mMoveStackPlayer-0.
        	map.putInt("mMoveStack-"+Integer.toString(i),mMoveStack.elementAt(i).getMove());
        	map.putBoolean("mMoveStackPush-"+Integer.toString(i),mMoveStack.elementAt(i).isPush());
        	map.putBoolean("mMoveStackPlayer-"+Integer.toString(i),mMoveStack.elementAt(i).isPlayerMove());
        }
        // The flag has to come back before returning, because makeMove and any new GameMove read
        // it.
        mRotatedPuzzle = tempRotatedPuzzle;
        return map;
    }
    
    /**
     *  Save the game preferences only
     */
    private void savePreferences() {
        // commit writes the two values synchronously before returning.
        SharedPreferences.Editor editor = mGamePrefs.edit();
        editor.putString("collection", mCurrentCollection);
        editor.putInt("level", mCurrentLevel);
        editor.commit();
    }
    
    /**
     * Function to restore the state of the application from a Bundle. This is 
     * used when rotating the screen or restarting the application.
     * @param icicle Bundle object to retrieve data from.
     */
    public void restoreState(Bundle icicle) {
    	
    	// A Bundle returns 0, null or false for absent keys, so a Bundle not made by saveState
    	// gives mode PLAYING, zero moves and level 0.
    	mMode = icicle.getInt("mMode");
    	mCurrentMoves = icicle.getInt("mCurrentMoves");
    	mCurrentLevel = icicle.getInt("mCurrentLevel");
    	mCurrentCollection = icicle.getString("mCurrentCollection");
    	mCurrentMS = icicle.getLong("mCurrentMS");

        // Settings
    	mShowDeadCells = icicle.getBoolean("mShowDeadCells");
    	mAlertDeadCells = icicle.getBoolean("mAlertDeadCells");
    	mShowDeadlocks = icicle.getBoolean("mShowDeadlocks");
        mAlertDeadlocks = icicle.getBoolean("mAlertDeadlocks");
    	mSingleStepUndo = icicle.getBoolean("mSingleStepUndo");
    	mAutoRotatePuzzle = icicle.getBoolean("mAutoRotatePuzzle");
    	mOnscreenButtons = icicle.getBoolean("mOnscreenButtons");
    	mAutoSubmitBestScores = icicle.getBoolean("mAutoSubmitBestScores");
    	mDisableGameMessages = icicle.getBoolean("mDisableGameMessages");
    	
        // Move Stack. We load this up, in memory, in the direction
        // that it was actually played in (not rotated). So when we play it back
        // we rotate it correctly. This is done by reloading the puzzle
        // and then playing it back. This forces the computeGridSize() function
        // to get it right.
        mMoveStack.clear();
        boolean tempRotatedPuzzle = mRotatedPuzzle;
        mRotatedPuzzle = false;
        // Rebuilds one GameMove per saved move in play order, so index 0 is again the oldest.
        for (int i=0;i<mCurrentMoves;i++) {
        	// The three-argument constructor stores the direction through setMove, which keeps the
        	// saved value unchanged while the flag is cleared.
        	GameMove move = new GameMove(
        			icicle.getInt("mMoveStack-"+Integer.toString(i)),
        			icicle.getBoolean("mMoveStackPush-"+Integer.toString(i)),
        			icicle.getBoolean("mMoveStackPlayer-"+Integer.toString(i)));
        	mMoveStack.add(move);
        }
        mRotatedPuzzle = tempRotatedPuzzle;

        /*
         * This initializePuzzle function will compute the grid size for the new view
         * correctly, and the ReplayMoveStack command will move the puzzle back to where
         * it left off.
         */
        initializePuzzle(mCurrentCollection, mCurrentLevel, true);
        // The replay below calls doStart(false, false), which loads the level once more and zeroes
        // moves and pushes. It then applies each stored move with makeMove without pushing, so
        // mCurrentMoves and mCurrentPushes are counted again from the moves themselves.
        mPlayingField.update();
        /*
         * Due to the method we store the move stack (in its unrotated state) we can 
         * simply replace it on the stack.
         */
        ReplayMoveStack();

        // update modes and preferences. An undo or redo was already made before the state was
        // saved, so its mode resumes as PLAYING rather than making it again.
        setMode((mMode == UNDO_MOVE || mMode == REDO_MOVE) ? PLAYING : mMode);
        // Persists the restored collection and level so the next fresh start opens the same level.
        savePreferences();
    }
    
    /**
     * Same as the two-argument form, with no extra message.
     */
    public void setMode(int mode) {
    	setMode(mode,null);
    }
    
	/**
	 * Entry point for every mode change: it stores the mode, updates the buttons and messages, and
	 * for level modes reloads the board through doStart. It can call itself, since UNDO_MOVE
	 * enters UNDO_ANIMATION and toast modes fall back to PLAYING, so mMode after return may differ
	 * from the argument.
	 */
	public void setMode(int mode, CharSequence message) {
        // Stored first so that recursive calls and the checks below see the new mode.
        mMode = mode;
        if ((mMode == PLAYING)||(mMode == MOVE_ANIMATION)) {
        	
        	// These modes make sure that a dialog box isn't
        	// actually being displayed. Just hide the message 
        	// fields and clean up. 
        	mStatusText.setVisibility(INVISIBLE);
        	mContinueButton.setVisibility(INVISIBLE);
        	mResetButton.setClickable(true);
        	mPauseButton.setClickable(true);
        	mUndoButton.setClickable(true);
        	// Clearing the pause lets the next timer tick add play time again.
        	mGamePaused = false;
			// Zero dimensions mean no level has been loaded yet, as right after construction, so
			// the stored level is loaded now.
			if ((mPlayingField.getDimX() == 0)||(mPlayingField.getDimY()==0)) {
				initializePuzzle(mCurrentCollection,mCurrentLevel,true);
			}
        	
        } else if ((mMode == UNDO_ANIMATION)||(mMode == REDO_ANIMATION)) {
        	
        	// No message is shown; onDraw performs the undo or redo steps on later frames.
        	mGamePaused = false;
        	postInvalidate();

        } else {
    		
    		Resources res = getContext().getResources();

        	/**
            * Modes requiring special user action
            */
        	boolean use_toast = false;
        	// use_toast chooses a short toast over the status text; auto_playing then decides
        	// whether the mode drops straight back to PLAYING after the toast.
        	boolean auto_playing = true;
       		CharSequence str = "";
       		
       		/**
       		 * Disable the reset, pause and undo buttons
       		 */
       		mResetButton.setClickable(false);
       		mPauseButton.setClickable(false);
       		mUndoButton.setClickable(false);
            switch (mMode)
            {
            // The level is reloaded with cleared stacks and a zeroed clock, and play waits,
            // paused, for the continue button or the Enter key.
            case GAME_RESTORED:
            	str = res.getText(R.string.game_restored);
            	mCurrentMS = 0;
 				doStart(false, true);
            	mGamePaused = true;
            	mContinueButton.setVisibility(VISIBLE);
            	break;
            // Reloads mCurrentLevel, which setLevel or setLevelId changed beforehand, and returns
            // to PLAYING after the toast.
            case JUMP_LEVEL:
            	use_toast = true;
            	str = res.getText(R.string.jump_level);
            	mCurrentMS = 0;
 				doStart(false, true);
            	break;
            // Paused with no continue button, so only another setMode call leaves this mode;
            // continueAction, onKeyDown and onTouchEvent do nothing in it.
            case INITIALIZING:
             	str = res.getText(R.string.game_initializing);
            	mGamePaused = true;
        		mContinueButton.setVisibility(INVISIBLE);
            	break; 
            case GAME_PAUSED:
            	str = res.getText(R.string.game_paused);
            	mGamePaused = true;
            	mContinueButton.setVisibility(VISIBLE);
            	break;
            // Paused with the continue button; continueAction then restarts the current level with
            // cleared stacks.
            case COLLECTION_IMPORTED:
               	str = res.getText(R.string.collection_imported);
               	mGamePaused = true;
            	mContinueButton.setVisibility(VISIBLE);
                break;
            // Toast only, then back to PLAYING with no change to the board.
            case SETTINGS_SAVED:
            	use_toast = true;
               	str = res.getText(R.string.game_settings_saved);
               	break;
            // Nothing is loaded here; continueAction starts play through doStart.
            case NEW_GAME:
            	str = res.getText(R.string.game_ready);
            	mContinueButton.setVisibility(VISIBLE);
                break;
            // Only the wording depends on whether a next level exists; continueAction does the
            // increment. For example, at level 5 of 5 the no-next text shows and continue replays
            // level 5.
            case NEW_LEVEL:
	          	if (mCurrentLevel<mMaxLevel) {
	          		str = res.getText(R.string.game_new_level);
                } else {
                	str = res.getText(R.string.game_no_next_level);
                }
            	mContinueButton.setVisibility(VISIBLE);
                break;
            // Every collection starts at level 1; the level is saved before the board is reloaded.
            case NEW_COLLECTION:
               	str = res.getText(R.string.game_new_collection);
            	mCurrentLevel = 1;
            	savePreferences();
 				doStart(false, true);
            	mContinueButton.setVisibility(VISIBLE);
               	break;
            // Below the last level it advances, saves, reloads and shows a toast. At the last
            // level it leaves the level as is and waits on the status text instead.
            case NEXT_LEVEL:
            	if (mCurrentLevel<mMaxLevel) {
            		use_toast = true;
	            	mCurrentLevel++;
	            	savePreferences();
            		mCurrentMS = 0;
     				doStart(false, true);
                    str = res.getText(R.string.game_next_level);
	            } else {
	            	str = res.getText(R.string.game_no_next_level);
	            	mContinueButton.setVisibility(VISIBLE);
	            }
            	break;
            // Mirrors NEXT_LEVEL, with level 1 as the lower limit.
            case PREV_LEVEL:
            	if (mCurrentLevel>1) {
            		use_toast = true;
	            	mCurrentLevel--;
	            	savePreferences();
            		mCurrentMS = 0;
     				doStart(false, true);
	            	str = res.getText(R.string.game_prev_level);
		        } else {
		        	str = res.getText(R.string.game_no_prev_level);
		        	mContinueButton.setVisibility(VISIBLE);
		        }
            	break;
            // Clears the stacks, counters and clock, reloads the board, then resumes through the
            // toast path.
            case RESET_LEVEL:
               	use_toast = true;
            	str = res.getText(R.string.reset_level);
            	mCurrentMS = 0;
 				doStart(false, true);
            	break;
            case UNDO_MOVE:
            	// With a non-empty stack, one move is taken back at once. Without single-step
            	// undo, UNDO_ANIMATION makes onDraw keep undoing while the top move is not a
            	// player move, so an animated walk or long push comes back as one unit.
            	if (!mMoveStack.empty()) {
            		if (mSingleStepUndo) {
            			GameMove lastMove = mMoveStack.pop();
                		undoMove(lastMove);
                		mRedoStack.push(lastMove);
            		} else {
            			GameMove lastMove = mMoveStack.pop();
            			undoMove(lastMove);
                		mRedoStack.push(lastMove);
            			// This call changes mMode to UNDO_ANIMATION. With auto_playing false, the
            			// toast branch below leaves it there instead of returning to PLAYING.
            			setMode(UNDO_ANIMATION);
            		}
               		use_toast = true;
               		auto_playing = false;
                	str = res.getText(R.string.undo_move);
                } else {
               		use_toast = true;
               		auto_playing = false;
                	str = res.getText(R.string.noundo_move);
                	// The mode becomes NOUNDO_MOVE and, since auto_playing is false, stays there
                	// until a key or a tap returns to PLAYING.
                	mMode = NOUNDO_MOVE;
                }
            	break;
            // Reached directly from the U key on an empty stack; unlike the case above, it falls
            // back to PLAYING after the toast.
            case NOUNDO_MOVE:
           		use_toast = true;
            	str = res.getText(R.string.noundo_move);
            	break;
            case REDO_MOVE:
            	if (!mRedoStack.empty()) {
            		// Without single-step undo, a redone move that does not end a unit enters
            		// REDO_ANIMATION, which makes onDraw keep popping mRedoStack until it replays a
            		// player move.
            		if (mSingleStepUndo) {
            			GameMove lastMove = mRedoStack.pop();
                		// pushStack is false, so makeMove leaves the rest of mRedoStack in place;
                		// the move is pushed onto mMoveStack by hand instead.
                		makeMove(lastMove, false, false);
                		mMoveStack.push(lastMove);
            		} else {
            			GameMove lastMove = mRedoStack.pop();
                		makeMove(lastMove, false, false);
                		mMoveStack.push(lastMove);
            			if (!lastMove.isPlayerMove()) setMode(REDO_ANIMATION);
            		}
            		use_toast = true;
                	auto_playing = false;
                	str = res.getText(R.string.redo_move);
                } else {
               		use_toast = true;
               		auto_playing = false;
                	str = res.getText(R.string.noredo_move);
                	// Same as the empty undo case: the mode stays NOREDO_MOVE until a key or a
                	// tap.
                	mMode = NOREDO_MOVE;
                }
            	break;
            case NOREDO_MOVE:
           		use_toast = true;
            	str = res.getText(R.string.noredo_move);
            	break;
            // The status text shows the new-best message while a dialog asks for a name.
            // checkEndOfLevel has already written the best results, and the dialog only adds
            // bestname.
            case NEW_HIGH_SCORE:
            	str = res.getText(R.string.new_best_solution);
            	LayoutInflater inflater = LayoutInflater.from(getContext());
            		// Inflated without a parent so it can serve as the dialog's content view.
            		final View view = inflater.inflate(R.layout.best_score_name, null, true);
            	new AlertDialog.Builder(getContext())
                .setTitle(R.string.best_score_name_title)
                .setView(view)
                .setPositiveButton(R.string.confirm_save, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                        // The name field is looked up by android.R.id.text1 from the root of the
                        // inflated layout.
                        TextView nameValue = (TextView) view.getRootView().findViewById(android.R.id.text1);
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("bestname", nameValue.getText().toString());
                        String[] args = {Integer.toString(mCurrentLevel),mCurrentCollection};
                        // Updates the row of this level in this collection.
                        mContent.update(SokobanPuzzle.Puzzle.CONTENT_URI, updateValues,"level=? AND collection=?", args);
                        
						// Automatically send the best solution to the score server.
						if (mAutoSubmitBestScores) {
							// Posting runs on its own thread so that the network work stays off
							// the UI thread.
							PostScoreThread thread = new PostScoreThread(mCurrentCollection,mCurrentLevel);
							thread.start();
						}
						
						// At the last level nothing is restarted, and the mode stays
						// NEW_HIGH_SCORE.
						if (mCurrentLevel<mMaxLevel) {
		            		mCurrentLevel++;
		            		savePreferences();
		            		doStart(true, true);
		            	}
                    }
                })
                .setNegativeButton(R.string.confirm_dontsave, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
            			// Declining shows the NEW_LEVEL message, where continue advances if a next
            			// level exists.
            			setMode(NEW_LEVEL);
                    }
                })
                .show();
                
            	// Pre-fills the name with the most recent non-empty bestname, ordered by bestdate
            	// descending. The dialog is already showing, but the field belongs to the same
            	// inflated view, so the text appears in it.
            	Cursor cursor = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI, PUZZLE_PROJECTION,"bestname!=''", null, "bestdate DESC");
                if ((cursor != null) && (cursor.moveToFirst())) {
                	String last_name = 
                		cursor.getString(cursor.getColumnIndexOrThrow("bestname"));
                    TextView nameValue = (TextView) view.getRootView().findViewById(android.R.id.text1);
                    nameValue.setText(last_name);
                }
                if (cursor != null) cursor.close();
                break;
            }
            // A caller's message goes first on its own line: message M with mode text T gives M, a
            // newline, then T.
            if (message != null)
            {
            	str = message+"\n"+str;
            }
            // mDisableGameMessages suppresses the toast, but the buttons are re-enabled either
            // way.
            if (use_toast) {
            	if (!mDisableGameMessages) {
            		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
            	}
            	mResetButton.setClickable(true);
            	mPauseButton.setClickable(true);
            	mUndoButton.setClickable(true);
            	// The recursive call hides the status text and continue button and clears the
            	// pause.
            	if (auto_playing) {
            		setMode(PLAYING);
            	}
            } else {
	            // Status-text modes leave reset, pause and undo unclickable until the mode
	            // changes.
	            mStatusText.setText(str);
	        	mStatusText.setVisibility(VISIBLE);
            }
        }
        // Every call repaints, which also restarts onDraw's repaint loop in board modes.
        postInvalidate();
	}
	
    /**
     * These setters store the widgets that setMode and onDraw use; all of them must be set before
     * either one runs.
     */
    public void setStatusTextView(TextView textView) {
        mStatusText = textView;
    }
    public void setLevelTextView(TextView textView) {
        mLevelText = textView;
    }
    public void setMovesTextView(TextView textView) {
        mMovesText = textView;
    }
    public void setPushesTextView(TextView textView) {
        mPushesText = textView;
    }
    public void setCollectionTextView(TextView textView) {
        mCollectionText = textView;
    }
	public void setTitleTextView(TextView textView) {
		mTitleText = textView;
	}
	public void setTimeTextView(TextView textView) {
		mTimeText = textView;
	}
	public void setResetButton(Button reset_button) {
		mResetButton = reset_button;
	}
	public void setPauseButton(Button pause_button) {
		mPauseButton = pause_button;
	}
	public void setUndoButton(Button undo_button) {
		mUndoButton = undo_button;
	}
	public boolean getOnscreenButtons() {
		return mOnscreenButtons;
	}
	public void setOnscreenButtons(boolean onscreen_buttons) {
		/*
		 * Changing this value also needs to trigger a re-computation
		 * of the play area, since the on-screen buttons occupy
		 * more screen real estate.
		 */
		mOnscreenButtons = onscreen_buttons;
        // computeGridSize also drops the cached background, so the board is redrawn at the new
        // size.
        computeGridSize();
	}
	/**
	 * Changes only the name and its label; mCurrentLevel and mMaxLevel keep their values until
	 * getMaxLevel or initializePuzzle runs.
	 */
	public void setCollection(String newCollection) {
    	mCurrentCollection = newCollection;
    	mCollectionText.setText(mCurrentCollection);
	}	
	public String getCollection() {
		return mCurrentCollection;
	}
	public int getCurrentLevel() {
		return mCurrentLevel;
	}
	/**
	 * Sorting by level descending puts the highest level first, and it is read from index 2. An
	 * empty collection leaves mMaxLevel at its previous value.
	 */
	private void getMaxLevel(){
        String[] args = {mCurrentCollection};
		Cursor cursor = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI, PUZZLE_PROJECTION,
				"collection=?", args, "level DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mMaxLevel = cursor.getInt(2);
			}
			cursor.close();	
		}
	}
	
	/**
	 * Rewrites every stored puzzle that contains HASH, with one provider update per row, matched
	 * on level and collection.
	 */
	private void cleanupData()
	{
		// Strip the "HASH(...)" sequences out of the stored puzzle data.
		Cursor cursor = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI, PUZZLE_PROJECTION,
				"puzzle LIKE '%HASH%'", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int puzzle_index = cursor.getColumnIndex("puzzle");	
				int level_index = cursor.getColumnIndex("level");	
				int collection_index = cursor.getColumnIndex("collection");
				while (!cursor.isAfterLast()) {
		            ContentValues updateValues = new ContentValues();
					String puzzle = cursor.getString(puzzle_index);
					int level = cursor.getInt(level_index);
					String collection = cursor.getString(collection_index);
					// Removes each HASH group whose parentheses hold hex digits and the letter x;
					// for example "abcHASH(0x1F)" becomes "abc".
					String new_puzzle = puzzle.replaceAll("HASH\\([0-9a-fxA-F]+\\)","");
					new_puzzle = new_puzzle.replaceAll("\n$",""); // strip a trailing newline
					updateValues.put("puzzle", new_puzzle);
		            String[] args = {Integer.toString(level),collection};
		            mContent.update(SokobanPuzzle.Puzzle.CONTENT_URI, updateValues,"level=? AND collection=?", args);
					cursor.moveToNext();
				}
			}
			cursor.close();	
		}
	}
	/**
	 * Maps a collection row _id to its name. An unknown id leaves the collection and level
	 * unchanged, but getMaxLevel runs in either case.
	 */
	public void setCollection(int newCollectionID) {
		String[] args = {Integer.toString(newCollectionID)};
		Cursor cursor = mContent.query(SokobanPuzzle.Collection.CONTENT_URI,
				COLLECTION_PROJECTION, "_id=?",
				args, null);
		if ((cursor != null) && (cursor.moveToFirst())) {
			mCurrentCollection = cursor.getString(0);
	    	mCollectionText.setText(mCurrentCollection);
            mCurrentLevel = 1;
            savePreferences();
        }
		if (cursor != null) cursor.close();
		getMaxLevel();
	}
	     
	/**
	 * Maps a puzzle row _id to its level number (index 2), then loads that level from the current
	 * collection rather than from the row's own collection.
	 */
	public void setLevelId(int newLevelID) {
		String[] args = {Integer.toString(newLevelID)};
		Cursor cursor = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI,
				PUZZLE_PROJECTION, "_id=?",
				args, null);
		if ((cursor != null) && (cursor.moveToFirst())) {
            mCurrentLevel = cursor.getInt(2);
            savePreferences();
            initializePuzzle(mCurrentCollection, mCurrentLevel, true);
	    	mLevelText.setText(Integer.toString(mCurrentLevel));
		}
		if (cursor != null) cursor.close();
	}
	
	/**
	 * Stores and saves the level only; the board is loaded later, for example by JUMP_LEVEL.
	 */
	public void setLevel(int newLevel) {
        mCurrentLevel = newLevel;
        savePreferences();
    	mLevelText.setText(Integer.toString(mCurrentLevel));
	}	
	
    /**
     * A click goes to continueAction, the same path that Enter takes in onKeyDown.
     */
    public void setContinueButton(Button button) {
        mContinueButton = button;
        mContinueButton.
        setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                SokobanView.this.continueAction();
            }
        });
    }
    /**
     * Needed before initializeData, setMode or any query, since all database access goes through
     * it.
     */
    public void setContentResolver(ContentResolver content)
	{
		mContent = content;
	}
    public void setContext(Context context) {
    	mContext = context;
    }
	
    public boolean getShowDeadCells() {
    	return mShowDeadCells;
    }
    public void setShowDeadCells(boolean show_cells) {
    	mShowDeadCells = show_cells;
    }
    public boolean getAlertDeadCells() {
    	return mAlertDeadCells;
    }
    public boolean getShowDeadlocks() {
    	return mShowDeadlocks;
    }
    public void setShowDeadlocks(boolean show_deadlocks) {
    	mShowDeadlocks = show_deadlocks;
    }
    public void setAlertDeadCells(boolean alert_cells) {
    	mAlertDeadCells = alert_cells;
    }
    public boolean getAlertDeadlocks() {
    	return mAlertDeadlocks;
    }
    public void setAlertDeadlocks(boolean alert_deadlocks) {
    	mAlertDeadlocks = alert_deadlocks;
    }
    public boolean getSingleStepUndo() {
    	return mSingleStepUndo;
    }
    public void setSingleStepUndo(boolean single_step_undo) {
    	mSingleStepUndo = single_step_undo;
    }
    public boolean getAutoRotatePuzzle() {
    	return mAutoRotatePuzzle;
    }
    /**
     * Recomputes only when the value changes. Turning the option off does not turn a rotated board
     * back, because computeGridSize only ever rotates; the board returns to its stored layout on
     * the next initializePuzzle.
     */
    public void setAutoRotatePuzzle(boolean auto_rotate_puzzle) {
    	if (mAutoRotatePuzzle != auto_rotate_puzzle) {
    		mAutoRotatePuzzle = auto_rotate_puzzle;
    		computeGridSize();
    	}
    }
    public boolean getAutoSubmitBestScores() {
    	return mAutoSubmitBestScores;
    }
    public void setAutoSubmitBestScores(boolean auto_submit_best_scores) {
    	mAutoSubmitBestScores = auto_submit_best_scores;
    }
    public boolean getDisableGameMessages() {
    	return mDisableGameMessages;
    }
    public void setDisableGameMessages(boolean disable_game_messages) {
    	mDisableGameMessages = disable_game_messages;
    }
    public String getTouchScreenMode() {
    	return mTouchScreenMode;
    }
    /**
     * Takes effect on the next touch, where onTouchEvent compares the value as a string.
     */
    public void setTouchScreenMode(String touch_screen_mode) {
    	mTouchScreenMode = touch_screen_mode;
    }
    public boolean getAccelerometerEnabled() {
    	return mAccelerometerEnabled;
    }
    public void setAccelerometerEnabled(boolean accel_enabled) {
    	mAccelerometerEnabled = accel_enabled;
    }
	
	/**
	 * Parses an XML file from the import folder into the provider through PuzzleXMLHandler, then offers to
	 * delete the file. Any failure, including a missing file, becomes an IllegalArgumentException,
	 * and no dialog is shown.
	 */
	public void importPuzzle(String collectionFile) {
		try (FileInputStream in = new FileInputStream(new File(getImportDir(getContext()), collectionFile))) {
			// The handler writes the parsed collection through the same content resolver that the
			// game reads from.
			PuzzleXMLHandler handler = new PuzzleXMLHandler();
			handler.setContentResolver(mContent);
			Xml.parse(in, Xml.findEncodingByName(null) , handler);
			
			// Ask whether the imported file should be removed.
			final String importFile = collectionFile;
			new AlertDialog.Builder(getContext())
            .setTitle(R.string.confirm_yes_no_title)
            .setMessage(R.string.confirm_remove_file_message)
            .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// The name is resolved against the import folder again at click time.
            		File removeFile = new File(getImportDir(getContext()), importFile);
            		if (removeFile.delete()) {
            			Toast.makeText(getContext(), R.string.imported_file_removed, Toast.LENGTH_SHORT).show();
            		} else {
            			Toast.makeText(getContext(), R.string.imported_file_not_removed, Toast.LENGTH_SHORT).show();
            		}
                    }
                })
            .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
			
		}
		catch (Exception e) {
			// Only the localized message of the caught exception is carried into the new one; it
			// is not attached as the cause.
			throw new IllegalArgumentException("Problem importing XML: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Loads one level. It queries the row for the collection and level, copies the name, level and
	 * best results into fields, and builds mPlayingField from the puzzle text. A null cursor
	 * triggers one database rebuild and a retry with reinit false, so the recursion stops after
	 * one round. A query with no matching row keeps the previous board.
	 */
	private void initializePuzzle(String collection, int level, boolean reinit){
		Log.i("SokobanView-initializePuzzle","Initializing level " +
				Integer.toString(level) + " for collection " +
				collection);
        String[] args = {collection, Integer.toString(level)};
		Cursor cursor = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI,
				PUZZLE_PROJECTION, "collection=? AND level=?",
				args, null);
        // Reset before loading so computeGridSize decides afresh whether this board needs
        // rotating.
        mRotatedPuzzle = false;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mCurrentCollection = cursor.getString(0);
				mCurrentTitle = cursor.getString(1);
	            mCurrentLevel = cursor.getInt(2);
	            mBestPushes = cursor.getInt(9);
	            mBestMoves = cursor.getInt(10);
	            mBestTime = cursor.getInt(11);
				// An empty title hides the title line rather than showing it blank.
				if ("".equals(mCurrentTitle)) {
					mTitleText.setVisibility(INVISIBLE);
				} else {
					mTitleText.setText(mCurrentTitle);
					mTitleText.setVisibility(VISIBLE);
				}
	            mPlayingField.initializePuzzle(cursor.getString(3));
	            mPlayingField.update();
	            // Before layout the view size is 0; onDraw computes the grid later, while
	            // mCurrentGridSize is still 0.
	            if ((getWidth()>0)&&(getHeight()>0)) {
	            	computeGridSize();
	            }
			}
			cursor.close();
		} else {
			// If the query fails, reinitialize the database
			// from scratch and try once more.
			if (reinit) {
				// Copies the bundled database over the current file, which replaces any stored
				// results, then tries once more.
				initializeData(true);
				initializePuzzle(collection, level, false);
			}
		} 
		// Runs even when no row was found, so mMaxLevel follows the collection in use.
		getMaxLevel();
		postInvalidate();
	}
	/**
	 * Chooses the cell size and centring offsets for the current view, rotating the board first
	 * when auto-rotate calls for it. Example: a 480x320 view with buttons leaves 460x280. A 20x10
	 * board then fits sizes below 23 and below 28, so 22 is chosen, with offsets (460-440)/2 = 10
	 * and (280-220)/2 = 30.
	 */
	private void computeGridSize() {
		// 20 pixels of margin come off each dimension before fitting.
		int width = getWidth() - 20;
		int height = getHeight() - 20;
		if (mOnscreenButtons) {
			height -= 20;
		}
		
		// If auto rotate is turned on, rotate the puzzle to try
		// and make it fit on the screen. 
		if (mAutoRotatePuzzle) {
			// Here's some math reasoning for this equation. 
			//   1. If the puzzle is turned SQUARE then it's always easier
			//      to display unrotated if the screen isn't square. 
			//   2. The screen (or view) is WIDER than it is HIGH and the
			//      "rotated" puzzle is TALLER than it is wide.
			//   3. The screen (or view) is HIGHER than it is WIDER and the
			//      "rotated" puzzle is WIDER than it is high. 
			if(!mRotatedPuzzle &&
			   (((mPlayingField.getDimX() < mPlayingField.getDimY()) &&  (width > height)) ||
			    ((mPlayingField.getDimX() > mPlayingField.getDimY()) &&  (width < height)))) {
				// Rotation happens at most once per loaded level. Apart from the temporary
				// clearing in saveState and restoreState, only initializePuzzle clears
				// mRotatedPuzzle.
				mRotatedPuzzle = true;
				mPlayingField.rotatePuzzle();
			}
		}

		// Compute the size of the grid
		mDimX = mPlayingField.getDimX();
		// Read after any rotation, so they describe the board as it is drawn.
		mDimY = mPlayingField.getDimY();

		// Brute force way of finding the best fit.
    	for (int i=4;i<65;i++) {
    		// The comparison is strict, so a size that fills the space exactly is rejected; if not
    		// even 4 fits, mCurrentGridSize keeps its previous value.
    		if ((mDimX*i) < width &&
    		    (mDimY*i) < height)
    		{
    			mCurrentGridSize = i;
    		}
    	}
    	
		// Now do the position offset of the x and y positions
		mOffsetX = (width-(mDimX*mCurrentGridSize))/2;
		// Each offset is half the leftover space, which centres the board in the margin-reduced
		// area.
		mOffsetY = (height-(mDimY*mCurrentGridSize))/2;
		
		// Clear the background bitmap to force a redraw.
		mPlayingBitmap = null;
	}
	
	/**
	 * Paints only what does not change during play: wall shapes, floors and goals. A cell can get
	 * several layers, in the order wall, floor, goal, so goals are drawn over floor. Cell (i, j)
	 * covers i*g to (i+1)*g across and j*g to (j+1)*g down, where g is the grid size.
	 */
	private void DrawGameBackground() {
		
		// Creates a blank image the size of the playing field
		// where the background can be drawn to.
		mPlayingBitmap = Bitmap.createBitmap(mDimX*mCurrentGridSize, mDimY*mCurrentGridSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(mPlayingBitmap);		
		for (int i=0; i<mDimX; i++) {
			for (int j=0; j<mDimY; j++) {
				// A wall type that is not listed draws nothing for that cell.
				if (mPlayingField.getCell(i, j).isWall()) {
					   switch (mPlayingField.getCell(i,j).getWallType()) {
					   case SokobanBoard.WALL_NONE:
						   mWallNoneDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallNoneDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP:
						   mWallUpDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_DOWN:
						   mWallDownDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallDownDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_LEFT:
						   mWallLeftDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallLeftDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_RIGHT:
						   mWallRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_DOWN:
						   mWallUpDownDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpDownDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_LEFT_RIGHT:
						   mWallLeftRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallLeftRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_LEFT:
						   mWallUpLeftDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpLeftDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_RIGHT:
						   mWallUpRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_DOWN_LEFT:
						   mWallDownLeftDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallDownLeftDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_DOWN_RIGHT:
						   mWallDownRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallDownRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_DOWN_LEFT:
						   mWallUpDownLeftDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpDownLeftDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_DOWN_RIGHT:
						   mWallUpDownRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpDownRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_UP_LEFT_RIGHT:
						   mWallUpLeftRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallUpLeftRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_DOWN_LEFT_RIGHT:
						   mWallDownLeftRightDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallDownLeftRightDisplay.draw(canvas);
						   break;
					   case SokobanBoard.WALL_ALL:
						   mWallAllDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						   mWallAllDisplay.draw(canvas);
						   break;
					   }
				}
				// Dead floor appears only if mShowDeadCells was set when the bitmap was built; the
				// cache is rebuilt only after computeGridSize clears it.
				if (mPlayingField.getCell(i, j).isFloor()) {
					if (mShowDeadCells && mPlayingField.getCell(i, j).isDeadCell()) {
						mDeadFloorDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						mDeadFloorDisplay.draw(canvas);
					} else {
						mFloorDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
						mFloorDisplay.draw(canvas);
					}
				}
				if (mPlayingField.getCell(i, j).isGoal()) {
					mGoalDisplay.setBounds(mCurrentGridSize * i, mCurrentGridSize * j, (i + 1) * mCurrentGridSize, (j + 1) * mCurrentGridSize);
					mGoalDisplay.draw(canvas);
				}
			}
		}
		
		// Wrapped once per rebuild; onDraw positions it with setBounds.
		mPlayingDrawable = new BitmapDrawable(mPlayingBitmap);
	
	}
	
	/**
	 * Each frame first advances any animation by one step. In the listed board modes it then draws
	 * the board and posts another invalidate, so drawing repeats for as long as a board mode
	 * lasts. In the other modes nothing is drawn and the loop stops.
	 */
	@Override 
	public void onDraw(Canvas canvas) {
		Rect cur_size = new Rect();
		getDrawingRect(cur_size);
		int cur_width = cur_size.width();
		int cur_height = cur_size.height();
		
		// A touch walk or long push plays here, one step per frame. Each step goes through
		// makeMove with pushStack true, so it lands on mMoveStack and clears mRedoStack.
		if (mMode == MOVE_ANIMATION) {
	       	if (mAnimationStack.empty()) {
	       		if (!mMoveStack.empty()) {
	       			// Marking the last step as a player move closes the animated run as one undo
	       			// unit.
	       			mMoveStack.lastElement().setPlayerMove(true);
	       		}
         		setMode(PLAYING);
       			checkEndOfLevel();
	       	} else {
	       		// Taken from the bottom, so steps play in the order they were queued.
	       		GameMove nextMove = mAnimationStack.firstElement();
	       		mAnimationStack.removeElementAt(0);
		       	// mPlayingField.update runs only after the final step.
		       	makeMove(nextMove, true, (mAnimationStack.size()==0));
        		checkEndOfLevel();
	       		try {
	                // Sleeps 10 ms on the UI thread between steps to pace the animation.
	                Thread.sleep(SLEEP_PERIOD);
		        } 
	            catch (InterruptedException ie) {
	                // If this is interrupted, try to keep going
	            	System.out.println(ie.getMessage());
	            }
        	}
       	}
        // Undoes one move per frame while the top move is not a player move. Once it reaches a
        // player move or an empty stack, the mode stays UNDO_ANIMATION until onKeyDown or
        // onTouchEvent switches to PLAYING on the next input.
        if (mMode == UNDO_ANIMATION) {
 	       	if (!mMoveStack.isEmpty() &&
 	       		!mMoveStack.lastElement().isPlayerMove()) {
 	       		GameMove nextMove = mMoveStack.pop();
 	       		mRedoStack.push(nextMove);
 	 			undoMove(nextMove);
         	}
 	    } else if (mMode == REDO_ANIMATION) {
 	       	// Redoes one move per frame and returns to PLAYING as soon as the replayed move is a
 	       	// player move.
 	       	if (!mRedoStack.isEmpty()) {
 	       		GameMove lastMove = mRedoStack.pop();
		       	makeMove(lastMove,false,false);
	       		mMoveStack.push(lastMove);
 	       		
 	       		if (lastMove.isPlayerMove()) {
 	       			setMode(PLAYING);
 	       		}
 	       	}
 	    }
        // Modes in which the board stays visible. The others, such as GAME_PAUSED, NEW_GAME and
        // GAME_RESTORED, draw nothing and end the repaint loop.
        if (mMode == PLAYING ||
			mMode == NEW_LEVEL ||
			mMode == RESET_LEVEL ||
			mMode == NEXT_LEVEL ||
			mMode == PREV_LEVEL ||
			mMode == UNDO_MOVE ||
			mMode == REDO_MOVE ||
			mMode == NOUNDO_MOVE ||
			mMode == NOREDO_MOVE ||
			mMode == MOVE_ANIMATION ||
			mMode == JUMP_LEVEL ||
	        mMode == UNDO_ANIMATION ||
	        mMode == REDO_ANIMATION ||
			mMode == NEW_HIGH_SCORE ) {
        	
        	// Covers the first draw after layout, when initializePuzzle ran before the view had a
        	// size.
        	if (mCurrentGridSize == 0) {
        		computeGridSize();
        	}
        	
	     	if (mPlayingBitmap == null) {
	     		DrawGameBackground();
	     	}

       		if (mMode == PLAYING) {
	     		mStatusText.setVisibility(INVISIBLE);
        		mContinueButton.setVisibility(INVISIBLE);
	     	}
    		       		
     		// The background is one bitmap at the centring offsets; only the moving pieces are
     		// drawn per cell below.
     		mPlayingDrawable.setBounds(mOffsetX, mOffsetY, mDimX * mCurrentGridSize + mOffsetX, mDimY * mCurrentGridSize + mOffsetY);
     		mPlayingDrawable.draw(canvas);
        	
			for (int i=0; i<mDimX; i++) {
				for (int j=0; j<mDimY; j++) {
					// For the man, a goal underneath takes precedence over a dead cell.
					if (mPlayingField.getCell(i, j).isMan()) {
						if( mPlayingField.getCell(i, j).isGoal()) {
							mManGoalDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mManGoalDisplay.draw(canvas);
						} else if (mShowDeadCells && mPlayingField.getCell(i, j).isDeadCell()) {
							mDeadManDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mDeadManDisplay.draw(canvas);
						} else {
							mManDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mManDisplay.draw(canvas);
						}
					} 
					// For an object the order is goal, then dead cell (with a frozen variant),
					// then frozen, then plain.
					if (mPlayingField.getCell(i, j).isObject()) {	
						if( mPlayingField.getCell(i, j).isGoal()) {
							mObjectGoalDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mObjectGoalDisplay.draw(canvas);
						} else if (mShowDeadCells && mPlayingField.getCell(i, j).isDeadCell()) {
							if (mShowDeadlocks && mPlayingField.getCell(i, j).isFrozen()) {
								mDeadDeadlockObjectDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
								mDeadDeadlockObjectDisplay.draw(canvas);
							} else {
								mDeadObjectDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
								mDeadObjectDisplay.draw(canvas);
							}
						} else if (mShowDeadlocks && mPlayingField.getCell(i, j).isFrozen()) {
							mDeadlockObjectDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mDeadlockObjectDisplay.draw(canvas);
						} else {
							mObjectDisplay.setBounds(mCurrentGridSize * i + mOffsetX, mCurrentGridSize * j + mOffsetY, (i + 1) * mCurrentGridSize + mOffsetX, (j + 1) * mCurrentGridSize + mOffsetY);
							mObjectDisplay.draw(canvas);
						}
					}
				}
       		} 
			
			// The highlight is drawn only over floor cells, with the brighter image on goals.
			if ((mHighlightX > -1)&&(mHighlightY > -1) && mPlayingField.getCell(mHighlightX, mHighlightY).isFloor()) {
				if (mPlayingField.getCell(mHighlightX, mHighlightY).isGoal()) {
					mTargetHiDisplay.setBounds(mHighlightX*mCurrentGridSize + mOffsetX, mHighlightY*mCurrentGridSize + mOffsetY, 
							(mHighlightX+1)*mCurrentGridSize + mOffsetX, (mHighlightY+1)*mCurrentGridSize + mOffsetY);
					mTargetHiDisplay.draw(canvas);
				} else {
					mTargetLoDisplay.setBounds(mHighlightX*mCurrentGridSize + mOffsetX, mHighlightY*mCurrentGridSize + mOffsetY, 
							(mHighlightX+1)*mCurrentGridSize + mOffsetX, (mHighlightY+1)*mCurrentGridSize + mOffsetY);
					mTargetLoDisplay.draw(canvas);
				}
			}
			
			mLevelText.setText(Integer.toString(mCurrentLevel));
			mMovesText.setText(Integer.toString(mCurrentMoves));
			mPushesText.setText(Integer.toString(mCurrentPushes));

        	// Formats the time as minutes and two-digit seconds; for example, 125 seconds gives
        	// 2:05.
        	int game_minutes = mCurrentSeconds/60;
        	int game_seconds = (mCurrentSeconds%60);
        	if (game_seconds < 10) {
        		mTimeText.setText(Integer.toString(game_minutes)+":0"+Integer.toString(game_seconds));
        	} else {
        		mTimeText.setText(Integer.toString(game_minutes)+":"+Integer.toString(game_seconds));
        	}
            // Posting again keeps frames coming, which drives the animation and the clock display.
            postInvalidate();
        }
    }
	
	
	/**
	 * Restarts the current level. With playing set, it also zeroes the clock and enters PLAYING
	 * first. Moves and pushes always reset, and clearStacks drops the undo and redo history.
	 * ReplayMoveStack passes false for both, so the board reloads but mMoveStack is kept.
	 */
	public void doStart(boolean playing, boolean clearStacks){

        if (playing) {
        	mCurrentSeconds = 0;
        	mCurrentMS = 0;
            mLastMS = System.currentTimeMillis();
            setMode(PLAYING);
        }
        mCurrentMoves = 0;
        mCurrentPushes = 0;
        if (clearStacks) {
        	mMoveStack.clear();
            mRedoStack.clear();
        }

        // Reloads from the provider so that a replay starts from the stored layout.
        initializePuzzle(mCurrentCollection, mCurrentLevel, true);
        mPlayingField.update();
        postInvalidate();
	}

	/**
	 * Detects a finished level. The loops stop at the first object that is not on a goal, so a
	 * board with no objects also counts as finished.
	 */
	private void checkEndOfLevel() {
		
        boolean objectsOnGoal = true;
        for (int i = 0; i < mDimX && objectsOnGoal; i++) {
        	for (int j = 0; j < mDimY && objectsOnGoal; j++) {
        		if (mPlayingField.getCell(i, j).isObject() &&
        			!mPlayingField.getCell(i, j).isGoal()) 
        		{
        			objectsOnGoal = false;
        		} 
        	}
        }
        if (objectsOnGoal) {
	    	
    		// Dates are stored as milliseconds since the epoch.
    		long now = System.currentTimeMillis();
		    ContentValues updateValues = new ContentValues();

    		boolean new_record = false;
    				
    		// A record is either a first finish (mBestPushes of 0) or a better result, compared by
    		// moves, then pushes, then seconds. Example: with a best of 120 moves and 30 pushes,
    		// finishing in 120 moves with 28 pushes is a record, while 121 moves is not.
    		if (mBestPushes == 0) {
    			new_record = true;
    		} else if (mCurrentMoves < mBestMoves) {
    			new_record = true;
    		} else if ((mCurrentMoves == mBestMoves)&&(mCurrentPushes < mBestPushes)) {
    			new_record = true;
    		} else if ((mCurrentMoves == mBestMoves)&&
    				   (mCurrentPushes == mBestPushes)&&
    				   (mCurrentSeconds < mBestTime)) {
    			new_record = true;
    		}
    		
    		if (new_record) {
    			updateValues.put("bestdate", now);
    			
    			updateValues.put("bestpushes", mCurrentPushes);
                updateValues.put("bestmoves", mCurrentMoves);
    			updateValues.put("besttime", mCurrentSeconds);

	            // Uppercase marks a push and lowercase a step. A step left, a push up and a step
	            // right give lUr. The letters come from getRawMove, so on a rotated board they
	            // follow the stored puzzle's directions.
	            String lurd="";
	    		for (int i=0;i<mMoveStack.size();i++) {
	    			switch(mMoveStack.elementAt(i).getRawMove()) {
		    		case MOVE_UP: 		lurd = lurd + (mMoveStack.elementAt(i).isPush() ? 'U' : 'u'); break;
		    		case MOVE_LEFT: 	lurd = lurd + (mMoveStack.elementAt(i).isPush() ? 'L' : 'l'); break;
		    		case MOVE_DOWN: 	lurd = lurd + (mMoveStack.elementAt(i).isPush() ? 'D' : 'd'); break;
		    		case MOVE_RIGHT: 	lurd = lurd + (mMoveStack.elementAt(i).isPush() ? 'R' : 'r'); break;
	    			}	    			
	    		}
    			updateValues.put("bestsolution", lurd);
    		}
    		
			// The last-result columns are written on every finish, record or not.
			updateValues.put("lastdate", now);
			
			updateValues.put("lastpushes", mCurrentPushes);
            updateValues.put("lastmoves", mCurrentMoves);
			updateValues.put("lasttime", mCurrentSeconds);

            String[] args = {Integer.toString(mCurrentLevel),mCurrentCollection};
			// Both the record columns and the last-result columns go to the level's row in one
			// update.
			mContent.update(SokobanPuzzle.Puzzle.CONTENT_URI, updateValues,"level=? AND collection=?", args);
	           
			// Pause the current level here. We'll turn it back on in one of
    		// the next level, retry level, new collection dialog boxes.
	        
	       	mGamePaused = true;
	           
	       	// The clock is already paused. NEW_HIGH_SCORE asks for a name first; NEW_LEVEL shows
	       	// the continue button.
	       	setMode((new_record ? NEW_HIGH_SCORE : NEW_LEVEL));
        }
	}
	
	/**
	 * AlertDialog.show returns at once, and the callers show this alert before their makeMove, so
	 * the move goes ahead. Choosing Undo later takes back the last recorded move.
	 */
	private void showDeadCellsAlert() {

		new AlertDialog.Builder(getContext())
        .setTitle(R.string.alert_title)
        .setMessage(R.string.alert_dead_cells_message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.undo_button_text, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
    			setMode(UNDO_MOVE);
            }
        })
        .setNegativeButton(R.string.return_button_text, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
       
	} 
	/**
	 * The key, trackball and single-push callers show this after makeMove, once mPlayingField
	 * reports a frozen state; Undo then takes back the last move.
	 */
	private void showDeadlocksAlert() {

		new AlertDialog.Builder(getContext())
        .setTitle(R.string.alert_title)
        .setMessage(R.string.alert_deadlocks_message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.undo_button_text, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
    			setMode(UNDO_MOVE);
            }
        })
        .setNegativeButton(R.string.return_button_text, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
       
	} 
	/**
	 * Runs on the continue button or the Enter key. Start-type modes restart play with cleared
	 * history and advance first only from NEW_LEVEL, so a finish recorded as NEW_HIGH_SCORE
	 * restarts the same level. Level-change modes restart, GAME_PAUSED just resumes, and message
	 * modes return to PLAYING.
	 */
	private void continueAction() {
		if ((mMode == NEW_GAME)||
			(mMode == NEW_LEVEL)||
			(mMode == NEW_COLLECTION)||
			(mMode == COLLECTION_IMPORTED)||
			(mMode == GAME_RESTORED)||
			(mMode == NEW_HIGH_SCORE)) {
			
			// At the last level, continue replays that level.
			if ((mMode == NEW_LEVEL)&&(mCurrentLevel<mMaxLevel)) {
	            mCurrentLevel++;
	            savePreferences();
	        }
	       	
	        // Restart the game.
            doStart(true, true);

		} else if (mMode == NEXT_LEVEL ||
		           mMode == PREV_LEVEL ||
		           mMode == JUMP_LEVEL) {
			
 			// Level-change modes have already loaded the new level; continue restarts it with a
 			// fresh clock.
 			doStart(true, true);

		} else if (mMode == GAME_PAUSED) {
			
	       	// Resumes without reloading, keeping moves and history.
	       	setMode(PLAYING);
	       	
		} else if ((mMode == UNDO_MOVE) ||
			   	   (mMode == RESET_LEVEL)||
			       (mMode == NOUNDO_MOVE)||
			       (mMode == REDO_MOVE) ||
				   (mMode == NOREDO_MOVE) ||
				   (mMode == SETTINGS_SAVED)) {
			
		   	setMode(PLAYING);
		   	postInvalidate();

        } 
	}
	
	
    /**
     * Handles a key in three steps: leave a message mode if this key allows it, act on the key in
     * PLAYING, then resume from pause. The first step can switch to PLAYING, so one press can both
     * dismiss a message and move; D-pad up in PREV_LEVEL restarts the level and then steps up.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean handled = false;
    	if (mMode == NEW_GAME ||
    		mMode == NEW_LEVEL ||
    		mMode == NEW_COLLECTION ||
    		mMode == COLLECTION_IMPORTED ||
   			mMode == GAME_RESTORED ||
			mMode == NEW_HIGH_SCORE) {
	    		if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER ||
	    			keyCode==KeyEvent.KEYCODE_ENTER) {
	    			continueAction();
	    			handled = true;
	    		}
        } else if ((mMode == NEXT_LEVEL)||
                   (mMode == PREV_LEVEL)||
   		           (mMode == JUMP_LEVEL)) {
    		// Any key restarts here, and since that enters PLAYING, the key is then handled as a
    		// game key too.
    		doStart(true, true);
        } else if ((mMode == UNDO_MOVE)||
        		   (mMode == RESET_LEVEL)||
        		   (mMode == NOUNDO_MOVE)||
        		   (mMode == REDO_MOVE)||
			   	   (mMode == NOREDO_MOVE)||
			   	   (mMode == SETTINGS_SAVED)) {
    		// Any key dismisses these messages and is then handled as a game key.
    		setMode(PLAYING);
        } else if (mMode == UNDO_ANIMATION) {
        	// Leaves the undo animation only once the unit has finished, so a key pressed during
        	// it does not cut it short.
        	if ((mMoveStack.isEmpty()) || (mMoveStack.lastElement().isPlayerMove())) {
        		setMode(PLAYING);
        	}
        } else if (mMode == REDO_ANIMATION) {
        	if ((mRedoStack.isEmpty()) || (mRedoStack.lastElement().isPlayerMove())) {
        		setMode(PLAYING);
        	}
        }
        if (mMode == PLAYING) {

       		mStatusText.setVisibility(INVISIBLE);

       		// The man's position as reported by the board, in cells.
       		int currentX = mPlayingField.getX();
       		int currentY = mPlayingField.getY();

        	switch (keyCode) {
    		// U and D go through setMode so that undo and redo get the same animation and toasts
    		// as the buttons.
    		case KeyEvent.KEYCODE_U:
	            if (!mMoveStack.empty()) {
	            	setMode(UNDO_MOVE);
	       		} else {
                    setMode(NOUNDO_MOVE);
	       		}
	            handled = true;
	       		break;
    		case KeyEvent.KEYCODE_D:
	            if (!mRedoStack.empty()) {
	            	setMode(REDO_MOVE);
	       		} else {
                    setMode(NOREDO_MOVE);
	       		}
	            handled = true;
	       		break;
    		case KeyEvent.KEYCODE_DPAD_UP:
            	// A clear cell takes a step. An object moves only if the cell past it is clear;
            	// otherwise the key is used with no move. Moves made by keys are player moves, so
            	// each is its own undo unit.
            	if (mPlayingField.getCell(currentX, currentY-1).isClear()) {
		   			makeMove(new GameMove(MOVE_UP, false,true),true,true);
        			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX, currentY-1).isObject()) {
		   			if (mPlayingField.getCell(currentX, currentY-2).isClear()) {
		   				// The dead-cell alert tests the cell the object would land on, before the
		   				// push.
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY-2).isDeadCell()) showDeadCellsAlert();
    		   			makeMove(new GameMove(MOVE_UP, true,true), true,true);
		   				// Freezing is checked after the push, on the new board.
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
        				postInvalidate();
    		   		} 
	       		}
	            handled = true;
		   		break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
            	if (mPlayingField.getCell(currentX, currentY+1).isClear()) {
		   			makeMove(new GameMove(MOVE_DOWN, false, true),true,true);
        			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX, currentY+1).isObject()) {
		   			if (mPlayingField.getCell(currentX, currentY+2).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY+2).isDeadCell()) showDeadCellsAlert();
    		   			makeMove(new GameMove(MOVE_DOWN, true, true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
        				postInvalidate();
    		   		}
	       		}
		   		handled = true;
		   		break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
            	if (mPlayingField.getCell(currentX-1, currentY).isClear()) {
		   			makeMove(new GameMove(MOVE_LEFT, false, true),true,true);
        			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX-1, currentY).isObject()) {
		   			if (mPlayingField.getCell(currentX-2, currentY).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX-2, currentY).isDeadCell()) showDeadCellsAlert();
    		   			makeMove(new GameMove(MOVE_LEFT, true, true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
        				postInvalidate();
    		   		}
	       		}
	       		handled = true;
		   		break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
            	if (mPlayingField.getCell(currentX+1, currentY).isClear()) {
		   			makeMove(new GameMove(MOVE_RIGHT, false, true),true,true);
        			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX+1, currentY).isObject()) {
		   			if (mPlayingField.getCell(currentX+2, currentY).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX+2, currentY).isDeadCell()) showDeadCellsAlert();
    		   			makeMove(new GameMove(MOVE_RIGHT, true, true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
        				postInvalidate();
    		   		}
	       		}
	       		handled = true;
		   		break;
            case KeyEvent.KEYCODE_R:
               	setMode(RESET_LEVEL);
                handled = true;
	       		break;
            case KeyEvent.KEYCODE_P:
            	setMode(PREV_LEVEL);
                handled = true;
	       		break;
            case KeyEvent.KEYCODE_N:
            	setMode(NEXT_LEVEL);
                handled = true;
	       		break;
            // Pausing stops the clock; Enter or the continue button resumes.
            case KeyEvent.KEYCODE_SPACE:
            	mGamePaused = true;
        		setMode(GAME_PAUSED);
                handled = true;
	       		break;
        	}
	       	// Runs after any handled key, not only after moves.
	       	if (handled) {
	       		checkEndOfLevel();
	        }	       		
        }
        // Checked after the switch so that Enter resumes play; SPACE itself is not a resume key
        // here.
        if (mMode == GAME_PAUSED) {
     	   if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER ||
     		   keyCode==KeyEvent.KEYCODE_ENTER) {
     		  continueAction();
     		  handled = true;
 	       } 
        }
        		
		return handled;

    }
    
    /**
     * Acts only in PLAYING and moves one cell per event, along the first axis whose value reaches
     * 1 or -1, with x checked before y. Smaller motions are ignored and return false.
     */
    @Override 
	public boolean onTrackballEvent(MotionEvent evt) {
    	
    	boolean handled = false;
    	
    	if (mMode == PLAYING) {
   		
    		int currentX = mPlayingField.getX();
       		int currentY = mPlayingField.getY();
       		
    		if (evt.getX() <= -1) {
    			if (mPlayingField.getCell(currentX-1, currentY).isClear()) {
		   			makeMove(new GameMove(MOVE_LEFT,false,true),true,true);
		   			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX-1, currentY).isObject()) {
		   			if (mPlayingField.getCell(currentX-2, currentY).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX-2, currentY).isDeadCell()) showDeadCellsAlert();
		   				makeMove(new GameMove(MOVE_LEFT, true,true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
		   				postInvalidate();
		   			}
		   		}
        		handled = true;
    		} else if (evt.getX() >= 1) {
        		if (mPlayingField.getCell(currentX+1, currentY).isClear()) {
		   			makeMove(new GameMove(MOVE_RIGHT, false,true),true,true);
		   			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX+1, currentY).isObject()) {
		   			if (mPlayingField.getCell(currentX+2, currentY).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX+2, currentY).isDeadCell()) showDeadCellsAlert();
		   				makeMove(new GameMove(MOVE_RIGHT, true,true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
		   				postInvalidate();
		   			}
		   		}
        		handled = true;
    		} else if (evt.getY() <= -1) {
    			if (mPlayingField.getCell(currentX, currentY-1).isClear()) {
		   			makeMove(new GameMove(MOVE_UP, false,true),true,true);
		   			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX, currentY-1).isObject()) {
		   			if (mPlayingField.getCell(currentX, currentY-2).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY-2).isDeadCell()) showDeadCellsAlert();
		   				makeMove(new GameMove(MOVE_UP, true,true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
		   				postInvalidate();
		   			}
		   		}
        		handled = true;
    		} else if (evt.getY() >= 1) {
       			if (mPlayingField.getCell(currentX, currentY+1).isClear()) {
		   			makeMove(new GameMove(MOVE_DOWN, false,true),true,true);
		   			postInvalidate();
		   		} else if (mPlayingField.getCell(currentX, currentY+1).isObject()) {
		   			if (mPlayingField.getCell(currentX, currentY+2).isClear()) {
		   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY+2).isDeadCell()) showDeadCellsAlert();
		   				makeMove(new GameMove(MOVE_DOWN, true,true),true,true);
		   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
		   				postInvalidate();
		   			}
		   		}
       			handled = true;
    		}
    		if (handled) checkEndOfLevel();
       	}
    	return handled;
    }
    
    /**
     * Turns a touch into a move. The touch point is mapped to a cell; a clear cell then triggers a
     * long push or a walk, and an object next to the man is pushed one cell. Returns false for
     * touches outside the grid.
     */
    private boolean standardTouchMove(MotionEvent evt) {
    	
    	boolean handled = false;
    	
    	int currentX = mPlayingField.getX();
   		int currentY = mPlayingField.getY();
   		
		mStatusText.setVisibility(INVISIBLE);

        // Determine where the user wants to go
       	int curX = (int)evt.getX();
       	int curY = (int)evt.getY();
       	// Integer division truncates toward zero. With offset 10 and grid 22, a touch at x 100
       	// maps to column 4, and one at x 5 also maps to column 0 rather than -1.
       	int curI = (curX-mOffsetX)/mCurrentGridSize;
       	int curJ = (curY-mOffsetY)/mCurrentGridSize;

       	// Check to make sure that the touch event is actually on
       	// the grid, not on the border of the application.
       	if ((curI < mPlayingField.getDimX())&&(curI >= 0)&&
       		(curJ < mPlayingField.getDimY())&&(curJ >= 0)) {
       	
	       	if (mPlayingField.getCell(curI, curJ).isClear()) {

       			// If the user touched a location that's empty we
       			// need to check how the placed the touch. If they
       			// placed the touch on the same line as the man and
       			// in a position where there's an object between the
       			// man and the selection, then we do a "long" push.
       			boolean long_push = false;
       			
       			// Long push downward: the touched cell is below the man in his column, and the
       			// next cell holds an object. Example: man at row 2, object at 3, touch at row 6.
       			// Rows 4 and 5 are checked for walls or objects, then three pushes are queued,
       			// leaving the object at 6 and the man at 5.
       			if (curI == currentX && curJ > currentY && mPlayingField.getCell(currentX,currentY+1).isObject()) {
   					boolean block_found = false;
  	       			for (int j=currentY+2;j<curJ;j++)
   	       			{
   	       				if (mPlayingField.getCell(currentX,j).isWall() || mPlayingField.getCell(currentX,j).isObject()) {
   	       					block_found = true;
   	       				}
   	       			}
   	       			if (!block_found) {
   	       				if (mAlertDeadCells && mPlayingField.getCell(currentX, curJ).isDeadCell()) showDeadCellsAlert();
   	  	       			// Any queue left from an earlier touch is discarded before the new steps
   	  	       			// are added.
   	  	       			mAnimationStack.clear();
   	  	       			// Steps carry a false player flag; onDraw marks the last one once the
   	  	       			// queue empties.
   	  	       			for (int j=curJ-1;j>currentY;j--) {
   	  	       				mAnimationStack.push(new GameMove(MOVE_DOWN,true,false));
	  	       			}
   	  	       			// Checked before any queued push has run, so it sees the board as it is
   	  	       			// now.
   	  	       			if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
   	       				long_push = true;
   	       				postInvalidate();
   	       			}
       				
       			} else if (curI == currentX && curJ < currentY && mPlayingField.getCell(currentX,currentY-1).isObject()) {
       				// Upward version of the long push, scanning the rows between the object and
       				// the touched cell.
       				boolean block_found = false;
  	       			for (int j=currentY-2;j>curJ;j--)
  	       			{
  	       				if (mPlayingField.getCell(currentX,j).isWall() || mPlayingField.getCell(currentX,j).isObject()) {
  	       					block_found = true;
  	       				}
  	       			}
  	       			if (!block_found) {
       					if (mAlertDeadCells && mPlayingField.getCell(currentX, curJ).isDeadCell()) showDeadCellsAlert();
  	  	       			mAnimationStack.clear();
  	  	       			for (int j=curJ+1;j<currentY;j++) {
  	  	       				mAnimationStack.push(new GameMove(MOVE_UP,true,false));
   	  	       			}
  	  	       			if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
  	       				long_push = true;
  	       				postInvalidate();
  	       			}

       			} else if (curJ == currentY && curI > currentX && mPlayingField.getCell(currentX+1,currentY).isObject()) {
       				// Rightward version, scanning the columns between the object and the touched
       				// cell.
       				boolean block_found = false;
  	       			for (int i=currentX+2;i<curI;i++)
  	       			{
  	       				if (mPlayingField.getCell(i,currentY).isWall() || mPlayingField.getCell(i,currentY).isObject()) {
  	       					block_found = true;
  	       				}
  	       			}
  	       			if (!block_found) {
                		if (mAlertDeadCells && mPlayingField.getCell(curI, currentY).isDeadCell()) showDeadCellsAlert();
  	  	       			mAnimationStack.clear();
  	  	       			for (int i=curI-1;i>currentX;i--) {
  	  	       				mAnimationStack.push(new GameMove(MOVE_RIGHT,true,false));
	  	       			}
  	  	       			if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
  	       				long_push = true;
  	       				postInvalidate();
  	       			}
       				
       			} else if (curJ == currentY && curI < currentX && mPlayingField.getCell(currentX-1,currentY).isObject()) {
       				// Leftward version, scanning the columns between the object and the touched
       				// cell.
       				boolean block_found = false;
  	       			for (int i=currentX-2;i>curI;i--)
  	       			{
  	       				if (mPlayingField.getCell(i,currentY).isWall() || mPlayingField.getCell(i,currentY).isObject()) {
  	       					block_found = true;
  	       				}
  	       			}
  	       			if (!block_found) {
                		if (mAlertDeadCells && mPlayingField.getCell(curI, currentY).isDeadCell()) showDeadCellsAlert();
  	  	       			mAnimationStack.clear();
  	  	       			for (int i=curI+1;i<currentX;i++) {
  	  	       				mAnimationStack.push(new GameMove(MOVE_LEFT,true,false));
  	  	       			}
  	  	       			if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
  	       				long_push = true;
  	       				postInvalidate();
  	       			}
       			}
          		
          		if (long_push) {
           			setMode(MOVE_ANIMATION);
       			} else if (mPlayingField.getCell(curI,curJ).getReachableValue() > 0) {
	           		// The user selected a square that the man can go to without pushing
	           		// anything. Queue the steps of the path toward it for animation.
	           		if (mPlayingField.findPlayerPath(curI, curJ)) {
		           		// The path is read back from reachable values. Starting at the man, each
		           		// step goes to the neighbour holding the next number, from 2 up to the
		           		// touched cell's value, checking right, left, down, then up. A touched
		           		// cell with value 4 gives three steps.
		           		mAnimationStack.clear();
	           			int pathX = currentX;
	           			int pathY = currentY;
	           			for (int step = 2; step <= mPlayingField.getCell(curI,curJ).getReachableValue(); step++) {
	           				if (mPlayingField.getCell(pathX+1,pathY).getReachableValue() == step) {
	           					mAnimationStack.push(new GameMove(MOVE_RIGHT,false,false));
	           					pathX++;
	           				} else if (mPlayingField.getCell(pathX-1,pathY).getReachableValue() == step) {
	           					mAnimationStack.push(new GameMove(MOVE_LEFT,false,false));
	           					pathX--;
	           				} else if (mPlayingField.getCell(pathX,pathY+1).getReachableValue() == step) {
	           					mAnimationStack.push(new GameMove(MOVE_DOWN,false,false));
	           					pathY++;
	           				} else if (mPlayingField.getCell(pathX,pathY-1).getReachableValue() == step) {
	           					mAnimationStack.push(new GameMove(MOVE_UP,false,false));
	           					pathY--;
	           				}
	           			}
	           			setMode(MOVE_ANIMATION);
	           			handled = true;
	           		}
           			postInvalidate();
	       		}
          		
	       	} else if (mPlayingField.getCell(curI,curJ).isObject()) {
				
	       		// If a user touches on an object that's next to the man 
				// (in a rook's move) then push the object (only if it
				// can be pushed one space)
				if (curI == currentX-1 && curJ == currentY) {
					// The bounds checks keep the cell past the object inside the board before it
					// is read.
					if (curI > 0) {
						if (mPlayingField.getCell(curI-1, curJ).isClear()) {
							if (mAlertDeadCells && mPlayingField.getCell(curI-1, curJ).isDeadCell()) showDeadCellsAlert();
							makeMove(new GameMove(MOVE_LEFT, true, true),true,true);
							if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
							handled = true;
							postInvalidate();
						}
					}
		       	} else if (curI == currentX+1 && curJ == currentY) {
		       		if (curI < mDimX-1) {
						if (mPlayingField.getCell(curI+1, curJ).isClear()) {
							if (mAlertDeadCells && mPlayingField.getCell(curI+1, curJ).isDeadCell()) showDeadCellsAlert();
							makeMove(new GameMove(MOVE_RIGHT, true, true),true,true);
							if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
							handled = true;
							postInvalidate();
						}
					}
		       	} else if (curI == currentX && curJ == currentY-1) {
		       		if (curJ > 0) {
						if (mPlayingField.getCell(curI, curJ-1).isClear()) {
							if (mAlertDeadCells && mPlayingField.getCell(curI, curJ-1).isDeadCell()) showDeadCellsAlert();
							makeMove(new GameMove(MOVE_UP, true, true),true,true);
							if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
							handled = true;
							postInvalidate();
						}
					}
		       	} else if (curI == currentX && curJ == currentY+1) {
		       		if (curJ < mDimY-1) {
						if (mPlayingField.getCell(curI, curJ+1).isClear()) {
							if (mAlertDeadCells && mPlayingField.getCell(curI, curJ+1).isDeadCell()) showDeadCellsAlert();
							makeMove(new GameMove(MOVE_DOWN, true, true),true,true);
							if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
							handled = true;	       	
							postInvalidate();
						}
					}
		       	} 
	       		// Single pushes are checked here; animated moves are checked by onDraw as they
	       		// play.
	       		if (handled) {
	        		checkEndOfLevel();
	       		}
	       	}
       	} else {
       		handled = false;
       	}
       	return handled;

    }
    /**
     * Acts on the finger going down; later events of the same touch are ignored.
     */
    private boolean standardMoveOnTouch(MotionEvent evt) {

    	boolean handled = false;
    	
        // Move as soon as the screen is touched
       	if (evt.getAction() == MotionEvent.ACTION_DOWN) {
       		handled = standardTouchMove(evt);
       	}
       	return handled;
    }
    
    /**
     * The first tap marks a cell, and a second tap on the same cell clears the mark and makes the
     * move. A tap on another cell only moves the mark.
     */
    private boolean standardMoveOnDoubleTouch(MotionEvent evt) {
       	
    	boolean handled = false;

    	if (evt.getAction() == MotionEvent.ACTION_DOWN) {
    		int curX = (int)evt.getX();
           	int curY = (int)evt.getY();
           	int curI = (curX-mOffsetX)/mCurrentGridSize;
           	int curJ = (curY-mOffsetY)/mCurrentGridSize;
       		if ((mHighlightX == curI)&&(mHighlightY == curJ)) {
       			mHighlightX = -1;
       			mHighlightY = -1;
       			handled = standardTouchMove(evt);
       		} else {
       			mHighlightX = curI;
       			mHighlightY = curJ;
       			postInvalidate();
       			handled = true;
       		}
    	}
    	return handled;
    }
    
    /**
     * While the finger is down or moving, the cell under it is highlighted; when the finger lifts,
     * the move is made for the cell under it.
     */
    private boolean standardMoveOnRelease(MotionEvent evt) {    	

    	boolean handled = false;

    	int curX = (int)evt.getX();
      	int curY = (int)evt.getY();
      	int curI = (curX-mOffsetX)/mCurrentGridSize;
      	int curJ = (curY-mOffsetY)/mCurrentGridSize;
    	
        switch (evt.getAction()) {
	        case MotionEvent.ACTION_DOWN: 
	   			mHighlightX = curI;
	   			mHighlightY = curJ;
	   			postInvalidate();
	   			handled = true;
	        	break;
	        case MotionEvent.ACTION_UP: 
	   			mHighlightX = -1;
	   			mHighlightY = -1;
	       		handled = standardTouchMove(evt);
	        	break;
	        case MotionEvent.ACTION_MOVE:
	   			mHighlightX = curI;
	   			mHighlightY = curJ;
	   			postInvalidate();
	   			handled = true;
	        	break;
       }
       return handled;

    }
    
    /**
     * Turns a swipe into one step. The down point is kept, and at lift the larger displacement, if
     * over 5 pixels, picks the direction. Down at (100,100) and up at (140,110) give dx 40 and dy
     * 10, so the man goes right. Equal displacements on both axes make no move.
     */
    private boolean standardMoveOnScroll(MotionEvent evt) {
    	
    	boolean handled = false;
    	
        switch (evt.getAction()) {
	        case MotionEvent.ACTION_DOWN: 
	        	mOriginalX = (int)evt.getX();
	        	mOriginalY = (int)evt.getY();
	        	handled = true;
	        	break;
	        case MotionEvent.ACTION_UP:
	   	        // Deltas are in pixels from the finger-down point.
	   	        int deltaX = (int)evt.getX() - mOriginalX;
	   	        int deltaY = (int)evt.getY() - mOriginalY;
	
	        	int currentX = mPlayingField.getX();
	       		int currentY = mPlayingField.getY();
	
	       		if (deltaX < -5 && (Math.abs(deltaX) > Math.abs(deltaY))) {
	            	if (mPlayingField.getCell(currentX-1, currentY).isClear()) {
		   	   			makeMove(new GameMove(MOVE_LEFT, false,true),true,true);
		        		postInvalidate();
		   		    } else if (mPlayingField.getCell(currentX-1, currentY).isObject()) {
			   			if (mPlayingField.getCell(currentX-2, currentY).isClear()) {
			   				if (mAlertDeadCells && mPlayingField.getCell(currentX-2, currentY).isDeadCell()) showDeadCellsAlert();
	        		   		makeMove(new GameMove(MOVE_LEFT, true,true),true,true);
			   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
	        				postInvalidate();
	        			}
				   	}
	       		    handled = true;
	       		} else if (deltaX > 5 && (Math.abs(deltaX) > Math.abs(deltaY))) {
	            	if (mPlayingField.getCell(currentX+1, currentY).isClear()) {
		   	   			makeMove(new GameMove(MOVE_RIGHT, false,true),true,true);
		        		postInvalidate();
		   		    } else if (mPlayingField.getCell(currentX+1, currentY).isObject()) {
			   			if (mPlayingField.getCell(currentX+2, currentY).isClear()) {
			   				if (mAlertDeadCells && mPlayingField.getCell(currentX+2, currentY).isDeadCell()) showDeadCellsAlert();
	        		   		makeMove(new GameMove(MOVE_RIGHT, true,true),true,true);
			   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
	        				postInvalidate();
	        			}
				   	}
	       			handled = true;
	       		} else if (deltaY < -5 && (Math.abs(deltaX) < Math.abs(deltaY))) {
	       			if (mPlayingField.getCell(currentX, currentY-1).isClear()) {
			   	   			makeMove(new GameMove(MOVE_UP, false,true),true,true);
			        		postInvalidate();
			   		    } else if (mPlayingField.getCell(currentX, currentY-1).isObject()) {
				   			if (mPlayingField.getCell(currentX, currentY-2).isClear()) {
				   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY-2).isDeadCell()) showDeadCellsAlert();
		        		   		makeMove(new GameMove(MOVE_UP, true,true),true,true);
				   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
		        				postInvalidate();
		        			}
					   	}
			       	handled = true;
		    	} else if (deltaY > 5 && (Math.abs(deltaX) < Math.abs(deltaY))) {
	       			if (mPlayingField.getCell(currentX, currentY+1).isClear()) {
	       	   			makeMove(new GameMove(MOVE_DOWN, false,true),true,true);
	        			postInvalidate();
	       		    } else if (mPlayingField.getCell(currentX, currentY+1).isObject()) {
	       	   			if (mPlayingField.getCell(currentX, currentY+2).isClear()) {
	       	   				if (mAlertDeadCells && mPlayingField.getCell(currentX, currentY+2).isDeadCell()) showDeadCellsAlert();
	       	   				makeMove(new GameMove(MOVE_DOWN, true,true),true,true);
	       	   				if (mAlertDeadlocks && mPlayingField.isFrozen()) showDeadlocksAlert();
	        					postInvalidate();
	        				}
	        			}
	       		    handled = true;
	        	}
	        	if (handled) checkEndOfLevel();
	        	break;
        }
        return handled;
    }

    /**
     * A finger-down first dismisses message modes, then the board is updated, then in PLAYING the
     * event goes to the handler for mTouchScreenMode. The same finger-down that dismisses a
     * message can therefore also make a move.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent evt) {
    	
    	boolean handled = false;

    	/**
    	 * A tap returns to playing from the message modes
    	 */
       	if (evt.getAction() == MotionEvent.ACTION_DOWN ) {
       		// Modes dismissed by a tap; the start-type modes need the continue button instead.
       		if (mMode == REDO_MOVE ||
       			mMode == UNDO_MOVE ||
       			mMode == NOUNDO_MOVE ||
       			mMode == NOREDO_MOVE ||
       			mMode == RESET_LEVEL ||
       			mMode == PREV_LEVEL ||
       			mMode == NEXT_LEVEL ||
       			mMode == JUMP_LEVEL) {
	    		setMode(PLAYING);
       		} else if (mMode == UNDO_ANIMATION) {
       			if ((mMoveStack.isEmpty()) || (mMoveStack.lastElement().isPlayerMove())) {
           			setMode(PLAYING);
               	}
       		} else if (mMode == REDO_ANIMATION) {
       			if ((mRedoStack.isEmpty()) || (mRedoStack.lastElement().isPlayerMove())) {
           			setMode(PLAYING);
               	}
       		} 
       	}
    	
   		// Runs on every touch event, so the walk in standardTouchMove reads current values.
   		mPlayingField.update(); // to make sure reachability map is right.

        if (mMode == PLAYING) {

       		if (mTouchScreenMode.equals("move_touch")) {
       			handled = standardMoveOnTouch(evt);
       		} else if (mTouchScreenMode.equals("move_release")) {
       			handled = standardMoveOnRelease(evt);
        	} else if (mTouchScreenMode.equals("move_scroll")) {
        		handled = standardMoveOnScroll(evt);
        	} else if (mTouchScreenMode.equals("move_double")) {
        		handled = standardMoveOnDoubleTouch(evt);
           	}
        }
        
        return handled;
    }	

	/**
	 * Returns the collection names from the collection table in ascending order, skipping repeats,
	 * or an empty list when the query returns null.
	 */
	public Vector<String> getCollectionList() {
		
		Vector<String> collectionList = new Vector<String>(); 

		String[] distinct_collection = {"collection"};
		Cursor cursor = mContent.query(SokobanPuzzle.Collection.CONTENT_URI,
				distinct_collection, null, null, "collection ASC");
		if (cursor != null) {
			for (int i=0;i<cursor.getCount();i++) {
				cursor.moveToPosition(i);
				// Repeats are skipped by a linear contains check against the names collected so
				// far.
				if (!collectionList.contains(cursor.getString(0))) {
					collectionList.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		return collectionList;
	}


	/**
	 * Applies one move to the board. pushStack records the move and clears redo history, as for a
	 * new move; replay and redo pass false. The direction comes from getMove, so a rotated board
	 * gets the direction the player used. If the move is blocked, the board and counters stay
	 * unchanged.
	 */
	private void makeMove(GameMove move, boolean pushStack, boolean doUpdate) {

    	if (pushStack) {
        	mMoveStack.push(move);
            mRedoStack.clear();
        }
   		int currentX = mPlayingField.getX();
   		int currentY = mPlayingField.getY();
		switch(move.getMove())
		{
		case MOVE_UP:
			if (mPlayingField.getCell(currentX, currentY-1).isClear()) { 	 			
	   			//Move the man.
				currentY--;
	            mPlayingField.toggleMan(currentX, currentY);
        		mCurrentMoves++;
	   		} else if (mPlayingField.getCell(currentX, currentY-1).isObject()) {
	   			if (mPlayingField.getCell(currentX, currentY-2).isClear()) {
	   	   			// push the object first then move the man.
	        		mPlayingField.toggleObject(currentX, currentY-1);
	        		// Toggling the object out of the near cell and into the far one moves it,
	        		// before the man steps into the freed cell.
	        		mPlayingField.toggleObject(currentX, currentY-2);
	   				mCurrentPushes++;
        			currentY--;
	           		mPlayingField.toggleMan(currentX, currentY);
	           		mCurrentMoves++;
	   			}			
	   		}
			break;
		case MOVE_LEFT:
			if (mPlayingField.getCell(currentX-1, currentY).isClear()) {
   	   			//Move the man.
        		currentX--;
	            mPlayingField.toggleMan(currentX, currentY);
        		mCurrentMoves++;
	   		} else if (mPlayingField.getCell(currentX-1, currentY).isObject()) {
	   			if (mPlayingField.getCell(currentX-2, currentY).isClear()) {
	   	   			// push the object first then move the man.
	        		mPlayingField.toggleObject(currentX-1, currentY);
	        		mPlayingField.toggleObject(currentX-2, currentY);
	   				mCurrentPushes++;
        			currentX--;
        			mPlayingField.toggleMan(currentX, currentY);
        			mCurrentMoves++;
	   			}			
	   		}
			break;
		case MOVE_DOWN:
			if (mPlayingField.getCell(currentX, currentY+1).isClear()) {
       			//Move the man.
				currentY++;
	            mPlayingField.toggleMan(currentX, currentY);
        		mCurrentMoves++;
	   		} else if (mPlayingField.getCell(currentX, currentY+1).isObject()) {
	   			if (mPlayingField.getCell(currentX, currentY+2).isClear()) {
	   	   			// push the object first then move the man.
	        		mPlayingField.toggleObject(currentX, currentY+1);
	        		mPlayingField.toggleObject(currentX, currentY+2);
	   				mCurrentPushes++;
	   				currentY++;
	           		mPlayingField.toggleMan(currentX, currentY);
        			mCurrentMoves++;
	   			}			
	   		}
			break;
		case MOVE_RIGHT:
			if (mPlayingField.getCell(currentX+1, currentY).isClear()) {
   	   			//Move the man.
				currentX++;
	            mPlayingField.toggleMan(currentX, currentY);
        		mCurrentMoves++;
	   		} else if (mPlayingField.getCell(currentX+1, currentY).isObject()) {
	   			if (mPlayingField.getCell(currentX+2, currentY).isClear()) {
	   	   			// push the object first then move the man.
	        		mPlayingField.toggleObject(currentX+1, currentY);
	        		mPlayingField.toggleObject(currentX+2, currentY);
	   				mCurrentPushes++;
	   				currentX++;
	           		mPlayingField.toggleMan(currentX, currentY);
        			mCurrentMoves++;
	   			}			
	   		}
			break;
		}		
		// With doUpdate false, mPlayingField.update is skipped; replay calls it once at the end
		// instead.
		if (doUpdate) mPlayingField.update();

	}
	
	/**
	 * Reverses a move from the man's current position, relying on the move having been made.
	 * Example: after a push up, the man is at (3,4) and the object at (3,3). Undo moves the object
	 * to (3,4) and the man to (3,5), and takes one from both moves and pushes.
	 */
	private void undoMove(GameMove move) {
   		int currentX = mPlayingField.getX();
   		int currentY = mPlayingField.getY();
		switch(move.getMove())
		{
		case MOVE_UP:
			// No need to check if it can move, we know it can. 
			if (move.isPush()) {
				mCurrentPushes--;
				mPlayingField.toggleObject(currentX, currentY-1);
				mPlayingField.toggleObject(currentX, currentY);
			}
			mCurrentMoves--;
            mPlayingField.toggleMan(currentX, currentY+1);
			break;
		case MOVE_LEFT:
			if (move.isPush()) {
				mCurrentPushes--;
				mPlayingField.toggleObject(currentX-1, currentY);
				mPlayingField.toggleObject(currentX, currentY);
			}
			mCurrentMoves--;
       		mPlayingField.toggleMan(currentX+1, currentY);
			break;
		case MOVE_DOWN:
			if (move.isPush()) {
				mCurrentPushes--;
				mPlayingField.toggleObject(currentX, currentY+1);
				mPlayingField.toggleObject(currentX, currentY);
			}
			mCurrentMoves--;
           	mPlayingField.toggleMan(currentX, currentY-1);
			break;
		case MOVE_RIGHT:
			if (move.isPush()) {
				mCurrentPushes--;
				mPlayingField.toggleObject(currentX+1, currentY);
				mPlayingField.toggleObject(currentX, currentY);
			}
			mCurrentMoves--;
       		mPlayingField.toggleMan(currentX-1, currentY);
			break;
		}
	}
	
    /**
     * Rebuilds the board from the stored level and replays mMoveStack in order without changing
     * either stack.
     */
    private void ReplayMoveStack() {

        // Redo the game to the current state
        doStart(false, false);
        // Replayed moves are not pushed again, so the stack stays as it was.
        for (int i=0;i<mMoveStack.size();i++) {
        	makeMove(mMoveStack.elementAt(i),false,false);
        } 
 	    mPlayingField.update();
    }
	
    /**
     * One recorded step: its direction, whether it pushed an object, and whether it ends a
     * player's undo unit. Storage depends on the outer mRotatedPuzzle at construction. The swap is
     * its own inverse, so on a rotated board UP is stored as LEFT and getMove returns UP again.
     */
    private class GameMove
    {
    	private int mMoveDir;
    	private boolean mPushFlag;
    	private boolean mPlayerMoveFlag;
    	
    	/**
    	 * The one- and two-argument forms make moves that are not player moves.
    	 */
    	public GameMove(int move)
    	{
    		setMove(move);
    		mPushFlag = false;
    		mPlayerMoveFlag = false;
    	}
    	public GameMove(int move, boolean push_flag)
    	{
    		setMove(move);
    		mPushFlag = push_flag;
    		mPlayerMoveFlag = false;
    	}
    	public GameMove(int move, boolean push_flag, boolean player_flag)
    	{
    		setMove(move);
    		mPushFlag = push_flag;
    		mPlayerMoveFlag = player_flag;
    	}
    	public int getMove()
    	{
    		// Uses mRotatedPuzzle as it is at the time of the call, so a move read after the flag
    		// changes comes out in the other orientation.
    		if (mRotatedPuzzle) {
		    	switch(mMoveDir)
		    	{
		    	case MOVE_UP: return MOVE_LEFT; 
		    	case MOVE_LEFT: return MOVE_UP;
		    	case MOVE_DOWN: return MOVE_RIGHT; 
		    	case MOVE_RIGHT: return MOVE_DOWN;
		    	}
    		}    			
    		return mMoveDir;
    	}
    	/**
    	 * The stored value without translation, which checkEndOfLevel uses for the solution
    	 * string.
    	 */
    	public int getRawMove() {
    		return mMoveDir;
    	}
    	
    	public boolean isPush() {
    		return mPushFlag;
    	}
    	public boolean isPlayerMove() {
    		return mPlayerMoveFlag;
    	}
    	
    	public void setMove(int move)
		{
			if (mRotatedPuzzle) {
		    	switch(move)
		    	{
		    	case MOVE_UP: mMoveDir = MOVE_LEFT; break;
		    	case MOVE_LEFT: mMoveDir = MOVE_UP; break;
		    	case MOVE_DOWN: mMoveDir = MOVE_RIGHT; break;
		    	case MOVE_RIGHT: mMoveDir = MOVE_DOWN; break;
		    	}
			} else {
   			 mMoveDir = move;
			}
		}
    	public void setPush(boolean val) {
    		mPushFlag = val;
    	}
    	/**
    	 * onDraw sets this on the last animated step to close an undo unit.
    	 */
    	public void setPlayerMove(boolean val) {
    		mPlayerMoveFlag = val;
    	}

    }
    
    /**
     * Runs on the Timer thread once a second. Only ticks taken while unpaused add time, and
     * mLastMS moves on every tick, so paused spans are not counted. The tick that spans a pause
     * boundary counts its whole interval or none of it, depending on mGamePaused at that moment.
     */
    private void UpdateGameTime() {
    	if (!mGamePaused) {
    		mCurrentMS += (System.currentTimeMillis() - mLastMS);
    		mCurrentSeconds = (int)(mCurrentMS/1000);
    	}
    	mLastMS = System.currentTimeMillis();
        // postInvalidate may be called from a thread other than the UI thread, which is why it is
        // used here.
        if (mMode == PLAYING) postInvalidate();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // A cancelled Timer accepts no further tasks, so the clock stays stopped for the life of
        // this view object.
        super.onDetachedFromWindow();
        // The activity is going away: stop the clock's thread, which would keep this view alive.
        mGameTimer.cancel();
    }

    /**
     * Runs on the Timer's background thread, not on the UI thread.
     */
    private class GameTimerTask extends TimerTask {
 		@Override
 		public void run() {
 			UpdateGameTime();
 		}
    }
    
	/**
	 * Posts the best solution of one level in the background. The collection and level are fixed
	 * at creation, so a later level change does not affect the post.
	 */
	private class PostScoreThread extends Thread {
		
		String mPostCollection;
		int mPostLevel;
		
		PostScoreThread(String collection, int level) {
			mPostCollection = collection;
			mPostLevel = level;
		}
		
		@Override
		public void run() {
			// Prepares a Looper for this thread so that code needing one can be created here.
			Looper.prepare();
			
        	// Get the device ID of the phone
        	TelephonyManager telmgr = 
        		(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        	// The device ID comes from the telephony service, reached through mContext.
        	String device_id = telmgr.getDeviceId();
			
			// Post the best solution for this puzzle to the score server
			// and show the result.
			PostScore score_post = new PostScore(
				getResources().getText(R.string.score_post_url).toString(),mPostCollection,mPostLevel,device_id,mContent);
			score_post.post();
			// The result text is read after post() returns and is shown as a long toast.
			final String out = "Best Score Posting Results:\n"+score_post.getOutputText();
        	
			// View.post hands the toast to the UI thread, since this thread is not the UI thread.
			post(new Runnable() {
	        	public void run() {
	        		Toast.makeText(mContext, out, Toast.LENGTH_LONG).show();
	        	}
			});
		}
	}

	class PrivateHandler extends Handler {	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
    
    
}
