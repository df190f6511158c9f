/*
 * Builds an in-memory index of the device's music from the MediaStore audio table: songs, their
 * albums and their parent folders. loadSongs makes one pass over the rows, then sorts songs by
 * title, albums by name, and folders by name behind a leading Shuffle All entry. The getters hand
 * out the shared lists themselves, and removeEmptyFolders later recounts folders against the song
 * list. The content resolver comes from PlayerServiceManager's stored context, so that manager
 * must be created first.
 */
package com.minevia.musicplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.minevia.musicplayer.model.Album;
import com.minevia.musicplayer.model.Folder;
import com.minevia.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicLibrary {
	private static MusicLibrary instance = null;
	private ContentResolver resolver;
	private Uri contentUri;
	
	/**
	 * Filled by loadSongs and returned by reference from the getters, so callers see and share the
	 * same lists.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private ArrayList<Album> albums = new ArrayList<Album>();
	
	/**
	 * Collects albums by id during loadSongs; getAlbumSongs also looks albums up here.
	 */
	private Map<Long, Album> albumsById = new HashMap<Long, Album>();

	public static MusicLibrary getInstance() {
		if (instance == null) {
			instance = new MusicLibrary();
		}
		return instance;
	}

	private MusicLibrary(){
        initResources();
	}

    private void initResources() {
        resolver = PlayerServiceManager.getContext().getContentResolver();
        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public ArrayList<Song> loadSongs(Context c) {
        // Needed on a second call, because loadSongs drops these references when it finishes.
        if (resolver==null || contentUri==null) {
            initResources();
        }
        Cursor cursor = resolver.query(contentUri, null, null, null, null);
        Set<Song> songSet = new HashSet<Song>();
        LinkedList<Folder> folderSet = new LinkedList<Folder>();

        // With no cursor or no rows the loop is skipped, but the sorts below still run and Shuffle
        // All is still added.
        if (cursor != null && cursor.moveToFirst()) {
            int songTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songIsMusic = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            int songDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int songAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            String thisSongPath = null;
            do {
                thisSongPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                // A row is kept only if it is flagged as music, has a path, and that path has a
                // supported audio extension; the duration check next drops zero-length entries.
                if (cursor.getInt(songIsMusic)!=0 && thisSongPath!=null && AudioFileFilter.isAudioFile(thisSongPath)){
                    if (cursor.getInt(songDuration)>0) {
                        int thisId = cursor.getInt(songId);
                        String thisSong = cursor.getString(songTitle);
                        String thisArtist = cursor.getString(songArtist);
                        long thisAlbumId = cursor.getInt(songAlbumId);
                        String thisAlbum = cursor.getString(songAlbum);
                        File file = new File(thisSongPath);
                        Song thisSongObj = createSong(cursor, songSet, songDuration, thisSongPath, thisId, thisSong, thisArtist, thisAlbumId, file);
                        addSongToAlbum(thisAlbumId, thisSongObj, thisAlbum);
                        addFolderOf(folderSet, file);
                    }
                }
            }
            while (cursor.moveToNext());
        }

        if (cursor!=null) {
            cursor.close();
        }
        // Results are appended to the existing lists, which are not cleared first.
        songs.addAll(songSet);
        albums.addAll(albumsById.values());
        sortSongs(songs);
        sortFoldersAndAddShuffle(folderSet);
        sortAlbums();

        resolver = null;
        contentUri = null;
        return songs;
    }

    /**
     * Fills a Song from the current row; the path passed the extension check, so the file name
     * holds a dot and lastIndexOf never returns -1 here.
     */
    private Song createSong(Cursor cursor, Set<Song> songSet, int songDuration, String thisSongPath, int thisId, String thisSong, String thisArtist, long thisAlbumId, File file) {
        Song thisSongObj = new Song();
        thisSongObj.setId(thisId);
        // file name without its extension
        thisSongObj.setFileName(file.getName().substring(0, file.getName().lastIndexOf('.')));
        thisSongObj.setDuration(cursor.getInt(songDuration));
        // A missing or "<unknown>" artist is stored as empty and the title falls back to the file
        // name, e.g. "track01" for .../track01.mp3.
        if (thisArtist!=null && !thisArtist.equals("<unknown>")){
            thisSongObj.setArtist(thisArtist);
            thisSongObj.setTitle(thisSong);
        } else {
            thisSongObj.setArtist("");
            thisSongObj.setTitle(thisSongObj.getFileName());

        }
        thisSongObj.setAlbumId(thisAlbumId);
        thisSongObj.setPath(thisSongPath);
        songSet.add(thisSongObj);
        return thisSongObj;
    }

    private void sortAlbums() {
        Collections.sort(albums, new Comparator<Object>() {
            public int compare(Object object1, Object object2) {
                return compareAlbums((Album) object1, (Album) object2);
            }

            public int compareAlbums(Album md1, Album md2) {
                // An album with no name sorts as an empty name.
                return (md1.getName() == null ? "" : md1.getName()).toLowerCase().compareTo((md2.getName() == null ? "" : md2.getName()).toLowerCase());

            }
        });
    }

    /**
     * The first song seen for an album id creates the Album and fixes its name from that row;
     * later songs are appended unless the list already contains them.
     */
    private void addSongToAlbum(long thisAlbumId, Song thisSongObj, String thisAlbum) {
        if (albumsById.containsKey(thisAlbumId)) {
            Album albumObj = albumsById.get(thisAlbumId);
            List<Song> songList = albumObj.getSongs();
            if (!songList.contains(thisSongObj)) {
                songList.add(thisSongObj);
            }
        } else {
            List<Song> list = new ArrayList<Song>();
            list.add(thisSongObj);
            Album thisAlbumObj = new Album(thisAlbumId, thisAlbum, list);
            albumsById.put(thisAlbumId, thisAlbumObj);
        }
    }

    private void addFolderOf(LinkedList<Folder> folderSet, File file) {
        String folderPath = file.getParent();
        String folderName = getFileName(folderPath);
        // The count of 1 is a placeholder; removeEmptyFolders sets the real count.
        Folder thisFolder = new Folder(folderName, 1, folderPath);
        if (!folderSet.contains(thisFolder)) {
            folderSet.addFirst(thisFolder);
        }
    }

    private void sortFoldersAndAddShuffle(LinkedList<Folder> folderSet) {
        Collections.sort(folderSet, new Comparator<Object>() {
            public int compare(Object object1, Object object2) {
                return compareFolders((Folder) object1, (Folder) object2);
            }

            public int compareFolders(Folder md1, Folder md2) {
                return md1.getName().toLowerCase().compareTo(md2.getName().toLowerCase());

            }
        });

        // Added after sorting so it stays first; it carries the total song count and an empty
        // path.
        Folder shuffleFolder = new Folder("Shuffle All", songs.size(), "");
        folderSet.addFirst(shuffleFolder);
        folders.addAll(folderSet);
    }

    private void sortSongs(List<Song> songs) {
        if (songs.size()>1) {
            Collections.sort(songs, new Comparator<Object>() {
                public int compare(Object object1, Object object2) {
                    return compareSongs((Song) object1, (Song) object2);
                }

                public int compareSongs(Song md1, Song md2) {
                    // Titles compare after lowering both, so "abc" sorts before "Bcd".
                    return md1.getTitle().toLowerCase().compareTo(md2.getTitle().toLowerCase());

                }
            });
        }
    }

    public ArrayList<Folder> getFolders(){
		return folders;
	}

	/**
	 * Returns the part after the last slash: "/sdcard/Music" gives "Music". The loop stops before
	 * index 0, so a lone leading slash is kept: "/Music" stays "/Music".
	 */
	public String getFileName(String filePath) {
		for (int i = filePath.length()-1; i > 0; i--) {
			if (filePath.charAt(i)=='/'){
				filePath = filePath.substring(i+1);
				break;
			}
		}
		return filePath;
	}

	/**
	 * Matches the song's parent directory exactly, so songs in subfolders of foldPath are not
	 * included.
	 */
	public ArrayList<Song> getSongsInFolder(String foldPath) {
		ArrayList<Song> result = new ArrayList<Song>();
		for (int i = 0; i < songs.size(); i++) {
			Song song = songs.get(i);
			File file = new File(song.getPath());
			String pa = file.getParent();
			if (pa.equals(foldPath)){
				result.add(song);
			}
		}
		return result;
	}

	public ArrayList<Song> getSongs(){
		return songs;
	}
	
	public ArrayList<Album> getAlbums(){
		return albums;
	}

	/**
	 * Returns a copy sorted by title, the order AlbumDetailsActivity plays the album in; an unknown
	 * album id throws NullPointerException.
	 */
	public ArrayList<Song> getAlbumSongs(long thisAlbumId) {
		ArrayList<Song> albumSongs = new ArrayList<Song>(albumsById.get(thisAlbumId).getSongs());
		sortSongs(albumSongs);
		return albumSongs;
	}
	/**
	 * Shuffle All is matched by name and left alone. Every other folder's count becomes the number
	 * of songs whose parent equals its path; folders with none are collected and removed after the
	 * loop, so the list is not changed while it is being iterated.
	 */
	public void removeEmptyFolders() {
		List<Folder> foldersToDelete = new ArrayList<Folder>();
		Iterator<Folder> oneFolderIterator = folders.iterator();

		while (oneFolderIterator.hasNext()) {
			Folder oneFolder = oneFolderIterator.next();
			if (!oneFolder.getName().equals("Shuffle All")) {
				int size = 0;
				for (Song song : songs) {
					File file = new File(song.getPath());
					if (oneFolder.getPath().equals(file.getParent())){
						size++;
					}
				}
				if (size>0){
					oneFolder.setSongCount(size);
				} else {
					foldersToDelete.add(oneFolder);
				}
			}
		}
		folders.removeAll(foldersToDelete);
	}

}
