/*
 * Drives RecipientsActivity against a local HTTP mail service started by MailService.start, which
 * writes each sent mail as a file into a temporary outbox folder. Before each test the service's
 * port goes into the chirp.api.url system property; after each test the service is stopped and the
 * property cleared, so one test's service never carries into the next. Reports are stored with an
 * address payload, the activity is opened with their ids, addresses are typed into rows, and the
 * send menu item is clicked. The tests then check the toasts, whether the activity finished, and
 * the mail files.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvetec.audiolink.ei_us.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer service;
    private File outbox;

    @Before
    public void startService() throws Exception {
        outbox = folder.newFolder("outbox");
        // Port 0 is passed, so the real port is read back from the server's address on the next
        // line.
        service = MailService.start(0, outbox);
        System.setProperty("chirp.api.url", "http://127.0.0.1:" + service.getAddress().getPort());
    }

    @After
    public void stopService() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        service.stop(0);
        System.clearProperty("chirp.api.url");
    }

    private static long storeReport(long time) {
        long id = ReportTest.store(Chirp.record(0, 29), time);
        // Gives the report the street and alarm location that the mail body is later checked for.
        Chirp.messageStore().updatePayload(id, PropertyAddress.fromJson("{\"street\":\"12 Oak St\",\"alarmLocation\":\"Hall\"}"));
        return id;
    }

    private static RecipientsActivity open(long... ids) {
        RecipientsActivity activity = Robolectric.buildActivity(RecipientsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecipientsActivity.class).putExtra("messages", ids)).setup().get();
        // Lets the work started on opening, such as the ping, post its result before the test
        // looks at toasts.
        idleTasks();
        return activity;
    }

    /** Gives background tasks (the ping, the save) 300 ms to finish and post their results. */
    private static void idleTasks() {
        long end = System.nanoTime() + 300_000_000L;
        // The condition becomes true only once 300 ms have passed, so the wait always ends by
        // time, not by a task's result.
        Chirp.waitFor(() -> System.nanoTime() > end);
    }

    private static RecyclerView list(RecipientsActivity activity) {
        return Chirp.laidOut(activity, R.id.list);
    }

    private static void type(RecipientsActivity activity, int row, String email) {
        ((EditText) list(activity).getChildAt(row).findViewById(R.id.text)).setText(email);
        // Laying the list out again after the text change makes any row added in response appear
        // among its children.
        list(activity);
    }

    private static void send(RecipientsActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // Returns once the activity finishes or the failure toast shows, whichever comes first.
        Chirp.waitFor(() -> activity.isFinishing() || "E-mail not sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String mail(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void reportIsEmailedToTwoRecipients() throws Exception {
        long id = storeReport(ReportTest.TIME);
        RecipientsActivity activity = open(id);
        assertNull(ShadowToast.getTextOfLatestToast());
        type(activity, 0, "ann@example.com");
        type(activity, 1, "bob@example.com");
        // Two typed addresses give three rows, so a blank row stays below the filled ones.
        assertEquals(3, list(activity).getChildCount());
        send(activity);
        assertTrue(activity.isFinishing());
        assertEquals("E-mail sent", ShadowToast.getTextOfLatestToast());
        File[] mails = outbox.listFiles();
        // File.listFiles gives no defined order, so the files are sorted before mails[0] is taken
        // to be the first recipient's.
        Arrays.sort(mails);
        assertEquals(2, mails.length);
        String first = mail(mails[0]);
        assertTrue(first.startsWith("From: AudioLink <reports@audiolink.example>\nTo: ann@example.com\nSubject: Alarm report\n"));
        assertTrue(first.contains("\nmodel: Ei208\n"));
        assertTrue(first.contains("\nalarmLocation: Hall\n"));
        assertTrue(first.contains("\nstreet: 12 Oak St\n"));
        assertTrue(mail(mails[1]).contains("To: bob@example.com\n"));
    }

    @Test
    public void invalidAddressOrNoneCheckedIsNotSent() {
        RecipientsActivity activity = open(storeReport(ReportTest.TIME));
        type(activity, 0, "ann@example");
        // No wait here: the validation toast is there at once, and the activity stays open.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals("Invalid e-mail address: ann@example", ShadowToast.getTextOfLatestToast());
        ((CheckBox) list(activity).getChildAt(0).findViewById(R.id.cb)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals("No recipients selected", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void severalReportsGoAsOneMultipleSend() throws Exception {
        RecipientsActivity activity = open(storeReport(ReportTest.TIME), storeReport(ReportTest.TIME + 60000));
        type(activity, 0, "ann@example.com");
        send(activity);
        assertTrue(activity.isFinishing());
        String mail = mail(outbox.listFiles()[0]);
        assertTrue(mail.contains("\nAlarm 1\n"));
        assertTrue(mail.contains("\nAlarm 2\n"));
        // With limit -1 split keeps trailing empty strings, so the number of pieces minus one is
        // exactly how often the model line occurs: once for each report.
        assertEquals(2, mail.split("\nmodel: Ei208\n", -1).length - 1);
    }

    @Test
    public void serviceDownShowsNetworkProblemAndSendFails() {
        // With the service stopped before opening, the ping fails and the network toast appears
        // without any send.
        service.stop(0);
        RecipientsActivity activity = open(storeReport(ReportTest.TIME));
        Chirp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network problem: the e-mail service cannot be reached", ShadowToast.getTextOfLatestToast());
        type(activity, 0, "ann@example.com");
        send(activity);
        assertEquals("E-mail not sent", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recipientsAreKeptAcrossARestart() {
        RecipientsActivity activity = open(storeReport(ReportTest.TIME));
        type(activity, 0, "ann@example.com");
        type(activity, 1, "bob@example.com");
        // Removes the first row with its x button. The second of looper time and the idle that
        // follows let the removal and the save finish before a new activity opens.
        list(activity).getChildAt(0).findViewById(R.id.x).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idleTasks();

        // A new activity for another report loads the saved list: Bob's address moves up to the
        // first row, still checked, with one blank row after it.
        RecipientsActivity again = open(storeReport(ReportTest.TIME + 60000));
        RecyclerView list = list(again);
        assertEquals(2, list.getChildCount());
        assertEquals("bob@example.com", ((EditText) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cb)).isChecked());
        assertEquals("", ((EditText) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
    }
}
