/*
 * Shows MusicLibrary's album list in a grid and sends a tapped album, serialized, to
 * AlbumDetailsActivity through startActivityForResult. When that activity returns RESULT_OK with
 * the album, onActivityResult records the album in PlayerServiceManager's static fields, turns
 * shuffle off and starts index 0 if the service is bound. It then broadcasts "playlist-changed". A
 * local receiver for "update-albums" lives from onCreate to onDestroy and refreshes the grid, but
 * it only touches the adapter once onCreateView has built it.
 */
package com.minevia.musicplayer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.activities.AlbumDetailsActivity;
import com.minevia.musicplayer.adapter.AlbumAdapter;
import com.minevia.musicplayer.model.Album;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

/**
 * Albums screen: a grid of the library's albums; one opens AlbumDetailsActivity, whose button makes
 * its songs the playlist, and the album is then played from its first song.
 */
public class AlbumsFragment extends Fragment {

	private GridView albumGrid;
	private AlbumAdapter albumAdapter;
	/**
	 * The application context taken in onCreate; this same context registers and unregisters the
	 * receiver and sends the playlist broadcast.
	 */
	private Context context;
	private PlayerServiceManager musicManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		musicManager = PlayerServiceManager.getInstance(context);
		// The receiver is registered in onCreate rather than onCreateView, so it outlives a
		// recreated view; the adapter check in onReceive covers broadcasts that arrive before any
		// view exists.
		LocalBroadcastManager.getInstance(context).registerReceiver(albumsReceiver, new IntentFilter("update-albums"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.albums, container, false);
		albumGrid = (GridView) view.findViewById(R.id.grid_albums);
		// AlbumAdapter inflates its cells with the Activity's inflater.
		albumAdapter = new AlbumAdapter(getActivity(), R.layout.album_item, MusicLibrary.getInstance().getAlbums());
		albumGrid.setAdapter(albumAdapter);
		albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), AlbumDetailsActivity.class);
				// getItem reads the adapter's current list, and because Album is Serializable the
				// whole object can travel as the extra.
				intent.putExtra("album", (Album) albumAdapter.getItem(position));
				// onActivityResult below looks only at the result code and the data, not at this
				// request code 1.
				startActivityForResult(intent, 1);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The album's button has already made its songs the playlist.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Album album = (Album) data.getSerializableExtra("album");
			// This is a real album id; FolderFragment writes -1 here for folder playlists.
			PlayerServiceManager.currentAlbumId = album.getId();
			PlayerServiceManager.shuffleEnabled = false;
			PlayerServiceManager.playIndex = 0;
			// With no bound service only the static state changes and no track starts.
			if (musicManager.getPlayerService() != null) {
				musicManager.getPlayerService().playTrack(0);
			}
			// Lets other screens know that the playlist was replaced.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("playlist-changed"));
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(albumsReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver albumsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (albumAdapter != null) {
				albumAdapter.notifyDataSetChanged();
			}
		}
	};
}
