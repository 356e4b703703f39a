/*
 * Plays an audiobook's chapters through one static MediaPlayer and lets bound clients drive it
 * through the binder returned from onBind. A client passes a chapter url list and book id to
 * loadNewChapterList, which restores that book's saved chapter index and seconds from shared
 * preferences, loads the chapter (using a downloaded copy when AudiobookFileManager finds one) and
 * seeks to the saved time. Binding posts an ongoing notification and registers a phone listener
 * that pauses on ringing. Destroying the service saves the bookmark, then cancels the
 * notification, sleep timer and listener and releases the player. The sleep timer counts sleepTime
 * down once per second on a Timer thread and pauses when it drops below zero.
 */
package com.lorvatec.audiobooks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerService extends Service
{
  /**
   * Static so that isMediaPlayerPlaying and the widget can answer without a bound instance. The
   * player is shared by every instance of the service.
   */
  static MediaPlayer mediaPlayer = null;
  /**
   * An empty string means nothing is loaded; loadNewUrl compares against this value to skip
   * reloading the chapter already playing.
   */
  private static String currentUrl = "";
  /**
   * Must be set by loadNewChapterList before any chapter navigation, since those methods index
   * into it.
   */
  private static ArrayList<String> chapterUrlList = null;
  private int currentChapterIndex = 0;
  /**
   * Bookmarked position in seconds, read by loadBookmark and used for the seek after a book is
   * loaded.
   */
  private int currentChapterTime = 0;
  /**
   * Seconds left on the sleep timer; -10 means no timer was started or it was stopped, -100 means
   * it ran out and paused the player.
   */
  private int sleepTime;
  private Timer sleepTimer;
  private long currentBookId = 0;
  private static String PREFS_NAME = "com.lorvatec.audiobooks.prefs.bookmarks";
  /**
   * True only while the current chapter plays from a local file; onDestroy then saves the real
   * position, otherwise it saves time 0.
   */
  private boolean shouldBookmark = false;
  private boolean isCurrentUrlLocal = false;
  private MyServiceBinder serviceBinder = new MyServiceBinder();
  private PhoneStateListener callListener = null;
  /**
   * Same id posts the notification in onBind and cancels it in onDestroy.
   */
  private static int PLAYER_NOTIFICATION = 1;

  /**
   * Each method works on the outer service's fields and on the shared static player.
   */
  public class MyServiceBinder extends Binder implements IAudioPlayerService
  {

    public boolean isCurrentUrlLocal()
    {
      return AudioPlayerService.this.isCurrentUrlLocal;
    }

    public String getCurrentUrl()
    {
      return currentUrl;
    }

    public void pause()
    {
      if (mediaPlayer != null)
      {
        mediaPlayer.pause();
      }
    }

    public void play()
    {
      // Needs a player to exist already; the info listener only logs and returns false, so it
      // claims no event.
      mediaPlayer.start();
      mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
      {

        public boolean onInfo(MediaPlayer mp, int what, int extra)
        {
          Log.v("player info", "what" + what + "  Extras" + extra);
          return false;
        }
      });

    }

    public void nextTrack()
    {
      // At the last chapter the index is put back and nothing reloads, e.g. with 5 chapters index
      // 4 becomes 5, fails the check and returns to 4.
      currentChapterIndex++;
      if (currentChapterIndex >= chapterUrlList.size())
      {
        currentChapterIndex--;
      }
      else
      {
          loadPlayerWithCurrentUrl();
      }
    }

    public void previousTrack()
    {
      // At the first chapter the index is clamped back to 0 and the player is left as it is.
      currentChapterIndex--;
      if (currentChapterIndex < 0)
      {
        currentChapterIndex = 0;
      }
      else
      {
        loadPlayerWithCurrentUrl();
      }
    }

    public void forward30()
    {
      if (mediaPlayer != null)
      {
        // Positions are in milliseconds, so 30000 is thirty seconds.
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 30000);
      }
    }

    public void back30()
    {
      if (mediaPlayer != null)
      {
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 30000);
      }

    }

    public void seekTo(int seekToTime)
    {
      if (mediaPlayer != null)
      {
        // Takes seconds and converts to milliseconds, e.g. 90 becomes 90000.
        mediaPlayer.seekTo(seekToTime * 1000);
      }
    }

    public void goToChapterIndex(int index)
    {
      // Only the upper bound is checked before the chapter is loaded.
      if (index < chapterUrlList.size())
      {
        currentChapterIndex = index;
        loadPlayerWithCurrentUrl();
      }
    }


    /**
     * The task first runs one second after the start; with time 60 sleepTime reaches 0 after 60
     * ticks and the 61st tick drops it to -1 and pauses.
     */
    public void startSleepTimer(int time)
    {
      // timer cancel if already running 
      if (sleepTimer != null)
        sleepTimer.cancel();
      // remaining time, counted down once per second
      sleepTime = time;
      // start timer
      sleepTimer = new Timer();
      // start task that gets called every second
      sleepTimer.scheduleAtFixedRate(new sleepTimeAction(), 1000, 1000);
    }

    public void stopSleepTimer()
    {
      if (sleepTimer != null)
        sleepTimer.cancel();
      // Resetting to -10 tells getSleepTime callers that no timer is running.
      sleepTime = -10;
    }

    public int getSleepTime()
    {
      return sleepTime;
    }

    public void loadNewChapterList(ArrayList<String> array, long bookId)
    {
      // The book is added to the library on every call, even when it is already the current book.
      UserChapterDatabase db = new UserChapterDatabase(AudioPlayerService.this);
      db.addBookToLibrary(bookId);
      db.close();
      // Passing the current book again changes nothing, so playback and position carry on.
      if (bookId != currentBookId)
      {
        // we should go through and set the player to first chapter
        chapterUrlList = array;
        // Clearing currentUrl makes loadNewUrl load even if the new list begins with the url
        // already playing.
        currentUrl = "";
        currentChapterIndex = 0;
        currentChapterTime = 0;
        currentBookId = bookId;

        // The bookmark has to be read first because it sets the chapter index that picks the url;
        // a saved time of 10 seconds or less is not sought to.
        loadBookmark();
        loadPlayerWithCurrentUrl();
        if (currentChapterTime > 10)
        {
          mediaPlayer.seekTo(currentChapterTime * 1000);
        }
      }
    }

    public void startPlayerAtChapter(int chapterNum)
    {

    }

    public int getDuration()
    {
      // Milliseconds are turned into whole seconds by integer division, and 0 is returned when
      // there is no player.
      return mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000;
    }

    public int getCurrentTime()
    {
      return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition() / 1000;

    }

    public int getCurrentChapterIndex()
    {
      return currentChapterIndex;
    }
    // Load the player with the current ChapterIndex

    public void loadPlayerWithCurrentUrl()
    {
      // A saved index past the end is clamped to the last chapter, e.g. index 7 on a 5-chapter
      // list becomes 4.
      if (currentChapterIndex >= chapterUrlList.size())
      {
        currentChapterIndex = chapterUrlList.size() - 1;
      }
      String url = chapterUrlList.get(currentChapterIndex);
      loadNewUrl(url);
    }

    /**
     * The same url, compared ignoring case, does nothing, so the current position survives.
     * Otherwise the old player is stopped, reset and released before it is replaced.
     */
    public void loadNewUrl(String url)
    {
      if (!currentUrl.equalsIgnoreCase(url))
      {
        if (mediaPlayer != null)
        {
          mediaPlayer.stop();
          mediaPlayer.reset();
          mediaPlayer.release();
          mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        // A local path comes back only when the downloaded file exists, so comparing it to the url
        // tells whether playback is local.
        String newUrl = AudiobookFileManager.getLocalUrlIfExists(url, currentBookId, currentChapterIndex);
        if (newUrl.equalsIgnoreCase(url))
        {
          AudioPlayerService.this.isCurrentUrlLocal = false;
        }
        else
        {
          AudioPlayerService.this.isCurrentUrlLocal = true;
        }
        // Failures are logged and leave the player unprepared, and the url is then not marked as
        // loaded, so the next load of the chapter tries it again.
        boolean prepared = false;
        try
        {
          mediaPlayer.setDataSource(newUrl);
        }
        catch (IllegalArgumentException e)
        {

          e.printStackTrace();
        }
        catch (IllegalStateException e)
        {

          e.printStackTrace();
        }
        catch (IOException e)
        {

          e.printStackTrace();
        }
        try
        {
          mediaPlayer.prepare();
          prepared = true;
        }
        catch (IllegalStateException e)
        {

          e.printStackTrace();
        }
        catch (IOException e)
        {

          e.printStackTrace();
        }
        // The remote url, not the local path, is stored, so a later load of the same chapter url
        // matches and is skipped.
        currentUrl = prepared ? url : "";
        // only local files get a bookmark
        if (!AudioPlayerService.this.isCurrentUrlLocal)
        {
          Toast.makeText(AudioPlayerService.this, "Audio Streaming Live", Toast.LENGTH_LONG).show();
          AudioPlayerService.this.shouldBookmark = false;
        }
        else
        {
          AudioPlayerService.this.shouldBookmark = true;
        }

      }
    }

    /**
     * Creates a bare player on demand so callers always get a non-null one.
     */
    public MediaPlayer mediaPlayer()
    {
      if (mediaPlayer == null)
      {
        mediaPlayer = new MediaPlayer();
      }
      return mediaPlayer;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind posts the notification, marks the sleep timer as off and registers a new call
    // listener.
    Log.v("a service", intent.toString());
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    int icon = R.drawable.smallicon;
    CharSequence tickerText = "Audiobooks Playing";
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, tickerText, when);
    // An ongoing notification cannot be swiped away by the user.
    notification.flags = Notification.FLAG_ONGOING_EVENT;
    Context context = getApplicationContext();
    CharSequence contentTitle = "Audiobooks Running";
    CharSequence contentText = "Can listen in background";
    Intent notificationIntent = new Intent(this, Audiobooks.class);
    // Tapping the notification opens the Audiobooks activity.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

    mNotificationManager.notify(PLAYER_NOTIFICATION, notification);
    sleepTime = -10;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(callListener = new PhoneStateListener()
    {

      @Override
      public void onCallStateChanged(int state, String incomingNumber)
      {
        Log.v("call in", "call coming in" + state);

        // Only ringing pauses; playback does not resume when the call ends.
        if (state == TelephonyManager.CALL_STATE_RINGING)
        {
          serviceBinder.pause();
        }
      }
    }, PhoneStateListener.LISTEN_CALL_STATE);

    return serviceBinder;
  }

  // counts the sleep time down and pauses the player when it runs out
  class sleepTimeAction extends TimerTask
  {

    @Override
    public void run()
    {
      // Runs on the Timer's own background thread, not the main thread.
      sleepTime--;
      if (sleepTime < 0)
      {
        sleepTimer.cancel();
        serviceBinder.pause();
        // -100 keeps a finished timer apart from one that was never started.
        sleepTime = -100;
      }
    }
  }

  /**
   * Seeks the player to the bookmarked currentChapterTime, given in seconds.
   */
  class onTimer extends TimerTask
  {

    @Override
    public void run()
    {
      Log.v("player seek timer", "fired");
      serviceBinder.seekTo(currentChapterTime);

    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.v("audiobooks service", "onCreate");
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pausing first fixes the position that is saved below.
    this.serviceBinder.pause();

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    // Keys carry the book id, e.g. book 42 uses currentChapterTime42, so every book keeps its own
    // bookmark.
    if (AudioPlayerService.this.shouldBookmark)
    {
      editor.putInt("currentChapterTime" + currentBookId, this.serviceBinder.getCurrentTime());
      editor.putInt("currentChapterIndex" + currentBookId, currentChapterIndex);
      editor.commit();
    }
    else
    {
      // A streamed chapter keeps its index but restarts from the beginning next time.
      editor.putInt("currentChapterTime" + currentBookId, 0);
      editor.putInt("currentChapterIndex" + currentBookId, currentChapterIndex);
    }
    editor.commit();

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(PLAYER_NOTIFICATION);

    if (sleepTimer != null)
      sleepTimer.cancel();
    if (callListener != null)
      ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
    // The static player is released, so isMediaPlayerPlaying reports false afterwards.
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    Log.v("audiobooks service", "on Destroy");
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);
    Log.v("audiobooks service", "intent" + intent.toString() + "startid" + startId);
  }

  public static boolean isMediaPlayerPlaying()
  {
    // False when no player exists.
    return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
  }

  private void loadBookmark()
  {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    // A book with no saved bookmark starts at chapter 0, time 0.
    this.currentChapterIndex = settings.getInt("currentChapterIndex" + currentBookId, 0);
    this.currentChapterTime = settings.getInt("currentChapterTime" + currentBookId, 0);

  }
}
