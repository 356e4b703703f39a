package com.lorvatec.audiobooks;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The service for downloading content for the user 
 *
 */
public class DownloadService extends Service{
	/**
	 * One binder per service instance, returned to every client that binds, so all clients share
	 * the same download task and views.
	 */
	private MyServiceBinder sb = new MyServiceBinder();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sb;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the running task; the binder is left holding a fresh, unstarted task.
		sb.stop();
	}


	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	/**
	 * This task handles the downloading for of each file for the user and updates the user with the proper information
	 *
	 */
	class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
		/**
		 * Every download writes through this one path and is renamed to its chapter file only
		 * after a complete read.
		 */
		private static final String tempFile = "/sdcard/crossforwardtemp";
		private TextView view = null;
		private long bookId = 0;
		private ArrayList<String> list = null;
		private String theError = null;
		private int indexOn = 0;
		/**
		 * Checked before each file and after each byte, so a stop takes effect within one byte of
		 * the running download.
		 */
		private volatile boolean stopper = false;
		private Button button = null;
		private int point = 0;

		public void forceStop() {
			stopper = true;
		}
		/**
		 * Pass in the list of files to be downloaded
		 * 
		 */
		public void setList(ArrayList<String> list) {
			this.list = list;
		}
		/**
		 * Since we need a unique identifer to place the files in a location
		 * the book id is used here also it shows the user what book on what context we are working on
		 * 
		 */
		public void setBookID(long id) {
			bookId = id;
		}
		/**
		 * sets the button that has to be gone at the end
		 * 
		 */
		public void setButton(Button button) {
			this.button = button;
		}
		/**
		 * for the information to be put out
		 * 
		 */
		public void setView(TextView view) {
			this.view = view;
		}

		/**
		 * Called to actually download the files this is the main method
		 * 
		 */
		protected Long doInBackground(String... urls) {
			// The list must be set before execute; the varargs urls are not read.
			int count = list.size();
			long totalSize = 0;
			for (int i = 0; i < count; i++) {
				if(stopper) {
					theError = "Paused Downloads";
					break;
				}
				indexOn = i;

				// -1 makes onProgressUpdate show "Starting Download" for this part.
				publishProgress(-1);
				downloadStringURL(list.get(i), i);
			}
			return totalSize;
		}
		/**
		 * gets called to update the user on the status of the current download
		 * 
		 */
		protected void onProgressUpdate(Integer... progress) {
			int part = -1;
			// special codes that mean special things
			if(progress[0] == 120) {
				Toast.makeText(DownloadService.this, "Some chapters were corrupt, please send us the book name", Toast.LENGTH_LONG).show();
			} else if(progress[0] == 130) {
				Toast.makeText(DownloadService.this, "Need an sdCard to download content", Toast.LENGTH_LONG).show();
			} else if(view != null) {
				part = indexOn + 1;
				if (progress[0] >= 0 && progress[0] <= 100) {
					view.setText("Downloading\nPart " + part + " (" + progress[0] + "%) out of " + list.size());
				} else if (progress[0] > 100) {
					view.setText("Finishing Download...\nPart " + part + " out of " + list.size());
				} else {
					view.setText("Starting Download...\nPart " + part + " out of " + list.size());
				}
			}
		}
		/**
		 * Post download if everything went fine then tell then we are finished
		 */
		protected void onPostExecute(Long result) {
			// The button is hidden only when no error was recorded; a pause or a failed chapter sets
			// theError, so the button stays visible.
			if (view != null && theError == null) {
				view.setText("Download Complete");
				button.setVisibility(Button.GONE);
			}
		}

		/**
		 * does the actual downloading portion for a file should only be called natively by this class
		 * 
		 */
		private void downloadStringURL(String url, int chapterIndex) {
			// With no /sdcard, 130 is reported and nothing else happens; a null url reports 120. Each
			// failure is kept in theError, so the download is not reported complete.
			if (!(new File("/sdcard")).exists()) {
				theError = "Need an sdCard";
				publishProgress(130);
			}else if(url == null) {
				theError = "Download Error";
				publishProgress(120);
			} else {
				AudiobookFileManager.getDirectoryString();

				String fileurl = AudiobookFileManager.convertToLocalFile(url, bookId, chapterIndex);
				File actualFile = new File(fileurl);

				// Chapters whose file already exists are skipped, so a later run resumes at the
				// first missing one.
				if (!actualFile.exists()) {
					InputStream is = null;
					int length = 0;
					try {
						URL theURL = new URL(url);
						// getContentLength gives -1 when the server sends no length, which leads
						// to progress value 101.
						length = ((HttpURLConnection) theURL.openConnection()).getContentLength();
						is = theURL.openStream();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// no continuing if bad url
					} catch (IOException e) {
						e.printStackTrace();
						// no continuing if we can't read
					}

					FileOutputStream fow = null;
					try {
						fow = new FileOutputStream(tempFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// no continuing if we can't write the temp file
					}

					long done = 0;
					int c;

					// If either the connection or the temp file failed, nothing is written and 120
					// is reported.
					if (is != null && fow != null) {

						String errorOccured = null;

						BufferedInputStream bis = new BufferedInputStream(is);
						BufferedOutputStream bos = new BufferedOutputStream(fow);

						try {
							while ((c = bis.read()) != -1) {
								done++;
								bos.write(c);

								// Progress is published every 102400 bytes, e.g. with length
								// 1,024,000, after 204,800 bytes the value is 20.
								if (done % 102400 == 0) {
									int value = 101;
									if (length > 0) {
										value = (int) ((done * 100) / length);
									}
									publishProgress(value);
								}

								if(stopper) {
									// Any non-null errorOccured blocks the rename; the empty
									// string is only a marker.
									errorOccured = "";
									theError = "Downloading Paused";
									break;
								}

							}
						} catch (IOException e) {
							errorOccured = "";
							e.printStackTrace();
						} finally {
							if(bis != null) {
								try {
									bis.close();
								} catch (IOException e) {
									e.printStackTrace();
									errorOccured = "";
								}
							}
							if(bos != null) {
								try {
									bos.flush();
									bos.close();
								} catch (IOException e) {
									e.printStackTrace();
									errorOccured = "";
								}
							}
						}

						// Only a fully read and closed stream is renamed; a paused or failed
						// download stays in the temp file and is overwritten next time.
						if(errorOccured == null) {
							File tf = new File(tempFile);
							tf.renameTo(actualFile);
						} else if (!stopper) {
							theError = "Download Error";
						}
					} else {
						theError = "Download Error";
						publishProgress(120);
						try {
							if (is != null) is.close();
							if (fow != null) fow.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}

	}
	/**
	 * Local inner class that handles the service binding and interacts with the service
	 * 
	 *
	 */
	public class MyServiceBinder extends Binder implements IDownloadService {
		/**
		 * An AsyncTask can execute only once, so stop and download both swap in a new instance.
		 */
		private DownloadFilesTask downloadTask = new DownloadFilesTask();
		private TextView tv;
		private Button tb;

		/**
		 * called to stop the downloading service currently active
		 * 
		 */
		public void stop() {
			downloadTask.forceStop();
			downloadTask = new DownloadFilesTask();
		}

		/**
		 * cancels the current task and points it at the given view
		 * 
		 */
		public void downloadURLString(String url, TextView view){
			// Cancels the current task and redirects its progress text to view; no new download is
			// started here.
			downloadTask.cancel(true);
			downloadTask.setView(view);
		}

		/**
		 * sets the views to be posted to when downloading a file
		 * 
		 */
		public void setView(TextView view, Button button){
			tv = view;
			tb = button;
		}

		/**
		 * main entry point for all downloads
		 * downloads a series of files and is the preferred method of downloading
		 * 
		 */
		public void download(ArrayList<String> list, long book_id){
			// The old task is told to stop before it is replaced; its partial temp file is not
			// renamed.
			if(downloadTask != null){
				downloadTask.forceStop();
			}
			downloadTask = new DownloadFilesTask();	
			// tv and tb come from setView, which must be called first for progress to be shown.
			downloadTask.setView(tv);
			downloadTask.setButton(tb);
			downloadTask.setBookID(book_id);
			downloadTask.setList(list);
			downloadTask.execute("execute");

		}
	}
}
