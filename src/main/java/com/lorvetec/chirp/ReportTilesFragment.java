/*
 * Fills a grid of report tiles from the Reading that the host ReportActivity supplies each time
 * the fragment resumes. bindAll runs a fixed series of bind methods, each of which writes text
 * into its tile, colours it through setStatusBackground and makes optional sections visible. Every
 * view lookup goes through getView(), so binding only works once onCreateView has inflated the
 * layout. Tiles and texts that a bind method does not touch keep whatever the layout gives them,
 * so the layout's default visibility and text decide what appears for data that is absent.
 */
package com.lorvetec.chirp;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.alarmdata.Display;
import com.lorvetec.chirp.alarmdata.StatusColour;
import com.lorvetec.chirp.reading.Check;
import com.lorvetec.chirp.reading.ExpiryInfo;
import com.lorvetec.chirp.reading.Reading;
import com.lorvetec.chirp.reading.TemperatureReading;

public class ReportTilesFragment extends Fragment {

    /**
     * Set in onResume before bindAll, and read by every bind method.
     */
    private Reading reading;

    private View findView(int id) {
        return getView().findViewById(id);
    }

    /**
     * The age-replacement block appears only when the reading carries replacement info; otherwise
     * it keeps its layout visibility.
     */
    private void bindRuntime() {
        setText(R.id.report_runtime, Display.formatAgeHours(reading.getAge()));
        setStatusBackground(R.id.report_runtime_block, reading.getAgeStatus());
        ExpiryInfo replacement = reading.getReplacement();
        if (replacement != null) {
            setText(R.id.report_alarm_age, Display.formatAgeHours(replacement.ageHours));
            setText(R.id.report_replacement_due, replacement.replacementDue);
            setStatusBackground(R.id.report_age_replacement_block, replacement.status);
            show(R.id.report_age_replacement_block);
        }
    }

    /**
     * Maps each of the five StatusColour values to its drawable. Any other value, null included,
     * leaves the existing background unchanged.
     */
    private void setStatusBackground(int id, StatusColour status) {
        View view = findView(id);
        if (status == StatusColour.GREEN)
            view.setBackgroundResource(R.drawable.green);
        if (status == StatusColour.AMBER)
            view.setBackgroundResource(R.drawable.amber);
        if (status == StatusColour.RED)
            view.setBackgroundResource(R.drawable.red);
        if (status == StatusColour.GREY)
            view.setBackgroundResource(R.drawable.grey);
        if (status == StatusColour.BLUE)
            view.setBackgroundResource(R.drawable.blue);
    }

    private void setText(int id, CharSequence text){
      ((TextView)getView().findViewById(id)).setText(text);
    }

    /**
     * The time text is written only when count is non-zero, so for a zero count the time view
     * keeps its layout text. Callers hide the time row themselves where they need to.
     */
    private void bindCounter(Check check, int countId, int timeId){
        setText(countId, check.count + "");
        if (check.count != 0){
            setText(timeId, Display.formatAgeHours(check.ageHours) );
        }
    }

    /**
     * Uses the same condition as bindDustOrPeakCo: when neither a dust tile nor a shared peak-CO
     * tile will be shown, the solo sensor block is used; otherwise the sensor status goes in the
     * block that sits beside that tile.
     */
    private void bindSensorStatus() {
        StatusColour status = reading.getSensorStatus();
        if (((!reading.hasDust()) && !hasPeakCo())) {
            // A green status keeps the layout's text; any other status, grey included, replaces it
            // with the fault string.
            if (status != StatusColour.GREEN) {
                TextView sensorStatus = (TextView) findView(R.id.report_sensor_status_solo);
                sensorStatus.setText(R.string.report_fault);
            }
            show(R.id.report_sensor_status_solo_block);
            setStatusBackground(R.id.report_sensor_status_solo_block, status);
        } else {
            if (status != StatusColour.GREEN) {
                TextView sensorStatus = (TextView) findView(R.id.report_sensor_status);
                sensorStatus.setText(R.string.report_fault);
            }
            show(R.id.report_sensor_status_dust_peak_co_block);
            setStatusBackground(R.id.report_sensor_status_block, status);
        }
    }

