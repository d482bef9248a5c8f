package solvivex.core.formatter;

import java.util.Calendar;

/**
 * Date parts of the keys that are inserted once per hour.
 */
public class DateFormatter {

	/**
	 * @return year, month, day and hour of the calendar in its own time zone, e.g. 2026-12-17-16
	 */
	public static String getKeyPortion(Calendar calendar) {
		return String.format("%04d-%02d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
	}
}
