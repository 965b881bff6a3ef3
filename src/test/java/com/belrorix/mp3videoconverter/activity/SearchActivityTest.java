/*
 * Robolectric tests of SearchActivity's in-app browser. They cover searching and direct URLs,
 * toolbar navigation, interception of requests to one host, the search-history suggestion list,
 * and downloading an audio file the page loads. The download test runs a loopback HTTP server and
 * the DownloadService itself. It polls the main looper until the completion broadcast arrives,
 * then checks the saved file and its database entry. Every helper works on the field a, which each
 * start() replaces with a freshly set-up activity.
 */
package com.belrorix.mp3videoconverter.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.dialog.DownloadDialog;
import com.belrorix.mp3videoconverter.dialog.DownloadTipsDialog;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.db.DBController;
import com.norvevex.downloader.entities.DownloadEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The prefix every search query is appended to exactly as typed, as the "hello" case shows.
     */
    private static final String CSE = "https://cse.google.com/cse?cx=YOUR_CSE_ID&num=10&q=";
    private SearchActivity a;

    private ShadowWebView start() {
        a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private void type(String s) {
        ((EditText) a.findViewById(R.id.edittext)).setText(s);
    }

    /**
     * RecyclerView creates view holders only after a measure and layout pass, so the view is
     * forced to 480x1600 first. Row i sits at adapter position i + 1. With two stored entries the
     * adapter reports four items.
     */
    private View row(int i) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text_str)).getText().toString();
    }

    @Test
    public void searchesBrowsesAndKeepsHistory() throws Exception {
        ShadowWebView web = start();
        click(R.id.img_search);
        // An empty field yields a toast instead of a search.
        assertEquals("Search data is empty", ShadowToast.getTextOfLatestToast());
        type("hello");
        click(R.id.img_search);
        assertEquals(CSE + "hello", web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) a.findViewById(R.id.webview)).getSettings().getMixedContentMode());
        // A full URL is loaded as typed, not appended to the search prefix.
        type("http://example.org/a");
        click(R.id.img_search);
        assertEquals("http://example.org/a", web.getLastLoadedUrl());
        // Both inputs are stored, and the first search comes first in the history. The suggestion
        // rows later follow the same order.
        assertEquals("hello", DBController.getInstance(a).querySearchHistoryAll().get(0).str);
        click(R.id.img_clear);
        assertEquals("", ((EditText) a.findViewById(R.id.edittext)).getText().toString());
        click(R.id.img_home);
        // Home loads the bare prefix with no query.
        assertEquals(CSE, web.getLastLoadedUrl());
        click(R.id.img_refresh);
        // Refresh reloads the current page instead of loading a new URL.
        assertEquals(1, web.getReloadInvocations());
        web.pushEntryToHistory("p1");
        web.pushEntryToHistory("p2");
        // With p1 and p2 pushed, back moves to p1 and forward returns to p2.
        click(R.id.img_previous);
        assertEquals("p1", ((WebView) a.findViewById(R.id.webview)).getUrl());
        click(R.id.img_next);
        assertEquals("p2", ((WebView) a.findViewById(R.id.webview)).getUrl());
        // Requests to this host are answered with a bundled HTML page. The checks below require it
        // to match the asset byte for byte.
        var yt = web.getWebViewClient().shouldInterceptRequest((WebView) a.findViewById(R.id.webview), "https://youtube.com/x");
        assertEquals("text/html", yt.getMimeType());
        assertArrayEquals(a.getAssets().open("html/youtube_not_supported.html").readAllBytes(), yt.getData().readAllBytes());

        // A new activity uses the same database, so the history from the first half is still
        // there.
        web = start();
        type("h");
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("http://example.org/a", text(row(1)));
        // Tapping a suggestion runs that entry as a search, so "hello" goes through the prefix
        // again.
        row(0).performClick();
        assertEquals(CSE + "hello", web.getLastLoadedUrl());
        // Removing a row deletes it from the database as well, and the next entry moves up to row
        // 0.
        row(0).findViewById(R.id.btn_remove).performClick();
        assertEquals("http://example.org/a", text(row(0)));
        assertEquals(1, DBController.getInstance(a).querySearchHistoryAll().size());
    }

    @Test
    public void downloadsTheSongThePagePlays() throws Exception {
        byte[] song = "ID3 fake mp3 bytes".getBytes();
        // Port 0 lets the system pick a free port. The handler answers every path with the same
        // bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, song.length);
            x.getResponseBody().write(song);
            x.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowWebView web = start();
        click(R.id.img_download);
        // Before the page has loaded any audio resource, the download control only offers the tips
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadTipsDialog);
        ShadowDialog.getLatestDialog().dismiss();

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/song.mp3";
        // Reporting this resource load is how the page's audio URL reaches the activity.
        web.getWebViewClient().onLoadResource((WebView) a.findViewById(R.id.webview), url);
        Object js = web.getJavascriptInterface("local_obj");
        // The bridge method is not public, so it is called through reflection. The title "Song by
        // Someone" later becomes the file name "Song .mp3".
        Method m = js.getClass().getDeclaredMethod("getSoundCloudTitle", String.class);
        m.setAccessible(true);
        m.invoke(js, "Song by Someone");
        // Idling runs whatever the bridge call queued on the main thread before the selected state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.img_download).isSelected());

        // Robolectric does not run started services on its own, so the captured intent is handed
        // to a directly created service.
        Robolectric.setupService(DownloadService.class).onStartCommand(download(), 0, 1);
        // Polls up to 500 times at 10 ms, about 5 s, for any broadcast. Each pass idles the main
        // looper so results posted from the download thread are delivered.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("DOWNLOAD_COMPLETE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        server.stop(0);
        // The saved file is named after the page title, not after the song.mp3 in the URL.
        assertArrayEquals(song, Files.readAllBytes(new File(MyApplication.getInstance().getMP3_PATH(), "Song .mp3").toPath()));
        DownloadEntry done = DownloadManager.getInstance(app).queryAllCompletedEntriesByMusic().get(0);
        assertEquals("Song .mp3", done.name);
        assertEquals(AppConfig.MUSIC, done.type);
        // Once "Song .mp3" is stored, a second download's entry gets a prefix of digits and a
        // hyphen.
        assertTrue(entry(download()).name.matches("\\d+-Song \\.mp3"));

        WebView view = a.findViewById(R.id.webview);
        // A page start clears the song that was caught. With only a new title and no new resource,
        // the control falls back to the tips dialog. The assertion message describes the case that
        // fails.
        web.getWebViewClient().onPageStarted(view, "http://127.0.0.1/next", null);
        m.invoke(js, "Next page");
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.img_download);
        assertTrue("the last page's song is offered", ShadowDialog.getLatestDialog() instanceof DownloadTipsDialog);
        // A new resource plus its title makes the dialog name the new song.
        web.getWebViewClient().onLoadResource(view, url.replace("song", "abby"));
        m.invoke(js, "Abby Road by Them");
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.img_download);
        assertEquals("Abby Road .mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_name)).getText().toString());
    }

    /** Presses the download control, checks the dialog's name, presses its Download button. */
    private Intent download() {
        click(R.id.img_download);
        DownloadDialog d = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertEquals("Song .mp3", ((TextView) d.findViewById(R.id.text_name)).getText().toString());
        ((ViewGroup) d.findViewById(R.id.linear_format)).getChildAt(0).performClick();
        assertFalse(d.isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static DownloadEntry entry(Intent i) {
        // The entry travels as a serializable extra under the service's key.
        return (DownloadEntry) i.getSerializableExtra(DownloadService.KEY_DOWNLOAD_ENTRY);
    }
}
