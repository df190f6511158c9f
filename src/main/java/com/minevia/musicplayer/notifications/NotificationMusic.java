/*
 * Builds and posts the foreground playback notification for a Service, and supplies the broadcast
 * receivers that its buttons fire. showNotification creates broadcast PendingIntents for
 * play/pause, skip, previous and exit, each aimed at one of the nested receivers, plus an activity
 * PendingIntent for the notification body. It then posts the result through startForeground under
 * id 1. Before Lollipop it uses a custom RemoteViews layout; from Lollipop on it uses MediaStyle
 * tied to a MediaSession held in a field. hideNotification relies on the service and
 * NotificationManager kept by an earlier showNotification call, and each receiver looks up the
 * PlayerService through PlayerServiceManager and calls one playback method on it.
 */
package com.minevia.musicplayer.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.activities.MainMusicActivity;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.util.MediaUtils;
import com.minevia.musicplayer.util.PlayerServiceManager;
import com.minevia.musicplayer.services.PlayerService;

import java.io.IOException;

public class NotificationMusic {

    /**
     * Kept from the first showNotification call only; later calls do not replace it.
     */
    Context context = null;
    /**
     * Set on the first showNotification call; hideNotification uses it to leave the foreground
     * state, so at least one show must come before a hide.
     */
    Service service = null;
    Notification.Builder builder = null;
    RemoteViews remoteViews = null;
    /**
     * Fetched again on every showNotification call; hideNotification uses it to cancel id 1, so it
     * stays null until a notification has been shown.
     */
    NotificationManager notificationManager = null;

    /**
     * Rebuilds the whole notification on every call, which is why PlayerService calls it again on
     * each pause and resume to swap the button image. The text comes from song, but on Lollipop
     * and later the large icon comes from PlayerService.currentSong instead.
     */
    public void showNotification(Context _context, Service _service, Song song, boolean playing){

        if(context == null)
            context = _context;

        if(service == null)
            service = _service;

        Intent button_intent = new Intent(_context,MainMusicActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainMusicActivity back to the
        // front instead of stacking a new instance on top of it.
        button_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT keeps an already existing PendingIntent for the same intent but
        // replaces its extras with the new ones.
        PendingIntent button_pending_event = PendingIntent.getActivity(_context, 0, button_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews = new RemoteViews(_context.getPackageName(),
                R.layout.notification_app);

        // When playing is true the play image is chosen, otherwise the pause image;
        // PlayerService.pause passes true and resume passes false, so after a pause the button
        // shows play.
        int resId = R.drawable.img_play_btn;

        if(playing){
            resId = R.drawable.img_play_btn;
        }
        else{
            resId = R.drawable.img_pause_btn;
        }
        remoteViews.setImageViewResource(R.id.notification_button_play, resId);

        // An empty title falls back to the file name; otherwise the line reads, for example,
        // "Artist - Title".
        if(!song.getTitle().equals(""))
            remoteViews.setTextViewText(R.id.songTitle, song.getArtist() + " - "+ song.getTitle());
        else
            remoteViews.setTextViewText(R.id.songTitle, song.getFileName());

        //Intent play/pause
        Intent button_play = new Intent(_context, NotificationPlayPauseButtonHandler.class);
        button_play.putExtra("action","togglePause");
        // All four broadcasts use request code 0, but each targets a different receiver class, so
        // the system keeps them as separate PendingIntents and none overwrites another.
        PendingIntent button_pending_event_play = PendingIntent.getBroadcast(_context, 0, button_play, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_button_play, button_pending_event_play);

        //Intent skip
        Intent button_skip = new Intent(_context, NotificationSkipButtonHandler.class);
        button_skip.putExtra("action","skip");
        PendingIntent button_pending_event_skip = PendingIntent.getBroadcast(_context, 0, button_skip, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_button_skip, button_pending_event_skip);

        //Intent prev
        Intent button_prev = new Intent(_context, NotificationPrevButtonHandler.class);
        button_prev.putExtra("action","prev");
        // This intent is used as the first MediaStyle action on the Lollipop path below.
        PendingIntent button_pending_event_prev = PendingIntent.getBroadcast(_context, 0, button_prev, 0);

        //Intent exit
        Intent button_exit = new Intent(_context, NotificationExitButtonHandler.class);
        button_exit.putExtra("action","exit");
        PendingIntent button_pending_event_exit = PendingIntent.getBroadcast(_context, 0, button_exit, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_button_exit, button_pending_event_exit);

        notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // There is no MediaStyle before Lollipop, so the custom layout serves as both the
        // collapsed and the expanded view.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){

            builder = new Notification.Builder(_context);

            if(!song.getTitle().equals(""))
                builder.setContentIntent(button_pending_event).setSmallIcon(R.drawable.logo).setOngoing(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(song.getTitle())
                        .setContentText(song.getArtist())
                        .setContent(remoteViews);
            else
                builder.setContentIntent(button_pending_event).setSmallIcon(R.drawable.logo).setOngoing(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(song.getFileName())
                        .setContentText(song.getFileName())
                        .setContent(remoteViews);

            Notification notification = builder.build();
            // Assigning bigContentView gives the expanded notification the same custom layout,
            // buttons included.
            notification.bigContentView = remoteViews;

            // Id 1 is the same id that hideNotification cancels; posting through startForeground
            // also puts the service into the foreground state.
            _service.startForeground(1, notification);
        }
        else {
            // One MediaSession is made on the first call and reused; hideNotification releases it.
            if(mediaSession == null)
                mediaSession = new MediaSession(_context, "debug tag");

            if(!song.getTitle().equals(""))
                mediaSession.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, song.getArtist())
                        .putString(MediaMetadata.METADATA_KEY_TITLE, song.getTitle())
                        .build());
            else
                mediaSession.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, song.getFileName())
                        .putString(MediaMetadata.METADATA_KEY_TITLE, song.getFileName())
                        .build());

            mediaSession.setActive(true);
            // FLAG_HANDLES_TRANSPORT_CONTROLS declares that this session accepts transport
            // commands such as play and skip.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Uri albumArtUri = MediaUtils.getAlbumArtUri(PlayerService.currentSong.getAlbumId());
            Bitmap album_bitmap = null;
            try {
                 // If the art cannot be read, the IOException is logged and album_bitmap stays
                 // null, so the notification is posted without a large icon.
                 album_bitmap = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), albumArtUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Notification notification = new Notification.Builder(_context)
                    .setContentIntent(button_pending_event)
                    .setShowWhen(false)
                    .setStyle(new Notification.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0,1,2))
                    .setColor(_context.getResources().getColor(R.color.colorPrimary))
                    .setLargeIcon(album_bitmap)
                    .setSmallIcon(R.drawable.logo)
                    .setContentText(!song.getTitle().equals("") ? song.getArtist() : song.getFileName())
                    .setContentTitle(!song.getTitle().equals("") ? song.getTitle() : song.getFileName())
                    .setPriority(Notification.PRIORITY_MAX)
                    .addAction(R.drawable.btn_previous, "prev", button_pending_event_prev)
                    .addAction(playing ? R.drawable.btn_play : R.drawable.btn_pause, "togglePause",button_pending_event_play)
                    .addAction(R.drawable.btn_next, "next", button_pending_event_skip)
                    .build();

