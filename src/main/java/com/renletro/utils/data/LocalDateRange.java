package com.renletro.utils.data;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * <p>
 * A generic date range, able to behave in 'forwards' or 'backwards' direction depending on the supplied dates. The 'earliest' date is always considered the start date of the actual date range. Pay attention to this when iterating through a 'backwards' date range (e.g. 2014-01-10 to 2014-01-01) as it might be confusing to iterate over 2014-01-10,2014-01-09,...,2014-01-01
 * </p>
 * <p>
 * This implementation deals with {@link LocalDate} with the most refined 'step' (also known as <code>amount</code> or <code>resolution</code>) one day. The contract between start and end is that it includes both, unlike range collections from other languages, or <code>java.lang.String#substring()</code> for example.
 * </p>
 * */
public class LocalDateRange implements Iterable<LocalDate> {

	/**
	 * The empty range. Its date getters return null and its dimension getters return -1, so
	 * callers must test for NONE before using dates from it.
	 */
	public static final LocalDateRange NONE;
	static {
		NONE = new LocalDateRange() {

			@Override
			public Iterator<LocalDate> iterator() {
				return new Iterator<LocalDate>(){

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public LocalDate next() {
						throw new NoSuchElementException("This is zero sized date range");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
					}
					
				};
			}
			
			@Override
			public int size(){
				return 0;
			}
						
			@Override public boolean contains(LocalDate date){return false;}
			@Override public boolean contains(LocalDateTime date){return false;}
			
			@Override public LocalDate getStartDate(){return null;}
			@Override public LocalDate getEndDate(){return null;}
			@Override public LocalDate getEarliestDate(){return null;}
			@Override public LocalDate getLatestDate(){return null;}
			@Override public int getEarliestDimension(){return -1;}
			@Override public int getLatestDimension(){return -1;}
			
			@Override public String toString(){return "invalid date range";}
			
			/* this value binds to itself*/			
			@Override public boolean equals(Object obj){return (obj==this);}
		};
	}
	
