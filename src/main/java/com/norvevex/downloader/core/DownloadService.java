/*
 * Serves start commands from DownloadManager on the main thread: each resolves the entry to the
 * manager's live object and then adds, pauses or resumes it. A start registers a new DownloadTask
 * under the entry id and flags any older task stopped. Pool threads run the tasks, and locking on
 * the entry holds a second task for the same download until the first has closed its file. Pausing
 * or cancelling removes the task and sets its flag, which the read loop checks between buffers.
 * Status changes go through update, which stores and notifies; progress between changes is only
 * notified.
 */
package com.norvevex.downloader.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.code.library.utils.LogUtils;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads entries over HTTP into entry.path on a pool of three threads. DownloadManager starts
 * it with the entry under KEY_DOWNLOAD_ENTRY and one of the ACTION_* strings under
 * KEY_DOWNLOAD_ACTION.
 */
public class DownloadService extends Service {
    public static final String KEY_DOWNLOAD_ENTRY = "KEY_DOWNLOAD_ENTRY";
    public static final String KEY_DOWNLOAD_ACTION = "KEY_DOWNLOAD_ACTION";
    public static final String ACTION_ADD = "ACTION_ADD";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_RESUME = "ACTION_RESUME";
    // Once a second: the downloading list shows the bytes between two updates as the speed per second.
    private static final int NOTIFY_INTERVAL = 1000;

