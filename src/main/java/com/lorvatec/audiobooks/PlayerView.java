/*
 * Plays one book's chapters and shows their progress. onCreate reads the bookId extra, loads the
 * chapter URL list, then binds to AudioPlayerService and DownloadService. The player connection
 * hands the list to the service and starts playback. The download connection either starts
 * downloads or leaves that to the download button, depending on a preference. While playing, a
 * java.util.Timer ticks each second on a background thread and posts reloadLabels to the UI thread
 * to refresh the time labels, seek bar, part text and sleep label. playerService stays null until
 * its connection arrives, so the playback handlers rely on the service already being bound.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player UI
 * 
 * The actual mediaplayer object is controlled by the IAudioPlayerService object
 *
 */
public class PlayerView extends Activity implements View.OnClickListener {

	// object states/track variables ------------------------------------------------------
	private static final String VIEW_NAME = "PlayerView";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to build each dialog.
	 */
	private static final int DIALOG1_KEY = 0;			  // progress dialog
	private static final int CHAPTER_LIST_DIALOG= 1;	  // list of chapters
	private static final int DOWNLOAD_ERROR = 20;
	private static final int SLEEP_LIST_DIALOG = 25;

	/**
	 * Static, so it is shared by every PlayerView instance; only loadPlayerWithCurrentUrl sets it
	 * and only clearPlayerAndTimer clears it.
	 */
	private static MediaPlayer mp 		= null;
	private static String PREFS_NAME 	= CFC.contants.PREFS_NAME;
	/**
	 * Created anew in each onCreate, handed to AudiobookFileManager, and returned by
	 * onCreateDialog for DIALOG1_KEY.
	 */
	private static ProgressDialog dialog= null;							// lets user cancel background thread

	private Long bookID = null;
	private String playerUrl = null;
	/**
	 * Filled by loadChapterInfo; entry i appears to the user as "Part i+1".
	 */
	private ArrayList<String> chapterList = null;						// list of chapter URLs
	/**
	 * Read only by loadPlayerWithCurrentUrl; the part label uses the service's own chapter index
	 * instead.
	 */
	private int currentChapterIndex = 0;
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so every restart creates a new Timer.
	 */
	private Timer playTimer = null;										// timer for UI updates


	// View Controls ---------------------------------------------------------------------
	private TextView elapsedTime = null;								// elapsed time of track
	private TextView remainingTime = null;								// remaining time of track
	private TextView currentChapterText = null;							// Part 2 of 12...
	private TextView downloadLabel = null;								// downloading... paused...
	private ServiceConnection playerConnection = null;					// connection to the AudioPlayerService
	private IAudioPlayerService playerService = null;					// service reference
	private ServiceConnection downloadServiceConnection = null;			// connection to the DownloadService
	private IDownloadService downloadService = null;					// service reference

	// download control button
	private Button downloadButton = null;

	// player control buttons
	private ImageButton playPauseButton = null;
	/**
	 * Chooses the branch in onPlayPause; onPlay clears it, and onPlayerPause and reloadLabels set
	 * it.
	 */
	private boolean isPaused = true;

	// sleep timer button
	private Button sleepButton = null;
	
	private boolean forcedPause = false;

