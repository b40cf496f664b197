/*
 * Binds the AudioItems of a Playlist to RecyclerView rows inflated from a layout resource id. Each
 * row shows a title, a description when there is one, and a marker for the current item that
 * reflects the playback state. Rows pass clicks and context-menu creation to the listeners given
 * at construction, keyed by adapter position. setPlaylist swaps the data and redraws every row;
 * with no playlist the list is empty.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * May be null; then the adapter reports zero items and getItem returns null.
     */
    private Playlist playlist;
    private final int layoutResId;
    private boolean htmlDescriptions;
    /**
     * Format string with one integer placeholder, filled with the 1-based position for untitled
     * tracks.
     */
    private String trackNumberFormat;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    private OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        this.trackNumberFormat = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int position) {
        if (playlist != null) {
            return playlist.getItem(position);
        }
        else {
            return null;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (playlist != null) {
            return playlist.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Ids are just positions, so an item's id changes when items before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // A null holder or missing playlist skips binding entirely.
        final PlaylistViewHolder h = (PlaylistViewHolder) holder;
        if (playlist != null && h != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (h.titleView != null) {
                    String title = item.title;
                    // Untitled items get a numbered label when the list holds more than one item,
                    // e.g. position 2 of 5 shows the format filled with 3; a lone untitled item
                    // gets the single-track title instead.
                    if (title == null || title.length() <= 0) {
                        if (getItemCount() > 1) {
                            h.titleView.setText(String.format(trackNumberFormat != null ? trackNumberFormat : "Track %d", position + 1));
                        }
                        else {
                            h.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                    else {
                        h.titleView.setText(title);
                    }
                }
                if (h.descriptionView != null) {
                    // HTML descriptions are reduced to plain text; in both modes a null or empty
                    // description hides the view with GONE so it takes no space.
                    if (htmlDescriptions) {
                        if (item.description == null || item.description.length() <= 0) {
                            h.descriptionView.setText("");
                            h.descriptionView.setVisibility(View.GONE);
                        }
                        else {
                            h.descriptionView.setText(Html.fromHtml(item.description).toString());
                            h.descriptionView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (item.description == null || item.description.length() <= 0) {
                            h.descriptionView.setText("");
                            h.descriptionView.setVisibility(View.GONE);
                        } else {
                            h.descriptionView.setText(item.description);
                            h.descriptionView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (h.playMarkerView != null) {
                    // Only the current index shows a marker: a stop icon when stopped, pause when
                    // paused, and play for any other state; other rows use INVISIBLE, which keeps
                    // the marker's space.
                    if (playlist.isCurrentIndex(position)) {
                        if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            h.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        }
                        else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                            h.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        }
                        else {
                            h.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        h.playMarkerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        h.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                // A null item writes an error title and clears the description, but leaves
                // description visibility and the marker as the recycled view last had them.
                if (h.titleView != null) {
                    h.titleView.setText("Error: item " + position + " is null");
                }
                if (h.descriptionView != null) {
                    h.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the parent for layout params without attaching the view; the holder looks up its
        // child views once, here.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new PlaylistViewHolder(itemView);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the title, description and marker views by id; a view missing from the layout stays
     * null, and onBindViewHolder checks for that before each use.
     */
    public final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            // The holder itself handles clicks and context menus for the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.description);
            this.playMarkerView = (ImageView) itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION while the adapter is updating; the value
            // is passed on as is.
            int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, position);
        }
    }
}
