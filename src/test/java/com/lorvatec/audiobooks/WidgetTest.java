package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home-screen widget (job 18).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void anUpdateBroadcastReachesTheServiceWhichSetsTheWidgetText() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(AudiobooksAppWidgetProvider.class, R.layout.audiobooks_widget_layout);
		shadowOf(app()).clearStartedServices();

		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(AudiobooksWidgetUpdateService.class.getName(), service.getComponent().getClassName());

		AudiobooksWidgetUpdateService update = Robolectric.buildService(AudiobooksWidgetUpdateService.class, service)
				.create().startCommand(0, 1).get();
		// The device's part: Robolectric doesn't hand an update for the provider to its widgets.
		widgets.updateAppWidget(id, update.buildUpdate(app()));
		// buildUpdate shows a new player's position, in milliseconds.
		assertEquals("0", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_text)).getText().toString());
	}
}
