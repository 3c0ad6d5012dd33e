/*
 * Builds content-provider rows from a SAX parse of a puzzle collection document. startElement
 * records the current tag and raises the flag for the element being read. characters appends text
 * to the field whose tag and flag both match. endElement lowers flags, and on a closing collection
 * or puzzlelevel it inserts a row. The collection title is shared state: each puzzle row stores
 * mCurrentTitle as its collection. setContentResolver must run before parsing, since every insert
 * goes through mContent.
 */
package com.google.android.sokoban;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.provider.SokobanPuzzle;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PuzzleXMLHandler extends DefaultHandler {
	/**
	 * Local name of the most recently opened element; it is not cleared when an element ends, so
	 * the mIs flags are what stop trailing text from matching it.
	 */
	private String mCurrentTag;

	private int mCurrentLevel;
	private String mCurrentName;
	private String mCurrentPuzzle;

	private boolean mIsPuzzleLevel;
	private boolean mIsName;
	private boolean mIsLevel;
	private boolean mIsPuzzle;

	private String mCurrentTitle;
	private String mCurrentDescription;
	private String mCurrentURL;
	private String mCurrentEmail;

	private boolean mIsTitle;
	private boolean mIsDescription;
	private boolean mIsURL;
	private boolean mIsEmail;

	private ContentResolver mContent;

	@Override public void startDocument() {
	}

	@Override public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// One element's text may arrive over several calls, so string fields are appended rather
		// than replaced.
		String str = new String(ch, start, length);

		if ("title".equals(mCurrentTag) && mIsTitle) {
			mCurrentTitle += str;
		} else if ("description".equals(mCurrentTag) && mIsDescription) {
			mCurrentDescription += str;
		} else if ("www".equals(mCurrentTag) && mIsURL) {
			mCurrentURL += str;
		} else if ("email".equals(mCurrentTag) && mIsEmail) {
			mCurrentEmail += str;
		} else if (mIsPuzzleLevel) {
			if ("name".equals(mCurrentTag) && mIsName) {
				mCurrentName += str;
			} else if ("level".equals(mCurrentTag) && mIsLevel) {
				// The level is parsed per call, not appended, and text that isn't a plain integer,
				// such as one padded with spaces, throws NumberFormatException.
				mCurrentLevel = Integer.parseInt( str );
			} else if ("puzzle".equals(mCurrentTag) && mIsPuzzle) {
				mCurrentPuzzle += str;
			}
		}
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		mCurrentTag = name;

		// Resets only the collection fields; puzzle fields are reset per puzzlelevel.
		if ("collection".equals(name)) {
			// New collection item.  Get the title, description, URL
			// and e-mail.
			mCurrentTitle = "";
			mCurrentDescription = "";
			mCurrentURL = "";
			mCurrentEmail = "";

			mIsTitle = false;
			mIsDescription = false;
			mIsURL = false;
			mIsEmail = false;
		} else if ("title".equals(name)) {
			mCurrentTitle = "";
			mIsTitle = true;
		} else if ("description".equals(name)) {
			mCurrentDescription = "";
			mIsDescription = true;
		} else if ("www".equals(name)) {
			mCurrentURL = "";
			mIsURL = true;
		} else if ("email".equals(name)) {
			mCurrentEmail = "";
			mIsEmail = true;
		} else if ("puzzlelevel".equals(name)) {
			// Puzzle level.  Need to get the name, level # and the
			// puzzle layout.
			mIsPuzzleLevel = true;
			mIsName = false;
			mIsTitle = false;
			mIsLevel = false;
			mIsPuzzle = false;
			mCurrentName = "";
			mCurrentLevel = 0;
			mCurrentPuzzle = "";
		} else if (mIsPuzzleLevel) {
			if ("name".equals(name))
				mIsName = true;
			else if ("level".equals(name))
				mIsLevel = true;
			else if ("puzzle".equals(name))
				mIsPuzzle = true;
		}
	}

	@Override
	public void endElement(String uri, String name, String qname) {
		if ("title".equals(name)) {
			mIsTitle = false;
		} else if ("description".equals(name)) {
			mIsDescription = false;
		} else if ("www".equals(name)) {
			mIsURL = false;
		} else if ("email".equals(name)) {
			mIsEmail = false;
		} else if ("collection".equals(name)) {
			// This row is inserted at the closing tag, so the puzzle rows inside the collection
			// reach the provider first.
			ContentValues values = new ContentValues();
			values.put("collection", mCurrentTitle);
			values.put("description", mCurrentDescription);
			values.put("url", mCurrentURL);
			values.put("email", mCurrentEmail);
			try {
				mContent.insert(SokobanPuzzle.Collection.CONTENT_URI, values);
			} catch (Exception e) {
				// Rethrowing from a SAX callback ends the parse at the first failed insert.
				throw new IllegalArgumentException("Unable to insert row: " + e.getLocalizedMessage());
			}
		} else if ("puzzlelevel".equals(name)) {
			mIsPuzzleLevel = false;
			ContentValues values = new ContentValues();
			values.put("collection", mCurrentTitle);
			values.put("name", mCurrentName);
			values.put("level", mCurrentLevel);
			values.put("puzzle", mCurrentPuzzle);
			// Every new puzzle row starts with its best and last statistics at zero.
			values.put("bestdate", 0);
			values.put("bestpushes", 0);
			values.put("bestmoves", 0);
			values.put("besttime", 0);
			values.put("lastdate", 0);
			values.put("lastpushes", 0);
			values.put("lastmoves", 0);
			values.put("lasttime", 0);
			try {
				mContent.insert(SokobanPuzzle.Puzzle.CONTENT_URI, values);
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to insert row:  " + e.getLocalizedMessage());
			}
		} else if (mIsPuzzleLevel) {
			if ("name".equals(name))
				mIsName = false;
			else if ("level".equals(name))
				mIsLevel = false;
			else if ("puzzle".equals(name))
				mIsPuzzle = false;
		}
	}

	/**
	 * Must be set before parsing starts, or the first insert dereferences null.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		mContent = contentResolver;
	}
}
