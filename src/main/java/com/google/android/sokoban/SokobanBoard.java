/*
 * Holds a Sokoban board parsed from a text grid and stores each square as a SokobanCell that
 * combines content bit flags with results from analysis passes. The constructor and rotatePuzzle
 * both end with cleanPuzzle, which fills floor, picks wall shapes and marks dead cells, and then
 * update. update recomputes the man's two reach maps, the object list and the freeze flags. Moves
 * go through toggleMan and toggleObject, which change only flags, so update must run before reach
 * values, isFrozen or findPlayerPath are read again. findPlayerPath overwrites the reach map to
 * leave a single path, and the next update restores the full map.
 */
package com.google.android.sokoban;

public class SokobanBoard {
	/**
	 * One board square: mFieldValue holds the content flags, and the other fields hold results
	 * written by the board's analysis passes, which reset or recompute them.
	 */
	public class SokobanCell {
		// Bit set of EMPTY, FLOOR, GOAL, OBJECT, WALL and MAN flags
		private int mFieldValue = EMPTY;
		/**
		 * One of the WALL_ shape codes, chosen in cleanPuzzle from which of the four neighbours
		 * are walls; it stays 0 on cells that are not walls.
		 */
		private int mWallType = 0;
		/**
		 * Step number from the man with objects blocking: 1 on the man, 0 when not reached,
		 * PATH_CHECK_OBJECT on objects and PATH_CHECK_WALL on walls.
		 */
		private int mReachableValue = 0;
		/**
		 * Same fill as mReachableValue except that objects start at 0 and are filled like floor,
		 * so it shows where the man could go if objects were not in the way.
		 */
		private int mReachableValueOnlyWalls = 0;
		/**
		 * Starts true and is cleared for goals and, in cleanPuzzle, for floor that lies on a chain
		 * of single pushes ending on a goal, ignoring other objects.
		 */
		private boolean mIsDeadCell = true;
		/**
		 * Set once checkObjectPushable has decided this object, so later calls in the same run
		 * read mIsPushable instead of checking again.
		 */
		private boolean mCheckPushable = false;
		/**
		 * True only while this object's check is on the recursion stack; a neighbour that finds it
		 * set treats this object as blocking.
		 */
		private boolean mCheckingPushable = false;
		private boolean mIsPushable = false;
		/**
		 * Set by findFreezeDeadlocks for an object that cannot move on either axis and is not on a
		 * goal.
		 */
		private boolean mIsFrozen = false;
		/**
		 * Per-axis results of checkObjectPushable; they start true and a check only ever clears
		 * them, so findFreezeDeadlocks resets them before each run.
		 */
		private boolean mIsPushableHorizontal = true;
		private boolean mIsPushableVertical = true;
		public SokobanCell() {
		}
		/**
		 * Replaces all content flags at once and leaves the analysis fields as they are.
		 */
		public void setFieldValue( int val ) {
			mFieldValue = val;
		}
		public boolean isEmpty() { return (mFieldValue == EMPTY); }
		/**
		 * Also true for cells holding the man, an object or a goal, since those are always stored
		 * with FLOOR set.
		 */
		public boolean isFloor() { return ((mFieldValue & FLOOR) > 0); }
		public boolean isOnlyFloor() { return (mFieldValue == FLOOR); }
		/**
		 * Clearing uses XOR only when the bit is present, so clearing a cell without floor does
		 * not switch floor on.
		 */
		public void setFloor(boolean val) {
			if (val) {
				mFieldValue |= FLOOR;
			} else {
				if (isFloor()) {
					mFieldValue ^= FLOOR;
				}
			}
		}
		public boolean isObject() { return ((mFieldValue & OBJECT) > 0); }
		/**
		 * XOR flips the bit: a call on a cell without an object adds one, and a second call
		 * removes it again.
		 */
		public void toggleObject() { mFieldValue ^= OBJECT; }
		public boolean isMan() { return ((mFieldValue & MAN) > 0); }
		public void toggleMan() { mFieldValue ^= MAN; }
		public boolean isGoal() { return ((mFieldValue & GOAL) > 0); }
		/**
		 * Holds only for a goal with no man or object on it.
		 */
		public boolean isOnlyGoal() { return (mFieldValue == (FLOOR | GOAL)); }
		/**
		 * True for floor, goals included, that holds no object, wall or man.
		 */
		public boolean isClear() { 
			return (((mFieldValue & FLOOR) > 0) 
					&& ((mFieldValue & OBJECT) == 0) 
					&& ((mFieldValue & WALL) == 0)
					&& ((mFieldValue & MAN) == 0));
		}
		public boolean isWall() { return ((mFieldValue & WALL) > 0); }
		public int getFieldValue() { return mFieldValue; }
		public void setWallType( int val ) { mWallType = val; }
		public int getWallType() { return mWallType; }
		public void setReachableValue(int val) { mReachableValue = val; }
		public int getReachableValue() { return mReachableValue; }
		public void setReachableValueOnlyWalls(int val) { mReachableValueOnlyWalls = val; }
		public int getReachableValueOnlyWalls() { return mReachableValueOnlyWalls; }
		public void setDeadCell(boolean val) { mIsDeadCell = val; }
		public boolean isDeadCell() { return mIsDeadCell; }
		public void setCheckPushable(boolean val) { mCheckPushable = val; }
		public boolean isCheckPushable() { return mCheckPushable; }
		public void setIsPushable(boolean val) { mIsPushable = val; }
		public boolean isPushable() { return mIsPushable; }
		public void setIsFrozen(boolean val) { mIsFrozen = val; }
		public boolean isFrozen() { return mIsFrozen; }
		public void setIsPushableHorizontal(boolean val) { mIsPushableHorizontal = val; }
		public void setIsPushableVertical(boolean val) { mIsPushableVertical = val; }
		public boolean isPushableHorizontal() { return mIsPushableHorizontal; }
		public boolean isPushableVertical() { return mIsPushableVertical; }
		public void setIsCheckingPushable(boolean val) { mCheckingPushable = val; }
		public boolean isCheckingPushable() { return mCheckingPushable; }
	}
	
