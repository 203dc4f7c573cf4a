package com.evlevan.vts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a 24-hour time picker; get(field) reads the chosen date and time.
 */
public class DateTimePicker extends LinearLayout {
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		addView(datePicker);
		addView(timePicker);
		// Runs after both pickers exist, so a new picker always starts at the current date and
		// time.
		reset();
	}

	/** A field of java.util.Calendar (YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE) of the chosen moment. */
	public int get(int field) {
		Calendar c = Calendar.getInstance();
		// DatePicker months are zero-based like Calendar.MONTH, so no conversion is needed.
		// Seconds and milliseconds stay those of now, so only the five listed fields are
		// meaningful.
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return c.get(field);
	}

	/** Sets both pickers to now. */
	public void reset() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH goes to updateDate unchanged, since both use 0 for January.
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}
}
