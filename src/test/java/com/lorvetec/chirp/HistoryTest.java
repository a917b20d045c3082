/*
 * Drives the history list, whose rows are either headers (an address or a date) or reports, under
 * Robolectric. storeThree saves three reports a minute apart, two at one address and the newest at
 * another. The list is laid out before each check so that row views exist, and positions count
 * headers as well as reports. The multi-choice action menu is driven by calling the ListView's own
 * callback. Results are read from row labels, checked positions, the message store, toasts and the
 * intents the screen starts.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvetec.audiolink.ei_us.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Twelve hours after TIME, so reports a minute or so apart all fall on one day and the by-date
     * view shows a single header.
     */
    private static final long NOON = ReportTest.TIME + 12 * 3600000L;

    /** Three reports: two at Oak St (older), then one at Elm Rd. */
    private static long[] storeThree() {
        // The Oak status "service" comes out as "Service needed" in the CSV. The Elm payload has
        // no status and comes out as "All OK".
        String oak = "{\"street\":\"12 Oak St\",\"city\":\"Springfield\",\"alarmLocation\":\"Hall\",\"currentStatus\":\"service\"}";
        // The alarm location holds a comma and quotes, so the CSV has to quote the field and
        // double the inner quotes.
        String elm = "{\"street\":\"3 Elm Rd\",\"city\":\"Shelbyville\",\"alarmLocation\":\"Attic, \\\"loft\\\"\"}";
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = ReportTest.store(Chirp.record(0, 29), NOON + i * 60000);
            Chirp.messageStore().updatePayload(ids[i], PropertyAddress.fromJson(i < 2 ? oak : elm));
        }
        return ids;
    }

    /**
     * Without measure and layout the ListView creates no row views, and getChildAt would return
     * null.
     */
    private static ListView list(HistoryActivity activity) {
        return Chirp.laidOut(activity, R.id.history_list);
    }

    /**
     * getChildAt counts only the views that exist, so the adapter position is shifted by the first
     * visible position.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            TextView label = row.findViewById(R.id.label);
            // Header rows contain R.id.label and are written as "# " plus that text. Report rows
            // are identified by their model text, e.g. "Ei208, Hall".
            labels.add(label != null ? "# " + label.getText() : ((TextView) row.findViewById(R.id.model)).getText().toString());
        }
        return labels;
    }

    private static void check(ListView list, int... positions) {
        // Clicking the row's checkbox checks the list item itself; checked() reads that state back
        // with isItemChecked.
        for (int position : positions) row(list, position).findViewById(R.id.cb).performClick();
    }

    private static void clickAction(ListView list, int id) {
        // Reads the ListView's private action mode and callback and calls onActionItemClicked as a
        // menu tap would. The mode exists only after a row has been checked, so each test checks
        // rows first.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
    }

    private static HistoryActivity open() {
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    @Test
    public void checkedReportsAreExportedAsCsvThroughTheShareSheet() throws Exception {
        storeThree();
        HistoryActivity activity = open();
        ListView list = list(activity);
        // Grouped by address with the newest group first: 0 is the Elm header, 1 the Elm report, 2
        // the Oak header, and 3 and 4 the Oak reports, so 1, 3 and 4 are all three reports.
        check(list, 1, 3, 4);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("3 selected", mode.getTitle());
        clickAction(list, R.id.action_export);
        assertEquals("Exporting…", ShadowToast.getTextOfLatestToast());
        // The CSV is written in the background, so the test waits for the chooser to start.
        Chirp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent grants read access to a content URI from the app's file provider, which
        // is why the test can open the file through the content resolver.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorvetec.audiolink.ei_us.files", uri.getAuthority());
        assertTrue(uri.getLastPathSegment().startsWith("AudioLink_Export_for_"));
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getContentResolver().openInputStream(uri), "UTF-8"))) {
            lines = reader.lines().collect(Collectors.toList());
        }
        // One header line plus one line for each of the three reports.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("\"Installer\",\"Street 1\",\"Street 2\",\"City\",\"State/Province\",\"ZIP\""));
        // Splitting on every comma gives 46 only while no header name contains a comma.
        assertEquals(46, lines.get(0).split(",").length);
        long oak = lines.stream().filter(l -> l.startsWith("\"\",\"12 Oak St\",\"\",\"Springfield\",\"\",\"\",\"\",\"Hall\",\"\",\"Ei208\"")
                && l.contains(",\"Service needed\",")).count();
        assertEquals(2, oak);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("\"\",\"3 Elm Rd\",\"\",\"Shelbyville\",\"\",\"\",\"\",\"Attic, \"\"loft\"\"\",")
                && l.contains(",\"All OK\",")));
    }

    @Test
    public void failedExportSkipsTheShareSheet() throws Exception {
        storeThree();
        HistoryActivity activity = open();
        File cache = activity.getCacheDir();
        // Replacing the cache folder with a plain file makes the export write fail.
        // overrideExecutor then runs background tasks inline, so a single idle completes the
        // export.
        assertTrue(cache.delete() && cache.createNewFile()); // a file where the folder was: writing fails
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView list = list(activity);
        check(list, 1);
        clickAction(list, R.id.action_export);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reportsAreGroupedByAddressOrByDate() {
        storeThree();
        long unknown = ReportTest.store(Chirp.record(0, 29), NOON - 60000);
        HistoryActivity activity = open();
        ListView list = list(activity);
        assertEquals(Arrays.asList("# 3 Elm Rd Shelbyville", "Ei208, Attic, \"loft\"", "# 12 Oak St Springfield",
                "Ei208, Hall", "Ei208, Hall", "# unknown address", "Ei208"), labels(list));
        // The Elm report has no status, and its indicator uses the green circle drawable.
        assertEquals(R.drawable.green_circle,
                shadowOf(row(list, 1).findViewById(R.id.indicator).getBackground()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.action_by_date);
        // Switching the grouping rebuilds the list, so it is laid out again before the rows are
        // read.
        list = list(activity);
        assertEquals(Arrays.asList("# 01st January 2026", "Ei208, Attic, \"loft\"", "Ei208, Hall", "Ei208, Hall", "Ei208"),
                labels(list));

        row(list, 4).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(unknown, report.getLongExtra("message_id", 0));
    }

    @Test
    public void headerTogglesItsGroupAndSelectAllChecksRowsOnly() {
        storeThree();
        ListView list = list(open());
        // Position 2 is the Oak header: its select control checks its two reports at 3 and 4, and
        // a second tap clears them.
        row(list, 2).findViewById(R.id.select).performClick();
        assertArrayEquals(new boolean[] {false, false, false, true, true}, checked(list));
        row(list, 2).findViewById(R.id.select).performClick();
        assertArrayEquals(new boolean[] {false, false, false, false, false}, checked(list));

        // Checking a row first starts the action mode that clickAction needs. Select all then
        // checks every report row (1, 3, 4) and leaves the headers at 0 and 2 unchecked.
        check(list, 1);
        clickAction(list, R.id.action_select_all);
        assertArrayEquals(new boolean[] {false, true, false, true, true}, checked(list));
    }

    private static boolean[] checked(ListView list) {
        boolean[] checked = new boolean[list.getCount()];
        for (int i = 0; i < checked.length; i++) checked[i] = list.isItemChecked(i);
        return checked;
    }

    @Test
    public void deleteRemovesTheCheckedReports() {
        long[] ids = storeThree();
        HistoryActivity activity = open();
        ListView list = list(activity);
        // Within a group the newer report comes first, so position 3 is ids[1] and position 4 is
        // ids[0]. Deleting 1 and 4 leaves only ids[1].
        check(list, 1, 4);
        clickAction(list, R.id.action_delete);
        assertEquals(1, Chirp.messageStore().count());
        assertNotNull(Chirp.messageStore().findMessage(ids[1]));
        assertEquals(Arrays.asList("# 12 Oak St Springfield", "Ei208, Hall"), labels(list(activity)));
    }

    @Test
    public void emailNeedsReportsOfASingleAddress() {
        long[] ids = storeThree();
        HistoryActivity activity = open();
        ListView list = list(activity);
        // Positions 1 and 3 belong to different addresses, so email is refused with a toast and
        // nothing starts.
        check(list, 1, 3);
        clickAction(list, R.id.action_email);
        assertEquals("Please select reports of a single address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Clicking 1 again unchecks it, leaving 3 and 4, both Oak reports. The id order in the
        // extra is not fixed, so the ids are sorted before comparing.
        check(list, 1, 4);
        clickAction(list, R.id.action_email);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipientsActivity.class.getName(), email.getComponent().getClassName());
        long[] sent = email.getLongArrayExtra("messages");
        Arrays.sort(sent);
        assertArrayEquals(new long[] {ids[0], ids[1]}, sent);
    }
}
