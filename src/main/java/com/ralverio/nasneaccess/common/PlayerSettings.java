/*
 * Holds the process-wide loop-play mode and shuffle flag in one lazily created instance;
 * getInstance is synchronized so that concurrent first calls create just one object, while the
 * setters and getters are not synchronized.
 */
package com.ralverio.nasneaccess.common;

public class PlayerSettings {

	private static PlayerSettings sPlayerSettings = null;

	private int mLoopPlay = 0;
	private boolean mShuffle = false;

	private PlayerSettings() {
		super();
	}

	public synchronized static PlayerSettings getInstance() {
		if (sPlayerSettings == null) {
			sPlayerSettings = new PlayerSettings();
		}
		return sPlayerSettings;
	}
	
	public void setLoopPlay(int loopPlay) {
		Logger.logWarning("NcbMusicListPlayerCache", "setLoopPlay : " + String.valueOf(loopPlay));
		mLoopPlay = loopPlay;
	}

	public void setShuffle(boolean shuffle) {
		mShuffle = shuffle;
	}

	public int getLoopPlay() {
		return mLoopPlay;
	}

	public boolean isShuffle() {
		return mShuffle;
	}
}
