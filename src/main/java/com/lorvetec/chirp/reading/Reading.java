/*
 * Turns one timestamped alarm packet into a record object and derives statuses and display values
 * from it. create picks a concrete record class from the packet's type value, and parse feeds it
 * from the text that toString writes. Optional checks default to null, -1, false or a throwing
 * getter here, and subclasses supply them. allStatuses, hasAnyFault and toMap test those defaults
 * before reading related values, so a subclass that enables a check must also override the getters
 * those methods then call. getOverallStatus folds every collected status into one colour.
 */
package com.lorvetec.chirp.reading;

import static com.lorvetec.chirp.alarmdata.Display.formatAgeHours;
import static com.lorvetec.chirp.alarmdata.Display.mainsStatusText;
import static com.lorvetec.chirp.alarmdata.StatusColour.AMBER;
import static com.lorvetec.chirp.alarmdata.StatusColour.GREEN;
import static com.lorvetec.chirp.alarmdata.StatusColour.RED;
import static com.lorvetec.chirp.alarmdata.Readings.batteryStatus;
import static com.lorvetec.chirp.alarmdata.Readings.dustStatus;

import com.lorvetec.chirp.alarmdata.Display;
import com.lorvetec.chirp.alarmdata.StatusColour;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Smoke alarm data packets.
 */
public abstract class Reading {
  /**
   * Milliseconds since the epoch, as the date methods pass it straight to Date.
   */
  private final long timestamp;

  /**
   * Packet values, one int per byte; subclasses read their fields from it by index.
   */
  protected final int[] payload;

  public Reading(final long timestamp, final int[] payload) {
    this.timestamp = timestamp;
    this.payload = payload;
  }

  /**
   * Requires at least 10 values and a first value of 0xAA. Otherwise, and for any type value not
   * listed, such as 14 or anything above 16, the result is an InvalidRecord that carries no
   * timestamp. The type is payload[3]; types 1 and 2 both give ShortRecord, and types 4 and 5 both
   * give SimpleRecord.
   */
  public static final Reading create(final long timestamp, final int[] payload) {
    Reading retVal;
    if (payload.length < 10) {
      retVal = new InvalidRecord(payload);
    } else if (payload[0] != 0xAA) {
      retVal = new InvalidRecord(payload);
    } else {
      switch (payload[3]) {
      case 0:
        retVal = new PrimaryRecord(timestamp, payload);
        break;
      case 1:
        retVal = new ShortRecord(timestamp, payload);
        break;
      case 2:
        retVal = new ShortRecord(timestamp, payload);
        break;
      case 3:
        retVal = new LightRecord(timestamp, payload);
        break;
      case 4:
        retVal = new SimpleRecord(timestamp, payload);
        break;
      case 5:
        retVal = new SimpleRecord(timestamp, payload);
        break;
      case 6:
        retVal = new LongRecord(timestamp, payload);
        break;
      case 7:
        retVal = new PhaseLongRecord(timestamp, payload);
        break;
      case 8:
        retVal = new PhaseRecord(timestamp, payload);
        break;
      case 9:
        retVal = new PhaseShortRecord(timestamp, payload);
        break;
      case 10:
        retVal = new ExtendedRecord(timestamp, payload);
        break;
      case 11:
        retVal = new ExtendedLightRecord(timestamp, payload);
        break;
      case 12:
        retVal = new CalendarRecord(timestamp, payload);
        break;
      case 13:
        retVal = new ExtendedSubjectRecord(timestamp, payload);
        break;
      case 15:
        retVal = new ReleaseRecord(timestamp, payload);
        break;
      case 16:
        retVal = new ReleaseLightRecord(timestamp, payload);
        break;
      default:
        retVal = new InvalidRecord(payload);
        break;
      }
    }
    return retVal;
  }

  /**
   * Expects the timestamp and the hex payload split at the first space. Without a space, indexOf
   * returns -1 and substring throws StringIndexOutOfBoundsException; a non-numeric timestamp makes
   * Long.valueOf throw NumberFormatException.
   */
  public static final Reading parse(final String string) {
    final int space = string.indexOf(" ");
    final String tss = string.substring(0, space);
    final long timestamp = Long.valueOf(tss).longValue();
    final String hex = string.substring(space+1);
    final int[]  payload = Display.fromHex(hex);
    return create(timestamp, payload);
  }

  @Override
  public String toString() {
    // Writes the timestamp, one space and the payload hex, the layout parse splits.
    return "" + timestamp + " " + Display.toHex(payload) ;
  }

  /**
   * Bit 0 is the least significant, so isBitSet(5, 7) tests the top bit of an 8-bit value.
   */
  protected final boolean isBitSet(final int byteIndex, final int bitIndex) {
    return ((payload[byteIndex] >> bitIndex) & 1) == 1;
  }

