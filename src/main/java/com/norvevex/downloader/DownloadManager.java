/*
 * Each add, pause or resume puts the entry in an in-memory map keyed by id, writes it to the
 * database, posts it to the watchers and then starts DownloadService with the entry and an action
 * string. The service later looks the same object up again through queryDownloadEntry and updates
 * it, so the map lets the lists and the service share one object per id. Queries read the database
 * and swap in the live object wherever the map holds one. Deletion removes the row, the map entry
 * and, on request, the file. Every access to the map is locked on the map itself.
 */
package com.norvevex.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belrorix.mp3videoconverter.AppConfig;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.db.DBController;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;
import com.norvevex.downloader.notify.DataWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Front of the downloader: hands entries to DownloadService, keeps the live entries it has handled,
 * answers queries from the database and tells the watchers about every change on the main thread.
 */
public class DownloadManager {
    private static DownloadManager instance;

    private final Context context;
    /**
     * Live entries by id, in the order they were first handled. A key leaves only through
     * deleteDownloadEntry, so entries stay here after they complete.
     */
    private final LinkedHashMap<String, DownloadEntry> entries = new LinkedHashMap<>();
    /**
     * Copy-on-write, so the posted loop in notifyUpdate iterates a snapshot while watchers are
     * added or removed, even from inside a callback.
     */
    private final List<DataWatcher> watchers = new CopyOnWriteArrayList<>();
    /**
     * Main-looper handler: notifyUpdate is also called from download threads, and watchers must
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DownloadManager(Context context) {
        this.context = context;
    }

    /** One instance per Application (each Robolectric test has a new one). */
    public static synchronized DownloadManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The reference comparison replaces the manager when the application context differs, and
        // the old map and watchers go with it.
        if (instance == null || instance.context != appContext) {
            instance = new DownloadManager(appContext);
        }
        return instance;
    }

    public void add(DownloadEntry entry) {
        // Set before storing and starting the service, so the stored row and the first
        // notification already show waiting.
        entry.status = DownloadStatus.waiting;
        start(entry, DownloadService.ACTION_ADD);
    }

    public void pause(DownloadEntry entry) {
        start(entry, DownloadService.ACTION_PAUSE);
    }

    public void resume(DownloadEntry entry) {
        start(entry, DownloadService.ACTION_RESUME);
    }

    private void start(DownloadEntry entry, String action) {
        synchronized (entries) {
            // Replaces any earlier object with the same id, so later queries and the service get
            // this one.
            entries.put(entry.id, entry);
        }
        newOrUpdate(entry);
        notifyUpdate(entry);
        // The intent carries a serialized copy of the entry. The service reads the live object
        // back by id, which is why the map must be filled before this call.
        context.startService(new Intent(context, DownloadService.class)
                .putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry)
                .putExtra(DownloadService.KEY_DOWNLOAD_ACTION, action));
    }

    public void addObserver(DataWatcher watcher) {
        // Duplicates, as judged by the watcher's equals, are skipped, so one watcher hears each
        // change once.
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public void removeObserver(DataWatcher watcher) {
        watchers.remove(watcher);
    }

    /** Posts the entry to every registered watcher on the main thread. */
    public void notifyUpdate(final DownloadEntry entry) {
        // The same object is posted, so watchers see its fields as they are when the message runs,
        // not as they were when notifyUpdate was called.
        handler.post(() -> {
            for (DataWatcher watcher : watchers) {
                watcher.notifyUpdate(entry);
            }
        });
    }

    /** The live entry if the manager has handled it, else the stored one, else null. */
    public DownloadEntry queryDownloadEntry(String id) {
        synchronized (entries) {
            DownloadEntry entry = entries.get(id);
            if (entry != null) {
                return entry;
            }
        }
        // Falls back to a fresh object built from the database row, which is not added to the map.
        // The result is null when no row exists or the query fails.
        return DBController.getInstance(context).queryById(id);
    }

    public ArrayList<DownloadEntry> queryAllCompletedEntries() {
        return query(true, false);
    }

    public ArrayList<DownloadEntry> queryAllCompletedEntriesByMusic() {
        return query(true, true);
    }

    public ArrayList<DownloadEntry> queryAllDownloadingEntries() {
        return query(false, false);
    }

    public ArrayList<DownloadEntry> queryAllDownloadingEntriesByMusic() {
        return query(false, true);
    }

    /** Stored entries in stored order, each as the live object where there is one, by status. */
    private ArrayList<DownloadEntry> query(boolean completed, boolean musicOnly) {
        ArrayList<DownloadEntry> result = new ArrayList<>();
        // Every row is read even for a filtered result. For example, with completed false and
        // musicOnly true, a paused entry of type AppConfig.MUSIC is kept and a completed one is
        // dropped.
        for (DownloadEntry entry : DBController.getInstance(context).queryAll()) {
            synchronized (entries) {
                // The live object wins, so a running download shows its in-memory status and
                // progress, which can be newer than the stored row.
                DownloadEntry live = entries.get(entry.id);
                if (live != null) {
                    entry = live;
                }
            }
            // When completed is true, only the completed status passes. When it is false, every
            // other status passes, including paused, error and cancelled.
            if ((entry.status == DownloadStatus.completed) == completed
                    && (!musicOnly || AppConfig.MUSIC.equals(entry.type))) {
                result.add(entry);
            }
        }
        return result;
    }

    public boolean isContainName(String name) {
        for (DownloadEntry entry : DBController.getInstance(context).queryAll()) {
            // The match is exact and covers all stored rows. A failed query yields an empty list,
            // so the answer is then false.
            if (name.equals(entry.name)) {
                return true;
            }
        }
        return false;
    }

    public void newOrUpdate(DownloadEntry entry) {
        DBController.getInstance(context).newOrUpdate(entry);
    }

    public void deleteDownloadEntry(boolean deleteFile, DownloadEntry entry) {
        DBController.getInstance(context).deleteByEntry(entry);
        synchronized (entries) {
            entries.remove(entry.id);
        }
        // The file is deleted only when asked and only when a path is set. A file that is already
        // gone is not reported.
        if (deleteFile && entry.path != null) {
            new File(entry.path).delete();
        }
    }
}
