/*
 * Checks the home-screen widget's path from broadcast to text. A book plays for 5 s and a widget
 * is created for AudiobooksAppWidgetProvider. An APPWIDGET_UPDATE broadcast for that widget must
 * start AudiobooksWidgetUpdateService. The test then builds that service from the started intent,
 * runs one start command, and applies the views from buildUpdate to the widget itself. The widget
 * text must match the media player's current position.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home-screen widget (job 18).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Runs once, before the class's test.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		AppTestSupport.startBookService();
	}

	@Test
	public void anUpdateBroadcastReachesTheServiceWhichShowsThePlayingPosition() throws Exception {
		// This class has no per-test setup, so downloads are turned off here.
		AppTestSupport.autoDownloads(false);
		AppTestSupport.openPlayer("Pride and Prejudice");
		PlayerTest.playFor(5);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(AudiobooksAppWidgetProvider.class, R.layout.audiobooks_widget_layout);
		// Forgets services started while opening the player, so the next started service is the
		// one the broadcast caused.
		shadowOf(app()).clearStartedServices();

		// setPackage keeps the broadcast to this app's receivers, and the extra names the single
		// widget to update.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(AudiobooksWidgetUpdateService.class.getName(), service.getComponent().getClassName());

		// Runs one start command with flags 0 and start id 1.
		AudiobooksWidgetUpdateService update = Robolectric.buildService(AudiobooksWidgetUpdateService.class, service)
				.create().startCommand(0, 1).get();
		// The device's part: Robolectric doesn't hand an update for the provider to its widgets.
		widgets.updateAppWidget(id, update.buildUpdate(app()));
		// buildUpdate shows the player's position, in milliseconds.
		assertEquals(String.valueOf(AppTestSupport.binder().mediaPlayer().getCurrentPosition()), ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_text)).getText().toString());
	}
}
