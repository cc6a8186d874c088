/*
 * Stand-in for the outside library universalrouter.comm, which no package registry serves: a small
 * working replacement with only the members that this project calls.
 */
package universalrouter.comm;

import java.util.Calendar;
import java.util.Date;

/**
 * Order and cancel deadlines of a meal. A deadline is the time of day of limitObjednat (limitZrusit)
 * on the day daysObjednat (daysZrusit) days before the meal is served. With the absolute flag those
 * are calendar days; otherwise only working days count, and Saturdays and Sundays are skipped
 * unless weekends are working days.
 */
public class OrderLimit {

	private final Integer daysObjednat;
	private final Integer daysZrusit;
	private final Date limitObjednat;
	private final Date limitZrusit;
	private final boolean absoluteLimitObjednat;
	private final boolean absoluteLimitZrusit;

	public OrderLimit(Integer daysObjednat, Integer daysZrusit, Date limitObjednat, Date limitZrusit,
					  boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {
		this.daysObjednat = daysObjednat;
		this.daysZrusit = daysZrusit;
		this.limitObjednat = limitObjednat;
		this.limitZrusit = limitZrusit;
		this.absoluteLimitObjednat = absoluteLimitObjednat;
		this.absoluteLimitZrusit = absoluteLimitZrusit;
	}

	public boolean isLimitTimeOrderExceeded(Date date, boolean weekends) {
		return isExceeded(date, daysObjednat, limitObjednat, absoluteLimitObjednat, weekends);
	}

	public boolean isLimitTimeCancelExceeded(Date date, boolean weekends) {
		return isExceeded(date, daysZrusit, limitZrusit, absoluteLimitZrusit, weekends);
	}

	private static boolean isExceeded(Date date, int days, Date time, boolean absolute, boolean weekends) {
		Calendar deadline = Calendar.getInstance();
		deadline.setTime(date);
		while (days > 0) {
			deadline.add(Calendar.DAY_OF_MONTH, -1);
			int dayOfWeek = deadline.get(Calendar.DAY_OF_WEEK);
			if (absolute || weekends || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
				days--;
			}
		}
		Calendar timeOfDay = Calendar.getInstance();
		timeOfDay.setTime(time);
		deadline.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
		deadline.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
		deadline.set(Calendar.SECOND, timeOfDay.get(Calendar.SECOND));
		deadline.set(Calendar.MILLISECOND, 0);
		return new Date().after(deadline.getTime());
	}
}
