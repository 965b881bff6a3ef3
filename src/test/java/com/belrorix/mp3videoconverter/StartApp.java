/*
 * Boots the application under Robolectric the way a launcher would and prints a text outline of
 * its first screen. The launcher activity is not named. It is resolved from the manifest through
 * the package manager, then taken through its full setup lifecycle. Its view tree is then walked
 * depth-first by print. Any runtime permission the activity requested during startup is listed
 * last.
 */
package com.belrorix.mp3videoconverter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app in its host as the launcher would (README: `mvn -q test -Dtest=StartApp`):
 * Robolectric creates MyApplication, the manifest's launcher activity is started, and what its
 * screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to this package means only this manifest's launcher entry can be
        // resolved.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        // asSubclass fails right here with a ClassCastException if the resolved class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the layout is inflated
        // and attached before it is printed.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + type.getName());
        print(activity.getWindow().getDecorView());
        // Only the most recent permission request is reported. Earlier ones are not printed.
        if (Shadows.shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("Asks for: " + String.join(", ", Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
    }

    private static void print(View view) {
        // Returning before the child loop skips the whole subtree of a view that is invisible or
        // gone.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text prints that text. Otherwise a view prints only if it is clickable
        // and has a content description, so icon-only controls still appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        // Children are visited in index order, giving a depth-first outline.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
