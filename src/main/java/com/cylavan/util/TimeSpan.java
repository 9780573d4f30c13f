package com.cylavan.util;

import java.io.Serializable;

/**
 * An immutable data structure representing a time interval.
 * TimeSpan instances store a span of time and expose
 * various properties for interpreting that span.  Applications
 * can construct TimeSpans by specifying the length of the
 * interval in different units of time.  Milliseconds, seconds, minutes,
 * hours, days, weeks, months, and years are all supported.
 * A month is counted as 30 days and a year as 365 days.
 * <P>
 * Because TimeSpan instances are immutable, standard arithmetic
 * operations such as offsetting a TimeSpan by another span or
 * negating a TimeSpan return a new instance that represents
 * the result of the operation rather than modifying an existing
 * instance.
 * <P>
 * Distinct TimeSpan instances are considered equal if they
 * represent the same time span at tick (100 nanosecond) precision.
 * That is, one TimeSpan instance can represent one hour
 * and another can represent 60 minutes.
 * <P>
 * MIN_VALUE and MAX_VALUE are +/- 1.0E125 hours.
 * <P>
 * Time code accuracy is limited to the underlying precision of
 * the Java double and long types.
 * <P>
 * Like the Date class, time spans are represented in an absolute sense
 * and do not assume any time zone or daylight savings behavior.
 */
public final class TimeSpan implements Serializable
{
	/**
	 * Changing this value makes previously serialized TimeSpan instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3940505206173355895L;

	/**
	 * TimeSpan is internally stored as a double representing
	 * the number of hours.
	 */
	private final double m_hours;
	
    private static final String PERIOD = ".";
    
    private static final String SPACE = " ";
    
    private static final String HYPHEN = "-";
    
    private static final double MINUTES_PER_HOUR = 60;

    private static final double SECONDS_PER_MINUTE = 60;

    private static final double MILLIS_PER_SECOND = 1000;

    private static final double MICROS_PER_MILLI = 1000;

    private static final double NANOS_PER_MICRO = 1000;

    /**
     * A tick is 100 ns; equals, hashCode, compare and toTicks all work at this precision.
     */
    private static final double NANOS_PER_TICK = 100;

    private static final double HOURS_PER_DAY = 24;
    
    private static final double DAYS_PER_WEEK = 7;
    
    private static final double DAYS_PER_MONTH = 30;
    
    private static final double DAYS_PER_YEAR = 365;
    
    private static final double SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;

    private static final double MILLIS_PER_HOUR = MILLIS_PER_SECOND * SECONDS_PER_HOUR;

    private static final double MICROS_PER_HOUR = MICROS_PER_MILLI * MILLIS_PER_HOUR;

    private static final double NANOS_PER_HOUR = NANOS_PER_MICRO * MICROS_PER_HOUR;

    /**
     * 3.6e12 ns per hour / 100 gives 3.6e10 ticks per hour, so one hour is 36,000,000,000 ticks.
     */
    private static final double TICKS_PER_HOUR = NANOS_PER_HOUR / NANOS_PER_TICK;

    private static final double HOURS_PER_WEEK = HOURS_PER_DAY * DAYS_PER_WEEK;

    /**
     * Months are fixed at 30 days, so one month is 720 hours whatever the calendar month.
     */
    private static final double HOURS_PER_MONTH = HOURS_PER_DAY * DAYS_PER_MONTH;

    /**
     * Years are fixed at 365 days (8760 hours), so leap days are never counted.
     */
    private static final double HOURS_PER_YEAR = HOURS_PER_DAY * DAYS_PER_YEAR;

	//
	// Private constructor.
	//

	/**
	 * Creates a span of the given number of hours.
	 */
	private TimeSpan (final double hours)
	{
		// There is no range check, so values beyond MIN_VALUE and MAX_VALUE, NaN and infinities
		// are all stored as given.
		m_hours = hours;
	}

	//
	// Public methods and properties.
	//

	/**
	 * Adds two TimeSpan instances.
	 * @param ts1
	 * @param ts2
	 * @return The addition of the two time spans.
	 * @see #subtract
	 * @see #add
	 * @see #compare
	 * @see #compareTo
	 * @see #negate
	 */
	public static TimeSpan add (final TimeSpan ts1, final TimeSpan ts2)
	{
		// Both arguments must be non-null. A null argument throws NullPointerException at toHours.
		return new TimeSpan(ts1.toHours() + ts2.toHours());
	}

