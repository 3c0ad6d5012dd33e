/*
 * Lists the levels of one collection, named by the "collection" extra of the starting intent, from
 * the puzzle content provider in level order. Each row shows the level number and name, plus two
 * summaries built by a custom view binder: the last attempt and the best result, each with date,
 * moves, pushes and time. Tapping a row hands that row's id back to the caller and closes the
 * list. The options menu either starts SokobanPostScores for the same collection or, after a
 * yes/no dialog, zeroes the stored best results of every level in the collection through the
 * provider.
 */
package com.google.android.sokoban;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.provider.SokobanPuzzle;

import java.text.SimpleDateFormat;

public class SokobanLevelList extends ListActivity {

	/**
	 * Every column the view binder reads must be listed here, or its getColumnIndexOrThrow calls
	 * throw IllegalArgumentException.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id",
			"level",
			"name",
			"lastdate",
			"lastmoves",
			"lastpushes",
			"lasttime",
			"bestdate",
			"bestmoves",
			"bestpushes",
			"besttime",
			"bestname", 
			};
	
	 /**
	  * Menu item ids; they only need to differ from each other, and onCreateOptionsMenu and
	  * onOptionsItemSelected must use the same values.
	  */
	 private static final int CLEAR_BEST_SCORES_MENU = Menu.FIRST;
	 private static final int SUBMIT_BEST_SCORES_MENU = Menu.FIRST + 1;
	 /**
	  * Request code passed with the score-posting activity.
	  */
	 private static final int SUBMIT_BEST_SCORES_REQUEST_CODE = 2;
	 
	 /**
	  * Month/day/two-digit year, then 12-hour time with an AM/PM marker; used for both the last
	  * and the best date.
	  */
	 private final String LASTDATE_FORMAT = "MM/dd/yy h:mmaa";

	 private Cursor mCursor;
	 /**
	  * Collection name from the intent extra, used to filter the query, to limit clearing of best
	  * scores and as the extra for the poster.
	  */
	 private String mCollection;


	 public SokobanLevelList() 
	 {
	 }

