/*
 * Drives the now-playing screen by reading and writing static state on PlayerServiceManager and
 * PlayerService rather than holding its own playback state. The buttons call the shared service,
 * then updateUi redraws the title, cover, play icon and seek bar from PlayerService.currentSong. A
 * Runnable posted on a main-thread Handler re-posts itself every 100 ms while the media player is
 * playing, so the seek bar tracks the song as a percentage; touching the bar cancels it and
 * releasing seeks the player. Local broadcast "my-event" carries the playing flag and triggers
 * updateUi, and "my-exit" stops the polling. Each updateUi ends by saving playback state through
 * FolderPlayerDao.
 */
package com.minevia.musicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.util.FolderPlayerDao;
import com.minevia.musicplayer.util.MediaUtils;
import com.minevia.musicplayer.util.PlayerServiceManager;
import com.minevia.musicplayer.services.PlayerService;

public class PlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

	private ImageButton		playButton, nextButton, previousButton, repeatButton, shuffleButton;
	private SeekBar         progressBar;
	private ImageView       coverView;
	private TextView        titleView, elapsedLabel, durationLabel;
	private Context         context;
	private MediaUtils      timeFormatter;
	private final Handler   progressHandler = new Handler();
	/**
	 * shuffleOn and repeatOn mirror PlayerService.shuffle and PlayerService.repeat only as toggled
	 * from this screen; they start false whatever the service holds.
	 */
	private boolean         shuffleOn = false, repeatOn = false, paused = false;
	/**
	 * Set only by the "my-event" broadcast; updateUi uses it to pick the play or pause icon.
	 */
	public boolean          playing = false;
	/**
	 * Static, so every instance shares it; it becomes true on destroy, on the exit broadcast or
	 * when the playlist is empty, and it stops the progress runnable from re-posting itself.
	 */
	private static boolean  stopped = false;
	private FolderPlayerDao  tracker;
	public PlayerServiceManager musicManager;

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// The runnable re-posts only while the player is actually playing, so after a pause or
			// stop the chain ends and scheduleProgress must start it again.
			if(!stopped && PlayerServiceManager.playerService != null && PlayerService.mediaPlayer.isPlaying()) {
				int p = readProgress();
				progressBar.setProgress(p);
				progressHandler.postDelayed(this, 100);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeping the instance across configuration changes means onCreate, and with it receiver
		// registration, runs once while onCreateView rebuilds the views.
		setRetainInstance(true);
		timeFormatter = new MediaUtils();

		// The application context is used for the receivers and Toasts so they are not tied to the
		// hosting activity.
		context = getContext().getApplicationContext(); 
		musicManager = PlayerServiceManager.getInstance(context);
		// 註冊廣播接收
		LocalBroadcastManager.getInstance(context ).registerReceiver(trackChangeReceiver, new IntentFilter("my-event"));
		// Both receivers must be unregistered with this same context in onDestroy(), or they outlive
		// the fragment.
		LocalBroadcastManager.getInstance(context).registerReceiver(exitReceiver, new IntentFilter("my-exit"));
		tracker = new FolderPlayerDao(getContext());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View rootView = inflater.inflate(R.layout.player_layout, container, false);

		// 綁取UI控件
		playButton       = (ImageButton) rootView.findViewById(R.id.btnPlay);
		nextButton       = (ImageButton) rootView.findViewById(R.id.btnNext);
		previousButton   = (ImageButton) rootView.findViewById(R.id.btnPrevious);
		repeatButton     = (ImageButton) rootView.findViewById(R.id.btnRepeat);
		shuffleButton    = (ImageButton) rootView.findViewById(R.id.btnShuffle);
		progressBar      = (SeekBar)     rootView.findViewById(R.id.songProgressBar);
		titleView        = (TextView)    rootView.findViewById(R.id.songTitle);
		elapsedLabel     = (TextView)    rootView.findViewById(R.id.songCurrentDurationLabel);
		durationLabel    = (TextView)    rootView.findViewById(R.id.songTotalDurationLabel);
		coverView        = (ImageView)   rootView.findViewById(R.id.songCover);


		// A TextView must be selected for marquee scrolling to run, so a long title can scroll if
		// the layout ellipsizes with marquee.
		titleView.setSelected(true);
		progressBar.setOnSeekBarChangeListener(this);
		setupButtons();
		return rootView;
	}

	/**
	 * 設定按鈕觸發事件
	 */
	public void setupButtons() {
		//Play or pause song
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All three transport buttons share this guard, so nothing reaches the service
				// until a playlist exists and is non-empty.
				if (hasMedia()) {
					togglePlayback();
				} else {
					Toast.makeText(context, "Select media folder first", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Next song
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hasMedia()) {
					PlayerServiceManager.playerService.playNext(false);
					// Redraws from PlayerService.currentSong straight after the call instead of
					// waiting for a broadcast.
					updateUi();
				} else {
					Toast.makeText(context, "Select media folder first", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Previous song
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(hasMedia()) {
					PlayerServiceManager.playerService.playPrevious(false);
					updateUi();
				} else {
					Toast.makeText(context, "Select media folder first", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Repeat on/off
		repeatButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(repeatOn){
					PlayerService.repeat = false;
					repeatOn = false;
					Toast.makeText(context, "Repeat is OFF", Toast.LENGTH_SHORT).show();
					repeatButton.setImageResource(R.drawable.btn_repeat);
				}else{
					// Repeat and shuffle are kept exclusive: turning repeat on clears shuffle in
					// both the service flag and the local mirror and resets its icon, while
					// turning repeat off leaves shuffle as it was.
					PlayerService.repeat = true;
					repeatOn = true;
					Toast.makeText(context, "Repeat is ON", Toast.LENGTH_SHORT).show();
					PlayerService.shuffle = false;
					shuffleOn = false;
					repeatButton.setImageResource(R.drawable.btn_repeat_focused);
					shuffleButton.setImageResource(R.drawable.btn_shuffle);
				}
			}
		});

		//Shuffle on/off
		shuffleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(shuffleOn){
					shuffleOn = false;
					PlayerService.shuffle = false;
					Toast.makeText(context, "Shuffle is OFF", Toast.LENGTH_SHORT).show();
					shuffleButton.setImageResource(R.drawable.btn_shuffle);
				}else{
					// Same exclusivity from the other side: enabling shuffle clears repeat and its
					// icon.
					shuffleOn = true;
					PlayerService.shuffle = true;
					Toast.makeText(context, "Shuffle is ON", Toast.LENGTH_SHORT).show();
					repeatOn = false;
					PlayerService.repeat = false;
					shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
					repeatButton.setImageResource(R.drawable.btn_repeat);
				}
			}
		});
	}

	public boolean hasMedia() {
		// A null static list returns false before getPlaylist is called; otherwise the manager's
		// list must also be non-empty.
		return PlayerServiceManager.playlist != null && !musicManager.getPlaylist().isEmpty();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Polling is restarted on each resume because the runnable stops itself whenever playback
		// is not running.
		scheduleProgress();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}



	/**
	 * 開始/關閉正在播放的媒體。
	 */
	public void togglePlayback(){
		// Three cases follow: playing leads to pause, paused leads to resume, and anything else
		// starts the track at playIndex.
		paused = PlayerServiceManager.playerService.isPaused();
		if(PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.getAudioSessionId()!=0 && PlayerService.mediaPlayer.isPlaying()){
			playButton.setImageResource(R.drawable.btn_play);
			// Posting before pause is harmless: 100 ms later the runnable sees the player is no
			// longer playing and does not re-post.
			scheduleProgress();
			PlayerServiceManager.playerService.pause();
		}else if(PlayerService.mediaPlayer != null && paused){
			playButton.setImageResource(R.drawable.btn_pause);
			scheduleProgress();
			PlayerServiceManager.playerService.resume();
		} else {
			// Reached when no song is prepared and paused, or the player was released, so the
			// current index is started.
			playSong(PlayerServiceManager.playIndex);
			scheduleProgress();
		}
	}

	/**
	 * 開始播放歌曲
	 * @param i The index of song in the list to be played
	 */

	public void playSong(int i){
		try {
			// With an empty list the player is released, the cover and title fall back to
			// placeholders, and stopped is set so polling ends.
			if(!musicManager.getPlaylist().isEmpty()) {
				PlayerServiceManager.playerService.playTrack(i);
				stopped = false;
				updateUi();
			} else {
				PlayerServiceManager.playerService.releasePlayer();
				
				//初始化封面
				Glide
			    .with(context.getApplicationContext())
			    .load(R.drawable.no_cover)
			    .override(280, 280)
			    .centerCrop()
			    .crossFade()
			    .placeholder(R.drawable.no_cover)
			    .error(R.drawable.no_cover)
			    .into(coverView);
				
				titleView.setText("No Songs To Play");
				Toast.makeText(context, "No songs to play", Toast.LENGTH_SHORT).show();
				stopped = true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update playback information in the UI.
	 */
	public void updateUi() {
		Song s = PlayerService.currentSong;

		// Both stay null when no song is current, which routes to the file-name branch and shows
		// an empty title.
		String artist = null, title = null;
		if(s != null){
			title = s.getTitle();	            
		}

		if(s != null){
			artist = s.getArtist(); 
		}


		
        
		// 取音檔封面
		Glide.with(context)
		.load(s != null ? MediaUtils.getAlbumArtUri(s.getAlbumId()) : R.drawable.no_cover)
		.centerCrop()
		.placeholder(R.drawable.no_cover)
		.override(280, 280)
		.error(R.drawable.no_cover)
		.crossFade()
		.into(coverView);
		
		// Example: title "Intro" with an empty artist shows the file name rather than " - Intro".
		if(title == null || artist == null || title.isEmpty() || artist.isEmpty()){
			titleView.setText(s != null ? s.getFileName() : "");
		}else{
			s.setArtist(artist);
			s.setTitle(title);
			titleView.setText(artist+" - "+title);
		}

		playButton.setImageResource(playing ? R.drawable.btn_pause : R.drawable.btn_play);
		// The bar holds a percentage against a maximum of 100; with no current song it is reset to
		// 0.
		progressBar.setProgress(s != null ? readProgress() : 0);
		progressBar.setMax(100);
		long duration = s != null ? s.getDuration() : 0; 
		durationLabel.setText(timeFormatter.formatDuration(duration));
		// Polling is restarted here so a newly started song begins moving the bar.
		scheduleProgress();
		// Every redraw also writes the current playback state to storage.
		logPlayback();
	}
	
	/**
	 * Schedule progress to be updated every 100ms
	 */
	public void scheduleProgress() {
		// Only the first tick is scheduled here, 100 ms from now; the runnable itself decides
		// whether to keep going.
		progressHandler.postDelayed(progressUpdater, 100);
	}

	/**
	 * @return The percentage progress of the current playing media item
	 */
	private int readProgress() {
		// Requires both currentSong and mediaPlayer to be non-null; callers check a current song
		// or an active player first. The elapsed label is refreshed as a side effect, so each tick
		// updates both the label and the bar.
		long total = PlayerService.currentSong.getDuration();
		long current = PlayerService.mediaPlayer.getCurrentPosition();
		elapsedLabel.setText(timeFormatter.formatDuration(current));
		return timeFormatter.percentOf(current, total);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Automatic updates stop while the user drags so the thumb is not pulled back under their
		// finger.
		progressHandler.removeCallbacks(progressUpdater);
	}

	/**
	 * Seek through the track using the percentage progress of the seek bar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		progressHandler.removeCallbacks(progressUpdater);
		if(PlayerService.mediaPlayer != null && PlayerService.currentSong != null){
			int totalDuration = PlayerService.currentSong.getDuration();
			// Turns the bar's 0–100 position into a position for MediaPlayer.seekTo, which takes
			// milliseconds.
			int currentPosition = timeFormatter.percentOfDuration(seekBar.getProgress(), totalDuration);
			PlayerService.mediaPlayer.seekTo(currentPosition);
			scheduleProgress();
		}
	}

	@Override
	public void onDestroy() {
		// 註銷廣播接收
		LocalBroadcastManager.getInstance(context).unregisterReceiver(trackChangeReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(exitReceiver);
		super.onDestroy();
		// Pending ticks are removed so the runnable cannot touch views after the fragment is gone.
		progressHandler.removeCallbacks(progressUpdater);
		progressUpdater = null;
		stopped = true;
		
	}
	
	private BroadcastReceiver trackChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "message" extra carries the playing flag; a missing extra counts as not playing.
			playing = intent.getBooleanExtra("message", false);

			updateUi();
		}
	};

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends polling only; both receivers stay registered until onDestroy.
			progressHandler.removeCallbacks(progressUpdater);
			progressUpdater = null;
			stopped = true;
		}
	};
	
	private void logPlayback() {
		// The DAO is opened and closed around each single write.
		tracker.open();
		// The stored shuffle and playing flags come from PlayerServiceManager, not from this
		// fragment's shuffleOn and playing fields, and the booleans are stored as strings.
		tracker.replaceFirst(1, PlayerServiceManager.playIndex, 
				Boolean.toString(PlayerServiceManager.shuffleEnabled), 
				Boolean.toString(PlayerServiceManager.playing), 
				PlayerServiceManager.currentAlbumId, 
				 PlayerServiceManager.currentTitle);
		tracker.close();
	}

}
