/*
 * Decodes an EiA650i record with the same layout as EiA660i: Checks at 6, 9, 12 and 15 and dust
 * from byte 4. Battery voltage and colour are taken from the battery code.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** EiA650i */
public class PhaseShortRecord extends Reading {

    public PhaseShortRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "EiA650i";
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
        return Readings.voltageLabelAlt(getBatteryCode());
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 15);
    }

    @Override
    public StatusColour getBatteryStatus() {
        // Based on getBatteryCode rather than on isBitSet(5, 6).
        return Readings.batteryStatusAlt(getBatteryCode());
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
        // GREY wins when isBitSet(5, 5) holds; otherwise the five-bit dust value is AMBER at 27 or
        // above and GREEN below.
        return this.isBitSet(5, 5) ? StatusColour.GREY
                : (payload[4] & 0x1f) >= 27 ? StatusColour.AMBER : StatusColour.GREEN;
    }

    @Override
    public Check getSmoke() {
        return new Check(10, this, 9);
    }

}
