/*
 * Helpers shared by the Robolectric tests for acting as the device and the user. They start the
 * book service, set the auto-download preference and run the main looper. They catch and create
 * started activities, read and tap list rows, and pick menu items. They also bind real services,
 * cut the network and open the player. openPlayer stores the player service and activity
 * controllers in static fields that binder() and later test steps read, so it must run before
 * binder().
 */
package com.lorvatec.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import bookservice.BookService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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

	/** The auto_start_download setting, as Settings sets it. */
	static void autoDownloads(boolean on) {
		// commit writes synchronously, so the setting already holds when the next line runs.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("auto_start_download", on).commit();
	}

	static void idle() {
		// Runs everything queued on the main looper, such as posted callbacks and layout passes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the next activity that the app started, which must be of that class. */
	static Intent started(Class<? extends Activity> expected) {
		// Takes the intent off the recorded queue, so each started activity can be checked only
		// once; a null means nothing was started.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		return intent;
	}

	/** The next activity that the app started, created as the system would create it. */
	static <T extends Activity> T openStarted(Class<T> expected) {
		// setup drives create, start, resume and visible, handing the activity the intent that the
		// app sent.
		return Robolectric.buildActivity(expected, started(expected)).setup().get();
	}

	/** The title of each row that the list shows, in order. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row view is built by the adapter directly, so every row counts even when the list
		// hasn't been laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return rows;
	}

	static void tap(ListView list, int position) {
		// performItemClick calls the list's item click listener with the row view, its position
		// and the id the adapter gives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Picks the options menu item with that title, as the menu key and a tap would. */
	static void menu(Activity activity, String title) {
		// A fresh menu is filled by the activity's own onCreateOptionsMenu, so the item must be
		// one that it adds; only the first item with a matching title is picked.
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
		Intent intent = new Intent(app(), service);
		// The service's binder is obtained once and registered for this intent, so when the app
		// binds with an equal intent it receives this binder.
		IBinder binder = controller.get().onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), service), binder);
		return controller;
	}

	/** Takes the device off the network, or puts it back: while off, every connection is refused. */
	static void offline(boolean off) throws IOException {
		String closedPort;
		// Binding port 0 takes a free port from the system. Closing the socket at the end of the
		// block leaves that port with no listener, so a proxy pointed at it refuses every
		// connection.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = String.valueOf(socket.getLocalPort());
		}
		for (String scheme : new String[] { "http", "https" }) {
			if (off) {
				// The default Java proxy selector reads these standard properties, so http and
				// https connections are sent to the closed port.
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", closedPort);
			} else {
				// Clearing the properties restores direct connections.
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/**
	 * Set by openPlayer and read by binder() and by tests that destroy the service afterwards.
	 */
	static ServiceController<AudioPlayerService> playerService;
	static ActivityController<PlayerView> playerScreen;

	/**
	 * Opens the book's player from its info screen, as Play does, with the device's parts: its
	 * chapters playable and the real services bound.
	 */
	static PlayerView openPlayer(String title) {
		// The book's stored chapters are read after the Play click, the point at which the tests
		// expect the chapters to exist.
		CatalogTest.openBook(title).findViewById(R.id.bookinfoplaybutton).performClick();
		Intent intent = started(PlayerView.class);
		UserChapterDatabase db = new UserChapterDatabase(app());
		// The book id travels in the intent's bookId extra; 0 is only the default used when the
		// extra is missing.
		playable(db.getChapterArrayList(intent.getLongExtra("bookId", 0)));
		db.close();
		// Both services are made bindable before the activity is built, because its setup may bind
		// them.
		playerService = bindable(AudioPlayerService.class);
		bindable(DownloadService.class);
		playerScreen = Robolectric.buildActivity(PlayerView.class, intent).setup();
		idle();
		return playerScreen.get();
	}

	static IAudioPlayerService binder() {
		// Reads the service's private serviceBinder field by reflection.
		return (IAudioPlayerService) ReflectionHelpers.getField(playerService.get(), "serviceBinder");
	}

	/** Lets the device play each source: a chapter of one minute. */
	static void playable(List<String> sources) {
		for (String source : sources) {
			// Duration 60000 ms, which is one minute, and a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
			// The same info is registered for the local path that convertToLocalFile gives this
			// source with book id and index 0.
			String local = AudiobookFileManager.convertToLocalFile(source, 0, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}
}
