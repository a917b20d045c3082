/*
 * Drives ReportActivity through editing, saving, sending, refilling from an earlier report, QR
 * scanning and the help panel. Each test stores a record with ReportTest.store and opens it with
 * ReportTest.open. Fields are set directly and time is moved on with idleFor on the paused main
 * looper, so delayed saves can be caught just before and just after they happen. Results are
 * checked in the message store's payload, in the started intents and in the views of a reopened
 * report.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvetec.audiolink.ei_us.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * Sets the text directly. The screen still reacts as it would to typing; the first test sees
     * this text saved after the delay.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Moves the main looper's clock on by the given time and runs everything that is due by then,
     * including delayed saves.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Spinner selection callbacks are delivered through the main looper, so the short idle lets
     * the screen see the new status.
     */
    private static void selectStatus(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.current_status)).setSelection(position);
        idle(10);
    }

    @Test
    public void filledFormIsSavedSentAndShownAgain() {
        long id = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        ReportActivity activity = ReportTest.open(new Intent().putExtra("message_id", id)).get();
        type(activity, R.id.pi_street1, "12 Oak St");
        type(activity, R.id.pi_city, "Springfield");
        type(activity, R.id.pi_state_province, "IL");
        type(activity, R.id.pi_zip_postal, "62701");
        type(activity, R.id.pi_installer, "Ann Fitter");
        type(activity, R.id.pi_alarm_location, "Hall");
        type(activity, R.id.pi_comments, "checked\nfine");
        selectStatus(activity, 2);
        // Counting the 10 ms in selectStatus, the payload is still empty 1910 ms after the last
        // edit and filled by 2010 ms, so saving waits about two seconds after changes.
        idle(1900);
        assertEquals("", Chirp.messageStore().findMessage(id).payload.get("street"));
        idle(100);
        assertEquals("12 Oak St", Chirp.messageStore().findMessage(id).payload.get("street"));

        // With status and alarm location filled, Send starts RecipientsActivity with just this
        // message's id.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipientsActivity.class.getName(), send.getComponent().getClassName());
        assertArrayEquals(new long[] {id}, send.getLongArrayExtra("messages"));

        // A second screen for the same id reads everything back from the store, including the
        // newline in the comments and the spinner position.
        ReportActivity again = ReportTest.open(new Intent().putExtra("message_id", id)).get();
        assertEquals("12 Oak St", ReportTest.text(again, R.id.pi_street1));
        assertEquals("62701", ReportTest.text(again, R.id.pi_zip_postal));
        assertEquals("Ann Fitter", ReportTest.text(again, R.id.pi_installer));
        assertEquals("checked\nfine", ReportTest.text(again, R.id.pi_comments));
        assertEquals(2, ((Spinner) again.findViewById(R.id.current_status)).getSelectedItemPosition());
        // The display address joins street and city only: the state and ZIP typed above are left
        // out.
        assertEquals("12 Oak St Springfield", Chirp.messageStore().findMessage(id).payload.getDisplayAddress());
    }

    @Test
    public void sendAsksForStatusThenLocationAndBackSavesAtOnce() {
        long id = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        ReportActivity activity = ReportTest.open(new Intent().putExtra("message_id", id)).get();
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        selectStatus(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals("Please fill in the required fields",
                ((EditText) activity.findViewById(R.id.pi_alarm_location)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.pi_comments, "one\ntwo\nthree");
        // A three-line comment is not accepted, so the field stays empty.
        assertEquals("", ReportTest.text(activity, R.id.pi_comments));
        activity.onBackPressed();
        assertEquals("ok", Chirp.messageStore().findMessage(id).payload.get("currentStatus"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newReportOffersThePreviousAddressAndRecordNextFillsIt() {
        long previous = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        PropertyAddress address = PropertyAddress.fromJson("{\"street\":\"12 Oak St\",\"city\":\"Springfield\","
                + "\"installer\":\"Ann\",\"alarmLocation\":\"Hall\"}");
        Chirp.messageStore().updatePayload(previous, address);

        // Stored one minute later, so the report at TIME is the earlier one whose address is
        // offered.
        long id = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME + 60000);
        ReportActivity activity = ReportTest.open(new Intent().putExtra("message_id", id).putExtra("first_view", true)).get();
        assertTrue(activity.findViewById(R.id.refill).isShown());
        assertEquals("Are you at 12 Oak St Springfield?", ReportTest.text(activity, R.id.are_you_at));
        Chirp.click(activity, "Dismiss");
        assertFalse(activity.findViewById(R.id.refill).isShown());

        activity = ReportTest.open(new Intent().putExtra("message_id", id).putExtra("first_view", true)).get();
        Chirp.click(activity, "Fill");
        assertFalse(activity.findViewById(R.id.refill).isShown());
        assertEquals("12 Oak St", ReportTest.text(activity, R.id.pi_street1));
        // The alarm location belongs to each alarm, so Fill leaves it empty.
        assertEquals("", ReportTest.text(activity, R.id.pi_alarm_location));
        idle(2000);
        // The filled fields, the installer among them, reach the store only after the two-second
        // save delay.
        assertEquals("Ann", Chirp.messageStore().findMessage(id).payload.get("installer"));

        Chirp.click(activity, "Record next alarm");
        Intent warning = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        assertTrue(warning.hasExtra("autofill_pi"));

        // Two minutes after the first report, so the most recent earlier report is id, which now
        // holds the filled address.
        long next = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME + 120000);
        ReportActivity nextReport = ReportTest.open(new Intent().putExtra("message_id", next)
                .putExtra("first_view", true).putExtra("autofill_pi", "yes")).get();
        // The "autofill_pi" extra fills the city as soon as the screen opens, without a Fill
        // click.
        assertEquals("Springfield", ReportTest.text(nextReport, R.id.pi_city));
        idle(2000);
        assertEquals("12 Oak St", Chirp.messageStore().findMessage(next).payload.get("street"));
        assertEquals("", Chirp.messageStore().findMessage(next).payload.get("alarmLocation"));
    }

    @Test
    public void scanResultBecomesTheAlarmNumber() throws Exception {
        long id = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        ReportActivity activity = ReportTest.open(new Intent().putExtra("message_id", id)).get();
        Chirp.click(activity, "Scan");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back camera turned 90 degrees is registered before the scanner is built, so the
        // scanner finds a camera when it starts and uses that rotation.
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        ZXingScannerView scannerView = scanner.findViewById(R.id.scanner);
        // The scanner view gains a child only once its camera preview is set up, and frames can be
        // fed only after that.
        Chirp.waitFor(() -> scannerView.getChildCount() > 0);
        idle(100);
        // A portrait camera frame (luminance first) with a QR code where the scanner's frame, turned
        // a quarter, looks for it.
        android.graphics.Rect rect = scannerView.getFramingRectInPreview(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode("A-1234", BarcodeFormat.QR_CODE, 120, 120);
        // The array is width times height luminance bytes plus half that again for chroma, as in a
        // 4:2:0 preview frame, and 255 makes every pixel white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 120; x++)
                if (code.get(x, y))
                    frame[(size.height - rect.centerX() + y - 60) * size.width + rect.centerY() + x - 60] = 0;
        scannerView.onPreviewFrame(frame, camera);
        idle(10);
        assertTrue(scanner.isFinishing());
        assertEquals(100, shadowOf((Vibrator) scanner.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The test passes the scanner's result intent to the report itself, since the two
        // activities built here are not linked.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("A-1234", ReportTest.text(activity, R.id.pi_alarm_no));
    }

    @Test
    public void helpSlidesInOnATileAndBackHidesItFirst() {
        long id = ReportTest.store(Chirp.record(0, 29), ReportTest.TIME);
        ActivityController<ReportActivity> controller = ReportTest.open(new Intent().putExtra("message_id", id));
        ReportActivity activity = controller.get();
        WebView help = activity.findViewById(R.id.webview);
        idle(1000);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(help.getSettings().getJavaScriptEnabled());

        activity.findViewById(R.id.report_runtime_block).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("javascript:showSection('runtime')", shadowOf(help).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
