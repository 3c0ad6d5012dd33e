/*
 * Holds the content URI and column names a client uses to address imported files through a
 * provider.
 */
package com.google.provider;

import android.net.Uri;

public class SokobanImport {
	public static final class Files
    {
		public static final Uri CONTENT_URI = Uri.parse(
                "content://com.google.provider.SokobanImport/file");

		public static final String _ID = "_id";
        public static final String FILE = "file";
    }

}
