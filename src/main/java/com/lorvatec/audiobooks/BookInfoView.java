/*
 * Shows one book's title and description and lets the user play it or hear a preview. onCreate
 * reads bookId from the intent extras and loads the text through DatabaseManager. Both buttons
 * first call downloadChapterInfo, which makes sure the book's chapters are stored in
 * UserChapterDatabase, fetching them as JSON from the server if they are not there yet. Play then
 * opens PlayerView for the book. Preview toggles a MediaPlayer that streams one random chapter,
 * and onStop releases it.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class BookInfoView extends Activity implements OnClickListener {
	
	private static String VIEW_NAME = "BookInfoView";
	
	/**
	 * Each screen keeps its own book, set in onCreate.
	 */
	private Long bookID = null;
	private MediaPlayer previewMP = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookinfoview);
		LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayout01);
		
		l.setBackgroundResource(R.drawable.infobackground);
		
		final GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
		adView.showAds(CFC.google.adSenseSpec);
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getLong yields 0 when the "bookId" key is absent.
		bookID = extras.getLong("bookId");
		
		DatabaseManager dbMgr = new DatabaseManager(this);
				
		// The returned map is read under the keys "bookTitle" and "bookDescription".
		HashMap<String, String> nameidExtras = dbMgr.getBookInfo(bookID);
		
		TextView bookTitle = (TextView) this.findViewById(R.id.TextView01);
		bookTitle.setText(nameidExtras.get("bookTitle"));
		bookTitle.setTextColor(Color.BLACK);
		
		TextView bookDescription = (TextView) this.findViewById(R.id.TextView02);
		bookDescription.setText(nameidExtras.get("bookDescription"));
		bookDescription.setTextColor(Color.BLACK);
		
		View playButton = findViewById(R.id.bookinfoplaybutton);
		playButton.setOnClickListener(this);
		
		View previewButton = findViewById(R.id.bookinfopreviewbutton);
		previewButton.setOnClickListener(this);
		
	}
    @Override
    protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, CFC.contants.FLURRY_API_KEY);
    }

    @Override
    protected void onRestart() {
		super.onRestart();
    }
    
    @Override 
    protected void onResume() {
		super.onResume();
    }
    
    @Override
    protected void onPause() {
		super.onPause();
    }
    
    @Override
    protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Any preview is stopped and released once the screen is hidden. Clearing previewMP and
		// the label means the next preview tap starts a new one.
		if (previewMP != null)
		{
			previewMP.stop();
			previewMP.release();
			previewMP = null;
			((Button) findViewById(R.id.bookinfopreviewbutton)).setText("Start Preview");
		}
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
    }
    
	public void onClick(View v) {
		switch(v.getId()){
	    case R.id.bookinfoplaybutton:
	  	  // The player screen opens only after the chapters are known to be stored locally.
	  	  if (downloadChapterInfo())
	  		  startPlayer();
	  	  break;
	    	
	    case R.id.bookinfopreviewbutton:

	    	// The preview also needs stored chapters, because its URL is picked from them.
	    	if (downloadChapterInfo())
	    	{
	    		// A running preview means this tap stops it; otherwise the tap starts a new one.
	    		if (previewMP != null)
	    		{
	    			Button b = (Button) v;
	    	    	b.setText("Start Preview");
	    			previewMP.stop();
	    			previewMP.release();
	    			previewMP = null;
	    		}
	    		else
	    		{
	    			Button b = (Button) v;
	    	    	// The label always names the action the next tap will take.
	    	    	b.setText("Stop Preview");
	    	    	UserChapterDatabase db = new UserChapterDatabase(this);
	    	    	String url = db.getRandomChapterUrl(bookID);
	    	    	db.close();
	    	    	// Each preview gets its own MediaPlayer, which is released when the preview
	    	    	// stops or the screen is hidden.
	    	    	this.previewMP = new MediaPlayer();
		            try {
						this.previewMP.setDataSource(url);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	try {
						// prepareAsync returns at once and the preview starts when the stream is
						// ready. A source that failed to set throws here and is never started.
						this.previewMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
						this.previewMP.prepareAsync();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
	    		}	    		
	    	}
	    	break;
		}
	}
	
	/**
	 * Returns true once this book's chapters are in UserChapterDatabase, either because they were
	 * already there or because a download was parsed and addChapters succeeded. Otherwise it
	 * returns false. The network read happens on the calling thread.
	 */
	public boolean downloadChapterInfo()
	{
  	  UserChapterDatabase db = new UserChapterDatabase(this);
  	   
  	  //quick check to see if we have the data already
  	  boolean finished = false;
  	  
  	  // If the chapters are already stored, the network request is skipped.
  	  if (db.doChaptersExistForBookId(bookID))
  	  {
  		finished = true;
  	  }
  	  else
  	  {
  		  URL url = null;
	
  			try {
  				// The chapter list is requested by appending the numeric book id to the path.
  				url = new URL("https://app.books-service.example/books/show/"
  						+ bookID);
  			} catch (MalformedURLException e) {
  				e.printStackTrace();
  			}
  			BufferedReader in = null;

  			try {
  				in = new BufferedReader(new InputStreamReader(url.openStream()));
  			} catch (IOException e1) {
  				e1.printStackTrace();
  			}

  			String inputLine;
			JSONArray ja = null;
			try {
				// the connection may have failed above
				if (in != null) {
					// Each line replaces ja, so only the last line's array is stored. For example,
					// a two-line reply keeps just the second line.
					while ((inputLine = in.readLine()) != null) {
						ja = new JSONArray(inputLine);
					}
					in.close();
					if (db.addChapters(ja, bookID))
						finished = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
  	  }		
		
		// The database is closed on every path, whether the chapters were found, downloaded or
		// not.
		db.close();
		return finished;
	}

	private void startPlayer() 
	{
		Intent playerView = new Intent(this, PlayerView.class);
		Bundle b = new Bundle();
		// Passed under the same "bookId" key this screen reads, so PlayerView gets the same id.
		b.putLong("bookId", bookID);
		playerView.putExtras(b);
		startActivity(playerView);
	}
		
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
	    // This screen uses id 2 for email, and its onOptionsItemSelected switches on 0, 2 and 3 to
	    // match.
	    menu.add(0, 0, 0, "Settings");
	    menu.add(0, 2, 0, "Email Us");
	    menu.add(0, 3, 0, "Other Books/Apps");
	    return true;
	}	
	
	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
	    	startActivity(launchPreferencesIntent);
	        return true;
	    case 2:
	    	this.getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    	return true;
	    case 3:
	    	Intent launchPreferencesIntentNew = new Intent().setClass(this, CFCOtherBooksView.class);
	    	startActivity(launchPreferencesIntentNew);
	    	return true;
	    }
	    return false;
	}

}
