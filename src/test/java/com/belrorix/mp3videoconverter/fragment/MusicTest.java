/*
 * Robolectric tests of the music tab (FragmentVideoDownloadedMusic) and the PlayManager singleton
 * behind it. store creates empty files in the MP3 directory and gives them durations through the
 * MediaMetadataRetriever and MediaPlayer shadows, then records them as completed MUSIC entries.
 * start opens VideoManageActivity on its default tab and waits until one row per file is shown.
 * Tests act through rows, the mini panel, the row's more sheet, the play screen and media-button
 * broadcasts, and read results from pm, toasts, started intents and the notification shadow.
 */
package com.belrorix.mp3videoconverter.fragment;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.belrorix.mp3videoconverter.activity.SearchActivity;
import com.belrorix.mp3videoconverter.activity.VideoManageActivity;
import com.belrorix.mp3videoconverter.music.activity.PlayDetailActivity;
import com.belrorix.mp3videoconverter.widjet.ProgressBar;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.entities.DownloadEntry;
import com.pelsanex.media.manager.PlayManager;
import com.pelsanex.media.manager.ruler.Rulers;
import com.pelsanex.media.receiver.RemoteControlReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the app plays through, so song() and isPlaying() reflect what the UI
     * started.
     */
    private final PlayManager pm = PlayManager.getInstance(app);
    private View root;

    /**
     * The file is empty; the two shadows supply the duration for both the metadata reader and the
     * player, so rows show it and playback ends after it.
     */
    private DownloadEntry store(String name, int ms) throws Exception {
        File f = new File(MyApplication.getInstance().getMP3_PATH(), name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        String p = f.getPath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(ms, 0));
        // "u" is only a placeholder URL; the entry's path points at the created file.
        DownloadEntry e = new DownloadEntry(null, "u", p, name, false, false, AppConfig.MUSIC);
        e.status = DownloadEntry.DownloadStatus.completed;
        DownloadManager.getInstance(app).newOrUpdate(e);
        return e;
    }

    /** Stores a.mp3 (2 s), b.mp3 (3 s), ... and opens the Music tab. */
    private void start(String... names) throws Exception {
        // Durations grow with position: a is 2000 ms, b 3000 ms, c 4000 ms.
        for (int i = 0; i < names.length; i++) store(names[i], (i + 2) * 1000);
        DownloadService s = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), s.onBind(null));
        VideoManageActivity act = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentVideoDownloadedMusic) root = f.getView();
        // Rows appear only after loading finishes, so this polls instead of asserting at once.
        waitFor(() -> rows() == names.length);
    }

    /**
     * Up to 300 turns, about 3 s, running the main looper before each sleep.
     */
    private void waitFor(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    private RecyclerView list() {
        return root.findViewById(R.id.recyclerView);
    }

    private int rows() {
        // Counts 0 while the list is hidden, which covers the empty view.
        return list().getVisibility() == View.VISIBLE ? list().getChildCount() : 0;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Finds a laid-out row by its displayed name; a missing name fails with that name as the
     * message.
     */
    private View row(String name) {
        for (int i = 0; i < rows(); i++)
            if (text(list().getChildAt(i), R.id.video_name).equals(name)) return list().getChildAt(i);
        throw new AssertionError(name);
    }

    private void click(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String song() {
        return pm.getCurrentSong().getDisplayName();
    }

    /**
     * Depth-first search for the first TextView whose text equals t. It returns what performClick
     * returns, so a match that does nothing still stops the search.
     */
    private boolean clickText(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    /** The row's more button, then the sheet item with this text. */
    private void more(String name, int item) {
        click(row(name), R.id.img_video_more);
        // The sheet opened by the more button is the latest dialog, and its items are found by
        // their visible text.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(item)));
    }

    private void rename(String name, String to) {
        more(name, R.string.rename);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText(to);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the key as the system does: to the receiver that the app registered with AudioManager. */
    private void key(int action, int code) {
        // FLAG_NO_CREATE returns null unless a PendingIntent for this receiver already exists, so
        // the assert fails if the app never registered one.
        Intent registered = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, RemoteControlReceiver.class));
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, registered, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull("no media button receiver registered", pi);
        // Copies the registered intent and attaches the key event, then delivers it as a
        // broadcast.
        app.sendBroadcast(new Intent(shadowOf(pi).getSavedIntent()).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsNewestFirstReloadsAndShowsEmptyView() throws Exception {
        // Rule 1 is stored before start, and pm is expected to load it as the single-loop rule.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("rule", 1).commit();
        start("a.mp3", "b.mp3");
        // b was stored after a and is listed first, newest at top.
        assertEquals("b.mp3", text(list().getChildAt(0), R.id.video_name));
        // 3000 ms shows as 00:03; c's 65000 ms below shows as 01:05.
        assertEquals("00:03", text(list().getChildAt(0), R.id.video_size));
        assertEquals("00:02", text(list().getChildAt(1), R.id.video_size));
        assertSame(Rulers.RULER_SINGLE_LOOP, pm.getRule());

        DownloadEntry c = store("c.mp3", 65000);
        app.sendBroadcast(new Intent("DOWNLOAD_COMPLETE"));
        waitFor(() -> rows() == 3);
        assertEquals("01:05", text(list().getChildAt(0), R.id.video_size));

        // Deleting every completed entry and broadcasting leaves the empty layout, whose add
        // button opens SearchActivity with a search URL.
        for (DownloadEntry e : DownloadManager.getInstance(app).queryAllCompletedEntries())
            DownloadManager.getInstance(app).deleteDownloadEntry(true, e);
        app.sendBroadcast(new Intent("DOWNLOAD_COMPLETE"));
        waitFor(() -> root.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        click(root, R.id.add_video);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("https://m.soundcloud.com/search?q=artist", it.getStringExtra("URL"));
    }

    @Test
    public void rowPlaysAndMiniPanelControlsPlayback() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        click(row("b.mp3"), R.id.root);
        assertTrue(pm.isPlaying());
        assertEquals("b.mp3", song());
        assertEquals("b.mp3", text(root, R.id.main_mini_title));
        assertEquals("00:03", text(root, R.id.main_mini_artist_album));
        // After 1.5 s of b, the bar reads 1000 of b's 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ProgressBar pb = root.findViewById(R.id.main_mini_progress_bar);
        assertEquals(3000, pb.getMax());
        assertEquals(1000, pb.getProgress());

        click(root, R.id.main_mini_action_play_pause);
        assertFalse(pm.isPlaying());
        click(root, R.id.main_mini_action_play_pause);
        assertTrue(pm.isPlaying());

        // The list order is c, b, a. Next goes from b to a and then wraps from a to c, and
        // previous goes from c back to a.
        click(root, R.id.main_mini_action_next);
        assertEquals("a.mp3", song());
        click(root, R.id.main_mini_action_next);
        assertEquals("c.mp3", song());
        click(root, R.id.main_mini_action_previous);
        assertEquals("a.mp3", song());
        assertEquals("a.mp3", text(root, R.id.main_mini_title));

        // a lasts 2000 ms, so after 2.1 s playback has moved past it, wrapping to c.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("c.mp3", song());
        assertTrue(pm.isPlaying());

        // With the current file removed, play/pause only shows a toast and playback keeps its
        // state.
        new File(pm.getCurrentSong().getPath()).delete();
        click(root, R.id.main_mini_action_play_pause);
        assertEquals("This music not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(pm.isPlaying());
    }

    @Test
    public void playScreenControlsPlaybackAndStoresRule() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        click(row("b.mp3"), R.id.root);
        // Tapping the mini panel starts PlayDetailActivity, which is then built from that same
        // intent.
        click(root, R.id.main_mini_panel);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayDetailActivity.class.getName(), it.getComponent().getClassName());
        View d = Robolectric.buildActivity(PlayDetailActivity.class, it).setup().get().getWindow().getDecorView();
        assertEquals("b.mp3", text(d, R.id.play_detail_name));

        click(d, R.id.play_detail_play_pause);
        assertFalse(pm.isPlaying());
        click(d, R.id.play_detail_next);
        assertEquals("a.mp3", song());
        assertEquals("a.mp3", text(d, R.id.play_detail_name));
        click(d, R.id.play_detail_previous);
        assertEquals("b.mp3", song());

        // The mode button stores rule 1 under "rule" and switches pm to single loop.
        click(d, R.id.play_detail_mode);
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("rule", 0));
        assertSame(Rulers.RULER_SINGLE_LOOP, pm.getRule());
    }

    @Test
    public void rowActionsRenameDeleteShare() throws Exception {
        start("a.mp3", "b.mp3");
        // A name with ":" is rejected with a toast.
        rename("a.mp3", "x:y");
        assertEquals("Can not contains : or / ", ShadowToast.getTextOfLatestToast());
        // "b" collides with the existing b.mp3.
        rename("a.mp3", "b");
        assertEquals(app.getString(R.string.file_already_exist), ShadowToast.getTextOfLatestToast());
        rename("a.mp3", "z");
        // The renamed row keeps its position as the second row.
        waitFor(() -> rows() == 2 && text(list().getChildAt(1), R.id.video_name).equals("z.mp3"));
        File z = new File(MyApplication.getInstance().getMP3_PATH(), "z.mp3");
        assertTrue(z.exists());
        assertFalse(new File(MyApplication.getInstance().getMP3_PATH(), "a.mp3").exists());
        // The entry is still found under its old name, but its path now points at z.mp3.
        assertEquals(z.getPath(), DownloadManager.getInstance(app).queryDownloadEntry("a.mp3").path);

        // b is playing, so renaming it is refused with a toast and the file stays.
        click(row("b.mp3"), R.id.root);
        more("b.mp3", R.string.rename);
        assertEquals("Pause the music before this", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(MyApplication.getInstance().getMP3_PATH(), "b.mp3").exists());

        more("b.mp3", R.string.delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> rows() == 1);
        assertFalse(new File(MyApplication.getInstance().getMP3_PATH(), "b.mp3").exists());
        assertNull(DownloadManager.getInstance(app).queryDownloadEntry("b.mp3"));
        // After deleting the playing b.mp3, z.mp3 becomes the current song.
        assertEquals("z.mp3", song());

        more("z.mp3", R.string.share);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, it.getAction());
        assertEquals("audio/*", it.getType());
        Uri shared = it.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI with a read grant, and the resolver can open it.
        assertEquals("content", shared.getScheme());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(app.getContentResolver().openInputStream(shared));
    }

    @Test
    public void mediaButtonsDrivePlayback() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        click(row("b.mp3"), R.id.root);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("a.mp3", song());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("b.mp3", song());
        // ACTION_DOWN of play/pause leaves playback as it was; only ACTION_UP toggles it.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(pm.isPlaying());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(pm.isPlaying());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(pm.isPlaying());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // One notification while playing; stop clears it.
        assertEquals(1, shadowOf(nm).size());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(pm.isPlaying());
        assertEquals(0, shadowOf(nm).size());
    }
}
