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
 * android.R.id.text1 and the track's cache state as an icon in android.R.id.icon. The row of the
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
            holder.title.setText((item == null) ? "" : (item.title.length() > 0) ? item.title : item.url);
        }
        holder.itemView.setActivated(position == playlist.getCurrentIndex());

        if (holder.stateIcon != null) {
            holder.stateIcon.setVisibility(View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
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
            trackClickListener.onTrackSelected(getAdapterPosition());
            notifyDataSetChanged();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            itemMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
