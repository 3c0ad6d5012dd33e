package com.google.android.sokoban;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Simple wrapper around the files in a particular directory.
 */
public class FileListCursor extends AbstractCursor implements Cursor {
	String []mFileList;

	/**
	 * Create a new FileListCursor
	 * 
	 * @param base_path Path to directory to list files contained with the base
	 *                  path.
	 */
	FileListCursor(String base_path) {
		super();
		final File base_path_file = new File(base_path);
		// Checked first so that the listing below always reads a directory and not a plain file.
		if (!base_path_file.isDirectory())
			throw new IllegalArgumentException(
			"Argument must be a valid directory: " + base_path);
		
		// Holds bare file names, not full paths; row N of the cursor is entry N of this array.
		mFileList = base_path_file.list();
	}

	@Override
	public int getCount() { return mFileList.length; }

	@Override
	public String [] getColumnNames() {
		String []columns = new String[2];
		columns[0] = BaseColumns._ID;
		columns[1] = "file";
		
		return columns;
	}

	@Override
	public double getDouble(int column) { return 0.0; }

	@Override
	public float getFloat(int column) { return 0.0f; }

	@Override
	public int getInt(int column) { return mPos; }

	/**
	 * Numeric reads return the row position, so the _ID column equals the index into mFileList.
	 */
	@Override
	public long getLong(int column) { return mPos; }
	
	@Override
	public short getShort(int column) { return 0; }

	/**
	 * The column is ignored, so every column reads back the file name at the current position.
	 */
	@Override
	public String getString(int column) { return mFileList[mPos]; }

	@Override
	public boolean isNull(int column) { return false; }
}