	/**
	 * Content flags OR-ed together in mFieldValue; for example '*' is stored as FLOOR | GOAL |
	 * OBJECT = 0x0E.
	 */
	public static final int EMPTY = 0x00;
	public static final int FLOOR = 0x02;
	public static final int GOAL  = 0x04;
	public static final int OBJECT= 0x08;
	public static final int WALL  = 0x10;
	public static final int MAN   = 0x01;
	/**
	 * Shape codes for mWallType, a separate value space from the content flags, so WALL_NONE
	 * sharing 0x01 with MAN causes no clash; each name lists the sides with wall neighbours, and
	 * WALL_ALL means all four.
	 */
	public static final int WALL_ALL = 0x10;
	public static final int WALL_NONE = 0x01;
	public static final int WALL_UP = 0x02;
	public static final int WALL_DOWN = 0x03;
	public static final int WALL_LEFT = 0x04;
	public static final int WALL_RIGHT = 0x05;
	public static final int WALL_UP_DOWN = 0x06;
	public static final int WALL_LEFT_RIGHT = 0x07;
	public static final int WALL_UP_LEFT = 0x08;
	public static final int WALL_UP_RIGHT = 0x09;
	public static final int WALL_DOWN_LEFT = 0x0A;
	public static final int WALL_DOWN_RIGHT = 0x0B;
	public static final int WALL_UP_DOWN_LEFT = 0x0C;
	public static final int WALL_UP_DOWN_RIGHT = 0x0D;
	public static final int WALL_UP_LEFT_RIGHT = 0x0E;
	public static final int WALL_DOWN_LEFT_RIGHT = 0x0F;
	/**
	 * Negative reach markers; the fills only copy from positive values, so these cells are never
	 * entered.
	 */
	public static final int PATH_CHECK_WALL = -2;
	public static final int PATH_CHECK_OBJECT = -1;
	/**
	 * Indexed [x][y], mDimX columns by mDimY rows.
	 */
	private SokobanCell mPlayingField[][];
	private int mDimX;
	private int mDimY;
	/**
	 * Kept in step with the cell carrying the MAN flag by initializePuzzle, toggleMan and
	 * rotatePuzzle.
	 */
	private int mCurrentX;
	private int mCurrentY;
	private int mObjectCount;
	/**
	 * One {x, y} row per object, sized from the '$' and '*' count at parse time and refilled by
	 * findObjects.
	 */
	private int mObjectList[][];
	public SokobanBoard( String puzzle_str ) {
		initializePuzzle( puzzle_str );
	}
	private void cleanPuzzle() {
		// Spread floor into empty cells adjacent to floor
		boolean changes = true;
		// Only interior cells change, and passes repeat until none makes a change, so a run of
		// blank cells inside the walls fills whatever the scan order; blanks cut off from floor by
		// walls stay EMPTY.
		while (changes) {
			changes = false;
			for(int i=1; i<mDimX-1; i++) {
				for(int j=1; j< mDimY-1; j++) {
					if (mPlayingField[i][j].isEmpty()) {
						if ((mPlayingField[i-1][j].isFloor()) 
								|| (mPlayingField[i+1][j].isFloor())
								|| (mPlayingField[i][j-1].isFloor())
								|| (mPlayingField[i][j+1].isFloor())) {
							changes = true;
							mPlayingField[i][j].setFloor(true);
						} 
					}
				}
			}
		}
		// Choose the wall shape from the neighbouring walls
		for(int i=0; i<mDimX; i++) {
			for(int j=0; j<mDimY; j++) {
				if (mPlayingField[i][j].isWall()) {
					boolean left = ((i > 0) && (mPlayingField[i-1][j].isWall()));
					boolean right = ((i < mDimX-1) && (mPlayingField[i+1][j].isWall()));
					boolean up = ((j > 0) && (mPlayingField[i][j-1].isWall()));
					boolean down = ((j < mDimY-1) && (mPlayingField[i][j+1].isWall()));
					// Example: a wall with walls only above and to the right gets WALL_UP_RIGHT;
					// on the board edge the missing neighbour counts as no wall.
					if (up) {
						if (down) {
							if (left) {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_ALL);
								} else {
									mPlayingField[i][j].setWallType(WALL_UP_DOWN_LEFT);
								}
							}  else {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_UP_DOWN_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_UP_DOWN);
								}
							}
						} else {
							if (left) {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_UP_LEFT_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_UP_LEFT);
								}
							} else {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_UP_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_UP);
								}
							}
						}
					} else {
						if (down) {
							if (left) {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_DOWN_LEFT_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_DOWN_LEFT);
								}
							} else {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_DOWN_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_DOWN);
								}
							}
						} else {
							if (left) {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_LEFT_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_LEFT);
								}
							} else {
								if (right) {
									mPlayingField[i][j].setWallType(WALL_RIGHT);
								} else {
									mPlayingField[i][j].setWallType(WALL_NONE);
								}
							}
						}
					}
				}
			}
		}
		// A floor cell is not dead if an object on it could be pushed towards a live cell
		changes = true;
		while (changes) {
			changes = false;
			for(int i=1; i<mDimX-1; i++) {
				for(int j=1; j< mDimY-1; j++) {
					// Goals, already live from parsing, seed this pass. A dead floor cell turns
					// live when one neighbour is live and the opposite one is floor, where the man
					// can stand to push onto the live cell. Example: goal at (3,2) with floor at
					// (2,2) and (1,2): (2,2) turns live, and then (1,2) does only if (0,2) is
					// floor. Cells that are not floor stay dead.
					if (mPlayingField[i][j].isDeadCell() && mPlayingField[i][j].isFloor()) {
						if ((!mPlayingField[i-1][j].isDeadCell()) && (mPlayingField[i+1][j].isFloor())) {
							changes = true;
							mPlayingField[i][j].setDeadCell(false);
						} else {
							if ((!mPlayingField[i+1][j].isDeadCell()) && (mPlayingField[i-1][j].isFloor())) {
								changes = true;
								mPlayingField[i][j].setDeadCell(false);
							} else {
								if ((!mPlayingField[i][j-1].isDeadCell()) && (mPlayingField[i][j+1].isFloor())) {
									changes = true;
									mPlayingField[i][j].setDeadCell(false);
								} else {
									if ((!mPlayingField[i][j+1].isDeadCell()) && (mPlayingField[i][j-1].isFloor())) {
										changes = true;
										mPlayingField[i][j].setDeadCell(false);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * mDimY is one more than the number of newlines, and mDimX is the longest row without its
	 * newline. "#####\n#@$.#\n#####" gives 5 by 3. The field is indexed [x][y], column first.
	 */
	public boolean initializePuzzle( String puzzle_str ) {
		char puzzle_chars[] = puzzle_str.toCharArray();
		mDimY = 1;
		mDimX = 0;
		int curDimX = 0;
		mObjectCount = 0;
		int i=0;
		for(i=0; i< puzzle_chars.length; i++) {
			curDimX++;
			if (puzzle_chars[i] == '\n') {
				// curDimX already includes the newline just counted, so the row width is
				// curDimX-1.
				mDimX = (mDimX > curDimX-1)?mDimX:curDimX-1;
				mDimY++;
				curDimX = 0;
			} else if ((puzzle_chars[i] == '$') || (puzzle_chars[i] == '*')) {
				mObjectCount++;
			}
		}
		// A last row without a newline counts too; it has no newline to subtract.
		mDimX = (mDimX > curDimX)?mDimX:curDimX;
		// Rows shorter than mDimX keep the default EMPTY cells on their right.
		mPlayingField = new SokobanCell[mDimX][mDimY];
		mObjectList = new int[mObjectCount][2];
		for(i=0; i< mDimX; i++) {
			for(int j=0; j< mDimY; j++) {
				mPlayingField[i][j] = new SokobanCell();
			}
		}
		int curX=0;
		int curY=0;
		for(i=0; i< puzzle_chars.length; i++) {
			switch(puzzle_chars[i]) {
			case '#':
				mPlayingField[curX][curY].setFieldValue(WALL);
				mPlayingField[curX][curY].setWallType(WALL_NONE);
				mPlayingField[curX][curY].setReachableValue(PATH_CHECK_WALL);
				mPlayingField[curX][curY].setReachableValueOnlyWalls(PATH_CHECK_WALL);
				break;
			// The man on plain floor keeps the default dead flag; '+' clears it because the square
			// is a goal.
			case '@':
				mPlayingField[curX][curY].setFieldValue(FLOOR | MAN);
				mCurrentX = curX;
				mCurrentY = curY;
				break;
			case '+':
				mPlayingField[curX][curY].setFieldValue(FLOOR | GOAL | MAN);
				mPlayingField[curX][curY].setDeadCell(false);
				mCurrentX = curX;
				mCurrentY = curY;
				break;
			case '$':
				mPlayingField[curX][curY].setFieldValue(FLOOR | OBJECT);
				mPlayingField[curX][curY].setReachableValue(PATH_CHECK_OBJECT);
				break;
			case '*':
				mPlayingField[curX][curY].setFieldValue(FLOOR | GOAL | OBJECT);
				mPlayingField[curX][curY].setReachableValue(PATH_CHECK_OBJECT);
				mPlayingField[curX][curY].setDeadCell(false);
				break;
			case '.':
				mPlayingField[curX][curY].setFieldValue(FLOOR | GOAL);
				mPlayingField[curX][curY].setDeadCell(false);
				break;
			case ' ':
				mPlayingField[curX][curY].setFieldValue(EMPTY);
				break;
			case '\n':
				// Set to -1 so the increment below starts the next row at column 0.
				curX = -1;
				curY++;
				break;
			// Any other character becomes EMPTY yet still takes a column, as it was counted in the
			// width.
			default:
				mPlayingField[curX][curY].setFieldValue(EMPTY);
				break;
			}
			curX++;
		}
		// Must precede update, whose freeze check reads the dead-cell flags that cleanPuzzle sets.
		cleanPuzzle();
		update();
		// Every path through the parser returns true.
		return true;
	}
	/**
	 * Runs the reach fill, then the object list, then the freeze flags; findFreezeDeadlocks also
	 * refreshes the object list itself.
	 */
	public void update() {
		findPlayerReachableCells();
		findObjects();
		findFreezeDeadlocks();
	}
	/**
	 * Scans column by column, so objects are listed by x, then by y. The array has room only for
	 * the parse-time count, so moves must remove an object from one cell for each one they add.
	 */
	private void findObjects() {
		int curObj = 0;
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				if (mPlayingField[i][j].isObject()) {
					mObjectList[curObj][0] = i;
					mObjectList[curObj][1] = j;
					curObj++;
				}
			}
		}
	}
	/**
	 * Decides whether the object can move along at least one axis. An axis is blocked by a wall on
	 * either side, by dead cells on both sides, or by an adjacent object that is itself not
	 * pushable; an object still being checked higher up counts as blocking. Example: in a 2x2
	 * block of objects on open floor, each check leads back to one in progress, so all four come
	 * out not pushable. Cached results mean each object is decided at most once per
	 * findFreezeDeadlocks run.
	 */
	private boolean checkObjectPushable(int checkX, int checkY) {
		boolean pushable = false;
		// Objects on the outer rows and columns return false unchecked; for the rest, all four
		// neighbours are inside the array.
		if (mPlayingField[checkX][checkY].isObject() && (checkX != 0) && (checkX != mDimX-1) && (checkY != 0) && (checkY != mDimY-1)) {
			if (mPlayingField[checkX][checkY].isCheckPushable()) {
				pushable = mPlayingField[checkX][checkY].isPushable();
			} else {
				// Marked before any recursion so a neighbour that leads back here sees this object
				// as in progress.
				mPlayingField[checkX][checkY].setIsCheckingPushable(true);
				if (mPlayingField[checkX-1][checkY].isWall() || mPlayingField[checkX+1][checkY].isWall()) {
					mPlayingField[checkX][checkY].setIsPushableHorizontal(false);
				}				
				// With dead cells on both sides, either push along this axis would leave the
				// object on a dead cell.
				if (mPlayingField[checkX-1][checkY].isDeadCell() && mPlayingField[checkX+1][checkY].isDeadCell()) {
					mPlayingField[checkX][checkY].setIsPushableHorizontal(false);
				}
				if (mPlayingField[checkX][checkY].isPushableHorizontal()) {
					if (mPlayingField[checkX-1][checkY].isObject()) {
						if (mPlayingField[checkX-1][checkY].isCheckingPushable()) {
							mPlayingField[checkX][checkY].setIsPushableHorizontal(false);
						} else {
							mPlayingField[checkX][checkY].setIsPushableHorizontal(checkObjectPushable(checkX-1, checkY));							
						}
					}
					// A blocking object on the left already decides the axis.
					if (mPlayingField[checkX][checkY].isPushableHorizontal() && mPlayingField[checkX+1][checkY].isObject()) {
						if (mPlayingField[checkX+1][checkY].isCheckingPushable()) {
							mPlayingField[checkX][checkY].setIsPushableHorizontal(false);
						} else {
							mPlayingField[checkX][checkY].setIsPushableHorizontal(checkObjectPushable(checkX+1, checkY));							
						}
					}
				}
				// The vertical axis repeats the horizontal rules with the cells above and below.
				if (mPlayingField[checkX][checkY-1].isWall() || mPlayingField[checkX][checkY+1].isWall()) {
					mPlayingField[checkX][checkY].setIsPushableVertical(false);
				}				
				if (mPlayingField[checkX][checkY-1].isDeadCell() && mPlayingField[checkX][checkY+1].isDeadCell()) {
					mPlayingField[checkX][checkY].setIsPushableVertical(false);
				}
				if (mPlayingField[checkX][checkY].isPushableVertical()) {
					if (mPlayingField[checkX][checkY-1].isObject()) {
						if (mPlayingField[checkX][checkY-1].isCheckingPushable()) {
							mPlayingField[checkX][checkY].setIsPushableVertical(false);
						} else {
							mPlayingField[checkX][checkY].setIsPushableVertical(checkObjectPushable(checkX, checkY-1));							
						}
					}
					if (mPlayingField[checkX][checkY].isPushableVertical() && mPlayingField[checkX][checkY+1].isObject()) {
						if (mPlayingField[checkX][checkY+1].isCheckingPushable()) {
							mPlayingField[checkX][checkY].setIsPushableVertical(false);
						} else {
							mPlayingField[checkX][checkY].setIsPushableVertical(checkObjectPushable(checkX, checkY+1));							
						}
					}
				}
				// Cached only once both axes are decided, and the in-progress mark is dropped so
				// later callers read the cache.
				mPlayingField[checkX][checkY].setCheckPushable(true);
				mPlayingField[checkX][checkY].setIsCheckingPushable(false);
				pushable = mPlayingField[checkX][checkY].isPushableHorizontal() || mPlayingField[checkX][checkY].isPushableVertical();
				mPlayingField[checkX][checkY].setIsPushable(pushable);
			}
		}
		return pushable;
	}
	/**
	 * Resets every cell's pushability fields, because checks only clear them, then checks each
	 * object and marks as frozen those that cannot move and are not on a goal. Example: an object
	 * with walls to its left and above has both axes blocked and is frozen unless it stands on a
	 * goal.
	 */
	private void findFreezeDeadlocks() {
		findObjects();
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				mPlayingField[i][j].setCheckPushable(false);
				mPlayingField[i][j].setIsCheckingPushable(false);
				mPlayingField[i][j].setIsPushableHorizontal(true);
				mPlayingField[i][j].setIsPushableVertical(true);
				mPlayingField[i][j].setIsPushable(true);
				mPlayingField[i][j].setIsFrozen(false);
			}
		}
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				if (mPlayingField[i][j].isObject()) {
					mPlayingField[i][j].setIsPushable(checkObjectPushable(i, j));
				}
			}
		}
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				if (mPlayingField[i][j].isObject() && !mPlayingField[i][j].isPushable() && !mPlayingField[i][j].isGoal()) {
					mPlayingField[i][j].setIsFrozen(true);
				}
			}
		}
	}
	/**
	 * True as soon as one cell is frozen; meaningful only after update.
	 */
	public boolean isFrozen() {
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				if (mPlayingField[i][j].isFrozen())
					return true;
			}
		}
		return false;
	}
	/**
	 * Fills both reach maps outward from the man: a cell at 0 takes the smallest positive
	 * neighbour value plus one. Every filled cell is thus one more than some filled neighbour,
	 * which lets findPlayerPath step back down to the man's value of 1.
	 */
	private void findPlayerReachableCells() {
	    boolean changes = true;
	    // Reseeds every cell so values left by an earlier fill or by findPlayerPath are cleared;
	    // objects get the blocking marker only in the first map.
	    for(int i=0; i<mDimX; i++) {
	    	for(int j=0; j<mDimY; j++) {
	    		if (mPlayingField[i][j].isWall()) {
					mPlayingField[i][j].setReachableValue(PATH_CHECK_WALL);
					mPlayingField[i][j].setReachableValueOnlyWalls(PATH_CHECK_WALL);
	    		} else if (mPlayingField[i][j].isObject()) {
	    			mPlayingField[i][j].setReachableValue(PATH_CHECK_OBJECT);
					mPlayingField[i][j].setReachableValueOnlyWalls(0);
	    		} else if (mPlayingField[i][j].isMan()) {
					mPlayingField[i][j].setReachableValue(1);
					mPlayingField[i][j].setReachableValueOnlyWalls(1);
	    		} else {
		    		mPlayingField[i][j].setReachableValue(0);
					mPlayingField[i][j].setReachableValueOnlyWalls(0);
	    		}
	    	}
	    }
	    // Grow the search window around the man by one cell per pass
	    int minX = mCurrentX;
	    int maxX = mCurrentX+1;
	    int minY = mCurrentY;
	    int maxY = mCurrentY+1;
	    // The window grows by one cell on each side per pass, clamped to columns and rows 1 to
	    // dim-2. Each cell filled earlier lies in the previous window, so all its neighbours lie
	    // in this one, and a pass with no change means the fill is complete. Example: man at (3,3)
	    // gives x and y from 2 to 4 in the first pass. Border rows and columns are never filled.
	    while (changes) {
	    	changes = false;
	    	minX = Math.max(1, minX-1);
	    	maxX = Math.min(mDimX-1, maxX+1);
	    	minY = Math.max(1, minY-1);
	    	maxY = Math.min(mDimY-1, maxY+1);
    		for(int i=minX; i<maxX; i++) {
    			for(int j=minY; j<maxY; j++) {
    				// Only cells still at 0 are written, so a value once set is kept for the rest
    				// of the fill.
    				if (mPlayingField[i][j].getReachableValue() == 0) {
        				int neighbor_value = 0;
    					if (mPlayingField[i-1][j].getReachableValue() > 0) {
    						neighbor_value = mPlayingField[i-1][j].getReachableValue();
    					}
    					if (mPlayingField[i+1][j].getReachableValue() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i+1][j].getReachableValue();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i+1][j].getReachableValue());
        					}
    					}
    					if (mPlayingField[i][j-1].getReachableValue() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i][j-1].getReachableValue();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i][j-1].getReachableValue());
        					}
    					}
    					if (mPlayingField[i][j+1].getReachableValue() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i][j+1].getReachableValue();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i][j+1].getReachableValue());
        					}
    					}
    					// Example: neighbours holding 3 and 5, with the others not positive, give
    					// this cell 4.
    					if (neighbor_value > 0) {
    						mPlayingField[i][j].setReachableValue(neighbor_value+1);
    						changes = true;
    					}
    				}
    				// Objects were seeded with 0 in this map, so they are filled here like floor.
    				if (mPlayingField[i][j].getReachableValueOnlyWalls() == 0) {
        				int neighbor_value = 0;
        				if (mPlayingField[i-1][j].getReachableValueOnlyWalls() > 0) {
        					neighbor_value = mPlayingField[i-1][j].getReachableValueOnlyWalls();
        				}
        				if (mPlayingField[i+1][j].getReachableValueOnlyWalls() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i+1][j].getReachableValueOnlyWalls();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i+1][j].getReachableValueOnlyWalls());
        					}
        				}
        				if (mPlayingField[i][j-1].getReachableValueOnlyWalls() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i][j-1].getReachableValueOnlyWalls();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i][j-1].getReachableValueOnlyWalls());
        					}
        				}
        				if (mPlayingField[i][j+1].getReachableValueOnlyWalls() > 0) {
        					if (neighbor_value == 0) {
        						neighbor_value = mPlayingField[i][j+1].getReachableValueOnlyWalls();
        					} else {
        						neighbor_value = Math.min(neighbor_value, mPlayingField[i][j+1].getReachableValueOnlyWalls());
        					}
        				}
        				if (neighbor_value > 0) {
            				mPlayingField[i][j].setReachableValueOnlyWalls(neighbor_value+1);
            				changes = true;
        				}
    				}
	    		}
    		}
	    }
	}
	/**
	 * Returns whether the man can reach the target. On success with a target value above 1, it
	 * cuts the reach map down to one chain 1, 2, ..., max_step from the man to the target, leaving
	 * every other cell zero or negative; callers can follow the chain through getCell until the
	 * next update.
	 */
	public boolean findPlayerPath(int targetX, int targetY) {
		// Zero means the fill never reached the cell, and the negative values mark walls and
		// objects.
		if (mPlayingField[targetX][targetY].getReachableValue() < 1) {
			return false;
		}
		// Only the man's own cell holds 1, so the man already stands on the target.
		if (mPlayingField[targetX][targetY].getReachableValue() == 1) {
			return true;
		}
		// Keep only the cells on one shortest path back from the target
		int max_step = mPlayingField[targetX][targetY].getReachableValue();
		for(int i=0; i < mDimX; i++) {
			for(int j=0; j < mDimY; j++) {
				if ((mPlayingField[i][j].getReachableValue() >= max_step) && ((i != targetX) || (j != targetY))) {
					mPlayingField[i][j].setReachableValue(0);
				}
			}
		}
		int curX = targetX;
		int curY = targetY;
		// Walks back one step at a time, trying left, up, right, then down, and zeroes every other
		// cell with the same value. Example: target at 4 with value 3 both to the left and below
		// moves left and zeroes the cell below.
		for(int step = max_step-1; step > 1; step--) {
			if (mPlayingField[curX-1][curY].getReachableValue() == step) {
				curX = curX-1;
			} else if (mPlayingField[curX][curY-1].getReachableValue() == step) {
				curY = curY-1;
			} else if (mPlayingField[curX+1][curY].getReachableValue() == step) {
				curX = curX+1;
			} else if (mPlayingField[curX][curY+1].getReachableValue() == step) {
				curY = curY+1;
			}
			for(int i=0; i < mDimX; i++) {
				for(int j=0; j < mDimY; j++) {
					if (mPlayingField[i][j].getReachableValue() == step && ((i != curX) || (j != curY))) {
						mPlayingField[i][j].setReachableValue(0);
					}
				}
			}
		}
		return true;
	}
	public int getX() {
		return mCurrentX;
	}
	public int getY() {
		return mCurrentY;
	}
	public SokobanCell getCell(int i, int j) {
		if ((i < 0) || (i >= mDimX) || (j < 0) || (j >= mDimY)) {
			throw new IllegalArgumentException();
		}
		return mPlayingField[i][j];
	}
	public int getDimX() {
		return mDimX;
	}
	public int getDimY() {
		return mDimY;
	}
	/**
	 * Flips MAN off at the old cell and on at the new one; passing the current position flips the
	 * same cell twice and leaves it unchanged. Nothing else is refreshed, so update must follow
	 * before reach values or freeze flags are read.
	 */
	public void toggleMan(int new_x, int new_y) {
		mPlayingField[mCurrentX][mCurrentY].toggleMan();
		mCurrentX = new_x;
		mCurrentY = new_y;
		mPlayingField[mCurrentX][mCurrentY].toggleMan();
	}
	/**
	 * A push takes two calls, one at the old position and one at the new, which keeps the object
	 * count that mObjectList was sized for.
	 */
	public void toggleObject(int obj_x, int obj_y) {
		mPlayingField[obj_x][obj_y].toggleObject();
	}
	/**
	 * Rebuilds each cell from its flags in a new array, then swaps the dimensions and reruns
	 * cleanPuzzle and update so that wall shapes, dead cells, reach maps and freeze flags fit the
	 * new layout.
	 */
	public void rotatePuzzle() {
		// Transpose the board, swapping the x and y axes
		SokobanCell tempPlayingField[][] = new SokobanCell[mDimY][mDimX];
		for(int i=0; i< mDimY; i++) {
			for(int j=0; j< mDimX; j++) {
				tempPlayingField[i][j] = new SokobanCell();
			}
		}
		for(int i=0; i < mDimY; i++) {
			for(int j=0; j< mDimX; j++) {
				// The new cell [i][j] takes the old [j][i], so a cell at x=5, y=2 moves to x=2,
				// y=5. A plain floor cell matches no branch and stays EMPTY; the floor spread in
				// cleanPuzzle restores it when it connects through non-wall cells to floor.
				if (mPlayingField[j][i].isWall()) {
					tempPlayingField[i][j].setFieldValue(WALL);
					tempPlayingField[i][j].setWallType(WALL_NONE);
					tempPlayingField[i][j].setReachableValue(PATH_CHECK_WALL);
					tempPlayingField[i][j].setReachableValueOnlyWalls(PATH_CHECK_WALL);
				} else if (mPlayingField[j][i].isEmpty()) {
					tempPlayingField[i][j].setFieldValue(EMPTY);
				} else if (mPlayingField[j][i].isGoal()) {
					if (mPlayingField[j][i].isObject()) {
						tempPlayingField[i][j].setFieldValue(FLOOR | GOAL | OBJECT);
					} else if (mPlayingField[j][i].isMan()) {
						tempPlayingField[i][j].setFieldValue(FLOOR | GOAL | MAN);
						// Stored in the new indexing so the coordinates match the cell that now
						// carries MAN.
						mCurrentX = i;
						mCurrentY = j;
					} else {
						tempPlayingField[i][j].setFieldValue(FLOOR | GOAL);
					}
					// Goals seed the dead-cell pass in cleanPuzzle; every other new cell starts
					// dead.
					tempPlayingField[i][j].setDeadCell(false);
				} else if (mPlayingField[j][i].isObject()) {
					tempPlayingField[i][j].setFieldValue(FLOOR | OBJECT);
					tempPlayingField[i][j].setReachableValue(PATH_CHECK_OBJECT);
				} else if (mPlayingField[j][i].isMan()) {
					tempPlayingField[i][j].setFieldValue(FLOOR | MAN);
					mCurrentX = i;
					mCurrentY = j;
				}
			}
		}
		mPlayingField = tempPlayingField;
		// Swapped only after the copy, because the loops above read the old sizes.
		int t=mDimX; mDimX = mDimY; mDimY = t;
		cleanPuzzle();
		update();
	}
}
