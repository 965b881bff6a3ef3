package com.norvevex.downloader.notify;

import com.norvevex.downloader.entities.DownloadEntry;

/**
 * Told on the main thread about every change of an entry while registered with DownloadManager.
 */
public abstract class DataWatcher {
    public abstract void notifyUpdate(DownloadEntry entry);
}
