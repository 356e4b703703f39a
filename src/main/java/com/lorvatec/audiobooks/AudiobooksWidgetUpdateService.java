/*
 * Refreshes the home-screen widget whenever the service is started. buildUpdate reads the player
 * held by AudioPlayerService and puts its current position into the widget layout. onStart then
 * pushes those views to the widget provider. The service supports starting only, not binding.
 */
package com.lorvatec.audiobooks;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class AudiobooksWidgetUpdateService extends Service {

	private MediaPlayer mp = null;
	private IAudioPlayerService playerService = null;
	ComponentName thisWidget = null;
	AppWidgetManager manager = null;
	
	@Override
	public void onStart(Intent intent, int startId) {
		RemoteViews updateViews = buildUpdate(this);
	    Log.v("widgetupdate", "update built");
	    // A ComponentName for the provider class makes updateAppWidget apply the same views to
	    // every widget instance of that provider.
	    thisWidget = new ComponentName(this, AudiobooksAppWidgetProvider.class);
	    manager = AppWidgetManager.getInstance(this);
	    manager.updateAppWidget(thisWidget, updateViews);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service is used only through start
		// requests.
		return null;
	}

	public RemoteViews buildUpdate(Context context) {
		// The player service's own player, or null when nothing has been loaded.
		MediaPlayer mp = AudioPlayerService.mediaPlayer;
		if (mp != null)
		{
			Log.v("getting mediaplayer", mp.toString());
		}
		else
		{
			Log.v("getting mediaplayer", "no player");
		}
		
		// The layout is resolved from this app's own package.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.audiobooks_widget_layout);
		
		// getCurrentPosition is in milliseconds. It is shown as plain digits, 0 with no player.
		views.setTextViewText(R.id.widget_text, ""+(mp != null ? mp.getCurrentPosition() : 0));

		return views;
	}
}