  /**
   * Reference count that getAge subtracts the raw age from; subclasses may override it.
   */
  public int getBaseCount() {
    return 24090;
  }

  /**
   * Big-endian 16-bit value from payload[1] and payload[2], e.g. 0x5D and 0x1A give 0x5D1A =
   * 23834.
   */
  protected int getRawAge() {
    return (payload[1]<<8) + payload[2];
  }

  /**
   * Age in hours: with the base 24090 and a raw age of 23834, the result is 4 * 256 = 1024 hours.
   * A raw value above the base gives a negative age.
   */
  public int getAge() {
    return 4 * (getBaseCount() - getRawAge());
  }

  /**
   * Reads a 16-bit value at offset and offset+1 and returns four times its distance above the raw
   * age, e.g. 23900 against a raw age of 23834 gives 4 * 66 = 264.
   */
  protected final int getAgeAt(final int offset) {
    return 4 * ((payload[offset + 0]<<8) + payload[offset + 1] - getRawAge());
  }

  /**
   * EnumSet keeps each colour once, so only which colours occur matters. The six required checks
   * are always added, and optional ones only when their getter shows support. A non-null getHighCo
   * means getLowCo, getMediumCo and getBackgroundCo must be non-null too, or this throws
   * NullPointerException. Likewise, hasDust, a present CO level and getMainsAbsent each need
   * getDustStatus, getPresentCoStatus and isMainsPresent overridden.
   */
  private final EnumSet<StatusColour> allStatuses() {
    final EnumSet<StatusColour> set = EnumSet.of(getAgeStatus(),
      getBatteryStatus(),
      getSensorStatus(),
      getTestButtons().status,
      getPowerups().status,
      getLowBattery().status);

    if (getPeakCoLevel() >= 0) {
      set.add(getPeakCoStatus());
    }
    if (getPresentCoLevel() != -1) {
      set.add(getPresentCoStatus());
    }
    if (getHighCo() != null) {
      set.add(getLowCo().status);
      set.add(getMediumCo().status);
      set.add(getHighCo().status);
      set.add(getBackgroundCo().status);
    }
    if (hasDust()) {
      set.add(getDustStatus());
    }
    if (getSmoke() != null) {
      set.add(getSmoke().status);
    }
    if (getHeat() != null) {
      set.add(getHeat().status);
    }
    if (getMainsAbsent() != null) {
      set.add(getMainsAbsent().status);
      set.add(getMainsStatus());
    }

    final ExpiryInfo expiryInfo = getReplacement();
    if (expiryInfo != null) {
      set.add(expiryInfo.status);
    }

    final Check peakTemperature = getPeakTemperature();
    if (peakTemperature != null) {
      set.add(peakTemperature.status);
    }

    final Check lowestTemperature = getLowestTemperature();
    if (lowestTemperature != null) {
      set.add(lowestTemperature.status);
    }

    final TemperatureReading ambientTemperature = getAmbientTemperature();
    if (ambientTemperature != null) {
      set.add(ambientTemperature.status);
    }

    return set;
  }

  public abstract String getModel();

  /**
   * Each optional check is null-tested on its own, and the result depends only on isOverdue, not
   * on status colours.
   */
  public boolean hasAnyFault() {
    return getTestButtons().isOverdue() ||
      getPowerups().isOverdue() ||
      getLowBattery().isOverdue() ||
      (getLowCo() != null && getLowCo().isOverdue()) ||
      (getMediumCo() != null && getMediumCo().isOverdue()) ||
      (getHighCo() != null && getHighCo().isOverdue()) ||
      (getBackgroundCo() != null && getBackgroundCo().isOverdue()) ||
      (getSmoke() != null && getSmoke().isOverdue()) ||
      (getMainsAbsent() != null && getMainsAbsent().isOverdue());
  }

  public abstract Check getTestButtons();

  /**
   * Null means the record carries no CO alarm counts; elsewhere a non-null getHighCo is taken to
   * mean all four CO checks and thresholds exist.
   */
  public Check getLowCo() {
    return null;
  }

  /**
   * Throws unless overridden; toMap calls all four threshold getters whenever getHighCo is
   * non-null.
   */
  public int getLowCoThreshold() {
    throw new UnsupportedOperationException();
  }

  public Check getMediumCo() {
    return null;
  }

  public int getMediumCoThreshold() {
    throw new UnsupportedOperationException();
  }

  public Check getHighCo() {
    return null;
  }

  public int getHighCoThreshold() {
    throw new UnsupportedOperationException();
  }

  public Check getBackgroundCo() {
    return null;
  }

