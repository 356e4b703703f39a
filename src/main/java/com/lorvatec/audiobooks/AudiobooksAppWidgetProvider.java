/*
 * Answers each widget update request by starting AudiobooksWidgetUpdateService, which sets the
 * widget's text; the widget ids passed in are not used here.
 */
package com.lorvatec.audiobooks;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget; its text is set by AudiobooksWidgetUpdateService.
 */
public class AudiobooksAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, AudiobooksWidgetUpdateService.class));
	}
}
