/*
 * Shows songs with cover art, title, artist and duration, highlights the search text, and narrows
 * the list by title or artist. The constructor keeps a full copy in playlists as the search
 * source. PlaylistFilter matches against it, saves the lowercased search text in the static query,
 * and publishResults clears and refills the base adapter's list, which getView reads through
 * getSong. Because query is static, a search in one instance changes what every instance
 * highlights.
 */
package com.minevia.musicplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.ui.SongItemViewHolder;
import com.minevia.musicplayer.util.MediaUtils;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter implements Filterable {

	private ArrayList<Song> playlists = new ArrayList<Song>();
	private ArrayList<Song> filteredPlaylists = new ArrayList<Song>();
	private Song current;
	private Context context;
	private PlaylistFilter filter;
	private MediaUtils utils;
	private static String query = "";


	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	public PlaylistAdapter(Context context, int resource, ArrayList<Song> objects) {
		super(context, resource, objects);
		this.playlists = (ArrayList<Song>) objects.clone();
		// Both are copies, so clearing and refilling the base adapter's list during filtering
		// never shrinks playlists.
		this.filteredPlaylists = (ArrayList<Song>) objects.clone();
		this.context = context;
		this.utils = new MediaUtils();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		current = getSong(position);
		SongItemViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.playlist_item, parent, false);
			holder = new SongItemViewHolder(convertView, position);
		} else {
			holder = (SongItemViewHolder) convertView.getTag();
			holder.position = position;
		}
		// A null entry skips all binding for its row.
		if(null != current) {
			// Art is looked up by the song's album id, scaled to 92 by 92 pixels and faded in,
			// with no_cover while loading and on failure.
			Glide.with(context).load(MediaUtils.getAlbumArtUri(current.getAlbumId()))
			.centerCrop()
			.placeholder(R.drawable.no_cover)
			.error(R.drawable.no_cover)
			.override(92, 92)
			.crossFade()
			.into(holder.coverArt);

			holder.songTitle.setText(current.getTitle());
			holder.artist.setText(current.getArtist());

			// Title and artist must be non-null; an empty query matches both, but highlightText
			// leaves the text unchanged for it.
			if(current.getTitle().toLowerCase().contains(query.toLowerCase()))
				 highlightText(holder.songTitle, query, R.color.orange);
			if (current.getArtist().toLowerCase().contains(query.toLowerCase())) {
				highlightText(holder.artist, query, R.color.orange);
			}

			holder.duration.setText(utils.formatDuration(current.getDuration()));
		}

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The base adapter returns the position as the id, so a song's id changes when a search
		// moves it.
		return super.getItemId(position);
	}

	public Song getSong(int position) {
		return (Song) super.getItem(position);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PlaylistFilter();
		}
		return filter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void highlightText(TextView tv, String query, int color) {
		String text = String.valueOf(tv.getText());
		Spannable wordToSpan = new SpannableString(text);
		// Because query is stored lowercased, later matches must be lowercase in the text: for
		// "hey", "Hey hey" gets spans at 0 and 4, but "Hey Hey" only at 0.
		if (query != null && !query.isEmpty()) {
			// first match ignores case, later matches are case-sensitive
			for (int start = text.toLowerCase().indexOf(query.toLowerCase()); start != -1; start = text.indexOf(query, start + 1)) {
				// set color here
				wordToSpan.setSpan(new ForegroundColorSpan(Color.CYAN), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(wordToSpan);
		}
	}
	/**
	 * Filters the songs by title or artist
	 */
	private class PlaylistFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// The constraint is lowercased once, so the stored query and every comparison below
			// use lowercase text.
			final String filterString = constraint.toString().toLowerCase();
			query = filterString;
			if (filterString == null || filterString.length() <= 0) {
				synchronized (this) {
					// An empty search returns a fresh copy of the full list.
					results.values =playlists.clone();
					results.count = playlists.size();
				}
			} else {
				ArrayList<Song> nPlaylistList = new ArrayList<>();
				ArrayList<Song> allSongs = new ArrayList<>();
				synchronized (this) {
					allSongs.addAll(playlists);
				}

				int count = allSongs.size();
				for (int i = 0; i < count; i++) {
					// A song is kept if its artist or title contains the text, so "ro" keeps a
					// song titled "Heroes".
					final Song song = allSongs.get(i);
					//checking if lowercase song or artist name contains sequence
					if (song.getArtist().toLowerCase().contains(filterString) 
							|| song.getTitle().toLowerCase().contains(filterString)) {
						nPlaylistList.add(song);
					}
				}
				results.count = nPlaylistList.size();
				results.values = nPlaylistList;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredPlaylists = (ArrayList<Song>) results.values;
			// clear and add each notify by default; a non-empty result ends with
			// notifyDataSetChanged, while an empty one leaves the list cleared and invalidated.
			notifyDataSetChanged();
			clear();
			Log.d("Filter","Starting to publish the results with " + playlists.size() + " items");
			if (filteredPlaylists != null && filteredPlaylists.size() > 0) {
				for(int i = 0; i < filteredPlaylists.size(); i ++) {
					add(filteredPlaylists.get(i));
				}
				Log.d("Filter","Finished publishing results");
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