  public int getBackgroundCoThreshold() {
    throw new UnsupportedOperationException();
  }

  public abstract Check getLowBattery();

  /**
   * Low four bits of payload[5], a code from 0 to 15; the top bit of the same value is the sensor
   * fault flag read by getSensorStatus.
   */
  public int getBatteryCode() {
    return payload[5] & 0x0F;
  }

  /**
   * Builds a flat map of display values keyed by name. Optional groups appear only when their
   * getter signals support, each with a has... flag so a consumer can tell whether the group's
   * keys are present. Ages pass through formatAgeHours, which takes hours.
   */
  public final Map<String, Object> toMap() {
    final Map<String, Object> map = new HashMap<>();

    map.put("recordedDate", getIsoDateTime());
    map.put("model", getModel());

    map.put("age", formatAgeHours(getAge()));
    map.put("ageStatus", getAgeStatus().toString());

    map.put("batteryVolts", getBatteryVolts());
    StatusColour colour = getBatteryStatus();
    map.put("batteryStatus", colour.toString());
    // Full is the default icon and is replaced only for amber or red, so any other colour keeps
    // it.
    map.put("batteryIcon", "battery_full");
    if (colour == StatusColour.AMBER) {
      map.put("batteryIcon", "battery_half");
    }
    if (colour == StatusColour.RED) {
      map.put("batteryIcon", "battery_empty");
    }

    colour = getSensorStatus();
    // Any colour but GREEN shows as FAULT, though getSensorStatus here yields only GREEN or RED.
    map.put("sensorStatus", colour == StatusColour.GREEN ? "OK" : "FAULT");
    map.put("sensorStatusStatus", colour.toString());

    getTestButtons().writeTo(map, "testButtonActivations");

    getPowerups().writeTo(map, "powerups");

    final int peakCoLevel = getPeakCoLevel();
    if (peakCoLevel >= 0) {
      map.put("hasPeakCo", true);
      map.put("peakCoLevel", "" + peakCoLevel);
      map.put("peakCoLevelStatus", "" + getPeakCoStatus().toString());
      // A time is written only for a non-zero peak, so a zero peak gets level and status without a
      // time.
      if (getPeakCoTime() != -1 && peakCoLevel > 0) {
        map.put("peakCoTime", formatAgeHours(getPeakCoTime()));
      }
    }

    if (hasDust()) {
      map.put("hasDustContamination", hasDust());
      map.put("dustLevel", "" + getDustLevel());
      map.put("dustLevelStatus", "" + getDustStatus().toString());
      // GREY from getDustStatus marks a dust level still being worked out.
      map.put("dustCalculating", getDustStatus() == StatusColour.GREY);
    }

    if (getSmoke() != null) {
      map.put("hasSmoke", true);
      getSmoke().writeTo(map, "smoke");
    }

    if (getHeat() != null) {
      map.put("hasHeat", true);
      getHeat().writeTo(map, "heat");
    }

    if (getHighCo() != null) {
      map.put("hasCoAlarms", true);
      getHighCo().writeTo(map, "highCo");
      map.put("highCoThreshold", "" + getHighCoThreshold());
      getMediumCo().writeTo(map, "mediumCo");
      map.put("mediumCoThreshold", "" + getMediumCoThreshold());
      getLowCo().writeTo(map, "lowCo");
      map.put("lowCoThreshold", "" + getLowCoThreshold());
      getBackgroundCo().writeTo(map, "backgroundCo");
      map.put("backgroundCoThreshold", "" + getBackgroundCoThreshold());
    }

    getLowBattery().writeTo(map, "lowBattery");

    if (getAmbientTemperature() != null) {
      map.put("hasHeatExtras", true);
      map.put("ambientTemperatureValue", getAmbientTemperature().formatCelsius());
      map.put("ambientTemperatureStatus", getAmbientTemperature().status.toString());
      if (getPeakTemperature() != null) {
        getPeakTemperature().writeTo(map, "peakTemperature");
      } else {
        // Without a stored peak, the ambient value is written as the peak with an age of 0 hours;
        // the lowest value below does the same.
        map.put("peakTemperatureValue", getAmbientTemperature().formatCelsius());
        map.put("peakTemperatureStatus", getAmbientTemperature().status.toString());
        map.put("peakTemperatureTime", formatAgeHours(0));
      }
      if (getLowestTemperature() != null) {
        getLowestTemperature().writeTo(map, "lowestTemperature");
      } else {
        map.put("lowestTemperatureValue", getAmbientTemperature().formatCelsius());
        map.put("lowestTemperatureStatus", getAmbientTemperature().status.toString());
        map.put("lowestTemperatureTime", formatAgeHours(0));
      }
    }

    if (getMainsAbsent() != null) {
      map.put("hasMainsAbsent", true);
      map.put("mainsAbsentValue", mainsStatusText(isMainsPresent()));
      map.put("mainsAbsentValueStatus", getMainsStatus().toString());
      getMainsAbsent().writeTo(map, "mainsAbsent");
    }

    // Only -1 means no present CO level here, while the peak level above is tested with >= 0.
    if (getPresentCoLevel() != -1) {
      map.put("hasPresentCo", true);
      map.put("presentCoLevel", getPresentCoLevel());
      map.put("presentCoStatus", getPresentCoStatus().toString());
    }

    final ExpiryInfo expiryInfo = getReplacement();
    if (expiryInfo != null) {
      map.put("replacementDue", expiryInfo.replacementDue);
      map.put("totalAge", formatAgeHours(expiryInfo.ageHours));
    }

    return map;
  }

