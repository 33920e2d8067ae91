package com.ralverio.nasneaccess.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.PlaybackDialog;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standins.MediaStoreStandIn;

/**
 * The phone's own music from the start: in the folder tab, the phone's music folder holds two
 * scanned tracks; a tapped track plays through the local player (Robolectric's media player
 * reports its progress) in the playback dialog, whose next, previous, loop and shuffle buttons act
 * on the player; closed, the dialog leaves the mini player.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicJobTest {

    @Test
    public void phoneTrackPlaysInThePlaybackDialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        JobSupport.startStandIns();
        for (String name : new String[] {"evening.wav", "morning.wav"}) {
            try (InputStream in = getClass().getResourceAsStream("/standins/disk/disk0/share/Music/" + name)) {
                Files.copy(in, new File(music, name).toPath());
            }
            MediaStoreStandIn.scanFile(JobSupport.app(), new File(music, name));
        }
        JobSupport.passFirstRun();
        NcbMainActivity activity = JobSupport.openMain().get();

        // Folder tab: the phone, its music folder, the first track.
        ListView list = (ListView) activity.findViewById(R.id.floor_list);
        ViewGroup floors = (ViewGroup) activity.findViewById(R.id.filter_bar_container);
        assertTrue(JobSupport.await(() -> {
            JobSupport.tap(activity.findViewById(R.id.root_folder_frame));
            return floors.getChildCount() == 1;
        }));
        JobSupport.openFolders(list, floors, Build.MODEL, activity.getString(R.string.music));
        assertTrue(JobSupport.await(() -> JobSupport.folderRow(list, "morning.wav") >= 0));
        JobSupport.tapFolderRow(list, "evening.wav");

        LocalMusicListPlayer player = LocalMusicListPlayer.getInstance();
        assertTrue("playing", JobSupport.await(() -> player.getPlayState() == 1 && player.isAudioPlaying()
                && "evening".equals(player.getCurrentTitle()) && player.getDuration() > 0));
        assertEquals(2000, player.getCurrentPosition());       // the track's length, as the player names it
        assertEquals("Music", player.getCurrentAlbum());              // the folder, as the scanner names an untagged album
        Dialog dialog = DialogManager.getInstance().getDialog(activity);
        assertTrue(String.valueOf(dialog), dialog instanceof PlaybackDialog);
        JobSupport.assertUsable(dialog.getWindow().getDecorView());

        // The loop button steps 0, 1 (all: the player goes on past a track's end), 2 (one track);
        // next and previous step through the folder; the shuffle button turns shuffle on.
        assertEquals(0, player.getLoopMode());
        JobSupport.tap(dialog.findViewById(R.id.btnLoop));
        assertEquals(1, player.getLoopMode());
        JobSupport.tap(dialog.findViewById(R.id.btnNext));
        assertTrue(JobSupport.await(() -> "morning".equals(player.getCurrentTitle()) && !player.isUpdatingContentList()));
        JobSupport.tap(dialog.findViewById(R.id.btnPrev));
        assertTrue(JobSupport.await(() -> "evening".equals(player.getCurrentTitle())));
        JobSupport.tap(dialog.findViewById(R.id.btnLoop));
        assertEquals(2, player.getLoopMode());
        JobSupport.tap(dialog.findViewById(R.id.btnShuffle));
        assertTrue(player.isShuffleEnabled());

        // Back closes the dialog; the mini player stays while the track plays.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        View mini = activity.findViewById(R.id.ImportMusicMiniPlayerView);
        assertTrue(JobSupport.await(() -> !dialog.isShowing() && mini.isShown()));
        assertEquals(1, player.getPlayState());

        // Deleting the playing track in the folder tab stops the player first.
        JobSupport.longPressFolderRow(list, "evening.wav");
        assertTrue(JobSupport.await(() -> DialogManager.getInstance().getDialog(activity) != null));
        JobSupport.tap(DialogManager.getInstance().getDialog(activity).findViewById(R.id.txtDelete));
        assertTrue(JobSupport.await(() -> JobSupport.dialogText(activity.getString(R.string.STR_DEL_CONFIRM_ID)) != null));
        JobSupport.tapDialogButton(activity.getString(R.string.STR_GENERIC_DELETE_ID));
        assertTrue(JobSupport.await(() -> player.getCurrentId() < 0 && !new File(music, "evening.wav").exists()));
        // Stopped, a shuffle change has nothing to load and leaves the player idle.
        player.setShufflePlay(false);
        assertTrue(JobSupport.await(() -> !player.isUpdatingContentList()));
    }
}
