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
import android.widget.ListView;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.activities.FolderPlayListActivity;
import com.minevia.musicplayer.adapter.FolderAdapter;
import com.minevia.musicplayer.model.Folder;
import com.minevia.musicplayer.services.PlayerService;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

/**
 * Folders screen: lists the library's folders, "Shuffle All" first; a folder opens its songs in
 * FolderPlayListActivity and the song picked there is played with that folder as the playlist.
 */
public class FolderFragment extends Fragment {

	private ListView folderList;
	private FolderAdapter folderAdapter;
	private Context context;
	private PlayerServiceManager musicManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives this fragment's activity; the receiver is registered
		// and unregistered through it.
		context = getActivity().getApplicationContext();
		musicManager = PlayerServiceManager.getInstance(context);
		// Registered in onCreate, before any view exists, and kept until onDestroy. The receiver
		// must allow for a null adapter.
		LocalBroadcastManager.getInstance(context).registerReceiver(foldersReceiver, new IntentFilter("update-folder-songs"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.folders, container, false);
		folderList = (ListView) view.findViewById(R.id.list_folders);
		// The adapter holds the library's own list, which loadSongs fills and removeEmptyFolders trims.
		folderAdapter = new FolderAdapter(context, R.layout.folder_list_item, MusicLibrary.getInstance().getFolders());
		folderList.setAdapter(folderAdapter);
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Folder folder = folderAdapter.getFolder(position);
				// "Shuffle All" is the one folder with an empty path.
				if (folder.getPath().isEmpty()) {
					// The whole library becomes the playlist. Both the manager's and the service's
					// shuffle flags are set, so the two agree.
					musicManager.setPlaylist(MusicLibrary.getInstance().getSongs());
					PlayerServiceManager.shuffleEnabled = true;
					PlayerService.shuffle = true;
					// The folder's name, "Shuffle All", becomes the title, and play starts from
					// index 0.
					play(folder.getName(), 0);
				} else {
					Intent intent = new Intent(getActivity(), FolderPlayListActivity.class);
					intent.putExtra("path", folder.getPath());
					// Only the path travels; the activity sends it back with the index of the
					// picked song.
					startActivityForResult(intent, 1);
				}
			}
		});
		return view;
	}

	/**
	 * requestCode is not checked; 1 is the only request this fragment makes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// FolderPlayListActivity has already made the folder's songs the playlist.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// A picked song plays its folder in order.
			PlayerServiceManager.shuffleEnabled = false;
			// A missing index falls back to the folder's first song.
			play(data.getStringExtra("path"), data.getIntExtra("index", 0));
		}
	}

	/**
	 * Plays the song at index of the new playlist; the folder's path is kept as the title that
	 * logPlayback saves and loadSavedState restores.
	 */
	private void play(String path, int index) {
		PlayerServiceManager.currentTitle = path;
		// -1 marks folder play rather than an album.
		PlayerServiceManager.currentAlbumId = -1;
		PlayerServiceManager.playIndex = index;
		// With no bound service nothing starts here; the static fields still hold the title and
		// the index.
		if (musicManager.getPlayerService() != null) {
			musicManager.getPlayerService().playTrack(index);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("playlist-changed"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(foldersReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver foldersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "update-folder-songs" can arrive before onCreateView has built the adapter.
			if (folderAdapter != null) {
				folderAdapter.notifyDataSetChanged();
			}
		}
	};
}
