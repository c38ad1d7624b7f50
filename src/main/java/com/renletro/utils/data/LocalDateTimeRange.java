package com.renletro.utils.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * <p>
 * A generic datetime range, able to behave in 'forwards' or 'backwards' direction depending on the supplied dates. The 'earliest' date is always considered the start date of the actual date range. Pay attention to this when iterating through a 'backwards' date range (e.g. 2014-01-10 23:59 to 2014-01-01 00:00) as it might be confusing to iterate over 2014-01-10 23:59,2014-01-10 23:58,...,2014-01-01 00:00
 * </p>
 * <p>
 * This implementation deals with {@link LocalDateTime}. The contract between start and end is that it includes both, unlike range collections from other languages or range operations on {@link java.lang.String}. See for example {@link java.lang.String#substring(int, int)}
 * </p>
 */
public class LocalDateTimeRange {
	
	/**
	 * The unbounded range. Earliest values are null, latest values are "now", and every count is
	 * Integer.MAX_VALUE. toDateRange() maps it to LocalDateRange.ALL so that identity checks there
	 * still hold.
	 */
	public static final LocalDateTimeRange ALL;
	static {
		ALL = new LocalDateTimeRange() {
			
			@Override
			public LocalDateRange toDateRange(){
				return LocalDateRange.ALL;
			}
				
			@Override
			public Iterator<LocalDateTime> eachDay(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						// hasNext() throws too, so any loop over ALL fails on its first test.
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public LocalDateTime next() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
					}
					
				};
			}
			
			@Override
			public Iterator<LocalDateTime> eachHour(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public LocalDateTime next() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
					}
					
				};

			}
			
			@Override
			public Iterator<LocalDateTime> eachMinute(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public LocalDateTime next() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
					}
					
				};
			}
			
			@Override public LocalDate getStartDate(){return null;}
			@Override public LocalDate getEndDate(){return new LocalDate();}
			@Override public LocalDate getEarliestDate(){return null;}
			@Override public LocalDate getLatestDate(){return new LocalDate();}		
					
			@Override public LocalDateTime getStartDateTime(){return null;}
			// This is read from the clock on every call, so successive calls return later values.
			@Override public LocalDateTime getEndDateTime(){return new LocalDateTime();}
			@Override public LocalDateTime getEarliestDateTime(){return null;}
			@Override public LocalDateTime getLatestDateTime(){return new LocalDateTime();}
			
			@Override public boolean contains(LocalDate date){return true;}
			@Override public boolean contains(LocalDateTime date){return true;}
			@Override public boolean contains(DateTime date){return true;}
			
			@Override public int seconds() {return Integer.MAX_VALUE;}
			@Override public int minutes() {return Integer.MAX_VALUE;}
			@Override public int hours() {return Integer.MAX_VALUE;}
			@Override public int days() {return Integer.MAX_VALUE;}
			@Override public int weeks() {return Integer.MAX_VALUE;}
			@Override public int months() {return Integer.MAX_VALUE;}
			@Override public int years() {return Integer.MAX_VALUE;}
			
			
			@Override public boolean equals(Object obj){return (obj==this);}
			
			@Override public String toString(){return "all -> today";}

			// The hash is based on identity, to match the equals() above it.
			@Override public int hashCode(){
				return System.identityHashCode(this);
			}
		};
	}
	
	/**
	 * The empty range. Its iterators are empty, its counts are 0 and its getters return null. It
	 * maps to LocalDateRange.NONE so identity checks there keep working.
	 */
	public static final LocalDateTimeRange NONE;
	static {
		NONE = new LocalDateTimeRange() {
			
			@Override
			public LocalDateRange toDateRange(){
				return LocalDateRange.NONE;
			}
				
			@Override
			public Iterator<LocalDateTime> eachDay(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public LocalDateTime next() {
						throw new NoSuchElementException("This is zero sized date time range");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date time range, operation is invalid");
					}
					
				};
			}
			

			@Override
			public Iterator<LocalDateTime> eachHour(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public LocalDateTime next() {
						throw new NoSuchElementException("This is zero sized date time range");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date time range, operation is invalid");
					}
					
				};

			}
			
			@Override
			public Iterator<LocalDateTime> eachMinute(){
				return new Iterator<LocalDateTime>(){

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public LocalDateTime next() {
						throw new NoSuchElementException("This is zero sized date time range");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date time range, operation is invalid");
					}
					
				};
			}
			
			@Override public LocalDate getStartDate(){return null;}
			@Override public LocalDate getEndDate(){return null;}
			@Override public LocalDate getEarliestDate(){return null;}
			@Override public LocalDate getLatestDate(){return null;}		
					
			@Override public LocalDateTime getStartDateTime(){return null;}
			@Override public LocalDateTime getEndDateTime(){return null;}
			@Override public LocalDateTime getEarliestDateTime(){return null;}
			@Override public LocalDateTime getLatestDateTime(){return null;}
			
			@Override public boolean contains(LocalDate date){return false;}
			@Override public boolean contains(LocalDateTime date){return false;}
			@Override public boolean contains(DateTime date){return false;}
			
			@Override public int seconds() {return 0;}
			@Override public int minutes() {return 0;}
			@Override public int hours() {return 0;}
			@Override public int days() {return 0;}
			@Override public int weeks() {return 0;}
			@Override public int months() {return 0;}
			@Override public int years() {return 0;}
			
			
			@Override public boolean equals(Object obj){return (obj==this);}
			
			@Override public String toString(){return "invalid date time range";}

			@Override public int hashCode(){
				return System.identityHashCode(this);
			}
		};
	}
	
	
	/**
	 * Steps one minute at a time from start. end is yielded only if a step lands on it. For
	 * example, 10:00:30 to 10:02:00 yields 10:00:30 and 10:01:30; the next step, 10:02:30, is past
	 * end.
	 */
	private final class EachMinuteIterator implements Iterator<LocalDateTime>{
		
		private LocalDateTime next;
		
		EachMinuteIterator(){
			next = start;
		}

		@Override
		public boolean hasNext() {
			
			if(reverse){
				// When going backwards, the walk keeps going while the cursor is on or after end.
				// Going forwards, it keeps going while the cursor is on or before end.
				return !next.isBefore(end);
			}
			else{
				return !next.isAfter(end);
			}
		}

		@Override
		public LocalDateTime next() {
			
			LocalDateTime tmp = next;
			
			if(reverse){
				next = next.minusMinutes(1);
			}
			else{
				next = next.plusMinutes(1);
			}
			
			return tmp;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is an imutable datetime range, operation is invalid");
		}
	
	}
	
	/**
	 * Steps one hour at a time from start. end is yielded only if it is a whole number of hours
	 * away from start.
	 */
	private final class EachHourIterator implements Iterator<LocalDateTime>{
		
		private LocalDateTime next;
		
		EachHourIterator(){
			next = start;
		}

		@Override
		public boolean hasNext() {
			
			if(reverse){
				return !next.isBefore(end);
			}
			else{
				return !next.isAfter(end);
			}
		}

		@Override
		public LocalDateTime next() {
			
			LocalDateTime tmp = next;
			
			if(reverse){
				next = next.minusHours(1);
			}
			else{
				next = next.plusHours(1);
			}
			
			return tmp;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is an imutable datetime range, operation is invalid");
		}
	
	}
	
	/**
	 * Steps one day at a time and keeps start's time of day. For example, 2014-01-01 18:00 to
	 * 2014-01-03 12:00 yields 01-01 18:00 and 01-02 18:00, but not 01-03.
	 */
	private final class DailyIterator implements Iterator<LocalDateTime>{
		
		private LocalDateTime next;
		
		DailyIterator(){
			next = start;
		}

		@Override
		public boolean hasNext() {
			
			if(reverse){
				return !next.isBefore(end);
			}
			else{
				return !next.isAfter(end);
			}
		}

		@Override
		public LocalDateTime next() {
			
			LocalDateTime tmp = next;
			
			if(reverse){
				next = next.minusDays(1);
			}
			else{
				next = next.plusDays(1);
			}
			
			return tmp;	
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is an imutable datetime range, operation is invalid");
		}
	
	}
	
	private final LocalDateTime start;
	private final LocalDateTime end;
	private final boolean reverse;
	
	/**
	 * Default private constructor used for NONE and ALL
	 */
	private LocalDateTimeRange(){
		// Both ends are null here. Only the members that NONE and ALL override return without
		// reading them.
		start = null;
		end = null;
		reverse = true;
	}
	
	public LocalDateTimeRange(DateTime start, DateTime end){
		this.start = start.toLocalDateTime();
		this.end = end.toLocalDateTime();
		// Each end is turned into a local date-time in its own zone, and direction is decided on
		// those local values.
		reverse = this.start.isAfter(this.end);
	}
	
	public LocalDateTimeRange(LocalDateTime start, LocalDateTime end){
		this.start = start;
		this.end = end;
		// Equal ends give a forward range.
		reverse = start.isAfter(end);
	}
	
	public LocalDateRange toDateRange(){
		// Direction is recomputed from the dates alone. For example, 2014-01-01 18:00 ->
		// 2014-01-01 06:00 becomes a forward range of one day.
		return new LocalDateRange(start.toLocalDate(), end.toLocalDate());
	}
	
	/**
	 * @return the start
	 */
	public LocalDate getStartDate() {
		return start.toLocalDate();
	}

	public LocalDate getEndDate() {
		return end.toLocalDate();
	}
	
	public LocalDateTime getStartDateTime(){
		return start;
	}
	
	public LocalDateTime getEndDateTime(){
		return end;
	}
	
	/**
	 * Returns the 'earliest' date in the date range. This value can be either start or end depending on which one of these is the lower value
	 * @return the earliest date in the date range
	 */
	public LocalDate getEarliestDate(){
		return reverse ? end.toLocalDate() : start.toLocalDate();
	}
	
	/**
	 * Returns the 'latest' date in the date range. This value can be either start or end depending on which one of these is the higher value
	 * @return the latest date in the date range
	 */
	public LocalDate getLatestDate(){
		return reverse ? start.toLocalDate() : end.toLocalDate();
	}
	
	public LocalDateTime getEarliestDateTime(){
		return reverse ? end : start;
	}
	
	/**
	 * Returns the latest date time in the date range, either start or end depending on which one of these is the higher value
	 * @return the latest date time in the date range
	 */
	public LocalDateTime getLatestDateTime(){
		return reverse ? start : end;
	}
	
	/**
	 * Works out if the supplied {@link LocalDate} is contained inside this {@link LocalDateTimeRange} (inclusive). A value
	 * on either of the start or end contract is considered true, as is a value in between the two.
	 * 
	 * @param date the date to validate
	 * @return true if the supplied date is contained inside this date range (including inclusive boundaries)
	 */
	public boolean contains(LocalDate date){
		// This compares against the dates of the ends, so any time on an end day counts. For
		// example, 2014-01-01 18:00 -> 2014-01-02 06:00 contains the date 2014-01-01 even though
		// 2014-01-01 08:00 lies outside it.
		return !date.isAfter(getLatestDate()) && !date.isBefore(getEarliestDate());
	}
	
	public boolean contains(LocalDateTime date){
		return !date.isAfter(getLatestDateTime()) && !date.isBefore(getEarliestDateTime());
	}

	public boolean contains(DateTime date){
		// The DateTime is converted in its own zone before it is compared.
		return contains(date.toLocalDateTime());
	}
	
	public int seconds(){
		if(reverse){
			// The count is inclusive. 10:00:00 to 10:00:59 gives 59 + 1 = 60.
			return Seconds.secondsBetween(end, start).getSeconds()+1;
		}
		else{
			return Seconds.secondsBetween(start, end).getSeconds()+1;
		}
	}
	
	public int minutes(){
		
		if(reverse){
			// Whole minutes plus one. 10:00 to 10:59:59 gives 59 + 1 = 60.
			return Minutes.minutesBetween(end, start).getMinutes()+1;
		}
		else{
			return Minutes.minutesBetween(start, end).getMinutes()+1;
		}
	}
	
	public int hours(){
		
		if(reverse){
			// Whole hours plus one. 10:00 to 11:30 gives 1 + 1 = 2.
			return Hours.hoursBetween(end, start).getHours()+1;
		}
		else{
			return Hours.hoursBetween(start, end).getHours()+1;
		}
	}
	
	/**
	 * Works out the number of constituent days between the ends of this date range.
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-01-2014} and {@code Apr-01-2014} becomes {@code 1}
	 * @return the number of constituent days between the ends of this date range
	 */
	public int days(){
		
		if(reverse){
			// Only whole 24-hour spans count. 2014-01-01 18:00 to 2014-01-02 06:00 gives 0 + 1 = 1
			// even though it touches two dates.
			return Days.daysBetween(end, start).getDays()+1;
		}
		else{
			return Days.daysBetween(start, end).getDays()+1;
		}
	}
	
	/**
	 * Works out the number of constituent weeks between the ends of this date range.
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-01-2014} and {@code Apr-01-2014} becomes {@code 1}
	 * @return the number of constituent weeks between the ends of this date range
	 */
	public int weeks(){
		if(reverse){
			return Weeks.weeksBetween(end, start).getWeeks()+1;
		}
		else{
			return Weeks.weeksBetween(start, end).getWeeks()+1;
		}
	}
	
	
	/**
	 * Works out the number of constituent months between the ends of this date range.
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-2014} and {@code Apr-2014} becomes {@code 1}
	 * @return the number of constituent months between the ends of this date range
	 */
	public int months(){
		if(reverse){
			return Months.monthsBetween(end, start).getMonths()+1;
		}
		else{
			return Months.monthsBetween(start, end).getMonths()+1;
		}
	}
	
	/**
	 * Works out the number of constituent years between the ends of this date range.
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code 2014} and {@code 2014} becomes {@code 1}
	 * @return the number of constituent years between the ends of this date range
	 */
	public int years(){
		if(reverse){
			return Years.yearsBetween(end, start).getYears()+1;
		}
		else{
			return Years.yearsBetween(start, end).getYears()+1;
		}
	}
	
	@Override
	public String toString(){
		// Printed to the second, so milliseconds do not show. The ends appear in the order given.
		return start.toString("yyyy-MM-dd HH:mm:ss")+" -> "+end.toString("yyyy-MM-dd HH:mm:ss");
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode() gives for true and false.
		result = prime * result + (reverse ? 1231 : 1237);
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Because of this class check, a plain range never equals an instance of an anonymous
		// subclass such as NONE or ALL.
		if(getClass() != obj.getClass())
			return false;
		LocalDateTimeRange other = (LocalDateTimeRange) obj;
		if(end == null){
			if(other.end != null)
				return false;
		}
		else if(!end.equals(other.end))
			return false;
		if(reverse != other.reverse)
			return false;
		if(start == null){
			if(other.start != null)
				return false;
		}
		else if(!start.equals(other.start))
			return false;
		return true;
	}

	/**
	 * Each call builds a new iterator that starts again at start.
	 */
	public Iterator<LocalDateTime> eachDay() {
		return new DailyIterator();
	}

	public Iterator<LocalDateTime> eachHour() {
		return new EachHourIterator();
	}

	public Iterator<LocalDateTime> eachMinute() {
		return new EachMinuteIterator();
	}

}
