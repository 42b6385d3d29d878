/*
 * A RecyclerView adapter over the playlist field. getItemCount and onBindViewHolder read tracks
 * through Playlist's index checks, and each ViewHolder forwards taps and context-menu requests to
 * the listeners given at construction. Rows refresh only when setPlaylist or another notify call
 * runs, so a change of current track within the same playlist shows up only after the owner
 * notifies.
 */
package com.beldemex.jefactorymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: its title and description, with the current track marked
 * (activated). A tap reports an item click and a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Not static, so holders can reach the adapter's listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);

            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read at tap time, so it follows any moves since binding.
                    // RecyclerView gives NO_POSITION (-1) when the holder currently has no
                    // position.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });

            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo)
                {
                    menuListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Assigning this field directly skips the refresh that setPlaylist does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
        ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only called while getItemCount is above zero, so playlist is set here.
        AudioItem item = playlist.itemAt(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // currentIndex() returns -1 when there is no current track, and then no row is marked.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }
}
