package com.minevia.musicplayer.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.minevia.musicplayer.activities.MainMusicActivity;
import com.minevia.musicplayer.services.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, done for the app inside Robolectric: the MediaStore holds the audio files of
 * one folder, the decoder knows their lengths (and refuses files that are no WAV), the user grants
 * the storage permission, and the system creates PlayerService and hands its binder to bindService.
 */
public class Device {

    public final PlayerService service;

    public Device(File folder) {
        Application application = RuntimeEnvironment.getApplication();
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mediaStore.scan(folder);
        for (File file : mediaStore.getFiles()) {
            DataSource source = DataSource.toDataSource(file.getAbsolutePath());
            long duration = MediaStoreProvider.wavDuration(file);
            if (duration >= 0) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            } else {
                ShadowMediaPlayer.addException(source, new IOException("Unsupported format: " + file));
            }
        }
        // The permissions are granted at once with no prompt, unlike a device, where the user
        // answers a dialog.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(PlayerService.class, new Intent(application, PlayerService.class)).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(null));
        // As on a device, unbinding tells the connection nothing.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Starts the app as the launcher icon does, and lets the main looper run. */
    public MainMusicActivity start() {
        ActivityController<MainMusicActivity> controller = Robolectric.buildActivity(MainMusicActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }
}
