/*
 * Shows a randomly chosen audiobook's title and description, and lets the user play it, preview a
 * random chapter, or pick another book. A random book id goes into the shared bookID field, and
 * the labels are then filled from the local book database. Play and preview both first call
 * downloadChapterInfo, which fills the chapter database from the server when it has no chapters
 * for that book. The preview is a streaming MediaPlayer held in previewMP, toggled by its button
 * and released in onStop.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

public class SurpriseMeView extends Activity implements OnClickListener {
    private static String VIEW_NAME = "BookInfoView";
    /**
     * Static, so every instance of this activity shares one current book id; getRandomBook sets
     * it, and the play, preview and download code all read it.
     */
    private static Long bookID = null;
    /**
     * Non-null exactly while a preview is preparing or playing; the preview button and onStop both
     * use this to decide whether to stop it.
     */
    private MediaPlayer previewMP = null;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surprisemeview);
        
        GoogleAdView adView = (GoogleAdView) this.findViewById(R.id.adview);
        adView.showAds(CFC.google.adSenseSpec);
        
        View playButton = findViewById(R.id.bookinfoplaybutton);
        playButton.setOnClickListener(this);
        
        View surprisemebutton = findViewById(R.id.surprisemebutton);
        surprisemebutton.setOnClickListener(this);
        
        View previewButton = findViewById(R.id.surprisepreviewbutton);
        previewButton.setOnClickListener(this);
        
        // Choosing the book here means the labels are filled before the first click, so the play
        // and preview handlers always find a book id set.
        getRandomBook();
        
    }
	
	protected void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    
	}
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	    
	    // Releasing the player and resetting the label here keeps the button text in step with
	    // previewMP when the activity comes back.
	    if( this.previewMP != null){
	    	this.previewMP.stop();
	    	this.previewMP.release();
	    	this.previewMP = null;
	    	((Button) findViewById(R.id.surprisepreviewbutton)).setText("Start Preview");
	    }
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookinfoplaybutton:
			// The player screen is only opened once the book's chapters exist locally, either
			// already cached or just downloaded.
			if(downloadChapterInfo()){
				startPlayer();
			}
			break;
		case R.id.surprisemebutton:
			getRandomBook();
			break;
		case R.id.surprisepreviewbutton:
			// The preview URL comes from the chapter database, so chapters must be present before
			// a random chapter can be picked.
			if(downloadChapterInfo()){
				
				// Second click: stop and release the running preview and restore the label, so the
				// next click starts a fresh player.
				if(this.previewMP != null){
					Button b = (Button) v;
					b.setText("Start Preview");
					this.previewMP.stop();
					this.previewMP.release();
					this.previewMP = null;
				}else{
					Button b = (Button) v;
					b.setText("Stop Preview");
					UserChapterDatabase db = new UserChapterDatabase(this);
					String url = db.getRandomChapterUrl(this.bookID);
					db.close();
					
					previewMP = new MediaPlayer();
					
					// A failure here is only logged; the prepareAsync call below then throws
					// IllegalStateException, which is also caught.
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
	
	public void getRandomBook(){
		DatabaseManager databaseManager = new DatabaseManager(this);
		// Overwrites the static id, so later play or preview clicks act on this new book.
		this.bookID = databaseManager.getRandomBookIdLong();
		
		loadBookInfoLabels();
	}
	
	public void loadBookInfoLabels(){
		DatabaseManager databaseManager = new DatabaseManager(this);
		// The map is read by the keys bookTitle and bookDescription.
		HashMap<String, String> map = databaseManager.getBookInfo(this.bookID);
		
		TextView bookTitle = (TextView) findViewById(R.id.booktitle);
		bookTitle.setText(map.get("bookTitle"));
		
		TextView bookDescription = (TextView) findViewById(R.id.bookdescription);
		bookDescription.setText(map.get("bookDescription"));
		
	}
	
	
	/*
	 * Figure out what chapters are available and then download and insert them into database
	 */
	public boolean downloadChapterInfo(){
		boolean finished = false;
		UserChapterDatabase db = new UserChapterDatabase(this);
		
		// Chapters already stored for this book mean there is no network call, and the method
		// returns true at once.
		if (db.doChaptersExistForBookId(this.bookID)){
			finished = true;
		}else{
			URL url = null;
			try {
				// The book id is appended to the path, so id 42 requests .../books/show/42.
				url = new URL("http://books-app.example/books/show/"
						+ this.bookID);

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
			JSONArray json = null;
			try {
				// the connection may have failed above
				if (in != null) {
					// Each line is parsed as a whole JSON array and replaces the previous one, so
					// only the last line is kept. With an empty body, json stays null when passed
					// to addChapters.
					while ((inputLine = in.readLine()) != null) {
			            json = new JSONArray(inputLine);
			        }
					in.close();
					
					// The result is true only when the insert succeeds; every caught exception
					// above leaves it false, and the play or preview action is then skipped.
					if(db.addChapters(json, this.bookID)){
						finished = true;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
					
		}
		db.close();
		return finished;
	}
	
	private void startPlayer(){
    	Intent playerView = new Intent(this, PlayerView.class);
    	Bundle b = new Bundle();
    	// PlayerView reads the book under the key bookId.
    	b.putLong("bookId", this.bookID);
    	playerView.putExtras(b);
    	startActivity(playerView);
    }
	
	
		
	    /**
	     * Add the menuitems.
	     *
	     * @param menu the menu
	     * @return true if successful.
	     */
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	            /* 0 is to simlify menu grouping.
	             * 1 is the item id. just to identify the item.
	             * 2 is the item order.
	             */
	            menu.add(0, 0, 0, "Settings");
	            // Item ids 0, 2 and 3 are the cases matched in onOptionsItemSelected.
	            menu.add(0, 2, 0, "Email Us");
	            menu.add(0, 3, 0, "Other Books/Apps");
	            
	            return true;
	    }

	    /**
	     * Check what the user hit.
	     *
	     * @param item menu item
	     * @return true if selected item is recognized.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	            switch (item.getItemId()) {
	                    case 0:
	                    	Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
	                        startActivity(launchPreferencesIntent);
	                        return true;
	                    case 2:
	                    	    // The chooser is started from the application context rather than
	                    	    // the activity, so FLAG_ACTIVITY_NEW_TASK is required.
	                    	    getApplicationContext().startActivity(
	                    	    		Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    					return true;
	                    case 3:
	                    	Intent launchPreferencesIntentNew = new Intent().setClass(this, CFCOtherBooksView.class);
	                        startActivity(launchPreferencesIntentNew);
	                        return true;
	                    default:
	            }
	            return false;
	    }
}
