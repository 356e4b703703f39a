/*
 * Tests the library screen reached from the main menu. The book service is started once for the
 * class and automatic downloads are turned off before each test. Each test first opens books in
 * the player so that they land in the library, then checks four things: the screen's title, the
 * order of its rows, where a tap and a long press lead, and the edit mode that deletes a book only
 * after a yes in a dialog. Results are read from the screen, from the started intents and from
 * UserChapterDatabase.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static com.lorvatec.audiobooks.AppTestSupport.menu;
import static com.lorvatec.audiobooks.AppTestSupport.openPlayer;
import static com.lorvatec.audiobooks.AppTestSupport.openStarted;
import static com.lorvatec.audiobooks.AppTestSupport.rows;
import static com.lorvatec.audiobooks.AppTestSupport.started;
import static com.lorvatec.audiobooks.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My Library (job 15): the books that were played, opened from the main menu's row.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		AppTestSupport.startBookService();
	}

	/**
	 * Runs before every test, so the books opened here play without starting downloads.
	 */
	@Before
	public void noDownloads() {
		AppTestSupport.autoDownloads(false);
	}

	/**
	 * Taps row 8 of the main menu and returns the LibraryView that the tap started. Every test
	 * here depends on the library being the ninth row of that menu.
	 */
	static LibraryView openLibrary() {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 8);
		return openStarted(LibraryView.class);
	}

	@Test
	public void anEmptyLibrarySaysSo() {
		LibraryView library = openLibrary();
		// With nothing played, the title gains "(Empty)" and a toast tells the user how to fill
		// the library.
		assertEquals("Library (Empty)", library.getTitle().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Play a book to add to library"));
	}

	@Test
	public void aPlayedBookIsListedTapPlaysAndLongPressOpensInfo() {
		openPlayer("Moby Dick");
		openPlayer("Don Quijote");
		ListView list = CatalogTest.list(openLibrary());
		// Don Quijote is listed first, although Moby Dick was played first.
		assertEquals(Arrays.asList("Don Quijote", "Moby Dick"), rows(list));
		// Row 1 is Moby Dick, so the player is started for its id, 4. The long press on row 0
		// opens Don Quijote's info with id 6.
		tap(list, 1);
		assertEquals(4L, started(PlayerView.class).getLongExtra("bookId", 0));
		// The listener is called directly with a null view and id 0; only the position, 0, picks
		// the book.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(6L, started(BookInfoView.class).getLongExtra("bookId", 0));
	}

	@Test
	public void editModeAsksBeforeItDeletesABook() {
		openPlayer("Moby Dick");
		LibraryView library = openLibrary();
		ListView list = CatalogTest.list(library);
		menu(library, "Edit Library");
		assertEquals("Editing On (Tap Book to Delete)", library.getTitle().toString());

		tap(list, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Book?", shadowOf(ask).getTitle().toString());
		// Answering no keeps the book. idle runs the pending main-thread work before the rows are
		// read.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Moby Dick"), rows(list));

		tap(list, 0);
		// Answering yes removes the book from the list. It also removes the library entry and the
		// stored chapters of book 4 from the database.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.emptyList(), rows(CatalogTest.list(library)));
		// A separate UserChapterDatabase on the app context reads what the screen wrote; it is
		// closed afterwards.
		UserChapterDatabase db = new UserChapterDatabase(app());
		assertEquals(Collections.emptyList(), db.getLibraryBookList());
		assertEquals(Collections.emptyList(), db.getChapterArrayList(4L));
		db.close();

		// The same menu item leaves edit mode. The title goes back to plain "Library", without
		// "(Empty)", even though the list is now empty.
		menu(library, "Edit Library");
		assertEquals("Library", library.getTitle().toString());
	}
}
