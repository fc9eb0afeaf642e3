/*
 * Binds a Playlist to RecyclerView rows inflated from audio_row, reading each item by position
 * through getItem and highlighting the row at the current index. Taps and context-menu requests
 * are passed on with the holder's adapter position, so the owner decides what they do.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description, and a mark on the current track that tells
 * whether it plays. A tap goes to the ItemClickListener; a long press builds the row's context
 * menu through the ContextMenuCreator, and the activity gets the choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void createContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Public, but assigning it directly skips notifyDataSetChanged; setPlaylist makes the rows
     * refresh.
     */
    public Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null outside the range, but positions here come from getItemCount, which
        // uses the same size().
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current row shows ▶ while Playing or Preparing and • in any other state. Rows are
        // recycled, so the else branch must clear both the mark and the background, or a reused
        // row would keep the highlight.
        if (playlist.isCurrentIndex(position)) {
            holder.mark.setText(playlist.state == AudioService.PlaybackState.Playing
                    || playlist.state == AudioService.PlaybackState.Preparing ? "▶" : "•");
            holder.itemView.setBackgroundResource(R.color.row_current);
        } else {
            holder.mark.setText("");
            holder.itemView.setBackgroundResource(0);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView mark;
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            mark = itemView.findViewById(R.id.row_mark);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending;
            // the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.createContextMenu(menu, getAdapterPosition());
        }
    }
}