            mediaSession.getController().getTransportControls();

            _service.startForeground(1, notification);
        }
    }

    /**
     * Leaves the foreground state, removes notification 1 and releases the session, using the
     * fields that showNotification filled in.
     */
    public void hideNotification(){

        service.stopForeground(true);
        notificationManager.cancel(1);
        if(mediaSession != null)
            mediaSession.release();

    }


    /**
     * Created lazily on the Lollipop path only, so it stays null on older versions.
     */
    private MediaSession mediaSession;

    /* For play button in main notification */
    public static class NotificationPlayButtonHandler extends BroadcastReceiver {

        public NotificationPlayButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each receiver fetches the service through the PlayerServiceManager singleton at the
            // moment of the tap and does not read the intent's extras.
            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            service.resume();
        }
    }

     /* For pause button in main notification */
    public static class NotificationPauseButtonHandler extends BroadcastReceiver {

        public NotificationPauseButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            service.pause();
        }
    }

    /* For play/pause button in main notification */
    public static class NotificationPlayPauseButtonHandler extends BroadcastReceiver {

        public NotificationPlayPauseButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            // togglePlayback resumes from Paused and pauses in every other state.
            service.togglePlayback();
        }
    }

     /* For skip button in main notification */
    public static class NotificationSkipButtonHandler extends BroadcastReceiver {
        public NotificationSkipButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            // false tells playNext not to send a skip_next state broadcast.
            service.playNext(false);
        }
    }

    /* For prev button in main notification */
    public static class NotificationPrevButtonHandler extends BroadcastReceiver {
        public NotificationPrevButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            // false tells playPrevious not to send a previous state broadcast.
            service.playPrevious(false);
        }
    }

    /* For exit button in main notification */
    public static class NotificationExitButtonHandler extends BroadcastReceiver {
        public NotificationExitButtonHandler() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerService service = PlayerServiceManager.getInstance(context).getPlayerService();
            // Exit does not stop playback here; it only forwards a my-exit local broadcast to
            // whatever registers for it.
            service.sendExitBroadcast("exit");
        }
    }
}
