/*
 * Decodes an Ei3016 record into Checks for test buttons, smoke, low battery, powerups and mains
 * absent at positions 6, 9, 12, 15 and 18. It also reads dust from byte 4, battery and mains flags
 * from byte 5 and expiry data from byte 21.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei3016 */
public class ExtendedLightRecord extends Reading {

    public ExtendedLightRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "Ei3016";
    }

    @Override
    public Check getTestButtons() {
        return new Check(8, this, 6);
    }

    @Override
    public Check getLowBattery() {
        return new Check(7, this, 12);
    }

    @Override
    public String getBatteryVolts() {
        return null;
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 15);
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
        // Only the low five bits of byte 4 hold the dust value, so it ranges from 0 to 31; 0x3B
        // gives 27.
        return Readings.formatScaled(payload[4] & 0x1f);
    }

    @Override
    public StatusColour getDustStatus() {
        // The isBitSet(5, 5) flag wins and gives GREY; otherwise 27 or more is AMBER, so the 27
        // above is AMBER and 26 is GREEN.
        return this.isBitSet(5, 5) ? StatusColour.GREY
                : (payload[4] & 0x1f) >= 27 ? StatusColour.AMBER : StatusColour.GREEN;
    }

    @Override
    public Check getSmoke() {
        return new Check(10, this, 9);
    }

    @Override
    public boolean isMainsPresent() {
        return this.isBitSet(5, 4);
    }

    @Override
    public Check getMainsAbsent() {
        return new Check(11, this, 18);
    }

    @Override
    public ExpiryInfo getReplacement() {
        return new ExpiryInfo(this, 21);
    }

}
