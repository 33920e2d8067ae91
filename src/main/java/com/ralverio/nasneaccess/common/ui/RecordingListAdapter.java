/*
 * Supplies the rows of the playback queue list. items mixes MediaRecord entries with Integer
 * drawable ids, which serve as loading markers above and below the records when the list does not
 * reach the first or last id. Each row is a FrameLayout that holds two layouts, only one of which
 * is shown for a given item. Rows are kept in views so refreshViews can move the now-playing
 * indicator without rebinding, and the enabled flag, together with the Integer check, decides
 * which rows accept clicks.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.media.MediaRecord;

import java.util.ArrayList;
import java.util.List;

public class RecordingListAdapter extends PagedAdapter {

    /**
     * 再生リストを表示するアダプターを作成します。
     *
     * @param context 親Activityのコンテキスト
     * @param list 表示するリスト
     * @param topId 先頭のID
     * @param lastId 最後のID
     */
    public RecordingListAdapter(Context context, List<MediaRecord> list, long topId, long lastId) {
        super();
        this.context = context;
        this.handler = new Handler();
        // setItems is called only from here, so the items are fixed for the adapter's lifetime
        // apart from release.
        setItems(list, topId, lastId);
    }

    // 音楽再生中かどうかの状態をViewにセットします。
    private void updateMarker(int position, ImageView imageView) {
        // Positions past the end of items are ignored, which covers rows still kept in views after
        // release clears items.
        if (items.size() <= position) {
            return;
        }
        if (items.get(position) instanceof MediaRecord) {
            long current = LocalMusicListPlayer.getInstance().getCurrentId();
            MediaRecord record = (MediaRecord) items.get(position);
            // Only the row whose media id equals the player's current id shows the indicator;
            // INVISIBLE keeps the row layout the same size.
            if (record.getMediaId() == current) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            imageView.setEnabled(enabled);
        }
    }

    // リストデータを設定します。先頭・末尾がリストの端でなければ読み込み表示を加えます。
    private void setItems(List<MediaRecord> list, long topId, long lastId) {
        // A marker goes before the records when the first id is not topId, and after them when the
        // last id is not lastId. For example, ids 5, 6, 7 with topId 3 and lastId 7 give [up
        // marker, 5, 6, 7] and a count of 4.
        if (list != null && list.isEmpty() == false) {
            if (list.get(0).getMediaId() != topId) {
                items.add(R.drawable.list_loading_up);
            }
            items.addAll(list);
            if (list.get(list.size() - 1).getMediaId() != lastId) {
                items.add(R.drawable.list_loading_down);
            }
            // 全て追加でcountが増えるので、タイミングでsetする
            count = items.size();
        } else {
            // A null or empty list leaves no items, and count keeps its earlier value, which is 0
            // for a new adapter.
            items.clear();
        }
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return count;
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Nothing is returned by position; callers use getRecordId or findCurrentPosition instead.
        return null;
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 指定位置のレコードのIDを取得します。
     *
     * @param position リスト上の位置
     * @return レコードのID。レコードでない場合は-1
     */
    public int getRecordId(int position) {
        // The long media id is narrowed to int; marker rows and positions past the end of items
        // give -1.
        if (items.size() > position && items.get(position) instanceof MediaRecord) {
            return (int) ((MediaRecord) items.get(position)).getMediaId();
        }
        return -1;
    }


    /**
     * リストに紐づく非同期処理をすべて停止
     */
    public void release() {
        // Calls cancel(true) on every entry of pendingLoads, then clears them, shuts the executor
        // down and drops items. count is left unchanged, so getView and isEnabled must guard
        // against positions past the end of items.
        int numTask = pendingLoads.size();
        for (int i = 0; i < numTask; i++) {
            (pendingLoads.valueAt(i)).cancel(true);
        }
        pendingLoads.clear();
        executor.shutdown();
        items.clear();
    }

    public void setItemsEnabled(boolean flag) {
        enabled = flag;
        // notifyDataSetChanged makes the list rebind its rows with the new enabled state.
        notifyDataSetChanged();
    }

    public void refreshViews() {
        if (null != views) {
            for (View view : views) {
                RowHolder holder = (RowHolder) view.getTag();
                // The title tag holds the position string that getView stored, which turns a kept
                // row back into its item index.
                updateMarker(Integer.parseInt((String)holder.title.getTag()), holder.indicator);
            }
        }
    }

    public int findCurrentPosition() {
        int position = -1;
        // A linear scan finds the first record whose id equals the player's current id; it returns
        // -1 when none matches, including for an empty list.
        long current = LocalMusicListPlayer.getInstance().getCurrentId();
        for (int i = 0; i < items.size(); i++) {
             if (items.get(i) instanceof MediaRecord && ((MediaRecord) items.get(i)).getMediaId() == current) {
                position = i;
                break;
            }
        }
        return position;
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items.size() <= position) {
            // A blank view is returned for positions past the end of items, since release does not
            // reduce count.
            return new View(context);
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        RowHolder holder;
        // The blank placeholder view carries no tag, so it is never reused as a row.
        if (convertView == null || convertView.getTag() == null) {
            view = new FrameLayout(context);
            layoutInflater.inflate(R.layout.layout_list_process, (FrameLayout) view);
            layoutInflater.inflate(R.layout.itm_playback_list, (FrameLayout) view);
            holder = new RowHolder();
            holder.title = (TextView) view.findViewById(R.id.listTitle);
            holder.duration = (TextView) view.findViewById(R.id.listDuration);

            holder.album = (TextView) view.findViewById(R.id.listAlbum);
            holder.artist = (TextView) view.findViewById(R.id.listArtist);

            holder.indicator = (ImageView) view.findViewById(R.id.listIndicator);
            holder.icon = (ImageView) view.findViewById(R.id.listThumbnail);
            view.setTag(holder);
            // Every newly built row is recorded for refreshViews; recycled rows are not added
            // again.
            views.add(view);
        } else {
            view = convertView;
            holder = (RowHolder) view.getTag();
        }

        // Integer items are loading markers: only their icon is set, and the title tag still
        // records the position for refreshViews.
        if (items.get(position).getClass() == Integer.class) {
            view.findViewById(R.id.layoutListProcess).setVisibility(View.GONE);
            view.findViewById(R.id.layoutListContent).setVisibility(View.VISIBLE);
            int icon_id = (Integer) items.get(position);
            holder.icon.setImageResource(icon_id);
            holder.title.setTag(String.valueOf(position));
        } else {
            view.findViewById(R.id.layoutListProcess).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutListContent).setVisibility(View.GONE);

            MediaRecord record = (MediaRecord) items.get(position);

            String text;
            TextView tView;
            tView = holder.title;
            text = record.getTitle();
            if (text == null || text.isEmpty()) {
                text = context.getString(R.string.text_unknown_title);
            }
            tView.setText(text);
            tView.setTag(String.valueOf(position));
            tView.setEnabled(enabled);

            tView = holder.duration;
            // 再生時間
            text = UiUtility.formatDuration(context, record.getDuration() / 1000);
            tView.setText(text);
            tView.setEnabled(enabled);

            tView = holder.album;
            text = record.getArtist();
            if (text == null || text.isEmpty()) {
                text = context.getString(R.string.text_unknown_path);
            }
            tView.setText(text);
            tView.setEnabled(enabled);

            tView = holder.artist;
            text = record.getAlbum();
            if (text == null || text.isEmpty()) {
                text = context.getString(R.string.text_unknown_album);
            }
            tView.setText(text);
            tView.setEnabled(enabled);
        }

        // This also runs for marker rows, where the instanceof check inside updateMarker makes it
        // do nothing.
        updateMarker(position, holder.indicator);

        return view;

    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        if (items.size() <= position) {
            return false;
        }

        // Marker rows can never be clicked; record rows follow the adapter-wide enabled flag.
        return items.get(position).getClass() == Integer.class ? false : enabled;
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class RowHolder {
        public TextView title;
        public TextView duration;

        public TextView album;
        public TextView artist;

        public ImageView indicator;
        public ImageView icon;
    }

    /**
     * Holds only MediaRecord and Integer entries.
     */
    private List<Object> items = new ArrayList<Object>();

    private boolean enabled = true;
    /**
     * Every row this adapter has inflated; the list only grows until release clears nothing here,
     * so it lasts as long as the adapter.
     */
    private List<View> views = new ArrayList<View>();

    /**
     * The row count reported to the list; setItems sets it only after all entries, markers
     * included, have been added.
     */
    private int count = 0;
}