    private void show(int id) {
        View view = findView(id);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The voltage text is hidden when the reading has no voltage. Only AMBER and RED swap the
     * battery icon and its content description; other statuses keep the layout image.
     */
    private void bindBattery() {
        StatusColour status = reading.getBatteryStatus();
        setStatusBackground(R.id.report_battery_block, status);
        String volts = reading.getBatteryVolts();
        if (volts != null) {
            setText(R.id.report_voltage, volts);
        } else {
            hide(R.id.report_voltage);
        }
        if (status == StatusColour.AMBER) {
            ImageView image = (ImageView) findView(R.id.battery);
            image.setImageResource(R.drawable.battery_half);
            image.setContentDescription(getString(R.string.battery_is_half_empty));
        }
        if (status == StatusColour.RED) {
            ImageView image = (ImageView) findView(R.id.battery);
            image.setImageResource(R.drawable.battery_empty);
            image.setContentDescription(getString(R.string.battery_is_empty));
        }
    }

    private void hide(int id) {
        findView(id).setVisibility(View.GONE);
    }

    /**
     * Appends the unit with no space, so 35 becomes "35ppm".
     */
    private CharSequence formatPpm(int ppm) {
        SpannableStringBuilder ppmFormatted = new SpannableStringBuilder();
        ppmFormatted.append(ppm+"");
        ppmFormatted.append("ppm");
        return ppmFormatted;
    }

    private void bindSmokeAlarm() {
        Check smoke = reading.getSmoke();
        if (smoke != null) {
            bindCounter(smoke, R.id.report_smoke_alarm_count, R.id.report_smoke_alarm_time);
            setStatusBackground(R.id.report_smoke_alarm_block, smoke.status);
            show(R.id.report_smoke_alarm_block);
        }
    }

    private void bindHeatAlarm() {
        Check heat = reading.getHeat();
        if (heat != null) {
            bindCounter(heat, R.id.report_heat_alarm_count, R.id.report_heat_alarm_time);
            setStatusBackground(R.id.report_heat_alarm_block, heat.status);
            show(R.id.report_heat_alarm_block);
        }
    }

    /**
     * True only when a peak level is present but has no time. bindPeakCo requires a time, so the
     * two never both show the peak level.
     */
    private boolean hasPeakCo(){
        return (reading.getPeakCoLevel() != -1
                && reading.getPeakCoTime() == -1);
    }

    /**
     * Dust and peak CO share one tile. If both apply, the peak-CO branch runs second and
     * overwrites the text, label and background, while the dust tag stays set.
     */
    private void bindDustOrPeakCo() {
        if (reading.hasDust()) {
            findView(R.id.report_dust_or_peak_co_block).setTag("dust_contamination");
            TextView dustLevel = (TextView) findView(R.id.report_dust_or_peak_co);
            StatusColour status = reading.getDustStatus();
            setStatusBackground(R.id.report_dust_or_peak_co_block, status);
            // A grey dust status shows the calculating text instead of a level.
            if (status == StatusColour.GREY) {
                dustLevel.setText(R.string.report_calculating);
            } else {
                dustLevel.setText(getString(R.string.report_dust_level) + " " + reading.getDustLevel());
            }
            show(R.id.report_dust_or_peak_co_block);
        }
        if (hasPeakCo()) {
            ((TextView) findView(R.id.report_dust_or_peak_co_label)).setText(R.string.report_peak_co_level);
            setText(R.id.report_dust_or_peak_co, formatPpm(reading.getPeakCoLevel()));
            setStatusBackground(R.id.report_dust_or_peak_co_block, reading.getPeakCoStatus());
            show(R.id.report_dust_or_peak_co_block);
        }
    }

    /**
     * Only highCo is checked for null. Medium, low and background are then dereferenced directly,
     * so they must be present whenever highCo is.
     */
    private void bindHighMediumLow() {
        if (reading.getHighCo() != null) {
            Check high = reading.getHighCo();
            bindCounter(high, R.id.report_high_count, R.id.report_high_time);
            setText(R.id.report_high_ppm, Display.formatPpm(reading.getHighCoThreshold()));
            Check medium = reading.getMediumCo();
            bindCounter(medium, R.id.report_medium_count, R.id.report_medium_time);
            setText(R.id.report_medium_ppm, Display.formatPpm(reading.getMediumCoThreshold()));
            Check low = reading.getLowCo();
            bindCounter(low, R.id.report_low_count, R.id.report_low_time);
            setText(R.id.report_low_ppm, Display.formatPpm(reading.getLowCoThreshold()));
            // The block is green only when all three counts are zero or below. For example, counts
            // 0, 0 and 2 make it red.
            if (high.count <= 0
                    && medium.count <= 0
                    && low.count <= 0) {
                setStatusBackground(R.id.report_hml_block, StatusColour.GREEN);
            }
            else {
                setStatusBackground(R.id.report_hml_block, StatusColour.RED);
            }

            Check background = reading.getBackgroundCo();
            bindCounter(background, R.id.report_background_count, R.id.report_background_time);

            String backgroundText = Display.formatPpm(reading.getBackgroundCoThreshold());
            // The background threshold is placed into a format string rather than shown on its
            // own.
            setText(R.id.report_background_ppm, getResources().getString(R.string.report_background_subtitle, backgroundText));
            setStatusBackground(R.id.report_background_block, background.status);
            show(R.id.report_hml_block);
            show(R.id.report_background_block);
        }
    }

    /**
     * A peak time of -1 marks the case with no timed CO event. Then the whole CO events section
     * keeps its layout visibility.
     */
    private void bindPeakCo() {
        if (reading.getPeakCoTime() != -1) {
            int peakLevel = reading.getPeakCoLevel();
            setText(R.id.report_peak_co_level, formatPpm(peakLevel));
            setStatusBackground(R.id.report_peak_co_block, reading.getPeakCoStatus());
            // A peak level of zero or below has no meaningful time, so the time row is hidden
            // instead of filled.
            if (peakLevel > 0) {
                setText(R.id.report_peak_co_time, Display.formatAgeHours(reading.getPeakCoTime()));
            }
            else {
                hide(R.id.report_peak_co_time_block);
            }
            setText(R.id.report_present_co_level, formatPpm(reading.getPresentCoLevel()));
            setStatusBackground(R.id.report_present_co_block, reading.getPresentCoStatus());
            show(R.id.report_co_events);
        }
    }

    private void bindMainsAbsent() {
        Check mainsAbsent = reading.getMainsAbsent();
        if(mainsAbsent != null){
            bindCounter(mainsAbsent, R.id.report_mains_absent_count, R.id.report_mains_absent_time);
            setStatusBackground(R.id.report_mains_absent_block, mainsAbsent.status);
            // A zero count hides the time row, matching the test and powerup tiles in bindAll.
            if (mainsAbsent.count == 0) {
              hide(R.id.report_mains_absent_time_block);
            }
            setText(R.id.report_mains_absent_value, Display.mainsStatusText(reading.isMainsPresent()));
            setStatusBackground(R.id.report_mains_absent_value_block, reading.getMainsStatus());
            show(R.id.report_mains_section);
        }

    }

    /**
     * Nothing is shown unless there is an ambient reading. A missing peak or lowest extreme falls
     * back to the ambient value and colour, and no time is written for it.
     */
    private void bindTemperatures(){
        TemperatureReading ambient = reading.getAmbientTemperature();
        if (ambient != null) {
            Check peak = reading.getPeakTemperature();
            if(peak != null) {
                setText(R.id.report_peak_temperature, peak.value.formatCelsius());
                setText(R.id.report_peak_temperature_time, Display.formatAgeHours(peak.ageHours));
                setStatusBackground(R.id.report_peak_temperature_block, peak.status);
            }else{
                setText(R.id.report_peak_temperature, ambient.formatCelsius());
                setStatusBackground(R.id.report_peak_temperature_block, ambient.status);
            }

            Check lowest = reading.getLowestTemperature();
            if(lowest != null){
                setText(R.id.report_lowest_temperature, lowest.value.formatCelsius());
                setText(R.id.report_lowest_temperature_time, Display.formatAgeHours(lowest.ageHours));
                setStatusBackground(R.id.report_lowest_temperature_block, lowest.status);
            }else{
                setText(R.id.report_lowest_temperature, ambient.formatCelsius());
                setStatusBackground(R.id.report_lowest_temperature_block, ambient.status);
            }

            setText(R.id.report_ambient_temperature, reading.getAmbientTemperature().formatCelsius());
            setStatusBackground(R.id.report_ambient_temperature_block, reading.getAmbientTemperature().status);
            show(R.id.report_temperature_extremes);
            show(R.id.report_ambient_temperature_block);
        }
    }

    /**
     * Unlike the optional sections, test buttons, powerups and low battery are dereferenced
     * without null checks, so the reading must always supply them.
     */
    private void bindAll() {
        bindRuntime();
        bindMainsAbsent();
        bindSensorStatus();
        bindBattery();

        Check test = reading.getTestButtons();
        bindCounter(test, R.id.report_test_count, R.id.report_test_time);
        setStatusBackground(R.id.report_test_block, test.status);
        if (test.count == 0)
            hide(R.id.report_test_time_block);

        Check powerups = reading.getPowerups();
        bindCounter(powerups, R.id.report_powerup_count, R.id.report_powerup_time);
        setStatusBackground(R.id.report_powerup_block, powerups.status);
        if (powerups.count == 0)
            hide(R.id.report_powerup_time_block);

        bindHighMediumLow();
        bindPeakCo();

        Check lowBatt = reading.getLowBattery();
        bindCounter(lowBatt, R.id.report_low_battery_count, R.id.report_low_battery_time);
        setStatusBackground(R.id.report_low_battery_block, lowBatt.status);

        bindSmokeAlarm();
        bindHeatAlarm();
        bindDustOrPeakCo();
        bindTemperatures();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_tiles, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be a ReportActivity. Rebinding on every resume picks up
        // the activity's current message.
        this.reading = ((ReportActivity) getActivity()).getMessage();
        bindAll();
    }
}