    /**
     * Three daemon threads, so at most three downloads run at once and further tasks wait in the
     * pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "DownloadService");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The current task per entry id. It is concurrent because download threads remove from it in
     * finish while the main thread puts and removes.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Used to send the completion broadcast from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MyBinder binder = new MyBinder();

    /**
     * Local binding hands out the service object itself, so a bound caller can reach cancelEntry
     * and cancelDownload.
     */
    public class MyBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an entry are ignored. START_NOT_STICKY keeps the system from restarting
        // the service with a null intent after it is killed.
        if (intent == null || !intent.hasExtra(KEY_DOWNLOAD_ENTRY)) {
            return START_NOT_STICKY;
        }
        DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra(KEY_DOWNLOAD_ENTRY);
        // Work on the manager's live entry, which the lists show (the intent may hold a copy).
        DownloadEntry live = manager().queryDownloadEntry(entry.id);
        // A null here means there is neither a map entry nor a row, and the deserialized copy is
        // used instead.
        if (live != null) {
            entry = live;
        }
        String action = intent.getStringExtra(KEY_DOWNLOAD_ACTION);
        if (ACTION_ADD.equals(action)) {
            start(entry, false);
        } else if (ACTION_PAUSE.equals(action)) {
            // The service lock makes stopping and marking paused one step. A task's report and
            // finish take the same lock, so they see stopped before they could write downloading
            // or completed.
            synchronized (this) {
                stop(entry);
                update(entry, DownloadStatus.paused);
            }
        } else if (ACTION_RESUME.equals(action)) {
            // Marked waiting first, so the list shows it while the task waits for a pool thread;
            // the task then reports downloading.
            update(entry, DownloadStatus.waiting);
            start(entry, true);
        }
        return START_NOT_STICKY;
    }

    /** Stops the entry's task, if it has one, and marks the entry cancelled. */
    public synchronized void cancelEntry(DownloadEntry entry) {
        // An entry with no registered task keeps its status. Only one whose task was actually
        // stopped becomes cancelled.
        if (stop(entry)) {
            update(entry, DownloadStatus.cancelled);
        }
    }

    /** Stops the entry's task and removes the entry and its partial file. */
    public synchronized void cancelDownload(DownloadEntry entry) {
        stop(entry);
        // Set without storing because the row is deleted next, yet anyone holding the object still
        // reads cancelled.
        entry.status = DownloadStatus.cancelled;
        manager().deleteDownloadEntry(true, entry);
    }

    private DownloadManager manager() {
        return DownloadManager.getInstance(this);
    }

    private synchronized void start(DownloadEntry entry, boolean resume) {
        DownloadTask task = new DownloadTask(entry, resume);
        // The old task is only flagged. Its own finish later leaves this new task in the map,
        // because finish removes by key and value together.
        DownloadTask old = tasks.put(entry.id, task);
        if (old != null) {
            old.stopped = true;
        }
        // If the old task is still in its loop, the new one blocks on the entry lock and holds a
        // pool thread until the old one returns.
        executor.execute(task);
    }

    /**
     * Returns whether a task was registered. That task's thread exits at its next loop check,
     * after any read in progress returns.
     */
    private boolean stop(DownloadEntry entry) {
        DownloadTask task = tasks.remove(entry.id);
        if (task != null) {
            task.stopped = true;
        }
        return task != null;
    }

    /** Sets the status, stores the entry and tells the watchers. */
    private void update(DownloadEntry entry, DownloadStatus status) {
        // This changes the shared live object, so lists holding it see the new status even before
        // the posted notification runs.
        entry.status = status;
        manager().newOrUpdate(entry);
        manager().notifyUpdate(entry);
    }

    private class DownloadTask implements Runnable {
        final DownloadEntry entry;
        final boolean resume;
        /**
         * Volatile, so the worker thread sees a flag set from the main thread without taking a
         * lock.
         */
        volatile boolean stopped;

        DownloadTask(DownloadEntry entry, boolean resume) {
            this.entry = entry;
            this.resume = resume;
        }

        @Override
        public void run() {
            // One task per entry at a time: a resume waits for the paused task to close the file.
            synchronized (entry) {
                // A task that was replaced or stopped while waiting in the queue or on the entry
                // lock exits without opening the file.
                if (stopped) {
                    return;
                }
                try {
                    download();
                } catch (IOException e) {
                    LogUtils.e("download " + entry.url + ": " + e);
                    // Any IO or HTTP failure ends as error, unless the task was stopped; finish
                    // then leaves the status untouched.
                    finish(DownloadStatus.error);
                }
            }
        }

        /** Status changes of a task that was stopped (paused, cancelled, replaced) are dropped. */
        private boolean report(DownloadStatus status) {
            synchronized (DownloadService.this) {
                if (!stopped) {
                    update(entry, status);
                }
                return !stopped;
            }
        }

        private boolean finish(DownloadStatus status) {
            synchronized (DownloadService.this) {
                tasks.remove(entry.id, this);
                // Removal and the report happen under one service lock, so a pause cannot slip in
                // between them.
                return report(status);
            }
        }

        private void download() throws IOException {
            File file = new File(entry.path);
            // A resume continues from the bytes already on disk. For example, a 300000-byte
            // partial file gives currentLength 300000 and the header bytes=300000-. Without a
            // resume, the count starts at zero.
            entry.currentLength = resume && file.exists() ? (int) file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (entry.currentLength > 0) {
                    // Range is sent only when there is something to skip; zero requests the whole
                    // body.
                    connection.setRequestProperty("Range", "bytes=" + entry.currentLength + "-");
                }
                int code = connection.getResponseCode();
                // 206 means the server honoured the Range, so the bytes are appended to the
                // existing file.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    entry.isSupportRange = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // 200 means the full body is coming, so the count restarts and the stream
                    // below truncates the file instead of appending, because its append flag
                    // follows currentLength > 0.
                    entry.currentLength = 0;
                    entry.isSupportRange =
                            "bytes".equals(connection.getHeaderField("Accept-Ranges"));
                } else {
                    // Any other code, such as 404 or 416, becomes an IOException that run turns
                    // into error.
                    throw new IOException("HTTP " + code);
                }
                int length = connection.getContentLength();
                // Content-Length counts only the remaining bytes, so the total adds what is
                // already on disk: 700000 remaining after 300000 gives 1000000. An unknown length
                // of -1 gives 0 until the end.
                entry.totalLength = length < 0 ? 0 : length + entry.currentLength;
                // A pause during connect returns here, before any file is opened or created.
                if (!report(DownloadStatus.downloading)) {
                    return;
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                byte[] buffer = new byte[8192];
                long lastNotify = System.currentTimeMillis();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, entry.currentLength > 0)) {
                    int count;
                    // stopped is checked before each read, so a pause ends the loop after at most
                    // one more buffer and leaves the partial file for a later resume.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        entry.currentLength += count;
                        long now = System.currentTimeMillis();
                        if (now - lastNotify >= NOTIFY_INTERVAL) {
                            lastNotify = now;
                            // Progress reaches the watchers without a database write, at most once
                            // per NOTIFY_INTERVAL. The stored currentLength changes only with the
                            // next status update.
                            manager().notifyUpdate(entry);
                        }
                    }
                }
                if (entry.totalLength <= 0) {
                    // With no known length, the bytes received become the total, so currentLength
                    // equals totalLength on completion.
                    entry.totalLength = entry.currentLength;
                }
                // Completion is decided by the end of the stream, not by comparing the lengths. A
                // loop ended by stopped also gets here, but finish drops completed for a stopped
                // task, so no broadcast is sent.
                if (finish(DownloadStatus.completed)) {
                    handler.post(() -> sendBroadcast(new Intent("DOWNLOAD_COMPLETE")));
                }
            } finally {
                // Runs on every path: a bad status code, an early stopped return and a normal
                // finish.
                connection.disconnect();
            }
        }
    }
}
