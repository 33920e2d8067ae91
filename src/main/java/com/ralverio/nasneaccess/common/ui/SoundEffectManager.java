/*
 * Process-wide sound player. init creates one instance, which loads 18 raw resources into a
 * SoundPool on a background thread, and play takes an index into soundResIds. A load failure
 * reported through onLoadComplete marks that slot so play skips it. Whether a sound is heard also
 * depends on the SettingsBgm setting and on the ringer and headset state.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.preferences.SettingsStore;

public class SoundEffectManager implements SoundPool.OnLoadCompleteListener {

  /**
   * The order sets the indexes callers pass to play; for example, 0 is the first entry and 11 the
   * twelfth.
   */
  private static final int[] soundResIds = new int[] {
      R.raw.segrntab,
      R.raw.segrsead,
      R.raw.segrsend,
      R.raw.segrceld,
      R.raw.segrcurs,
      R.raw.segrrese,
      R.raw.segrretn,
      R.raw.segrfile,
      R.raw.se_tune_in_start,
      R.raw.se_tune_in_stop,
      R.raw.se_tune_in_error,
      R.raw.se_tune_in_alert,
      R.raw.se_iconsel,
      R.raw.se_iconselcan,
      R.raw.se_player_button,
      R.raw.segrerr,
      R.raw.segrerr2,
      R.raw.se_rotate_portrait
  };

  private class SoundSlot {
    /**
     * Stays 0 until the loader thread stores the SoundPool sample id.
     */
    public int soundId = 0;
    public boolean loadFailed = false;
  }

  private static SoundEffectManager instance = null;
  private AudioManager audioManager = null;
  private SoundPool soundPool = null;
  private SoundSlot[] sounds = null;

  public SoundEffectManager(Context context) {
    // One stream per sound, so all 18 can play at once.
    final int maxStreams = soundResIds.length;
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    soundPool = CompatUtils.createSoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    sounds = new SoundSlot[maxStreams];
    for (int i = 0; i < soundResIds.length; i++) {
      sounds[i] = new SoundSlot();
    }
    loadSounds(context);
    soundPool.setOnLoadCompleteListener(this);
  }

  /**
   * Returns null until init has run.
   */
  public synchronized static SoundEffectManager getInstance() {
    Logger.logFlag(instance != null);
    return instance;
  }

  public synchronized static void init(Context context) {
    // Later calls keep the first instance and its context.
    if (instance == null) {
      instance = new SoundEffectManager(context);
    }
  }

  /** @return false if the sound failed to load or could not be started, true otherwise */
  public boolean play(int soundIndex) {
    // Valid indexes are 0 to 17; a larger index throws on the array access below.
    Logger.logFlag(soundIndex < 18);
    boolean success = false;
    if (!sounds[soundIndex].loadFailed) {
      // Nothing is played when sound effects are off, or when the ringer is not normal and no headset is used
      if (!SettingsStore.getInstance().getBoolean("SettingsBgm", true)
          || (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
              && !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn())) {
        return true;
      }
      // SoundPool.play returns 0 when the sample is not loaded yet or cannot start, and that is
      // reported as false.
      if (soundPool.play(sounds[soundIndex].soundId, 1, 1, 1, 0, 1f) != 0) {
        success = true;
      }
    }
    return success;
  }

  public void loadSounds(final Context context) {
      new Thread(new Runnable() {
          public void run() {
              for (int i = 0; i < soundResIds.length; i++) {
                  sounds[i].soundId = soundPool.load(context, soundResIds[i], 1);
              }
          }
      }).start();
  }

  @Override
  public void onLoadComplete(SoundPool unused, int sampleId, int status) {
    // A status of 0 means success; any other value starts a search for the slot holding this
    // sample id.
    if (status != 0) {
      // Marks the slot whose sample could not be loaded
      for (int i = 0; i < 18; i++) {
        if (sounds[i].soundId == sampleId) {
          sounds[i].loadFailed = true;
          break;
        }
      }
    }
  }

}
