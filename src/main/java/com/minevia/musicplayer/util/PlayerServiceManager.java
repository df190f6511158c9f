/*
 * Holds app-wide playback state in static fields and manages the life of the bound PlayerService.
 * getInstance stores the context it is first given, which getContext hands to other classes such
 * as MusicLibrary. bindPlayerService binds and starts the service, and once connected it plays the
 * track at playIndex. stopPlayerService unbinds, stops, and clears the references so a later bind
 * can repeat the cycle.
 */
package com.minevia.musicplayer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.services.PlayerService;

import java.util.ArrayList;

public class PlayerServiceManager {

	public static PlayerService playerService;
	private static Context context;
	
	public static String currentTitle = "null";
	public static int playIndex = 0;
	public static boolean connected = true;
	public static boolean shuffleEnabled = false;
	public static boolean playing = false;

	public static long currentAlbumId = -1;

	
	private static PlayerServiceManager instance = null;
	public static ArrayList<Song> playlist = new ArrayList<Song>();
	
	private static Intent serviceIntent = null;
	
	private PlayerServiceManager(
	        Context context) {
		// Only the first getInstance call reaches here, so contexts passed later are ignored.
		this.context = context;
	}	
	
	public static synchronized PlayerServiceManager getInstance(Context context) {
	    if (instance == null) {
	        instance = new PlayerServiceManager(context);
	    }

	    return instance;
	}	
	
	public static Context getContext() {
		return context;
	}

	public void bindPlayerService(){
		// Guarded so repeated calls neither bind nor start twice until stopPlayerService resets
		// both fields.
		if (serviceIntent == null && playerService==null) {
			serviceIntent = new Intent(context, PlayerService.class);			
			context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
			// Starting as well as binding keeps the service running after unbinding until
			// stopService is called.
			context.startService(serviceIntent);
		}
	}

	public void setPlaylist(ArrayList<Song> songs){
		playlist = songs;
	}
	
	
	public PlayerService getPlayerService(){
		return playerService;
	}

	/**
	 * The connection is kept, so a later bindPlayerService binds the service again.
	 */
	public void stopPlayerService(){
		if (serviceIntent!=null){
			context.unbindService(connection);
			context.stopService(serviceIntent);
			serviceIntent = null;
			playerService = null;
		}
	}
	
	public ArrayList<Song> getPlaylist() {
		return playlist;
	}
	
	public ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			 playerService = ((PlayerService.LocalBinder) binder).getService();
			 playerService.resumeOnFocus = true;
			 // Playback begins as soon as binding completes, so playIndex and the playlist need to
			 // be set before binding.
			 playerService.playTrack(playIndex);
			 
			 connected = true;		
		}

		public void onServiceDisconnected(ComponentName name) {
			playerService.resumeOnFocus = false;
		}
	};
	
}
