/*
 * A mutable bean for one library file, filled field by field after construction. Its identity is
 * the path alone, so equals and hashCode ignore the id, title and every other field, and two rows
 * for the same file count as one song.
 */
package com.minevia.musicplayer.model;

import java.io.Serializable;

/**
 * One audio file of the library; two songs are equal when they have the same path.
 */
public class Song implements Serializable {

    private int id;
    private String fileName;
    /**
     * In milliseconds: the 2000 ms test files show as 0:02.
     */
    private int duration;
    private String artist;
    private String title;
    private long albumId;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    @Override
    public boolean equals(Object other) {
        // A null path makes equals false for every argument, the song itself included.
        return other instanceof Song && path != null && path.equals(((Song) other).path);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, so such songs share one bucket.
        return path != null ? path.hashCode() : 0;
    }
}
