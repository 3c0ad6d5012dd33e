/*
 * Sends the best results of one collection's levels to a remote score service, logging progress in
 * a text box. onCreate shows the layout and starts a worker thread, which queries the provider for
 * levels with a best time above zero and, for each one, builds a PostScore from the score URL,
 * collection, level number, device id and content resolver and posts it. Every change to the text
 * box or dialogs goes back to the main thread through runOnUiThread. A failure on one level shows
 * an alert with the exception's message, and the loop moves on to the next level.
 */
package com.google.android.sokoban;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Layout;

import com.google.provider.SokobanPuzzle;

public class SokobanPostScores extends Activity {

	/**
	 * Column index of "level" in PROJECTION; it must change if the projection order changes.
	 */
	private static final int LEVEL = 1;
	
	private static final String[] PROJECTION = new String[] {
			"_id",
			"level",
			"puzzle",
			"bestdate",
			"bestmoves",
			"bestpushes",
			"besttime",
			"bestsolution",
			"bestname", 
			};
		
	  @Override
	  public void onCreate(Bundle icicle) {
		    super.onCreate(icicle);
			 
			 final Intent intent = getIntent();

			 // If no data was given in the intent, then use our default content provider.
			 if (intent.getData() == null) {
				 // The worker thread reads this URI back through getIntent().getData().
				 intent.setData(SokobanPuzzle.Puzzle.CONTENT_URI);
			 } 
		  
		    setContentView(R.layout.submit_scores);
		    LogTextBox output_text = (LogTextBox) this.findViewById(R.id.submit_output);

		    // Throws NullPointerException if the activity was started without extras.
		    String collection = getIntent().getExtras().getString("collection");
		    output_text.setText("Sending Best Scores for Collection " + collection + "\n");
		    
		    // The thread gets the text box directly and runs on its own; onCreate does not wait
		    // for it.
		    PostScoresThread thread = new PostScoresThread(collection, output_text);
		    thread.start();
		    
	  }
	  

	  private class PostScoresThread extends Thread {

		    LogTextBox mOutputText;
		    String mCollection;
		    
		    PostScoresThread( String collection, LogTextBox outputview ){
		    	mCollection = collection;
		        mOutputText = outputview;
		    }

		    public void run() {
		    	// Gives the worker thread a Looper of its own.
		    	Looper.prepare();
		    	String[] where_args = new String[] { mCollection };
		    	// Only levels with a recorded best time are sent, in level order.
		    	// Closed below, so not handed to the activity to manage.
		    	Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, 
		    		  "collection=? AND besttime > 0",
		    		  where_args, "level ASC");
		    	
		    	// With no matching levels the device id is never read, but the cursor is still
		    	// closed and the completion line still printed.
		    	if( cursor.moveToFirst() ) {
		    		 TelephonyManager telmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		    		 String device_id = telmgr.getDeviceId();
		    		 do {
		    			 try {
	    			    	// Copied to a final local so the UI runnable can read it after the
	    			    	// cursor moves on.
	    			    	final String level = cursor.getString(LEVEL);
		    			    runOnUiThread(new Runnable() {
		    			        public void run() {
		    			            mOutputText.append("Sending level " + level + "...\n");
		    			         }
		    			    });
		    			    
		    			    // The level is passed as an int read from the same column shown in the
		    			    // log line.
		    			    PostScore score_post = new PostScore(getResources().getText(R.string.score_post_url).toString(),
		    			    								 mCollection, cursor.getInt(LEVEL), device_id,
		    			    								 getContentResolver());
		    			    score_post.post();
		    			    final String output = score_post.getOutputText() + "\n";
		    			    runOnUiThread(new Runnable() {
		    			        public void run() {
		    			            mOutputText.append(output);
	    			                Layout layout = mOutputText.getLayout();
	    			                // Before the box is first laid out there is no layout and nothing to scroll.
	    			                if (layout == null) {
	    			                	return;
	    			                }
		    			            // Clamped to 0 so an empty layout still names a valid line;
		    			            // the box then scrolls to show the last line's bounds.
		    			            int last_line = Math.max((layout.getLineCount()-1),0);
	    			                Rect bounds = new Rect();
	    			                layout.getLineBounds(last_line, bounds);
	    			                mOutputText.requestRectangleOnScreen(bounds);
		    			         }
		    			    });
		    			    
		    			} catch (Exception e) {
		    				// Caught per level, so one failed post does not stop the rest.
		    				final String message = e.getLocalizedMessage();
	    			        runOnUiThread(new Runnable() {
	    			            public void run() {
	    				          	new AlertDialog.Builder(SokobanPostScores.this)
	    							.setMessage(message)
	    							.show();
	    		                 }
			    			});
		    			}
		    		} while( cursor.moveToNext() );
		    	}
		    	cursor.close();
			    runOnUiThread(new Runnable() {
			        public void run() {
			            mOutputText.append("Score Posting Complete\n");
			         }
			    });
		 	}
	  }
}
