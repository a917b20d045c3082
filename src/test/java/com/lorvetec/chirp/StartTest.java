/*
 * Resolves the app's launcher activity from a MAIN/LAUNCHER intent for the package, starts it,
 * prints its visible text and checks its version line. It then advances the main looper to show
 * that no activity starts by 1400 ms and that WelcomeActivity has been started by 1500 ms. The
 * welcome screen is built from the intent the launcher activity sent, and its text is printed too.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.lorvetec.audiolink.ei_us.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher as the manifest declares it and prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void print(View view) {
        // A view that is not VISIBLE is skipped with all its children; only non-empty text is
        // printed, and groups are walked depth first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void launcherShowsVersionLineThenWelcome() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChirpApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lorvetec.audiolink.ei_us");
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // The class is loaded by the name the package manager resolved, so the test follows the
        // manifest instead of naming a class.
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, main).setup().get();
        System.out.println(launcherClass.getSimpleName() + ":");
        print(splash.getWindow().getDecorView());
        assertEquals("Version 1.0 (US)", ((TextView) splash.findViewById(R.id.version)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A further 100 ms, 1500 in all, is where the welcome screen must have been requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        System.out.println("WelcomeActivity:");
        print(welcome.getWindow().getDecorView());
    }
}
