/*
 * Holds a folder's display name, path and song count. Equality and hash use only the path, so
 * changing the count through setSongCount leaves the folder's identity in sets and maps as it was.
 */
package com.minevia.musicplayer.model;

/**
 * A folder holding songs; two folders are equal when they have the same path.
 */
public class Folder {

    private String name;
    private int songCount;
    private String path;

    public Folder(String name, int songCount, String path) {
        this.name = name;
        this.songCount = songCount;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getNumOfSongs() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    @Override
    public boolean equals(Object other) {
        // The path must be non-null here, or both equals and hashCode throw.
        return other instanceof Folder && path.equals(((Folder) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