	 @Override
	 public void onCreate(Bundle icicle) {
		 super.onCreate(icicle);

		 final Intent intent = getIntent();

		 // If no data was given in the intent, then use our default content provider.
		 if (intent.getData() == null) {
			 // Later calls read the URI back through getIntent().getData(), so setting it here
			 // makes them query the default provider.
			 intent.setData(SokobanPuzzle.Puzzle.CONTENT_URI);
		 } 
		 
		 getListView().setFocusable(true);
		 

		 // getExtras() is null when the intent carries no extras, so starting this activity
		 // without the "collection" extra throws NullPointerException.
		 mCollection = getIntent().getExtras().getString("collection");
		 
		 // Get the levels of the requested collection
		 String[] where_args = { mCollection };
		 // managedQuery ties the cursor's lifecycle to this activity, so it is not closed by hand.
		 mCursor = managedQuery(getIntent().getData(), PROJECTION, "collection=?", where_args, "level ASC");

		 // Bind the levels to the list
		 SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.level_list,
				 mCursor, new String[] { "level", 
				 "name", "lastdate",
				 "bestdate" },
				 new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon1, 
				 android.R.id.icon2 });
		 // One formatter is reused for every row the binder draws.
		 final SimpleDateFormat dateFormat = new SimpleDateFormat(LASTDATE_FORMAT);
		 
		 // Returning true means the binder has set the text itself; the "level" and "name" columns
		 // fall through to false and get the adapter's default text binding. The views bound to
		 // lastdate and bestdate are cast to TextView, so the layout's icon1 and icon2 must be
		 // TextViews.
		 adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			 public boolean setViewValue(View view, Cursor cursor,
					 int columnIndex) {
				 
				 int nLastDateIndex = cursor.getColumnIndexOrThrow
				 			("lastdate");
				 int nBestDateIndex = cursor.getColumnIndexOrThrow
         				("bestdate");
				 if( columnIndex == nLastDateIndex ) {
					 TextView last_date_view = (TextView) view;
					 // A date of zero or less marks a level that has never been played.
					 if( cursor.getLong(nLastDateIndex) > 0 ) {
						 
						 int nLastMovesIndex = cursor.getColumnIndexOrThrow
									("lastmoves");
						 int nLastPushesIndex = cursor.getColumnIndexOrThrow
									("lastpushes");
						 int nLastTimeIndex = cursor.getColumnIndexOrThrow
									("lasttime");

						 // Dates are stored as milliseconds; format(Object) accepts the boxed Long
						 // as a time value.
						 String last_date = dateFormat.format(
								 cursor.getLong(nLastDateIndex));
						 last_date += " - M: " + Integer.toString(
								 cursor.getInt(nLastMovesIndex));
						 last_date += ", P: " + Integer.toString(
								 cursor.getInt(nLastPushesIndex));

						 // Time is stored in seconds and shown as minutes:seconds with a padded
						 // seconds part, e.g. 125 gives "2" and "05", so "T: 2:05".
						 int last_time_total = cursor.getInt(nLastTimeIndex);
						 String last_time_min = Integer.toString(last_time_total / 60);
						 String last_time_sec = (last_time_total % 60) >= 10 ?
									 Integer.toString(last_time_total % 60) :
									 "0" + Integer.toString(last_time_total % 60);
						 last_date += ", T: " + last_time_min + ":" + last_time_sec;

						 last_date_view.setText(last_date);
					 } else {
						 last_date_view.setText("Never");
					 }
					 return true;
				 } else if( columnIndex == nBestDateIndex ) {
					 TextView best_date_view = (TextView) view;
						if( cursor.getLong(nBestDateIndex) > 0 ) {
							int nBestMovesIndex = cursor.getColumnIndexOrThrow(
							"bestmoves");
							int nBestPushesIndex = cursor.getColumnIndexOrThrow(
							"bestpushes");
							int nBestTimeIndex = cursor.getColumnIndexOrThrow(
							"besttime");
							int nBestNameIndex = cursor.getColumnIndexOrThrow(
							"bestname");
							String best_date = dateFormat.format(
									cursor.getLong(nBestDateIndex));
							best_date += " - M: " +  Integer.toString(
									cursor.getInt(nBestMovesIndex));
							best_date += ", P: " +  Integer.toString(
									cursor.getInt(nBestPushesIndex));
							
							int best_time_total = cursor.getInt(nBestTimeIndex);
							String best_time_min = Integer.toString(best_time_total / 60);
							String best_time_sec = (best_time_total % 60) >= 10 ?
										Integer.toString(best_time_total % 60) :
										"0" + Integer.toString(best_time_total % 60);
							best_date += ", T: " + best_time_min + ":" + best_time_sec;
							
							// The name is appended only when the column holds a value.
							if( !cursor.isNull(nBestNameIndex) ) {
								best_date += ", N: " + cursor.getString(nBestNameIndex);
							}
							best_date_view.setText(best_date);
					 
				} else {
					// A bestdate of zero, which clearing best scores writes, shows "N/A".
					best_date_view.setText("N/A");
				}
				 return true;
				 }
				 return false;
			 }
		 });
		 setListAdapter(adapter);
	 }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		 // id is the row's _id; it travels back to the caller as the result intent's action
		 // string.
		 setResult(RESULT_OK, (new Intent()).setAction(Long.toString(id)));
		 finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    Intent intent = null;

		    switch (item.getItemId()) {
		        case SUBMIT_BEST_SCORES_MENU:
		            intent = new Intent();
		            intent.setClass(this, SokobanPostScores.class);
		            intent.putExtra("collection", mCollection);
		            startActivityForResult(intent, SUBMIT_BEST_SCORES_REQUEST_CODE);
		            break;
		            
		        case CLEAR_BEST_SCORES_MENU:
				 	new AlertDialog.Builder(this)
	 				.setTitle(R.string.confirm_yes_no_title)
					.setMessage(R.string.confirm_delete_best_message)
					.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						
							// Zeroing bestdate is what makes each row show "N/A"; bestname is not
							// reset but stays hidden for the same reason.
							ContentValues values = new ContentValues();
							values.put("bestmoves", 0);
							values.put("bestpushes", 0);
							values.put("besttime", 0);
							values.put("bestdate", 0);
							values.put("bestsolution", "");
							// Uses the list URI with a collection filter, so the update covers
							// every level of this collection in one call.
							getContentResolver().update(SokobanPuzzle.Puzzle.CONTENT_URI,
									                    values,
									                    "collection=?",
									                    new String[] { mCollection });
	    					Toast.makeText(SokobanLevelList.this, R.string.best_scores_cleared, Toast.LENGTH_LONG).show();						
						}
					})
					.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					})
					.show();
		            return true;
		    }

	     return false;
	 }

	 @Override
 	 public boolean onCreateOptionsMenu(Menu menu) {
		   super.onCreateOptionsMenu(menu);
		   // Orders 1 and 2 put Clear before Submit in the menu.
		   menu.add(0, CLEAR_BEST_SCORES_MENU, 1, R.string.clear_best_scores_menu)
	                .setIcon(android.R.drawable.ic_menu_delete);
		   menu.add(0, SUBMIT_BEST_SCORES_MENU, 2, R.string.submit_best_scores)
        	        .setIcon(android.R.drawable.ic_menu_upload);

		   return true;
	 }
	 
}
