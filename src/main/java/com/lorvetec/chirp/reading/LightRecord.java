/*
 * Decodes an Ei2110e record into Checks for test buttons, smoke, low battery and powerups at
 * positions 6, 9, 12 and 15, plus dust and battery status. It has no CO, mains or temperature
 * data.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei2110e */
public class LightRecord extends Reading {

    public LightRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "Ei2110e";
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
        // Byte 4 masked with 0x1f yields a dust value from 0 to 31, which Readings.formatScaled
        // turns into text.
        return Readings.formatScaled(payload[4] & 0x1f);
    }

    @Override
    public StatusColour getDustStatus() {
        // isBitSet(5, 5) forces GREY; if it is not set, a value of 27 or more is AMBER, for
        // example 0x1B.
        return this.isBitSet(5, 5) ? StatusColour.GREY
                : (payload[4] & 0x1f) >= 27 ? StatusColour.AMBER : StatusColour.GREEN;
    }

    @Override
    public Check getSmoke() {
        return new Check(10, this, 9);
    }

}
