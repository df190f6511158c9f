/*
 * Drives the app as a user would, through its tabs and the activities they open, on temporary
 * music folders of silent WAV files. Each test builds an App, which clears the static player state
 * and starts MainMusicActivity on the folder. After a click, idle lets the main looper and any
 * background work finish before the assertions, and openForResult runs an opened activity, then
 * hands its result back to the main one. Icons are compared by the drawable resource they were
 * created from, and texts are read as plain strings.
 */
package com.minevia.musicplayer;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevia.musicplayer.activities.AlbumDetailsActivity;
import com.minevia.musicplayer.activities.FolderPlayListActivity;
import com.minevia.musicplayer.activities.MainMusicActivity;
import com.minevia.musicplayer.fragments.AlbumsFragment;
import com.minevia.musicplayer.fragments.FolderFragment;
import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.fragments.PlaylistFragment;
import com.minevia.musicplayer.host.Device;
import com.minevia.musicplayer.services.PlayerService;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.minevia.musicplayer.App.idle;
import static com.minevia.musicplayer.host.Launcher.rows;
import static com.minevia.musicplayer.host.Launcher.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rock holds Alpha (2 s) and Beta (4 s), and Jazz holds Gamma (3 s), so the title-sorted
     * playlist is Alpha, Beta, Gamma.
     */
    private File music() throws Exception {
        return App.threeSongs(tmp.newFolder("music"));
    }

    private static String text(View tab, int id) {
        // String.valueOf turns the CharSequence, which may be a Spanned, into plain text for
        // comparison.
        return String.valueOf(((TextView) tab.findViewById(id)).getText());
    }

    private static int image(View tab, int id) {
        // Gives the resource id the button's drawable was created from, so icon state can be
        // compared with R.drawable constants.
        return shadowOf(((ImageButton) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerTabPlaysPausesMovesSeeksAndSetsModes() throws Exception {
        App app = new App(music());
        View player = tab(app.activity, PlayerFragment.class);
        PlayerService service = app.device.service;

        // The first click starts the song prepared at launch, Alpha at index 0.
        player.findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.btn_pause, image(player, R.id.btnPlay));
        assertEquals("Alpha", text(player, R.id.songTitle));
        assertEquals("0:02", text(player, R.id.songTotalDurationLabel));
        // A second click pauses, and the icon goes back to play.
        player.findViewById(R.id.btnPlay).performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_play, image(player, R.id.btnPlay));

        // Previous from index 0 wraps to the last song, Gamma at index 2.
        player.findViewById(R.id.btnPrevious).performClick();
        idle();
        assertEquals("Gamma", PlayerService.currentSong.getTitle());
        assertEquals(2, PlayerServiceManager.playIndex);
        // Next from index 2 wraps back to index 0.
        player.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("Alpha", PlayerService.currentSong.getTitle());

        // Index 1 of the library list is Beta; giving it an artist changes the title the player
        // shows once Beta is reached.
        MusicLibrary.getInstance().getSongs().get(1).setArtist("Band");
        player.findViewById(R.id.btnNext).performClick();
        idle();
        // With an artist present the label reads artist, " - ", title, while Alpha, with no
        // artist, showed its title alone.
        assertEquals("Band - Beta", text(player, R.id.songTitle));
        assertEquals("0:04", text(player, R.id.songTotalDurationLabel));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.songProgressBar);
        // setProgress alone does not trigger onStopTrackingTouch, so the listener is called
        // directly; 50 of Beta's 4000 ms seeks to 2000.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(2000, PlayerService.mediaPlayer.getCurrentPosition());
        // Advancing the clock 500 ms lets the periodic progress update refresh the current-time
        // label.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("0:02", text(player, R.id.songCurrentDurationLabel));

        player.findViewById(R.id.btnRepeat).performClick();
        assertTrue(PlayerService.repeat);
        assertEquals(R.drawable.btn_repeat_focused, image(player, R.id.btnRepeat));
        // Turning shuffle on also turns repeat off and restores its icon, so the two modes do not
        // stay on together.
        player.findViewById(R.id.btnShuffle).performClick();
        assertTrue(PlayerService.shuffle);
        assertFalse(PlayerService.repeat);
        assertEquals(R.drawable.btn_repeat, image(player, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle_focused, image(player, R.id.btnShuffle));
        player.findViewById(R.id.btnShuffle).performClick();
        assertFalse(PlayerService.shuffle);

        // With the media player released, play still has to start playback.
        service.releasePlayer();
        player.findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistTabPlaysTappedSongsAndFiltersBySearch() throws Exception {
        App app = new App(music());
        View playlist = tab(app.activity, PlaylistFragment.class);
        ListView list = (ListView) playlist.findViewById(R.id.list_songs);
        // Rows show title, the empty artist and the duration, in title order.
        assertEquals(asList("Alpha |  | 0:02", "Beta |  | 0:04", "Gamma |  | 0:03"), rows(playlist, R.id.list_songs));

        // Tapping position 1 plays Beta straight away.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("Beta", PlayerService.currentSong.getTitle());
        assertTrue(app.device.service.isPlaying());
        // Unlike the player tab, this label keeps the " - " separator when the artist is empty.
        assertEquals(" - Beta", text(playlist, R.id.nowPlayingTitle));
        assertEquals(R.drawable.btn_pause, image(playlist, R.id.nowPlayingTitleBtn));
        // The now-playing button pauses, and its icon turns back to play.
        playlist.findViewById(R.id.nowPlayingTitleBtn).performClick();
        idle();
        assertFalse(app.device.service.isPlaying());
        assertEquals(R.drawable.btn_play, image(playlist, R.id.nowPlayingTitleBtn));

        TabLayout tabs = (TabLayout) app.activity.findViewById(R.id.tabs);
        // The toolbar's search item is read after selecting tab index 1.
        tabs.getTabAt(1).select();
        idle();
        Toolbar toolbar = (Toolbar) app.activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // GAM matches Gamma regardless of case, so only that row is left.
        search.setQuery("GAM", false);
        idle();
        assertEquals(asList("Gamma |  | 0:03"), rows(playlist, R.id.list_songs));
        Spanned title = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.songTitle)).getText();
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, title.getSpanStart(mark));
        // The span covers characters 0 to 3, exactly the matched "Gam".
        assertEquals(3, title.getSpanEnd(mark));
        // Position 0 of the filtered list is Gamma, yet playIndex becomes 2, its place in the full
        // playlist, so tapped positions are mapped back to the unfiltered list.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Gamma", PlayerService.currentSong.getTitle());
        assertEquals(2, PlayerServiceManager.playIndex);

        tabs.getTabAt(2).select();
        // Leaving the tab and coming back clears the search, and all three songs show again.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(3, list.getAdapter().getCount());

        // A song tapped before the service is bound plays once it is.
        PlayerServiceManager.playerService = null;
        list.performItemClick(null, 0, 0);
        // The tap happens while playerService is null; the test then connects the binder from
        // service.onBind by hand, and Alpha, position 0 of the unfiltered list, plays.
        PlayerServiceManager.getInstance(app.activity).connection.onServiceConnected(null, app.device.service.onBind(null));
        idle();
        assertEquals("Alpha", PlayerService.currentSong.getTitle());

        // A removed playlist page no longer follows the playlist.
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistFragment) {
                app.activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
        Adapter shown = list.getAdapter();
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent("playlist-changed"));
        idle();
        // The same adapter object after the broadcast shows that nothing rebuilt the list once its
        // fragment was removed.
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void foldersTabOpensAFolderAndPlaysThePickedSongOrShufflesAll() throws Exception {
        File music = music();
        App app = new App(music);
        View folders = tab(app.activity, FolderFragment.class);
        ListView list = (ListView) folders.findViewById(R.id.list_folders);
        String rock = new File(music, "Rock").getPath(), jazz = new File(music, "Jazz").getPath();
        // Shuffle All comes first with all 3 songs and an empty path, then Jazz and Rock by name,
        // each with its path and count.
        assertEquals(asList("Shuffle All |  | 3", "Jazz | " + jazz + " | 1", "Rock | " + rock + " | 2"),
                rows(folders, R.id.list_folders));

        // Position 2 is Rock.
        list.performItemClick(null, 2, 2);
        FolderPlayListActivity opened = app.openForResult(FolderPlayListActivity.class,
                folder -> shadowOf(folder).clickMenuItem(android.R.id.home));
        // The opened activity's toolbar shows the folder name, and its list holds only Rock's
        // songs.
        assertEquals("Rock", ((Toolbar) opened.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("Alpha |  | 0:02", "Beta |  | 0:04"), rows(opened.getWindow().getDecorView(), R.id.list_songs));
        // The home item finishes the activity without an OK result, so the playlist keeps all 3
        // songs and nothing plays.
        assertTrue(opened.isFinishing());
        assertEquals(3, PlayerServiceManager.playlist.size());
        assertFalse(app.device.service.isPlaying());

        list.performItemClick(null, 2, 2);
        app.openForResult(FolderPlayListActivity.class, folder -> {
            ListView songs = (ListView) folder.findViewById(R.id.list_songs);
            // Picking position 1 returns Rock's path and index 1, so Beta plays.
            songs.performItemClick(null, 1, 1);
        });
        assertEquals("Beta", PlayerService.currentSong.getTitle());
        assertTrue(app.device.service.isPlaying());
        // The playlist tab now shows only the folder's two songs.
        assertEquals(asList("Alpha |  | 0:02", "Beta |  | 0:04"),
                rows(tab(app.activity, PlaylistFragment.class), R.id.list_songs));

        // Shuffle All turns shuffle on and plays the whole library of 3.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(3, PlayerServiceManager.playlist.size());
        assertTrue(PlayerService.shuffle);
        assertTrue(app.device.service.isPlaying());
    }

    @Test
    public void albumsTabOpensAnAlbumAndPlaysItFromItsFirstSong() throws Exception {
        File music = tmp.newFolder("music");
        // Beta is written before alpha, so the details list below shows that track order follows
        // case-insensitive title order, not the order the files were written.
        App.wav(new File(music, "Rock"), "Beta.wav", 4000);
        App.wav(new File(music, "Rock"), "alpha.wav", 2000);
        App.wav(new File(music, "Jazz"), "Gamma.wav", 3000);
        App app = new App(music);
        View albums = tab(app.activity, AlbumsFragment.class);
        // Albums are listed by name.
        assertEquals(asList("Jazz", "Rock"), rows(albums, R.id.grid_albums));

        ((GridView) albums.findViewById(R.id.grid_albums)).performItemClick(null, 1, 1);
        // Position 1 is Rock; the fab makes its songs the playlist and returns the album, and
        // AlbumsFragment then plays index 0.
        AlbumDetailsActivity opened = app.openForResult(AlbumDetailsActivity.class, album -> {
            assertEquals("Rock", ((CollapsingToolbarLayout) album.findViewById(R.id.collapse_toolbar)).getTitle());
            // Track numbers follow the sorted order, and lowercase alpha comes before Beta.
            assertEquals(asList("#1 | alpha |  | 0:02", "#2 | Beta |  | 0:04"),
                    rows(album.getWindow().getDecorView(), R.id.album_song_list));
            album.findViewById(R.id.fab).performClick();
        });
        assertTrue(opened.isFinishing());
        // Playback starts at alpha, and Beta follows at index 1.
        assertEquals("alpha", PlayerService.currentSong.getTitle());
        assertTrue(app.device.service.isPlaying());
        assertEquals("Beta", PlayerServiceManager.playlist.get(1).getTitle());
    }

    @Test
    public void aNewStartRestoresThePlayedFolderOrAlbumAndIndex() throws Exception {
        File music = music();
        // The first start plays Beta from the Rock folder.
        App app = new App(music);
        ((ListView) tab(app.activity, FolderFragment.class).findViewById(R.id.list_folders)).performItemClick(null, 2, 2);
        app.openForResult(FolderPlayListActivity.class,
                folder -> ((ListView) folder.findViewById(R.id.list_songs)).performItemClick(null, 1, 1));

        // A new App on the same folder restores Rock's two songs as the playlist and Beta as the
        // current song.
        app = new App(music);
        assertEquals(asList("Alpha |  | 0:02", "Beta |  | 0:04"),
                rows(tab(app.activity, PlaylistFragment.class), R.id.list_songs));
        assertEquals("Beta", PlayerService.currentSong.getTitle());

        // The MediaStore lists the album as Delta, Gamma, alpha; it plays sorted by title.
        App.wav(new File(music, "Jazz"), "Delta.wav", 1000);
        App.wav(new File(music, "Jazz"), "alpha.wav", 1000);
        // The third start sees Jazz with three songs, and position 0 of the grid is Jazz.
        app = new App(music);
        ((GridView) tab(app.activity, AlbumsFragment.class).findViewById(R.id.grid_albums)).performItemClick(null, 0, 0);
        app.openForResult(AlbumDetailsActivity.class, album -> album.findViewById(R.id.fab).performClick());
        // Next from alpha at index 0 gives Delta at index 1, so the album plays in title order.
        tab(app.activity, PlayerFragment.class).findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("Delta", PlayerService.currentSong.getTitle());

        // A new start brings back the album's title-sorted songs and Delta as the current song.
        app = new App(music);
        assertEquals(asList("alpha |  | 0:01", "Delta |  | 0:01", "Gamma |  | 0:03"),
                rows(tab(app.activity, PlaylistFragment.class), R.id.list_songs));
        assertEquals("Delta", PlayerService.currentSong.getTitle());
    }

    @Test
    public void aRefusedStoragePermissionIsAskedForAgainUntilNeverAskAgainAndTheLibraryLoadsOnceGranted() throws Exception {
        // Permissions must be denied before the activity starts, so this test builds the Device
        // itself instead of using App.
        App.clearStaticState();
        Device device = new Device(music());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainMusicActivity activity = device.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 128, and without the permission the song list stays
        // empty.
        assertEquals(128, asked.requestCode);
        assertEquals(0, rows(tab(activity, PlaylistFragment.class), R.id.list_songs).size());

        // With a rationale still allowed, a denial is followed by a fresh request under the same
        // code.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(activity, asked, PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertEquals(128, again.requestCode);
        // With no rationale, as after "never ask again", a denial leads to no new request, so the
        // last request is still the same object.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answer(activity, again, PackageManager.PERMISSION_DENIED);
        assertSame(again, shadowOf(activity).getLastRequestedPermission());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering the first request object works because only its code 128 and permission list
        // are passed on.
        answer(activity, asked, PackageManager.PERMISSION_GRANTED);
        idle();
        // Once the permission is granted the library loads all three songs.
        assertEquals(3, rows(tab(activity, PlaylistFragment.class), R.id.list_songs).size());
        // The bound service found no song to prepare; play starts the first one.
        tab(activity, PlayerFragment.class).findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(device.service.isPlaying());
    }

    /** The user's answer, delivered as the system does: the request is no longer pending. */
    private static void answer(MainMusicActivity activity, ShadowActivity.PermissionsRequest asked, int result) {
        // Clearing the activity's pending-request flag lets the activity issue a new request from
        // onRequestPermissionsResult, which it would refuse while an earlier one counted as
        // pending.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { result });
    }

    @Test
    public void playerButtonsAskForMediaWithAnEmptyLibrary() throws Exception {
        App app = new App(tmp.newFolder("empty"));
        View player = tab(app.activity, PlayerFragment.class);
        // Each button, on a folder with no audio, is expected to show the same toast.
        for (int button : new int[] { R.id.btnPlay, R.id.btnNext, R.id.btnPrevious }) {
            // Resetting first ensures the toast read belongs to this button's click.
            ShadowToast.reset();
            player.findViewById(button).performClick();
            assertEquals("Select media folder first", ShadowToast.getTextOfLatestToast());
        }
    }
}
