/*
 * Robolectric tests of SettingActivity's three controls. Back finishes the screen. Feedback opens
 * a mail app, or shows a toast when none is installed. Rate-us asks for confirmation before
 * opening the store page. The activity is built in a field initializer, and JUnit creates a new
 * test instance per method, so each test gets its own fully set-up activity.
 */
package com.belrorix.mp3videoconverter.activity;

import android.app.Application;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrorix.mp3videoconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();

    @Test
    public void backCloses() {
        a.findViewById(R.id.title_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void feedbackMailsOrToastsWithoutMailApp() {
        a.findViewById(R.id.page_feedback).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The intent's data is the string resource itself, and the next check requires that string
        // to be a mailto URI.
        assertEquals(app.getString(R.string.myemail), mail.getDataString());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        // checkActivities(true) makes startActivity throw for intents that no installed activity
        // resolves, so the same click now takes the toast path instead.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.page_feedback).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not yet installed"));
    }

    @Test
    public void rateUsConfirmOpensStore() {
        a.findViewById(R.id.rate_us).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button only dismisses the dialog and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.rate_us).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected store URI is written out in full here, so this check also pins the
        // application id.
        assertEquals("market://details?id=com.belrorix.mp3videoconverter", store.getDataString());
    }
}
