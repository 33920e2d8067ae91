/*
 * Plays a list of audio tracks from the media repository through a single MusicPlayer engine and
 * keeps a window of the list in memory around the current track. setupPlay stores the source and
 * track id and queues a ContentListUpdateTask. That task loads the current track, the boundary
 * ids, up to 50 earlier tracks and the tracks that follow, notifying PlayerListeners between
 * stages. Each track change queues an AlbumArtUpdateTask, which loads a thumbnail and then
 * prepares and starts the engine if the track is still current. Engine callbacks for completion
 * and errors run autoNextContent on a new thread, where it waits while a list update is still
 * setting up. Fields such as position, contentList, currentContentId and the pending flags are
 * shared by caller threads, both executors and these extra threads, and only the listener list is
 * guarded by a lock.
 */
package com.ralverio.nasneaccess.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements PlaybackListener so the engine reports completion, errors, seek completion, focus
 * loss and stops back here; the shared instance is created by init.
 */
public class MusicListPlayer implements MusicPlayer.PlaybackListener {
	/**
	 * Set once by init; getInstance returns null until init has run.
	 */
	private static MusicListPlayer instance = null;
	private Context context = null;
	private MusicPlayer engine = null;
	/**
	 * isUpdatingList is true from the start of a list task until the earlier tracks are loaded,
	 * and isSettingUp until the later tracks are loaded; isBusy reports either.
	 */
	private boolean isUpdatingList = false;
	private boolean isSettingUp = false;
	/**
	 * Set by seek, so onSeekCompleted notifies listeners only for seeks made through this class
	 * and then clears the flag.
	 */
	private boolean seekPending = false;
	/**
	 * Set by setupPlay and setShufflePlay, and cleared by the list task once the first track is
	 * loaded. While it is set, autoNextContent returns at once and the album art task does not
	 * advance after a failed prepare.
	 */
	private boolean isContentChangePending = false;
	/**
	 * Set by setupPlay, setShufflePlay and playFirstContent, and cleared when the engine prepares
	 * a track. While set, reaching the last track stops playback even in loop mode 1.
	 */
	private boolean isResetPending = false;
	private PlaybackSource playbackSource = null;
	/**
	 * Both boundary ids are -1 until a list task sets them. Without shuffle they come from
	 * loadBoundaryIds. With shuffle they are the first and last entries of the random list.
	 */
	private long firstContentId = -1; // ContentId of first content
	private long lastContentId = -1; // ContentId of last content
	private long currentContentId = -1;
	private TrackItem currentContent = null;
	private boolean isAlbumArtLoaded = false;
	private Drawable albumArt = null;
	/**
	 * Values written here are 0 by stop, 1 by play and setupPlay, and 2 by pause and at the end of
	 * the list; only 1 lets playback continue on its own.
	 */
	private int playState = 0;
	/**
	 * Index of currentContent in contentList; loadAroundContent shifts it when tracks are put in
	 * front of it.
	 */
	private int position = -1;
	/**
	 * Set to null at the start of every list task and replaced with a new list, so it stays null
	 * when the first load fails. In that case nextContent and previousContent return at once.
	 */
	private ArrayList<FileRecord> contentList = null;
	private List<PlayerListener> listeners =  new ArrayList<PlayerListener>();
	private Object listenerLock = new Object();
	
	private ContentListUpdateTask contentListTask = null;
	/**
	 * One thread per executor, so queued tasks of each kind run one at a time in order. A
	 * cancelled task still runs and returns at its next cancel check.
	 */
	private ExecutorService contentListExecutor = Executors.newFixedThreadPool(1);
	
	private AlbumArtUpdateTask albumArtTask = null;
	private ExecutorService albumArtExecutor = Executors.newFixedThreadPool(1);
	
	/**
	 * Describes which tracks form the list. Type -1 selects by path, dirName and value; any other
	 * type selects by group and value. The list task also passes type as the sort mode to the
	 * query builders.
	 */
	public static class PlaybackSource {
		public int type = 0;
		public String path = null;
		public String dirName = null;
		public ContentGroup group = null;
		public String value = null;
		
		/**
		 * Used for the path form; group stays null.
		 */
		public PlaybackSource(int type, String path, String dirName, String value) {
			this.type = type;
			this.path = path;
			this.dirName = dirName;
			this.value = value;
		}
		
		/**
		 * Used for the group form; path and dirName stay null.
		 */
		public PlaybackSource(int type, ContentGroup group, String value) {
			this.type = type;
			this.group = group;
			this.value = value;
		}
	}
	
	/**
	 * Callbacks run on whichever thread raises the event, while listenerLock is held and the list
	 * is being iterated. Error codes: 0 is no track found, 1 is a failed prepare, 2 is an engine
	 * playback error, and 3 is a failed shuffle query.
	 */
	public interface PlayerListener {
		void onContentChanged();
		void onStopChanged(boolean isHttpProgress);
		void onError(int errorCode);
		void onCompletion();
		void onSeekComplete();
		void onAlbumArtStart();
		void onAlbumArtUpdated();
		void onContentListUpdateStart();
		void onContentListPrepared();
		void onContentListUpdated();
		void onAborted();
	}
	
	/**
	 * Runs on albumArtExecutor for one track. It loads the art, starts the engine if the track is
	 * still current and, after a failed prepare while playing, waits one second and moves on.
	 */
	private class AlbumArtUpdateTask implements Runnable {
		private TrackItem content = null;
		private boolean isCancelled = false;
		private boolean isRunning = false;
		
		public AlbumArtUpdateTask(TrackItem content) {
			this.content = content;
			// isRunning is set at construction, not when run starts, so a task still waiting in
			// the queue already counts as running for play, pause and the list task.
			isRunning = true;
		}
		
