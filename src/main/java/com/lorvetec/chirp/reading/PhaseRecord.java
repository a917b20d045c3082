/*
 * Decodes an EiA630i record into Checks for test buttons, low battery, powerups and heat. Battery
 * voltage and colour both come from the battery code.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** EiA630i */
public class PhaseRecord extends Reading {

    public PhaseRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "EiA630i";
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
        return Readings.batteryStatusAlt(getBatteryCode());
    }

    @Override
    public Check getHeat() {
        // Heat sits at position 9, the slot other records use for smoke, so a count at byte 11
        // above zero shows RED.
        return new Check(14, this, 9);
    }

}
