/*
 * Shows albums in a list with name, cover art and a highlight of the search text, and narrows the
 * list by name. The constructor keeps a full copy of the albums as the search source. AlbumFilter
 * matches names against that copy and stores the search text in query. publishResults then refills
 * the adapter's own list, which getView reads through albums.
 */
package com.minevia.musicplayer.adapter;

import android.app.Activity;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Album;
import com.minevia.musicplayer.ui.AlbumViewHolder;
import com.minevia.musicplayer.util.MediaUtils;

import java.util.ArrayList;

public class AlbumAdapter extends ArrayAdapter {

	private ArrayList<Album> albums = new ArrayList<Album>();
	/**
	 * Copy taken once at construction; every search starts from it, so rows that one search drops
	 * can come back with the next.
	 */
	private ArrayList<Album> unfilteredAlbums = new ArrayList<Album>();
	private ArrayList<Album> filteredAlbums = new ArrayList<Album>();
	private AlbumFilter filter;

	private String query = "";
	private Context context;
	private int layoutId;

	public AlbumAdapter(Context context, int layoutResourceId, ArrayList<Album> data) {
		super(context, layoutResourceId, data);
		this.layoutId = layoutResourceId;
		this.context = context;
		this.filteredAlbums = (ArrayList<Album>) data.clone();
		this.unfilteredAlbums = (ArrayList<Album>) data.clone();
		// albums is the same list object handed to the base adapter, so the clear and add calls in
		// publishResults change what getView reads from it.
		this.albums = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder viewHolder = null;
		if (convertView == null) {
			// context must be an Activity here, or the cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			convertView = inflater.inflate(layoutId, parent, false);

			viewHolder = new AlbumViewHolder(convertView, position);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag();
			// A recycled row keeps its holder, so only its position is updated.
			viewHolder.position = position;
		}

		Album album = albums.get(position);

		viewHolder.albumName.setText(album.getName());

		// Cover art is looked up by album id and scaled to 80 by 80 pixels; no_cover shows while
		// loading and when no art loads.
		Glide.with(context).load(MediaUtils.getAlbumArtUri(album.getId()))
		.override(80, 80)
		.centerCrop()
		.placeholder(R.drawable.no_cover)
		.error(R.drawable.no_cover)
		.into(viewHolder.albumArt);

		// An empty query matches every name, but highlightText does nothing for it; an album with
		// no name is shown without a highlight.
		if (album.getName() != null && album.getName().toLowerCase().contains(query.toLowerCase())) {
			highlightText(viewHolder.albumName, query, R.color.white);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new AlbumFilter();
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
		// For text "Love LOVE" and query "love", the first search finds 0 but the case-sensitive
		// search from 1 finds nothing, so only the first word turns white.
		if (query != null && !query.isEmpty()) {
			// first match ignores case, later matches are case-sensitive
			for (int start = text.toLowerCase().indexOf(query.toLowerCase()); start != -1; start = text.indexOf(query, start + 1)) {
				wordToSpan.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(wordToSpan);
		}
	}

	private class AlbumFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			FilterResults filterResults = new FilterResults();
			// A null or empty search hands back unfilteredAlbums itself, not a copy, and clears
			// query so no row is highlighted.
			if(charSequence == null || charSequence.length() == 0) {
				// No filter query, we return the whole list
				synchronized (this) {
					filterResults.values = unfilteredAlbums;
					filterResults.count = unfilteredAlbums.size();
					query = "";
				}
			} else {
				// We perform filtering operation
				ArrayList<Album> nAlbumList = new ArrayList<Album>();
				ArrayList<Album> allAlbums = new ArrayList<Album>();
				synchronized (this) {
					allAlbums.addAll(unfilteredAlbums);
					query = charSequence.toString(); 
				}

				for(Album album : allAlbums) {
					// Names are compared upper-cased, so "ab" keeps "Abbey Road"; albums with no
					// name never match.
					if(album.getName() != null && album.getName().toUpperCase().contains(charSequence.toString().toUpperCase())) {
						nAlbumList.add(album);
					}
				}

				filterResults.values = nAlbumList;
				filterResults.count = nAlbumList.size();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence s, FilterResults results) {
			filteredAlbums = (ArrayList<Album>) results.values;
			notifyDataSetChanged();
			// clear and add each notify the list by default; the final invalidate runs even when
			// the result is empty and the list stays cleared.
			clear();
			Log.d("Filter","Starting to publish the results with " + albums.size() + " items");
			if (filteredAlbums != null && filteredAlbums.size() > 0) {
				for(int i = 0; i < filteredAlbums.size(); i ++) {
					add(filteredAlbums.get(i));
				}
				Log.d("Filter","Finished publishing results");
			}
			
			notifyDataSetInvalidated();
		}
	}
}
