/*
 * Starts the app once on a folder holding two single-song subfolders and checks what the first
 * start shows on the playlist, folders and albums tabs and which song it leaves ready. Rows come
 * from Launcher.rows as cell texts joined by " | ", so each expected string encodes a row's
 * columns.
 */
package com.minevia.musicplayer;

import com.minevia.musicplayer.fragments.AlbumsFragment;
import com.minevia.musicplayer.fragments.FolderFragment;
import com.minevia.musicplayer.fragments.PlaylistFragment;
import com.minevia.musicplayer.services.PlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.minevia.musicplayer.host.Launcher.rows;
import static com.minevia.musicplayer.host.Launcher.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheSongsFoldersAndAlbumsOfTheFolderAndPreparesTheFirstSong() throws Exception {
        File music = tmp.newFolder("music");
        // getParentFile gives the subfolder, whose path appears in the folder rows below.
        File rock = App.wav(new File(music, "Rock"), "Highway.wav", 2000).getParentFile();
        File jazz = App.wav(new File(music, "Jazz"), "Blue Night.wav", 3000).getParentFile();

        App app = new App(music);

        // Songs sort by title, so Blue Night comes before Highway; the middle column is the empty
        // artist and the last is the duration in m:ss.
        assertEquals(asList("Blue Night |  | 0:03", "Highway |  | 0:02"),
                rows(tab(app.activity, PlaylistFragment.class), R.id.list_songs));
        // Shuffle All comes first with the total of 2 and an empty path column, then the folders
        // by name, each with its path and a count of 1.
        assertEquals(asList("Shuffle All |  | 2", "Jazz | " + jazz + " | 1", "Rock | " + rock + " | 1"),
                rows(tab(app.activity, FolderFragment.class), R.id.list_folders));
        assertEquals(asList("Jazz", "Rock"), rows(tab(app.activity, AlbumsFragment.class), R.id.grid_albums));
        // The prepared song is the first in title order, not the first file written.
        assertEquals("Blue Night", PlayerService.currentSong.getTitle());
        // The first song of the playlist is prepared at the start, and waits paused for the play button.
        assertTrue(app.device.service.isPaused());
    }
}
