/*
 * ORMLite maps the annotated public fields to the DownloadEntry table with id as primary key, and
 * Serializable lets DownloadManager pass an entry to DownloadService inside an Intent. Equality
 * and hashing use only id, so two objects for the same download are equal whatever their status or
 * progress. isChecked has no DatabaseField, so it is neither stored nor read back from the
 * database.
 */
package com.norvevex.downloader.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One download (or converted file); the id is the file name.
 */
@DatabaseTable(tableName = "DownloadEntry")
public class DownloadEntry implements Serializable {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String url;
    @DatabaseField
    public String path;
    @DatabaseField
    public String name;
    @DatabaseField
    public String folder;
    @DatabaseField
    public String type;
    @DatabaseField
    public DownloadStatus status = DownloadStatus.idle;
    @DatabaseField
    public int currentLength;
    @DatabaseField
    public int totalLength;
    @DatabaseField
    public boolean isSupportRange;

    public boolean isChecked;

    public enum DownloadStatus {
        idle, waiting, downloading, paused, completed, cancelled, error
    }

    public DownloadEntry() {
    }

    public DownloadEntry(String folder, String url, String path, String name, boolean isChecked,
                         boolean isSupportRange, String type) {
        // id is the name, so two entries with the same name share one database row and one slot in
        // DownloadManager's map.
        this.id = name;
        this.folder = folder;
        this.url = url;
        this.path = path;
        this.name = name;
        this.isChecked = isChecked;
        this.isSupportRange = isSupportRange;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadEntry && id != null && id.equals(((DownloadEntry) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
