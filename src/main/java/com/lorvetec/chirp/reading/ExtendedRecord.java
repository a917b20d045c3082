/*
 * Decodes an Ei3014 record into Checks at positions 6 to 21 and peak and lowest temperature Checks
 * at 24 and 27. It also reads an ambient temperature from byte 36 and expiry data from byte 37.
 * Each Check reads its age at its position and its value two bytes later.
 */
package com.lorvetec.chirp.reading;

import com.lorvetec.chirp.alarmdata.StatusColour;

public class ExtendedRecord extends Reading {

    public ExtendedRecord(long timestamp, int[] data) {
        super(timestamp, data);
    }

    @Override
    public String getModel() {
        return "Ei3014";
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
        // Byte 26 is the temperature byte this Check would read, and the result is null only when
        // that byte is 0 and the record age is 0.
        return (payload[26] == 0 && getAge() == 0) ? null : new Check(12, this, 24);
    }

    @Override
    public Check getLowestTemperature() {
        // Same rule as the peak, except that the lowest temperature byte 29 is compared with 0xff.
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
