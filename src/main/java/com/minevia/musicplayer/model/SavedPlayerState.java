/*
 * A plain holder for one saved player row, filled through setters and read through getters whose
 * names differ from them: setFindAll pairs with getShuffle, setIncludeSubfolders with getPlaying,
 * and setSongIndex with getIndex. Both flags are kept as strings, "true" or "false" in RulesTest.
 */
package com.minevia.musicplayer.model;

/**
 * One row of the musicFolderPlayer table: find_all holds the shuffle flag and include_subfolders
 * the playing flag, both as text.
 */
public class SavedPlayerState {

    private int id;
    private int songIndex;
    private String findAll;
    private String includeSubfolders;
    /**
     * RulesTest stores -1 here next to folder paths and a real id such as 7 for an album.
     */
    private long albumId;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return songIndex;
    }

    public void setSongIndex(int songIndex) {
        this.songIndex = songIndex;
    }

    public String getShuffle() {
        return findAll;
    }

    public void setFindAll(String findAll) {
        this.findAll = findAll;
    }

    public String getPlaying() {
        return includeSubfolders;
    }

    public void setIncludeSubfolders(String includeSubfolders) {
        this.includeSubfolders = includeSubfolders;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
