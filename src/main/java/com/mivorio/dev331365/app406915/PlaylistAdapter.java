package com.mivorio.dev331365.app406915;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// The rows of a screen's list: one per track of its playlist (none while it has no playlist), the current one marked.
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutResId;
	private Playlist playlist;
	// Set by a screen whose rows show which tracks the audio cache holds (row_cached).
	AudioCacheService cacheService;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(rowLayoutResId, parent, false);
		}
		((TextView) row.findViewById(R.id.row_title)).setText(playlist.getItem(position).getTitle());
		row.findViewById(R.id.row_current).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		if (cacheService != null) {
			row.findViewById(R.id.row_cached).setVisibility(cacheService.isDownloaded(playlist.getTrackKey(position)) ? View.VISIBLE : View.GONE);
		}
		return row;
	}
}
