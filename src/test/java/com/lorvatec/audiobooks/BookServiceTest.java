/*
 * Tests the screens that talk to the book service over HTTP. These are the Most Popular ranking,
 * the Other Books/Apps list and its store link, Play fetching and storing a book's chapters once,
 * the offline behaviour, and chapter previews from book info and Surprise Me. The service is
 * started once for the class. Chapter urls follow a pattern of book id and 1-based chapter number,
 * which chapterUrls rebuilds for comparison with what the app stored.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.menu;
import static com.lorvatec.audiobooks.AppTestSupport.openStarted;
import static com.lorvatec.audiobooks.AppTestSupport.playable;
import static com.lorvatec.audiobooks.AppTestSupport.rows;
import static com.lorvatec.audiobooks.AppTestSupport.started;
import static com.lorvatec.audiobooks.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Most Popular, Other Books/Apps, and Play and Preview, which fetch a book's chapters (jobs 8, 9,
 * 10 and 16), against the running book service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookServiceTest {
	@BeforeClass
	public static void startService() throws Exception {
		// BeforeClass runs this once, before any test of the class.
		AppTestSupport.startBookService();
	}

	static List<String> chapterUrls(long bookId, int count) {
		List<String> urls = new ArrayList<String>();
		for (int n = 1; n <= count; n++)
			urls.add("http://books-app.example/audio/" + bookId + "_" + n + ".mp3");
		return urls;
	}

	static ArrayList<String> stored(long bookId) {
		// A fresh helper reads the stored urls and is then closed, because getChapterArrayList
		// leaves the connection open.
		UserChapterDatabase db = new UserChapterDatabase(app());
		ArrayList<String> urls = db.getChapterArrayList(bookId);
		db.close();
		return urls;
	}

	@Test
	public void mostPopularListsTheMostRequestedBooksFirstAndOpensOne() throws Exception {
		for (int i = 0; i < 40; i++) {
			// 25 requests for book 6 and 15 for book 8 raise their counts in the service, so these
			// two rank first and second.
			try (InputStream in = new URL("http://books-app.example/books/show/" + (i < 25 ? 6 : 8)).openStream()) {
				in.readAllBytes();
			}
		}
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 6);
		PopularView popular = openStarted(PopularView.class);
		assertEquals("Popular (Top 8)", popular.getTitle().toString());
		ListView list = CatalogTest.list(popular);
		assertEquals(Arrays.asList("Don Quijote", "Die Verwandlung"), rows(list).subList(0, 2));
		// Row 1 is numbered "2. ", so the left text is the 1-based rank followed by a dot and a
		// space.
		assertEquals("2. ", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_left_text)).getText().toString());
		tap(list, 1);
		// Tapping the second row opens book 8, the one with the second-most requests.
		assertEquals(8L, openStarted(BookInfoView.class).getIntent().getLongExtra("bookId", 0));
	}

	@Test
	public void otherAppsListsTheServiceAppsAndOpensTheStorePage() {
		menu(AudiobooksTest.start(), "Other Books/Apps");
		CFCOtherBooksView apps = openStarted(CFCOtherBooksView.class);
		ListView list = CatalogTest.list(apps);
		assertEquals(Arrays.asList("Audiobooks", "Poetry Aloud"), rows(list));
		assertEquals("1. ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_left_text)).getText().toString());
		tap(list, 1);
		Intent store = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The second app's row starts a view intent for that app's store page.
		assertEquals("market://details?id=com.lorvatec.audiobooks.poetry", store.getDataString());
	}

	@Test
	public void playFetchesTheChaptersOnceAndOpensThePlayer() throws Exception {
		BookInfoView info = CatalogTest.openBook("Pride and Prejudice");
		info.findViewById(R.id.bookinfoplaybutton).performClick();
		// Pride and Prejudice is book 1; the service gives it three chapters, which are stored in
		// order.
		assertEquals(1L, started(PlayerView.class).getLongExtra("bookId", 0));
		assertEquals(chapterUrls(1, 3), stored(1));

		// What is stored is used: the service isn't asked again.
		UserChapterDatabase db = new UserChapterDatabase(app());
		// One stored chapter now replaces the three. Had Play fetched again, the store would hold
		// three urls, so finding chapter 2 alone proves the stored list was used.
		db.addChapters(new JSONArray("[{\"url\":\"http://books-app.example/audio/1_2.mp3\"}]"), 1L);
		db.close();
		info.findViewById(R.id.bookinfoplaybutton).performClick();
		assertEquals(1L, started(PlayerView.class).getLongExtra("bookId", 0));
		// subList(1, 2) of the two-url list is chapter 2 alone.
		assertEquals(chapterUrls(1, 2).subList(1, 2), stored(1));

		// A second book's screen on top doesn't change the book that this one plays.
		CatalogTest.openBook("Moby Dick");
		// After a second book's screen is opened, the first screen's Play must still start book 1.
		info.findViewById(R.id.bookinfoplaybutton).performClick();
		assertEquals(1L, started(PlayerView.class).getLongExtra("bookId", 0));
	}

	@Test
	public void offlinePlayStaysOnTheBookAndOtherAppsShowsItsDefault() throws Exception {
		BookInfoView info = CatalogTest.openBook("Moby Dick");
		// The finally block restores the network even if an assertion fails, so later tests are
		// not left offline.
		AppTestSupport.offline(true);
		try {
			info.findViewById(R.id.bookinfoplaybutton).performClick();
			// No activity starts when the chapters can't be fetched, and nothing is stored for
			// Moby Dick, which is book 4.
			assertNull(shadowOf(app()).getNextStartedActivity());
			assertEquals(0, stored(4).size());
			menu(info, "Other Books/Apps");
			// With the service unreachable, the list holds one default entry.
			assertEquals(Arrays.asList("Audiobooks"), rows(CatalogTest.list(openStarted(CFCOtherBooksView.class))));
		} finally {
			AppTestSupport.offline(false);
		}
	}

	@Test
	public void previewPlaysAStoredChapterUntilTappedAgain() {
		// Book 3's four chapters are made playable first, so the shadow media player can prepare
		// them.
		playable(chapterUrls(3, 4));
		BookInfoView info = CatalogTest.openBook("The Adventures of Sherlock Holmes");
		Button preview = (Button) info.findViewById(R.id.bookinfopreviewbutton);
		preview.performClick();
		assertEquals("Stop Preview", preview.getText().toString());
		assertEquals(chapterUrls(3, 4), stored(3));
		// Running the looper lets the preview player's queued callbacks complete before isPlaying
		// is checked.
		AppTestSupport.idle();
		// previewMP is the screen's private player, read by reflection; its being null after the
		// second tap shows that the field was cleared.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(info, "previewMP")).isPlaying());
		preview.performClick();
		assertEquals("Start Preview", preview.getText().toString());
		assertNull(ReflectionHelpers.getField(info, "previewMP"));
	}

	@Test
	public void surpriseMePlaysAndPreviewsTheBookItShows() {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 7);
		SurpriseMeView surprise = openStarted(SurpriseMeView.class);
		String title = ((TextView) surprise.findViewById(R.id.booktitle)).getText().toString();
		// The shown title is mapped to its book id by catalog order, index plus one: Pride and
		// Prejudice is 1 and Die Verwandlung is 8. A title not in the list would give 0.
		long bookId = Arrays.asList("Pride and Prejudice", "The War of the Worlds", "The Adventures of Sherlock Holmes",
				"Moby Dick", "Le Comte de Monte-Cristo", "Don Quijote", "The Time Machine", "Die Verwandlung").indexOf(title) + 1;
		surprise.findViewById(R.id.bookinfoplaybutton).performClick();
		assertEquals(bookId, started(PlayerView.class).getLongExtra("bookId", 0));
		ArrayList<String> urls = stored(bookId);
		// The chapter count isn't fixed, so the expected urls are rebuilt from the stored count,
		// and at least two chapters are required for the preview.
		assertEquals(chapterUrls(bookId, urls.size()), urls);
		assertTrue(urls.size() >= 2);

		playable(urls);
		Button preview = (Button) surprise.findViewById(R.id.surprisepreviewbutton);
		preview.performClick();
		assertEquals("Stop Preview", preview.getText().toString());
		preview.performClick();
		assertEquals("Start Preview", preview.getText().toString());
	}
}
