/*
 * A value holder for one audio file whose identity is its path alone. equals and hashCode use only
 * path. Two songs with the same path but different names or durations are therefore equal, which
 * is what the play rules' indexOf depends on.
 */
package com.pelsanex.media.model;

/**
 * A playable audio file: its path, the name shown to the user and its duration in ms.
 */
public class Song {

    private String path;
    private String displayName;
    private int duration;

    public Song(String path, String displayName, int duration) {
        this.path = path;
        this.displayName = displayName;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song other = (Song) o;
        // A null path equals only another null path.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
