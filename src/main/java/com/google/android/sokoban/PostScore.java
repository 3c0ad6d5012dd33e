package com.google.android.sokoban;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.google.provider.SokobanPuzzle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Post a score to a web service to see if any of the local data makes the
 * top score table. 
 */
public class PostScore {
	String mURL;
	String mCollection;
	int mLevel;
	String mOutputText;
	String mDeviceID;
	ContentResolver mContent;

	/**
	 * kk is the 1 to 24 hour field, so midnight is written as 24.
	 */
	private static final String GAMETIME_FORMAT = "yyyy-MM-dd kk:mm:ss";
	/**
	 * Indexes into PROJECTION; they must stay in step with its order, with _id at 0.
	 */
	private static final int LEVEL = 1;
	private static final int PUZZLE = 2;
	private static final int BESTDATE = 3;
	private static final int BESTMOVES = 4;
	private static final int BESTPUSHES = 5;
	private static final int BESTTIME = 6;
	private static final int BESTSOLUTION = 7;
	private static final int BESTNAME = 8;
	private static final String[] PROJECTION = new String[] {
		"_id",
		"level",
		"puzzle",
		"bestdate",
		"bestmoves",
		"bestpushes",
		"besttime",
		"bestsolution",
		"bestname"
	};

	/**
	 * Constructor for the class.
	 * 
	 * @param url Url for the web server that we're posting to.
	 * @param collection Collection the level is a part of.
	 * @param level Level within the collection to post.
	 * @param identifier Identifier associated with the device (typically, the
	 *                   Device ID)
	 * @param contentResolver ContentResolver, to get level information.
	 */
	PostScore(String url, String collection, int level, String identifier,
			ContentResolver contentResolver) {
		mURL = url;
		mCollection = collection;
		mLevel = level;
		mOutputText = "";
		mDeviceID = identifier;
		mContent = contentResolver;
	}
	
	/**
	 * If a successful post occurred, return output text that can be displayed
	 * to the end-user.  This may also be an error.
	 * 
	 * @return The resulting text saved from the post.
	 */
	public String getOutputText() { return mOutputText; }

	/**
	 * Post the specific record back to the URL.
	 */
	public void post() {
		// Share the collection name/level/puzzle and the user's best
		// solution back to the server, so that it can see if the best
		// score is on the global top scores.
		String[] arguments = new String[] { mCollection, Integer.toString(mLevel) };
		String selection = "collection=? AND level=?";
		// Only the first matching row is used if several share the collection and level.
		Cursor puzzle = mContent.query(SokobanPuzzle.Puzzle.CONTENT_URI, PROJECTION,
				selection, arguments, null);
		// If no row matches, nothing is posted and the output text stays empty.
		if (puzzle.moveToFirst()) {
			SimpleDateFormat formatter =
				new SimpleDateFormat(GAMETIME_FORMAT);
			try {
				URL url = new URL(mURL);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// data is the form-encoded body that is written to the connection, as name=value
				// pairs joined by &.
				String data = URLEncoder.encode("identifier", "UTF-8") + "=";
				data += URLEncoder.encode(mDeviceID, "UTF-8") + "&";
				
				nameValuePairs.add(new BasicNameValuePair("identifier", mDeviceID));
				data += URLEncoder.encode("name", "UTF-8") + "=";
				// ~ is sent as the name when no best name has been stored.
				String solved_by = "~";
				if (!puzzle.isNull(BESTNAME))
					solved_by = puzzle.getString(BESTNAME);
				data += URLEncoder.encode(solved_by, "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("name", solved_by));
				data += URLEncoder.encode("collection", "UTF-8") + "=";
				data += URLEncoder.encode(mCollection, "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("collection", mCollection));
				data += URLEncoder.encode("level", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(LEVEL), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("level",
						puzzle.getString(LEVEL)));
				data += URLEncoder.encode("puzzle", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(PUZZLE), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("puzzle",
						puzzle.getString(PUZZLE)));
				data += URLEncoder.encode("moves", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(BESTMOVES), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("moves",
						puzzle.getString(BESTMOVES)));
				data += URLEncoder.encode("pushes", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(BESTPUSHES), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("pushes",
						puzzle.getString(BESTPUSHES)));
				data += URLEncoder.encode("solution_time", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(BESTTIME), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("solution_time",
						puzzle.getString(BESTTIME)));
				data += URLEncoder.encode("date_played", "UTF-8") + "=";
				// BESTDATE is passed to the formatter as a Long, which it reads as milliseconds
				// since the epoch.
				data += URLEncoder.encode(
						formatter.format(puzzle.getLong(BESTDATE)),
						"UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("date_played",
						formatter.format(puzzle.getLong(BESTDATE))));
				data += URLEncoder.encode("lurd", "UTF-8") + "=";
				data += URLEncoder.encode(puzzle.getString(BESTSOLUTION), "UTF-8") + "&";
				nameValuePairs.add(new BasicNameValuePair("lurd",
						puzzle.getString(BESTSOLUTION)));

				Log.i("PostScores", "Ready to post data to url " + mURL);
				URLConnection conn = url.openConnection();
				// With output enabled, an HTTP connection sends the body as a POST request.
				conn.setDoOutput(true);
				conn.setDoInput(true);

				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();
				Log.i("PostScores", "Posted data to URL of length " + Integer.toString(data.length()));

				// Get the response
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String http_output;
				// Each line replaces mOutputText, so the last line read decides what is shown.
				while ((http_output = rd.readLine()) != null)  {
					// If the output starts with ERR, it means that some error
					// occurred.  Copy this directly to the output text.  If it
					// doesn't, it has the overall results of the level.  Data
					// will be of the format:
					// P:998;M:65
					//
					// which specifies the position for both pushes and moves. 
					if (http_output.startsWith("ERR:")) {
						mOutputText = http_output;
					} else {
						String[] outputs = http_output.split(";");
						// -1 means the server gave no position for that key.
						int by_moves = -1;
						int by_pushes = -1;
						for (int i = 0; i < outputs.length; i++) {
							// Parsing P:998;M:65 gives by_pushes 998 and by_moves 65. A pair
							// without a value after the colon throws and is reported by the catch
							// below.
							String[] item = outputs[i].split(":");
							if (item[0].equals("M"))
								by_moves = Integer.parseInt(item[1]);
							else if (item[0].equals("P"))
								by_pushes = Integer.parseInt(item[1]);
						}
						
						// Both missing gives one message. Equal positions are shown once for moves
						// and pushes together.
						if (by_moves < 0 && by_pushes < 0)
							mOutputText = "Moves and pushes overall position not a top score globally.";
						else if (by_moves == by_pushes)
							mOutputText = "Moves and pushes overall position: " +
								Integer.toString(by_moves);
						else {
							// Only a positive position is shown here; 0 or -1 reads as not a top
							// score.
							if (by_moves > 0)
								mOutputText = "Moves overall position: " + Integer.toString(by_moves) + "\n";
							else
								mOutputText = "Moves overall position not a top score globally.\n";

							if (by_pushes > 0)
								mOutputText += "Pushes overall position: " + Integer.toString(by_pushes);
							else
								mOutputText += "Pushes overall position not a top score globally.";
						}
					}
				}

				wr.close();
				rd.close();

			} catch (Exception e) {
				// Any failure, including a bad URL, an I/O error or a bad number, replaces the
				// output with the exception message, which can be null.
				mOutputText = e.getLocalizedMessage();
			}
		}
		puzzle.close();
	}
}
