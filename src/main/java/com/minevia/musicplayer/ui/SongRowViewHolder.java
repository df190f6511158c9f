/*
 * Caches a song row's four text views (album title, number, album artist and duration) and stores
 * itself as that row's tag.
 */
package com.minevia.musicplayer.ui;

import android.view.View;
import android.widget.TextView;

import com.minevia.musicplayer.R;

public class SongRowViewHolder {
    public TextView albumTitle;
    public TextView number;
    public TextView albumArtist;
    public TextView duration;

    /**
     * Unlike the album and song item holders, it keeps no position and takes only the row view.
     */
    public SongRowViewHolder(View songRowView) {
        albumTitle = (TextView) songRowView.findViewById(R.id.song_album_title);
        number = (TextView) songRowView.findViewById(R.id.song_number);
        albumArtist = (TextView) songRowView.findViewById(R.id.song_album_artist);
        duration = (TextView) songRowView.findViewById(R.id.song_duration_album);

        songRowView.setTag(this);
    }
}
