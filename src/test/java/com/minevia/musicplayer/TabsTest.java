package com.minevia.musicplayer;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevia.musicplayer.fragments.PlayerFragment;
import com.minevia.musicplayer.fragments.PlaylistFragment;
import com.minevia.musicplayer.services.PlayerService;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.minevia.musicplayer.App.idle;
import static com.minevia.musicplayer.host.Launcher.rows;
import static com.minevia.musicplayer.host.Launcher.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music() throws Exception {
        File music = tmp.newFolder("music");
        App.wav(new File(music, "Rock"), "Alpha.wav", 2000);
        App.wav(new File(music, "Rock"), "Beta.wav", 4000);
        App.wav(new File(music, "Jazz"), "Gamma.wav", 3000);
        return music;
    }

    private static String text(View tab, int id) {
        return String.valueOf(((TextView) tab.findViewById(id)).getText());
    }

    private static int image(View tab, int id) {
        return shadowOf(((ImageButton) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerTabPlaysPausesMovesSeeksAndSetsModes() throws Exception {
        App app = new App(music());
        View player = tab(app.activity, PlayerFragment.class);
        PlayerService service = app.device.service;

        player.findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.btn_pause, image(player, R.id.btnPlay));
        assertEquals("Alpha", text(player, R.id.songTitle));
        assertEquals("0:02", text(player, R.id.songTotalDurationLabel));
        player.findViewById(R.id.btnPlay).performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_play, image(player, R.id.btnPlay));

        player.findViewById(R.id.btnPrevious).performClick();
        idle();
        assertEquals("Gamma", PlayerService.currentSong.getTitle());
        assertEquals(2, PlayerServiceManager.playIndex);
        player.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("Alpha", PlayerService.currentSong.getTitle());

        MusicLibrary.getInstance().getSongs().get(1).setArtist("Band");
        player.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("Band - Beta", text(player, R.id.songTitle));
        assertEquals("0:04", text(player, R.id.songTotalDurationLabel));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.songProgressBar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(2000, PlayerService.mediaPlayer.getCurrentPosition());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("0:02", text(player, R.id.songCurrentDurationLabel));

        player.findViewById(R.id.btnRepeat).performClick();
        assertTrue(PlayerService.repeat);
        assertEquals(R.drawable.btn_repeat_focused, image(player, R.id.btnRepeat));
        player.findViewById(R.id.btnShuffle).performClick();
        assertTrue(PlayerService.shuffle);
        assertFalse(PlayerService.repeat);
        assertEquals(R.drawable.btn_repeat, image(player, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle_focused, image(player, R.id.btnShuffle));
        player.findViewById(R.id.btnShuffle).performClick();
        assertFalse(PlayerService.shuffle);
    }

    @Test
    public void playlistTabPlaysTappedSongsAndFiltersBySearch() throws Exception {
        App app = new App(music());
        View playlist = tab(app.activity, PlaylistFragment.class);
        ListView list = (ListView) playlist.findViewById(R.id.list_songs);
        assertEquals(asList("Alpha |  | 0:02", "Beta |  | 0:04", "Gamma |  | 0:03"), rows(playlist, R.id.list_songs));

        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("Beta", PlayerService.currentSong.getTitle());
        assertTrue(app.device.service.isPlaying());
        assertEquals(" - Beta", text(playlist, R.id.nowPlayingTitle));
        assertEquals(R.drawable.btn_pause, image(playlist, R.id.nowPlayingTitleBtn));
        playlist.findViewById(R.id.nowPlayingTitleBtn).performClick();
        idle();
        assertFalse(app.device.service.isPlaying());
        assertEquals(R.drawable.btn_play, image(playlist, R.id.nowPlayingTitleBtn));

        TabLayout tabs = (TabLayout) app.activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        Toolbar toolbar = (Toolbar) app.activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("GAM", false);
        idle();
        assertEquals(asList("Gamma |  | 0:03"), rows(playlist, R.id.list_songs));
        Spanned title = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.songTitle)).getText();
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, title.getSpanStart(mark));
        assertEquals(3, title.getSpanEnd(mark));
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Gamma", PlayerService.currentSong.getTitle());
        assertEquals(2, PlayerServiceManager.playIndex);

        tabs.getTabAt(2).select();
        tabs.getTabAt(1).select();
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void playerButtonsAskForMediaWithAnEmptyLibrary() throws Exception {
        App app = new App(tmp.newFolder("empty"));
        View player = tab(app.activity, PlayerFragment.class);
        for (int button : new int[] { R.id.btnPlay, R.id.btnNext, R.id.btnPrevious }) {
            ShadowToast.reset();
            player.findViewById(button).performClick();
            assertEquals("Select media folder first", ShadowToast.getTextOfLatestToast());
        }
    }
}
