/*
 * Decodes an Ei208 CO record into low, medium, high and background CO Checks, each paired with its
 * threshold, plus test button, low battery and powerup Checks at 6, 24 and 27. Peak level comes
 * from byte 4 and voltage from the battery code.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;

/** Ei208 */
public class PrimaryRecord extends Reading {

    public PrimaryRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "Ei208";
    }

    @Override
    public int getPeakCoLevel() {
        // Byte 4 is passed to Readings.decodeBcd, not multiplied by 5.
        return Readings.decodeBcd(payload[4]);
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
        return 30;
    }

    @Override
    public String getBatteryVolts() {
        // Uses Readings.voltageLabel, while LongRecord uses voltageLabelAlt for the same code.
        return Readings.voltageLabel(getBatteryCode());
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 27);
    }

}
