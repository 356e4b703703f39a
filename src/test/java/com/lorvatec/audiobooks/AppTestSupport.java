package com.lorvatec.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import bookservice.BookService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests do in the place of the device and the user.
 */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void startBookService() throws Exception {
		BookService.startOnce();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the next activity that the app started, which must be of that class. */
	static Intent started(Class<? extends Activity> expected) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		return intent;
	}

	/** The next activity that the app started, created as the system would create it. */
	static <T extends Activity> T openStarted(Class<T> expected) {
		return Robolectric.buildActivity(expected, started(expected)).setup().get();
	}

	/** The title of each row that the list shows, in order. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return rows;
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Picks the options menu item with that title, as the menu key and a tap would. */
	static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Creates the real service and hands its binder to whoever binds it, as the system does. */
	static <T extends Service> ServiceController<T> bindable(Class<T> service) {
		ServiceController<T> controller = Robolectric.buildService(service).create();
		IBinder binder = controller.get().onBind(new Intent(app(), service));
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), service), binder);
		return controller;
	}

	/** Lets the device play each source: a chapter of one minute. */
	static void playable(List<String> sources) {
		for (String source : sources) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
			String local = AudiobookFileManager.convertToLocalFile(source, 0, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}
}
