/*
 * Creates and versions the SQLite database file that FolderPlayerDao reads and writes, holding one
 * musicFolderPlayer table.
 */
package com.minevia.musicplayer.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FolderPlayerDbHelper extends SQLiteOpenHelper
{

    public FolderPlayerDbHelper(Context context)
    {
        // Version 1; raising it makes onUpgrade drop and rebuild the table, losing every saved
        // row.
        super(context, "musicFolderPlayer.db", null,
                1);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        String query = "create table musicFolderPlayer(";
        // As an integer primary key, id is the rowid, which lets FolderPlayerDao find a new row by
        // the value insert returns.
        query += "id integer primary key, ";
        query += "song_index integer,";
        query += "find_all text,";
        query += "include_subfolders text,";
        query += "album_id integer,";
        query += "path text";
		query += ");";

        database.execSQL(query);
    }

    // Method is called during an upgrade of the database
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion)
    {
        Log.w(FolderPlayerDbHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS musicFolderPlayer");
        onCreate(database);
    }



}
