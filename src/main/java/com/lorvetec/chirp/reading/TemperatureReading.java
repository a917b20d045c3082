/*
 * Wraps a raw temperature value, colours it against two limits and prints it in Celsius in
 * half-degree steps.
 */
package com.lorvetec.chirp.reading;

import static com.lorvetec.chirp.alarmdata.StatusColour.BLUE;
import static com.lorvetec.chirp.alarmdata.StatusColour.GREEN;
import static com.lorvetec.chirp.alarmdata.StatusColour.RED;

import com.lorvetec.chirp.alarmdata.StatusColour;

public class TemperatureReading {
  public final int rawValue;
  public final StatusColour status;

  public TemperatureReading(final int rawValue) {
    super();
    this.rawValue = rawValue;
    // By formatCelsius, 0x3C = 60 is 5°C and 0xA5 = 165 is 57.5°C.
    status = (rawValue <= 0x3C)
      ? BLUE
      : (rawValue <= 0xA5)
      ? GREEN
      : RED;
  }
  
  public String formatCelsius() {
    final float temp = (rawValue / 2f) - 25f;
    // Whole degrees drop the decimal: raw 60 gives 5°C, raw 61 gives 5.5°C.
    return (temp == (int) temp) 
      ? String.format("%d°C", (int) temp) 
      : String.format("%.1f°C", temp);
  }
}
