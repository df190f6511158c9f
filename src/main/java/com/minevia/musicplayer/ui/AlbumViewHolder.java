/*
 * Looks up an album item's name and art views once and keeps them with the item's list position.
 */
package com.minevia.musicplayer.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevia.musicplayer.R;

public class AlbumViewHolder {

    public int position;

    public TextView albumName;

    public ImageView albumArt;

    public AlbumViewHolder(View convertView, int position){
        albumName = (TextView) convertView.findViewById(R.id.albumName);
        albumArt = (ImageView) convertView.findViewById(R.id.albumArt);
        this.position = position;

        // Code holding the view can get this holder back with getTag instead of searching again.
        convertView.setTag(this);
    }
}
