/*
 * Main screen: a four-page ViewPager (player, playlist, folders, albums) kept in step with a
 * TabLayout. Once storage access is granted, it loads the music library, restores the last saved
 * player state into PlayerServiceManager's static fields, and then broadcasts "playlist-changed".
 * The player service is bound on every create, whether or not the library loaded. A listener
 * pauses playback while a call rings and resumes it once the line is idle. Destroying the activity
 * stops the service and ends the process, and a local "my-exit" broadcast leads there through
 * finish().
 */
package com.minevia.musicplayer.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.SavedPlayerState;
import com.minevia.musicplayer.fragments.AlbumsFragment;
import com.minevia.musicplayer.fragments.FolderFragment;
import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.fragments.PlaylistFragment;
import com.minevia.musicplayer.util.FolderPlayerDao;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import java.util.List;

import io.fabric.sdk.android.Fabric;

public class MainMusicActivity extends AppCompatActivity {

    private ViewPager pager;
    private FolderPlayerDao stateStore;
    private MusicLibrary library;
    /**
     * One instance is kept so that the tab listener can reset its filter and the pager adapter can
     * return this same object for page 1.
     */
    private PlaylistFragment playlistFragment = new PlaylistFragment();
    private Context context;
    private Toolbar toolbar;
    private TabLayout tabs;
    private PlayerServiceManager playback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main_layout);

        playback = PlayerServiceManager.getInstance(this);
        context = getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        pager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(pager);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.playing_now)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.playlist)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.folders)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.albums)));
        // With four pages, a limit of 4 keeps every page alive once created instead of rebuilding
        // them while swiping.
        pager.setOffscreenPageLimit(4);
        // This keeps the tabs in step with swipes; the tab listener below does the reverse and
        // moves the pager when a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                // Page 1 is the playlist page, so selecting its tab clears any filter left on it.
                if (tab.getPosition() == 1) {
                    playlistFragment.resetFilter();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //Phone Call Listener
        PhoneCallListener phoneListener = new PhoneCallListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


        // From Android M on, storage access is a runtime permission; on older releases it was
        // granted at install, so loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadLibrary();
                notifyPlaylistChanged();
            } else {
                // Request code 128 is what onRequestPermissionsResult matches to resume loading.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        128);
            }
        } else {
            loadLibrary();
            notifyPlaylistChanged();
        }
        playback.bindPlayerService();

        LocalBroadcastManager.getInstance(context).registerReceiver(exitReceiver,
                new IntentFilter("my-exit"));
    }

    /**
     * Loads all songs, then restores the saved state, which looks songs up in the library, so the
     * load must come first. If restoring left the playlist empty, for example when nothing was
     * saved, the whole library becomes the playlist. Pruning empty folders runs off the main
     * thread, and only when it ends are the folder and album views told to refresh.
     */
    private void loadLibrary() {
        library = MusicLibrary.getInstance();
        library.loadSongs(this);
        loadSavedState();
        if (PlayerServiceManager.playlist.isEmpty()) {
            PlayerServiceManager.playlist = library.getSongs();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                library.removeEmptyFolders();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-folder-songs"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-albums"));
            }
        }.execute();
    }


    /**
     * Reads only the first saved row. An album id of -1 restores a folder or shuffle playlist; any
     * other id restores that album's songs and index. Any exception is logged, and static fields
     * already set before the failure keep their values.
     */
    private void loadSavedState() {
        try {
            stateStore = new FolderPlayerDao(getApplicationContext());
            stateStore.open();
            List<SavedPlayerState> states = stateStore.getAll();
            if (states != null && !states.isEmpty()) {
                SavedPlayerState state = states.get(0);
                long albumId = state.getAlbumId();
                int index = state.getIndex();
                String path = state.getPath();
                String isPlaying = state.getPlaying();
                // an album id of -1 means the saved playlist was not an album
                if (albumId == -1) {
                    PlayerServiceManager.playIndex = index;
                    // Skips restoring when the path is empty or is the literal text "null",
                    // leaving the playlist as it was.
                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                            PlayerServiceManager.currentTitle = path;
                            PlayerServiceManager.playing = Boolean.parseBoolean(isPlaying);
                        // The shuffle flag is stored as text; "true" in any case means shuffle
                        // over the whole library, and anything else restores just the saved
                        // folder.
                        if (!Boolean.valueOf(state.getShuffle())) {
                            PlayerServiceManager.playlist = library.getSongsInFolder(path);
                            playback.setPlaylist(PlayerServiceManager.playlist);
                        } else {
                            PlayerServiceManager.playlist = library.getSongs();
                            playback.setPlaylist(PlayerServiceManager.playlist);
                            PlayerServiceManager.shuffleEnabled = true;
                        }
                    }

                } else {
                    // This branch restores the playlist, album id and index, but not the saved
                    // title or playing flag.
                    PlayerServiceManager.playlist = library.getAlbumSongs(albumId);
                    PlayerServiceManager.currentAlbumId = albumId;
                    PlayerServiceManager.playIndex = index;
                    playback.setPlaylist(PlayerServiceManager.playlist);
                }
            }
        } catch (Exception e) {
            Log.e("MusicPlayerActivity", "No xml file exist\n" + e.toString());
        }
        stateStore.close();
    }

    private void setupPager(ViewPager pager) {
        // A count of 4 matches the four cases handled in getItem.
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), 4));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so back does not reach onDestroy,
        // which would stop the service and exit.
        moveTaskToBack(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // This checks the current permission state rather than grantResults, so it loads whenever
        // access is held by the time the result arrives.
        if (requestCode == 128 && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadLibrary();
            notifyPlaylistChanged();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A refusal asks again straight away, so the library loads only once access is
            // granted; after "never ask again" it is not asked for any more.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    128);
        }
    }


    public void notifyPlaylistChanged() {
        Intent playerIntent = new Intent("playlist-changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(playerIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is stopped before System.exit(0) ends the whole process.
        playback.stopPlayerService();
        System.exit(0);
    }

    class TabsPagerAdapter extends FragmentPagerAdapter {

        private int tabCount;

        public TabsPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0–3 would return null; getCount keeps the pager within that range.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new PlayerFragment();
                    break;
                case 1:
                    fragment = playlistFragment;
                    break;
                case 2:
                    fragment = new FolderFragment();
                    break;

                case 3:
                    fragment = new AlbumsFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finish() leads to onDestroy, which stops playback and exits the process.
            finish();
        }
    };



    /**
     * Pauses playback when a call starts ringing and resumes it when the phone returns to idle,
     * but only if this listener did the pausing.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * For example, if the user had already paused before the call, this stays false and idle
         * does not restart playback.
         */
        private boolean resumeAfterCall = false;

        String tag = "PhoneCallListener";

        @Override public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Log.i(tag, "RINGING, number: " + incomingNumber);
                if (playback!=null && playback.getPlayerService().isPlaying()) {
                    playback.getPlayerService().pause();
                    resumeAfterCall = true;
                }

            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Log.i(tag, "OFFHOOK");
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {

                Log.i(tag, "IDLE");
                if (resumeAfterCall) {

                    Log.i(tag, "restart app");

                    // The flag is cleared before resuming so that later idle events do not resume
                    // playback again.
                    resumeAfterCall = false;
                    playback.playerService.resume();
                }

            }

        }

    };

}
