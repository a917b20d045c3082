/*
 * Stores raw alarm records, or passes them unstored, to ReportActivity and checks what the report
 * screen shows: action bar title and subtitle, formatted values, which optional tiles each record
 * family shows, and the battery icon. store saves a Reading through ChirpApplication.saveMessage,
 * and the returned id reaches the activity as the message_id extra. Raw frame data and a time can
 * instead go in as message_data and message_created. store and TIME are shared with the other
 * tests in this package.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.reading.Reading;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    static final long TIME = 1767225600000L; // 1 January 2026, 00:00 UTC

    /**
     * Every tile that some family hides. The family test expects each of them visible exactly when
     * its row lists it and hidden otherwise.
     */
    private static final int[] OPTIONAL_TILES = {R.id.report_age_replacement_block, R.id.report_mains_section,
            R.id.report_sensor_status_solo_block, R.id.report_sensor_status_dust_peak_co_block,
            R.id.report_dust_or_peak_co_block, R.id.report_voltage, R.id.report_hml_block,
            R.id.report_background_block, R.id.report_co_events, R.id.report_smoke_alarm_block,
            R.id.report_heat_alarm_block, R.id.report_temperature_extremes, R.id.report_ambient_temperature_block};

    static long store(int[] record, long time) {
        ChirpApplication app = (ChirpApplication) RuntimeEnvironment.getApplication();
        return app.saveMessage(Reading.create(time, Chirp.frame(record)));
    }

    static ActivityController<ReportActivity> open(Intent intent) {
        // Setting the target here lets callers build a bare Intent carrying only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), ReportActivity.class);
        // setup() runs the activity through to resumed, so its views are filled in before the
        // controller is returned.
        return Robolectric.buildActivity(ReportActivity.class, intent).setup();
    }

    static String text(ReportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(ReportActivity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void storedCoReadingShowsTitleTilesAndValues() {
        int[] record = Chirp.record(0, 29);
        record[3] = 0x05;          // peak CO 50 ppm, BCD
        record[5] = 0x5D;          // test presses: 3, 24 hours before the reading
        record[6] = 0x20;
        record[7] = 3;
        record[15] = 0x26;         // high CO: 1, 48 hours before the reading
        record[16] = 1;
        long id = store(record, TIME);
        ReportActivity activity = open(new Intent().putExtra("message_id", id)).get();

        assertEquals("Ei208", activity.getSupportActionBar().getTitle());
        // The subtitle is compared with the Reading's own long date string, not a fixed text, so
        // the check holds whatever date format is in use.
        assertEquals(Reading.create(TIME, Chirp.frame(record)).getLongDateString(), activity.getSupportActionBar().getSubtitle());
        assertEquals("42.7 days", text(activity, R.id.report_runtime));
        assertEquals("3.04V", text(activity, R.id.report_voltage));
        assertEquals("3", text(activity, R.id.report_test_count));
        // Presses 24 hours before the reading show as "1 day" and the high-CO event 48 hours
        // before as "2 days". Runtime, voltage and the two ppm limits come from bytes this test
        // leaves as Chirp.record set them.
        assertEquals("1 day", text(activity, R.id.report_test_time));
        assertEquals("1", text(activity, R.id.report_high_count));
        assertEquals("2 days", text(activity, R.id.report_high_time));
        assertEquals(">150ppm", text(activity, R.id.report_high_ppm));
        assertEquals("Background CO >30ppm", text(activity, R.id.report_background_ppm));
        assertEquals("Peak CO level", text(activity, R.id.report_dust_or_peak_co_label));
        assertEquals("50ppm", text(activity, R.id.report_dust_or_peak_co));
        assertEquals("OK", text(activity, R.id.report_sensor_status));
        assertFalse(shown(activity, R.id.report_powerup_time_block));
        assertFalse(shown(activity, R.id.report_smoke_alarm_block));
    }

    @Test
    public void eachRecordFamilyShowsItsOwnTiles() {
        // Each row holds a record type, its expected title, and the optional tiles that type
        // shows; any tile of OPTIONAL_TILES missing from the list must be hidden.
        Object[][] families = {
            {1, "Ei650", Arrays.asList(R.id.report_sensor_status_dust_peak_co_block, R.id.report_dust_or_peak_co_block,
                    R.id.report_voltage, R.id.report_smoke_alarm_block)},
            {8, "EiA630i", Arrays.asList(R.id.report_sensor_status_solo_block, R.id.report_voltage,
                    R.id.report_heat_alarm_block)},
            {10, "Ei3014", Arrays.asList(R.id.report_age_replacement_block, R.id.report_mains_section,
                    R.id.report_sensor_status_solo_block, R.id.report_heat_alarm_block,
                    R.id.report_temperature_extremes, R.id.report_ambient_temperature_block)},
            {12, "Ei3018", Arrays.asList(R.id.report_age_replacement_block, R.id.report_mains_section,
                    R.id.report_sensor_status_solo_block, R.id.report_hml_block, R.id.report_background_block,
                    R.id.report_co_events)},
            {16, "Ei3030", Arrays.asList(R.id.report_age_replacement_block, R.id.report_mains_section,
                    R.id.report_sensor_status_dust_peak_co_block, R.id.report_dust_or_peak_co_block,
                    R.id.report_hml_block, R.id.report_background_block, R.id.report_co_events,
                    R.id.report_smoke_alarm_block, R.id.report_heat_alarm_block, R.id.report_temperature_extremes,
                    R.id.report_ambient_temperature_block)},
        };
        // Each record is stored one minute after the previous one, so no two share a time.
        long time = TIME;
        for (Object[] family : families) {
            int[] record = Chirp.record((Integer) family[0], 50);
            record[30] = 0x1D;     // peak CO 12 hours before the reading, at 5 x 2 ppm
            record[31] = 2;
            // Type 8 gets 0x0B, type 10 gets 0x4F and the rest 0x0F; the icons asserted below are
            // the half battery for type 8 and the empty one for type 10.
            record[4] = (Integer) family[0] == 8 ? 0x0B : (Integer) family[0] == 10 ? 0x4F : 0x0F; // battery amber, red
            ReportActivity activity = open(new Intent().putExtra("message_id", store(record, time += 60000))).get();
            assertEquals(family[1], activity.getSupportActionBar().getTitle());
            List<?> visible = (List<?>) family[2];
            for (int tile : OPTIONAL_TILES) {
                // The message names the family and the tile's resource entry, so a failure shows
                // which tile of which alarm is wrong.
                assertEquals(family[1] + " " + activity.getResources().getResourceEntryName(tile),
                        visible.contains(tile), shown(activity, tile));
            }
            if ((Integer) family[0] == 12) {
                // For type 12 the shared peak-CO bytes show as 10 ppm half a day before the
                // reading, and mains absence shows as plain "Mains off" with its time block
                // hidden.
                assertEquals("10ppm", text(activity, R.id.report_peak_co_level));
                assertEquals("0.5 days", text(activity, R.id.report_peak_co_time));
                assertEquals("Mains off", text(activity, R.id.report_mains_absent_value));
                assertFalse(shown(activity, R.id.report_mains_absent_time_block));
            }
            if ((Integer) family[0] == 1) {
                // Type 1 uses the same dust-or-peak-CO tile, but for a dust level.
                assertEquals("Dust level 0.0", text(activity, R.id.report_dust_or_peak_co));
            }
            if ((Integer) family[0] == 8) {
                // getCreatedFromResId gives the drawable resource the icon was loaded from.
                assertEquals(R.drawable.battery_half, shadowOf(((ImageView) activity.findViewById(R.id.battery))
                        .getDrawable()).getCreatedFromResId());
            }
            if ((Integer) family[0] == 10) {
                assertEquals(R.drawable.battery_empty, shadowOf(((ImageView) activity.findViewById(R.id.battery))
                        .getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void rawMessageDataOpensAnUnstoredReportWithTheAlarmNumber() {
        // The type 11 record is framed but never stored; the activity only gets it as raw data.
        int[] frame = Chirp.frame(Chirp.record(11, 29));
        ActivityController<ReportActivity> controller = open(new Intent()
                .putExtra("message_data", frame).putExtra("message_created", TIME));
        ReportActivity activity = controller.get();
        assertEquals("Ei3016", activity.getSupportActionBar().getTitle());
        String code = Reading.create(TIME, frame).getReplacement().code;
        // The alarm number field holds the Reading's replacement code and is disabled, and the
        // scan button is hidden.
        assertEquals(code, text(activity, R.id.pi_alarm_no));
        assertFalse(activity.findViewById(R.id.pi_alarm_no).isEnabled());
        assertFalse(shown(activity, R.id.pi_scan));
        // Leaving without sending stores nothing, so the message store is still empty.
        activity.onBackPressed();
        assertEquals(0, ((ChirpApplication) activity.getApplication()).getMessageStore().count());

        ReportActivity sending = open(new Intent().putExtra("message_data", frame).putExtra("message_created", TIME)).get();
        ((Spinner) sending.findViewById(R.id.current_status)).setSelection(1);
        ((EditText) sending.findViewById(R.id.pi_alarm_location)).setText("Hall");
        // Runs queued main-thread work after the spinner and text changes, before send is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sending).clickMenuItem(R.id.action_send);
        // Sending stores the report and starts the next activity with the new id in its messages
        // extra, and the stored payload holds the typed location.
        long[] sent = shadowOf(sending).getNextStartedActivity().getLongArrayExtra("messages");
        assertEquals("Hall", Chirp.messageStore().findMessage(sent[0]).payload.get("alarmLocation"));
    }
}
