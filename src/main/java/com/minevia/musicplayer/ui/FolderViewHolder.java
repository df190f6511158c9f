/*
 * Finds a folder item's title, path and song-count text views once and attaches itself to the view
 * as its tag.
 */
package com.minevia.musicplayer.ui;

import android.view.View;
import android.widget.TextView;

import com.minevia.musicplayer.R;

public class FolderViewHolder {

    public TextView folderTitle;
    public TextView folderPath;
    public TextView numOfSongs;
    /**
     * The constructor does not set this, so it starts at 0.
     */
    public int position;

    public FolderViewHolder(View convertView){
        folderTitle = (TextView) convertView.findViewById(R.id.folderTitle);
        folderPath = (TextView) convertView.findViewById(R.id.folder_path);
        numOfSongs = (TextView) convertView.findViewById(R.id.num_of_songs);

        convertView.setTag(this);
    }
}
