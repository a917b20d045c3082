/*
 * Drives the decode screen end to end under Robolectric. Each test queues audio built by Chirp on
 * the microphone shadow, presses OK on the warning screen, and builds the DecodeActivity that the
 * warning screen asked to start. Decoding runs in a DecodeTask, an AsyncTask, so the tests poll
 * with Chirp.waitFor and then read which child each ViewAnimator shows, which activity starts next
 * and what the message store holds. Timeouts are tested on the paused main looper's clock with
 * idleFor, not on wall time.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.alarmdata.Display;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DecodeTest {

    /**
     * The audio is queued before anything is built, because DecodeActivity's setup already starts
     * a recording (pauseStopsRecordingAndResumeStartsANewOne sees recordTask set right after
     * setup). The autofill flag adds the "autofill_pi" extra, which the first test expects to find
     * again on the report intent.
     */
    private static ActivityController<DecodeActivity> decodeFromWarning(short[] audio, boolean autofill) {
        MicrophoneShadow.play(audio);
        Intent warningIntent = new Intent(RuntimeEnvironment.getApplication(), WarningActivity.class);
        if (autofill) warningIntent.putExtra("autofill_pi", "yes");
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, warningIntent).setup().get();
        Chirp.click(warning, "OK");
        Intent decode = shadowOf(warning).getNextStartedActivity();
        assertEquals(DecodeActivity.class.getName(), decode.getComponent().getClassName());
        return Robolectric.buildActivity(DecodeActivity.class, decode).setup();
    }

    /**
     * The tests expect child 2 after a chirp is stored, child 3 on failure, and child 1 while a
     * never-ending burst is still inside its minute.
     */
    private static int shownChild(DecodeActivity activity, int id) {
        return ((ViewAnimator) activity.findViewById(id)).getDisplayedChild();
    }

    /**
     * The View events button must be INVISIBLE on failure, not GONE, so this check fails if the
     * layout hides it the other way.
     */
    private static void assertFailureShown(DecodeActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exclamation_mark).getVisibility());
        assertEquals(3, shownChild(activity, R.id.statusMessage));
        assertEquals(3, shownChild(activity, R.id.progress_slot));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewEventsButton).getVisibility());
    }

    @Test
    public void chirpIsDecodedStoredAndOpensItsReport() {
        // A 29-byte record of type 0 gives a 33-byte frame: sync, 29 record bytes, two CRC bytes,
        // sync.
        int[] frame = Chirp.frame(Chirp.record(0, 29));
        DecodeActivity activity = decodeFromWarning(Chirp.audio(Chirp.levels(frame)), true).get();
        View viewEvents = activity.findViewById(R.id.viewEventsButton);
        // The button only appears once the background decode has finished and stored the message,
        // so the test polls instead of asserting straight away.
        Chirp.waitFor(() -> viewEvents.getVisibility() == View.VISIBLE);
        assertEquals(2, shownChild(activity, R.id.statusMessage));
        assertEquals(2, shownChild(activity, R.id.progress_slot));

        Chirp.click(activity, "View events");
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report is flagged as a first view, and the autofill extra from the warning intent is
        // passed through.
        assertTrue(report.getBooleanExtra("first_view", false));
        assertEquals("yes", report.getStringExtra("autofill_pi"));
        long id = report.getLongExtra("message_id", 0);
        ChirpApplication app = (ChirpApplication) activity.getApplication();
        assertEquals(1, app.getMessageStore().count());
        // The stored message prints as its id, a space and Display.toHex of the whole frame, sync
        // and CRC bytes included, so the store keeps the full frame rather than just the record.
        assertEquals(id + " " + Display.toHex(frame), app.getMessageStore().findMessage(id).message.toString());
    }

    @Test
    public void overdueOrUnknownRecordsOrAFailedRecordingFailAndTryAgainRestarts() {
        int[] overdue = Chirp.record(0, 29);
        overdue[5] = 0x50; // test presses recorded at a counter below the reading's: a negative age
        overdue[7] = 2;
        // DecoderTest maps type 14 to InvalidRecord, so this chirp fails even though its frame and
        // CRC are good.
        int[] unknown = Chirp.record(14, 29);
        short[] failed = new short[0]; // the microphone gives nothing: the recording fails at once
        for (short[] audio : new short[][] {Chirp.audio(Chirp.levels(Chirp.frame(overdue))),
                Chirp.audio(Chirp.levels(Chirp.frame(unknown))), failed}) {
            DecodeActivity activity = decodeFromWarning(audio, false).get();
            View tryAgain = activity.findViewById(R.id.tryAgainButton);
            Chirp.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
            assertFailureShown(activity);
            assertEquals(0, ((ChirpApplication) activity.getApplication()).getMessageStore().count());

            Chirp.click(activity, "Try again");
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(DecodeActivity.class.getName(), next.getComponent().getClassName());
            // No extras on the retry intent, so a retry also drops the autofill flag.
            assertNull(next.getExtras());
        }
    }

    @Test
    public void burstThatNeverEndsFailsOneMinuteAfterTheLastRecordingStarts() {
        // 3000 blocks give 660,000 shorts, about 7.5 s of stereo 44.1 kHz tone, with no gap that
        // would let a frame start or end.
        float[] tone = new float[3000];
        java.util.Arrays.fill(tone, Chirp.TONE);
        ActivityController<DecodeActivity> controller = decodeFromWarning(Chirp.audio(tone), false);
        DecodeActivity activity = controller.get();
        DecodeActivity.DecodeTask first = activity.recordTask;
        Chirp.waitFor(() -> first.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, shownChild(activity, R.id.statusMessage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        MicrophoneShadow.play(Chirp.audio(tone)); // leaving and coming back records anew
        controller.pause().resume();
        // Resume replaces recordTask, so the new task has to be read after resume.
        DecodeActivity.DecodeTask second = activity.recordTask;
        Chirp.waitFor(() -> second.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, shownChild(activity, R.id.statusMessage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFailureShown(activity);
    }

    @Test
    public void pauseStopsRecordingAndResumeStartsANewOne() {
        ActivityController<DecodeActivity> controller = decodeFromWarning(new short[0], false);
        DecodeActivity.DecodeTask first = controller.get().recordTask;
        assertNotNull(first);
        controller.pause();
        assertTrue(first.isCancelled());
        assertNull(controller.get().recordTask);
        controller.resume();
        assertNotNull(controller.get().recordTask);
        assertNotSame(first, controller.get().recordTask);
    }
}