		/**
		 * Prepares currentContent, not the task's own content; run calls this only after checking
		 * that both have the same record id. Returns true only when prepare failed while playState
		 * is 1, which asks run to skip to the next track.
		 */
		private boolean applyContentChange() {
			boolean retryNext = false;
			
			if (engine.prepare(currentContent.getDeviceId(), currentContent.getFullPath())) {
				// A loaded track ends the pending reset, as in LocalMusicListPlayer.prepareAudio,
				// so a later end of the list with loop mode 1 goes on from the first track.
				isResetPending = false;
				// The prepared track is started and then paused at once unless playState is 1, so
				// a paused or stopped player still loads the new track without playing it.
				engine.play();
				
				if (playState != 1) {
					engine.pause();
				}
				
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onStopChanged(false);
					}
				}
			} else {
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onError(1);
					}
				}
				retryNext = (playState == 1);
			}
			
			return retryNext;
		}

		public boolean isRunning() {
			return isRunning;
		}
		
		public void cancel() {
			isCancelled = true;
		}
		
		@Override
		public void run() {
			// Cancellation is checked before and after the thumbnail load. A cancel that arrives
			// during applyContentChange is seen only after the one-second sleep.
			if (isCancelled) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateAlbumArtTask abort start");
				isRunning = false;
				return;
			}
			
			// Tries the item's own thumbnail first and falls back to the device thumbnail. If the
			// item has no thumbnail, albumArt keeps its value, which callers clear to null before
			// queuing the task.
			if (content.hasThumbnail()) {
				albumArt = ThumbnailLoader.getThumbnailForItem(content);
				if (albumArt == null) {
					albumArt = ThumbnailLoader.getDeviceThumbnail(content);
				}
			}
			// Marked loaded even when no image was found, so isAlbumArtLoaded means the lookup
			// finished, not that art exists.
			isAlbumArtLoaded = true;
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onAlbumArtStart();
				}
			}
			
			if (isCancelled) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateAlbumArtTask abort get thumbnail");
				isRunning = false;
				return;
			}
			
			boolean retryNext = false;
			// If the user moved to another track while the thumbnail loaded, the ids differ and
			// the engine and onAlbumArtUpdated are left alone.
			if (content.getRecordId() == currentContent.getRecordId()) {
				retryNext = applyContentChange();

				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onAlbumArtUpdated();
					}
				}
			}
			
			// isRunning is cleared before the sleep, so other code sees the task as idle during
			// the one-second pause before an automatic skip.
			isRunning = false;
			SystemClock.sleep(1000);
			
			// The skip happens only if no cancel, no new setup and no track change came during the
			// sleep, and only after a failed prepare while playing.
			if (!isCancelled && !isContentChangePending &&
					content.getRecordId() == currentContent.getRecordId() &&
					retryNext) {
				// Start next content
				autoNextContent();
			}
		}
	}
	
	/**
	 * Runs on contentListExecutor and rebuilds contentList in stages, checking cancellation
	 * between them. Its own playbackSource field hides the player's field, so every use of
	 * playbackSource in this task reads the source captured at construction.
	 */
	private class ContentListUpdateTask implements Runnable {
		private boolean isNewSession = false;
		private boolean isCancelled = false;
		private boolean isRunning = false;
		private PlaybackSource playbackSource = null;
		
		public ContentListUpdateTask(boolean isNewSession, PlaybackSource playbackSource) {
			this.isNewSession = isNewSession;
			this.playbackSource = playbackSource;
			isRunning = true;
		}
		
		/**
		 * Returns SQL text of the form "lower(col)<comp>(subquery)", where the subquery is the
		 * buildQuery text of a query that projects lower(col) for the row whose id equals
		 * recordId, at offset 0 with limit 1. Columns are compared lowercased on both sides.
		 */
		private String buildSortClause(int colId, String comp, int recordId) {
			ContentQuery query = new ContentQuery();
			String sortSelect =  "lower(" + query.getColumnName(colId);
			query.setProjection(sortSelect + ")");
			query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, recordId);
			query.setOffset(0);
			query.setLimit(1);
			
			// The left-hand side is rebuilt from the column name, because sortSelect was used
			// above only to set the subquery's projection.
			sortSelect =  "lower(" + query.getColumnName(colId);
			sortSelect += ")";
			sortSelect += comp;
			sortSelect += "(";
			sortSelect += query.buildQuery();
			sortSelect += ")";
			
			return sortSelect;
		}
		
		/**
		 * Leaves contentList as a list of at most one row with position 0, or leaves it null after
		 * an empty result or a failed shuffle query. run stops on a null list.
		 */
		private void loadFirstContents(int currentId) {
			if (PlayerSettings.getInstance().isShuffle()) {
				// Shuffle is enabled. Build shuffle content list.
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
				contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
				contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
				contentQuery.addColumn(ContentQuery.COLUMN_DURATION);
				contentQuery.addColumn(ContentQuery.COLUMN_PATH);
				contentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				contentQuery.addColumn(ContentQuery.COLUMN_TRACK_NUMBER);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				contentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);
				contentQuery.setLimit(1);
				ArrayList<FileRecord> playList = new ArrayList<FileRecord>();
				
				// An id of -1 comes from playFirstContent in shuffle mode; then one random track
				// of the source is picked instead of a given one.
				if (currentId != -1) {
					contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID,  ContentQuery.OPT_EQUAL, currentId);
				} else {
					if (playbackSource.type == -1) {
						MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
					} else {
						if (playbackSource.group != null) {
							playbackSource.group.applyFilter(contentQuery);
						}
						MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
					}
					contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
					contentQuery.addRandomOrder();
				}
				
				try {
					MediaRepository.getInstance().fillListStrict(playList, contentQuery);
				} catch (Exception e) {
					Logger.logException(e);
					Logger.logVoid();
					
					// A failed random query turns shuffle off in the settings before reporting
					// error 3, so the next update runs in ordered mode.
					PlayerSettings.getInstance().setShuffle(false);
					synchronized (listenerLock) {
						for (PlayerListener listener : listeners) {
							listener.onError(3);
						}
					}
					return;
				}
				
				if (playList.isEmpty()) {
					// The id is cleared before stop so getCurrentContentId reports no track when
					// listeners get error 0.
					currentContentId = -1;
					stop();
					
					synchronized (listenerLock) {
						for (PlayerListener listener : listeners) {
							listener.onError(0);
						}
					}
				} else {
					position = 0;
					contentList = playList;
					// In shuffle mode the first track's id becomes the first boundary, and
					// loadNextContents leaves it out of the random rows it appends.
					firstContentId = contentList.get(0).getRecordId();					
				}
			} else {
				// Shuffle is not enabled, just prepare current content
				ArrayList<FileRecord> playList = new ArrayList<FileRecord>();
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
				contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
				contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
				contentQuery.addColumn(ContentQuery.COLUMN_DURATION);
				contentQuery.addColumn(ContentQuery.COLUMN_PATH);
				contentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				contentQuery.addColumn(ContentQuery.COLUMN_TRACK_NUMBER);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				contentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);
				contentQuery.setLimit(1);
				
				MediaRepository.getInstance().fillList(playList, contentQuery);
				if (playList.isEmpty()) {						
					currentContentId = -1;
					stop();
					
					synchronized (listenerLock) {
						for (PlayerListener listener : listeners) {
							listener.onError(0);
						}
					}
				} else {
					position = 0;
					contentList = playList;
				}				
			}
		}
		
		/**
		 * Non-shuffle only. Reads the source in reverse of the play order (the filter is applied
		 * with applyNegatedFilter), in pages of 500 rows, until the current id is found. Up
		 * to 50 rows that follow it are kept. They are reversed back into play order and put in
		 * front of the list. For example, if the id is at index 10 of a 500-row page, 489 rows
		 * remain, so rows 11 to 60 are kept. position becomes 50, which is the index of the
		 * current track after the prepend.
		 */
		private void loadAroundContent(int sortType, int currentId) {
			if (!PlayerSettings.getInstance().isShuffle()) {
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
				contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
				contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
				contentQuery.addColumn(ContentQuery.COLUMN_DURATION);
				contentQuery.addColumn(ContentQuery.COLUMN_PATH);
				contentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				contentQuery.addColumn(ContentQuery.COLUMN_TRACK_NUMBER);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				contentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);						
				appendCondition(contentQuery, sortType, currentId);
				if (playbackSource.type == -1) {
					MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
				} else {
					if (playbackSource.group != null) {
						playbackSource.group.applyFilter(contentQuery);
					}
					MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
				}
				contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
				
				MediaRepository.getInstance().applyNegatedFilter(context, contentQuery, sortType);
				
				int index = -1;
				int offset = 0;
				ArrayList<FileRecord> tmpList = new ArrayList<FileRecord>();
				
				// The loop ends only when the id is found or a page comes back empty. Each turn
				// reads the next 500 rows from offset.
				while (true) {
					contentQuery.setOffset(offset);
					contentQuery.setLimit(500);
					tmpList.clear();
					MediaRepository.getInstance().fillList(tmpList, contentQuery);
					
					// An empty page means the end of the source was reached without finding the
					// current id. Playback stops with error 0, and contentList keeps the single
					// row loaded earlier.
					if (tmpList.isEmpty() == true) {
						currentContentId = -1;
						stop();
						
						synchronized (listenerLock) {
							for (PlayerListener listener : listeners) {
								listener.onError(0);
							}
						}
						return;
					}

					for (int i = 0; i < tmpList.size(); i++) {
						if (((TrackItem)tmpList.get(i)).getRecordId() == currentId) {
							index = i;
							break;
						}
					}
					
					if (index >= 0) {
						if (tmpList.size() - (index + 1) < 50) {
							// index + 1 + offset is the absolute row just after the current one.
							// For example, with offset 500 and index 495 only 4 rows remain in the
							// page, so 50 rows are read again starting at row 996.
							contentQuery.setOffset(index + 1 + offset);
							contentQuery.setLimit(50);
							tmpList.clear();
							MediaRepository.getInstance().fillList(tmpList, contentQuery);
						} else {
							tmpList.subList(0, index + 1).clear();
							tmpList.subList(50, tmpList.size()).clear();
						}
						
						Collections.reverse(tmpList);
						int cnt = tmpList.size();
						position = cnt;
						// The earlier tracks go in front of the current one, which then sits at
						// the index stored in position.
						contentList.addAll(0, tmpList);
						break;
					}
					
					// The id was not on this page, so the next page starts after all rows read so
					// far.
					offset += tmpList.size();
				}
			}
		}
		
		/**
		 * Cuts the source at rows at or before the current track; loadAroundContent uses it with
		 * the negated order.
		 */
		private void appendCondition(ContentQuery contentQuery, int sortType, int currentId) {
			appendConditionFor(contentQuery, sortType, currentId, true);
		}
		
		/**
		 * Adds the WHERE part that cuts the source at the current track. sortType picks the sort
		 * mode, and atOrBefore true keeps rows at or before it ("<="), false keeps rows at or after
		 * it (">="). Tracks with an unknown album, artist or genre are compared by the localized
		 * placeholder string. That string is put into the SQL text as is.
		 */
		private void appendConditionFor(ContentQuery contentQuery, int sortType, int currentId, boolean atOrBefore) {
			String condition = "";
			
			switch (sortType) {
			case -1:
				condition += buildSortClause(6, atOrBefore ? "<=" : ">=", currentId);
				break;
			case 0:
				condition += buildSortClause(11, atOrBefore ? "<=" : ">=", currentId);
				break;
			// Album mode treats tracks with the unknown-album placeholder as lying after every
			// named album. Unknown albums are left out when cutting before a named album, and all
			// of them are kept when cutting after one. When the current track itself is unknown,
			// the before side has no condition and the after side keeps only unknown albums.
			case 1:
				{
					ContentQuery query = new ContentQuery();
					query.addColumn(ContentQuery.COLUMN_ALBUM);
					query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setLimit(1);
					// If the current track is not found, the plain lowercase comparison is used
					// without the placeholder handling.
					TrackItem itemList = (TrackItem)MediaRepository.getInstance().queryFirst(query);
					if (itemList != null) {
						String strUnknownAlbum = context.getString(R.string.unknown_album);
						if (itemList.getAlbum().compareTo(strUnknownAlbum) == 0) { // Target item is unknown album name
							condition = !atOrBefore ? "album = '" + strUnknownAlbum + "'" : "";
						} else {
							condition = atOrBefore ? "(album != '" + strUnknownAlbum + "' and " : "(album = '" + strUnknownAlbum + "' or ";
							condition += buildSortClause(18, atOrBefore ? "<=" : ">=", currentId);
							condition += ")";
						}
					} else {
						condition += buildSortClause(18, atOrBefore ? "<=" : ">=", currentId);
					}
				}
				break;
			case 2:
				{
					ContentQuery query = new ContentQuery();
					query.addColumn(ContentQuery.COLUMN_ARTIST);
					query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setLimit(1);
					TrackItem itemList = (TrackItem)MediaRepository.getInstance().queryFirst(query);
					if (itemList != null) {
						String strUnknownArtist = context.getString(R.string.unknown_artist);
						if (itemList.getArtist().compareTo(strUnknownArtist) == 0) { // Target item is unknown artist name
							condition = !atOrBefore ? "artist = '" + strUnknownArtist + "'" : "";
						} else {
							condition = atOrBefore ? "(artist != '" + strUnknownArtist + "' and " : "(artist = '" + strUnknownArtist + "' or ";
							condition += buildSortClause(16, atOrBefore ? "<=" : ">=", currentId);
							condition += ")";
						}
					} else {
						condition += buildSortClause(16, atOrBefore ? "<=" : ">=", currentId);
					}
				}
				break;
			case 3:
				{
					ContentQuery query = new ContentQuery();
					query.addColumn(ContentQuery.COLUMN_GENRE);
					query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setLimit(1);
					TrackItem itemList = (TrackItem)MediaRepository.getInstance().queryFirst(query);
					if (itemList != null) {
						String strUnknownGenre = context.getString(R.string.unknown_genre);
						if (itemList.getGenre().compareTo(strUnknownGenre) == 0) { // Target item is unknown genre name
							condition = !atOrBefore ? "genre = '" + strUnknownGenre + "'" : "";
						} else {
							condition = atOrBefore ? "(genre != '" + strUnknownGenre + "' and " : "(genre = '" + strUnknownGenre + "' or ";
							condition += buildSortClause(14, atOrBefore ? "<=" : ">=", currentId);
							condition += ")";
						}
					} else {
						condition += buildSortClause(14, atOrBefore ? "<=" : ">=", currentId);
					}
				}
				break;						
			case 4:
				{
					ContentQuery query = new ContentQuery();
					query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setOffset(0);
					query.setLimit(1);
					
					FileRecord itemList = MediaRepository.getInstance().queryFirst(query);
					
					if (itemList != null) {
						String srcDeviceId = itemList.getDeviceId();
						String [] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
						
						// The device ids are sorted by display name, case-insensitively, with an
						// insertion sort. The list is then cut at the source device. atOrBefore keeps
						// the devices up to and including it, and otherwise keeps it and the
						// devices after it. If the source device is not in the cache, selectIdx
						// equals the size. Then nothing is removed when atOrBefore is true, and
						// everything is removed otherwise.
						if (deviceIds.length > 0) { // Some device is found.
							List <String> deviceList = new ArrayList<String>();
							deviceList.add(deviceIds[0]);
							
							for (int i = 1; i < deviceIds.length; i++) {
								int idx = 0;
								String curDeviceName = RemoteDeviceCache.getInstance().getDeviceName(deviceIds[i]);
								
								for (idx = 0; idx < deviceList.size(); idx++) {
									String device = RemoteDeviceCache.getInstance().getDeviceName(deviceList.get(idx));
									
									if (curDeviceName.compareToIgnoreCase(device) < 0) {
										break;
									}
								}
								
								deviceList.add(idx, deviceIds[i]);
							}
							
							int selectIdx = 0;
							for(selectIdx = 0; selectIdx < deviceList.size(); selectIdx++) {
								if(deviceList.get(selectIdx).compareToIgnoreCase(srcDeviceId) == 0) {
									break;
								}
							}
							
							int removeCount = deviceList.size();
							
							if(atOrBefore) {
								selectIdx++;
								// Keeps the first selectIdx entries. For example, with four sorted
								// devices and the source at index 1, selectIdx becomes 2 and two
								// entries are removed from index 2, leaving the first two. On the
								// other side one entry is removed from the front, leaving three.
								for(int j = 0; j < removeCount - selectIdx; j++) {
									deviceList.remove(selectIdx);
								}
							} else {
								for(int j = 0; j < selectIdx; j++) {
									deviceList.remove(0);
								}								
							}
							
							// Device mode cuts the list with an IN condition on device ids rather
							// than SQL text, so condition stays empty and no raw WHERE clause is
							// added.
							contentQuery.addInCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
									deviceList.toArray(new String[0]), false);
						} else {
							condition += buildSortClause(1, atOrBefore ? "<=" : ">=", currentId);
						}
					} else {
						condition += buildSortClause(1, atOrBefore ? "<=" : ">=", currentId);
					}
				}
				break;
			case 5:
				{
					// Release time is compared without lower(), and the operators are swapped from
					// the other modes: at-or-before here means a release time at or after the
					// current track's.
					ContentQuery query = new ContentQuery();
					query.setProjection(query.getColumnName(ContentQuery.COLUMN_RELEASED_TIME));
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setOffset(0);
					query.setLimit(1);
					String sortBy = query.getColumnName(ContentQuery.COLUMN_RELEASED_TIME);
					String sortSelect = "";
					
					if (atOrBefore) {
						sortSelect = sortBy + ">=";
					} else {
						sortSelect = sortBy + "<=";
					}
					sortSelect += "(";
					sortSelect += query.buildQuery();
					sortSelect += ")";
					
					condition += sortSelect;
				}
				break;
			case 6:
				condition += buildSortClause(5, atOrBefore ? "<=" : ">=", currentId);
				break;
			// Directory mode treats an empty parent directory name as lying after every named
			// directory, in the same way as the unknown album.
			case 7:
				{
					ContentQuery query = new ContentQuery();
					query.addColumn(ContentQuery.COLUMN_PARENT_DIR_NAME);
					query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, currentId);
					query.setLimit(1);
					
					FileRecord itemList = MediaRepository.getInstance().queryFirst(query);
					
					if (itemList != null) {
						String dirName = itemList.getParentDirName();
						
						if (dirName.isEmpty()) {
							if (atOrBefore) {
								// In SQL this condition matches every row whose column is not
								// NULL, so nothing is cut on the before side.
								condition += "(parentDirNameHiragana = '' or parentDirNameHiragana != '')";
							} else {
								condition += "parentDirNameHiragana = ''";
							}
						} else {
							if (!atOrBefore) {
								condition += "(parentDirNameHiragana = '' or ";
							}
							condition += buildSortClause(27, atOrBefore ? "<=" : ">=", currentId);
							if (!atOrBefore) {
								condition += ")";
							}
						}
					} else {
						condition += buildSortClause(27, atOrBefore ? "<=" : ">=", currentId);
					}
				}
				break;
			default:
				// An unknown sort mode adds no condition, so the query is not cut at the current
				// track.
				Logger.logFlag(false);
				break;
			}
			
			if (!condition.isEmpty()) {
				contentQuery.addWhereRaw(condition);
			}
		}
		
		/**
		 * Returns the first row of the source in the mode's forward order, reading only the id and
		 * MIME type. Returns null in shuffle mode or when the source has no audio rows.
		 */
		private TrackItem loadContentAt(int sortType) {
			TrackItem result = null;
			
			if (!PlayerSettings.getInstance().isShuffle()) {
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				
				if (playbackSource.type == -1) {
					MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
				} else {
					if (playbackSource.group != null) {
						playbackSource.group.applyFilter(contentQuery);
					}
					MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
				}
				contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
				MediaRepository.getInstance().applyFilterByMode(context, contentQuery, sortType);
				
				contentQuery.setOffset(0);
				contentQuery.setLimit(1);
				result = (TrackItem)MediaRepository.getInstance().queryFirst(contentQuery);
			}
			
			return result;  
		}
		
		/**
		 * In ordered mode the list is filled up to 100 entries. The local position is the end of
		 * the list, and limit is 100 minus its size. For example, 50 earlier tracks plus the
		 * current one give a size of 51, so up to 49 later tracks are read.
		 */
		private void loadNextContents(int sortType, int currentId) {
			if (!PlayerSettings.getInstance().isShuffle()) {
				int position = contentList.size();
				int limit = 100 - position;
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
				contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
				contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
				contentQuery.addColumn(ContentQuery.COLUMN_DURATION);
				contentQuery.addColumn(ContentQuery.COLUMN_PATH);
				contentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				contentQuery.addColumn(ContentQuery.COLUMN_TRACK_NUMBER);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				contentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);						
				// atOrBefore false keeps rows at or after the current track in forward order, so
				// the current track is found on a page and the rows after it are appended.
				appendPreviousCondition(contentQuery, sortType, currentId);
				
				if (playbackSource.type == -1) {
					MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
				} else {
					if (playbackSource.group != null) {
						playbackSource.group.applyFilter(contentQuery);
					}
					MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
				}
				
				contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
				MediaRepository.getInstance().applyFilterByMode(context, contentQuery, sortType);
				
				int index = -1;
				int offset = 0;
				ArrayList<FileRecord> tmpList = new ArrayList<FileRecord>();
				
				while (true) {
					contentQuery.setOffset(offset);
					contentQuery.setLimit(500);
					tmpList.clear();
					MediaRepository.getInstance().fillList(tmpList, contentQuery);
					
					if (tmpList.isEmpty() == true) {
						currentContentId = -1;
						stop();
						
						synchronized (listenerLock) {
							for (PlayerListener listener : listeners) {
								listener.onError(0);
							}
						}
						return;
					}
					
					for (int i = 0; i < tmpList.size(); i++) {
						if (((TrackItem)tmpList.get(i)).getRecordId() == currentId) {
							index = i;
							break;
						}
					}
					
					if (index >= 0) {
						if (tmpList.size() - (index + 1) < limit) {
							contentQuery.setOffset(index + 1 + offset);
							contentQuery.setLimit(limit);
							tmpList.clear();
							MediaRepository.getInstance().fillList(tmpList, contentQuery);
						} else {
							tmpList.subList(0, index + 1).clear();
							tmpList.subList(limit, tmpList.size()).clear();
						}
						
						contentList.addAll(position, tmpList);
						break;
					}
					
					offset += tmpList.size();
				}							
			} else {
				// Shuffle mode ignores currentId and appends up to 99 random rows other than the
				// first track, so the list holds at most 100. The last entry becomes
				// lastContentId, which is the first track itself when nothing is appended.
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
				contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
				contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
				contentQuery.addColumn(ContentQuery.COLUMN_DURATION);
				contentQuery.addColumn(ContentQuery.COLUMN_PATH);
				contentQuery.addColumn(ContentQuery.COLUMN_FILE_NAME);
				contentQuery.addColumn(ContentQuery.COLUMN_TRACK_NUMBER);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				contentQuery.addColumn(ContentQuery.COLUMN_THUMBNAIL);
				
				if (playbackSource.type == -1) {
					MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
				} else {
					if (playbackSource.group != null) {
						playbackSource.group.applyFilter(contentQuery);
					}
					MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
				}
				
				contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
				contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_NOT_EQUAL, firstContentId);
				contentQuery.addRandomOrder();
				contentQuery.setLimit(99);
				
				ArrayList<FileRecord> playList = new ArrayList<FileRecord>();
				
				try {
					MediaRepository.getInstance().fillListStrict(playList, contentQuery);
				} catch (Exception e) {
					Logger.logException(e);
					
					PlayerSettings.getInstance().setShuffle(false);
					synchronized (listenerLock) {
						for (PlayerListener listener : listeners) {
							listener.onError(3);
						}
					}
					return;
				}
				
				contentList.addAll(playList);
				
				lastContentId = contentList.get(contentList.size() - 1).getRecordId();
			}
			
			// Logs every id in the list on each run.
			for (int i = 0; i < contentList.size(); i++) {
				Logger.logError("NcbMusicListPlayer", "content %d : id=%d\n", i + 1, contentList.get(i).getRecordId());
			}
		}
		
		private void appendPreviousCondition(ContentQuery contentQuery, int sortType, int currentId) {
			appendConditionFor(contentQuery, sortType, currentId, false);
		}
		
		/**
		 * The first row under the negated order is the last track of the source in play order,
		 * which becomes lastContentId.
		 */
		private TrackItem loadPreviousContentAt(int sortType) {
			TrackItem result = null;
			
			if (!PlayerSettings.getInstance().isShuffle()) {
				ContentQuery contentQuery = new ContentQuery();
				contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				
				if (playbackSource.type == -1) {
					MediaRepository.getInstance().addPathFilter(contentQuery, playbackSource.path, playbackSource.dirName, playbackSource.value);
				} else {
					if (playbackSource.group != null) {
						playbackSource.group.applyFilter(contentQuery);
					}
					MediaRepository.getInstance().addColumnFilter(contentQuery, playbackSource.value);
				}
				
				contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
				MediaRepository.getInstance().applyNegatedFilter(context, contentQuery, sortType);
				
				contentQuery.setOffset(0);
				contentQuery.setLimit(1);
				result = (TrackItem)MediaRepository.getInstance().queryFirst(contentQuery);
			}
			
			return result;
		}
		
		/**
		 * currentId is not used. In shuffle mode both lookups return null, so the boundary ids set
		 * by loadFirstContents and loadNextContents stand.
		 */
		private void loadBoundaryIds(int sortType, int currentId) {
			TrackItem firstItem = loadContentAt(sortType);
			if (firstItem != null) {
				firstContentId = firstItem.getRecordId();
			}
			
			TrackItem lastItem = loadPreviousContentAt(sortType);
			if (lastItem != null) {
				lastContentId = lastItem.getRecordId();
			}
		}

		public boolean isRunning() {
			return isRunning;
		}
		
		public void cancel() {
			isCancelled = true;
		}
		
		@Override
		public void run() {
			long start = SystemClock.elapsedRealtime();
			isUpdatingList = true;
			isSettingUp = true;
			
			// Waits in 100 ms steps while an album art task is queued or running, so that a list
			// rebuild does not start while a prepare is under way. A cancel during the wait ends
			// the task.
			while (albumArtTask != null && albumArtTask.isRunning()) {
				if (isCancelled || playbackSource == null) {
					Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask abort start");
					isUpdatingList = false;
					isSettingUp = false;
					isRunning = false;
					return;
				}
				SystemClock.sleep(100);
				
				long now = SystemClock.elapsedRealtime();
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask star wait %d msec", now - start);
			}
			
			// Taken before stop, which sets playState to 0. setupPlay always sets playState to 1
			// first, so a new session started by setupPlay always stops here and restores 1
			// further down.
			boolean needSetup = isNewSession && (getPlayState() == 1);
			if (needSetup) {
				stop();
			}
			
			if (isCancelled || playbackSource == null) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask abort start");
				isUpdatingList = false;
				isSettingUp = false;
				isRunning = false;
				return;
			}
			
			long listStart = SystemClock.elapsedRealtime();
			// The id is narrowed to int because every loader compares record ids as int.
			int currentId = (int)currentContentId;
			// Clearing the boundaries and list first means a failed load leaves no list, and the
			// navigation methods return early.
			firstContentId = -1;
			lastContentId = -1;
			contentList = null;
			int contentType = playbackSource.type;
			
			// Load first list of playback content
			loadFirstContents(currentId);			
			
			if (contentList == null) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask contentList null");
				isUpdatingList = false;
				isSettingUp = false;
				isRunning = false;
				return;
			}

			if (isCancelled) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask abort setupCurrentContent");
				isUpdatingList = false;
				isSettingUp = false;
				isRunning = false;
				return;
			}

			// Cleared only after the current track is loaded, so autoNextContent started during
			// setup gives way until this point.
			isContentChangePending = false;

			// Load current content
			if (isNewSession) {
				try {
					currentContent = (TrackItem)contentList.get(position);
				} catch (ClassCastException e) {
					Logger.logException(e);
					currentContentId = -1;
					stop();
					
					synchronized (listenerLock) {
						for (PlayerListener listener : listeners) {
							listener.onError(0);
						}
					}
					return;
				}
				Logger.logObject(currentContent);
				
				currentContentId = currentContent.getRecordId();
				isAlbumArtLoaded = false;
				albumArt = null;
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onContentChanged();
					}
				}
				
				// Auto playback after setting up it
				if (needSetup) {
					// Restores the playing state that stop cleared, so applyContentChange starts
					// the track instead of pausing it.
					playState = 1;				
				}
				
				startAlbumArtUpdate();
			}
			
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onContentListPrepared();
				}
			}
			
			// Boundary ids are loaded before the neighbours because the navigation methods compare
			// the list ends with them to decide when to page again.
			loadBoundaryIds(contentType, currentId);

			if (isCancelled) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask abort first/last");
				isUpdatingList = false;
				isSettingUp = false;
				isRunning = false;
				return;
			}

			loadAroundContent(contentType, currentId);
			// isUpdatingList is cleared after the earlier tracks are loaded, while isSettingUp
			// stays set until the later ones are appended, so isBusy holds until the whole list is
			// built.
			isUpdatingList = false;
			
			if (isCancelled) {
				Logger.logWarning("NcbMusicListPlayer", "UpdateContentListTask abort frontContent");
				isSettingUp = false;
				isRunning = false;
				return;
			}

			// Load next content list
			loadNextContents(contentType, currentId);
			isSettingUp = false;
			
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onContentListUpdated();
				}				
			}
			
			Logger.logWarning("NcbMusicListPlayer", "updateContentList time = %d msec", SystemClock.elapsedRealtime() - listStart);
			isRunning = false;
		}
	}
	
	/**
	 * Registers a receiver for AudioManager.ACTION_AUDIO_BECOMING_NOISY that calls pause, so
	 * playback pauses when the system sends that broadcast.
	 */
	public MusicListPlayer(Context context) {
		Logger.logObject(context);
		
		engine = new MusicPlayer(context);
		engine.setListener(this);
		this.context = context;
		
		context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logWarning("NcbMusicListPlayer", "plugState Changed");
                pause();
            }
        }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}
	
	/**
	 * Runs on a worker thread because it polls every 50 ms while a list update is setting up, and
	 * gives way at once if a new setup is pending. The logFlag call checks that the wait stays
	 * under two minutes.
	 */
	private void autoNextContent() {
		long start = SystemClock.elapsedRealtime();
		
		while (isSettingUp) {
			if (isContentChangePending) {
				return;
			}
			SystemClock.sleep(50);
			long now = SystemClock.elapsedRealtime();
			Logger.logError("NcbMusicListPlayer", "autoNextContent wait : %d msec", now - start);
			Logger.logFlag(now - start <= 120 * 1000);
		}
		
		// At the last track the player always moves to the first one. Only loop mode 1 without a
		// pending reset keeps playState at 1; otherwise the state becomes 2, and the first track
		// is loaded but paused.
		if (currentContentId == lastContentId) {
			if (PlayerSettings.getInstance().getLoopPlay() != 1 || isResetPending) {
				playState = 2;
				
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onStopChanged(false);
					}
				}
			}

			// Play first content
			playFirstContent();
		} else {
			nextContent();
		}
	}
	
	/**
	 * Sets isResetPending so the next end of the list stops unless a track is prepared first. In
	 * shuffle mode a new random list is built from id -1. If the list already starts at the first
	 * track, it moves to index 0 in place; otherwise the list is rebuilt around firstContentId.
	 */
	private void playFirstContent() {
		isResetPending = true;
		
		if (PlayerSettings.getInstance().isShuffle()) {
			Logger.logWarning("NcbMusicListPlayer", "shuffle firstContent");
			isAlbumArtLoaded = false;
			albumArt = null;
			currentContentId = -1;
			startContentListUpdate(true);
		} else if (contentList.get(0).getRecordId() == firstContentId) {
			position = 0;
			Logger.logWarning("NcbMusicListPlayer", "firstContent : %d", position);
			Logger.logObject(currentContent);
			
			synchronized (currentContent) {				
				currentContent = (TrackItem)contentList.get(position);
				Logger.logObject(currentContent);
				currentContentId = currentContent.getRecordId();
			}
						
			isAlbumArtLoaded = false;	
			albumArt = null;
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onContentChanged();
				}				
			}
			
			startAlbumArtUpdate();
		} else {
			Logger.logWarning("NcbMusicListPlayer", "firstContent");
			currentContentId = firstContentId;
			startContentListUpdate(true);
		}
	}
	
	/**
	 * Cancels the previous task and queues a new one for the track in currentContent at this
	 * moment. The single-thread executor runs the new task after any task already running.
	 */
	private void startAlbumArtUpdate() {
		if (albumArtTask != null) {
			albumArtTask.cancel();
			albumArtTask = null;
		}
		
		albumArtTask = new AlbumArtUpdateTask(currentContent);
		albumArtExecutor.execute(albumArtTask);
	}
	
	public static MusicListPlayer getInstance() {
		return instance;
	}
	 
	/**
	 * Only the first call creates the player; later calls ignore their context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new MusicListPlayer(context);			
		}
	}
	
	/**
	 * Listeners are told first, then any running list task is cancelled and a new one is queued
	 * with the player's current playbackSource.
	 */
	private void startContentListUpdate(boolean isNewSession) {
		synchronized (listenerLock) {
			for (PlayerListener listener : listeners) {
				listener.onContentListUpdateStart();
			}	
		}
		
		if (contentListTask != null) {
			contentListTask.cancel();
			contentListTask = null;
		}
		
		contentListTask = new ContentListUpdateTask(isNewSession, playbackSource);
		contentListExecutor.execute(contentListTask);
	}
	
	/**
	 * Moves back one track only within the first 5000 ms of playback and while no list update is
	 * busy; otherwise it restarts the current track. For example, at 3 s at position 5 it goes to
	 * position 4, and at 7 s it seeks to 0. Returns true only when it moved.
	 */
	public boolean previousContent() {
		Logger.logWarning("NcbMusicListPlayer", "previousContent");
		boolean result = false;
		
		if (contentList == null) {
			return false;
		}
		
		Logger.logFlag(currentContentId >= 0);
		Logger.logFlag(!contentList.isEmpty());
		
		if (getPlaybackPosition() < 5000 && !isBusy()) {
			if (position == 0) {
				// At the first entry of the list it restarts the track, but only once the album
				// art task has finished, so it does not seek while a prepare may still be running.
				if (isAlbumArtLoaded && (albumArtTask != null && !albumArtTask.isRunning())) {
					seek(0);
				}
			} else if (position > 0){
				position--;
				Logger.logWarning("NcbMusicListPlayer", "previousCount : position = %d", position);
				Logger.logObject(currentContent);
				
				synchronized (currentContent) {				
					currentContent = (TrackItem)contentList.get(position);
					Logger.logObject(currentContent);
					currentContentId = currentContent.getRecordId();
				}
				
				isAlbumArtLoaded = false;
				albumArt = null;
				Logger.logWarning("NcbMusicListPlayer", "previousCount : id = %d", currentContentId);
				
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onContentChanged();
					}
				}
				
				startAlbumArtUpdate();
				
				// Update content list for previous
				if (!PlayerSettings.getInstance().isShuffle() && (position <= 10) && (contentList.get(0).getRecordId() != firstContentId)) {
					startContentListUpdate(false);
				}
				
				result = true;
			} else {
				// invalid position
				Logger.logVoid();
			}
		} else {
			seek(0);
		}
		
		return result;
	}
	
	public void nextContent() {
		Logger.logWarning("NcbMusicListPlayer", "nextContent");
		
		if (contentList == null) {
			return;
		}

		Logger.logFlag(currentContentId >= 0);
		Logger.logFlag(!contentList.isEmpty());

		// size holds the last index; at the last index nothing happens.
		int size = contentList.size() - 1;
		
		if (position < size) {			
			position++;
			Logger.logWarning("NcbMusicListPlayer", "nextContent : position = %d", position);
			Logger.logObject(currentContent);
			
			synchronized (currentContent) {					
				currentContent = (TrackItem)contentList.get(position);
				Logger.logObject(currentContent);
				currentContentId = currentContent.getRecordId();
			}

			isAlbumArtLoaded = false;
			albumArt = null;
			Logger.logWarning("NcbMusicListPlayer", "nextContent : id = %d", currentContentId);
			
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onContentChanged();
				}
			}
			
			startAlbumArtUpdate();
			
			// Update content list for next
			if (!PlayerSettings.getInstance().isShuffle() && (position >= (size - 10)) && (contentList.get(size).getRecordId() != lastContentId)) {
				startContentListUpdate(false);
			}
		} else {
			// invalid position
			Logger.logVoid();
		}
	}
	
	@Override
	public void onSeekCompleted() {
		Logger.logWarning("NcbMusicListPlayer", "onSeekComplete");
		
		if (seekPending) {
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onSeekComplete();
				}
			}
			seekPending = false;
		}
	}

	/**
	 * Loop mode 2 repeats the same track. Otherwise the player moves on only while playState is 1,
	 * on a new thread because autoNextContent may wait.
	 */
	@Override
	public void onPlaybackCompleted() {
		Logger.logWarning("NcbMusicListPlayer", "onCompletion");
		
		int loopMode = PlayerSettings.getInstance().getLoopPlay();
		if (loopMode == 2) {
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onCompletion();
				}	
			}
			
			// Play same content from beginning
			engine.seekTo(0);
			engine.play();
		} else {
			if (playState == 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						autoNextContent();
					}
				}).start();
			}
		}
	}

	@Override
	public void onFocusLost() {
		Logger.logWarning("NcbMusicListPlayer", "onAbort");
		abort();
	}

	/**
	 * Reports error 2 and, while playing, moves on to the next track in the same way as a
	 * completion.
	 */
	@Override
	public void onPlaybackError() {
		Logger.logWarning("NcbMusicListPlayer", "onError");
		
		synchronized (listenerLock) {
			for (PlayerListener listener : listeners) {
				listener.onError(2);
			}
		}
	
		if (playState == 1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					autoNextContent();
				}
			}).start();
		}
	}
	
	public void setLoopPlay(int mode) {
		Logger.logWarning("NcbMusicListPlayer", "setLoopPlay : " + String.valueOf(mode));		
		PlayerSettings.getInstance().setLoopPlay(mode);
	}
	
	/**
	 * Entry point for a new list. The fields must be set before the task is queued, because the
	 * task reads currentContentId and captures playbackSource when it is built.
	 */
	public void setupPlay(long contentId, PlaybackSource src) {
		Logger.logWarning("NcbMusicListPlayer", "setupPlayContentId : %d", contentId);
		Logger.logFlag(contentId >= 0);
		
		currentContentId = contentId;
		playState = 1;
		isAlbumArtLoaded = false;
		isContentChangePending = true;
		isResetPending = true;
		playbackSource = src;
		
		startContentListUpdate(true);
	}
	
	/**
	 * Duplicates, as judged by equals through indexOf, are ignored.
	 */
	public void addListener(PlayerListener listener) {
		synchronized (listenerLock) {
			if (listeners.indexOf(listener) < 0)
			{
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * Rebuilds the list in the new mode around the current track without starting a new session,
	 * so the track and its playback stay as they are.
	 */
	public void setShufflePlay(boolean isShuffle) {
		Logger.logWarning("NcbMusicListPlayer", "setShufflePlay : " + String.valueOf(isShuffle));
		
		PlayerSettings.getInstance().setShuffle(isShuffle);
		isContentChangePending = true;
		isResetPending = true;
		
		startContentListUpdate(false);
	}
	
	public long getCurrentContentId() {
		return currentContentId;
	}

	public void seek(int msec) {
		Logger.logWarning("NcbMusicListPlayer", "seek %d", msec);
		Logger.logObject(engine);
		
		engine.seekTo(msec);
		seekPending = true;
	}
	
	public void removeListener(PlayerListener listener) {
		synchronized (listenerLock) {		
			int index = listeners.indexOf(listener);
			if (index >= 0) {
				listeners.remove(index);
			} 
		}
	}
	
	@Override
	public void onStopped(boolean isHttpProgress) {
		Logger.logWarning("NcbMusicListPlayer", "onStop " + String.valueOf(isHttpProgress));
		
		synchronized (listenerLock) {
			for (PlayerListener listener : listeners) {
				listener.onStopChanged(isHttpProgress);
			}			
		}		
	}
	
	public PlaybackSource getPlaybackSource() {
		return this.playbackSource;
	}
	
	/**
	 * Does nothing unless a list task exists, has finished and nothing is busy, or when the id is
	 * not in contentList. After a jump it pages in the same way as nextContent and
	 * previousContent.
	 */
	public void jumpToContent(int contentId) {
		if (contentListTask != null && !contentListTask.isRunning() && !isBusy()) {
			int position = -1;
			for (int i = 0; i < contentList.size(); i++) {
				FileRecord item = contentList.get(i);
				if (item.getRecordId() == contentId) {
					position = i;
					break;
				}
			}
			
			if (position != -1) {
				this.position = position;
				Logger.logWarning("NcbMusicListPlayer", "nextContent : position = %d", this.position);
				Logger.logObject(currentContent);
				
				synchronized (currentContent) {					
					currentContent = (TrackItem)contentList.get(this.position);
					Logger.logObject(currentContent);
					currentContentId = currentContent.getRecordId();
				}

				isAlbumArtLoaded = false;
				albumArt = null;
				Logger.logWarning("NcbMusicListPlayer", "nextContent : id = %d", currentContentId);
				
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onContentChanged();
					}
				}
				
				startAlbumArtUpdate();
				
				// Update content list when near either end
				if (!PlayerSettings.getInstance().isShuffle()) {
					int size = contentList.size() - 1;
					
					// && binds tighter than ||, so this reads as being near the front without
					// reaching the first track, or near the end without reaching the last.
					if ((position <= 10) && (contentList.get(0).getRecordId() != firstContentId) ||
							((position >= (size - 10)) && (contentList.get(size).getRecordId() != lastContentId))) {
						startContentListUpdate(false);
					}
				}
			}
		}
	}
	
	public ArrayList<FileRecord> getContentList() {
		// Returns a new list holding the same record objects, so callers can change the copy
		// without affecting the player's list.
		return contentList == null ? null : new ArrayList<FileRecord>(contentList);
	}
	
	public long getFirstContentId() {
		return firstContentId;
	}
	
	public boolean isLastContent() {
		// Also true when both ids are -1, before any list has loaded.
		return lastContentId == currentContentId;
	}
	
	public long getLastContentId() {
		return lastContentId;
	}
	
	public boolean isBusy() {
		return isUpdatingList || isSettingUp;
	}
	
	public boolean isPreparing() {
		return (engine != null) ? engine.isPreparing() : false;
	}
	
	public boolean isAlbumArtLoaded() {
		return isAlbumArtLoaded;
	}
	
	public boolean isPlaying() {
		return (engine != null) ? engine.isPlaying() : false;
	}
	
	public int getPlayState() {
		return playState;
	}
	
	public int getDuration() {
		return (engine != null) ? engine.getDuration() : 0;
	}
	
	public int getPlaybackPosition() {
		return (engine != null) ? engine.getCurrentPosition() : 0;
	}
	
	public String getCurrentPath() {
		// Returns the current track's device id.
		return (currentContent != null) ? currentContent.getDeviceId() : null;
	}
	
	public String getCurrentUri() {
		return (currentContent != null) ? currentContent.getFullPath() : null;
	}
	
	public String getCurrentTitle() {
		return (currentContent != null) ? currentContent.getTitle() : null;
	}
	
	public String getCurrentAlbum() {
		return (currentContent != null) ? currentContent.getAlbum() : null;
	}
	
	public String getCurrentArtist() {
		return (currentContent != null) ? currentContent.getArtist() : null;
	}
	
	public Drawable getAlbumArt() {
		return albumArt;
	}
	
	public int getLoopMode() {
		return PlayerSettings.getInstance().getLoopPlay();
	}
	
	public boolean isShuffle() {
		return PlayerSettings.getInstance().isShuffle();
	}
	
	/**
	 * While an album art task is pending, play only restarts that task, which then starts the
	 * engine with playState 1. Otherwise it starts TelepathyManager if needed, retrying once with
	 * the context after an IllegalStateException, and reloads the track on a new thread.
	 * engine.play runs on the calling thread at the same time, and listeners are told only when it
	 * returns true.
	 */
	public void play() {
		Logger.logWarning("NcbMusicListPlayer", "play");
		Logger.logObject(engine);
		
		playState = 1;
		
		if (albumArtTask != null && albumArtTask.isRunning()) {
			startAlbumArtUpdate();
		} else {
			if (!engine.hasPlayer()) {
				startAlbumArtUpdate();
			}
			
			if (engine != null && currentContent != null) {
				final String deviceId = currentContent.getDeviceId();
				final String fullPath = currentContent.getFullPath();
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!TelepathyManager.getInstance().isStarted()) {
							try {
								TelepathyManager.getInstance().start();
							} catch (TelepathyException2 e) {
								//Nothing todo
							} catch (IllegalStateException e) {
								try {
									TelepathyManager.getInstance().start(context);
									TelepathyManager.getInstance().start();
								} catch (TelepathyException2 e1) {
								}
							}
						}

						if (engine != null && currentContent != null) {
							engine.reload(deviceId, fullPath);
						}
					}
				}).start();
			}
			
			if (engine.play()) {
				synchronized (listenerLock) {
					for (PlayerListener listener : listeners) {
						listener.onStopChanged(false);
					}	
				}
			}
		}
	}
	
	/**
	 * While an album art task is pending, only playState changes; that task's applyContentChange
	 * then pauses the track it prepares.
	 */
	public void pause() {
		Logger.logWarning("NcbMusicListPlayer", "pause");
		Logger.logObject(engine);
		
		playState = 2;
		if (albumArtTask == null || !albumArtTask.isRunning()) {
			engine.pause();
			
			synchronized (listenerLock) {
				for (PlayerListener listener : listeners) {
					listener.onStopChanged(false);
				}
			}
		}
	}
	
	public void stop() {
		Logger.logWarning("NcbMusicListPlayer", "stop");
		Logger.logObject(engine);
		
		playState = 0;
		// playState is set before the engine stops, so code reading it during the stop already
		// sees 0.
		engine.stop(false);
		
		synchronized (listenerLock) {
			for (PlayerListener listener : listeners) {
				listener.onStopChanged(false);
			}
		}
	}
	
	/**
	 * Cancels both tasks and clears the track id and source. stop runs on a new thread when
	 * playback is not already stopped, so listeners may get onAborted before onStopChanged.
	 */
	public void abort() {
		Logger.logWarning("NcbMusicListPlayer", "abort");
		
		if (contentListTask != null) {
			contentListTask.cancel();
			contentListTask = null;
		}
		
		if (albumArtTask != null) {
			albumArtTask.cancel();
			albumArtTask = null;
		}
		
		if (getPlayState() != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			}).start();
		}
		
		currentContentId = -1;
		playbackSource = null;		
		
		synchronized (listenerLock) {
			for (PlayerListener listener : listeners) {
				listener.onAborted();
			}	
		}
	}
}
