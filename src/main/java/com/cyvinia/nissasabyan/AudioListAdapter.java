/*
 * Binds a Playlist to a RecyclerView: the row count and titles come from the playlist, and the
 * current row's icon follows playlist.playbackState, which the adapter only reads. setPlaylist
 * swaps the playlist and redraws every row, while changes made inside the same playlist object
 * show only after the adapter is notified. Rows report their adapter position rather than an item,
 * so listeners look the track up with getItem.
 */
package com.cyvinia.nissasabyan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, and the current one is bold with an icon for
 * the playlist's playback state. A tap reports the row to the click listener, and a long press
 * lets the context menu listener fill the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClicked(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// A null playlist or an out-of-range position gives null instead of throwing, including -1
		// (NO_POSITION) from a row that is being removed.
		return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// A null item clears the text rather than leaving the recycled row's old title.
		holder.title.setText(item != null ? item.title : null);
		// Binding happens only for positions below getItemCount, which is 0 without a playlist, so
		// the playlist is non-null here.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Only the current row looks at the state; every other row gets null and falls to the
		// hidden branch.
		AudioService.PlaybackState state = current ? playlist.playbackState : null;
		// Preparing shows the play icon too, so the row changes as soon as a track is chosen.
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
		{
			holder.stateIcon.setImageResource(R.drawable.ic_play);
			holder.stateIcon.setVisibility(View.VISIBLE);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			holder.stateIcon.setImageResource(R.drawable.ic_pause);
			holder.stateIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			// Each branch sets visibility because holders are reused for other rows, and INVISIBLE
			// keeps the icon's space so titles stay aligned.
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final ImageView stateIcon;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			stateIcon = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position may be -1 while the row is being removed; it is passed on unchanged,
			// and getItem returns null for it.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The listener adds the items for this row; like clicks, it may receive -1.
			contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
