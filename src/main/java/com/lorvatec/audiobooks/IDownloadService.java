/*
 * Contract that callers bound to the download service use to start a book's chapter list, stop it,
 * and attach status views.
 */
package com.lorvatec.audiobooks;

import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public interface IDownloadService {
	
	public void stop();
	
	public void download(ArrayList<String> list, long bookId);
	
	public void setView(TextView view, Button button);
	
	public void downloadURLString(String url, TextView view);
}