	/**
	 * Called when activity is created: onCreate -> onStart -> onRestoreInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/*
		 * Progress dialog setup
		 */
		dialog = new ProgressDialog(this);
		// Horizontal, determinate and cancelable, and shared with AudiobookFileManager through the
		// static setter below.
		dialog.setTitle("Downloading");
		dialog.setMessage("Please wait while loading...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		AudiobookFileManager.setProgressDialog(dialog); 

		setContentView(R.layout.playerview);

		/*
		 * Get extras and load into chapter list
		 */
		this.bookID = this.getIntent().getExtras().getLong("bookId");
		// This must run after bookID is set, because it queries by bookID. It must also run before
		// either service is bound, because both connection callbacks pass chapterList on.
		loadChapterInfo();

		DatabaseManager dbm = new DatabaseManager(this);
		// The returned map is read with the keys "bookTitle" and "authorName".
		HashMap<String,String> bookInfo= dbm.getBookInfo(bookID);

		// Set the book title and author
		TextView bookTitle = (TextView)findViewById(R.id.player_bookTitle);
		bookTitle.setText(bookInfo.get("bookTitle"));

		TextView authorName = (TextView)findViewById(R.id.player_book_author);
		authorName.setText(bookInfo.get("authorName"));

		/*
		 * Assign labels, text views, and image buttons.
		 */
		this.downloadLabel 			= (TextView)findViewById(R.id.player_downloading_label);
		this.currentChapterText		= (TextView)findViewById(R.id.player_currentChapterText);
		this.elapsedTime 			= (TextView)findViewById(R.id.elapsedTime);
		this.remainingTime 			= (TextView)findViewById(R.id.remainingTime);
		this.playPauseButton		= (ImageButton)findViewById(R.id.player_play_button);
		this.sleepButton			= (Button)findViewById(R.id.sleepButton);

		/*
		 * Listen to the play back seek bar's user interation
		 */
		SeekBar playerSeekBar = (SeekBar)findViewById(R.id.player_seekbar);
		// The bar's max is 100 (set in onPlay), so progress is a percentage of the track duration.
		playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			/*
			 * User dropped handle, resume the time, and seek to the same amount of time into the player
			 */
			public void onStopTrackingTouch(SeekBar seekBar) {
				// For example, with a duration of 600 and a drop at 25, the seek goes to 150,
				// elapsed shows "02:30" and remaining shows "07:30".
				int progress = seekBar.getProgress();
				// The timer was already stopped in onStartTrackingTouch; cancelling again covers a
				// drag that started before any timer existed.
				if (playTimer != null){
					playTimer.cancel();
				}
				int duration = playerService.getDuration();
				int timeInSeconds = (int)(duration * (progress/100.0));
				elapsedTime.setText(formatAsTime(timeInSeconds));
				// Remaining time is clamped at 0 so that a rounding overshoot never shows a
				// negative value.
				remainingTime.setText(formatAsTime((duration - timeInSeconds) < 0 ? 0 : (duration - timeInSeconds)));
				playerService.seekTo(timeInSeconds);
				playTimer = new Timer();
				// Restarted only after the seek, so the first tick one second later shows the new
				// position and not the old one.
				playTimer.scheduleAtFixedRate(new onTimer(), 1000, 1000);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the once-a-second refresh so it cannot move the handle while the user
				// drags it.
				if (playTimer != null){
					playTimer.cancel();
				}
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also fires for the programmatic setProgress in reloadLabels, and it can
				// fire before the service connects, hence the null check.
				if (playerService != null){
					int duration = playerService.getDuration();
					int timeInSeconds = (int)(duration * (progress/100.0));
					elapsedTime.setText(formatAsTime(timeInSeconds));
					remainingTime.setText(formatAsTime((duration - timeInSeconds) < 0 ? 0 : (duration - timeInSeconds)));
				}
			}
		});

		/*
		 * Setup up the player service
		 */
		Intent playerServiceIntent = new Intent(this,AudioPlayerService.class);
		this.playerConnection = new ServiceConnection(){

			// listener class, bind to that service
			public void onServiceConnected(ComponentName name, IBinder service) {
				playerService = (IAudioPlayerService)service;

				// The service receives the chapter list before play is requested, so onPlay below
				// has something to play.
				playerService.loadNewChapterList(chapterList, bookID);
				
				// Playback starts as soon as the player service is bound.
				onPlay(null);
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds this
		// connection.
		bindService(playerServiceIntent, playerConnection , Context.BIND_AUTO_CREATE);

		/*
		 * Setup up the download service
		 */
		Intent downloadServiceIntent = new Intent(this,DownloadService.class);

		// set the button
		this.downloadButton = (Button)findViewById(R.id.donwload_control_button);
		this.downloadServiceConnection = new ServiceConnection(){

			// listener class, bind to that service
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = (IDownloadService)service;
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PlayerView.this);
				// Auto start is assumed when the preference was never set.
				boolean shouldAutoStartDownloads = settings.getBoolean("auto_start_download", true);
				
				// if true, automatically start downloads, otherwise, show the start downloads button
				if (shouldAutoStartDownloads){
					
					// start download service automatically
					downloadService.setView(downloadLabel,downloadButton);
					// A null or empty list means nothing to fetch: an error dialog is shown, and
					// the button is toggled by its current label.
					if (chapterList != null && chapterList.size() > 0)
						downloadService.download(chapterList, bookID);
					else{
						showDialog(DOWNLOAD_ERROR);
						onDownloadButtonPressed(null);
					}
					
				}
				else {
					
					// manual start downloads
					onDownloadButtonPressed(null);
				}


			}
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		bindService(downloadServiceIntent, downloadServiceConnection, Context.BIND_AUTO_CREATE);

		// show ads
		GoogleAdView googleAdView = (GoogleAdView)this.findViewById(R.id.adview);
		googleAdView.showAds(CFC.google.adSenseSpec);
	}

	// Some default methods for Activity class
	@Override
	protected void onStart() {
		super.onStart();

		// register with Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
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
	// save the last book played
	protected void onStop() {
		super.onStop();

		// stop track with Flurry
		FlurryAgent.onEndSession(this);

		// remember the last book played
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Saved under "lastBookPlayed" in the PREFS_NAME file on every stop, not only on exit.
		editor.putLong("lastBookPlayed",bookID);
		editor.commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Releases both connections bound in onCreate, and stops the label timer.
		unbindService(this.playerConnection);
		unbindService(this.downloadServiceConnection);
		if (playTimer != null){
			playTimer.cancel();
		}
	}
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	public void chapterListButtonTapped(View v){
		this.showDialog(CHAPTER_LIST_DIALOG);
	}
	
	public void sleepButtonTapped(View v){
		this.showDialog(SLEEP_LIST_DIALOG);
	}
	
	/**
	 * The button's label text is the only download state: "Cancel Downloads" stops, "Start
	 * Downloads" starts, and any other label does nothing. Changing either string breaks the
	 * toggle. For example, cancelling with 3 of 12 parts saved shows "Downloads Paused (3/12)".
	 */
	public void onDownloadButtonPressed(View v){
		
		// stop download
		if (downloadButton.getText().toString().equalsIgnoreCase("Cancel Downloads")){
			this.downloadService.stop();
			
			// set label
			int numChapters = AudiobookFileManager.getNumberOfDownloadChapters(this, null, bookID);
			
			String label = "Downloads Paused ("+numChapters+"/"+chapterList.size()+")";
			downloadLabel.setText(label);
			downloadButton.setText("Start Downloads");
			
		}
		else if (downloadButton.getText().toString().equalsIgnoreCase("Start Downloads")){
			this.downloadButton.setText("Cancel Downloads");
			// The label and button are passed before download starts, so the service has its views
			// when it begins.
			this.downloadService.setView(this.downloadLabel, this.downloadButton);
			this.downloadService.download(this.chapterList, this.bookID);
		}

	}
	/*
	 * Playback controls
	 */
	public void onPrevious(View view){
		this.playerService.previousTrack();
		// onPlay follows each track change to start playback, re-attach the player listeners and
		// restart the label timer.
		this.onPlay(null);
	}
	
	public void onB30(View view){
		this.playerService.back30();
	}
	
	/**
	 * Through showDialog, the Activity calls this once per id and then reuses the dialog it
	 * returned. So the chapter rows reflect chapterList as it was on first display.
	 */
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder;
	    switch(id) {
	    case DIALOG1_KEY:
	    	
	        return PlayerView.dialog;
	    case CHAPTER_LIST_DIALOG:
	    	
	    	// gather the data
	    	ArrayList<HashMap<String,String>> chaptersList = new ArrayList<HashMap<String,String>>();
	    	
	    	// count is declared here and reused by the sleep case, since both cases share one
	    	// switch scope.
	    	int count = chapterList.size();
	    	for (int i =0; i < count; i++)
	    	{
	    		// get info
	    		HashMap<String,String> cmap = new HashMap<String,String>();
	    		String name = "Part "+(i + 1);
	    		cmap.put("rowName", name);
	    		
	    		// store it
	    		chaptersList.add(cmap);
	    	}
	    	
	    	// add the data
	    	ListAdapter ladapter = new SimpleAdapter(this, chaptersList,
                R.layout.audiobooks_main_list_item,
                new String[]{"rowName"}, new int[]{R.id.title});

	    	builder =  new AlertDialog.Builder(this)
				   .setTitle("Select Chapter")
				   .setAdapter(ladapter, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	// which is the zero-based row position, which equals the chapter
				        	// index.
				        	playerService.goToChapterIndex(which);
				        	onPlay(null);
				        }
				    });

	    	// set it, and return it
	    	return builder.create();
	    case SLEEP_LIST_DIALOG:
	    	
	    	// gather the data
	    	ArrayList<HashMap<String,String>> sleepList = new ArrayList<HashMap<String,String>>();
	    	
	    	count = 5;
	    	for (int i =0; i < count; i++)
	    	{
	    		// get info
	    		HashMap<String,String> cmap = new HashMap<String,String>();
	    		// Rows 0 to 3 read 15, 30, 45 and 60 Min; row 4 cancels the timer.
	    		String name = i < 4 ? (((i+1)*15) +" Min") : "Cancel Sleep Timer";
	    		cmap.put("rowName", name);
	    		
	    		// store it
	    		sleepList.add(cmap);
	    	}
	    	
	    	// add the data
	    	ListAdapter ladapterSleep = new SimpleAdapter(this, sleepList,
                R.layout.audiobooks_main_list_item,
                new String[]{"rowName"}, new int[]{R.id.title});

	    	builder =  new AlertDialog.Builder(this)
				   .setTitle("Select Sleep Time")
				   .setAdapter(ladapterSleep, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	if (which < 4)
				        	{
				        		// The service is given seconds: row 2 gives (2+1)*15*60 = 2700.
				        		playerService.startSleepTimer((which + 1) * 15 * 60);
				        	}
				        	else
				        	{
				        		playerService.stopSleepTimer();
				        	}
				        }
				    });

	    	// set it, and return it
	    	return builder.create();
	    // show() displays the dialog right away and returns it, and that returned dialog is what
	    // the Activity caches.
	    case DOWNLOAD_ERROR:
	    	
	    	// set it, and return it
	    	return new AlertDialog.Builder(this)
				   .setTitle("Download Error")
				   .setMessage("An error occured while downloading, please try again in a few moments by restarting this book from the book info screen.").show();
	    }
	    // Any id not handled above gets no dialog.
	    return null;
	}
	
	public void onPlayPause(View v){
		
		if (isPaused){
			this.onPlay(null);
		}
		else{
			this.onPlayerPause(null);
		}
	}

	/**
	 * The caller must ensure playerService is bound. Each call replaces the completion and
	 * buffering listeners on the service's MediaPlayer and recreates the refresh timer, so calling
	 * it after every track change keeps them current.
	 */
	public void onPlay(View v){

		// update icon to pause icon
		this.isPaused = false;
		this.playPauseButton.setImageResource(R.drawable.pause);

		SeekBar seekBar = (SeekBar)this.findViewById(R.id.player_seekbar);
		seekBar.setMax(100);
		// Buffered progress is cleared until the new track reports its own buffering.
		seekBar.setSecondaryProgress(0);

		// check for network availability
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		connMgr.getActiveNetworkInfo();

		// get the audio player service and attach the time to its update function
		if (playTimer != null){
			playTimer.cancel();
		}

		// start the service player
		playerService.play();
		playerService.isCurrentUrlLocal();
		
		// move on to the next chapter when this one finishes
		playerService.mediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			  @Override
			  public void onCompletion(MediaPlayer mPlayer) {
				  // When a track finishes, onNext runs nextTrack and then onPlay, so the parts
				  // play one after another.
				  PlayerView.this.onNext(null);
			  }
			});

		// show buffering progress on the seek bar
		playerService.mediaPlayer().setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer player, final int percent) {
				SeekBar seekBar = (SeekBar)PlayerView.this.findViewById(R.id.player_seekbar);
				seekBar.setMax(100);
				// The buffering percent, 0 to 100, maps directly onto the bar's max of 100.
				seekBar.setSecondaryProgress(percent);
			}
		});

		// start timer
		playTimer = new Timer();
		// The first tick comes after 1000 ms, then one every 1000 ms.
		playTimer.scheduleAtFixedRate(new onTimer(), 1000, 1000);
	}
	public void onPlayerPause(View v){

		// update icon to play icon
		this.isPaused = true;
		this.playPauseButton.setImageResource(R.drawable.play);
		// playTimer is left running here; the next tick in reloadLabels sees the player is stopped
		// and cancels it.
		playerService.pause();


	}
	public void onF30(View view){
		this.playerService.forward30();
	}
	public void onNext(View view){
		this.playerService.nextTrack();
		this.onPlay(null);
	}

	/**
	 * Timer tasks run on the timer's own thread, and views may only be touched on the UI thread,
	 * so each tick posts reloadLabels there.
	 */
	class onTimer extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	reloadLabels();
	            }
	        });
		}
	}
	
	/**
	 * Resets the shared static player and stops and drops the timer, leaving both null.
	 */
	public void clearPlayerAndTimer(){

		if (mp != null){
			mp.reset();
			mp = null;
		}

		if (playTimer != null){
			playTimer.cancel();
			playTimer = null;
		}
	}

	/**
	 * Reuses the static player after a reset, or adopts the service's MediaPlayer the first time.
	 * It then loads chapterList[currentChapterIndex] and prepares it synchronously. Failures are
	 * only printed, so the player can end up unprepared without any error reaching the caller.
	 */
	public void loadPlayerWithCurrentUrl(){

		if (mp != null){
			mp.reset();

		}
		else{
			mp = playerService.mediaPlayer();
		}

		try {
			this.playerUrl = chapterList.get(currentChapterIndex);
			mp.setDataSource(this.playerUrl);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns true, whatever the query returned.
	 */
	public Boolean loadChapterInfo()
	{
		UserChapterDatabase udb = new UserChapterDatabase(this);
		this.chapterList = udb.getChapterArrayList(this.bookID);
		udb.close();

		return true;
	}

	public void setStateLabel(String text){
	}

	public String formatAsTime(int seconds)
	{
		int hours = 0;
		int minutes = 0;
		int leftOver = 0;

		// Worked example: 3725 gives 1 hour, leftOver 125, 2 minutes and 3725 % 60 = 5, so
		// "01:02:05". Input 125 gives "02:05". Since 3600 is a multiple of 60, seconds % 60 equals
		// the remainder of leftOver.
		hours = seconds / 3600;

		leftOver = seconds - (hours * 3600);

		minutes = leftOver / 60;

		leftOver = seconds % 60;

		String time = null;
		
		if (hours > 0){
			time = String.format("%02d:%02d:%02d",
					hours,
					minutes,
					leftOver
			);
		}
		else{
			time = String.format("%02d:%02d",
					minutes,
					leftOver
			);
		}

		return time;

	}
	/**
	 * When the player is not playing, whether from a pause or the end of a track, the timer stops
	 * and the button switches back to play. So the UI follows the player even when the pause came
	 * from somewhere else.
	 */
	public void reloadLabels(){
		// reload player progress label
		if (!playerService.mediaPlayer().isPlaying()) {
			playTimer.cancel();
			this.playPauseButton.setImageResource(R.drawable.play);
			this.isPaused = true;
		}
		else{
			// set duration
			int duration = playerService.getDuration();
			int elapsedTimeValue = playerService.getCurrentTime();

			this.elapsedTime.setText(formatAsTime(elapsedTimeValue));
			this.remainingTime.setText(formatAsTime((duration - elapsedTimeValue) < 0 ? 0 : (duration - elapsedTimeValue)));
			// The service index is zero-based, so index 2 of 12 shows "Part 3 of 12".
			this.currentChapterText.setText(String.format("Part %d of %d",playerService.getCurrentChapterIndex() + 1,this.chapterList.size()));

			SeekBar seekBar = (SeekBar)this.findViewById(R.id.player_seekbar);
			// The float cast avoids integer division: 90 of 360 gives 25, where integer math would
			// give 0.
			int progress = (int)(((float)playerService.getCurrentTime()/playerService.getDuration()) * 100.0);
			seekBar.setProgress(progress);
			
			// update sleep timer
			int sleepTime = this.playerService.getSleepTime();
			// The remaining sleep time is shown in seconds, for example 2700 shows " 45:00"; at 0
			// the button text is cleared.
			if (sleepTime > 0){
				
				this.sleepButton.setText(" " + formatAsTime(sleepTime));
			}
			else{
				this.sleepButton.setText("");
			}

			// in case player service clears out mediaplayer
			if (playerService.mediaPlayer() == null){
				playTimer.cancel();
			}

		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0 to 3 are the values switched on in onOptionsItemSelected.
		menu.add(0, 0, 0, "Settings");		
		menu.add(0, 1, 0, "Email Us");	
		menu.add(0, 2, 0, "Shut Down Player");		
		menu.add(0, 3, 0, "Other Books/Apps");	

		return true;
	}
	
	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent i = new Intent().setClass(this, SettingsView.class);
			startActivity(i);
			return true;
		case 1:
			
			// send email
			getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		case 2:
			// finish leads to onDestroy, which unbinds both services.
			finish();
			return true;
		case 3:
			Intent i2 = new Intent().setClass(this, CFCOtherBooksView.class);
			startActivity(i2);
			return true;

			
		}
		return false;
	}
}
