package com.minevia.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.minevia.musicplayer.activities.MainMusicActivity;
import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.host.Device;
import com.minevia.musicplayer.services.PlayerService;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started on a folder of audio files as the launcher starts it, in a fresh process: the
 * static player state that one test leaves is cleared first.
 */
public class App {

    public final Device device;
    public final MainMusicActivity activity;

    public App(File folder) {
        // Cleared before Device starts the app, so nothing from an earlier test carries into it.
        clearStaticState();
        device = new Device(folder);
        activity = device.start();
    }

    /**
     * Starts the activity that the app asked for with startActivityForResult, lets run, and hands
     * its result back to the app.
     */
    public <T extends Activity> T openForResult(Class<T> activityClass, Consumer<T> run) {
        // Precondition: the app has just called startActivityForResult. The request is taken off
        // the queue, and with none pending this throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        T opened = Robolectric.buildActivity(activityClass, request).setup().get();
        run.accept(opened);
        // receiveResult matches the request intent and delivers the code and data to the one that
        // asked.
        shadowOf(activity).receiveResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        idle();
        return opened;
    }

    /** Lets the main looper run what is due, and waits for what a background thread hands it. */
    public static void idle() {
        // About 200 ms in all: 20 rounds of idling, each followed by a 10 ms sleep, give
        // background work time to post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Alpha (2 s) and Beta (4 s) in music/Rock, Gamma (3 s) in music/Jazz. */
    public static File threeSongs(File music) throws IOException {
        wav(new File(music, "Rock"), "Alpha.wav", 2000);
        wav(new File(music, "Rock"), "Beta.wav", 4000);
        wav(new File(music, "Jazz"), "Gamma.wav", 3000);
        return music;
    }

    /** Writes a silent mono 8 kHz 8-bit WAV file of the given length into folder. */
    public static File wav(File folder, String name, int millis) throws IOException {
        folder.mkdirs();
        // 8000 one-byte samples per second is 8 bytes per millisecond; 2000 ms gives 16000 bytes.
        int size = millis * 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header. RIFF size is 36 + data size; the fmt chunk is 16 bytes: PCM (1), 1
        // channel, 8000 Hz, 8000 bytes/s, block align 1, 8 bits.
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(size);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[size]);
        }
        return file;
    }

    /** What a new process starts with. */
    public static void clearStaticState() {
        // Private singletons are reset by reflection. Dropping LocalBroadcastManager's instance
        // also drops receivers that an earlier test's fragments registered.
        try {
            set(PlayerServiceManager.class, "instance", null);
            set(PlayerServiceManager.class, "context", null);
            set(PlayerServiceManager.class, "serviceIntent", null);
            PlayerServiceManager.playerService = null;
            PlayerServiceManager.currentTitle = "null";
            PlayerServiceManager.playIndex = 0;
            PlayerServiceManager.connected = true;
            PlayerServiceManager.shuffleEnabled = false;
            PlayerServiceManager.playing = false;
            PlayerServiceManager.currentAlbumId = -1;
            PlayerServiceManager.playlist = new ArrayList<>();
            set(MusicLibrary.class, "instance", null);
            set(LocalBroadcastManager.class, "mInstance", null);
            PlayerService.mediaPlayer = null;
            PlayerService.shuffle = false;
            PlayerService.repeat = false;
            PlayerService.currentSong = null;
            set(PlayerFragment.class, "stopped", false);
            set(com.minevia.musicplayer.adapter.PlaylistAdapter.class, "query", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on owner itself; set(null, ...) needs a
        // static field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
