/*
 * Robolectric tests of video-to-audio conversion that run the host's ffmpeg binary. They cover
 * picking a video from a fake media store, converting to MP3 and AAC, cancelling a live
 * conversion, refusing unsuitable input, renaming, and parsing ffmpeg progress lines. Test videos
 * are generated by ffmpeg in a temporary folder. Their audio flag and duration are registered with
 * the shadow metadata retriever, which is where the activity's checks get them. Every open() first
 * links the app's ffmpeg path to /usr/bin/ffmpeg, and ff() and mkfifo are run from PATH, so the
 * host needs both tools.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrorix.mp3videoconverter.AppConfig;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.app.Activity.RESULT_OK;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class VideoConvertTest {
    /**
     * Each test gets its own empty folder, which is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's media store: the videos SelectVideoActivity lists. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric instantiates the provider itself. Each test sets rows before
         * creating it.
         */
        static Object[][] rows;
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort order and returns every row under the requested
         * columns. Each row must therefore hold one value per requested column, in the order
         * SelectVideoActivity asks for them.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] r : rows) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickVideo() throws Exception {
        String clip = video("clip.mp4", true, 2), mute = video("mute.mp4", false, 2);
        Media.rows = new Object[][]{{clip, "clip.mp4"}, {mute, "mute.mp4"}};
        // "media" is the media store's authority, so the picker's queries reach this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_video_mp3).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // tap runs the picker with the intent MainActivity sent and feeds back its result. That
        // result makes MainActivity start VideoConvertActivity, which is built from the next
        // started intent.
        shadowOf(main).receiveResult(pick, RESULT_OK, tap(pick, 0));
        VideoConvertActivity a = Robolectric.buildActivity(VideoConvertActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(clip, text(a, R.id.text_videopath));
        // The shown name drops the extension.
        assertEquals("clip", text(a, R.id.text_videoname));
        a.findViewById(R.id.btn_select).performClick();
        pick = shadowOf(a).getNextStartedActivity();
        // Picking the silent video replaces the path and the name and warns with a toast.
        shadowOf(a).receiveResult(pick, RESULT_OK, tap(pick, 1));
        assertEquals(mute, text(a, R.id.text_videopath));
        assertEquals("mute", text(a, R.id.text_videoname));
        assertEquals("This video is no audio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertMp3AndAac() throws Exception {
        String clip = video("clip.mp4", true, 2);
        VideoConvertActivity a = open(clip);
        a.findViewById(R.id.text_bit).performClick();
        // Bitrate item 2 must give 192 kb/s. The check reads ffmpeg's own description of the
        // output file.
        pick(2);
        // Decoding into the null muxer makes ffmpeg print the stream description without writing
        // any file.
        String out = ff("-i", convert(a, "clip.mp3").getPath(), "-f", "null", "-");
        assertTrue(out, out.contains("Audio: mp3") && out.contains("192 kb/s"));
        a = open(clip);
        a.findViewById(R.id.text_format).performClick();
        // Format item 1 is AAC, which is saved with a .m4a extension.
        pick(1);
        out = ff("-i", convert(a, "clip.m4a").getPath(), "-f", "null", "-");
        assertTrue(out, out.contains("Audio: aac"));
        List<String> names = new ArrayList<>();
        // Both conversions are stored as completed music entries, in conversion order, each with
        // totalLength equal to the file's size on disk.
        for (DownloadEntry e : DownloadManager.getInstance(a).queryAllCompletedEntriesByMusic()) {
            assertEquals(new File(e.path).length(), e.totalLength);
            names.add(e.name);
        }
        assertEquals(Arrays.asList("clip.mp3", "clip.m4a"), names);
        // Exactly one completion broadcast is sent per conversion.
        assertEquals(2, shadowOf(a.getApplication()).getBroadcastIntents().stream().filter(i -> "DOWNLOAD_COMPLETE".equals(i.getAction())).count());
    }

    @Test
    public void cancelStopsFfmpeg() throws Exception {
        // A live video: a fifo fed with the same stream until ffmpeg stops reading.
        byte[] ts = Files.readAllBytes(Paths.get(video("seg.ts", true, 2)));
        String live = tmp.getRoot() + "/live.ts";
        // mkfifo must exit with 0, or the live-input setup is invalid.
        assertEquals(0, new ProcessBuilder("mkfifo", live).start().waitFor());
        // The long reported length keeps the percentage low, which suits the 1–99% pattern checked
        // below.
        meta(live, "yes", 600000);
        Thread feed = new Thread(() -> {
            // Opening the fifo blocks until ffmpeg opens it for reading. Writes then repeat until
            // one fails after the reader is gone, and that exception ends the thread.
            try (OutputStream o = new FileOutputStream(live)) {
                while (true) o.write(ts);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the writer never stops.
        feed.setDaemon(true);
        feed.start();
        VideoConvertActivity a = open(live);
        a.findViewById(R.id.btn_convert).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView percent = d.findViewById(R.id.text_convert_percent);
        // Waits up to 400 idles, about 10 s, for the first progress update to replace 0%.
        for (int i = 0; i < 400 && percent.getText().toString().equals("0%"); i++) idle();
        assertTrue(percent.getText().toString(), percent.getText().toString().matches("[1-9][0-9]?%"));
        // ffmpegRuns looks only at this JVM's descendant processes, which include the ffmpeg the
        // app started.
        assertTrue(ffmpegRuns());
        d.findViewById(R.id.btn_cancel).performClick();
        // Cancel must close the dialog at once. The process must then exit within about 10 s.
        assertFalse(d.isShowing());
        for (int i = 0; i < 400 && ffmpegRuns(); i++) idle();
        assertFalse(ffmpegRuns());
        idle();
        // A cancelled run opens no files screen and stores no song.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(DownloadManager.getInstance(a).queryAllCompletedEntriesByMusic().isEmpty());
    }

    @Test
    public void convertRefusesSilentShortOrConvertedVideo() throws Exception {
        // A completed entry named clip.m4a makes an AAC conversion of clip a duplicate.
        store("clip.m4a");
        VideoConvertActivity a = open(video("clip.mp4", true, 2));
        a.findViewById(R.id.text_format).performClick();
        pick(1);
        a.findViewById(R.id.btn_convert).performClick();
        assertEquals("Music already Converted! Go to the music list to find", ShadowToast.getTextOfLatestToast());
        // A video without an audio flag and a 0.5 s video with sound both get the no-audio toast,
        // so a short length alone is enough to trigger it.
        for (String v : new String[]{video("mute.mp4", false, 2), video("short.mp4", true, 0.5)}) {
            open(v).findViewById(R.id.btn_convert).performClick();
            assertEquals("This video does not contain audio", ShadowToast.getTextOfLatestToast());
        }
        // no conversion dialog came after the format picker
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    @Test
    public void failedConversionClosesTheDialogAndSaysSo() throws Exception {
        String bad = tmp.getRoot() + "/bad.mp4";
        // A text file with audio metadata passes the checks done before ffmpeg runs, and ffmpeg
        // then fails on it.
        Files.write(Paths.get(bad), "not a video".getBytes());
        meta(bad, "yes", 2000);
        VideoConvertActivity a = open(bad);
        a.findViewById(R.id.btn_convert).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Polls until the conversion dialog closes by itself.
        for (int i = 0; i < 400 && d.isShowing(); i++) idle();
        assertFalse(d.isShowing());
        assertEquals("Convert Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void formatBitrateAndRename() throws Exception {
        VideoConvertActivity a = open(video("clip.mp4", true, 2));
        TextView bit = a.findViewById(R.id.text_bit);
        bit.performClick();
        pick(1);
        // Bitrate item 1 is shown as 256k.
        assertEquals("256k", bit.getText().toString());
        // Switching to AAC and then back to MP3 shows that the extension label follows the format
        // and the bitrate control is enabled only for MP3.
        for (int f : new int[]{1, 0}) {
            a.findViewById(R.id.text_format).performClick();
            pick(f);
            assertEquals(f == 0 ? "MP3" : "AAC", text(a, R.id.text_format));
            assertEquals(f == 0 ? ".mp3" : ".m4a", text(a, R.id.text_endstr));
            assertEquals(f == 0, bit.isEnabled());
        }
        // The new name replaces the shown name, and the converted file takes it plus the
        // extension.
        rename(a, "My Song").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("My Song", text(a, R.id.text_videoname));
        convert(a, "My Song.mp3");
    }

    @Test
    public void renameRefusesEmptyOrStoredName() throws Exception {
        store("taken.mp3");
        // This file need not exist, because the rename checks never read it.
        VideoConvertActivity a = open(tmp.getRoot() + "/clip.mp4");
        MaterialDialog d = rename(a, "");
        // An empty name disables the positive button.
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        d.getInputEditText().setText("taken");
        // A name whose file is already stored is refused with a toast, and the shown name stays
        // clip.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(a.getString(R.string.file_already_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("clip", text(a, R.id.text_videoname));
    }

    @Test
    public void progressPercentFromFfmpegLine() throws Exception {
        VideoConvertActivity a = open(tmp.getRoot() + "/clip.mp4");
        // getProgress is private, so it is called through reflection.
        Method p = VideoConvertActivity.class.getDeclaredMethod("getProgress", String.class);
        p.setAccessible(true);
        a.videoLengthInSec = 180;
        // time=00:01:30.97 is 90.97 s of 180 s, which gives 50. A Duration line has no time= field
        // and gives 0.
        assertEquals(50L, p.invoke(a, "size=  49kB time=00:01:30.97 bitrate= 197.4kbits/s speed= 110x"));
        assertEquals(0L, p.invoke(a, "  Duration: 00:03:00.00, start: 0.000000, bitrate: 120 kb/s"));
        a.videoLengthInSec = 7200;
        // 01:30:00 is 5400 s of 7200 s, which gives 75. time=N/A gives 0.
        assertEquals(75L, p.invoke(a, "size=N/A time=01:30:00.00 bitrate=N/A speed=2x"));
        assertEquals(0L, p.invoke(a, "size=N/A time=N/A bitrate=N/A speed=N/A"));
    }

    /** SelectVideoActivity started by intent: checks the listed name, taps a row, returns its result. */
    private Intent tap(Intent intent, int row) {
        SelectVideoActivity s = Robolectric.buildActivity(SelectVideoActivity.class, intent).setup().get();
        ListView list = s.findViewById(R.id.listview);
        // The list shows the display-name column, in the order of Media.rows.
        assertEquals(Media.rows[row][1], list.getAdapter().getItem(row));
        // The row index is passed as both the position and the id.
        list.performItemClick(null, row, row);
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        return shadowOf(s).getResultIntent();
    }

    /** Converts with the real ffmpeg; checks the dialog, the file, the files screen. */
    private File convert(VideoConvertActivity a, String name) throws Exception {
        a.findViewById(R.id.btn_convert).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Waits up to 600 idles, about 15 s, for the files screen, which the activity starts on
        // success.
        for (int i = 0; i < 600 && shadowOf(a).peekNextStartedActivity() == null; i++) idle();
        assertEquals(VideoManageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // On success the activity finishes itself and closes the progress dialog.
        assertTrue(a.isFinishing() && !d.isShowing());
        File f = new File(MyApplication.getInstance().getMP3_PATH(), name);
        assertTrue(f.length() > 0);
        return f;
    }

    private MaterialDialog rename(VideoConvertActivity a, String name) {
        a.findViewById(R.id.btn_changename).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText(name);
        return d;
    }

    private void pick(int item) throws Exception {
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    private VideoConvertActivity open(String path) throws Exception {
        // The device's ffmpeg where FFmpeg runs it (its context is the first Application of the JVM).
        Field c = FFmpeg.class.getDeclaredField("context");
        c.setAccessible(true);
        File bin = new File(((Context) c.get(MyApplication.getInstance().getFfmpeg())).getFilesDir(), "ffmpeg");
        bin.getParentFile().mkdirs();
        // createSymbolicLink fails if the path already exists, so a link left by an earlier test
        // is removed first.
        Files.deleteIfExists(bin.toPath());
        Files.createSymbolicLink(bin.toPath(), Paths.get("/usr/bin/ffmpeg"));
        // Creates the app's folders before the activity starts, since conversions write into
        // MP3_PATH.
        MyApplication.getInstance().initDir();
        // The activity receives the video path through the VIDEO_PATH extra.
        return Robolectric.buildActivity(VideoConvertActivity.class, new Intent().putExtra("VIDEO_PATH", path)).setup().get();
    }

    private void store(String name) {
        // A completed music entry under this name is what the duplicate checks for convert and
        // rename find.
        DownloadEntry e = new DownloadEntry("", "v", "p", name, false, false, AppConfig.MUSIC);
        e.status = DownloadEntry.DownloadStatus.completed;
        DownloadManager.getInstance(MyApplication.getInstance()).newOrUpdate(e);
    }

    /** A real video made by ffmpeg, with what the device's retriever reports for it. */
    private String video(String name, boolean sound, double sec) throws Exception {
        String p = tmp.getRoot() + "/" + name;
        // Both generated sources run for sec seconds at 64x64 and 10 fps. When sound is false, -an
        // drops the audio track. When it is true, the extra -y only repeats the overwrite flag.
        ff("-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=" + sec, "-f", "lavfi", "-i", "sine=duration=" + sec,
                "-shortest", "-c:v", "mpeg4", "-c:a", "aac", sound ? "-y" : "-an", p);
        // A silent video gets a null audio flag. The duration is cast to whole milliseconds, so
        // 0.5 s gives 500.
        meta(p, sound ? "yes" : null, (long) (sec * 1000));
        return p;
    }

    private static void meta(String path, String audio, long ms) {
        addMetadata(path, METADATA_KEY_HAS_AUDIO, audio);
        addMetadata(path, METADATA_KEY_DURATION, String.valueOf(ms));
    }

    private static String ff(String... args) throws Exception {
        // -y lets ffmpeg overwrite files that already exist in the folder.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts ffmpeg's log into the returned text, which is also the
        // failure message when the exit code is not 0.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so ffmpeg cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static boolean ffmpegRuns() {
        return ProcessHandle.current().descendants().anyMatch(h -> h.info().command().orElse("").endsWith("ffmpeg"));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background work such as ffmpeg time to advance. A loop of N idles
        // therefore waits at least N × 25 ms.
        Thread.sleep(25);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
