/*
 * Shows one album's songs, sorted by title without regard to case, under a collapsing toolbar
 * titled with the album name, with the cover loaded by Glide. The same song list backs the list
 * adapter and is handed to the player when the floating button is pressed. That press also returns
 * RESULT_OK with the launching intent and closes the screen.
 */
package com.minevia.musicplayer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.minevia.musicplayer.R;
import com.minevia.musicplayer.adapter.AlbumSongAdapter;
import com.minevia.musicplayer.model.Album;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.util.MediaUtils;
import com.minevia.musicplayer.util.PlayerServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumDetailsActivity extends AppCompatActivity {

    private ArrayList<Song> songs = new ArrayList<Song>();
    private ListView        songList;
    private AlbumSongAdapter songAdapter;
    private Context context;
    public AlbumViews views;

    public static class AlbumViews {
        FloatingActionButton fab;
        ImageView            cover;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.album_details);
        // The launching intent must carry extras, or getExtras() is null; the album is read from
        // them under the key "album".
        Album album = (Album) this.getIntent().getExtras().get("album");
        songs = new ArrayList<>();
        context = getApplicationContext();
        // addAll copies the album's songs into this activity's own list, so the sort below
        // reorders only that copy.
        if (album!=null && !album.getSongs().isEmpty()) {
            songs.addAll(album.getSongs());
        }
        // Sorting before the adapter is built means the list shows sorted order from the start,
        // with no change notification needed.
        this.sortSongs();
        CollapsingToolbarLayout tool =(CollapsingToolbarLayout)findViewById(R.id.collapse_toolbar);
        tool.setTitle(album!=null ? album.getName() : "");


        songList = (ListView) findViewById(R.id.album_song_list);
        // The adapter holds the same list object the floating button later passes to the player,
        // so both share one order.
        songAdapter = new AlbumSongAdapter(getApplicationContext(), R.layout.album_song_item, this.songs);
        songList.setAdapter(songAdapter);
        this.views = new AlbumViews();
        this.views.cover = (ImageView)findViewById(R.id.album_cover);
        this.views.fab = (FloatingActionButton) findViewById(R.id.fab);
        this.views.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback gets the title-sorted order shown on screen, not the album's own order.
                PlayerServiceManager.getInstance(getApplicationContext()).setPlaylist(songs);

                // The launching intent is returned unchanged as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        // A missing album shows the placeholder cover, as the title line above allows null.
        Glide.with(getApplicationContext()).load(album != null ? MediaUtils.getAlbumArtUri(album.getId()) : R.drawable.no_cover).override(400, 400).centerCrop().placeholder(R.drawable.no_cover).error(R.drawable.no_cover).into(views.cover);
    }

    private void sortSongs() {
        // Collections.sort is stable, so songs whose titles differ only in case keep their
        // relative order.
        Collections.sort(songs, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Song p1 = (Song) o1;
                Song p2 = (Song) o2;
                return compareByTitle(p1, p2);
            }

            public int compareByTitle(Song p1, Song p2) {
                // Both titles are lowercased before comparing, so "alpha" sorts before "Beta" even
                // though 'B' is below 'a' in plain string order.
                return p1.getTitle().toLowerCase().compareTo(p2.getTitle().toLowerCase());
            }
        });
    }
}
