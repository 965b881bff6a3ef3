/*
 * Setting the folder writes to the object the caller passed and then stores it through
 * DBController, so the caller's object and the row both change.
 */
package com.norvevex.downloader.db.dao;

import android.content.Context;

import com.norvevex.downloader.db.DBController;
import com.norvevex.downloader.entities.DownloadEntry;

/**
 * Moves entries between folders.
 */
public class VideoFolderDao {
    private Context context;

    public VideoFolderDao(Context context) {
        this.context = context;
    }

    public void moveToFolder(String folderName, DownloadEntry entry) {
        entry.folder = folderName;
        DBController.getInstance(context).newOrUpdate(entry);
    }
}
