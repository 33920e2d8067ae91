/*
 * A mini player view that shows the album art and current playback time of whichever music player
 * has a current item, with MusicListPlayer taking precedence over LocalMusicListPlayer. A
 * one-thread scheduled executor ticks every second and posts to a Handler, which updates the time
 * text on the Handler's thread. Updates start when the view is built. stopUpdates halts them,
 * restartUpdates starts a fresh executor, and release halts them and drops the Handler.
 */
package com.ralverio.nasneaccess.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.MusicListPlayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NcbMusicMiniPlayerView extends FrameLayout {
	private Context context;
	private ImageView albumArtView;
	private TextView timeText;
	
	private ScheduledExecutorService updateExecutor;
	private Handler updateHandler = null;

	public NcbMusicMiniPlayerView(Context context) {
		super(context);
		inflate(context,R.layout.ncb_music_miniplayer, this);
		initViews(context);
	}

	public NcbMusicMiniPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context,R.layout.ncb_music_miniplayer, this);
		initViews(context);
	}

	@SuppressLint("HandlerLeak")
	private void initViews(Context context){
		this.context = context;
		
		albumArtView = (ImageView)findViewById(R.id.miniplayer_albumArt);
		timeText = (TextView)findViewById(R.id.miniplayer_timeText);

		// The Handler is created without a Looper argument, so it binds to the thread that builds
		// the view, and updateTimeText runs there rather than on the executor thread.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateTimeText();
			}
		};
		
		startUpdates();
	}
	
	/**
	 * 指定された間隔で再生時間の表示を更新します
	 */
	private void startUpdates() {
		// Each call makes a new executor. The first tick fires at once, and each later one comes
		// 1000 ms after the previous one ends.
		updateExecutor = Executors.newScheduledThreadPool(1);
		updateExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// updateHandler is checked because release sets it to null, and ticks after that
				// send nothing.
				if(updateHandler != null){
					updateHandler.sendMessage(updateHandler.obtainMessage());
				}
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 再生時間の表示更新を再開します
	 */
	public void restartUpdates() {
		// Only useful after stopUpdates, because an executor that has been shut down cannot be
		// rescheduled.
		startUpdates();
	}
	
	/**
	 * Hiding uses INVISIBLE, so the art keeps its space in the layout.
	 */
	public void setArtVisible(boolean isShow){
		//表示処理
		if(!isShow){
			//非表示にする
			albumArtView.setVisibility(INVISIBLE);
		}
		else{
			//表示する
			Drawable image = null;
			
			// A negative id means that player has no current item. If neither player has one, or
			// the art is null, the music-note icon is shown.
			if(MusicListPlayer.getInstance().getCurrentContentId() >= 0){
				image = MusicListPlayer.getInstance().getAlbumArt();
			}
			else if(LocalMusicListPlayer.getInstance().getCurrentId() >= 0){
				image = LocalMusicListPlayer.getInstance().getAlbumArt();
			}
			
			if (image == null) {
				albumArtView.setImageResource(R.drawable.ic_music_note_black_36dp);
			}
			else{
				albumArtView.setImageDrawable(image);
			}
			albumArtView.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 表示更新を中止します
	 */
	public void stopUpdates() {
		// shutdownNow also cancels a tick that is waiting. The Handler is kept, so restartUpdates
		// can resume the updates.
		updateExecutor.shutdownNow();
	}
	
	/**
	 * 表示更新を終了します
	 */
	public void release() {
		updateExecutor.shutdownNow();
		updateHandler = null;
	}

	/**
	 * ハンドルする再生時間を更新します
	 */
	public void updateTimeText() {
		// Time is in milliseconds and is shown as whole seconds; for example, 125400 becomes 125
		// before formatting. When neither player has a current item, 0 is shown.
		int time = 0;
		//カレントの時間を取得する
		if(MusicListPlayer.getInstance().getCurrentContentId() >= 0){
			time = MusicListPlayer.getInstance().getPlaybackPosition();
		}
		else if(LocalMusicListPlayer.getInstance().getCurrentId() >= 0){
			// The local player gives its playback position through getDuration.
			time = LocalMusicListPlayer.getInstance().getDuration();
		}
		if(timeText != null){
			timeText.setText(UiUtility.formatDuration(context, time / 1000));
		}
	}
	
	public void updateBackground(){
		// Play state 1 from either player selects the highlighted background, and any other pair
		// of states selects the plain one.
		if(MusicListPlayer.getInstance().getPlayState() == 1
			|| LocalMusicListPlayer.getInstance().getPlayState() == 1){
			//再生中、背景をハイライトにする。
			setBackgroundResource(R.drawable.miniplayer_bg_play);
		}
		else{
			//停止中、背景微ハイライトにする。
			setBackgroundResource(R.drawable.miniplayer_bg);
		}
	}
}
