/*
 * Builds raw alarm records with Chirp.record, sets single bytes, turns them into a Reading through
 * Chirp.frame, and asserts the colour and value each check reports. Within a test the same array
 * is edited and read again, so later assertions still see the earlier edits. The cases cover
 * counts that fall short of the alarm's age, a count of one, overdue checks, the replacement code
 * with its age colour, and the temperature limits.
 */
package com.lorvetec.chirp;

import static com.lorvetec.chirp.alarmdata.StatusColour.AMBER;
import static com.lorvetec.chirp.alarmdata.StatusColour.BLUE;
import static com.lorvetec.chirp.alarmdata.StatusColour.GREEN;
import static com.lorvetec.chirp.alarmdata.StatusColour.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetec.chirp.reading.ExpiryInfo;
import com.lorvetec.chirp.reading.Reading;
import com.lorvetec.chirp.reading.TemperatureReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    /** An Ei3030 record three years old (raw age 0x4470), every check recorded at the reading. */
    private static int[] threeYearOld() {
        int[] record = Chirp.record(16, 50);
        // With steps of three from byte 5, p stops at 47, so the last pair written is bytes 47 and
        // 48; bytes 46 and 49 keep whatever Chirp.record put there.
        for (int p = 5; p + 1 < 50; p += 3) {
            record[p] = 0x44;
            record[p + 1] = 0x70;
        }
        // The record's own age gets the same value the checks carry.
        record[0] = 0x44;
        record[1] = 0x70;
        return record;
    }

    private static Reading reading(int[] record) {
        return Reading.create(ReportTest.TIME, Chirp.frame(record));
    }

    @Test
    public void checkColoursFollowTheirKind() {
        int[] record = threeYearOld();
        record[7] = 2;      // test presses: fewer than the 3 years
        record[28] = 1;     // power-ups: one, counted as none
        record[19] = 1;     // background CO
        record[34] = 1;     // mains absent
        record[25] = 1;     // low battery
        Reading reading = reading(record);
        assertEquals(AMBER, reading.getTestButtons().status);
        assertEquals(0, reading.getPowerups().count);
        assertEquals(GREEN, reading.getPowerups().status);
        assertEquals(AMBER, reading.getBackgroundCo().status);
        assertEquals(AMBER, reading.getMainsAbsent().status);
        assertEquals(RED, reading.getLowBattery().status);
        assertEquals(GREEN, reading.getSmoke().status);

        // The second pass reuses the edited array: three presses now match the three-year age, and
        // a power-up count of two does count, so that check turns amber.
        record[7] = 3;
        record[28] = 2;
        record[40] = 0xA6;  // peak temperature 58 °C
        reading = reading(record);
        assertEquals(GREEN, reading.getTestButtons().status);
        assertEquals(AMBER, reading.getPowerups().status);
        assertEquals(RED, reading.getPeakTemperature().status);
        assertEquals("58°C", reading.getPeakTemperature().value.formatCelsius());
        // Low battery, still set from the first pass, and peak temperature are both red, and the
        // overall status is red with them.
        assertEquals(RED, reading.getOverallStatus());
    }

    @Test
    public void onlyACountWithANegativeAgeIsOverdue() {
        int[] record = threeYearOld();
        record[6] = 0x6F;   // test presses recorded at a counter below the reading's
        assertFalse(reading(record).getTestButtons().isOverdue());
        assertFalse(reading(record).hasAnyFault());
        // The earlier counter alone does not make the check overdue; it needs a nonzero count, and
        // that one overdue check is enough for hasAnyFault.
        record[7] = 1;
        assertTrue(reading(record).getTestButtons().isOverdue());
        assertTrue(reading(record).hasAnyFault());
    }

    @Test
    public void expiryInfoGivesCodeReplacementDateAndAgeColour() {
        int[] record = threeYearOld();
        record[46] = 1;     // week 9 after 2 January 2017
        record[47] = 0x20;
        record[48] = 0x41;
        record[49] = 0x02;
        ExpiryInfo expiry = reading(record).getReplacement();
        assertEquals("17W10C002-00259", expiry.code);
        assertEquals("Mar 2028", expiry.replacementDue);
        assertEquals(GREEN, expiry.status);
        long year = 365L * 24 * 3600 * 1000;
        // These readings are built directly rather than through reading(), so each carries its own
        // time: ten 365-day years after the same base instant the colour is amber, eleven years
        // gives red.
        assertEquals(AMBER, new ExpiryInfo(Reading.create(1488758400000L + 10 * year, Chirp.frame(record)), 47).status);
        assertEquals(RED, new ExpiryInfo(Reading.create(1488758400000L + 11 * year, Chirp.frame(record)), 47).status);
    }

    @Test
    public void temperatureColoursAndText() {
        // The asserted values fit (raw − 50) / 2: 0x3C = 60 gives 5, 0x3D = 61 gives 5.5 and 0xA6
        // = 166 gives 58. 0x3C is still blue, 0xA5 is the highest green tested and 0xA6 the first
        // red.
        assertEquals(BLUE, new TemperatureReading(0x3C).status);
        assertEquals("5°C", new TemperatureReading(0x3C).formatCelsius());
        assertEquals(GREEN, new TemperatureReading(0x3D).status);
        assertEquals("5.5°C", new TemperatureReading(0x3D).formatCelsius());
        assertEquals(GREEN, new TemperatureReading(0xA5).status);
        assertEquals(RED, new TemperatureReading(0xA6).status);
    }
}
