/*
 * Robolectric tests of MainActivity's startup. They cover the storage permission request, creation
 * of the MP3 folder once access is granted, the four navigation controls, the denial dialog and
 * the rate prompt. The rate prompt reads two kinds of state: the COMMENT_INDEX and ISCOMMITERNEW
 * entries in SharedConfig, and the completed music entries in the download database. Tests seed
 * both through rateSetup and writeData before calling start(), because the prompt decision has
 * already run by the time setup() returns.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrorix.mp3videoconverter.MyApplication;
import com.belrorix.mp3videoconverter.R;
import com.code.library.utils.SharedConfig;
import com.norvevex.downloader.DownloadManager;
import com.norvevex.downloader.entities.DownloadEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] perms = {WRITE_EXTERNAL_STORAGE};

    /**
     * setup() drives the activity to resumed, so the permission request and any rate dialog
     * already exist when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The path comes from the application, so the assertions check the same folder MainActivity
     * creates.
     */
    private File dir() {
        return new File(MyApplication.getInstance().getMP3_PATH());
    }

    /**
     * This assumes the latest dialog is a MaterialDialog. getLatestDialog returns null when no
     * dialog was shown, which ratePromptRules relies on.
     */
    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void click(DialogAction which) {
        dialog().getActionButton(which).performClick();
    }

    /**
     * The default of -1 tells a key that was never written apart from a stored count of 0.
     */
    private int count() {
        return SharedConfig.getInstance(app).readInt("COMMENT_INDEX", -1);
    }

    /**
     * Stores four music entries and marks the first `completed` of them completed, then sets the
     * prompt counter. For example, rateSetup(2, 3) gives two completed songs and a counter of 3.
     */
    private void rateSetup(int completed, int index) {
        for (int i = 0; i < 4; i++) {
            DownloadEntry e = new DownloadEntry(null, "u", "p", "s" + i + ".mp3", false, false, "MUSIC");
            if (i < completed) e.status = DownloadEntry.DownloadStatus.completed;
            DownloadManager.getInstance(app).newOrUpdate(e);
        }
        SharedConfig.getInstance(app).writeData("COMMENT_INDEX", index);
    }

    @Test
    public void startAsksForStorageGrantMakesFolderAndControlsOpenScreens() {
        MainActivity a = start();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(perms, r.requestedPermissions);
        // The folder must not exist before the grant, which shows that the grant result creates it
        // and startup alone does not.
        assertFalse(dir().exists());
        // 0 is PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(r.requestCode, perms, new int[]{0});
        assertTrue(dir().isDirectory());

        a.findViewById(R.id.btn_video_mp3).performClick();
        // The video control starts its screen for a result, with request code 36.
        assertEquals(36, shadowOf(a).getNextStartedActivityForResult().requestCode);
        int[] ids = {R.id.btn_video_mp3, R.id.btn_song_download, R.id.btn_files, R.id.img_setting};
        Class<?>[] to = {SelectVideoActivity.class, SearchActivity.class, VideoManageActivity.class, SettingActivity.class};
        for (int i = 0; i < 4; i++) {
            // Index 0 was already clicked above, so only the other three controls are clicked
            // here. Each control must be visible and must start its matching screen.
            if (i > 0) a.findViewById(ids[i]).performClick();
            assertEquals(View.VISIBLE, a.findViewById(ids[i]).getVisibility());
            assertEquals(to[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deniedShowsDialogWhoseButtonsAskAgain() {
        MainActivity a = start();
        // -1 is PackageManager.PERMISSION_DENIED.
        a.onRequestPermissionsResult(38, perms, new int[]{-1});
        assertEquals("Permission", dialog().getTitleView().getText().toString());
        for (DialogAction which : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE}) {
            PermissionsRequest before = shadowOf(a).getLastRequestedPermission();
            click(which);
            // assertNotSame compares the request objects by identity. Each button must issue a new
            // request even if its contents match the previous one.
            assertNotSame(before, shadowOf(a).getLastRequestedPermission());
        }
        // A denial never creates the folder.
        assertFalse(dir().exists());
    }

    @Test
    public void alreadyGrantedMakesFolderWithoutAsking() {
        // When the grant exists before start, no request is made and the folder is created
        // straight away.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = start();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(dir().isDirectory());
    }

    @Test
    public void ratePromptRateNowOpensStore() {
        // Three completed songs and a counter of 3 make the prompt appear.
        rateSetup(3, 3);
        MainActivity a = start();
        assertEquals("Rate App", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // The flag set here is the one that suppresses the prompt in the last case of
        // ratePromptRules.
        assertTrue(SharedConfig.getInstance(app).readBoolean("ISCOMMITERNEW", false));
    }

    @Test
    public void ratePromptNextTimeResetsCount() {
        rateSetup(3, 3);
        start();
        // The negative button restarts the counter at 0 and leaves the flag unset.
        click(DialogAction.NEGATIVE);
        assertEquals(0, count());
        assertFalse(SharedConfig.getInstance(app).readBoolean("ISCOMMITERNEW", false));
    }

    @Test
    public void ratePromptRules() {
        // Two completed songs with a counter of 3: no prompt, and the counter is unchanged.
        rateSetup(2, 3);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, count());

        // Three completed songs with a counter of 1: no prompt, but the counter rises by one to 2.
        rateSetup(3, 1);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, count());

        rateSetup(3, 3);
        // With this flag set, the same conditions that prompted in the other tests no longer do.
        SharedConfig.getInstance(app).writeData("ISCOMMITERNEW", true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
