/*
 * Decodes an Ei650 or Ei650i record into Checks for test buttons, smoke, low battery and powerups
 * at 6, 9, 12 and 15, plus dust from byte 4. Battery voltage is read through
 * Readings.voltageLabel, and the model name depends on byte 3.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

public class ShortRecord extends Reading {

    public ShortRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        // Byte 3 selects the variant: 0x01 gives Ei650, 0x02 gives Ei650i, and any other value
        // falls through to the combined name.
        if (payload[3] == 0x01) {
            return "Ei650";
        } else if (payload[3] == 0x02) {
            return "Ei650i";
        }
        return "Ei650/Ei650i";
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
        return Readings.voltageLabel(getBatteryCode());
    }

    @Override
    public Check getPowerups() {
        return new Check(9, this, 15);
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
        // Masked byte 4 of 27 or more is AMBER unless isBitSet(5, 5), which gives GREY first.
        return this.isBitSet(5, 5) ? StatusColour.GREY
                : (payload[4] & 0x1f) >= 27 ? StatusColour.AMBER : StatusColour.GREEN;
    }

    @Override
    public Check getSmoke() {
        return new Check(10, this, 9);
    }

}
