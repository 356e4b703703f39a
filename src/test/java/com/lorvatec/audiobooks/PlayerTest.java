/*
 * Tests the player screen opened for a book. Each test calls openPlayer and then acts through the
 * screen's buttons, seek bar, dialogs and menu. It reads the outcome from the service binder and
 * from the screen's labels, and it drives Robolectric's main looper and media-player shadow.
 * playFor ties the two clocks together: it moves the looper's time forward so playback advances,
 * then waits in real time for the label timer to tick. The tests cover the labels and
 * notification, chapter and time controls, a chapter whose stream first failed, moving on at a
 * chapter's end, the sleep timer, a ringing call, and a shutdown followed by a resume.
 */
package com.lorvatec.audiobooks;

import static com.lorvatec.audiobooks.AppTestSupport.app;
import static com.lorvatec.audiobooks.AppTestSupport.binder;
import static com.lorvatec.audiobooks.AppTestSupport.idle;
import static com.lorvatec.audiobooks.AppTestSupport.menu;
import static com.lorvatec.audiobooks.AppTestSupport.openPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player and its sleep timer (jobs 11 and 12), opened from a book's Play, with chapters from
 * the book service stand-in. Downloads are left off here; DownloadTest has them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		AppTestSupport.startBookService();
	}

	/**
	 * Runs before every test, so the player streams and downloads nothing.
	 */
	@Before
	public void noDownloads() {
		AppTestSupport.autoDownloads(false);
	}

	/**
	 * Returns the text currently shown by the player's TextView with that id.
	 */
	static String text(PlayerView player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Plays on for that long, then lets the player's one-second label timer run. */
	static void playFor(int seconds) throws InterruptedException {
		// idleFor moves the main looper's clock forward, so the shadow media player plays that
		// many seconds and callbacks due in that time run. The real 1.3 s sleep is longer than one
		// second, so the label timer ticks at least once. idle then runs whatever that tick posted
		// to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Thread.sleep(1300);
		idle();
	}

	static int playIcon(PlayerView player) {
		// Returns the drawable resource that the play button was given, so tests can compare it
		// with R.drawable.play or R.drawable.pause.
		return shadowOf(((ImageButton) player.findViewById(R.id.player_play_button)).getDrawable()).getCreatedFromResId();
	}

	static String dialogRow(AlertDialog dialog, int i) {
		// Each row of these dialogs is a HashMap whose "rowName" key holds the shown text.
		ListAdapter adapter = dialog.getListView().getAdapter();
		return ((HashMap<?, ?>) adapter.getItem(i)).get("rowName").toString();
	}

	@Test
	public void playerPlaysTheBookWithItsLabelsAndNotification() throws Exception {
		PlayerView player = openPlayer("Pride and Prejudice");
		assertEquals("Pride and Prejudice", text(player, R.id.player_bookTitle));
		assertEquals("Jane Austen", text(player, R.id.player_book_author));
		assertTrue(binder().mediaPlayer().isPlaying());
		assertEquals(R.drawable.pause, playIcon(player));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Playing posts exactly one notification, and tapping it opens the Audiobooks screen.
		assertEquals(1, shadowOf(notifications).size());
		Notification running = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(Audiobooks.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
		playFor(5);
		assertEquals("Part 1 of 3", text(player, R.id.player_currentChapterText));
		// The labels follow the seek bar's whole percent: 5 s of 60 s is 8%, shown as 4 s.
		assertEquals(5, binder().getCurrentTime());
		assertEquals("00:04", text(player, R.id.elapsedTime));
		// 8% of 60 s is 4.8 s, cut to 4, and 60 − 4 leaves 56 s.
		assertEquals("00:56", text(player, R.id.remainingTime));

		// The same button pauses and resumes, and its icon follows the state.
		player.findViewById(R.id.player_play_button).performClick();
		assertFalse(binder().mediaPlayer().isPlaying());
		assertEquals(R.drawable.play, playIcon(player));
		player.findViewById(R.id.player_play_button).performClick();
		assertTrue(binder().mediaPlayer().isPlaying());
	}

	@Test
	public void controlsMoveThroughChaptersAndTime() throws Exception {
		PlayerView player = openPlayer("Pride and Prejudice");
		playFor(10);
		// Previous at the first chapter stays there, where it was (from a pause: the device's
		// media stand-in restarts a playing player that is started again).
		player.findViewById(R.id.player_play_button).performClick();
		// After the pause, Previous keeps chapter 0 at 10 s but starts playback again.
		player.findViewById(R.id.player_previous_button).performClick();
		assertTrue(binder().mediaPlayer().isPlaying());
		assertEquals(0, binder().getCurrentChapterIndex());
		assertEquals(10, binder().getCurrentTime());
		// Forward 30 takes 10 s to 40 s and Back 30 returns to 10 s. idle lets the seek's
		// callbacks run before the time is read.
		player.findViewById(R.id.player_f30_button).performClick();
		idle();
		assertEquals(40, binder().getCurrentTime());
		player.findViewById(R.id.player_b30_button).performClick();
		idle();
		assertEquals(10, binder().getCurrentTime());

		SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// A drag is start tracking, a progress change, then stop tracking. Progress 50 of the 60 s
		// chapter seeks to 30 s.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(50);
		drag.onStopTrackingTouch(seekBar);
		idle();
		assertEquals(30, binder().getCurrentTime());

		// Next starts chapter 1 at 0 s. Previous from chapter 1 goes back to chapter 0, unlike at
		// chapter 0, where it stays.
		player.findViewById(R.id.player_next_button).performClick();
		assertEquals(1, binder().getCurrentChapterIndex());
		assertEquals(0, binder().getCurrentTime());
		player.findViewById(R.id.player_previous_button).performClick();
		assertEquals(0, binder().getCurrentChapterIndex());

		// This button opens the chapter list. Picking row 2, "Part 3", plays index 2, and after a
		// label tick the label shows "Part 3 of 3".
		player.findViewById(R.id.ImageButton01).performClick();
		AlertDialog chapters = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Part 3", dialogRow(chapters, 2));
		shadowOf(chapters).clickOnItem(2);
		assertEquals(2, binder().getCurrentChapterIndex());
		assertTrue(binder().mediaPlayer().isPlaying());
		playFor(1);
		assertEquals("Part 3 of 3", text(player, R.id.player_currentChapterText));
	}

	@Test
	public void aChapterThatCouldNotLoadIsLoadedWhenPickedAgain() {
		PlayerView player = openPlayer("Pride and Prejudice");
		// The device can't reach the second chapter's stream, and then it can. Its player fails a
		// call made in the wrong state, as a device's does.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Loading the second of the three chapter URLs throws, so Next leaves the player stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BookServiceTest.chapterUrls(1, 3).get(1)), new IOException("unreachable"));
		player.findViewById(R.id.player_next_button).performClick();
		assertFalse(binder().mediaPlayer().isPlaying());

		// Clears the create listener and the registered exception, and makes the chapter URLs
		// playable again. Picking the same chapter from the dialog then loads and plays it.
		ShadowMediaPlayer.resetStaticState();
		AppTestSupport.playable(BookServiceTest.chapterUrls(1, 3));
		player.findViewById(R.id.ImageButton01).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, binder().getCurrentChapterIndex());
		assertTrue(binder().mediaPlayer().isPlaying());
	}

	@Test
	public void theEndOfAChapterPlaysTheNext() throws Exception {
		openPlayer("Pride and Prejudice");
		// 61 s runs past the end of the 60 s first chapter, so the completion moves on to chapter
		// 1 and keeps playing.
		playFor(61);
		assertEquals(1, binder().getCurrentChapterIndex());
		assertTrue(binder().mediaPlayer().isPlaying());
	}

	@Test
	public void sleepTimerCountsDownAndPausesWhenItRunsOut() throws Exception {
		PlayerView player = openPlayer("Pride and Prejudice");
		player.findViewById(R.id.sleepButton).performClick();
		AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
		// The sleep dialog starts with "15 Min", and its fifth row cancels the timer.
		assertEquals("15 Min", dialogRow(sleep, 0));
		assertEquals("Cancel Sleep Timer", dialogRow(sleep, 4));
		// Row 1 sets the timer. After one label tick the sleep button counts down from 29:5x.
		shadowOf(sleep).clickOnItem(1);
		playFor(0);
		assertTrue(((Button) player.findViewById(R.id.sleepButton)).getText().toString().startsWith(" 29:5"));
		shadowOf(sleep).clickOnItem(4);
		// Cancelling leaves a negative sleep time.
		assertTrue(binder().getSleepTime() < 0);

		binder().startSleepTimer(1);
		// Polls for at most 50 × 100 ms of real time, stopping early once the timer has paused
		// playback.
		for (int i = 0; i < 50 && binder().mediaPlayer().isPlaying(); i++)
			Thread.sleep(100);
		assertFalse(binder().mediaPlayer().isPlaying());
		// Gives the screen's timer a tick, so the play button shows the play icon once more.
		playFor(0);
		assertEquals(R.drawable.play, playIcon(player));
	}

	@Test
	public void aRingingCallPauses() {
		openPlayer("Pride and Prejudice");
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony shadow reports a ringing call, and idle delivers it on the main thread.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
		idle();
		assertFalse(binder().mediaPlayer().isPlaying());
	}

	@Test
	public void shutDownEndsTheScreenAndItsTimerAndAStreamedBookResumesAtItsChapter() throws Exception {
		PlayerView player = openPlayer("Pride and Prejudice");
		player.findViewById(R.id.player_next_button).performClick();
		menu(player, "Shut Down Player");
		assertTrue(player.isFinishing());
		// finish alone does not take the screen through its remaining lifecycle under Robolectric,
		// so the test drives pause, stop and destroy itself.
		AppTestSupport.playerScreen.pause().stop().destroy();
		TextView elapsed = (TextView) player.findViewById(R.id.elapsedTime);
		// If the label timer were still running after destroy, it would overwrite this text during
		// the 2 s that follow.
		elapsed.setText("closed");
		playFor(2);
		assertEquals("closed", elapsed.getText().toString());
		// Once the player service is also destroyed, reopening the book resumes at chapter 1,
		// which was current at shutdown, from 0 s.
		AppTestSupport.playerService.destroy();

		openPlayer("Pride and Prejudice");
		assertEquals(1, binder().getCurrentChapterIndex());
		assertEquals(0, binder().getCurrentTime());
	}
}
