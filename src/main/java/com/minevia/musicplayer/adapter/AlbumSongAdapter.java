/*
 * Lists an album's songs with title, artist, a one-based track number and a formatted duration.
 * Each row's Song comes from the base adapter's list, and row views are reused through a
 * SongRowViewHolder.
 */
package com.minevia.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.ui.SongRowViewHolder;
import com.minevia.musicplayer.util.MediaUtils;

import java.util.ArrayList;

public class AlbumSongAdapter extends ArrayAdapter {

	private ArrayList<Song> songs = new ArrayList<Song>();
	/**
	 * Static, so every instance shares the context set by the most recently built adapter.
	 */
	private static Context context;
	private Song current;
	private MediaUtils utils;

	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	public AlbumSongAdapter(Context context, int resource,
			ArrayList<Song> objects) {
		super(context, resource, objects);
		this.songs = objects;
		this.context = context;
		this.utils = new MediaUtils();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		current = getSong(position);
		SongRowViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.album_song_item, parent, false);
			holder = new SongRowViewHolder(convertView);
		} else {
			// A recycled row must carry a SongRowViewHolder as its tag, or this cast fails.
			holder = (SongRowViewHolder) convertView.getTag();
		}

		holder.albumTitle.setText(current.getTitle());
		holder.albumArtist.setText(current.getArtist());

		// Position 0 shows "#1"; the number is built as a string because setText with an int would
		// be read as a resource id.
		holder.number.setText("#" + Integer.toString(position + 1));
		holder.duration.setText(utils.formatDuration(current.getDuration()));

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	public Song getSong(int position) {
		return (Song) super.getItem(position);
	}
}
