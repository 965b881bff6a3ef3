/*
 * Robolectric tests of VideoManageActivity that store download entries through DownloadManager and
 * then start the activity with a real DownloadService bound through the shadow application. They
 * check which ViewPager tab opens, that the activity holds the bound service, and when the rate
 * and share dialogs appear. The count field is shared by every store call in a test, so entry
 * names stay distinct and the number of stored entries can be topped up to a target.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belrorix.mp3videoconverter.R;
import com.code.library.utils.SharedConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.core.DownloadService;
import com.norvevex.downloader.entities.DownloadEntry;
import com.norvevex.downloader.entities.DownloadEntry.DownloadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoManageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadService service;
    /**
     * Running number of stored entries in this test. It names each entry (s0.mp3, s1.mp3, ...)
     * and, in the share test, equals the completed total so far.
     */
    private int count;

    /**
     * Each call builds a fresh service and a fresh activity, so a later call re-reads whatever
     * entries were stored since the last one.
     */
    private ActivityController<VideoManageActivity> start(Integer item) {
        service = Robolectric.setupService(DownloadService.class);
        // The binder is registered before the activity is set up, so the activity's bind to
        // DownloadService receives this service, which the first test checks with assertSame.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        return Robolectric.buildActivity(VideoManageActivity.class, item(item)).setup();
    }

    private Intent item(Integer item) {
        Intent i = new Intent(app, VideoManageActivity.class);
        // With null no extra is added, so the activity falls back to its default tab; the key is
        // used exactly as spelled.
        return item == null ? i : i.putExtra("CURREUNT_ITEM", item);
    }

    private static int tab(ActivityController<VideoManageActivity> c) {
        return ((ViewPager) c.get().findViewById(R.id.viewPager)).getCurrentItem();
    }

    private void store(int n, DownloadStatus status) {
        for (int i = 0; i < n; i++) {
            DownloadEntry e = new DownloadEntry(null, "http://127.0.0.1/", "/x", "s" + count++ + ".mp3", false, false, null);
            e.status = status;
            DownloadManager.getInstance(app).newOrUpdate(e);
        }
    }

    @Test
    public void opensOnAskedTabWhileDownloadingAndBindsService() {
        // Without an extra the pager opens on tab 0.
        ActivityController<VideoManageActivity> c = start(null);
        assertEquals(0, tab(c));
        assertSame(service, c.get().getmService());
        store(1, DownloadStatus.completed);
        // Tab 1 is asked for, but only a completed entry exists, so the pager stays on tab 0.
        assertEquals(0, tab(start(1)));
        store(1, DownloadStatus.paused);
        // Once a paused entry exists, the same request for tab 1 is honoured.
        c = start(1);
        assertEquals(1, tab(c));
        // A new intent to the running activity switches tabs as well.
        c.newIntent(item(0));
        assertEquals(0, tab(c));
        c.newIntent(item(1));
        assertEquals(1, tab(c));
    }

    @Test
    public void ratePromptShowsOnceFromThreeCompleted() {
        // Two completed entries are not enough, so no dialog has been shown yet.
        store(2, DownloadStatus.completed);
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
        store(1, DownloadStatus.completed);
        start(null);
        // The third completed entry makes the rate prompt appear on the next start.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // The latest dialog is still the same object after another start, so the prompt was not
        // shown a second time.
        start(null);
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachShareTierPromptsOnceAndRecordsTier() {
        // Marking the comment prompt as shown means each dialog seen in the loop is the share
        // prompt.
        SharedConfig.getInstance(app).writeData("COMMENT_SHOWN", true);
        for (int tier : new int[]{10, 20, 30, 50, 70, 100}) {
            // Tops up to the tier. After the tier-10 pass count is 10, so the tier-20 pass stores
            // 10 more.
            store(tier - count, DownloadStatus.completed);
            start(null);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue("" + tier, d != null && d.isShowing());
            // Confirms at tiers 10, 30, 50 and 70, and cancels at 20 and 100.
            boolean confirm = tier % 20 == 10;
            d.findViewById(confirm ? R.id.btn_rate : R.id.img_rate_cancel).performClick();
            assertFalse(d.isShowing());
            // SHARE_COUNT records the tier whether the prompt was confirmed or cancelled.
            assertEquals(tier, SharedConfig.getInstance(app).readInt("SHARE_COUNT", 0));
            Intent share = shadowOf(app).getNextStartedActivity();
            // Only confirming starts an activity, a plain-text ACTION_SEND.
            assertEquals(confirm, share != null);
            if (confirm) {
                assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
                assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + app.getPackageName()));
            }
            // Restarting at the same tier brings no new dialog.
            start(null);
            assertSame(d, ShadowDialog.getLatestDialog());
        }
    }
}
