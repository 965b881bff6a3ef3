package com.pelsanex.media.model;

import com.norvevex.downloader.entities.DownloadEntry;

import java.util.List;

/**
 * The songs and the download entries they were made from, index-aligned.
 */
public class SongAndDownloadEntry {

    private List<Song> songs;
    private List<DownloadEntry> entries;

    public SongAndDownloadEntry(List<Song> songs, List<DownloadEntry> entries) {
        this.songs = songs;
        this.entries = entries;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public List<DownloadEntry> getEntries() {
        return entries;
    }
}
