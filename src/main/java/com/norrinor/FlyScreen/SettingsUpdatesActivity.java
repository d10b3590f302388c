/*
 * Loads the peak and off-peak sync choices and the peak start and end times from Util into two
 * spinners and two time pickers. Save writes all six values back, saves them, resets the service's
 * alarm and finishes. Leaving without Save changes nothing.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.List;

/**
 * Settings' updates: how often to update in and out of peak time, and when peak time starts and ends.
 */
public class SettingsUpdatesActivity extends Activity {
	Spinner spinnerPeakSync;
	Spinner spinnerOffPeakSync;
	TimePicker timePickerStartTime;
	TimePicker timePickerEndTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_updates);

		final Util util = Util.getInstance(getApplicationContext());
		// Stored sync values are entry texts, so indexOf finds their position. A value equal to
		// the third entry selects index 2.
		final List<String> choices = Arrays.asList(getResources().getStringArray(R.array.sync_choices));
		spinnerPeakSync = (Spinner) findViewById(R.id.SpinnerPeakSync);
		spinnerOffPeakSync = (Spinner) findViewById(R.id.SpinnerOffPeakSync);
		timePickerStartTime = (TimePicker) findViewById(R.id.TimePickerStartTime);
		timePickerEndTime = (TimePicker) findViewById(R.id.TimePickerEndTime);
		spinnerPeakSync.setSelection(choices.indexOf(util.getPeakSync()));
		spinnerOffPeakSync.setSelection(choices.indexOf(util.getOffPeak()));
		// TimePicker hours run from 0 to 23 whatever the display mode, so they are stored and
		// restored in that range.
		timePickerStartTime.setCurrentHour(util.getHourStartTime());
		timePickerStartTime.setCurrentMinute(util.getMinuteStartTime());
		timePickerEndTime.setCurrentHour(util.getHourEndTime());
		timePickerEndTime.setCurrentMinute(util.getMinuteEndTime());

		findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The selected entry's text is stored, which is the same form indexOf matches on
				// the next load.
				util.setPeakSync((String) spinnerPeakSync.getSelectedItem());
				util.setOffPeak((String) spinnerOffPeakSync.getSelectedItem());
				util.setHourStartTime(timePickerStartTime.getCurrentHour());
				util.setMinuteStartTime(timePickerStartTime.getCurrentMinute());
				util.setHourEndTime(timePickerEndTime.getCurrentHour());
				util.setMinuteEndTime(timePickerEndTime.getCurrentMinute());
				// The values are saved before the alarm is reset, so the new alarm is set after
				// the new schedule is stored.
				util.save();
				// the next update comes at the new schedule
				FlyScreenService.getInstance().setAlarm(-1);
				finish();
			}
		});
	}
}
