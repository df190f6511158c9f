package com.minevia.musicplayer.model;

import java.io.Serializable;
import java.util.List;

/**
 * An album of the library with its songs; it travels to AlbumDetailsActivity in an Intent extra.
 */
public class Album implements Serializable {

    private long id;
    /**
     * Null when the MediaStore gives no album name.
     */
    private String name;
    /**
     * Serialized with the album, so the list itself must be Serializable.
     */
    private List<Song> songs;

    public Album(long id, String name, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
