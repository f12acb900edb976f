/*
 * Binds a Playlist to RecyclerView rows and forwards row gestures to the two listener interfaces.
 * The playlist and cache can be swapped at any time through setPlaylist and setCache, and each of
 * these rebinds every row. onBindViewHolder reads both on each bind, so a change in cache status
 * only shows after such a call or another notify.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per playlist item, with its title (the uri when it has none) and
 * the item's download cache status when there is one. A tap goes to OnItemClickListener; a long
 * press opens a context menu that OnItemContextMenuListener fills, and its selections reach the
 * activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    /** The list shown; null shows no rows. */
    public Playlist playlist;

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private CacheRepository cache;

    public TrackListAdapter(Context context,
                            OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener,
                            Playlist playlist,
                            CacheRepository cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The cache the statuses come from; null shows none.
     */
    public void setCache(CacheRepository cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The row count follows the playlist's size, so onBindViewHolder only runs while the
        // playlist is non-null.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_list_item, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation, because the holder
                // is reused for other rows. It can be RecyclerView.NO_POSITION (-1) while an
                // update is pending, and that value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position lookup as the click; the listener adds the menu items for
                // that index.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // An empty slot still resets both views, because a recycled holder would otherwise keep
        // the previous row's text.
        if (item == null) {
            holder.titleView.setText("");
            holder.statusView.setVisibility(View.GONE);
            return;
        }
        // With no title, the row shows the uri instead.
        holder.titleView.setText(item.title != null ? item.title : item.uri);

        // Statuses are looked up by the item's uri. Without a cache, every status is hidden.
        CacheItem.CacheStatus status = this.cache != null ? this.cache.getItem(item.uri) : null;
        // NONE is hidden like a missing status. Visibility is set on both branches so that
        // recycled rows don't keep a stale label.
        if (status != null && status != CacheItem.CacheStatus.NONE) {
            holder.statusView.setText(status.getLabel(this.context));
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView statusView;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.track_list_title);
            this.statusView = (TextView) itemView.findViewById(R.id.track_list_status);
        }
    }
}
