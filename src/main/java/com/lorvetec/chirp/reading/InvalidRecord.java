/*
 * Represents a payload that no valid record type decoded: it always reports a fault and a zero
 * base count, and its Check getters return null. Callers must therefore test those Checks for null
 * before use.
 */
package com.lorvetec.chirp.reading;

public class InvalidRecord extends Reading {

    /**
     * The timestamp is always 0, since no valid record was decoded.
     */
    public InvalidRecord(int[] data) {
        super(0, data);
    }

    @Override
    public int getBaseCount() {
        return 0;
    }

    @Override
    public boolean hasAnyFault() {
        return true;
    }

    @Override
    public String getModel() {
        return "Invalid Message";
    }

    @Override
    public Check getTestButtons() {
        return null;
    }

    @Override
    public Check getLowBattery() {
        return null;
    }

    @Override
    public String getBatteryVolts() {
        return null;
    }

    @Override
    public Check getPowerups() {
        return null;
    }

}
