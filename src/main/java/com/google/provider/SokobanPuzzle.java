/*
 * Declares the contract for a puzzle content provider: two tables, puzzles and collections, each
 * with a content URI under the same authority plus the column names and default sort order that
 * clients pass in queries. Both table classes implement BaseColumns, so each also carries the
 * standard _ID row key.
 */
package com.google.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SokobanPuzzle {
	public static final class Puzzle implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(
				"content://com.google.provider.SokobanPuzzle/puzzle");

		/**
		 * An SQL ORDER BY clause that sorts puzzles by collection, then by level; it names the
		 * COLLECTION and LEVEL columns, so renaming either breaks it.
		 */
		public static final String DEFAULT_SORT_ORDER = "collection ASC, level ASC";

		public static final String PUZZLE = "puzzle";
		public static final String NAME = "name";
		public static final String COLLECTION = "collection";
		public static final String LEVEL = "level";
		public static final String BESTMOVES = "bestmoves";
		public static final String BESTPUSHES = "bestpushes";
		public static final String BESTTIME = "besttime";
		public static final String LASTMOVES = "lastmoves";
		public static final String LASTPUSHES = "lastpushes";
		public static final String LASTTIME = "lasttime";
		public static final String BESTSOLUTION = "bestsolution";
		public static final String BESTNAME = "bestname";
		public static final String BESTDATE = "bestdate";
		public static final String LASTDATE = "lastdate";
	}
	
	public static final class Collection implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(
				"content://com.google.provider.SokobanPuzzle/collection");

		public static final String DEFAULT_SORT_ORDER = "collection ASC";

		public static final String COLLECTION = "collection";
		public static final String DESCRIPTION = "description";
		public static final String EMAIL = "email";
		public static final String URL = "url";
	}

}
