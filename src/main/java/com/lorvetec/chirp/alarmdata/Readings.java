/*
 * Maps small integer fields of a reading to display values: voltage labels from two 16-entry
 * tables, battery and dust colours by threshold, a packed-decimal value and a capped scaled
 * figure.
 */
package com.lorvetec.chirp.alarmdata;

import java.util.Locale;

public class Readings {

    private static final String[] voltageLabels = {"2.35V", "2.38V",
            "2.42V", "2.46V", "2.50V", "2.54V", "2.58V", "2.63V", "2.67V",
            "2.72V", "2.77V", "2.82V", "2.87V", "2.92V", "2.98V", "3.04V"
    };
    private static final String[] voltageLabelsAlt = {"2.44V", "2.48V",
            "2.52V", "2.56V", "2.60V", "2.64V", "2.68V", "2.72V", "2.76V",
            "2.80V", "2.84V", "2.88V", "2.92V", "2.96V", "3.00V", "3.04V"
    };

    /**
     * Takes an index from 0 to 15; German and French locales get a decimal comma, so index 0 shows
     * 2,35V.
     */
    public static String voltageLabel(int i) {
        return localizeDecimal(voltageLabels[i]);
    }

    private static String localizeDecimal(String s) {
        if (Locale.getDefault().getLanguage().startsWith("de")) {
            s = s.replace(".", ",");
        } else if (Locale.getDefault().getLanguage().startsWith("fr")) {
            s = s.replace(".", ",");
        }
        return s;
    }

    public static String voltageLabelAlt(int i) {
        return localizeDecimal(voltageLabelsAlt[i]);
    }

    public static StatusColour batteryStatus(int i) {
        // For example 9 and above is GREEN, 4 to 8 is AMBER and 3 and below is RED.
        return i > 8 ? StatusColour.GREEN : i > 3 ? StatusColour.AMBER : StatusColour.RED;
    }

    public static StatusColour batteryStatusAlt(int i) {
        return i > 12 ? StatusColour.GREEN : i > 10 ? StatusColour.AMBER : StatusColour.RED;
    }

    public static int decodeBcd(int i) {
        // Each nibble is one digit, scaled by hundreds and tens: 0x25 gives 250.
        return ((i & 0xf0) >> 4) * 100 + (i & 0x0f) * 10;
    }

    public static StatusColour dustStatus(int i) {
        return i > 43 ? StatusColour.RED : StatusColour.GREEN;
    }

    public static String formatScaled(int i) {
        // 16 gives 5.0; inputs of 32 or more are capped at 10.0, and the default locale picks the
        // decimal separator.
        return String.format("%.1f", Math.min(i / 3.2f, 10.0f));
    }
}
