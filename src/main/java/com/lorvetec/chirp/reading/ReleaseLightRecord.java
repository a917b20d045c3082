/*
 * Decodes an Ei3030 record, the widest layout here, covering CO, dust, smoke, mains, heat and
 * temperatures. Checks run three bytes apart from 6 to 42, each with its count or temperature two
 * bytes after its position. Single bytes at 32, 45 and 46 hold peak CO, present CO and ambient
 * temperature, and expiry starts at 47.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei3030 */
public class ReleaseLightRecord extends Reading {

    public ReleaseLightRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public int getPeakCoTime() {
        // Peak time uses position 30, and its level is the byte two further on at 32.
        return getAgeAt(30);
    }

    @Override
    public int getPresentCoLevel() {
        // Byte 45 is scaled by 5, so a value of 9 gives 45.
        return payload[45] * 5;
    }

    @Override
    public StatusColour getPresentCoStatus() {
        int presentCoLevel = getPresentCoLevel();
        // Below 20 is GREEN, 20 to 40 inclusive is AMBER and above 40 is RED, so 45 from a byte of
        // 9 is RED.
        return presentCoLevel < 20 ? StatusColour.GREEN :
                presentCoLevel > 40 ? StatusColour.RED : StatusColour.AMBER;
    }

    @Override
    public String getModel() {
        return "Ei3030";
    }

    @Override
    public int getPeakCoLevel() {
        return payload[32] * 5;
    }

    @Override
    public Check getTestButtons() {
        return new Check(8, this, 6);
    }

    @Override
    public Check getLowCo() {
        return new Check(1, this, 9);
    }

    @Override
    public int getLowCoThreshold() {
        return 45;
    }

    @Override
    public Check getMediumCo() {
        return new Check(2, this, 12);
    }

    @Override
    public int getMediumCoThreshold() {
        return 90;
    }

    @Override
    public Check getHighCo() {
        return new Check(3, this, 15);
    }

    @Override
    public int getHighCoThreshold() {
        return 150;
    }

    @Override
    public Check getLowBattery() {
        return new Check(7, this, 24);
    }

    @Override
    public Check getBackgroundCo() {
        return new Check(4, this, 18);
    }

    @Override
    public int getBackgroundCoThreshold() {
        return 20;
    }

    @Override
    public String getBatteryVolts() {
        return null;
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 27);
    }

    @Override
    public StatusColour getBatteryStatus() {
        return this.isBitSet(5, 6) ? StatusColour.RED : StatusColour.GREEN;
    }

    @Override
    public boolean hasDust() {
        return true;
    }

    @Override
    public String getDustLevel() {
        return Readings.formatScaled(payload[4] & 0x1f);
    }

    @Override
    public StatusColour getDustStatus() {
        return this.isBitSet(5, 5) ? StatusColour.GREY
                : (payload[4] & 0x1f) >= 27 ? StatusColour.AMBER : StatusColour.GREEN;
    }

    @Override
    public Check getSmoke() {
        // Smoke sits at position 21 here, not at 9 as in the light-only records, because 9 holds
        // the low CO Check.
        return new Check(10, this, 21);
    }

    @Override
    public boolean isMainsPresent() {
        return this.isBitSet(5, 4);
    }

    @Override
    public Check getMainsAbsent() {
        return new Check(11, this, 33);
    }

    @Override
    public Check getHeat() {
        return new Check(14, this, 36);
    }

    @Override
    public Check getPeakTemperature() {
        // Temperature byte 41 is position 39 plus 2; the result is null only when it is 0 and the
        // record age is 0.
        return (payload[41] == 0 && getAge() == 0) ? null : new Check(12, this, 39);
    }

    @Override
    public Check getLowestTemperature() {
        // Lowest temperature byte 44 (position 42 plus 2) is compared with 0xff under the same
        // zero-age rule.
        return (payload[44] == 0xff && getAge() == 0) ? null : new Check(13, this, 42);
    }

    @Override
    public TemperatureReading getAmbientTemperature() {
        // Ambient temperature is a single byte at 46, directly after the present CO byte.
        return new TemperatureReading(payload[46]);
    }

    @Override
    public ExpiryInfo getReplacement() {
        // Expiry data starts at 47, past the last field in the layout.
        return new ExpiryInfo(this, 47);
    }

}
