/*
 * Creates and upgrades the SQLite database behind DownloadEntry and SearchHistoryEntry through
 * OrmLite. onCreate creates both tables only if they are missing, so onUpgrade can run its own
 * changes first and then call onCreate to add any table that still does not exist. SQL errors
 * during creation are logged and not rethrown.
 */
package com.norvevex.downloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.code.library.utils.LogUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.norvevex.downloader.db.utils.DatabaseUtil;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.SearchHistoryEntry;

import java.sql.SQLException;

public class OrmDBHelper extends OrmLiteSqliteOpenHelper {
    public static final String DB_NAME = "DB_NAME";
    public static final int DB_VERSION = 3;

    private Context context;

    public OrmDBHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        // Opens DB_NAME at DB_VERSION; the databaseName and databaseVersion arguments are not
        // passed on.
        super(context, DB_NAME, factory, DB_VERSION);
    }

    public OrmDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, DownloadEntry.class);
            TableUtils.createTableIfNotExists(connectionSource, SearchHistoryEntry.class);
        } catch (SQLException e) {
            // The exception is only logged, so the helper carries on even if a table could not be
            // created.
            LogUtils.i("SQLException===" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        // For example, an upgrade from version 2 to 3 runs the ADD step on DownloadEntry and then
        // onCreate, while an upgrade from 3 to a later version runs only onCreate.
        if (oldVer < 3) {
            DatabaseUtil.upgradeTable(sqLiteDatabase, connectionSource, DownloadEntry.class, DatabaseUtil.OPERATION_TYPE.ADD);
        }
        onCreate(sqLiteDatabase, connectionSource);
    }
}
