/*
 * Binds each row to the Playlist the adapter holds, reading the track and the current index on
 * every bind instead of caching them. setPlaylist swaps the list and redraws all rows, and the
 * state icon is looked up in the screen's audio cache map at bind time. Taps and long presses are
 * passed on by adapter position, so the listeners receive the row's position as it stands when the
 * event happens.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row of the screen's layout each: the title in
 * android.R.id.text1 and the track's state in the shared audio cache as an icon in
 * android.R.id.icon, which the screens' cache sync tasks keep up to date. The row of the
 * playlist's current track is activated. A tap selects the track through OnTrackClickListener; a
 * long press opens the context menu that OnItemMenuListener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        /**
         * index is the row's position, -1 for a row no longer in the list.
         */
        void onTrackSelected(int index);
    }

    public interface OnItemMenuListener {
        void onBuildContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnItemMenuListener itemMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case getItem gives null and getItemCount gives 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnItemMenuListener itemMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.itemMenuListener = itemMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null outside the list or without a playlist.
     */
    public AudioItem getItem(int index) {
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // An empty title falls back to the track's url, and a row outside the list shows empty
            // text.
            holder.title.setText((item == null) ? "" : (item.title.length() > 0) ? item.title : item.url);
        }
        // Activation marks the current track; the current index is read here, so the highlight
        // only moves when rows are bound again.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());

        if (holder.stateIcon != null) {
            // The cache map is fetched on every bind; when none is available, no icon is shown.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheService.screenCacheFilename);
            int icon = ((item != null) && (cacheMap != null)) ? getStateIcon(cacheMap, item.url) : 0;
            // The icon view is hidden when the value is 0, so a recycled row does not keep the
            // icon of the track it showed before.
            holder.stateIcon.setVisibility((icon != 0) ? View.VISIBLE : View.GONE);
            if (icon != 0) {
                holder.stateIcon.setImageResource(icon);
            }
        }
    }

    /**
     * Playing, paused and downloading tracks show their state; a track kept in the cache shows
     * that it is downloaded. 0 for none of these.
     */
    private static int getStateIcon(AudioCacheMap cacheMap, String url) {
        switch (cacheMap.getStatus(url)) {
            case PLAYING:
            case STREAMING:
                return android.R.drawable.ic_media_play;
            case PAUSED:
                return android.R.drawable.ic_media_pause;
            case QUEUED:
            case DOWNLOADING:
                return android.R.drawable.stat_sys_download;
            case DOWNLOADED:
                return android.R.drawable.stat_sys_download_done;
            default:
                // Any other status shows the downloaded icon only when the url is cached, so an
                // idle cached track still reads as downloaded.
                return cacheMap.isCached(url) ? android.R.drawable.stat_sys_download_done : 0;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
            // Either view may be missing from the row layout; findViewById then gives null, which
            // onBindViewHolder checks for.
            title = (TextView) row.findViewById(android.R.id.text1);
            stateIcon = (ImageView) row.findViewById(android.R.id.icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        /**
         * The screen plays the tapped track and makes it current. The rows are redrawn so the
         * highlight moves to it.
         */
        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row that was removed
            // but is still on screen, which the listener's contract allows.
            trackClickListener.onTrackSelected(getAdapterPosition());
            // Every row is redrawn because the previously current row, wherever it is, has to lose
            // its activation too.
            notifyDataSetChanged();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position rule as onClick, -1 included.
            itemMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
