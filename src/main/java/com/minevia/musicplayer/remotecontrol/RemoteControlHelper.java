package com.minevia.musicplayer.remotecontrol;

import android.media.AudioManager;

/**
 * Registers a RemoteControlCompat with the AudioManager, and takes it away again.
 */
public class RemoteControlHelper {

    /**
     * Pair each register with an unregister of the same wrapper, since both pass its one client.
     */
    public static void register(AudioManager audioManager, RemoteControlCompat remoteControl) {
        audioManager.registerRemoteControlClient(remoteControl.client);
    }

    public static void unregister(AudioManager audioManager, RemoteControlCompat remoteControl) {
        audioManager.unregisterRemoteControlClient(remoteControl.client);
    }
}
