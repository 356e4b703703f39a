/*
 * Tests the catalog screens against the shipped database: the search row and searchable setup,
 * search results and new searches, All Titles, the four browse lists and their titles, book info,
 * and Surprise Me. openBook, browse, list and search are navigation helpers that the other test
 * classes reuse. Each helper starts again from the launcher, so tests don't depend on screens
 * opened earlier.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static com.lorvatec.audiobooks.AppTestSupport.openStarted;
import static com.lorvatec.audiobooks.AppTestSupport.rows;
import static com.lorvatec.audiobooks.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Search, the browse lists, book info and Surprise Me (jobs 2-7, 9 and 10), on the shipped catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
	/**
	 * The catalog's titles in the alphabetical order All Titles shows them; a title's index is its
	 * row position there.
	 */
	static final List<String> TITLES = Arrays.asList("Die Verwandlung", "Don Quijote", "Le Comte de Monte-Cristo",
			"Moby Dick", "Pride and Prejudice", "The Adventures of Sherlock Holmes", "The Time Machine",
			"The War of the Worlds");

	/**
	 * A launcher subclass that records whether the search row asked for the search dialog, then
	 * behaves like the real activity.
	 */
	public static class SearchProbe extends Audiobooks {
		boolean asked;

		@Override
		public boolean onSearchRequested() {
			asked = true;
			return super.onSearchRequested();
		}
	}

	static ListView list(android.app.Activity activity) {
		// The list screens here all use the custom_list id, unlike the launcher's main_list.
		return (ListView) activity.findViewById(R.id.custom_list);
	}

	static Intent search(String query) {
		// An ACTION_SEARCH intent aimed at the search screen, with the query under
		// SearchManager.QUERY, as the search dialog delivers it.
		return new Intent(Intent.ACTION_SEARCH).setClass(app(), AudiobookSearchActivity.class).putExtra(SearchManager.QUERY, query);
	}

	/** Opens a book's info screen from All Titles. */
	static BookInfoView openBook(String title) {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 1);
		NameListView titles = openStarted(NameListView.class);
		// indexOf gives the row; a title not in TITLES gives -1, and the tap then fails.
		tap(list(titles), TITLES.indexOf(title));
		return openStarted(BookInfoView.class);
	}

	/** Opens main menu row, then taps the row titled name in the list it opens; returns the list that opens next. */
	static NameListView browse(int menuRow, String name) {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), menuRow);
		NameListView names = openStarted(NameListView.class);
		// The row is found by its shown text, so the order of the list doesn't matter.
		tap(list(names), rows(list(names)).indexOf(name));
		return openStarted(NameListView.class);
	}

	@Test
	public void searchRowAsksForTheDialogThatDeliversToTheSearchScreen() {
		// SearchProbe is built without a launch intent, because only its row 0 handling is under
		// test.
		SearchProbe probe = Robolectric.buildActivity(SearchProbe.class).setup().get();
		tap(AudiobooksTest.menuList(probe), 0);
		assertTrue(probe.asked);
		// Resolving ACTION_SEARCH within the package checks that the manifest routes searches to
		// AudiobookSearchActivity with the searchable XML attached as metadata.
		ResolveInfo searchable = app().getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(AudiobookSearchActivity.class.getName(), searchable.activityInfo.name);
		assertEquals(R.xml.searchable, searchable.activityInfo.metaData.getInt("android.app.searchable"));

		// "Martians" stands only in a description.
		AudiobookSearchActivity results = Robolectric.buildActivity(AudiobookSearchActivity.class, search("Martians")).setup().get();
		assertEquals(Arrays.asList("The War of the Worlds"), rows(list(results)));
		tap(list(results), 0);
		BookInfoView info = openStarted(BookInfoView.class);
		assertEquals("The War of the Worlds", ((TextView) info.findViewById(R.id.TextView01)).getText().toString());
		TextView description = (TextView) info.findViewById(R.id.TextView02);
		assertEquals("Martians land in Surrey and march on London.", description.getText().toString());
		idle();
		Rect shown = new Rect();
		// getGlobalVisibleRect returns true with a positive height only if the description is laid
		// out and on screen after idle.
		assertTrue("the description shows", description.getGlobalVisibleRect(shown) && shown.height() > 0);
	}

	@Test
	public void aNewSearchReplacesTheListAndNoMatchLeavesItEmpty() {
		ActivityController<AudiobookSearchActivity> controller = Robolectric.buildActivity(AudiobookSearchActivity.class, search("the")).setup();
		// Moby Dick is listed even though its title lacks "the", so the match reaches beyond
		// titles; the results come in title order.
		assertEquals(Arrays.asList("Moby Dick", "The Adventures of Sherlock Holmes", "The Time Machine", "The War of the Worlds"),
				rows(list(controller.get())));
		// newIntent delivers a second search to the same activity, which must replace its list; a
		// query with no match leaves zero rows.
		controller.newIntent(search("zeppelin"));
		assertEquals(0, list(controller.get()).getAdapter().getCount());
		// A tap after a new search opens the book of the new list.
		controller.newIntent(search("whale"));
		tap(list(controller.get()), 0);
		// Book 4 is Moby Dick.
		assertEquals(4L, openStarted(BookInfoView.class).getIntent().getLongExtra("bookId", 0));
	}

	@Test
	public void allTitlesListsTheCatalogByTitleAndOpensABook() {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 1);
		NameListView titles = openStarted(NameListView.class);
		assertEquals("All Titles", titles.getTitle().toString());
		assertEquals(TITLES, rows(list(titles)));
		assertEquals("Moby Dick", ((TextView) openBook("Moby Dick").findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void authorsGenresNarratorsAndLanguagesListTheirBooks() {
		// Each browse goes from a menu row (2 authors, 3 genres, 4 narrators, 5 languages) to one
		// name, then lists that name's books by title.
		assertEquals(Arrays.asList("The Time Machine", "The War of the Worlds"), rows(list(browse(2, "H. G. Wells"))));
		assertEquals(Arrays.asList("Le Comte de Monte-Cristo", "Moby Dick"), rows(list(browse(3, "Adventure"))));
		assertEquals(Arrays.asList("Le Comte de Monte-Cristo", "Pride and Prejudice", "The Adventures of Sherlock Holmes",
				"The Time Machine"), rows(list(browse(4, "Ann Reader"))));
		assertEquals(Arrays.asList("Le Comte de Monte-Cristo"), rows(list(browse(5, "French"))));
	}

	@Test
	public void browseListsAreTitledAndNarratorsSkipThoseWithoutBooks() {
		Audiobooks start = AudiobooksTest.start();
		String[] titles = { "Authors", "Genres", "Narrators", "Languages" };
		// All four rows are tapped on the same launcher instance, and each openStarted takes only
		// its own intent off the queue.
		for (int row = 2; row <= 5; row++) {
			tap(AudiobooksTest.menuList(start), row);
			NameListView names = openStarted(NameListView.class);
			assertEquals(titles[row - 2], names.getTitle().toString());
			// Only the narrators list has its content checked: it must hold just the two narrators
			// that have books.
			if (row == 4)
				assertEquals(Arrays.asList("Ann Reader", "Ben Voice"), rows(list(names)));
		}
	}

	@Test
	public void surpriseMeShowsACatalogBookAndPicksAgain() {
		tap(AudiobooksTest.menuList(AudiobooksTest.start()), 7);
		SurpriseMeView surprise = openStarted(SurpriseMeView.class);
		// Three rounds, in which each shown title must be in the catalog with a non-empty
		// description before the button picks again; a different book each time is not required.
		for (int i = 0; i < 3; i++) {
			String title = ((TextView) surprise.findViewById(R.id.booktitle)).getText().toString();
			assertTrue(title, TITLES.contains(title));
			String description = ((TextView) surprise.findViewById(R.id.bookdescription)).getText().toString();
			assertTrue(description.length() > 0);
			surprise.findViewById(R.id.surprisemebutton).performClick();
		}
	}
}
