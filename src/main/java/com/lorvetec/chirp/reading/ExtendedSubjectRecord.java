/*
 * Decodes an Ei3024 record, which combines the dust and smoke fields of the light records with the
 * heat and temperature fields of Ei3014. Checks sit at positions 6 to 27, three bytes apart, each
 * with its count or temperature two bytes on. Ambient temperature and expiry come from bytes 36
 * and 37.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.Readings;
import com.lorvetec.chirp.alarmdata.StatusColour;

/** Ei3024 */
public class ExtendedSubjectRecord extends Reading {

    public ExtendedSubjectRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "Ei3024";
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
        // Masking with 0x1f keeps the low five bits of byte 4, giving 0 to 31.
        return Readings.formatScaled(payload[4] & 0x1f);
    }

    @Override
    public StatusColour getDustStatus() {
        // GREY when isBitSet(5, 5) holds; otherwise a masked value of 27 or more is AMBER and
        // anything lower is GREEN.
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
    public Check getHeat() {
        return new Check(14, this, 21);
    }

    @Override
    public Check getPeakTemperature() {
        // Returns null only when temperature byte 26 (position 24 plus 2) is 0 and getAge() is 0;
        // any other case builds the Check.
        return (payload[26] == 0 && getAge() == 0) ? null : new Check(12, this, 24);
    }

    @Override
    public Check getLowestTemperature() {
        // For the lowest temperature the byte is 29 and the compared value is 0xff, so a zero-age
        // record with 0xff there yields null.
        return (payload[29] == 0xff && getAge() == 0) ? null : new Check(13, this, 27);
    }

    @Override
    public TemperatureReading getAmbientTemperature() {
        return new TemperatureReading(payload[36]);
    }

    @Override
    public ExpiryInfo getReplacement() {
        return new ExpiryInfo(this, 37);
    }
}
