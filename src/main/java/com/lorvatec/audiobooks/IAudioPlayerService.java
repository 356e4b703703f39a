package com.lorvatec.audiobooks;

import android.media.MediaPlayer;

import java.util.ArrayList;

/**
 * Playback control for one book; chapter indexes refer to positions in the list given to
 * loadNewChapterList.
 */
public interface IAudioPlayerService {
	public boolean isCurrentUrlLocal();
	public void startPlayerAtChapter(int index);
	/**
	 * Loads a new list of chapter urls for the given book
	 * @param list
	 * @param bookId
	 */
	public void loadNewChapterList(ArrayList<String> list, long bookId);
	public void play();
	public int getDuration();
	public int getCurrentTime();
	public void seekTo(int time);
	public void pause();
	public void previousTrack();
	public void nextTrack();
	public void back30();
	public void forward30();
	/**
	 * Use this is you know where you want to go 
	 *
	 *@param index - index of the chapter to jump to
	 */
	public void goToChapterIndex(int index);

	public int getCurrentChapterIndex();

	public MediaPlayer mediaPlayer();
	
	public void startSleepTimer(int sleepMinutes);
	
	public int getSleepTime();

	public void stopSleepTimer();

}
