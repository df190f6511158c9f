/*
 * Holds the title, artist, cover art and duration views of one song item together with its list
 * position, found once per view.
 */
package com.minevia.musicplayer.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevia.musicplayer.R;

public class SongItemViewHolder {

    public int position;
    public TextView songTitle;
    public TextView artist;
    public ImageView coverArt;
    public TextView duration;

    public SongItemViewHolder(View convertView, int position){
        songTitle = (TextView)convertView.findViewById(R.id.songTitle);
        artist = (TextView) convertView.findViewById(R.id.songItemArtist);
        coverArt = (ImageView) convertView.findViewById(R.id.coverArt);
        this.position = position;
        duration = (TextView) convertView.findViewById(R.id.songDuration);

        // Tagging the view lets code holding the view get this holder back with getTag instead of
        // repeating the four lookups.
        convertView.setTag(this);
    }

}
