/*
 * Status colours for readings, which toString prints as lowercase names such as "amber".
 */
package com.lorvetec.chirp.alarmdata;

public enum StatusColour {

    GREEN,
    AMBER,
    RED,
    GREY,
    BLUE;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
