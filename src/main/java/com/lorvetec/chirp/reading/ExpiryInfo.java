package com.lorvetec.chirp.reading;

import static com.lorvetec.chirp.alarmdata.StatusColour.AMBER;
import static com.lorvetec.chirp.alarmdata.StatusColour.GREEN;
import static com.lorvetec.chirp.alarmdata.StatusColour.RED;

import com.lorvetec.chirp.alarmdata.StatusColour;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ExpiryInfo {
  public int ageHours;
  public String replacementDue;
  public StatusColour status;
  public String code;

  /** Decodes the production week and serial code from four payload bytes starting at startOffset. */
  public ExpiryInfo(final Reading reading, final int startOffset) {
    final int B0 = reading.payload[startOffset + 0];
    final int B1 = reading.payload[startOffset + 1];
    final int B2 = reading.payload[startOffset + 2];
    final int B3 = reading.payload[startOffset + 3];
    // Weeks start on Monday and week 1 is the first week with four or more days, as in ISO 8601.
    // The epoch is Monday 2 January 2017 UTC.
    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setFirstDayOfWeek(Calendar.MONDAY);
    cal.setMinimalDaysInFirstWeek(4);
    cal.set(2017, 0, 2,  0, 0, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // The week count is 11 bits: all of B0 followed by the top three bits of B1. For example, B0 =
    // 1 and B1 = 0x20 gives 9 weeks.
    cal.add(Calendar.DAY_OF_MONTH, 7 * (((B0 << 3) + ((B1 & 0xE0) >> 5))));

    ageHours = (int) (((reading.getTimestamp() - cal.getTimeInMillis()) / (3600L * 1000)));
    
    final int week = cal.get(Calendar.WEEK_OF_YEAR);
    // The production date is a Monday, so a week 1 that starts in December is the next year's.
    final int year = (cal.get(Calendar.YEAR) + (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER ? 1 : 0)) % 2000;
    // The next 7 bits, the low five of B1 and the top two of B2, give the C number. The last 14
    // bits, the low six of B2 and all of B3, give the serial. Both are one-based.
    code = String.format("%02dW%02dC%03d-%05d", year, week, 
      ((B1 & 0x1F) << 2) + ((B2 & 0xC0) >> 6) + 1,
      ((B2 & 0x3F) << 8) + B3 + 1
      );
    // The replacement date is set 11 years after the production week, formatted in the default
    // locale and in UTC, the zone of the week count.
    cal.add(Calendar.YEAR, 11);
    final SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    format.setTimeZone(cal.getTimeZone());
    replacementDue = format.format(cal.getTime());

    status = GREEN;
    // Years are counted as 365 days: AMBER from 87600 hours and RED from 96360 hours.
    if (ageHours >= 10 * 365 * 24) {
      status = AMBER;
    }
    if (ageHours >= 11 * 365 * 24) {
      status = RED;
    }
  }
}
