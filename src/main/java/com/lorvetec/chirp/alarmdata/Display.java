/*
 * Turns stored values into display text: ages in years and days, dates with English ordinal
 * suffixes, mains status, hex strings and ppm limits. The age and mains methods read Android
 * resources through ChirpApplication and return "not available" when there are none; the other
 * methods need no resources.
 */
package com.lorvetec.chirp.alarmdata;

import android.content.res.Resources;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.ChirpApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Display {

    public static String formatAgeHours(int ageHours) {
        String result;
        Resources r = ChirpApplication.getAppResources();
        if (r == null) {
            result = "not available";
        } else {
            // Years count whole 365-day blocks, so 9000 hours is 375 days, shown as 1 year and 10
            // days.
            int ageDays = ageHours / 24;
            int years = ageDays / 365;
            int remainingDays = ageDays % 365;
            StringBuilder sb = new StringBuilder();
            if (years > 0) {
                sb.append(r.getQuantityString(R.plurals.num_years, years, years));
                sb.append(" ");
            }
            // Whole days are shown from 100 days on or on an exact day boundary; otherwise tenths
            // of a day are shown, so 50 hours gives 2.1 days.
            if (ageDays >= 100 || ageHours % 24 == 0) {
                sb.append(r.getQuantityString(R.plurals.num_days, remainingDays, remainingDays));
            } else {
                // Hours divided by 2.4 is tenths of a day: 50 / 2.4 = 20.83, rounded to 21, then
                // divided by ten gives 2.1.
                float tenths = Math.round(ageHours / 2.4f) / 10f;
                int fractionalDays;
                // The quantity only selects the plural form; French treats values under 2 as
                // singular, so 1 is passed there, and 3 picks the plural elsewhere.
                if (Locale.getDefault().getLanguage().startsWith("fr") && tenths < 2) {
                    fractionalDays = 1;
                } else {
                    fractionalDays = 3;
                }
                sb.append(r.getQuantityString(R.plurals.num_days_fractional, fractionalDays, tenths));
            }
            result = sb.toString();
        }
        return result;
    }

    public static String formatDate(long when) {
        String result;
        Date date = new Date(when);
        // The unpadded day picks the suffix: 1, 21 and 31 take st, 2 and 22 nd, 3 and 23 rd, and
        // 11 to 13 and all others th; German output has no suffix.
        String day = new SimpleDateFormat("d", Locale.US).format(date);
        SimpleDateFormat fmt;
        if (Locale.getDefault().getLanguage().startsWith("de")) {
            fmt = new SimpleDateFormat("dd LLLL yyyy", Locale.GERMAN);
        } else if (day.endsWith("1") && !day.endsWith("11")) {
            fmt = new SimpleDateFormat("dd'st' LLLL yyyy", Locale.US);
        } else if (day.endsWith("2") && !day.endsWith("12")) {
            fmt = new SimpleDateFormat("dd'nd' LLLL yyyy", Locale.US);
        } else if (day.endsWith("3") && !day.endsWith("13")) {
            fmt = new SimpleDateFormat("dd'rd' LLLL yyyy", Locale.US);
        } else {
            fmt = new SimpleDateFormat("dd'th' LLLL yyyy", Locale.US);
        }
        result = fmt.format(date);
        return result;
    }

    public static String mainsStatusText(boolean mainsOk) {
        String result;
        Resources r = ChirpApplication.getAppResources();
        if (r == null) {
            result = "not available";
        } else {
            result = r.getString(mainsOk ? R.string.report_mains_on : R.string.report_mains_off);
        }
        return result;
    }

    /**
     * Each value becomes at least two lowercase hex digits, so {10, 255} gives "0aff".
     */
    public static String toHex(int[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int x : bytes) {
            String hex = Integer.toHexString(x);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            s.append(hex);
        }
        return s.toString();
    }

    /**
     * Reads two hex digits per value, the inverse of toHex: "0aff" gives {10, 255}; a string of
     * odd length throws at its last pair.
     */
    public static int[] fromHex(String s) {
        int[] result = new int[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            String h = s.substring(i, i + 2);
            result[i / 2] = Integer.parseInt(h, 16);
        }
        return result;
    }
    /**
     * For example 300 gives ">300ppm".
     */
    public static String formatPpm(int ppm) {
        return ">" + ppm + "ppm";
    }
}
