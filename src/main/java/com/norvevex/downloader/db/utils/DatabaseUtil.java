/*
 * upgradeTable rebuilds a table inside one transaction: it renames the old table, creates the new
 * one from the class's ORMLite mapping, copies the shared columns in rowid order and drops the old
 * copy. When no table exists yet, it only creates one. If any step throws, the finally block ends
 * the transaction without marking it successful, so SQLite rolls back and the old table stays as
 * it was. Only ORMLite's SQLException is caught and logged; other exceptions propagate after the
 * rollback.
 */
package com.norvevex.downloader.db.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.code.library.utils.LogUtils;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table upgrades that keep the stored rows.
 */
public class DatabaseUtil {

    /** ADD: the class gained columns. */
    public enum OPERATION_TYPE {
        ADD
    }

    /**
     * Rebuilds the table of clazz for its current columns and copies the old rows over, keeping
     * the columns that the old and the new table have in common.
     */
    public static <T> void upgradeTable(SQLiteDatabase db, ConnectionSource cs, Class<T> clazz,
                                        OPERATION_TYPE type) {
        String table = DatabaseTableConfig.extractTableName(cs.getDatabaseType(), clazz);
        // The rename fails if a table with this name already exists.
        String temp = table + "_temp";
        db.beginTransaction();
        try {
            List<String> oldColumns = columns(db, table);
            if (oldColumns.isEmpty()) {
                TableUtils.createTableIfNotExists(cs, clazz);
            } else {
                // Renaming sets the old rows aside so that createTable can use the real name with
                // the new set of columns.
                db.execSQL("ALTER TABLE `" + table + "` RENAME TO `" + temp + "`");
                TableUtils.createTable(cs, clazz);
                Set<String> newColumns = new HashSet<>(columns(db, table));
                List<String> common = new ArrayList<>();
                // Old columns that the class no longer maps are dropped, and new columns are left
                // to the new table's defaults. For example, old (id, url) and new (id, url,
                // folder) copy only id and url.
                for (String column : oldColumns) {
                    if (newColumns.contains(column)) {
                        common.add("`" + column + "`");
                    }
                }
                String list = TextUtils.join(", ", common);
                // ORDER BY rowid keeps the insertion order that DBController's list queries rely
                // on.
                db.execSQL("INSERT INTO `" + table + "` (" + list + ") SELECT " + list
                        + " FROM `" + temp + "` ORDER BY rowid");
                db.execSQL("DROP TABLE `" + temp + "`");
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // type appears only in this log line; every operation runs the same rebuild.
            LogUtils.e("upgradeTable " + type + " " + table + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
