/*
 * Decodes an EiA207i CO record into low, medium, high and background CO Checks with their
 * thresholds, plus test button, low battery and powerup Checks. Battery voltage comes from the
 * battery code through Readings.voltageLabelAlt.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;

/** EiA207i */
public class LongRecord extends Reading {

    public LongRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "EiA207i";
    }

    @Override
    public int getPeakCoLevel() {
        // The peak level goes through Readings.decodeBcd on byte 4 rather than being scaled by 5
        // as in Ei3018.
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
        // The thresholds here are 50, 110, 250 and 30 for background, higher than the 45, 90 and
        // 150 used by Ei208.
        return 50;
    }

    @Override
    public Check getMediumCo() {
        return new Check(2, this, 12);
    }

    @Override
    public int getMediumCoThreshold() {
        return 110;
    }

    @Override
    public Check getHighCo() {
        return new Check(3, this, 15);
    }

    @Override
    public int getHighCoThreshold() {
        return 250;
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
        // Uses voltageLabelAlt, while PrimaryRecord and ShortRecord pass the same code to
        // voltageLabel.
        return Readings.voltageLabelAlt(getBatteryCode());
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 27);
    }
}