	/**
	 * The unbounded range. It has no earliest date (null), and its latest date is today. size()
	 * reports Integer.MAX_VALUE instead of a real count.
	 */
	public static final LocalDateRange ALL;
	static {
		ALL = new LocalDateRange() {
			
			@Override
			public int size(){
				return Integer.MAX_VALUE;
			}
			
			@Override
			public Iterator<LocalDate> iterator() {
				return new Iterator<LocalDate>(){

					@Override
					public boolean hasNext() {
						// Even hasNext() throws, so a for-each over ALL fails at once instead of
						// looping without end.
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public LocalDate next() {
						throw new UnsupportedOperationException("This is an date range is too large to iterate over, operation is invalid");
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
					}
					
				};
			}
			
			@Override public boolean contains(LocalDate date){return true;}
			@Override public boolean contains(LocalDateTime date){return true;}
						
			@Override public LocalDate getStartDate(){return null;}
			// This is recomputed on every call, so the end of ALL moves with the system clock and
			// two calls around midnight can differ.
			@Override public LocalDate getEndDate(){return new LocalDate();}
			@Override public LocalDate getEarliestDate(){return null;}
			@Override public LocalDate getLatestDate(){return new LocalDate();}
			@Override public int getEarliestDimension(){return 19000101;}
			@Override public int getLatestDimension(){return DateDimension.toDateId(new LocalDate());}
			
			/* this value binds to itself*/			
			@Override public boolean equals(Object obj){return (obj==this);}
			
			@Override public String toString(){return "all -> today";}

		};
	}
	
		
	/**
	 * Walks one day at a time from start toward end and yields both ends. For example, 2014-01-10
	 * to 2014-01-08 yields the 10th, the 9th and the 8th. next() never checks hasNext(), so
	 * callers must.
	 */
	private final class RangeIterator implements Iterator<LocalDate>{
		
		private LocalDate next;
		
		RangeIterator(){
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
		public LocalDate next() {
			LocalDate tmp = next;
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
			throw new UnsupportedOperationException("This is an imutable date range, operation is invalid");
		}
	
	}
	
	private final LocalDate start;
	private final LocalDate end;
	private final boolean reverse;
	
	/**
	 * Default private constructor used for NONE and ALL
	 */
	private LocalDateRange(){
		// Both ends are null here. Only the members that NONE and ALL override return without
		// reading them.
		start = null;
		end = null;
		reverse = true;
	}
	
	public LocalDateRange(DateDimension start, DateDimension end){
		this.start = start.toLocalDate();
		this.end = end.toLocalDate();
		// Direction comes from comparing the date ids. Equal ids give a forward range.
		reverse = start.getDateId() > end.getDateId();
	}
	
	public LocalDateRange(LocalDate start, LocalDate end){
		this.start = start;
		this.end = end;
		// Equal dates give a forward range of one day.
		reverse = start.isAfter(end);
	}
	
	public LocalDateRange(DateTime start, DateTime end){
		this.start = start.toLocalDate();
		this.end = end.toLocalDate();
		// Each end is cut to a local date in its own zone, and direction is decided on those dates.
		reverse = this.start.isAfter(this.end);
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<LocalDate> iterator() {
		return new RangeIterator();
	}

	/**
	 * @return the start
	 */
	public LocalDate getStartDate() {
		return start;
	}

	public LocalDate getEndDate() {
		return end;
	}
	
	/**
	 * Returns the 'earliest' date in the date range. This value can be either start or end depending on which one of these is the lower value
	 * @return the earliest date in the date range
	 */
	public LocalDate getEarliestDate(){
		return reverse ? end : start;
	}
	
	/**
	 * Returns the 'latest' date in the date range. This value can be either start or end depending on which one of these is the higher value
	 * @return the latest date in the date range
	 */
	public LocalDate getLatestDate(){
		return reverse ? start : end;
	}
	
	public LocalDateTime getEarliestDateTime(){
		// The range begins at midnight at the start of the earliest day.
		return getEarliestDate().toLocalDateTime(new LocalTime(0,0,0,0));
	}
	
	/**
	 * Returns the latest date time in the date range (i.e. end of the date range). This date time has 'millisec' resolution, so it includes the very last millisecond of this day (23:59:59.999)
	 * @return the last millisecond of the latest date in the date range
	 */
	public LocalDateTime getLatestDateTime(){
		// The range ends at 23:59:59.999, so contains(LocalDateTime) accepts any time on the
		// latest day.
		return getLatestDate().toLocalDateTime(new LocalTime(23,59,59,999));
	}
	
	/**
	 * Similar to {@link #getEarliestDate()} but returns a date dimension (integer) instead of a {@link LocalDate}
	 * @return the earliest date in the date range as a date dimension id
	 */
	public int getEarliestDimension(){
		return reverse ? DateDimension.toDateId(end) : DateDimension.toDateId(start);
	}
	
	/**
	 * Similar to {@link #getLatestDate()} but returns a date dimension (integer) instead of a {@link LocalDate}
	 * @return the latest date in the date range as a date dimension id
	 */
	public int getLatestDimension(){
		return reverse ? DateDimension.toDateId(start) : DateDimension.toDateId(end);
	}	
	
	/**
	 * Works out if the supplied {@link LocalDate} is contained inside this {@link LocalDateRange} (inclusive). A value
	 * on either of the start or end contract is considered true, as is a value in between the two.
	 * 
	 * @param date the date to validate
	 * @return true if the supplied date is contained inside this date range (including inclusive boundaries)
	 */
	public boolean contains(LocalDate date){
		// The bounds are inclusive and direction is ignored. For example, 2014-01-10 -> 2014-01-01
		// contains both 2014-01-01 and 2014-01-10.
		return !date.isAfter(getLatestDate()) && !date.isBefore(getEarliestDate());
	}
	
	public boolean contains(Timestamp ts) {
		if(this == NONE) return false;
		if(this == ALL) return true;
		return !ts.after(getLatestDateTime().toDate()) && !ts.before(getEarliestDate().toDate());}
	

	public boolean contains(LocalDateTime date){
		return !date.isAfter(getLatestDateTime()) && !date.isBefore(getEarliestDateTime());
	}

	public boolean contains(DateTime date){
		LocalDate truncated = date.toLocalDate();
		return contains(truncated);
	}
	
	public boolean contains(DateDimension date){
		LocalDate converted = date.toLocalDate();
		return contains(converted);
	}
	
	public boolean contains(LocalDateRange range){
		
		if(this == NONE || range == NONE) return false;//nothing is contained inside nothing
		if(range == ALL) return false;//nothing is contained inside a range this big
		if(this == ALL) return true;//everything is contained inside a range this big (unless above)
		
		// Only the outer bounds are compared, so the direction of either range does not matter.
		// For example, 01-01..01-10 contains 01-08..01-03.
		if(this.getEarliestDate().isAfter(range.getEarliestDate())) return false;
		if(this.getLatestDate().isBefore(range.getLatestDate())) return false;
	
		return true;
	}
		
	/**
	 * Works out the number of constituent dates that compose this date range.
	 * @return the number of constituent dates that compose this date range
	 */
	public int size(){
		// The count is inclusive. 2014-01-01 to 2014-01-10 gives 9 + 1 = 10, and a single-day
		// range gives 1.
		if(reverse){
			return Days.daysBetween(end, start).getDays()+1;
		}
		else{
			return Days.daysBetween(start, end).getDays()+1;
		}
	}
	
	/**
	 * Works out the number of constituent days between the ends of this date range.
	 * 
	 * Effectively, for the case of a {@link LocalDate} Range, this is defined as the absolute value of the decimal part of days when subtracting two {@link LocalDate}. 
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-01-2014} and {@code Apr-01-2014} becomes {@code 1}
	 * @return the number of constituent days between the ends of this date range
	 */
	public int days(){
		//same thing as this operation is defined on the constituent element, i.e. the date
		return size();
	}
	
	/**
	 * Works out the number of constituent weeks between the ends of this date range.
	 * 
	 * Effectively, this is defined as the absolute value of the decimal part of weeks when subtracting two {@link LocalDate}. 
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-01-2014} and {@code Apr-01-2014} becomes {@code 1}
	 * @return the number of constituent weeks between the ends of this date range
	 */
	public int weeks(){
		if(reverse){
			// Whole weeks plus one. 2014-01-01 to 2014-01-07 gives 0 + 1 = 1, and 2014-01-01 to
			// 2014-01-08 gives 1 + 1 = 2.
			return Weeks.weeksBetween(end, start).getWeeks()+1;
		}
		else{
			return Weeks.weeksBetween(start, end).getWeeks()+1;
		}
	}
	
	/**
	 * Works out the number of constituent months between the ends of this date range.
	 * 
	 * Effectively, this is defined as the absolute value of the decimal part of months when subtracting two {@link LocalDate}. 
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code Apr-2014} and {@code Apr-2014} becomes {@code 1}
	 * @return the number of constituent months between the ends of this date range
	 */
	public int months(){
		if(reverse){
			// Whole months plus one. 2014-01-15 to 2014-03-14 gives 1 + 1 = 2.
			return Months.monthsBetween(end, start).getMonths()+1;
		}
		else{
			return Months.monthsBetween(start, end).getMonths()+1;
		}
	}
	
	/**
	 * Works out the number of constituent years between the ends of this date range.
	 * 
	 * Effectively, this is defined as the absolute value of the decimal part of years calculated with {@link Years#yearsBetween(org.joda.time.ReadablePartial, org.joda.time.ReadablePartial)}
	 * 
	 * This calculation is inclusive, meaning that we add 1 to the difference so that 
	 * a range between {@code 2014} and {@code 2014} becomes {@code 1}
	 * @return the number of constituent years between the ends of this date range
	 */
	public int years(){
		if(reverse){
			// Whole years plus one. 2014-06-01 to 2015-05-31 gives 0 + 1 = 1.
			return Years.yearsBetween(end, start).getYears()+1;
		}
		else{
			return Years.yearsBetween(start, end).getYears()+1;
		}
	}
	
	@Override
	public String toString(){
		// The ends are printed in the order given, so a backwards range shows its later date
		// first.
		return start+" -> "+end;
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
		LocalDateRange other = (LocalDateRange) obj;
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

}
