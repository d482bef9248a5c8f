package solvivex.core.formatter;

import solvivex.main.Configuration;

import java.text.NumberFormat;

/**
 * Human-readable byte sizes.
 */
public class NumberFormatter {

	private static final String[] UNITS = { " B", " KB", " MB", " GB", " TB" };

	/**
	 * @return the size in the largest unit it reaches, in steps of 1024, with client.numberformat
	 *         fraction digits, e.g. "1.50 KB"
	 */
	public static String format(long size) {
		double value = size;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		int digits = unit == 0 ? 0 : Integer.parseInt(Configuration.getProperty("client.numberformat", "2"));
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
		return format.format(value) + UNITS[unit];
	}
}
