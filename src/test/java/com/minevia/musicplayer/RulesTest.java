/*
 * Robolectric tests of single classes away from the tab screens: duration and percent formatting,
 * the audio extension filter, MusicLibrary loading from a stubbed MediaStore,
 * FolderPlayerDao.replaceFirst, the song and album filters, and CustomDrawerLayout measuring. Each
 * test begins with freshProcess, which clears the static singletons and recreates
 * PlayerServiceManager on the application context. The library test feeds MusicLibrary hand-made
 * rows through Rows, a provider returning whatever cursor the test stored last, so filtering,
 * renaming and sorting can be checked row by row.
 */
package com.minevia.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.minevia.musicplayer.adapter.AlbumAdapter;
import com.minevia.musicplayer.adapter.PlaylistAdapter;
import com.minevia.musicplayer.host.MediaStoreProvider;
import com.minevia.musicplayer.model.Album;
import com.minevia.musicplayer.model.Folder;
import com.minevia.musicplayer.model.SavedPlayerState;
import com.minevia.musicplayer.model.Song;
import com.minevia.musicplayer.ui.CustomDrawerLayout;
import com.minevia.musicplayer.util.AudioFileFilter;
import com.minevia.musicplayer.util.FolderPlayerDao;
import com.minevia.musicplayer.util.MediaUtils;
import com.minevia.musicplayer.util.MusicLibrary;
import com.minevia.musicplayer.util.PlayerServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.minevia.musicplayer.App.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The Robolectric application context, shared by every test here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A MediaStore answering with the rows a test gives. */
    public static class Rows extends MediaStoreProvider {
        /**
         * Static so the test can give rows to the provider instance Robolectric builds; query
         * returns it for any uri, projection or selection, so row() must write values in the
         * cursor's column order.
         */
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return cursor;
        }
    }

    @Before
    public void freshProcess() {
        App.clearStaticState();
        // Rebuilds the manager that clearStaticState dropped, as a new process would on first use.
        PlayerServiceManager.getInstance(context);
    }

    @Test
    public void mediaUtilsFormatsDurationsAndConvertsPercentages() {
        MediaUtils utils = new MediaUtils();
        // 3725000 ms is 1 h 2 min 5 s; 9999 ms shows as 0:09, so partial seconds are dropped, and
        // the 12:30 for 750000 shows the hour part appears only when it is nonzero.
        assertEquals("1:02:05", utils.formatDuration(3725000));
        assertEquals("0:09", utils.formatDuration(9999));
        assertEquals("12:30", utils.formatDuration(750000));
        assertEquals(25, utils.percentOf(30000, 120000));
        // The expected percents match whole seconds: 1500 of 3000 ms is 1 of 3 s, hence 33 rather
        // than 50, and 50% of 125 s is 62.5 s, expected as 62000 ms.
        assertEquals(33, utils.percentOf(1500, 3000));
        assertEquals(62000, utils.percentOfDuration(50, 125000));
        assertEquals(0, utils.percentOfDuration(0, 125000));
    }

    @Test
    public void audioFileFilterAcceptsFourExtensionsInAnyCase() {
        for (String name : asList("a.wav", "b.Mp3", "c.FLAC", "d.aac")) {
            // accept gets a null directory and works from the name alone; the extension match
            // ignores case.
            assertTrue(name, new AudioFileFilter().accept(null, name));
        }
        // Rejected here are ogg, a name whose last extension is .txt even though it contains .mp3,
        // and a bare wav with no dot.
        for (String name : asList("e.ogg", "f.mp3.txt", "wav")) {
            assertFalse(name, AudioFileFilter.isAudioFile(name));
        }
    }

    private static void row(int id, String title, String artist, int isMusic, int duration, int albumId, String album, String path) {
        // Values follow the column order of the MatrixCursor the library test builds: id, title,
        // artist, is_music, duration, album id, album name, path.
        Rows.cursor.addRow(new Object[] { id, title, artist, isMusic, duration, albumId, album, path });
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle() + "/" + song.getArtist());
        return titles;
    }

    private static List<String> folders(List<Folder> folders) {
        List<String> names = new ArrayList<>();
        for (Folder folder : folders) names.add(folder.getName() + " " + folder.getNumOfSongs());
        return names;
    }

    @Test
    public void musicLibraryKeepsPlayableMusicAndBuildsSortedFoldersAndAlbums() {
        // _data is the MediaStore column that holds the file path.
        Rows.cursor = new MatrixCursor(new String[] { "_id", "title", "artist", "is_music", "duration", "album_id", "album", "_data" });
        row(1, "Song B", "Band", 1, 1000, 7, "Loud", "/m/pop/b.mp3");
        // A title of "tag" and an artist of "<unknown>" are expected to come back as the file name
        // zed and an empty artist.
        row(2, "tag", "<unknown>", 1, 1000, 7, "Loud", "/m/pop/zed.wav");
        // A null artist is also expected as empty, and the "tag" title becomes the file name a.
        row(3, "tag", null, 1, 1000, 8, "calm", "/m/Jazz/a.flac");
        // is_music 0 is expected to be left out.
        row(4, "not music", "Band", 0, 1000, 7, "Loud", "/m/pop/ring.mp3");
        // A zero duration is left out too.
        row(5, "silent", "Band", 1, 0, 7, "Loud", "/m/pop/silent.mp3");
        // The ogg file fails the extension filter.
        row(6, "other type", "Band", 1, 1000, 7, "Loud", "/m/pop/c.ogg");
        // With no path the row is left out.
        row(7, "no path", "Band", 1, 1000, 7, "Loud", null);
        // Same path as row 1, so under Song.equals it is the same song and only one copy is kept.
        row(8, "Song B", "Band", 1, 1000, 7, "Loud", "/m/pop/b.mp3");
        // "media" is the MediaStore authority, so the library's audio query reaches Rows.
        Robolectric.setupContentProvider(Rows.class, "media");

        MusicLibrary library = MusicLibrary.getInstance();
        library.loadSongs(context);
        // Only rows 1 to 3 remain, ordered ignoring case: a, Song B, zed.
        assertEquals(asList("a/", "Song B/Band", "zed/"), titles(library.getSongs()));
        // Shuffle All carries the total of 3, then the folders follow in name order; pop reads 1
        // before the recount below.
        assertEquals(asList("Shuffle All 3", "Jazz 1", "pop 1"), folders(library.getFolders()));
        // calm before Loud holds only for a case-insensitive order, since in plain char order L
        // sorts before c.
        assertEquals("calm", library.getAlbums().get(0).getName());
        assertEquals(asList("Song B/Band", "zed/"), titles(library.getAlbumSongs(7)));
        // getSongsInFolder takes the folder path, without a trailing slash.
        assertEquals(asList("Song B/Band", "zed/"), titles(library.getSongsInFolder("/m/pop")));

        library.removeEmptyFolders();
        // After removeEmptyFolders, pop reads 2, the number of its songs.
        assertEquals(asList("Shuffle All 3", "Jazz 1", "pop 2"), folders(library.getFolders()));
        // Removing a, the only Jazz song, empties Jazz, and the next call drops that folder while
        // Shuffle All keeps its 3.
        library.getSongs().remove(0);
        library.removeEmptyFolders();
        assertEquals(asList("Shuffle All 3", "pop 2"), folders(library.getFolders()));
        // The last path segment is returned, but a path with only a leading slash comes back
        // whole.
        assertEquals("music", library.getFileName("/sd/music"));
        assertEquals("/music", library.getFileName("/music"));

        // Clears the singletons so the second load starts from an empty library.
        freshProcess();
        Rows.cursor = new MatrixCursor(Rows.cursor.getColumnNames());
        row(1, "One", "Band", 1, 1000, 1, "Loud", "/m/pop/one.mp3");
        row(2, "Two", "Band", 1, 1000, 2, null, "/m/pop/two.mp3");
        MusicLibrary.getInstance().loadSongs(context);
        // The album with a null name is kept and sorts first.
        assertNull(MusicLibrary.getInstance().getAlbums().get(0).getName());
    }

    @Test
    public void replaceFirstClearsTheTableOnlyWhenTheFirstRowHasTheNewId() {
        // open comes before any call and close at the end.
        FolderPlayerDao dao = new FolderPlayerDao(context);
        dao.open();
        dao.replaceFirst(1, 4, "true", "false", -1, "/m/pop");
        // The id 1 matches the first row, so the table is cleared and only these values remain, as
        // the six fields checked below show.
        dao.replaceFirst(1, 5, "false", "true", 7, "/m/jazz");
        List<SavedPlayerState> rows = dao.getAll();
        assertEquals(1, rows.size());
        SavedPlayerState state = rows.get(0);
        assertEquals(asList(1, 5, "false", "true", 7L, "/m/jazz"),
                asList(state.getId(), state.getIndex(), state.getShuffle(), state.getPlaying(), state.getAlbumId(), state.getPath()));
        // Id 2 differs from the first row's id 1, so this row is added beside it.
        dao.replaceFirst(2, 6, "false", "false", -1, "/m/a");
        assertEquals(2, dao.getAll().size());
        // Another id-2 call leaves the row at position 1 with index 6, so with the first row still
        // id 1 nothing is cleared or rewritten there.
        dao.replaceFirst(2, 7, "false", "false", -1, "/m/c");
        assertEquals(6, dao.getAll().get(1).getIndex());
        // Id 1 matches the first row again, so the table goes back to a single row.
        dao.replaceFirst(1, 0, "false", "false", -1, "/m/b");
        assertEquals(1, dao.getAll().size());
        dao.close();
    }

    private static Song song(String title, String artist) {
        Song song = new Song();
        song.setTitle(title);
        song.setArtist(artist);
        // A path built from the title keeps the three songs distinct under Song.equals.
        song.setPath("/m/" + title);
        return song;
    }

    private static List<String> shown(ArrayAdapter<?> adapter) {
        List<String> shown = new ArrayList<>();
        // getCount and getItem reflect the filtered list, not the list given to the constructor.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            shown.add(item instanceof Song ? ((Song) item).getTitle() : ((Album) item).getName());
        }
        return shown;
    }

    @Test
    public void playlistFilterMatchesTitleOrArtistAndAlbumFilterTheName() {
        PlaylistAdapter songs = new PlaylistAdapter(context, R.layout.playlist_item,
                new ArrayList<>(asList(song("Rock On", "Zed"), song("Blue", "Rocky"), song("Pop", "Pat"))));
        // ROCK matches the title Rock On and the artist Rocky regardless of case, but not Pop by
        // Pat; idle lets the filter publish its result on the main looper.
        songs.getFilter().filter("ROCK");
        idle();
        assertEquals(asList("Rock On", "Blue"), shown(songs));
        // An empty query brings back every song in its first order.
        songs.getFilter().filter("");
        idle();
        assertEquals(asList("Rock On", "Blue", "Pop"), shown(songs));

        // AlbumAdapter gets a real Activity built by Robolectric; null song lists are enough,
        // since only names are read.
        AlbumAdapter albums = new AlbumAdapter(Robolectric.setupActivity(android.app.Activity.class), R.layout.album_item,
                new ArrayList<>(asList(new Album(1, "Rock", null), new Album(2, "Jazz", null), new Album(3, "rocky", null), new Album(4, null, null))));
        // A null album name is shown as empty text.
        assertEquals("", String.valueOf(((TextView) albums.getView(3, null, null).findViewById(R.id.albumName)).getText()));
        // rOc matches Rock and rocky regardless of case, and the null name is passed over without
        // failing.
        albums.getFilter().filter("rOc");
        idle();
        assertEquals(asList("Rock", "rocky"), shown(albums));
        albums.getFilter().filter("");
        idle();
        // An empty query brings back all four, the null name included.
        assertEquals(asList("Rock", "Jazz", "rocky", null), shown(albums));
    }

    @Test
    public void customDrawerLayoutTakesTheOfferedSizeOfANonExactSpec() {
        CustomDrawerLayout layout = new CustomDrawerLayout(context);
        // The offered 600 and 400 come from AT_MOST and UNSPECIFIED specs, and both are expected
        // back exactly.
        layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.UNSPECIFIED));
        assertEquals(600, layout.getMeasuredWidth());
        assertEquals(400, layout.getMeasuredHeight());
    }
}
