/*
 * Robolectric tests of the downloading tab (FragmentVideoDownloading) that drive real downloads
 * from a local HttpServer. The server sends half of each full response and then waits on the go
 * latch, which lets a test pause at a known byte count before releasing the rest. The ranges list
 * records each request's Range header, so a test can tell a resume from a restart. idle hands
 * started intents to the real DownloadService and runs the main looper, because nothing else
 * delivers them here. await polls with idle until a condition holds, and row lays the ListView out
 * by hand before reading its children.
 */
package com.belrorix.mp3videoconverter.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.activity.VideoManageActivity;
import com.norvevex.downloader.DownloadConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentVideoDownloadingTest {
    /**
     * Size of every served file. Its halves (20000 bytes) are the pause point that tests wait for.
     */
    private static final int LEN = 40000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = DownloadManager.getInstance(app);
    /**
     * Holds back the second half of any response that starts at byte 0 until countDown. stop()
     * releases it so that server threads are not left blocked.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    /**
     * Range header of each request in arrival order, with "null" when the header is absent. It is
     * a copy-on-write list because server threads add to it while the test reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private DownloadService service;
    private View root;

    /** LEN bytes: the whole file in two halves, the second after go; a Range from its offset. */
    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, which store reads back for each entry's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a resume request be served while an earlier request is still blocked
        // on go.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Keeps only the digits, so "bytes=1000-" gives 1000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A full response is a 200; a range response is a 206 for the remainder, e.g. 39000
            // bytes from offset 1000.
            x.sendResponseHeaders(from == 0 ? 200 : 206, LEN - from);
            try (OutputStream out = x.getResponseBody()) {
                if (from == 0) {
                    out.write(new byte[LEN / 2]);
                    out.flush();
                    // The wait gives up after 10 s and sends the rest anyway.
                    go.await(10, TimeUnit.SECONDS);
                    from = LEN / 2;
                }
                out.write(new byte[LEN - from]);
            } catch (InterruptedException ignored) {}
        });
        server.start();
        MyApplication.getInstance().initDir();
    }

    @After
    public void stop() {
        go.countDown();
        server.stop(0);
    }

    /**
     * Stores an entry that points at the server, typed MUSIC or VIDEO by extension. When bytes > 0
     * it writes that many zero bytes to the path, so a resume has a partial file to continue from.
     */
    private DownloadEntry store(String name, DownloadStatus status, int bytes) throws Exception {
        String path = DownloadConfig.getConfig().getDownloadPath(name);
        DownloadEntry e = new DownloadEntry(null, "http://127.0.0.1:" + server.getAddress().getPort(), path, name, false, false, name.endsWith(".mp3") ? AppConfig.MUSIC : AppConfig.VIDEO);
        e.status = status;
        manager.newOrUpdate(e);
        if (bytes > 0) try (OutputStream out = new FileOutputStream(path)) { out.write(new byte[bytes]); }
        return e;
    }

    private void start() {
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // Asks for tab 1 and then keeps the downloading fragment's view as root for every lookup.
        VideoManageActivity a = Robolectric.buildActivity(VideoManageActivity.class, new Intent().putExtra("CURREUNT_ITEM", 1)).setup().get();
        for (Object f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentVideoDownloading) root = ((FragmentVideoDownloading) f).getView();
    }

    /** Hands started intents to the real service (startService only records them here). */
    private void idle() {
        // startService only queues the intent here, so each one is passed to onStartCommand by
        // hand until none remain.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(i, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 turns of 10 ms, roughly 10 s, with idle run each turn so that service work and UI
     * updates keep flowing.
     */
    private void await(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    private View row(int i) {
        idle();
        ListView list = root.findViewById(R.id.listview);
        if (list.isLayoutRequested()) { // no frames run here: lay the list out as one would
            int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
            list.measure(spec, spec);
            list.layout(0, 0, 1000, 1000);
        }
        // getChildAt gives null when the list has fewer rows, which the completion test relies on.
        return list.getChildAt(i);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /**
     * A negative row means the view is looked up in the fragment root rather than in a list row.
     */
    private void click(int row, int id) {
        (row < 0 ? root : row(row)).findViewById(id).performClick();
        idle();
    }

    /**
     * A missing file has length 0, which the delete test uses to check removal.
     */
    private int length(String name) {
        return (int) new File(DownloadConfig.getConfig().getDownloadPath(name)).length();
    }

    @Test
    public void rowShowsProgressAndControlPausesAndResumesToTheEnd() throws Exception {
        // An idle entry with no bytes on disk.
        DownloadEntry e = store("a.mp3", DownloadStatus.idle, 0);
        start();
        assertEquals("a.mp3", text(0, R.id.text_name));
        // Feeds two progress updates by hand without any network traffic. The asserted 20 kB/s
        // matches the 20000-byte step between them.
        e.status = DownloadStatus.downloading;
        e.totalLength = LEN;
        for (int n : new int[]{10000, 30000}) {
            e.currentLength = n;
            manager.notifyUpdate(e);
            idle();
        }
        assertEquals("Downloading 30 kB/40 kB", text(0, R.id.text_progress));
        assertEquals("20 kB/s", text(0, R.id.text_speed));
        assertEquals(30000, ((ProgressBar) row(0).findViewById(R.id.progressBar)).getProgress());

        // Resets the in-memory entry so the control click starts a real download from byte 0.
        e.status = DownloadStatus.idle;
        e.currentLength = 0;
        click(0, R.id.btn_download_control);
        // The server stops at LEN/2 until go is released.
        await(() -> manager.queryDownloadEntry("a.mp3").currentLength == LEN / 2);
        // A second click pauses at 20 kB.
        click(0, R.id.btn_download_control);
        assertEquals("Paused 20 kB/40 kB", text(0, R.id.text_progress));
        assertEquals("0KB/s", text(0, R.id.text_speed));
        // Releases go; the resume below asks for a range and is served at once.
        go.countDown();
        click(0, R.id.btn_download_control);
        await(() -> root.findViewById(R.id.rela_nodata).getVisibility() == View.VISIBLE);
        assertEquals(LEN, length("a.mp3"));
        // Exactly two requests: the first without a Range header, and the resume from at least the
        // half point.
        assertEquals(2, ranges.size());
        assertTrue(ranges.get(1), Integer.parseInt(ranges.get(1).replaceAll("\\D", "")) >= LEN / 2);
        // The music-tab button in the empty view moves the pager to tab 0.
        click(-1, R.id.btn_music_tab);
        assertEquals(0, ((ViewPager) root.getRootView().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void completionBroadcastOfTheLastEntryShowsTheEmptyView() throws Exception {
        // A paused entry with 1000 bytes. It is then marked completed in the store, and the
        // broadcast makes the fragment reload with no rows left.
        DownloadEntry e = store("a.mp3", DownloadStatus.paused, 1000);
        start();
        e.status = DownloadStatus.completed;
        manager.newOrUpdate(e);
        app.sendBroadcast(new Intent("DOWNLOAD_COMPLETE"));
        assertNull(row(0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.rela_nodata).getVisibility());
    }

    @Test
    public void controlResumesFailedFromItsBytesAndRestartsCancelled() throws Exception {
        // Released first, so no response waits on it.
        go.countDown();
        store("f.mp3", DownloadStatus.error, 1000);
        store("c.mp3", DownloadStatus.cancelled, 1000);
        start();
        click(1, R.id.btn_download_control);
        click(0, R.id.btn_download_control);
        await(() -> manager.queryAllCompletedEntries().size() == 2);
        // Both files end at LEN: the failed one grew from its 1000 bytes, and the cancelled one
        // was fetched again from 0.
        assertEquals(LEN + LEN, length("f.mp3") + length("c.mp3"));
        // "bytes=1000-" shows the failed entry resumed, and "null" shows the cancelled one
        // restarted without a range.
        assertTrue(ranges.toString(), ranges.contains("bytes=1000-") && ranges.contains("null"));
    }

    @Test
    public void editTicksCountAndDeleteCancelsAndRemovesTicked() throws Exception {
        // v.mp4 is stored too, but the list here holds three rows, as the select-all count of (3)
        // shows.
        store("a.mp3", DownloadStatus.idle, 0);
        store("b.mp3", DownloadStatus.paused, 1000);
        store("c.mp3", DownloadStatus.paused, 1000);
        store("v.mp4", DownloadStatus.paused, 0);
        start();
        // Starts a.mp3 and waits until it sits at the half point, so it is a running task when it
        // is deleted.
        click(0, R.id.btn_download_control);
        await(() -> length("a.mp3") == LEN / 2);
        DownloadEntry running = manager.queryDownloadEntry("a.mp3");
        // The delete icon enters edit mode, showing the bottom bar and a checkbox on each row.
        click(-1, R.id.img_dowbload_delete);
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.checkBox1).getVisibility());
        TextView count = root.findViewById(R.id.delete_count);
        click(0, R.id.checkBox1);
        click(2, R.id.checkBox1);
        assertEquals("(2)", count.getText().toString());
        click(-1, R.id.btn_all_select);
        assertEquals("(3)", count.getText().toString());
        // A second select-all clears every tick, so only rows 0 and 1 are ticked next and c.mp3
        // survives.
        click(-1, R.id.btn_all_select);
        click(0, R.id.checkBox1);
        click(1, R.id.checkBox1);
        assertEquals("(2)", count.getText().toString());
        click(-1, R.id.delete_rela);
        assertEquals(1, ((ListView) root.findViewById(R.id.listview)).getCount());
        assertEquals("c.mp3", text(0, R.id.text_name));
        // Lets the running download end, so the deletion of its entry and file can complete.
        go.countDown();
        synchronized (running) { // the task holds its entry until it ends
            assertEquals(0, length("a.mp3") + length("b.mp3"));
            assertNull(manager.queryDownloadEntry("a.mp3"));
            assertNull(manager.queryDownloadEntry("b.mp3"));
            assertEquals(1000, length("c.mp3"));
        }
    }
}