	/**
	 * Subtracts one TimeSpan from another.
	 * @param ts1
	 * @param ts2
	 * @return The result of subtracting one time span from another.
	 */
	public static TimeSpan subtract (final TimeSpan ts1, final TimeSpan ts2)
	{
		return new TimeSpan(ts1.toHours() - ts2.toHours());
	}

	/**
	 * The minimum TimeSpan value.
	 */
	public static final TimeSpan MIN_VALUE = TimeSpan.fromHours(-1.0E125);

	/**
	 * The maximum TimeSpan value.
	 */
	public static final TimeSpan MAX_VALUE = TimeSpan.fromHours(1.0E125);

	/**
	 * The zero TimeSpan value.
	 */
	public static final TimeSpan ZERO = TimeSpan.fromHours(0.0);
	
	/**
	 * Constructs a new TimeSpan from the specified
	 * number of years.
	 * @param years The number of years in the instance.
	 * @return TimeSpan instance representing the specified years multiplied by
	 * the number of hours in a year.
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromYears (final double years)
	{
		return new TimeSpan(years * HOURS_PER_YEAR);
	}
	
	/**
	 * Constructs a new TimeSpan from the specified
	 * number of months.
	 * @param months The number of months in the instance.
	 * @return TimeSpan instance representing the specified months multiplied by
	 * the number of hours in a month.
	 * @see #fromYears
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromMonths (final double months)
	{
		return new TimeSpan(months * HOURS_PER_MONTH);
	}
	
	/**
	 * Constructs a new TimeSpan from the specified
	 * number of weeks.
	 * @param weeks The number of weeks in the instance.
	 * @return TimeSpan instance representing the specified weeks multiplied by
	 * the number of hours in a week.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromWeeks (final double weeks)
	{
		return new TimeSpan(weeks * HOURS_PER_WEEK);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of days.
	 * @param days The number of days in the instance.
	 * @return TimeSpan instance representing the specified days multiplied by
	 * the number of hours in a day.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromDays (final double days)
	{
		return new TimeSpan(days * HOURS_PER_DAY);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of hours.
	 * @param hours The number of hours in the instance.
	 * @return TimeSpan instance representing the specified hours.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromMinutes
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromHours (final double hours)
	{
		return new TimeSpan(hours);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of minutes.
	 * @param minutes The number of minutes in the instance.
	 * @return TimeSpan instance representing the specified minutes divided by
	 * the number of minutes in an hour.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromSeconds
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromMinutes (final double minutes)
	{
		return new TimeSpan(minutes/MINUTES_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of seconds.
	 * @param seconds The number of seconds in the instance.
	 * @return TimeSpan instance representing the specified seconds divided by
	 * the number of seconds in an hour.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromMilliseconds
	 */
	public static TimeSpan fromSeconds (final double seconds)
	{
		return new TimeSpan(seconds/SECONDS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of milliseconds.
	 * @param milliseconds The number of milliseconds in the instance.
	 * @return TimeSpan instance representing the specified milliseconds divided by
	 * the number of milliseconds in an hour.
	 * @see #fromYears
	 * @see #fromMonths
	 * @see #fromWeeks
	 * @see #fromDays
	 * @see #fromHours
	 * @see #fromMinutes
	 * @see #fromSeconds
	 */
	public static TimeSpan fromMilliseconds (final double milliseconds)
	{
		return new TimeSpan(milliseconds/MILLIS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified
	 * number of ticks.
	 * @param ticks The number of ticks in the instance.
	 * @return TimeSpan instance representing the specified ticks divided by
	 * the number of ticks in an hour.
	 */
	public static TimeSpan fromTicks (final long ticks)
	{
		// The long is widened to double. Counts above 2^53 lose low digits, and 36,000,000,000
		// ticks gives exactly 1.0 hour.
		return new TimeSpan(ticks/TICKS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified number
	 * of hours, minutes, and seconds.
	 * @param hours Number of whole hours.
	 * @param minutes Number of whole minutes.
	 * @param seconds Number of whole seconds.
	 * @return TimeSpan instance representing the combined
	 * specified units.
	 * @see #fromDays
	 */
	public static TimeSpan fromHours (final int hours, final int minutes, final int seconds)
	{
		// Components are not range-checked. fromHours(1, 30, 0) is 1.5 hours, 90 minutes adds 1.5
		// hours, and negative components subtract.
		return new TimeSpan(hours + (double)minutes/MINUTES_PER_HOUR + (double)seconds/SECONDS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified number
	 * of hours, minutes, seconds, and milliseconds.
	 * @param hours Number of whole hours.
	 * @param minutes Number of whole minutes.
	 * @param seconds Number of whole seconds.
	 * @param milliseconds Number of whole milliseconds.
	 * @return TimeSpan instance representing the combined
	 * specified units.
	 * @see #fromDays
	 */
	public static TimeSpan fromHours(final int hours, final int minutes, final int seconds, final int milliseconds)
	{
		return new TimeSpan(hours + (double)minutes/MINUTES_PER_HOUR + (double)seconds/SECONDS_PER_HOUR + (double)milliseconds/MILLIS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified number
	 * of days, hours, minutes, and seconds.
	 * @param days Number of whole days.
	 * @param hours Number of whole hours.
	 * @param minutes Number of whole minutes.
	 * @param seconds Number of whole seconds.
	 * @return TimeSpan instance representing the combined
	 * specified units.
	 * @see #fromHours
	 */
	public static TimeSpan fromDays (final int days, final int hours, final int minutes, final int seconds)
	{
		// fromDays(1, 2, 30, 0) gives 24 + 2 + 0.5 = 26.5 hours.
		return new TimeSpan((double)days*HOURS_PER_DAY + hours + (double)minutes/MINUTES_PER_HOUR + (double)seconds/SECONDS_PER_HOUR);
	}

	/**
	 * Constructs a new TimeSpan from the specified number
	 * of days, hours, minutes, seconds, and milliseconds.
	 * @param days Number of whole days.
	 * @param hours Number of whole hours.
	 * @param minutes Number of whole minutes.
	 * @param seconds Number of whole seconds.
	 * @param milliseconds Number of whole milliseconds.
	 * @return TimeSpan instance representing the combined
	 * specified units.
	 * @see #fromHours
	 */
	public static TimeSpan fromDays (final int days, final int hours, final int minutes, final int seconds, final int milliseconds)
	{
		// parse relies on this overload and passes milliseconds that may reach 1000, which simply
		// adds one second.
		return new TimeSpan((double)days*HOURS_PER_DAY + hours + (double)minutes/MINUTES_PER_HOUR + (double)seconds/SECONDS_PER_HOUR + (double)milliseconds/MILLIS_PER_HOUR);
	}

	/**
	 * Returns the TimeSpan as a floating point
	 * year value.
	 * @return The TimeSpan as a floating point year value.
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toYears()
	{
		return m_hours/HOURS_PER_YEAR;
	}    

	/**
	 * Returns the TimeSpan as a floating point
	 * month value.
	 * @return The TimeSpan as a floating point month value.
	 * @see #toYears
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toMonths()
	{
		return m_hours/HOURS_PER_MONTH;
	}    

	/**
	 * Returns the TimeSpan as a floating point
	 * week value.
	 * @return The TimeSpan as a floating point week value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toWeeks()
	{
		return m_hours/HOURS_PER_WEEK;
	}    

	/**
	 * Returns the TimeSpan as a floating point
	 * day value.
	 * @return The TimeSpan as a floating point day value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toDays()
	{
		return m_hours/HOURS_PER_DAY;
	}

	/**
	 * Returns the TimeSpan as a floating point
	 * hour value.
	 * @return The TimeSpan as a floating point hour value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toHours()
	{
		return m_hours;
	}

	/**
	 * Returns the TimeSpan as a floating point
	 * minute value.
	 * @return The TimeSpan as a floating point minute value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toSeconds
	 * @see #toMilliseconds
	 * @see #toTicks
	 */
	public double toMinutes()
	{
		return m_hours*MINUTES_PER_HOUR;
	}

    /**
	 * Returns the TimeSpan as a floating point
	 * second value.
	 * @return The TimeSpan as a floating point second value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toMilliseconds
	 * @see #toTicks
     */
	public double toSeconds()
	{
		return m_hours*SECONDS_PER_HOUR;
	}

    /**
	 * Returns the TimeSpan as a floating point
	 * millisecond value.
	 * @return The TimeSpan as a floating point millisecond value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toTicks
     */
	public double toMilliseconds()
	{
		return m_hours*MILLIS_PER_HOUR;
	}

    /**
	 * Returns the TimeSpan as an integer
	 * tick value.
	 * @return The TimeSpan as a rounded tick value.
	 * @see #toYears
	 * @see #toMonths
	 * @see #toWeeks
	 * @see #toDays
	 * @see #toHours
	 * @see #toMinutes
	 * @see #toSeconds
	 * @see #toMilliseconds
     */
	public long toTicks()
	{
		// Math.round rounds half up and saturates at Long.MAX_VALUE/MIN_VALUE. Spans beyond about
		// 2.56e8 hours (about 29,000 years) therefore share one tick count.
		return Math.round(m_hours*TICKS_PER_HOUR);
	}

    /**
	 * Returns the integer number of days represented
	 * by the TimeSpan.  This will truncate the calculated
	 * days number to an integer after adding a small
	 * epsilon tolerance to account for floating point
	 * error.
	 * @return The days represented by the TimeSpan.
	 * @see #getHoursPart
	 * @see #getMinutesPart
	 * @see #getSecondsPart
     */
	public int getDaysPart()
	{
		// The 1E-6 is in days (86.4 ms), so a span within 86.4 ms below a whole day count reports
		// the higher day. intValue truncates toward zero, so negative spans give zero or negative
		// parts.
		return new Double((m_hours/HOURS_PER_DAY)+1E-6).intValue();
	}

	/**
	 * Returns the integer number of hours represented
	 * by the TimeSpan.  This will truncate the calculated
	 * hours number to an integer after adding a small
	 * epsilon tolerance to account for floating point
	 * error.
	 * @return The hours represented by the TimeSpan.
	 * @see #getDaysPart
	 * @see #getMinutesPart
	 * @see #getSecondsPart
	 */
	public int getHoursPart()
	{
		// The epsilon is in hours here (3.6 ms). Each part's tolerance scales with its own unit,
		// down to 1 ns for milliseconds.
		return new Double((m_hours - (getDaysPart() * HOURS_PER_DAY))+1E-6).intValue();
	}
	
	/**
	 * Returns the integer number of minutes represented
	 * by the TimeSpan.  This will truncate the calculated
	 * minutes number to an integer after adding a small
	 * epsilon tolerance to account for floating point
	 * error.
	 * @return The minutes represented by the TimeSpan.
	 * @see #getDaysPart
	 * @see #getHoursPart
	 * @see #getSecondsPart
	 */
	public int getMinutesPart()
	{
		// The larger parts are recomputed on every call, and their epsilon-rounded values are
		// subtracted. The remainder can therefore be slightly negative and truncate to 0.
		final double remaining = m_hours - 
			(getDaysPart() * HOURS_PER_DAY) -
			getHoursPart();
		return new Double((remaining * MINUTES_PER_HOUR)+1E-6).intValue();
	}

	/**
	 * Returns the integer number of seconds represented
	 * by the TimeSpan.  This will truncate the calculated
	 * seconds number to an integer after adding a small
	 * epsilon tolerance to account for floating point
	 * error.
	 * @return The seconds represented by the TimeSpan.
	 * @see #getDaysPart
	 * @see #getHoursPart
	 * @see #getMinutesPart
     */
	public int getSecondsPart()
	{
		// Each part subtracts the rounded larger parts in order: days, then hours, then minutes.
		final double remaining = m_hours - 
			(getDaysPart() * HOURS_PER_DAY) -
			getHoursPart() -
			((double)getMinutesPart() / MINUTES_PER_HOUR);
		return new Double((remaining * SECONDS_PER_HOUR)+1E-6).intValue();
	}

	/**
	 * Returns the integer number of milliseconds represented
	 * by the TimeSpan.  This will truncate the calculated
	 * milliseconds number to an integer after adding a small
	 * epsilon tolerance to account for floating point
	 * error.
	 * @return The milliseconds represented by the TimeSpan.
	 * @see #getDaysPart
	 * @see #getHoursPart
	 * @see #getMinutesPart
	 * @see #getSecondsPart
	 */
	public int getMillisecondsPart()
	{
		// This makes four nested part computations, each repeating the ones above it; nothing is
		// cached.
		final double remaining = m_hours - 
			(getDaysPart() * HOURS_PER_DAY) -
			getHoursPart() -
			(getMinutesPart() / MINUTES_PER_HOUR) -
			((double)getSecondsPart() / SECONDS_PER_HOUR);
		return new Double((remaining * MILLIS_PER_HOUR)+1E-6).intValue();
	}

    /**
	 * Returns the sum of the specified
	 * timespan and this instance.
	 * @param ts TimeSpan to add to this instance.
	 * @return The result of the addition.
	 * @see #subtract
	 * @see #compare
     */
	public TimeSpan add (final TimeSpan ts)
	{
		return add(this, ts);
	}

	/**
	 * Returns the result of subtracting the specified
	 * TimeSpan from this TimeSpan.
	 * @param ts TimeSpan to subtract from this instance.
	 * @return The result of subtracting the specified TimeSpan
	 * from this TimeSpan.
	 * @see #add
	 * @see #compare
	 */
	public TimeSpan subtract (final TimeSpan ts)
	{
		return subtract(this, ts);
	}

	/**
	 * Compares two TimeSpan instances
	 * and returns an integer indicating whether one
	 * is longer or shorter than the other or if they
	 * are the same. 
	 * @param ts1
	 * @param ts2
	 * @return -1 if ts1 is shorter than ts2, 1 if ts1 is
	 * longer than ts2, and 0 if they are the same.
	 * @see #subtract
	 * @see #add
	 */
	public static int compare (final TimeSpan ts1, final TimeSpan ts2)
	{
		// Equality is tested first, at tick precision. Spans less than half a tick (50 ns) apart
		// return 0 even though their hours differ, and only then are the raw hours ordered.
		if(ts1.equals(ts2))
			return 0;
		else if(ts1.toHours() < ts2.toHours())
			return -1;
		else
			return 1;
	}

	/**
	 * Compares this instance of TimeSpan
	 * with the specified instance to determine whether
	 * one TimeSpan is longer than another or if they
	 * are the same.
	 * @param ts2 
	 * @return -1 if this is shorter than ts2, 1 if this is
	 * longer than ts2, and 0 if they are the same.
	 * @see #subtract
	 * @see #add
	 * @see #negate
	 */
	public int compareTo (final TimeSpan ts2)
	{
		return compare(this,ts2);
	}

    /**
	 * Negates the current time span.
	 * @return A TimeSpan that is the reverse
	 * of this instance such that adding the
	 * negated version to the original will
	 * result in zero.
	 * @see #compare
	 * @see #compareTo
	 */
	public TimeSpan negate()
	{
		// Computed as 0 - hours, so adding the result back to this span gives ZERO at tick
		// precision.
		return subtract(ZERO, this);
	}
	
    /**
     * Returns a positive time span.
     * @return If greater than zero, this TimeSpan.  Otherwise,
     *   this TimeSpan negated.
     */
	public TimeSpan duration()
	{
		// A span that rounds to zero ticks compares equal to ZERO and takes the negate branch.
		if(compareTo(ZERO) > 0)
		{
			return this;
		}
		return negate();
	}

	/**
	 * This one formatter is shared by every toString call. Format "[d.]2h:2m:2s.0:7" prints days
	 * only when at least one whole day is present, then two-digit hours, minutes and seconds with
	 * up to seven decimals.
	 */
	private static TimeSpanFormatter m_formatter = 
		new TimeSpanFormatter("[d.]2h:2m:2s.0:7");

	/**
	 * Returns a string representing this timespan
	 * in the format:
	 * 
	 * "[d.]2h:2m:2s.0:7"
	 *  
	 * @return A string representing this timespan.
	 * @see #parse
	 * @see com.cylavan.util.TimeSpanFormatter#TimeSpanFormatter(java.lang.String, com.cylavan.util.TimeSpan)
	 */
	public String toString()
	{
		// The lock guards the shared formatter, whose DecimalFormat instances are not thread-safe.
		synchronized(m_formatter)
		{
			return m_formatter.format(this);
		}
	}

	/**
	 * Parses a timespan of the form
	 * [-][days.]hours:minutes:seconds[.fraction],
	 * where the days may also be separated by a space
	 * and the fraction has at most seven digits.
	 *  
	 * @param text The timespan string to be parsed.
	 * @return TimeSpan The parsed timespan or
	 * null if the text cannot be parsed.
	 * @see #toString
	 * @see com.cylavan.util.TimeSpanFormatter#TimeSpanFormatter(java.lang.String, com.cylavan.util.TimeSpan)
	 */
	public static TimeSpan parse(final String text)
	{
		// get unsigned day, hour, minute, second parts

		int negative = 0, days = 0, hours = 0, minutes = 0, seconds = 0;
		int milliseconds = 0;

		// A null text throws NullPointerException here. Only leading and trailing whitespace is
		// removed.
		String actualText = text.trim();

		String parts[] = new String[3];
		{
			int count = 0;

			// Exactly two colons are required: "1:2" and "1:2:3:4" both return null.
			for( ; count < 2; ++count) 
			{
				int ofs = actualText.indexOf(':');

				if(ofs == -1) return null;

				parts[count] = actualText.substring(0, ofs);
				actualText = actualText.substring(ofs + 1);
			}

			if(actualText.indexOf(':') != -1)
			{
				return null;
			}

			parts[count] = actualText;
		}

		// check for a leading minus

		if(parts[0].startsWith(HYPHEN))
		{
			// A leading hyphen applies to the whole span and is applied by negate after
			// composition.
			negative++;
			parts[0] = parts[0].substring(1);
		}

		// get days

		int period = parts[0].indexOf(PERIOD);

		// A period takes precedence over a space as the days separator. Days have no range check.
		if(period != -1)
		{
			days = Integer.parseInt(parts[0].substring(0, period));
			parts[0] = parts[0].substring(period + 1);
		}
		else
		{
			period = parts[0].indexOf(SPACE);

			if(period != -1)
			{
				days = Integer.parseInt(parts[0].substring(0, period));
				parts[0] = parts[0].substring(period + 1);
			}
		}

		// get hours and minutes

		hours = Integer.parseInt(parts[0]);
		// Only the colon count, fraction length and range checks return null. Non-numeric parts
		// throw NumberFormatException from Integer.parseInt.
		minutes = Integer.parseInt(parts[1]);

		// get seconds

		period = parts[2].indexOf(PERIOD);

		if(period != -1)
		{
			final String fraction = parts[2].substring(period + 1);

			// Seven digits is tick precision (100 ns). A longer fraction returns null rather than
			// being truncated.
			if(fraction.length() > 7)
			{
				return null;
			}

			// With at most seven digits this cannot overflow an int.
			milliseconds = Integer.parseInt(fraction);

			if(fraction.length() > 3)
			{
				// keep three digits, rounded by the fourth
				milliseconds = Integer.parseInt(fraction.substring(0, 3));

				// The fourth digit rounds half up: ".1235" gives 124 ms and ".9995" gives 1000 ms.
				final int bump = Integer.parseInt(fraction.substring(3, 4)) < 5 ? 0 : 1;

				milliseconds += bump;
			}
			else if(fraction.length() == 3) 
			{
				// milliseconds are in correct units
			}
			else if(fraction.length() == 2)
			{
				// The fraction is scaled to milliseconds: ".05" gives 50 and ".5" gives 500.
				milliseconds *= 10;
			}
			else
			{
				milliseconds *= 100;
			}

			parts[2] = parts[2].substring(0, period);
		}

		seconds = Integer.parseInt(parts[2]);

		// check the ranges

		if(!(hours >= 0 && hours < 24 && minutes >= 0 && minutes < 60 && seconds >= 0 && seconds < 60))
		{
			return null;
		}

		// compose the output and return it

		TimeSpan span = TimeSpan.fromDays(days, hours, minutes, seconds, milliseconds);

		if(negative != 0)
		{
			// Negating after composition makes "-1.02:00:00" equal to -26 hours, not -24 + 2.
			span = span.negate();
		}

		return span;
	}
	
	/**
	 * Determines whether this instance represents the same timespan as another.
	 * @param other The TimeSpan instance to compare.
	 * @return True if this timespan represents the same span as the 
	 * specified timespan, false otherwise.
	 */
	public boolean isEqualTo(final TimeSpan other)
	{
		if (this == other) return true;
		if (other == null) return false;
		
		// Equality is at tick precision, matching hashCode and compare.
		return (this.toTicks() == other.toTicks());
	}
	
	/**
	 * Determines whether this instance represents the same timespan as another.
	 * @return True if this timespan represents the same span as the
	 * specified timespan, false otherwise.
     * @see #hashCode()
	 */
	public boolean equals(final Object other)
	{
		if (this == other) return true;
		if (other == null || !(other instanceof TimeSpan)) return false;
		
		return isEqualTo((TimeSpan)other);
	}
	
    /**
     *  Hash code for TimeSpan instance.
     *  @return Hash code for TimeSpan instance.
     *  @see #toTicks()
     */
    public int hashCode()
    {
        final long ticks = toTicks();
        // This folds the high and low halves of the tick count. It stays consistent with equals
        // because both use toTicks.
        return (int) (ticks ^ (ticks >>> 32));
    }
}
