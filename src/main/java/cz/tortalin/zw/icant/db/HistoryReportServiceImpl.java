/*
 * Turns a day into the period key that pavzust stores.
 */
package cz.tortalin.zw.icant.db;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Periods of the account history.
 */
public class HistoryReportServiceImpl {

	/**
	 * @param calendar a day
	 * @return the period (obdobi, as pavzust stores it) that the day falls in: its month as yyyy-MM
	 */
	public static String getCurrentRange(Calendar calendar) {
		// Builds a new formatter on each call because SimpleDateFormat is not thread-safe; it uses
		// the default time zone.
		return new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
	}
}
