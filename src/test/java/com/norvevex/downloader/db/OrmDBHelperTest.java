/*
 * Builds by hand a version-2 database at the helper's path whose DownloadEntry table has no type
 * column, then opens it through DBController so the helper must upgrade it. The test checks that
 * both rows keep their values and that type reads as null. It also checks that writes to downloads
 * and search history work and that the stored version ends at 3.
 */
package com.norvevex.downloader.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.belrorix.mp3videoconverter.AppConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;
import com.norvevex.downloader.entities.SearchHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OrmDBHelperTest {
    @Test
    public void version2DatabaseOpensAtVersion3WithItsRows() {
        Application app = RuntimeEnvironment.getApplication();
        File f = app.getDatabasePath(OrmDBHelper.DB_NAME);
        // A fresh Robolectric app may lack the databases folder, and openOrCreateDatabase needs
        // that folder to exist.
        f.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL("CREATE TABLE `DownloadEntry` (`id` VARCHAR PRIMARY KEY, `url` VARCHAR, `path` VARCHAR,"
                + " `name` VARCHAR, `folder` VARCHAR, `status` VARCHAR, `currentLength` INTEGER,"
                + " `totalLength` INTEGER, `isSupportRange` SMALLINT)");
        // folder, totalLength and isSupportRange are fixed to '', 9 and 0; the six placeholders
        // fill id, url, path, name, status and currentLength.
        String insert = "INSERT INTO `DownloadEntry` VALUES (?, ?, ?, ?, '', ?, ?, 9, 0)";
        old.execSQL(insert, new Object[]{"b.mp3", "http://h/b", "/p/b.mp3", "b.mp3", "completed", 9});
        old.execSQL(insert, new Object[]{"a.mp3", "http://h/a", "/p/a.mp3", "a.mp3", "paused", 4});
        old.setVersion(2);
        old.close();

        DBController db = DBController.getInstance(app);
        assertEquals(2, db.queryAll().size());
        // Expects rows in insertion order, so b, inserted first, comes first.
        DownloadEntry b = db.queryAll().get(0);
        assertEquals("/p/b.mp3", b.path);
        assertEquals(DownloadStatus.completed, b.status);
        DownloadEntry a = db.queryById("a.mp3");
        assertEquals("http://h/a", a.url);
        assertEquals(DownloadStatus.paused, a.status);
        assertEquals(4, a.currentLength);
        // Old rows had no type column, so the test expects null here.
        assertNull(a.type);
        b.type = AppConfig.MUSIC;
        db.newOrUpdate(b);
        assertEquals("b.mp3", DownloadManager.getInstance(app).queryAllCompletedEntriesByMusic().get(0).id);
        db.newOrUpdate(new SearchHistoryEntry("song", "song"));
        assertEquals("song", db.querySearchHistoryAll().get(0).str);
        assertEquals(3, new OrmDBHelper(app).getReadableDatabase().getVersion());
    }
}
