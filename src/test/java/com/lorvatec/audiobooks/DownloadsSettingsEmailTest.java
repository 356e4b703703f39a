/*
 * Tests chapter downloads by the player, the file manager's single-chapter save, the auto-download
 * setting with pause and resume, and the Email Us menu item on every screen. Downloads write real
 * files under the host's /sdcard. The After method deletes them chapter by chapter, then the
 * folders, and /sdcard itself only if this test made it. Some waits poll real time because
 * downloads run on background threads, while the settings test holds AsyncTask work in a paused
 * executor to control its order.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.binder;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static com.lorvatec.audiobooks.AppTestSupport.menu;
import static com.lorvatec.audiobooks.AppTestSupport.openPlayer;
import static com.lorvatec.audiobooks.AppTestSupport.openStarted;
import static com.lorvatec.audiobooks.AppTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads, Settings and Email Us (jobs 13, 14 and 17). The device's storage is the host's
 * /sdcard: made here when missing, and what the tests made is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsSettingsEmailTest {
	static final File SDCARD = new File("/sdcard");
	static final File FOLDER = new File("/sdcard/LorvaTec/Audiobooks");
	/**
	 * True only when this run created /sdcard, so the cleanup never removes a folder that was
	 * already there.
	 */
	private boolean madeSdcard;

	@BeforeClass
	public static void startService() throws Exception {
		AppTestSupport.startBookService();
	}

	@Before
	public void storage() {
		// mkdir returns false when the folder already exists or can't be made.
		madeSdcard = SDCARD.mkdir();
	}

	@After
	public void removeWhatWasMade() {
		// Covers books 1 to 8 and chapters 1 to 4, the most any test writes; deleting a file that
		// doesn't exist just returns false.
		for (long book = 1; book <= 8; book++)
			for (int n = 1; n <= 4; n++)
				chapterFile(book, n).delete();
		new File("/sdcard/crossforwardtemp").delete();
		// Folders are deleted innermost first, and File.delete removes only empty folders, so any
		// leftover file keeps them in place.
		FOLDER.delete();
		FOLDER.getParentFile().delete();
		if (madeSdcard)
			SDCARD.delete();
	}

	static File chapterFile(long book, int n) {
		// Book 2, chapter 1 gives 2_1.mp3 under FOLDER; chapter numbers here are 1-based.
		return new File(FOLDER, book + "_" + n + ".mp3");
	}

	static String label(PlayerView player) {
		return ((TextView) player.findViewById(R.id.player_downloading_label)).getText().toString();
	}

	static Button downloadButton(PlayerView player) {
		return (Button) player.findViewById(R.id.donwload_control_button);
	}

	/** Lets the download run on its own thread until the label says it is complete. */
	static void waitForDownloads(PlayerView player) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds, running the main looper each time so
		// that updates posted from the download thread reach the label.
		for (int i = 0; i < 300 && !label(player).equals("Download Complete"); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("Download Complete", label(player));
	}

	@Test
	public void theOpenedBookDownloadsAndItsChaptersThenPlayLocallyAndResume() throws Exception {
		PlayerView player = openPlayer("The War of the Worlds");
		// Before any chapter is on the card the first one streams, which this toast announces.
		assertTrue(ShadowToast.showedToast("Audio Streaming Live"));
		waitForDownloads(player);
		assertEquals(View.GONE, downloadButton(player).getVisibility());
		// Each chapter the service sends for this book is 120000 bytes.
		assertEquals(120000, chapterFile(2, 1).length());
		assertEquals(120000, chapterFile(2, 2).length());

		ShadowToast.reset();
		// Next moves to chapter index 1, whose file is now on the card, so no streaming toast may
		// appear.
		player.findViewById(R.id.player_next_button).performClick();
		assertTrue(binder().isCurrentUrlLocal());
		assertFalse(ShadowToast.showedToast("Audio Streaming Live"));
		PlayerTest.playFor(20);
		// Shutting the player down and destroying the service ends the session; the reopened
		// player must resume at chapter index 1 and time 20, where playFor(20) left off.
		menu(player, "Shut Down Player");
		AppTestSupport.playerService.destroy();

		waitForDownloads(openPlayer("The War of the Worlds"));
		assertEquals(1, binder().getCurrentChapterIndex());
		assertEquals(20, binder().getCurrentTime());
	}

	@Test
	public void aChapterThatFailsLeavesTheDownloadIncompleteWhileTheOthersLoad() throws Exception {
		UserChapterDatabase db = new UserChapterDatabase(app());
		// 2_3 is a url the service can't supply, and 2_2 is listed second, so the first chapter's
		// download fails while the second one loads.
		db.addChapters(new JSONArray("[{\"url\":\"http://books-app.example/audio/2_3.mp3\"},{\"url\":\"http://books-app.example/audio/2_2.mp3\"}]"), 2L);
		db.close();
		PlayerView player = openPlayer("The War of the Worlds");
		// Waits up to ten seconds for the second file to appear, then half a second more for it to
		// be written in full.
		for (int i = 0; i < 100 && !chapterFile(2, 2).exists(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		idle();
		assertEquals(120000, chapterFile(2, 2).length());
		assertFalse(label(player).equals("Download Complete"));
		assertEquals(View.VISIBLE, downloadButton(player).getVisibility());
	}

	@Test
	public void theFileManagerSavesAChapterWhereTheLookupFindsItAndSkipsOneItCantGet() throws Exception {
		// The file manager's static progress dialog is set first, with the launcher as its
		// context.
		AudiobookFileManager.setProgressDialog(new ProgressDialog(AudiobooksTest.start()));
		String url = "http://books-app.example/audio/2_1.mp3";
		// execute takes the url, book id and chapter index as strings, and get() blocks until the
		// background work ends; index 0 is found as 2_1.mp3 under FOLDER.
		new AudiobookFileManager().execute(url, "2", "0").get();
		assertEquals(chapterFile(2, 1).getPath(), AudiobookFileManager.getLocalUrlIfExists(url, 2, 0));
		assertEquals(120000, chapterFile(2, 1).length());

		String missing = "http://books-app.example/audio/2_3.mp3";
		new AudiobookFileManager().execute(missing, "2", "2").get();
		// When the fetch fails no file is saved, and the lookup returns the url itself.
		assertEquals(missing, AudiobookFileManager.getLocalUrlIfExists(missing, 2, 2));
	}

	@Test
	public void settingsTurnsAutomaticDownloadsOffAndStartResumesAtTheFirstMissingChapter() throws Exception {
		menu(AudiobooksTest.start(), "Settings");
		SettingsView settings = openStarted(SettingsView.class);
		CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference("auto_start_download");
		assertTrue(auto.isChecked());
		// Row 0 of the settings list is the auto-download checkbox, which is on by default;
		// tapping it turns it off.
		tap(settings.getListView(), 0);
		assertFalse(auto.isChecked());

		PlayerView player = openPlayer("The Adventures of Sherlock Holmes");
		// With automatic downloads off, the label shows the downloads paused with 0 of 4 chapters
		// on the card.
		assertEquals("Downloads Paused (0/4)", label(player));
		assertEquals("Start Downloads", downloadButton(player).getText().toString());
		assertFalse(chapterFile(3, 1).exists());

		// Chapter 1 is on the card already: Start goes on from chapter 2, and Cancel pauses. The
		// download's background work is held until the test lets it run, after Cancel.
		FOLDER.mkdirs();
		// This three-byte chapter 1 must come through the later download unchanged, which shows
		// that chapters already on the card are not fetched again.
		Files.write(chapterFile(3, 1).toPath(), new byte[] { 1, 2, 3 });
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work is now queued on this executor and runs only when runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(background);
		downloadButton(player).performClick();
		assertEquals("Cancel Downloads", downloadButton(player).getText().toString());
		downloadButton(player).performClick();
		// Cancel is handled before any background work runs; the count 1/4 comes from the chapter
		// 1 file already on the card.
		assertEquals("Downloads Paused (1/4)", label(player));
		assertEquals("Start Downloads", downloadButton(player).getText().toString());
		// Running the held work after Cancel must not write chapter 2.
		background.runAll();
		idle();
		assertFalse(chapterFile(3, 2).exists());

		downloadButton(player).performClick();
		background.runAll();
		waitForDownloads(player);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(chapterFile(3, 1).toPath()));
		// The service sends each of book 3's chapters as 110000 bytes.
		for (int n = 2; n <= 4; n++)
			assertEquals(110000, chapterFile(3, n).length());
	}

	@Test
	public void emailUsFromEachScreenOpensTheChooser() {
		// With auto-download off, opening the player starts no download during this test.
		AppTestSupport.autoDownloads(false);
		Audiobooks start = AudiobooksTest.start();
		tap(AudiobooksTest.menuList(start), 6);
		PopularView popular = openStarted(PopularView.class);
		tap(AudiobooksTest.menuList(start), 7);
		SurpriseMeView surprise = openStarted(SurpriseMeView.class);
		menu(start, "Other Books/Apps");
		// One screen of each kind, the player included; on each one, picking Email Us must start a
		// chooser that wraps an ACTION_SEND intent to the support address.
		Activity[] screens = { start, popular, surprise, openStarted(CFCOtherBooksView.class), CatalogTest.browse(2, "Franz Kafka"),
				Robolectric.buildActivity(AudiobookSearchActivity.class, CatalogTest.search("whale")).setup().get(),
				CatalogTest.openBook("Moby Dick"), LibraryTest.openLibrary(), openPlayer("Moby Dick") };
		for (Activity screen : screens) {
			menu(screen, "Email Us");
			Intent chooser = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser carries the email intent in its EXTRA_INTENT extra.
			Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, email.getAction());
			assertArrayEquals(new String[] { "support@books-service.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		}
	}
}
