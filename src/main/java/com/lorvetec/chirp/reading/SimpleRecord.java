/*
 * Decodes an Ei261 or Ei262 CO record into low, medium, high and background CO Checks with
 * thresholds of 45, 90, 150 and 30, plus test button, low battery and powerup Checks. Byte 3 picks
 * the model name, and the battery colour comes from byte 5.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei261, Ei262 */
public class SimpleRecord extends Reading {

    public SimpleRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        // 0x04 gives Ei261 and 0x05 gives Ei262; any other byte returns the combined name.
        if (payload[3] == 0x04) {
            return "Ei261";
        } else if (payload[3] == 0x05) {
            return "Ei262";
        }
        return "Ei261/262";
    }

    @Override
    public int getPeakCoLevel() {
        // Peak level is byte 4 through Readings.decodeBcd.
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
        // A background count above zero at byte 20 gives AMBER rather than the RED of the other CO
        // Checks.
        return new Check(4, this, 18);
    }

    @Override
    public int getBackgroundCoThreshold() {
        return 30;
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
        // RED when isBitSet(5, 6) holds, GREEN otherwise, since this model reports no voltage.
        return this.isBitSet(5, 6) ? StatusColour.RED : StatusColour.GREEN;
    }

}
