/*
 * Binds each row of a RecyclerView to one track of the held Playlist, reading it by position and
 * asking the playlist whether that position is the current one. TrackHolder wires itself as the
 * row's click and context-menu listener and passes the row's adapter position to the two callbacks
 * given to the constructor. setPlaylist swaps the data and redraws every row.
 */
package com.galrotia.laguanakmuslimoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track marked. A tap
 * selects a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, in which case getItemCount reports no rows, so onBindViewHolder never reads it.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
                    Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because both the row count and the marked current track can change
        // with the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Holders are recycled, so both the bold and the normal case must be set on each bind, or
        // a reused row would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden so that the row shrinks to its title alone.
        holder.description.setVisibility(
                (item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // The background, like the typeface, is reset in both branches, so a recycled row loses an
        // earlier highlight.
        if (current) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.row_current));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data is changing, and it is passed on as it is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
