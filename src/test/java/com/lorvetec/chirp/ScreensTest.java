/*
 * Checks navigation and content of the welcome, instructions and help screens. Buttons are clicked
 * by their label through Chirp.click, and next takes the next intent the screen started and
 * returns its target class. The instructions test moves a ViewPager page by page and inspects the
 * single VideoView and the adapter's slideViews array. The help test builds the help screen under
 * several default locales and restores the locale afterwards.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvetec.audiolink.ei_us.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives a later start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void welcomeOpensEachScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Chirp.click(welcome, "Download");
        assertEquals(WarningActivity.class.getName(), next(welcome));
        Chirp.click(welcome, "Report");
        assertEquals(HistoryActivity.class.getName(), next(welcome));
        Chirp.click(welcome, "Instructions");
        assertEquals(InstructionsActivity.class.getName(), next(welcome));
        Chirp.click(welcome, "Help");
        assertEquals(HelpActivity.class.getName(), next(welcome));
    }

    @Test
    public void loadPreviousShowsOnceAReportIsStored() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        View loadPrevious = controller.get().findViewById(R.id.btn_load_previous);
        assertEquals(View.GONE, loadPrevious.getVisibility());
        ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        // The button is looked at again after a pause and resume, which picks up the report stored
        // since the activity was created.
        controller.pause().resume();
        assertEquals(View.VISIBLE, loadPrevious.getVisibility());
        Chirp.click(controller.get(), "Load previous");
        assertEquals(HistoryActivity.class.getName(), next(controller.get()));
    }

    @Test
    public void instructionSlidesPlayTheirVideoAndHidePlaceholders() {
        ActivityController<InstructionsActivity> controller = Robolectric.buildActivity(InstructionsActivity.class).setup();
        InstructionsActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        VideoView video = activity.findViewById(R.id.video);
        String[] labels = {"Hold the phone close to the alarm.", "Tap Download and read the warning.",
                "Press the test button 4 times.", "Keep the phone still while the alarm chirps its data.",
                "Wait for the download to complete.", "View the report and add the US property address."};
        int[] videos = {R.raw.i1, R.raw.i2, R.raw.i3, R.raw.i4, R.raw.i5, R.raw.i6};
        for (int page = 0; page < 6; page++) {
            // false switches page without the scroll animation; idling the main looper lets the
            // page change reach the video view.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("android.resource://com.lorvetec.audiolink.ei_us/" + videos[page],
                    shadowOf(video).getVideoURIString());
        }
        // After a pause and resume the video still points at the last page's clip.
        controller.pause().resume();
        assertEquals("android.resource://com.lorvetec.audiolink.ei_us/" + R.raw.i6, shadowOf(video).getVideoURIString());
        // slideViews is a field of the adapter read by reflection, to reach each page's own views.
        View[] slides = ReflectionHelpers.getField(pager.getAdapter(), "slideViews");
        for (int page = 0; page < 6; page++) {
            assertEquals(labels[page], ((TextView) slides[page].findViewById(R.id.text)).getText().toString());
        }
        View placeholder = slides[5].findViewById(R.id.placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // After a second of looper time the current page's placeholder is INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, placeholder.getVisibility());
        ((CirclePageIndicator) activity.findViewById(R.id.titles)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, placeholder.getVisibility());
    }

    @Test
    public void helpPageFollowsTheLocaleAndKeepsLinksInside() {
        Locale locale = Locale.getDefault();
        String[][] pages = {{"en", "help.html"}, {"de", "help.de.html"}, {"fr", "help.fr.html"}};
        try {
            for (String[] page : pages) {
                // Each language picks its help asset: English gets help.html, German and French a
                // file with the language code in its name.
                Locale.setDefault(new Locale(page[0]));
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
                WebView webView = help.findViewById(R.id.webview);
                assertEquals("file:///android_asset/" + page[1], shadowOf(webView).getLastLoadedUrl());
            }
        } finally {
            // Locale.setDefault changes the whole JVM, so finally puts it back even when an
            // assertion fails.
            Locale.setDefault(locale);
        }
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = help.findViewById(R.id.webview);
        // true means the client handles the link itself: the asset is loaded in the same WebView
        // and the activity stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/help.fr.html"));
        assertEquals("file:///android_asset/help.fr.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(help.isFinishing());
    }
}
