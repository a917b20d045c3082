/*
 * Decodes an Ei3018 record held in the payload array of Reading into CO, battery, mains and expiry
 * values. Each Check reads its age at the given position and its count two bytes later, so the
 * positions step by three: 6, 9, 12, 15, 18, 24, 27 and 33. The peak CO time at 30 and the peak
 * level at byte 32 follow the same layout.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei3018 */
public class CalendarRecord extends Reading {

    public CalendarRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public int getPeakCoTime() {
        return getAgeAt(30);
    }

    @Override
    public int getPresentCoLevel() {
        // The stored byte is scaled by 5, so a byte of 6 gives 30.
        return payload[36] * 5;
    }

    @Override
    public StatusColour getPresentCoStatus() {
        int presentCoLevel = getPresentCoLevel();
        // Below 20 is GREEN, above 40 is RED, and 20 to 40 inclusive is AMBER, so the 30 from a
        // byte of 6 shows AMBER.
        return presentCoLevel < 20 ? StatusColour.GREEN :
                presentCoLevel > 40 ? StatusColour.RED : StatusColour.AMBER;
    }

    @Override
    public String getModel() {
        return "Ei3018";
    }

    @Override
    public int getPeakCoLevel() {
        // Byte 32 is two past the peak time position 30 and is scaled by 5 like the present level.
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
        // Check lowers a non-zero powerup count by one, so a raw 3 becomes 2 and shows AMBER.
        return new Check(9, this, 27);
    }

    @Override
    public StatusColour getBatteryStatus() {
        return this.isBitSet(5, 6) ? StatusColour.RED : StatusColour.GREEN;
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
    public ExpiryInfo getReplacement() {
        // Expiry data starts at byte 37, just after the present level at byte 36.
        return new ExpiryInfo(this, 37);
    }

}
