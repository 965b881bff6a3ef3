/*
 * Runs the downloader end to end under Robolectric against a local HTTP server. serve answers each
 * request from the byte its Range header names and records that header in the shared range field.
 * run queues an entry, hands the service the intent the manager started, then polls the database
 * until the wanted status appears or about five seconds pass. One test resumes a partly written
 * file and then stores a 404 as an error. The other checks that queryDownloadEntry prefers the
 * live entry, then the stored row, then gives null.
 */
package com.norvevex.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrorix.mp3videoconverter.AppConfig;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.db.DBController;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = DownloadManager.getInstance(app);
    private String range;

    /** Serves data from the Range's first byte (206) or whole (200); paths with "missing" get 404. */
    private HttpServer serve(byte[] data) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            range = x.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the header, so "bytes=7000-" gives 7000, and no header
            // gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (x.getRequestURI().getPath().contains("missing")) {
                // A length of -1 sends the 404 with no body.
                x.sendResponseHeaders(404, -1);
            } else {
                // For the resumed file this is 20000 - 7000 = 13000 bytes, sent with status 206.
                x.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                x.getResponseBody().write(data, from, data.length - from);
            }
            x.close();
        });
        s.start();
        return s;
    }

    private DownloadEntry run(DownloadEntry e, boolean resume, DownloadStatus until) throws Exception {
        if (resume) manager.resume(e); else manager.add(e);
        Robolectric.setupService(DownloadService.class)
                .onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Up to 500 rounds of 10 ms; on timeout the last stored row is returned anyway and the
        // caller's assertions fail.
        for (int i = 0; i < 500 && DBController.getInstance(app).queryById(e.id).status != until; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return DBController.getInstance(app).queryById(e.id);
    }

    @Test
    public void resumesFromTheBytesItHasAndStoresErrors() throws Exception {
        byte[] data = new byte[20000];
        new java.util.Random(1).nextBytes(data);
        HttpServer server = serve(data);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File file = new File(app.getFilesDir(), "r.mp3");
        // Pre-writes the first 7000 bytes so the download has to continue from the file's length,
        // which the Range assertion checks.
        Files.write(file.toPath(), Arrays.copyOf(data, 7000));
        DownloadEntry e = new DownloadEntry("", base + "/r.mp3", file.getPath(), "r.mp3", false, false, AppConfig.MUSIC);

        DownloadEntry stored = run(e, true, DownloadStatus.completed);
        assertEquals("bytes=7000-", range);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(DownloadStatus.completed, stored.status);
        assertEquals(20000, stored.totalLength);
        assertEquals(20000, stored.currentLength);

        DownloadEntry bad = new DownloadEntry("", base + "/missing.mp3",
                new File(app.getFilesDir(), "m.mp3").getPath(), "m.mp3", false, false, AppConfig.MUSIC);
        assertEquals(DownloadStatus.error, run(bad, false, DownloadStatus.error).status);
        assertEquals(DownloadStatus.error, manager.queryDownloadEntry("m.mp3").status);
        server.stop(0);
    }

    @Test
    public void queryDownloadEntryIsLiveThenStoredThenNull() {
        // The entry is only paused, never added, and queryDownloadEntry is expected to return this
        // same object.
        DownloadEntry live = new DownloadEntry("", "http://127.0.0.1:9/a.mp3", "/x/a.mp3", "a.mp3", false, false, AppConfig.MUSIC);
        manager.pause(live);
        assertSame(live, manager.queryDownloadEntry("a.mp3"));
        DownloadEntry stored = new DownloadEntry("", "u", "/x/b.mp3", "b.mp3", false, false, AppConfig.VIDEO);
        // Saved only in the database, so the lookup builds a new object from the row.
        DBController.getInstance(app).newOrUpdate(stored);
        DownloadEntry found = manager.queryDownloadEntry("b.mp3");
        assertNotSame(stored, found);
        assertEquals("/x/b.mp3", found.path);
        assertNull(manager.queryDownloadEntry("c.mp3"));
    }
}
