/*
 * Stores and reads player state rows in the musicFolderPlayer SQLite table through
 * FolderPlayerDbHelper. open must be called before any query, insert or delete, because those use
 * the database it sets, and close releases it. Every read goes through readRow, whose positions
 * follow the columns array. replaceFirst clears the table when its first row has the same id and
 * then inserts, so saving state under one id keeps a single row.
 */
package com.minevia.musicplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minevia.musicplayer.model.SavedPlayerState;

import java.util.ArrayList;
import java.util.List;

public class FolderPlayerDao {

	// Database fields
	private SQLiteDatabase database;
	private FolderPlayerDbHelper helper;
	/**
	 * Order matters: readRow reads by position, so index 0 is id through index 5 is path.
	 */
	private String[] columns = { "id",
			"song_index",
			"find_all",
			"include_subfolders",
			"album_id",
		    "path" };

	public FolderPlayerDao(Context context) {
		helper = new FolderPlayerDbHelper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public SavedPlayerState insert(int id, int songIndex,
			String findAll, String includeSubfolders, long albumId, String currentPath) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("song_index", songIndex);
		values.put("find_all", findAll);
		values.put("include_subfolders",
				includeSubfolders);
		values.put("album_id", albumId);
		values.put("path", currentPath);

		long insertId = database.insert("musicFolderPlayer", null,
				values);

		// Because id is an integer primary key it is the rowid, so the rowid returned by insert
		// finds the new row; a failed insert returns -1 and matches nothing.
		Cursor cursor = database.query("musicFolderPlayer", columns,
				"id = " + insertId, null, null,
				null, null);
		// get newly inserted row data; null when the insert was rejected
		SavedPlayerState newRow = cursor.moveToFirst() ? readRow(cursor) : null;
		cursor.close();
		return newRow;
	}

	public List<SavedPlayerState> getAll() {
		List<SavedPlayerState> playerState = new ArrayList<SavedPlayerState>();

		Cursor cursor = database.query("musicFolderPlayer", columns,
				null, null, null, null, null);

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SavedPlayerState songRow = readRow(cursor);
			playerState.add(songRow);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return playerState;
	}

	public void deleteAll() {
		database.delete("musicFolderPlayer", null,
				null);
	}

	public void replaceFirst(int id, int songIndex,
			String findAll, String includeSubfolders, long albumId, String currentPath) {
		Cursor cursor = database.query("musicFolderPlayer", columns,
				null, null, null, null, null);

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SavedPlayerState songRow = readRow(cursor);
			// Only the first row is checked; without the delete, inserting the same id would break
			// the primary key and insert would return null.
			if (songRow.getId()==id) {
			  deleteAll();
			}
		}
		cursor.close();

        insert(id, songIndex, findAll, includeSubfolders, albumId, currentPath);
	}

    private SavedPlayerState readRow(Cursor cursor) {
        SavedPlayerState newRow = new SavedPlayerState();
        newRow.setId(cursor.getInt(0));
        newRow.setSongIndex(cursor.getInt(1));
        newRow.setFindAll(cursor.getString(2));
        newRow.setIncludeSubfolders(cursor.getString(3));
        newRow.setAlbumId(cursor.getLong(4));
        newRow.setPath(cursor.getString(5));
        return newRow;
    }
}
