/*
 * Keeps one DBController per application context, holding the ORMLite DAOs for download entries
 * and search history that the constructor gets from OrmDBHelper. Writes and deletes are
 * synchronized on the instance, and reads are not. Every method catches SQLException, logs it and
 * falls back to doing nothing, returning null or returning an empty list. Both list queries order
 * by SQLite's rowid, so rows come back in the order they were first inserted.
 */
package com.norvevex.downloader.db;

import android.content.Context;

import com.code.library.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.SearchHistoryEntry;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Storage of download entries and search history over OrmDBHelper.
 */
public class DBController {
    private static DBController instance;

    /**
     * Compared by reference in getInstance to detect a new application.
     */
    private final Context appContext;
    private Dao<DownloadEntry, String> downloadDao;
    private Dao<SearchHistoryEntry, String> searchDao;

    private DBController(Context appContext) {
        this.appContext = appContext;
        OrmDBHelper helper = new OrmDBHelper(appContext);
        try {
            downloadDao = helper.getDao(DownloadEntry.class);
            searchDao = helper.getDao(SearchHistoryEntry.class);
        } catch (SQLException e) {
            LogUtils.e("DBController: " + e.getMessage());
        }
    }

    /** One instance per Application (each Robolectric test has a new one). */
    public static synchronized DBController getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance and opens a new helper.
        if (instance == null || instance.appContext != appContext) {
            instance = new DBController(appContext);
        }
        return instance;
    }

    public ArrayList<SearchHistoryEntry> querySearchHistoryAll() {
        try {
            // rowid order lists searches in the order they were first saved. Saving the same id
            // again updates the row in place, so it keeps its position.
            return new ArrayList<>(searchDao.queryBuilder().orderByRaw("rowid").query());
        } catch (SQLException e) {
            LogUtils.e("querySearchHistoryAll: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public synchronized void newOrUpdate(SearchHistoryEntry entry) {
        try {
            // Keyed by id, so repeating a search with the same id updates that row rather than
            // adding another.
            searchDao.createOrUpdate(entry);
        } catch (SQLException e) {
            LogUtils.e("newOrUpdate: " + e.getMessage());
        }
    }

    public synchronized void deleteByEntry(SearchHistoryEntry entry) {
        try {
            // Deletes by the entry's id, whatever its other fields hold.
            searchDao.delete(entry);
        } catch (SQLException e) {
            LogUtils.e("deleteByEntry: " + e.getMessage());
        }
    }

    public synchronized void newOrUpdate(DownloadEntry entry) {
        try {
            // Inserts when no row has this id; otherwise every stored column, including status and
            // both lengths, is overwritten from the object.
            downloadDao.createOrUpdate(entry);
        } catch (SQLException e) {
            LogUtils.e("newOrUpdate: " + e.getMessage());
        }
    }

    public synchronized void deleteByEntry(DownloadEntry entry) {
        try {
            downloadDao.delete(entry);
        } catch (SQLException e) {
            LogUtils.e("deleteByEntry: " + e.getMessage());
        }
    }

    public DownloadEntry queryById(String id) {
        try {
            // Returns a new object built from the row, or null when no row matches.
            return downloadDao.queryForId(id);
        } catch (SQLException e) {
            LogUtils.e("queryById: " + e.getMessage());
            return null;
        }
    }

    /** All stored entries in the order they were first stored. */
    public ArrayList<DownloadEntry> queryAll() {
        try {
            return new ArrayList<>(downloadDao.queryBuilder().orderByRaw("rowid").query());
        } catch (SQLException e) {
            LogUtils.e("queryAll: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
