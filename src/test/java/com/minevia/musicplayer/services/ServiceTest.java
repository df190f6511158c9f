/*
 * These Robolectric tests drive PlayerService the way a device would. They press the player tab's
 * play button, end songs by advancing the main looper's clock, send the notification's action
 * intents, broadcast media buttons and the noisy intent, change the telephony call state and call
 * the audio-focus listener. Each test starts from playing(), which gives a fresh app on three
 * songs. It then checks the outcome through the static fields PlayerService.currentSong,
 * mediaPlayer, repeat and shuffle and PlayerServiceManager.playlist and playIndex. The service and
 * the test share these statics, so a flag a test sets stays in force for every later call in that
 * test.
 */
package com.minevia.musicplayer.services;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.minevia.musicplayer.App;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.notifications.NotificationMusic;
import com.minevia.musicplayer.util.PlayerServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.minevia.musicplayer.App.idle;
import static com.minevia.musicplayer.host.Launcher.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Each test gets a new empty directory, which is removed afterwards and holds the songs
     * App.threeSongs is given.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    /** The app on Alpha (2 s), Beta (4 s) and Gamma (3 s), with Alpha playing. */
    private App playing() throws Exception {
        // The songs are listed in playlist order, so indexes 0, 1 and 2 are Alpha, Beta and Gamma
        // throughout these tests.
        App app = new App(App.threeSongs(tmp.newFolder("music")));
        tab(app.activity, PlayerFragment.class).findViewById(R.id.btnPlay).performClick();
        idle();
        // Checking here means a test that fails on setup fails in playing(), not at some later
        // assert.
        assertTrue(app.device.service.isPlaying());
        return app;
    }

    private static String current() {
        return PlayerService.currentSong.getTitle();
    }

    private static void finishSong() {
        // This moves the clock just past the end of the current song so that its completion fires.
        // For Alpha that is 2000 + 100 = 2100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PlayerService.currentSong.getDuration() + 100));
        idle();
    }

    @Test
    public void aCompletedSongIsFollowedByTheNextTheSameWithRepeatOrAnotherWithShuffle() throws Exception {
        App app = playing();
        // Alpha, at index 0, completes, and the service moves on to index 1, Beta.
        finishSong();
        assertEquals("Beta", current());
        assertTrue(app.device.service.isPlaying());
        // With repeat on, Beta's completion starts Beta again rather than Gamma.
        PlayerService.repeat = true;
        finishSong();
        assertEquals("Beta", current());
        PlayerService.repeat = false;
        // Shuffle picks a song other than the one that just ended.
        PlayerService.shuffle = true;
        finishSong();
        assertNotEquals("Beta", current());

        PlayerService.shuffle = false;
        String beta = PlayerServiceManager.playlist.get(1).getPath();
        // The shadow player throws this IOException when Beta's path is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(beta), new IOException("corrupted"));
        app.device.service.playTrack(1);
        idle();
        // The failed song is reported in a toast that names the file, and the next song, Gamma,
        // plays in its place.
        assertEquals("Couldn't play the song you requested.\nCorrupted file:Beta", ShadowToast.getTextOfLatestToast());
        assertEquals("Gamma", current());
        assertTrue(app.device.service.isPlaying());

        // With every path failing, playTrack returns with nothing playing.
        for (Song song : PlayerServiceManager.playlist) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("corrupted"));
        }
        app.device.service.playTrack(0);
        assertFalse(app.device.service.isPlaying());
    }

    @Test
    public void theNotificationShowsTheSongAndItsActionsCommandThePlayer() throws Exception {
        App app = playing();
        PlayerService service = app.device.service;
        // The shadow keeps the notification last passed to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));

        // Action 1 toggles between pause and play, action 2 goes to the next song and action 0 to
        // the previous one.
        notification.actions[1].actionIntent.send();
        idle();
        assertFalse(service.isPlaying());
        notification.actions[1].actionIntent.send();
        idle();
        assertTrue(service.isPlaying());
        notification.actions[2].actionIntent.send();
        idle();
        assertEquals("Beta", current());
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals("Alpha", current());

        TextView elapsed = (TextView) tab(app.activity, PlayerFragment.class).findViewById(R.id.songCurrentDurationLabel);
        // The exit button's receiver finishes the activity.
        application.sendBroadcast(new Intent(application, NotificationMusic.NotificationExitButtonHandler.class));
        idle();
        assertTrue(app.activity.isFinishing());
        CharSequence shown = elapsed.getText();
        // After 1.5 s with no change, the elapsed-time label has stopped being updated once the
        // app exits.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(shown, elapsed.getText());
    }

    private void press(int keyCode, int action) {
        // KeyEvent takes the action first and the key code second. Setting the package makes the
        // broadcast go to this app's receivers.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        application.sendBroadcast(intent.setPackage(application.getPackageName()));
        idle();
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadphonesCommandThePlayer() throws Exception {
        App app = playing();
        PlayerService service = app.device.service;
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
        assertFalse(service.isPlaying());
        // Only ACTION_DOWN acts, so an ACTION_UP for play leaves the player paused.
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP);
        assertFalse(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertTrue(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertFalse(service.isPlaying());
        // The headset hook toggles the player like KEYCODE_MEDIA_PLAY_PAUSE does.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertTrue(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        assertEquals("Beta", current());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
        assertEquals("Alpha", current());

        // This broadcast comes when the audio output is about to become loud, as on unplugging
        // headphones, and it pauses the player.
        application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(application.getPackageName()));
        idle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void aRingingCallPausesPlaybackAndItsEndResumesWhatWasPlaying() throws Exception {
        App app = playing();
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Application.TELEPHONY_SERVICE);
        // A ringing call pauses the player, and returning to the idle state resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(app.device.service.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(app.device.service.isPlaying());

        // The user pauses before the call, so the end of the call must leave the player paused. It
        // resumes only what the call itself paused.
        app.device.service.pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(app.device.service.isPlaying());
    }

    @Test
    public void theLockScreenControlsGetTheSongAndAudioFocusChangesReachThePlayer() throws Exception {
        App app = playing();
        PlayerService service = app.device.service;
        ShadowAudioManager audio = shadowOf((AudioManager) application.getSystemService(Application.AUDIO_SERVICE));
        // The service registers itself as the audio-focus listener.
        assertEquals(service, audio.getLastAudioFocusRequest().listener);
        service.updateRemoteControl(PlayerService.currentSong, RemoteControlClient.PLAYSTATE_PLAYING);
        // RemoteControlClient has no getters for its state, so the test reads these fields by
        // reflection.
        RemoteControlClient client = ReflectionHelpers.getField(service.remoteControl, "client");
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
        // The lock screen offers exactly four buttons: previous, play, pause and next.
        assertEquals(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT,
                (int) ReflectionHelpers.getField(client, "mTransportControlFlags"));
        MediaMetadata metadata = ReflectionHelpers.getField(client, "mMediaMetadata");
        assertEquals("Alpha", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));

        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1, and regaining focus restores it to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(PlayerService.mediaPlayer).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(PlayerService.mediaPlayer).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        // Resuming first means the permanent loss below is checked on a playing player.
        service.resume();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());

        service.unregisterRemoteControl();
        assertNull(service.remoteControl);
    }

    @Test
    public void indexesWrapShuffleAvoidsTheCurrentSongAndNothingActsWhilePreparing() throws Exception {
        App app = playing();
        PlayerService service = app.device.service;
        // Previous from index 0 wraps to the last index, 2. Next from 2 wraps back to 0.
        service.playPrevious(false);
        idle();
        assertEquals(2, PlayerServiceManager.playIndex);
        service.playNext(false);
        idle();
        assertEquals(0, PlayerServiceManager.playIndex);
        PlayerService.shuffle = true;
        // Over 20 shuffled steps the index never repeats the one before it.
        for (int i = 0; i < 20; i++) {
            int before = PlayerServiceManager.playIndex;
            service.playNext(false);
            idle();
            assertNotEquals(before, PlayerServiceManager.playIndex);
        }

        // Index 3 is past the end of the three-song list, and the player lands on index 0.
        service.playTrack(3);
        assertEquals(0, PlayerServiceManager.playIndex);
        // Without idle() the song is still preparing, so next, previous and pause leave index 0
        // unchanged. After idle() it plays.
        service.playNext(false);
        service.playPrevious(false);
        service.pause();
        assertEquals(0, PlayerServiceManager.playIndex);
        idle();
        assertTrue(service.isPlaying());
        // A negative index also ends on Alpha rather than wrapping to Gamma.
        service.playTrack(-1);
        assertEquals("Alpha", current());

        // Shuffle is still on from above. With one song there is no other song to pick, so next
        // stays on index 0.
        PlayerServiceManager.playlist = new ArrayList<>(PlayerServiceManager.playlist.subList(0, 1));
        idle();
        service.playNext(false);
        assertEquals(0, PlayerServiceManager.playIndex);
    }

    @Test
    public void aStoppedServiceBindsAgainAndADestroyedOneDropsItsNotificationAndCommands() throws Exception {
        App app = playing();
        PlayerService service = app.device.service;
        PlayerServiceManager manager = PlayerServiceManager.getInstance(application);
        // After stopping, binding again returns the same service instance that Device registered
        // for bindService.
        manager.stopPlayerService();
        manager.bindPlayerService();
        idle();
        assertSame(service, manager.getPlayerService());

        // Pausing rebuilds the notification but keeps the same media session in it.
        Object session = shadowOf(service).getLastForegroundNotification().extras.get(Notification.EXTRA_MEDIA_SESSION);
        service.pause();
        assertEquals(session, shadowOf(service).getLastForegroundNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
        service.onDestroy();
        // After onDestroy the service is out of the foreground, and a later play button press
        // finds mediaPlayer null and does nothing.
        assertTrue(shadowOf(service).isForegroundStopped());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void playPauseAndResumeAreToldToOtherApps() throws Exception {
        App app = playing();
        app.device.service.pause();
        List<Intent> told = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("com.android.music.playstatechanged".equals(intent.getAction())) told.add(intent);
        }
        // Preparing the first song at the start tells twice; then the play button, then the pause.
        assertEquals(4, told.size());
        // Index 3 is the broadcast sent by pause(), and index 2 is the one sent by the play button
        // before it.
        Intent paused = told.get(3);
        assertEquals(PlayerService.currentSong.getId(), paused.getLongExtra("id", -1));
        assertEquals("", paused.getStringExtra("artist"));
        assertEquals("Alpha", paused.getStringExtra("track"));
        assertFalse(paused.getBooleanExtra("playing", true));
        assertTrue(told.get(2).getBooleanExtra("playing", false));
        // ListSize is the playlist length of 3, and duration is Alpha's 2 s in milliseconds.
        assertEquals(3, paused.getIntExtra("ListSize", 0));
        assertEquals(2000, paused.getIntExtra("duration", 0));
        // The reported position is the shadow player's position at the moment of the pause.
        assertEquals(PlayerService.mediaPlayer.getCurrentPosition(), paused.getIntExtra("position", -1));
    }
}
