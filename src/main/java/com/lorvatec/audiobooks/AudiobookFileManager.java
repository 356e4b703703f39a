/*
 * Downloads one chapter's audio in the background into a fixed folder on the SD card, reports
 * bytes read to a shared progress dialog, and maps chapter urls to local file paths. The local
 * path is the last segment of the url under that folder, or a name built from book id and index
 * when the url is null; getLocalUrlIfExists hands the player that path only when the file exists.
 * doInBackground expects the url, book id and chapter index as strings, and setProgressDialog must
 * be called before the task runs since the dialog is used directly.
 */
package com.lorvatec.audiobooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudiobookFileManager extends AsyncTask<String, Integer, Long>
{
  /**
   * Static, so the dialog set through setProgressDialog is shared by every download task.
   */
  private static ProgressDialog dialog = null;
  final Handler mHandler = new Handler();
  /**
   * Total bytes from the response's content length; done counts bytes read so far by this task.
   */
  int length = 0;
  int done = 0;
  boolean toggle = false;
  Timer timer = null;
  private final static String directory = "/sdcard/LorvaTec/Audiobooks/";

  final Runnable mUpdateResults = new Runnable()
  {
    public void run()
    {
      AudiobookFileManager.this.updateResultsInUi();
    }
  };

  /**
   * Touches the dialog, so it has to run on the UI thread; it is posted there through mHandler.
   */
  private void updateResultsInUi()
  {

    dialog.setMax(length);
    dialog.setProgress(done);
  }

  public static String getLocalUrlIfExists(String url, long bookId, int chapterIndex)
  {
    String fileURL = AudiobookFileManager.convertToLocalFile(url, bookId, chapterIndex);
    if (doesFileExistForUrl(fileURL))
    {
      return fileURL;
    }
    else
    {
      return url;
    }
  }

  /**
   * Counts downloaded chapters from the start and stops at the first missing one, e.g. chapters 0
   * and 1 present, 2 missing, 3 present gives 2.
   */
  public static int getNumberOfDownloadChapters(Context context, String fileURL, long bookID)
  {
    UserChapterDatabase dbm = new UserChapterDatabase(context);
    ArrayList<String> chapterList = dbm.getChapterArrayList(bookID);
    dbm.close();
    int count = chapterList.size();
    int i = 0;
    for (i = 0; i < count; i++)
    {
      if (!doesFileExistForUrl(AudiobookFileManager.convertToLocalFile(chapterList.get(i), bookID, i)))
        break;
    }
    return i;
  }

  public static void setProgressDialog(ProgressDialog progressDialog)
  {
    dialog = progressDialog;
  }

  public static String convertToLocalFile(String url, long bookId, int chapterIndex)
  {
    String localFile;
    if (url != null)
    {
      Log.v("url before", url);
      // Keeps the last path segment, e.g. a url ending in a/b/ch1.mp3 becomes the folder plus
      // ch1.mp3.
      String[] splitArray = url.split("/");
      String fileAfterSplit = splitArray[splitArray.length - 1];
      Log.v("fileaftersplit", fileAfterSplit);
      localFile = directory + fileAfterSplit;
    }
    else
    {
      // With no url the name comes from the ids, e.g. book 12 chapter 3 gives
      // BOOKID_12_INDEX_3.mp3.
      localFile = directory + "BOOKID_" + bookId + "_INDEX_" + chapterIndex + ".mp3";
    }
    return localFile;

  }

  public static String getDirectoryString()
  {
    // Creates the folder and any missing parents before the path is handed out.
    new File(directory).mkdirs();
    return directory;
  }

  public static boolean doesFileExistForUrl(String fileUrl)
  {
    Log.v("filemanager", fileUrl);
    File f = new File(fileUrl);

    return f.exists();
  }

  @Override
  protected Long doInBackground(String... strings)
  {
    // The order of the three strings is url, book id, chapter index.
    String url = strings[0];
    String bookId = strings[1];
    String index = strings[2];

    this.downloadUrl(url, bookId, index);
    return null;
  }

  private void downloadUrl(String urlString, String bookId, String index)
  {
    File f = new File("/sdcard");
    if (!f.exists())
    {
      // A toast needs the UI thread and a context, so it is posted through the handler.
      mHandler.post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(dialog.getContext(), "Need an sdCard to download content", Toast.LENGTH_LONG).show();
        }
      });
    }
    else
    {
      // download a file

      int count;
      // Saved in the folder, under the name, that getLocalUrlIfExists looks for.
      getDirectoryString();
      String fileurl = convertToLocalFile(urlString, Long.parseLong(bookId), Integer.parseInt(index));
      BufferedInputStream in = null;
      try
      {
        // One connection reads the content length, -1 if unknown, and a second one supplies the
        // stream.
        length = ((HttpURLConnection) new URL(urlString).openConnection()).getContentLength();
        dialog.setMax(length);
        in = new BufferedInputStream(new URL(urlString).openStream());
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // If the connection failed the download ends with no file written.
      if (in == null)
      {
        return;
      }
      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(fileurl);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
        try
        {
          in.close();
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
        return;
      }
      BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
      byte data[] = new byte[1024];
      try
      {
        // read returns -1 only at the end of the stream, so any count of zero or more is written.
        while ((count = in.read(data, 0, 1024)) >= 0)
        {
          // done keeps adding up over the whole life of this task object.
          done = done + count;
          this.publishProgress(done);
          bout.write(data, 0, count);
        }
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
        // A partly read chapter is not kept, or the lookup would take it for a download.
        new File(fileurl).delete();
      }
      try
      {
        bout.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      try
      {
        in.close();
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      Log.v("task", "done downloading");
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progress)
  {
    // Shows the field done rather than the published value; both hold the same byte count.
    dialog.setProgress(done);
    Log.v("progress", "" + progress);
  }

  @Override
  protected void onPostExecute(Long result)
  {
  }

  /**
   * Posts the dialog update to the UI thread from the timer thread.
   */
  class onTimer extends TimerTask
  {

    @Override
    public void run()
    {
      mHandler.post(mUpdateResults);

    }
  }
}
