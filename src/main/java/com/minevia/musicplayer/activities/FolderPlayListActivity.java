/*
 * Lists the songs of one folder whose path arrives in the "path" extra, under a toolbar with a
 * white back arrow that behaves like the back button. Tapping a song makes that folder's list the
 * shared static playlist in PlayerServiceManager. It also stores the tapped position in the
 * launching intent as "index" and returns that intent with RESULT_OK. The list object shown by the
 * adapter is the same one put into the playlist, so positions in the list and in the playlist
 * match.
 */
package com.minevia.musicplayer.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.adapter.PlaylistAdapter;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import java.util.ArrayList;

public class FolderPlayListActivity extends AppCompatActivity {

    /**
     * Stays empty when the intent carries no extras at all.
     */
    private String folderPath = "";
    private ArrayList<Song> songs = new ArrayList<Song>();
    private ListView songList;
    private PlaylistAdapter songAdapter;
    private Context context;
    private MusicLibrary library;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_folder);
        Bundle extras = getIntent().getExtras();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songList = (ListView) findViewById(R.id.list_songs);
        context = getApplicationContext();
        library = MusicLibrary.getInstance();

        setSupportActionBar(toolbar);
        if (extras != null) {
            // getStringExtra returns null if extras exist but have no "path", which is why the
            // title is set only for a non-null path below.
            folderPath = getIntent().getStringExtra("path");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setTitle(library.getFileName(folderPath));
            if (folderPath != null) setTitle(library.getFileName(folderPath));

            // SRC_ATOP paints white over the arrow's opaque pixels only, so the arrow keeps its
            // shape and takes the colour.
            final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        // Replaces the initial empty list; the adapter and the click handler below both use this
        // returned list.
        songs = library.getSongsInFolder(folderPath);

        songAdapter = new PlaylistAdapter(getApplicationContext(), R.layout.playlist_item, this.songs);
        songList.setAdapter(songAdapter);
        // Single-choice mode lets the list mark the tapped row as checked.
        songList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the static field is set here; the player service itself is not called from
                // this screen.
                PlayerServiceManager.playlist = songs;

                // The position is the zero-based row index, which matches the song's index in the
                // playlist set on the line above.
                getIntent().putExtra("index",position);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow in the toolbar sends this id, and it is routed to the same back
            // handling as the hardware key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
