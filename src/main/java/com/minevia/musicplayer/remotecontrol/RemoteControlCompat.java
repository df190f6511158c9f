/*
 * Wraps one RemoteControlClient built on the media-button PendingIntent and forwards playback
 * state, transport flags and metadata editing to it.
 */
package com.minevia.musicplayer.remotecontrol;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Lock-screen controls below Lollipop: a thin wrapper over RemoteControlClient.
 */
public class RemoteControlCompat {

    /**
     * Package-private, so RemoteControlHelper can register this same client with the AudioManager.
     */
    final RemoteControlClient client;

    public RemoteControlCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControls(int flags) {
        client.setTransportControlFlags(flags);
    }

    public RemoteControlClient.MetadataEditor edit(boolean startEmpty) {
        return client.editMetadata(startEmpty);
    }
}