  /**
   * -1 means no peak CO level; getPeakCoStatus throws for any negative value.
   */
  public int getPeakCoLevel() {
    return -1;
  }

  public int getPresentCoLevel() {
    return -1;
  }

  public int getPeakCoTime() {
    return -1;
  }

  public StatusColour getPeakCoStatus() {
    final int level = getPeakCoLevel();
    if (level < 0) {
      throw new UnsupportedOperationException();
    }
    return dustStatus(level);
  }

  public StatusColour getPresentCoStatus() {
    throw new UnsupportedOperationException();
  }

  public abstract String getBatteryVolts();

  public abstract Check getPowerups();

  public boolean isMainsPresent() {
    throw new UnsupportedOperationException();
  }

  public StatusColour getMainsStatus() {
    // Absent mains gives AMBER rather than RED; throws through isMainsPresent unless a subclass
    // overrides it.
    return isMainsPresent() ? GREEN : AMBER;
  }

  public StatusColour getBatteryStatus() {
    return batteryStatus(getBatteryCode());
  }

  public StatusColour getSensorStatus() {
    return isBitSet(5, 7) ? RED : GREEN;
  }

  /**
   * getAge is in hours, so 9.5 years is 83220 hours; e.g. 85000 hours is about 9.70 years and
   * gives AMBER, and 87600 hours, 10 years, gives RED.
   */
  public StatusColour getAgeStatus() {
    final float ageYears = 1f * getAge() / 24 / 365;
    return (ageYears < 9.5)
      ? GREEN
      : (ageYears < 10)
      ? AMBER
      : RED;
  }

  public boolean hasDust() {
    return false;
  }

  public String getDustLevel() {
    throw new UnsupportedOperationException();
  }

  public StatusColour getDustStatus() {
    throw new UnsupportedOperationException();
  }

  public Check getSmoke() {
    return null;
  }

  public Check getMainsAbsent() {
    return null;
  }

  public Check getHeat() {
    return null;
  }

  public Check getPeakTemperature() {
    return null;
  }

  public Check getLowestTemperature() {
    return null;
  }

  public TemperatureReading getAmbientTemperature() {
    return null;
  }

  public ExpiryInfo getReplacement() {
    return null;
  }

  /**
   * RED outranks AMBER, which outranks GREEN; a set holding only other colours, such as GREY or
   * BLUE, yields GREEN, so those never raise the overall status.
   */
  public final StatusColour getOverallStatus() {
    final EnumSet<StatusColour> statuses = allStatuses();
    return statuses.contains(RED) ? RED : statuses.contains(AMBER) ? AMBER : GREEN;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Uses the JVM default time zone, as do the date methods below; French locales get
   * day-month-year, all others year-month-day.
   */
  public final String getDateString() {
    final Date date = new Date(timestamp);
    if (Locale.getDefault().getLanguage().startsWith("fr")) {
      return new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date);
    }
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
  }

  public final String getLongDateString() {
    final Date date = new Date(timestamp);
    SimpleDateFormat format;
    if (Locale.getDefault().getLanguage().startsWith("de")) {
      // LLLL is the standalone full month name; German and French put the day first, and other
      // locales use US month-day order.
      format = new SimpleDateFormat("dd LLLL yyyy, HH:mm", Locale.GERMAN);
    } else if (Locale.getDefault().getLanguage().startsWith("fr")) {
      format = new SimpleDateFormat("dd LLLL yyyy, HH:mm", Locale.FRENCH);
    } else {
      format = new SimpleDateFormat("LLLL dd, yyyy, HH:mm", Locale.US);
    }
    return format.format(date);
  }

  public final String getIsoDateTime() {
    final Date date = new Date(timestamp);
    // Minute precision with no zone offset in the text, in the default zone rather than the UTC
    // that ExpiryInfo uses.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(date);
  }
}
