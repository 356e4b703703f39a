/*
 * Checks the launcher activity. It verifies that the manifest's launch intent targets Audiobooks,
 * and that the list shows the nine menu rows with their titles, icons and alternating backgrounds.
 * It also verifies that tapping each row from the second onwards starts the right screen with the
 * right tableName extra. The other test classes use start() and menuList() to reach any screen
 * from the menu.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static com.lorvatec.audiobooks.AppTestSupport.rows;
import static com.lorvatec.audiobooks.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (job 1): the launcher activity that the manifest names, with its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudiobooksTest {
	/**
	 * Row titles in list order; their indexes are the positions that tap uses in every test class.
	 */
	static final String[] MENU = { "Search", "All Titles", "Authors", "Genres", "Narrators", "Languages",
			"Most Popular (Live)", "Surprise Me", "My Library" };

	/** Starts the app as a phone would, from its launcher entry, and shows the menu it lists. */
	static Audiobooks start() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Fails early if the manifest's launcher entry names a different activity.
		assertEquals(Audiobooks.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Audiobooks.class, launch).setup().get();
	}

	static ListView menuList(Audiobooks activity) {
		return (ListView) activity.findViewById(R.id.main_list);
	}

	@Test
	public void launcherShowsNineStripedRowsWithTheirIcons() {
		ListView list = menuList(start());
		assertEquals(Arrays.asList(MENU), rows(list));
		System.out.println("Audiobooks main menu: " + rows(list));
		// The rows as the screen shows them, once laid out.
		idle();
		// getChildCount counts only the row views laid out after idle, so all nine rows must fit
		// on the screen.
		assertEquals(MENU.length, list.getChildCount());
		int[] icons = { R.drawable.search, R.drawable.titles, R.drawable.authors, R.drawable.genres, R.drawable.narrators,
				R.drawable.lang, R.drawable.popular, R.drawable.surpriseme, R.drawable.book_w_bookmark };
		for (int i = 0; i < icons.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(MENU[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.row_image);
			// getCreatedFromResId gives the drawable resource that the icon was loaded from.
			assertEquals(MENU[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		int first = ((ColorDrawable) list.getChildAt(0).getBackground()).getColor();
		int second = ((ColorDrawable) list.getChildAt(1).getBackground()).getColor();
		// Only the first two rows are compared, and they must differ in background colour; a
		// background that isn't a ColorDrawable fails the cast.
		assertNotEquals(first, second);
	}

	@Test
	public void eachRowStartsItsScreen() {
		Audiobooks activity = start();
		ListView list = menuList(activity);
		// The loop starts at 1, leaving out Search, which asks for the search dialog instead of
		// starting a screen.
		Class<?>[] screens = { null, NameListView.class, NameListView.class, NameListView.class, NameListView.class,
				NameListView.class, PopularView.class, SurpriseMeView.class, LibraryView.class };
		// Expected tableName extras: null for screens that are started without one, and "books"
		// for My Library as for All Titles.
		String[] tables = { null, "books", "authors", "genres", "narrators", "languages", null, null, "books" };
		// Each tap is followed by taking the started intent off the queue, so the next row's check
		// sees only its own intent.
		for (int i = 1; i < screens.length; i++) {
			tap(list, i);
			Intent started = shadowOf(app()).getNextStartedActivity();
			assertEquals(MENU[i], screens[i].getName(), started.getComponent().getClassName());
			assertEquals(MENU[i], tables[i], started.getStringExtra("tableName"));
		}
	}
}
