package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Display;
import com.lorvetec.chirp.alarmdata.StatusColour;

import java.util.Map;

/**
 * A combined input state for a device: a count (or, for temperature checks, a temperature reading)
 * and the age at which it was recorded.
 */
public class Check {

    /** The kind of check. */
    public final int kind;

    /** The count. */
    public final int count;

    /** The time of last reading. */
    public final int ageHours;

    /** The status.  This depends on the kind of reading and its value. */
    public final StatusColour status;

    /** If the reading is a temperature, this is not null. */
    public final TemperatureReading value;

    /**
     * The value is read from position plus two, and the age from position itself. Kinds 12 and 13
     * read a temperature; all others read a count.
     */
    public Check(int kind, Reading reading, int position) {
        this.kind = kind;
        if (this.kind == 12 || this.kind == 13) {
            // Peak and lowest temperature checks carry a temperature instead of a count
            this.value = new TemperatureReading(reading.payload[position+2]);
            this.count = 0;
        } else {
            this.value = null;
            this.count = countFrom(reading, position);
        }
        // The age is read for every kind, including temperature checks.
        this.ageHours = reading.getAgeAt(position);
        // This must run after count and value are set, because the status depends on both.
        this.status = statusFrom(reading);
    }

    /**
     * Decode the count for this Check from the reading and position indicated.
     * The powerup count is reduced by one.
     *
     * @param reading The reading to decode.
     * @param position The byte position.
     * @return The count.
     */
    private int countFrom(Reading reading, int position) {
        int c = reading.payload[position+2];
        // A powerup count of 3 is reported as 2. A zero count stays zero, so it never goes
        // negative.
        if (this.kind == 9 && c > 0) {
            c = c - 1;
        }
        return c;
    }

    /**
     * Derive the colour that this check represents.
     *
     * @param reading The reading the check belongs to.
     * @return Colour - for example, overdue for test buttons..
     */
    private StatusColour statusFrom(Reading reading) {
        StatusColour s;
        // Mains absent, powerups and background CO turn AMBER on any nonzero count, never RED.
        if (this.kind == 11 && this.count > 0) {
            // mains absent
            s = StatusColour.AMBER;
        } else if (this.kind == 9 && this.count > 0) {
            // powerups
            s = StatusColour.AMBER;
        } else if (this.kind == 4 && this.count > 0) {
            // background CO
            s = StatusColour.AMBER;
        } else if (this.kind == 8) {
            // test buttons
            int years = reading.getAge() / 24 / 365;
            // Example: 26280 hours is 3 years, so 2 tests is AMBER and 3 is GREEN. Integer
            // division drops partial years.
            if (this.count < years) {
                // Overdue if fewer tests than years
                s = StatusColour.AMBER;
            } else {
                s = StatusColour.GREEN;
            }
        } else {
            // Temperature checks take their colour from the temperature; other kinds are RED on
            // any nonzero count.
            if (this.value != null) {
                s = this.value.status;
            } else if (this.count > 0) {
                s = StatusColour.RED;
            } else {
                s = StatusColour.GREEN;
            }
        }
        return s;
    }

    /**
     * Write this check to a map for presentation.
     * @param map The target map.
     * @param label The label for the value that this reading represents.
     */
    public void writeTo(Map<String, Object> map, String label) {
        String formattedDate = Display.formatAgeHours(this.ageHours);
        // A temperature check shows its value, any other check its count.
        if (this.value != null) {
            map.put(label+"Value", this.value.formatCelsius()+"");
        } else {
            map.put(label+"Count", this.count+"");
            // A zero count has no meaningful time, so the time field is blank. Temperature checks
            // always show their time.
            if (this.count == 0) {
                formattedDate = "";
            }
        }
        map.put(label+"Status", this.status.toString());
        map.put(label+"Time", formattedDate);
    }

    /**
     * @return True if there is a count and the recorded age is negative.
     */
    public boolean isOverdue() {
        // This requires a nonzero count, so an empty check is never overdue whatever its age.
        return count > 0 && ageHours < 0;
    }

}
