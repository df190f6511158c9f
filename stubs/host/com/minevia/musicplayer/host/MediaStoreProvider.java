package com.minevia.musicplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's MediaStore (authority "media"): answers the audio query from the files
 * of one folder and its subfolders. The title is the file name, the album the file's folder, the
 * artist unknown as for a file without tags, and the duration is measured from the WAV header; a
 * file that is no WAV is listed as no music, with no duration.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.AudioColumns.DATA };

    private final List<File> files = new ArrayList<File>();

    /** Adds the files of folder and of its subfolders, in path order. */
    public void scan(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) scan(child);
            else files.add(child);
        }
    }

    public List<File> getFiles() {
        return files;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) return null;
        // Projection, selection, arguments and sort order are ignored in this stub: every row has
        // all columns, in scan order, unlike MediaStore, which applies them.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int id = 1;
        for (File file : files) {
            long duration = wavDuration(file);
            String name = file.getName();
            String folder = file.getParentFile().getName();
            cursor.addRow(new Object[] { id++, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
                    "<unknown>", duration >= 0 ? 1 : 0, Math.max(duration, 0),
                    file.getParent().hashCode() & 0x7fffffff, folder, file.getAbsolutePath() });
        }
        return cursor;
    }

    /**
     * The length in milliseconds of a WAV file, from its byte rate and the size of its data chunk;
     * -1 for a file that is no WAV.
     */
    public static long wavDuration(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!"RIFF".equals(new String(tag, "US-ASCII"))) return -1;
            in.skipBytes(4);
            in.readFully(tag);
            if (!"WAVE".equals(new String(tag, "US-ASCII"))) return -1;
            long byteRate = 0;
            while (true) {
                in.readFully(tag);
                String chunk = new String(tag, "US-ASCII");
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) size - 12);
                } else if (chunk.equals("data")) {
                    return byteRate > 0 ? size * 1000 / byteRate : -1;
                } else {
                    in.skipBytes((int) size);
                }
            }
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored in this stub, unlike MediaStore, which inserts a row and returns its
        // URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
