/*
 * Decodes an Ei3028 record, which has the Ei3030 layout minus dust and smoke. CO, low battery,
 * powerup and mains Checks run three bytes apart from 6 to 33, and heat and temperature Checks sit
 * at 36, 39 and 42. Present CO, ambient temperature and expiry are at 45, 46 and 47.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei3028 */
public class ReleaseRecord extends Reading {

    public ReleaseRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public int getPeakCoTime() {
        // Age of the peak CO event, whose level is the byte two on at 32.
        return getAgeAt(30);
    }

    @Override
    public int getPresentCoLevel() {
        // Byte 45 times 5; a byte of 4 gives 20.
        return payload[45] * 5;
    }

    @Override
    public StatusColour getPresentCoStatus() {
        int presentCoLevel = getPresentCoLevel();
        // 20 to 40 inclusive is AMBER, so the 20 from a byte of 4 is AMBER while 15 would be
        // GREEN.
        return presentCoLevel < 20 ? StatusColour.GREEN :
                presentCoLevel > 40 ? StatusColour.RED : StatusColour.AMBER;
    }

    @Override
    public String getModel() {
        return "Ei3028";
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
        // Background threshold is 20, like Ei3018 and Ei3030, while Ei208 and Ei261/262 use 30.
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
        // Null only when temperature byte 41 is 0 and getAge() is 0; otherwise a Check for the
        // peak temperature.
        return (payload[41] == 0 && getAge() == 0) ? null : new Check(12, this, 39);
    }

    @Override
    public Check getLowestTemperature() {
        // Null only when byte 44 is 0xff and getAge() is 0.
        return (payload[44] == 0xff && getAge() == 0) ? null : new Check(13, this, 42);
    }

    @Override
    public TemperatureReading getAmbientTemperature() {
        return new TemperatureReading(payload[46]);
    }

    @Override
    public ExpiryInfo getReplacement() {
        return new ExpiryInfo(this, 47);
    }
}
