package app.medication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Schedule {
	private int id;
	private int kitId;
	private RepeatUnit unit;
	private ScheduleRule[] rules;

	private Date startDate;
	private Date endDate;
	private boolean active;
	private boolean paused;
	private int interval = 0;

	private String label;

	public Schedule(int id, int kitId, RepeatUnit unit, Date startDate, Date endDate,
	                ScheduleRule[] rules, boolean active, boolean paused, int interval, String label) {
		this.id = id;
		this.kitId = kitId;
		this.unit = unit;
		this.startDate = startDate;
		this.endDate = endDate;
		this.active = active;
		this.rules = rules;
		this.paused = paused;
		this.interval = interval;
		this.label = label;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getId() {
		return id;
	}

	public int getInterval() {
		return interval;
	}

	public int getKitId() {
		return kitId;
	}

	public NextOccurrence nextOccurrence(Date after) {
		return nextOccurrenceFor(after, null);
	}

	/**
	 * Picks the earliest next date among rules that have a dose with a set itemId matching
	 * medicine, or any item when medicine is null. With no such rule the index is -1 and the date
	 * null.
	 */
	public NextOccurrence nextOccurrenceFor(Date after, Medicine medicine) {
		// Go through all rules to check which one returns the earliest date from now.
		Date soonest = null;
		int index = -1;

		for (int i = 0; i < rules.length; i++) {
			Date next = rules[i].nextDate(after);
			// Strict comparison: on a tie the earlier rule keeps the slot.
			if (soonest == null || (soonest.after(next))) {
				for (ScheduledDose dose : rules[i].getDoses()) {
					if ((dose.itemId != null) && (medicine == null || dose.itemId == medicine.getId())) {
						soonest = next;
						index = i;
						break;
					}
				}
			}
		}

		return new NextOccurrence(index, soonest);
	}

	public String getLabel() {
		return this.label;
	}

	public ScheduleRule[] getRules() {
		return rules;
	}

	public Date getStartDate() {
		return startDate;
	}

	public RepeatUnit getUnit() {
		return unit;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Values are looked up by position, so reordering or inserting a constant changes what stored
	 * numbers mean.
	 */
	public enum RepeatUnit {
		Hour,
		Day,
		Week,
		Month;

		private static final RepeatUnit[] VALUES = RepeatUnit.values();

		/**
		 * i must be 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
		 */
		public static RepeatUnit of(int i) {
			return VALUES[i];
		}
	}

	/**
	 * Order matters: WeeklyRule subtracts ordinals to count days, and fromIndex indexes by
	 * position.
	 */
	public enum Weekday {
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saturday,
		Sunday;

		private static final Weekday[] WEEKDAYS = Weekday.values();

		public static Weekday fromCalendarDay(int calendarDay) {
			// Calendar numbers Sunday 1 to Saturday 7; shifting by 2 makes Monday 0, e.g. Sunday
			// gives (1 - 2 + 7) % 7 = 6.
			return Weekday.fromIndex((calendarDay - 2 + 7) % 7);
		}

		public static Weekday fromIndex(int index) {
			return WEEKDAYS[index];
		}

		public static Weekday today() {
			// Uses the default time zone and locale.
			return fromCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		}
	}

	public static class ScheduledDose {
		public final Integer itemId;
		public final Dose dose;

		public ScheduledDose(Integer itemId, Dose dose) {
			this.itemId = itemId;
			this.dose = dose;
		}
	}

	public static abstract class ScheduleRule {
		private ArrayList<ScheduledDose> doses;
		private Date startDate;

		protected ScheduleRule(Date startDate, ArrayList<ScheduledDose> doses) {
			this.startDate = startDate;
			this.doses = doses;
		}

		public ArrayList<ScheduledDose> getDoses() {
			return doses;
		}

		public abstract Date nextDate(Date after);

		public Date getStartDate() {
			return startDate;
		}

		/**
		 * Depends on the clock at construction, so rules built from the same data at different
		 * times anchor their intervals differently.
		 */
		protected void resetStartDate() {
			// We set the startDate to the beginning of the current minute.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			this.startDate = cal.getTime();
		}
	}

	public static class HourlyRule extends ScheduleRule {
		private int minute;
		private int hourInterval;

		public HourlyRule(Date startDate, ArrayList<ScheduledDose> doses, int minute, int hourInterval) {
			super(startDate, doses);
			this.minute = minute;
			this.hourInterval = hourInterval;
			// Any interval other than 1 needs an anchor for the elapsed-hours check, so a null
			// start is replaced by the current minute.
			if (hourInterval != 1 && startDate == null) {
				resetStartDate();
			}
		}

		@Override
		public Date nextDate(Date after) {
			if (this.getStartDate() != null && after.before(this.getStartDate())) {
				// If the given after datetime is before the startDate, then we set
				// it equal to startDate, and recall again this function.
				return nextDate(this.getStartDate());
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(after);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			// If before the specified minute, then return this minute. Else,
			// set to the next hour.
			int now_minute = cal.get(Calendar.MINUTE);
			// A minute equal to the current one moves to the next hour, so the result is always
			// later than after.
			if (this.minute > now_minute) {
				cal.set(Calendar.MINUTE, this.minute);
			} else {
				cal.add(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.MINUTE, this.minute);
			}

			// Handle the case in which there is an interval of hours between
			// each occurrence. If it is not a frequency of every hour, then we
			// computed the number of elapsed hours from the very beginning that
			// this Schedule was active. If such number is not a multiple of the
			// hourInterval, then we call the nextDate function again with a
			// time set to the hour immediately after current one.
			if (this.hourInterval > 1) {
				// Whole hours since the start, after rounding up to the minute. E.g. start 08:00,
				// interval 2: 11:00 gives 3 and is skipped; the call from 11:00 reaches 12:00, 4
				// hours, which is kept.
				long elapsed_hours = (long) (Math.ceil(((cal.getTimeInMillis() - getStartDate().getTime()) / 1000.0) / 60.0) / 60.0);
				if (elapsed_hours % this.hourInterval != 0) {
					// Each call moves one hour on and the count grows by one, so a match comes
					// within hourInterval calls.
					return nextDate(cal.getTime());
				}
			}

			return cal.getTime();
		}

		public int getHourInterval() {
			return hourInterval;
		}

		public int getMinute() {
			return minute;
		}
	}

	public static class DailyRule extends ScheduleRule {
		// This specifies the number of days between each occurrence from
		// the beginning date. If == 1 then it is equivalent to a simple
		// and repeating daily rule (i.e. XX:XXpm, for any given day).
		private int dayInterval;
		private int hour;
		private int minute;

		public DailyRule(Date startDate, ArrayList<ScheduledDose> doses, int hour, int minute, int dayInterval) {
			super(startDate, doses);
			this.hour = hour;
			this.minute = minute;
			this.dayInterval = dayInterval;
			// Same anchor rule as HourlyRule.
			if (dayInterval != 1 && startDate == null) {
				resetStartDate();
			}
		}

		@Override
		public Date nextDate(Date after) {
			if (this.getStartDate() != null && after.before(this.getStartDate())) {
				// If the given after datetime is before the startDate, then we set
				// it equal to startDate, and recall again this function.
				return nextDate(this.getStartDate());
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(after);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			int now_minute = cal.get(Calendar.MINUTE);
			int now_hour = cal.get(Calendar.HOUR_OF_DAY);

			// If the next occurrence is the same day or it has to be the day
			// after we set the time to the one specified and we check later if
			// there is a dayInterval and if we should recall nextDate again.
			if (hour > now_hour || (hour == now_hour && minute > now_minute)) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
			} else {
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
			}

			// If the next occurrence should be after an interval of several
			// days, we check if difference in days between now and the beginning
			// of this schedule is a multiple of the interval (e.g. 3 days from
			// the beginning, and 6 for the following and so on...).
			if (this.dayInterval > 1) {
				// Days are whole hours divided by 24. E.g. start Monday 09:00, interval 3: Tuesday
				// 09:00 is day 1 and skipped; Thursday 09:00 is 72 hours, day 3, and kept. Hours are
				// counted on the clock, so a daylight-saving change adds or drops none.
				long elapsed_hours = (long) (Math.ceil(((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()) - getStartDate().getTime() - cal.getTimeZone().getOffset(getStartDate().getTime())) / 1000.0) / 60.0) / 60.0);
				if (elapsed_hours / 24 % this.dayInterval != 0) {
					// Calling with the candidate moves to the same time the next day, because an
					// equal hour and minute is not treated as later.
					return nextDate(cal.getTime());
				}
			}

			return cal.getTime();
		}

		public int getDayInterval() {
			return dayInterval;
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}
	}

	public static class WeeklyRule extends ScheduleRule {
		// This specifies the number of weeks between each occurrence from
		// the beginning date. If == 1 then it is equivalent to a simple
		// and repeating weekly rule (i.e. XX:XXpm, on the given weekday).
		private int weekInterval;
		private int hour;
		private int minute;
		private Weekday weekday;

		public WeeklyRule(Date startDate, ArrayList<ScheduledDose> doses, Weekday weekday, int hour, int minute, int weekInterval) {
			super(startDate, doses);
			this.weekday = weekday;
			this.hour = hour;
			this.minute = minute;
			this.weekInterval = weekInterval;
			if (weekInterval != 1 && startDate == null) {
				resetStartDate();
			}
		}

		@Override
		public Date nextDate(Date after) {
			if (this.getStartDate() != null && after.before(this.getStartDate())) {
				// If the given after datetime is before the startDate, then we set
				// it equal to startDate, and recall again this function.
				return nextDate(this.getStartDate());
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(after);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The time of day is set before the weekday shift so the same-day case can compare
			// directly with after.
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);

			// If the next occurrence is on the given day we check if the
			// hour and minutes are set in the future or in the past of the day.
			// Otherwise we set it to the right day and may have to add a week
			// (either in case now is the day after or in case this Schedule
			// happens every two weeks or more, in this case we compute the
			// difference between the weekInterval and if necessary we add it
			// later).
			Weekday now_date = Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK));
			// Difference of ordinals with Monday as 0. E.g. target Monday, today Friday: 0 - 4 =
			// -4, so 7 - 4 = 3 days are added.
			int days_diff = weekday.ordinal() - now_date.ordinal();
			if (days_diff == 0) {
				// Same weekday, but the set time is not later than after: jump a full week.
				if (cal.getTime().getTime() - after.getTime() <= 0) {
					cal.add(Calendar.DAY_OF_YEAR, 7);
				}
			} else if (days_diff < 0) {
				cal.add(Calendar.DAY_OF_YEAR, (7 + days_diff));
			} else {
				cal.add(Calendar.DAY_OF_YEAR, (days_diff));
			}

			// If the next occurrence should be after an interval of several
			// weeks, we check if difference in weeks between now and the beginning
			// of this schedule is a multiple of the interval (e.g. 3 weeks from
			// the beginning, and 6 for the following and so on...).
			if (this.weekInterval > 1) {
				// Weeks are hours / 24 / 7; with interval 2, candidates 0, 2, 4 and so on weeks
				// from the start are kept. Hours are counted on the clock, as in DailyRule.
				long elapsed_hours = (long) (Math.ceil(((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()) - getStartDate().getTime() - cal.getTimeZone().getOffset(getStartDate().getTime())) / 1000.0) / 60.0) / 60.0);
				if (elapsed_hours / 24 / 7 % this.weekInterval != 0) {
					return nextDate(cal.getTime());
				}
			}

			return cal.getTime();
		}

		public Weekday getWeekday() {
			return weekday;
		}

		public int getWeekInterval() {
			return weekInterval;
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}
	}

	/**
	 * No interval here: startDate may stay null and serves only as a lower bound.
	 */
	public static class MonthlyRule extends ScheduleRule {
		// This specifies the day of month of each occurrence.
		private int dayOfMonth;
		private int hour;
		private int minute;

		public MonthlyRule(Date startDate, ArrayList<ScheduledDose> doses, int dayOfMonth, int hour, int minute) {
			super(startDate, doses);
			this.dayOfMonth = dayOfMonth;
			this.hour = hour;
			this.minute = minute;
		}

		@Override
		public Date nextDate(Date after) {
			if (this.getStartDate() != null && after.before(this.getStartDate())) {
				// If the given after datetime is before the startDate, then we set
				// it equal to startDate, and recall again this function.
				return nextDate(this.getStartDate());
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(after);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			// If the next occurrence is in a month after another we check
			// if the day of month we must set is smaller than the maximum of
			// this month, otherwise we set it to the last day of this month.
			int now_minute = cal.get(Calendar.MINUTE);
			int now_hour = cal.get(Calendar.HOUR_OF_DAY);
			int now_dom = cal.get(Calendar.DAY_OF_MONTH);
			// Days in after's month, e.g. 30 for April.
			int max_dom = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			int set_dom = this.dayOfMonth;
			// Clamp for short months, e.g. 31 becomes 30 in April.
			if (max_dom < this.dayOfMonth) {
				set_dom = max_dom;
			}

			// If the next occurrence is in the exact same month (being now or
			// in a the next month since it might be the last day of month, hence
			// next month has to be selected) we check if the hour and minute
			// are ahead of now, otherwise we increase a month and compute again
			// the maximum day of month.
			if (set_dom > now_dom || (set_dom == now_dom && this.hour > now_hour) || (set_dom == now_dom && this.hour == now_hour && this.minute > now_minute)) {
				cal.set(Calendar.DAY_OF_MONTH, set_dom);
				cal.set(Calendar.HOUR_OF_DAY, this.hour);
				cal.set(Calendar.MINUTE, this.minute);
				// A clamped day stays on the last day of this month: dayOfMonth 31 with after
				// early in April gives April 30.
			} else {
				cal.add(Calendar.MONTH, 1);
				// add keeps the day inside the new month; the day is clamped to that month's end
				// as above, e.g. 31 in June lands on 30 June.
				cal.set(Calendar.DAY_OF_MONTH, Math.min(this.dayOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				cal.set(Calendar.HOUR_OF_DAY, this.hour);
				cal.set(Calendar.MINUTE, this.minute);
			}

			return cal.getTime();
		}

		public int getDayOfMonth() {
			return dayOfMonth;
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}
	}

	// Index of the matching rule together with its next date.
	public class NextOccurrence {
		private Date date;
		private int index;

		/**
		 * An index of -1 always comes with a null date.
		 */
		public NextOccurrence(int index, Date date) {
			this.index = index;
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

		public int getIndex() {
			return index;
		}
	}
}
