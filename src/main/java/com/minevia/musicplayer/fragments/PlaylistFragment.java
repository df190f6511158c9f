/*
 * Shows the current playlist as a searchable list with a now-playing bar above it. onCreate copies
 * PlayerServiceManager.playlist into a local list behind a PlaylistAdapter and registers two local
 * receivers: "playlist-update" carries the playing flag and refreshes the now-playing bar, and
 * "playlist-changed" rebuilds the adapter from a fresh copy. Tapping a row maps the possibly
 * filtered position back to the song's index in the manager's playlist, stores it in playIndex and
 * plays it. The toolbar search view pushes each keystroke into the adapter's filter.
 */
package com.minevia.musicplayer.fragments;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.adapter.PlaylistAdapter;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.util.MediaUtils;
import com.minevia.musicplayer.util.PlayerServiceManager;
import com.minevia.musicplayer.services.PlayerService;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment implements SearchView.OnQueryTextListener {

	private ListView songList;
	private TextView nowPlayingTitle;
	private ImageView coverView;
	private ImageButton 	nowPlayingButton;
	/**
	 * A shallow copy, so filtering or clearing the adapter never changes the shared playlist,
	 * though the Song objects themselves are shared.
	 */
	private ArrayList<Song>    playlist = new ArrayList<Song>();
	private PlaylistAdapter playlistAdapter;
    private Context                 context;
    private PlayerServiceManager musicManager;
    /**
     * Copied from playIndex at creation and on every now-playing update, and used as the checked
     * list row.
     */
    private int					 selectedIndex;
    private boolean				 playing = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retained across configuration changes, so the receivers and adapter are set up once.
		setRetainInstance(true);
		context = getActivity().getApplicationContext();
		musicManager =  PlayerServiceManager.getInstance(context);
		LocalBroadcastManager.getInstance(context ).registerReceiver(playingReceiver, new IntentFilter("playlist-update"));
		LocalBroadcastManager.getInstance(context ).registerReceiver(playlistReceiver, new IntentFilter("playlist-changed"));
		// PlayerServiceManager.playlist must already be non-null when this fragment is created.
		playlist =   (ArrayList) PlayerServiceManager.playlist.clone();
		selectedIndex = PlayerServiceManager.playIndex;
		playlistAdapter = new PlaylistAdapter(context, R.layout.playlist_item, playlist);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.playlist, container, false);
		
		songList = (ListView) view.findViewById(R.id.list_songs);
		nowPlayingTitle = (TextView) view.findViewById(R.id.nowPlayingTitle);
		coverView = (ImageView) view.findViewById(R.id.coverItem);
		nowPlayingButton = (ImageButton) view.findViewById(R.id.nowPlayingTitleBtn);
		setHasOptionsMenu(true);
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(musicManager.getPlayerService() != null && !musicManager.getPlaylist().isEmpty()) {
					musicManager.getPlayerService().togglePlayback();
					// The state is read back from the service after toggling rather than inverting
					// the local flag, so the icon follows what the service reports.
					playing =  musicManager.getPlayerService() != null &&  musicManager.getPlayerService().isPlaying();
					updateNowPlaying();
				}
			}
		});
		//初始化列表值
		songList.setAdapter(playlistAdapter);
		songList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Song selectedSong = (Song) parent.getItemAtPosition(position);
				// Positions refer to the filtered view, so the song is looked up in the full list;
				// for example, if a filter leaves two rows and the second is the seventh song
				// overall, realIndex is 6.
				int realIndex = musicManager.getPlaylist().indexOf(selectedSong);
				
				//用更改的索引更新mediaservice
				PlayerServiceManager.playIndex = realIndex;
				Log.d("playlist", "clicked index "+position);
				// Before the service is bound, the connection plays playIndex once it arrives.
				if(musicManager.getPlayerService() != null)
					musicManager.getPlayerService().playTrack(realIndex);
			}
		});
		
		// The row for the current track is scrolled to and checked when the view is rebuilt.
		songList.setSelection(selectedIndex);
		songList.setItemChecked(selectedIndex, true);
		songList.requestFocus();
		
		return view;
	}
	
	//Clear the search query
	public void resetFilter() {
		// An empty filter string brings back every row.
		if(playlistAdapter != null && playlistAdapter.getFilter() != null){
			playlistAdapter.getFilter().filter("");
		}
	}
	
	/**
	 * Update play button and now playing text
	 */
	private void updateNowPlaying(){
		
		if(playing){
			nowPlayingButton.setImageResource(R.drawable.btn_pause);
			
		}else{
			nowPlayingButton.setImageResource(R.drawable.btn_play);
		}
		// The cover is loaded only when a song exists, so with no song the previous image stays
		// while the title reads "No Songs To Play".
		nowPlayingTitle.setText(PlayerService.currentSong != null ? PlayerService.currentSong.getArtist()+" - "+PlayerService.currentSong.getTitle() : "No Songs To Play");
		
        
		// 取音檔封面
		if(PlayerService.currentSong != null) {
			Glide
			.with(context)
			.load(MediaUtils.getAlbumArtUri(PlayerService.currentSong.getAlbumId()))
			.centerCrop()
			.override(92, 92)
			.crossFade()
			.placeholder(R.drawable.no_cover)
			.error(R.drawable.no_cover)
			.into(coverView);
		}
		
		// Keeps the highlighted row in step with the service's current index after any change.
		selectedIndex = PlayerServiceManager.playIndex;
		songList.setItemChecked(selectedIndex, true);
		songList.setSelection(selectedIndex);
	}
	
	//播放狀態接收
	private BroadcastReceiver playingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playing = intent.getBooleanExtra("message", false);

			updateNowPlaying();
		}
	};
	
	//音樂列表改變接收
	private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playlist = new ArrayList<Song>();
			// Clearing empties only the old adapter's private copy; a new adapter is then built on
			// a fresh copy and attached, so stale filter state does not carry over.
			playlistAdapter.clear();
			playlist =   (ArrayList) PlayerServiceManager.playlist.clone();
			playlistAdapter = new PlaylistAdapter(PlaylistFragment.this.context, R.layout.playlist_item, playlist);
			songList.setAdapter(playlistAdapter);
			playlistAdapter.notifyDataSetChanged();
			updateNowPlaying();
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The activity's menu inflater is used in place of the one passed in.
		getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(this);
	}

    @Override
    public boolean onQueryTextSubmit(String query) {
    	// Returning false leaves submit handling to the SearchView's default behaviour.
    	return false;
    }

    @Override
    public void onDestroy() {
    	// Unregistered with the same application context used to register them in onCreate.
    	LocalBroadcastManager.getInstance(context).unregisterReceiver(playingReceiver);
    	LocalBroadcastManager.getInstance(context).unregisterReceiver(playlistReceiver);
    	super.onDestroy();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
    	// Filters on every keystroke; returning true marks the change as handled here.
    	playlistAdapter.getFilter().filter(newText);
    	return true;
    }
}
