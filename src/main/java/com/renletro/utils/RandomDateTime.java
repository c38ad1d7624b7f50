/*
 * A java.util.Random subclass that draws random times of day and random calendar dates, using
 * Joda-Time for date arithmetic in the default time zone. The time pickers return a four-element
 * int array indexed by HOUR, MINUTE, SECOND and MILLISECOND, and the date builders combine one of
 * these arrays with a date that is chosen at random or shifted from a base. The
 * defaultToWorkingDay flag, with the startOfDay and endOfDay hours, decides whether hours come
 * from the working window or from the whole day. Set it through the fluent setters before drawing.
 * When allowFuture is false, the date is capped at today and the time is redrawn if needed, so the
 * result does not fall after the current moment.
 */
package com.renletro.utils;

import java.util.Date;
import java.util.Random;

import org.joda.time.DateTime;

public class RandomDateTime extends Random
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Indexes into the int arrays returned by the time pickers; the date builders read the fields
	 * back by these names.
	 */
	public static final int HOUR = 0;
	public static final int MINUTE = 1;
	public static final int SECOND = 2;
	public static final int MILLISECOND = 3;

	public RandomDateTime() { super(); }
	/**
	 * Every draw below is an inherited nextInt call, so a fixed seed repeats the sequence of draws
	 * for the same call order, although the results still depend on the current clock.
	 */
	public RandomDateTime(long seed) { super(seed); }
	
	/**
	 * Day counts indexed by month number 1 to 12. Slot 0 holds a -1 placeholder, so any month used
	 * as an index here must be 1 to 12.
	 */
	private static final int[] MONTH_LENGTH = new int[] { -1, 31, 28, 31 , 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private static final int[] LEAP_MONTH_LENGTH = new int[] { -1, 31, 29, 31 , 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Hours for timeAtNight: 23 and 0 to 5, each of the seven equally likely, giving times from
	 * 23:00 to 05:59.
	 */
	private int[] NIGHT = new int[] { 23, 0, 1, 2, 3, 4, 5 };

	/**
	 * Default working window. The end hour is exclusive in time(start, end), so hours 8 to 17 are
	 * drawn.
	 */
	private int startOfDay = 8;
	private int endOfDay = 18;
	
	/**
	 * Decides whether randomiseTime and the date builders take their hour from the working window
	 * or from the whole day.
	 */
	private boolean defaultToWorkingDay = true;
	
	/**
	 * Start is inclusive and end is exclusive: setWorkingDay(9, 17) yields hours 9 to 16. End must
	 * exceed start, or nextInt rejects the non-positive bound when a working-day time is drawn.
	 */
	public RandomDateTime setWorkingDay(int start, int end) 
	{
		this.startOfDay = start;
		this.endOfDay = end;
		
		return this;
	}
	
	public RandomDateTime defaultToWorkingDay(boolean flag)
	{
		this.defaultToWorkingDay = flag;
		return this;
	}
	
	public boolean defaultToWorkingDay()
	{
		return this.defaultToWorkingDay;
	}
	
	public int[] timeAtNight()
	{
		int[] values = new int[4];
		values[HOUR] = NIGHT[nextInt(NIGHT.length)];
		values[MINUTE] = nextInt(60);
		values[SECOND] = nextInt(60);
		values[MILLISECOND] = nextInt(1000);
			
		return values;
	}
	
	public int[] timeDuringWorkingDay()
	{
		return time(startOfDay, endOfDay);
	}
	
	/**
	 * The hour is uniform in [start, end). For example, time(8, 18) adds nextInt(10), which is 0
	 * to 9, to 8, giving hours 8 to 17. Minute, second and millisecond each cover their full
	 * range.
	 */
	public int[] time(int start, int end)
	{
		int[] values = new int[4];
		values[HOUR] = start + nextInt((end - start));
		values[MINUTE] = nextInt(60);
		values[SECOND] = nextInt(60);
		values[MILLISECOND] = nextInt(1000);
			
		return values;
	}
	
	
	/**
	 * Every hour from 0 to 23 is equally likely.
	 */
	public int[] time()
	{
		int[] values = new int[4];
		values[HOUR] = nextInt(24);
		values[MINUTE] = nextInt(60);
		values[SECOND] = nextInt(60);
		values[MILLISECOND] = nextInt(1000);
			
		return values;
	}	
	
	public int[] timeBeforeNow()
	{
		return timeBefore(new Date());
	}
	
	/**
	 * The hour and minute fall strictly before base's minute of day. For base at 09:30 (minute
	 * 570), randomMinute is 0 to 569, so 00:00 to 09:29. A base within the first minute after
	 * midnight would call nextInt(0), which throws; timeNotAfter handles that case.
	 */
	public int[] timeBefore(Date base)
	{
		DateTime dt = new DateTime(base);
		int randomMinute = nextInt(dt.getMinuteOfDay());
		
		int[] values = new int[4];
		values[HOUR] = randomMinute / 60;
		values[MINUTE] = randomMinute % 60;
		values[SECOND] = nextInt(60);
		values[MILLISECOND] = nextInt(1000);
		
		return values;
	}
	
	/**
	 * In the first minute of the day there is no earlier minute, so this draws a millisecond count
	 * from 0 up to now's millis of day inclusive and splits it. For now at 00:00:30.250, it draws
	 * nextInt(30251), and a result of 12345 becomes 00:00:12.345.
	 */
	private int[] timeNotAfter(DateTime now)
	{
		if(now.getMinuteOfDay() > 0)
			return timeBefore(now.toDate());
		int millis = nextInt(now.getMillisOfDay() + 1);
		return new int[] { 0, 0, millis / 1000, millis % 1000 };
	}
	
	public int[] timeAfterNow()
	{
		return timeAfter(new Date());
	}
	
	/**
	 * The minute runs from base's own minute to 23:59. For base at 22:00 (minute 1320),
	 * randomMinute is 1320 + nextInt(120), so 22:00 to 23:59. Seconds and milliseconds are drawn
	 * independently of base.
	 */
	public int[] timeAfter(Date base)
	{
		DateTime dt = new DateTime(base);
		int randomMinute = nextInt((24 * 60) - dt.getMinuteOfDay()) + dt.getMinuteOfDay();

		int[] values = new int[4];
		values[HOUR] = randomMinute / 60;
		values[MINUTE] = randomMinute % 60;
		values[SECOND] = nextInt(60);
		values[MILLISECOND] = nextInt(1000);

		return values;
	}
	
	/**
	 * Keeps input's date and replaces all four time fields with a fresh draw, using the window
	 * that the flag selects.
	 */
	public Date randomiseTime(Date input)
	{
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		
		return (new DateTime(input)
			.withHourOfDay(time[HOUR])
			.withMinuteOfHour(time[MINUTE])
			.withSecondOfMinute(time[SECOND])
			.withMillisOfSecond(time[MILLISECOND])
		).toDate();
	}
	
	/**
	 * The same draw applied to a DateTime. nextWeek, lastWeek, addDays, thisWeek, today, yesterday
	 * and tomorrow all build on this overload.
	 */
	public DateTime randomiseTime(DateTime input)
	{
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		
		return input
			.withHourOfDay(time[HOUR])
			.withMinuteOfHour(time[MINUTE])
			.withSecondOfMinute(time[SECOND])
			.withMillisOfSecond(time[MILLISECOND]);
	}
	
	
	public Date nextWeek()
	{
		DateTime now = new DateTime();
		// Joda numbers Monday 1 to Sunday 7, so this is the offset to next Monday. On a Wednesday
		// (3), 1 - 3 + 7 = 5, and adding 0 to 6 spans Monday to Sunday of next week.
		int startOfWeek = 1 - now.getDayOfWeek() + 7;
		int randomAdjustment = startOfWeek + nextInt(7);
		
		return randomiseTime(now.plusDays(randomAdjustment)).toDate();
	}
	
	public Date lastWeek()
	{
		DateTime now = new DateTime();
		// On a Wednesday, 1 - 3 - 7 = -9 reaches the previous week's Monday, and adding 0 to 6
		// spans that Monday to Sunday.
		int startOfWeek = 1 - now.getDayOfWeek() - 7;
		int randomAdjustment = startOfWeek + nextInt(7);
		
		return randomiseTime(now.plusDays(randomAdjustment)).toDate();
	}
	
	public Date nextMonth()
	{
		DateTime now = new DateTime();
		
		int year = now.getYear();
		int month = now.getMonthOfYear();
		// December rolls over to January of the next year, and the day is then drawn within that
		// month's own length.
		if(month == 12)
		{
			++year; month = 1;
		}
		else
			++month;
		
		int day = dayForMonth(year, month);
				
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date lastMonth()
	{
		DateTime now = new DateTime();
		
		int year = now.getYear();
		int month = now.getMonthOfYear();
		// January rolls back to December of the previous year.
		if(month == 1)
		{
			--year; month = 12;
		}
		else
			--month;
		
		int day = dayForMonth(year, month);
				
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date nextYear()
	{
		int year = (new DateTime()).getYear() + 1;
		// nextInt(13) yields 0 to 12, and a 0 is redrawn, leaving months 1 to 12 equally likely.
		int month = 0; while(month == 0) month = nextInt(13);
		
		int day = dayForMonth(year, month);
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date lastYear()
	{
		int year = (new DateTime()).getYear() - 1;
		int month = 0; while(month == 0) month = nextInt(13);
		
		int day = dayForMonth(year, month);
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	
	public Date thisYear(boolean allowFuture)
	{
		DateTime now = new DateTime();
		
		int year = now.getYear();
		// Without future dates, the month is capped at the current month.
		int month = 0; while(month == 0) month = allowFuture ? nextInt(13) : nextInt(now.getMonthOfYear() + 1);
		// The day is capped at today only when the drawn month is the current one; an earlier
		// month may use any of its days.
		int day = allowFuture || month < now.getMonthOfYear() ? dayForMonth(year, month) : 1 + nextInt(now.getDayOfMonth());

		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();

		if(!allowFuture)
		{
			// A time of day not before now's minute is redrawn from the times before now.
			if(now.getMinuteOfDay() <= time[HOUR] * 60 + time[MINUTE])
				time = timeNotAfter(now);
		}
		
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date addMonths(Date base, int shift)
	{
		// Only the year and month of the shifted base are kept, and the day and time are redrawn.
		// Joda clamps the shifted day, so a base on the 31st moved into a 30-day month stays in
		// that month.
		DateTime dt = (new DateTime(base)).plusMonths(shift);
		int year = dt.getYear();
		int month = dt.getMonthOfYear();
		
		int day = dayForMonth(year, month);		
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date addDays(Date base, int shift)
	{
		// The shifted date is kept and its time is redrawn.
		return randomiseTime(new DateTime(base).plusDays(shift)).toDate();
	}

	public Date addHours(Date base, int shift)
	{
		// The hour comes from the shifted base. The drawn hour is discarded, and only minute,
		// second and millisecond are replaced.
		DateTime dt = (new DateTime(base)).plusHours(shift);
		
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		return dt.withMinuteOfHour(time[MINUTE])
			.withSecondOfMinute(time[SECOND])
			.withMillisOfSecond(time[MILLISECOND])
			.toDate();
	}

	public Date addMinutes(Date base, int shift)
	{
		// The hour and minute of the shifted base are kept; only second and millisecond are
		// redrawn.
		DateTime dt = (new DateTime(base)).plusMinutes(shift);
		
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		return dt.withSecondOfMinute(time[SECOND])
			.withMillisOfSecond(time[MILLISECOND])
			.toDate();			
	}

	public Date addSeconds(Date base, int shift)
	{
		DateTime dt = (new DateTime(base)).plusSeconds(shift);
		
		// Only the milliseconds are randomised.
		return dt.withMillisOfSecond(nextInt(1000)).toDate();
	}

	public Date addYears(Date base, int shift)
	{
		DateTime dt = (new DateTime(base)).plusYears(shift);
		int year = dt.getYear();
		// Months 1 to 12 are drawn directly, with no rejection loop.
		int month = nextInt(12) + 1;
		
		int day = dayForMonth(year, month);
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date thisMonth(boolean allowFuture)
	{
		DateTime now = new DateTime();
		
		int year = now.getYear();
		int month = now.getMonthOfYear();
		// Unless the future is allowed, the day is 1 to today's day of the month.
		int day = allowFuture ? dayForMonth(year, month) : 1 + nextInt(now.getDayOfMonth());

		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		if(!allowFuture)
		{
			if(now.getMinuteOfDay() <= time[HOUR] * 60 + time[MINUTE])
				time = timeNotAfter(now);
		}
		
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}	
	
	public Date thisWeek(boolean allowFuture)
	{
		DateTime now = new DateTime();
		
		
		// Weeks run Sunday to Saturday here: dayOfWeek % 7 maps Sunday 7 to 0, and minusDays
		// counts back from today. On a Wednesday (3), the future case gives a shift from 3 down to
		// -3, meaning Sunday through Saturday; otherwise the shift is 0 to 3, meaning Sunday
		// through today.
		int shift = allowFuture 
				? now.getDayOfWeek() % 7 - nextInt(7)
				: nextInt(now.getDayOfWeek() % 7 + 1);
		
		DateTime rand = randomiseTime(now.minusDays(shift));

		if(!allowFuture)
		{
			// Only the time is redrawn, from the times before now; rand's date is kept.
			if(now.getMinuteOfDay() <= rand.getMinuteOfDay())
			{
				int[] time = timeNotAfter(now);
				rand = rand.withTime(time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);
			}
		}
		
		return rand.toDate();
	}
	
	public Date today(boolean allowFuture)
	{
		DateTime now = new DateTime();
		
		
		// Today's date with a random time. In past-only mode, the time is redrawn when it reaches
		// now's minute.
		DateTime rand = randomiseTime(now);

		if(!allowFuture)
		{
			if(now.getMinuteOfDay() <= rand.getMinuteOfDay())
			{
				int[] time = timeNotAfter(now);
				rand = rand.withTime(time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);
			}
		}
		
		return rand.toDate();
	}
	
	public Date yesterday()
	{
		// Yesterday with a fresh random time; tomorrow below does the same one day ahead.
		return randomiseTime((new DateTime()).minusDays(1)).toDate(); 
	}
	
	public Date tomorrow()
	{
		return randomiseTime((new DateTime()).plusDays(1)).toDate(); 
	}
	
	public Date dayOfMonth(Date original)
	{
		DateTime source = new DateTime(original);
		
		int year = source.getYear();
		int month = source.getMonthOfYear();
		
		// Any day of original's month, with the time redrawn.
		int day = dayForMonth(year, month);
		
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}

	public Date dayOfYear(Date original)
	{
		DateTime source = new DateTime(original);
		int year = source.getYear();
		// Months 1 to 12 of original's year, with 0 rejected as in nextYear.
		int month = 0; while(month == 0) month = nextInt(13);
		
		int day = dayForMonth(year, month);
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();
		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}
	
	public Date dayOfWeek(Date original)
	{
		DateTime source = new DateTime(original);
		// The same Sunday-to-Saturday spread as thisWeek with the future allowed, taken around
		// original's week. The date of the shifted day is kept and the time is redrawn.
		int dayShift = source.getDayOfWeek() % 7 - nextInt(7);
		source = source.minusDays(dayShift);
		int year = source.getYear();
		int month = source.getMonthOfYear();		
		int day = source.getDayOfMonth();
		int[] time = defaultToWorkingDay ? timeDuringWorkingDay() : time();

		DateTime random = new DateTime(year, month, day, time[HOUR], time[MINUTE], time[SECOND], time[MILLISECOND]);  
		
		return random.toDate();
	}

	public int dayForMonth(int month)
	{
		// Year 0 is below 1000, so it is treated as a non-leap year and February gives days 1 to
		// 28.
		return dayForMonth(0, month);
	}	
	
	public int dayForMonth(int year, int month)
	{
		// A uniform day from 1 to the month's length. For example, April gives 1 + nextInt(30).
		return 1 + nextInt(getMaxDayForMonth(year, month));
	}

	private int getMaxDayForMonth(int year, int month)
	{
		if(isLeapYear(year))
			return LEAP_MONTH_LENGTH[month];
		
		return MONTH_LENGTH[month];
	}
	
	private boolean isLeapYear(int year)
	{
		// Years below 1000 are always treated as non-leap. Above that, the Gregorian rule applies:
		// 1996 is leap (divisible by 4 but not 100), 1900 is not (divisible by 100 but not 400),
		// and 2000 is (divisible by 400).
		if(1000 > year) 	  	                        return false;
		if(0 != (year % 4))  	  	                    return false;
		if(0 != (year % 100)) 	                        return true;
		if(0 == (year % 400)) 	                        return true;

		return false;
	}	
}
