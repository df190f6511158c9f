/*
 * Plays the songs of the PlayerServiceManager playlist through one static MediaPlayer and reports
 * each change by broadcast. Commands reach it by several routes: bound clients call its methods
 * through LocalBinder, the notification receivers call them directly, and
 * ExternalBroadcastReceiver turns media-button and noisy-audio intents into local broadcasts that
 * commandReceiver dispatches. A PlaybackState field orders the steps: playTrack sets Preparing,
 * onPrepared sets Playing, and pause, resume, playNext and playPrevious act only in Playing or
 * Paused. The play index and the playlist live in PlayerServiceManager, while currentSong, shuffle
 * and repeat are static and are read elsewhere, for example by NotificationMusic for album art.
 */
package com.minevia.musicplayer.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.remotecontrol.RemoteControlCompat;
import com.minevia.musicplayer.remotecontrol.RemoteControlHelper;
import com.minevia.musicplayer.util.PlayerServiceManager;
import com.minevia.musicplayer.notifications.NotificationMusic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener
    {

        /**
         * Static, so it is shared beyond a single service instance; releasePlayer nulls it and
         * setupPlayer recreates it.
         */
        public static MediaPlayer mediaPlayer;
        public static boolean shuffle = false;
        public static boolean repeat = false;
        /**
         * Set by playTrack and cleared in onDestroy; broadcastState and showNotification do
         * nothing while it is null.
         */
        public static Song currentSong = null;
        AudioManager audioManager;
        RemoteControlCompat remoteControl = null;
        public NotificationMusic notification = null;
        /**
         * Set only when a transient focus loss paused playback, so regaining focus resumes only
         * playback that the service itself paused.
         */
        private boolean resumeAfterFocus=false;
        /**
         * True while the volume is lowered for a can-duck loss, so that regaining focus restores
         * full volume once.
         */
        private boolean ducked=false;
        /** Songs that failed to open in a row; playTrack stops skipping once every song has failed. */
        private int unreadable = 0;
        /**
         * Starts as Preparing, so the transport methods do nothing until a track has been
         * prepared.
         */
        PlaybackState state = PlaybackState.Preparing;

        ComponentName mediaButtonReceiver;

        /**
         * Reached through local broadcasts only; the command travels in an extra whose key is the
         * same string as the intent action.
         */
        BroadcastReceiver commandReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("com.minevia.musicplayer.MUSIC_SERVICE");

                // broadcastState sends on the same action without this extra, so the service's own
                // state broadcasts stop here.
                if (action == null) return;

                // Unknown commands match no case and are ignored.
                switch (action) {
                    case "com.minevia.musicplayer.action.SKIP":
                        playNext(true);
                        break;
                    case "com.minevia.musicplayer.action.REWIND":
                        playPrevious(true);
                        break;
                    case "com.minevia.musicplayer.action.PAUSE":
                        pause();
                        break;
                    case "com.minevia.musicplayer.action.PLAY":
                        resume();
                        break;
                    case "com.minevia.musicplayer.TOGGLE_PLAYBACK":
                        togglePlayback();
                        break;
                }
            }
        };

        public boolean resumeOnFocus = false;

        @Override
        public void onCreate() {
            super.onCreate();
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            setupPlayer();
            // Registered with the local broadcast manager, so only intents sent in-process, as
            // ExternalBroadcastReceiver sends them, reach it; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver,
                    new IntentFilter("com.minevia.musicplayer.MUSIC_SERVICE"));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // START_NOT_STICKY tells the system not to recreate the service after killing it
            // unless start requests are pending.
            return START_NOT_STICKY;
        }

        /**
         * Creates the player only when none exists, but reapplies wake mode, stream type and all
         * three listeners on every call.
         */
        public void setupPlayer(){
            if(mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // The partial wake lock keeps the CPU running during playback while the screen is off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        public void releasePlayer(){
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        /**
         * Asks for lasting focus on the music stream; any result other than GRANTED counts as
         * refused.
         */
        private boolean requestAudioFocus(){
            int audioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if(audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                return true;
            }
            return false;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange){

                //we have full focus
                case AudioManager.AUDIOFOCUS_GAIN:

                    // Focus can return after the player has been released and nulled, so it is
                    // rebuilt before use.
                    if(mediaPlayer == null)
                       setupPlayer();

                    // Playback paused by a transient loss is resumed.
                    if(resumeAfterFocus)
                    {
                        resumeAfterFocus=false;
                        resume();
                    }
                    if(ducked)
                    {
                        ducked=false;
                        mediaPlayer.setVolume(1,1);

                    }
                    break;

                //we are temporarily losing focus but dont have to worry about ducking
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pausing only when not already paused keeps resumeAfterFocus false if the
                    // user had paused, so the return of focus does not restart playback the user
                    // stopped.
                    if(!isPaused())
                    {
                        pause();
                        resumeAfterFocus=true;
                    }
                    break;

                //we lose focus and pause playback
                case AudioManager.AUDIOFOCUS_LOSS:
                    // No resume flag is set here, so after a lasting loss playback stays paused
                    // when focus comes back.
                    pause();
                    break;

                //we lose focus but signal that it is possible to continue playing at lower volume
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    // Lowers both channels to a tenth of full volume; the AUDIOFOCUS_GAIN case
                    // sets them back to 1.
                    mediaPlayer.setVolume(0.1f,0.1f);
                    ducked=true;
                    break;
            }
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            // Set before the branch so that the togglePlayback call below sees Playing and pauses.
            state = PlaybackState.Playing;
            // When PlayerServiceManager.connected is false, the prepared track starts at once and
            // listeners receive a play status.
            if(!PlayerServiceManager.connected){
                player.start();
                showNotification();
                sendStatusBroadcast("play");
            }
            else{
                //prepare only
                player.start();
                player.pause();
                showNotification();
                if(currentSong!=null)this.togglePlayback();
                PlayerServiceManager.connected = false;


            }

            // Sent system-wide after either branch, carrying the current position and play flag.
            broadcastSongInfo("com.android.music.playstatechanged", PlayerService.currentSong);
        }

        /**
         * Only Paused leads to resume; every other state goes to pause, which does nothing in
         * Preparing or Stopped.
         */
        public void togglePlayback(){
            if(state == PlaybackState.Paused){
                resume();
            }
            else{
                pause();
            }
        }

        public void showNotification(){
            if(currentSong == null)return;
            if(notification == null){
                notification = new NotificationMusic();
            }
            // false selects NotificationMusic's pause image, matching a track that is playing.
            notification.showNotification(this, this, currentSong, false);
        }

        public void hideNotification(){

            if(notification != null){
                notification.hideNotification();
                // Dropping the instance means the next showNotification builds a fresh
                // NotificationMusic with its own MediaSession.
                notification = null;
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            // Setting Playing lets the state guard in playNext pass; in Preparing or Stopped,
            // playNext would do nothing.
            state = PlaybackState.Playing;
            broadcastState("completed");
            if(PlayerService.repeat){
                // Repeat replays the same index, and playTrack resets the player and prepares that
                // song again.
                playTrack(PlayerServiceManager.playIndex);
            }
            else
                playNext(true);
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            //reset the media player on error
            player.reset();
            // Returning false makes MediaPlayer call onCompletion as well, so after an error the
            // service moves on as if the track had ended.
            return false;
        }

        public void playPrevious(boolean broadcast){

            // Does nothing when there is no playlist, when it is empty, or while the state is
            // Preparing or Stopped.
            if((state == PlaybackState.Paused || state == PlaybackState.Playing) && this.getPlaylist() != null && !this.getPlaylist().isEmpty()){
                if(broadcast)broadcastState("previous");
                if(remoteControl != null)remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS);
                PlayerServiceManager.playIndex--;
                // Stepping back from the first song wraps to the last: with five songs, index 0
                // becomes -1 and then 4.
                if(PlayerServiceManager.playIndex < 0){
                    PlayerServiceManager.playIndex = getPlaylist().size()-1;
                }
                playTrack(PlayerServiceManager.playIndex);
            }
        }

        public void playNext(boolean broadcast) {

            if((state == PlaybackState.Paused || state == PlaybackState.Playing) && this.getPlaylist() != null && !this.getPlaylist().isEmpty()){
                if(broadcast)broadcastState("skip_next");
                if(remoteControl != null)remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS);
                // Shuffle draws random indices until one differs from the current one, so with two
                // or more songs the same song is never picked twice in a row.
                if(shuffle){
                    int newSong = PlayerServiceManager.playIndex;
                    Random rand = new Random();
                    // a single-song playlist has no other song to pick
                    while(newSong == PlayerServiceManager.playIndex && getPlaylist().size() > 1){
                        newSong = rand.nextInt(getPlaylist().size());
                    }
                    PlayerServiceManager.playIndex = newSong;
                }
                else{
                    // The increment is skipped for an index already past the end, and any index
                    // that reaches the size wraps to 0: with three songs, index 2 becomes 3 and
                    // then 0.
                    if(PlayerServiceManager.playIndex < getPlaylist().size()){
                        PlayerServiceManager.playIndex++;
                    }
                    if(PlayerServiceManager.playIndex >= getPlaylist().size()){
                        PlayerServiceManager.playIndex = 0;
                    }
                }
                playTrack(PlayerServiceManager.playIndex);
            }
        }

        public boolean isPlaying() {
            boolean result = false;
            try{
                result = mediaPlayer.isPlaying();

            }
            catch(IllegalStateException e){
                // An IllegalStateException means the player was in an invalid state; it is reset
                // to idle, and false is returned.
                mediaPlayer.reset();
            }
            return result;
        }


        /**
         * Reads the tracked state rather than the player, so Preparing and Stopped both count as
         * not paused.
         */
        public boolean isPaused(){
            return state == PlaybackState.Paused;
        }


        public void playTrack(int index){

            // The static player may have been released, so it is rebuilt first.
            if(mediaPlayer == null)setupPlayer();

            if(this.getPlaylist() != null && !this.getPlaylist().isEmpty()){
                // An index outside the playlist falls back to the first song; for example, -1 and
                // size both become 0.
                if(index < 0 || index > getPlaylist().size()-1)index = 0;

                // reset returns the player to idle, which setDataSource requires, and drops any
                // track that is still playing or preparing.
                mediaPlayer.reset();
                // Clearing connected makes onPrepared start playback for this track instead of
                // taking the prepare-and-pause path.
                PlayerServiceManager.connected = false;

                PlayerServiceManager.playIndex = index;

                Log.d("playlist", "playing index "+ PlayerServiceManager.playIndex);

                currentSong = getPlaylist().get(PlayerServiceManager.playIndex);

                mediaPlayer.setOnPreparedListener(this);


                try {
                    mediaPlayer.setDataSource(currentSong.getPath());
                    // Preparation continues in the background, and onPrepared starts playback when
                    // it finishes.
                    mediaPlayer.prepareAsync();
                    // A successful open resets the run of failures counted by unreadable.
                    unreadable = 0;
                    state = PlaybackState.Preparing;
                    broadcastState("playing");

                    // Before Lollipop, updateRemoteControl requests focus and registers the
                    // lock-screen controls; on later versions only focus is requested here.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        updateRemoteControl(currentSong, RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                    else{
                        requestAudioFocus();
                    }

                }
                catch(IOException ex){
                    ex.printStackTrace();
                    // On an unreadable file, playNext is called while the state may still be
                    // Preparing, in which case its guard skips and nothing further plays; once
                    // every song of the playlist has failed in a row, playback stops.
                    Toast.makeText(getApplicationContext(), "Couldn't play the song you requested.\nCorrupted file:" + currentSong.getFileName(), Toast.LENGTH_SHORT).show();
                    mediaPlayer.reset();
                    // With a three-song playlist, unreadable counts 1 and 2 while still below the
                    // size; at 3 the state becomes Stopped.
                    if(++unreadable < getPlaylist().size()) playNext(true);
                    else state = PlaybackState.Stopped;
                    ex.printStackTrace();
                }


            }
        }


        /**
         * Acts only in Paused or Playing, so a call made while a track is preparing changes
         * nothing.
         */
        public void pause(){

            if(state == PlaybackState.Paused || state == PlaybackState.Playing){
                mediaPlayer.pause();
                state = PlaybackState.Paused;
                // true makes NotificationMusic show its play image; the notification must already
                // exist, which onPrepared's showNotification ensures once a song is set.
                notification.showNotification(this, this, currentSong, true);
                if(remoteControl != null)remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                broadcastState("paused");
                // The status "paused" becomes a false message flag in sendStatusBroadcast.
                sendStatusBroadcast("paused");
                broadcastSongInfo("com.android.music.playstatechanged", PlayerService.currentSong);

            }
        }


        /**
         * Acts only in Paused or Playing; from Playing it calls start again on a running player
         * and redraws the notification with the pause image.
         */
        public void resume(){
            if(state == PlaybackState.Paused || state == PlaybackState.Playing){
                mediaPlayer.start();
                state = PlaybackState.Playing;
                notification.showNotification(this, this, currentSong, false);
                if(remoteControl != null)remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                broadcastState("unapused");

                // The status "play" becomes a true message flag in sendStatusBroadcast.
                sendStatusBroadcast("play");
                broadcastSongInfo("com.android.music.playstatechanged", PlayerService.currentSong);
            }
        }

        /**
         * Used on the pre-Lollipop path of playTrack. Registers the media-button receiver and the
         * remote control client once, then fills the client's metadata from tags read off the
         * file, with artwork taken from the embedded picture or from the no_cover drawable.
         */
        public void updateRemoteControl(Song currentSong, int playState) throws IOException {
            if(currentSong != null){
                // On the pre-Lollipop path focus is requested here; if it is refused the service
                // stops itself.
                if(!this.requestAudioFocus()){
                    this.stopSelf();
                }
                else{
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    ops.inSampleSize = 1;
                    ops.inJustDecodeBounds = true;

                    Log.w("service", "audio_focus_granted");

                    // The component and the client are each created once and kept until
                    // unregisterRemoteControl nulls them.
                    if(mediaButtonReceiver == null)
                        mediaButtonReceiver = new ComponentName(getApplicationContext(), ExternalBroadcastReceiver.class);

                    if(remoteControl == null)
                    {
                        Intent remoteControlIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        remoteControlIntent.setComponent(mediaButtonReceiver);
                        // The PendingIntent sends ACTION_MEDIA_BUTTON to
                        // ExternalBroadcastReceiver, which turns key presses into local commands.
                        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                                getApplicationContext(),
                                0,
                                remoteControlIntent, 0);

                        remoteControl = new RemoteControlCompat(mediaPendingIntent);
                        RemoteControlHelper.register(audioManager, remoteControl);
                        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                        Log.w("service", "created control compat");
                    }

                    String artist = null;
                    String title = null;
                    byte[] album_bitmap = null;
                    Bitmap bitmap = null;

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try{
                        retriever.setDataSource(currentSong.getPath());
                        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                        // If either tag is missing both are cleared, so a file with a title but no
                        // artist still gets its file name as the title below.
                        if (artist == null || title == null) {
                            artist = "";
                            title = "";
                        }

                        album_bitmap = retriever.getEmbeddedPicture();

                        if(album_bitmap != null){

                            bitmap = BitmapFactory.decodeByteArray(album_bitmap, 0, album_bitmap.length, ops);

                            if(bitmap == null)
                                bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.no_cover, ops);
                        }
                        else{
                            bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.no_cover, ops);
                        }
                    }
                    catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                    catch (RuntimeException e){
                        e.printStackTrace();
                    }
                    finally {
                        // release frees the retriever whether or not reading succeeded.
                        retriever.release();
                    }

                    remoteControl.setPlaybackState(playState);
                    remoteControl.setTransportControls(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

                    // The else branch fills the album field with the artist name as well.
                    if(artist == null || artist.equals("")){
                        remoteControl.edit(true)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getFileName())
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                                .apply();
                    }
                    else{
                        remoteControl.edit(true)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, artist)
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                                .apply();
                    }

                    if(bitmap != null)
                        bitmap.recycle();

                    Log.w("service", "remote control client applied");
                }
            }
        }

        /**
         * Undoes the registrations made by updateRemoteControl and nulls each one, so a later
         * updateRemoteControl call creates them again.
         */
        public void unregisterRemoteControl(){

            if(audioManager != null && remoteControl != null){
                RemoteControlHelper.unregister(audioManager, remoteControl);
                remoteControl = null;
            }

            if(audioManager != null && mediaButtonReceiver != null){
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                mediaButtonReceiver = null;
            }

            audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
            audioManager.unregisterRemoteControlClient(null);
        }

        /**
         * Sends nothing when no song is loaded; receivers get the state string and the song id.
         */
        private void broadcastState(String state){
            if (currentSong == null) return;

            Intent intent = new Intent("com.minevia.musicplayer.MUSIC_SERVICE");
            intent.putExtra("broadcast_state", state);
            intent.putExtra("song_id", currentSong.getId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Every bind returns the same LocalBinder instance.
            return binder;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            // Returning false means onRebind is not called when clients bind again later.
            return false;
        }


        /* Binder class - Announces connected component that the Service is connected. Provides methods for
        connected component to communicate with service.
        */
        public class LocalBinder extends Binder {

            public PlayerService getService(){
            	/* Return a reference to the Service connected */
                return PlayerService.this;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // hideNotification leaves the foreground state before focus and the player are torn
            // down.
            hideNotification();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);

            // Clearing the static song makes any later showNotification or broadcastState call
            // return without doing anything.
            currentSong = null;

            //remove the audio focus
            if(audioManager != null)
                audioManager.abandonAudioFocus(this);

            unregisterRemoteControl();

            // Released last; the static field is nulled, so a new instance starts with a fresh
            // player.
            releasePlayer();
        }

    public void sendStatusBroadcast(String status)
    {
        // The boolean message is true only for the status "play", and the same flag is sent on
        // both my-event and playlist-update.
        Intent statusIntent = new Intent("my-event");
        boolean flag = false;

        if (status.equals("play"))
            flag = true;
        statusIntent.putExtra("message", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        statusIntent = new Intent("playlist-update");
        statusIntent.putExtra("message",flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);

    }

    /**
     * Uses sendBroadcast, so unlike the local broadcasts it reaches other apps; song must be
     * non-null, and isPlaying may reset the player if it is in an invalid state.
     */
    private void broadcastSongInfo(String action, Song song) {
        Intent intent = new Intent(action);
        intent.putExtra("id", Long.valueOf(song.getId()));
        intent.putExtra("artist", song.getArtist());
        intent.putExtra("track", song.getTitle());
        intent.putExtra("playing", isPlaying());
        intent.putExtra("ListSize", getPlaylist().size());
        intent.putExtra("duration", song.getDuration());
        intent.putExtra("position", mediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    public void sendExitBroadcast(String status) {
        Intent statusIntent = new Intent("my-exit");
        // Sends a local my-exit broadcast with no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Registered as the media-button component in updateRemoteControl; it never touches the
     * service directly but forwards commands as local broadcasts for commandReceiver.
     */
    public static class ExternalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            String intentAction = intent.getAction();
            String command;

            // Audio becoming noisy, such as when headphones are unplugged, maps to the PAUSE
            // command.
            if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                command = "com.minevia.musicplayer.action.PAUSE";
                Intent playServiceIntent = new Intent("com.minevia.musicplayer.MUSIC_SERVICE");
                playServiceIntent.putExtra("com.minevia.musicplayer.MUSIC_SERVICE", command);
                localBroadcastManager.sendBroadcast(playServiceIntent);
            } else if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                //event can be for instance Bluetooth or head phones.
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    // Only the key-down half of a press is handled, so one full press yields one
                    // command.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                command = "com.minevia.musicplayer.action.PLAY";
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                command = "com.minevia.musicplayer.action.PAUSE";
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                command = "com.minevia.musicplayer.action.SKIP";
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                command = "com.minevia.musicplayer.action.REWIND";
                                break;
                            // Both play/pause and the headset hook button toggle playback.
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                command = "com.minevia.musicplayer.TOGGLE_PLAYBACK";
                                break;
                            default:
                                // Any other key leaves command null, and nothing is sent.
                                command = null;
                        }
                        if (command != null) {
                            Intent playServiceIntent = new Intent("com.minevia.musicplayer.MUSIC_SERVICE");
                            playServiceIntent.putExtra("com.minevia.musicplayer.MUSIC_SERVICE", command);
                            localBroadcastManager.sendBroadcast(playServiceIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetched from PlayerServiceManager on every call; the guards in the transport methods treat a
     * null playlist and an empty one the same way.
     */
    private ArrayList<Song> getPlaylist() {
        return PlayerServiceManager.getInstance(this).getPlaylist();
    }

    enum PlaybackState {
        /**
         * Set only by playTrack, after every song of the playlist has failed to open in a row.
         */
        Stopped,
        Preparing,
        Playing,
        Paused
    }

}
