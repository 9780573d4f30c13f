package com.cylavan.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * SDK's abstraction for the Date portion of a {@linkplain DateTime}.
 * Consider them Value objects.
 * <p>
 * The date is packed into a single int: the year in the upper 16 bits,
 * the month (0-11) in bits 8-15 and the day of the month in bits 0-7.
 */
public final class Date implements Serializable
{
	private static final long serialVersionUID = 2313244520829315820L;

	/**
	 * One shared UTC calendar. Calendar is not thread-safe, so every use of it is synchronized on
	 * it.
	 */
	private static final Calendar s_calendar = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));

   // major boundaries of valid values
   public  static final Date         MIN_VALUE       = new Date(1900,0,1);

   public  static final Date         MAX_VALUE       = new Date(4636,11,31);

   public  static final int          DATE_VALUE_NOT_SET = 0;

   /**
    * Packed value 0 marks an unset date. fromDateTime returns it for OA time 0.0, and addDays and
    * toDateTime test for it.
    */
   public  static final Date         VALUE_NOT_SET   = new Date(0);

   // ########################################################################

   private int m_rep;

   // ########################################################################

 /**
  * Create a Date object based on the specified arguments.
  */
   public Date(int aYear, int aMonth, int aDayOfMonth)
   {
      // Converting to OA time and back then comparing the fields rejects any input that does not
      // survive unchanged, such as day 31 of month 3.
      this(fromDateTime(toDateTime(aYear, aMonth, aDayOfMonth)));
      if (aYear        != getYear()
          || aMonth      != getMonth()
          || aDayOfMonth != getDayOfMonth())
      {
         throw new IllegalArgumentException(Res.formatKey("NOT_A_VALID_DATE_FMT", new Object[]{new Integer(aYear), new Integer(aMonth), new Integer(aDayOfMonth)}));
      }
   }

 /**
  * Create a new Date object that reflects the current system date.
  * The underlying calendar is normalized to UTC.
  */
   public Date()
   {
      this(fromDateTime(new DateTime().toOATime()));
   }

   // ########################################################################

 /**
  * Create a new Date object that reflects the current system date.
  * The underlying calendar is normalized to UTC.
  */
   public static Date today()
   {
      return new Date();
   }

   // ########################################################################

   private Date(double aOADate)
   {
      this(fromDateTime(aOADate));
   }

   // ########################################################################

   private Date(int aOADate)
   {
      // Stores an already packed year/month/day value unchanged.
      m_rep = aOADate;
   }

   // ########################################################################

 /**
  * Get the day of the month of this Date in the range [1,31].
  */
   public int getDayOfMonth()
   {
      return m_rep & 0xff;
   }

 /**
  * Get the month of this Date in the range [0,11].
  */
   public int getMonth()
   {
      // 4 bits cover months 0-11, and bits 12-15 stay unused.
      return (m_rep >> 8) & 0xf;
   }

 /**
  * Get the year of this Date. Returns the actual year. Don't take
  * the last 2 digits.
  */
   public int getYear()
   {
      return (m_rep >> 16) & 0xffff;
   }

   // ########################################################################


 /**
  * Get a String representation of the Date.
  */
   public String toString()
   {
      return toSQLString();
   }

 /**
  * Create a Date object from aSQLDateString which must be in "yyyy-mm-dd"
  * format (actually, the format is not checked so technically the format is
  * "####-??-??."
  */
   public Date(String aSQLDateString)
   {
      // Assume the string is formatted according to the SQL control string, yyyy-mm-dd.

      int separator = aSQLDateString.indexOf("-");
      String year = aSQLDateString.substring(0, separator);
      aSQLDateString = aSQLDateString.substring(separator+1);
      separator = aSQLDateString.indexOf("-");
      String month = aSQLDateString.substring(0, separator);
      String dayOfMonth = aSQLDateString.substring(separator+1);

      // The text month is 1-12 and is shifted to 0-11. Unlike the int constructor, the round trip
      // is not checked here. A missing '-' or non-digit text makes substring or Integer throw.
      m_rep = fromDateTime(toDateTime(new Integer(year).intValue(),
                                  new Integer(month).intValue()-1,
                                  new Integer(dayOfMonth).intValue()));

   }

 /**
  * Get the SQL string representation of this Date.<br>
  * Format the date as "yyyy-mm-dd".
  */
   public String toSQLString()
   {

      // Build this format based on the SQL control string, yyyy-mm-dd.

      int year        = getYear();
      int month       = getMonth() + 1; // month is 0-11
      int dayOfMonth  = getDayOfMonth();

      char[] constant     = "0000-00-00".toCharArray();

      // Always four digits with leading zeros, e.g. 987 gives "0987"; years above 9999 cannot be
      // represented this way.
      constant[0] = Character.forDigit(year / 1000, 10);
      constant[1] = Character.forDigit(((year / 100) % 10), 10);
      constant[2] = Character.forDigit(((year / 10) % 10), 10);
      constant[3] = Character.forDigit((year % 10), 10);
      // index 4 keeps its '-'

      constant[5] = Character.forDigit((month / 10), 10);
      constant[6] = Character.forDigit((month % 10), 10);
      // index 7 keeps its '-'

      constant[8] = Character.forDigit((dayOfMonth / 10), 10);
      constant[9] = Character.forDigit((dayOfMonth % 10), 10);

      return new String(constant);
   }

 /**
  * Get the localized string representation of this Date..<br>
  * The <code>aStyle</code> specifies the format style. Valid styles are values
  * of the {@link java.text.DateFormat DateFormat enumervation}.
  * <P><I>Example:</I><PRE>
  *      Date current = Date.today();
  *      String localDate = current.toLocalString(DateFormat.FULL);
  *      System.out.println(localDate);</PRE>
  *
  * @see java.text.DateFormat#getDateInstance(int aStyle)
  */
   public String toLocalString(int aStyle)
   {
      synchronized (s_calendar)
      {
         java.util.Date jDate = new DateTime(getYear(),getMonth(),getDayOfMonth()).toJavaDate();


         DateFormat df = DateFormat.getDateInstance(aStyle);
         df.setTimeZone(new SimpleTimeZone(0, "UTC"));
         return df.format(jDate);
      }

   }

 /**
  * Get a debugging String representation of this Date.
  */
   public String getDebugString()
   {

      double oaDate = toDateTime(getYear(), getMonth(), getDayOfMonth());
      return (new StringBuffer()).append("[").append(oaDate).append(", Ox").append(Integer.toHexString(m_rep)).append(", ").append(toSQLString()).append("]").toString();
   }

 /**
  * Compare this Date object with <code>aOther</code> object.
  * <BR>Returns <code>true</code> if <code>aOther</code> is non-<code>null</code>
  * and is encapsulates an equivalent date, <code>false</code> otherwise.
  */
   public boolean equals(Object aOther)
   {
      if (this == aOther) return true;

      if (null == aOther)
         return false;

      if (aOther instanceof Date)
      {
         return   m_rep  ==  ((Date)aOther).m_rep;
      }
      // Not a Date
      return false;
   }

 /**
  * Get the hashCode for this Date.
  */
   public int hashCode()
   {
      return m_rep;
   }

 /**
  * Create a new date which is <code>aDays</code> days from this date.
  */
   public Date addDays(int aDays)
   {
      if (m_rep == 0)
      {
         throw new IllegalArgumentException(Res.getString("CANNOT_ADD_TO_UNINITIALIZED_DATE"));
      }

      double oaDate = toDateTime(getYear(), getMonth(), getDayOfMonth());
      // OA time counts days, so adding aDays moves whole days either way, and the result is
      // decoded through the UTC calendar.
      return new Date(oaDate  + aDays);
   }

 /**
  * Get the difference in days between this and the <code>aOtherDate</code>.
  * <BR>The result will be positive if this date is later than other, or
  * negative if it is earlier. Both dates are truncated to whole days.
  */
   public int diffInDays(Date aOtherDate)
   {
      // Each side is truncated to whole days before subtracting.
      return (int) toDateTime(getYear(), getMonth(), getDayOfMonth())
                  - (int) toDateTime(aOtherDate.getYear(), aOtherDate.getMonth(), aOtherDate.getDayOfMonth());
   }

 /**
  * Returns <code>true</code> if this Date is before (earlier than)
  * <code>d</code>.
  */
   public boolean isBefore(Date d)
   {
      // Plain int order matches calendar order because the year sits in the highest bits, then the
      // month, then the day. MAX_VALUE keeps the sign bit clear, and an unset date sorts before
      // every date.
      return m_rep < d.m_rep;
   }

 /**
  * Returns <code>true</code> if this Date is after (later than)
  * <code>d</code>
  */
   public boolean isAfter(Date d)
   {
      return m_rep > d.m_rep;
   }

 /**
  * Returns <code>true</code> if <code>d</code> is non-<code>null</code>
  * and is equal to this instance, <code>false</code> otherwise.
  */
   public boolean isEqualTo(Date d)
   {
      if (this == d)
         return true;
      if (null == d)
         return false;
      return m_rep == d.m_rep;
   }

 /**
  * Returns -1 if this Date is before <code>o</code>, 1 if it is after
  * <code>o</code>, 0 otherwise.
  */
   public int compareTo(Date o)
   {
      if (isBefore(o))
         return -1;
      else if (isAfter(o))
         return 1;
      else
         return 0;
   }


   // ########################################################################

   /**
    * Create a DateTime set to noon at UTC for this date.
    */
   public DateTime toDateTime()
   {
      if (m_rep == DATE_VALUE_NOT_SET)
         return DateTime.VALUE_NOT_SET;
      return new DateTime(getYear(), getMonth(), getDayOfMonth()).getUTCNoon();
   }

   // ########################################################################

   private static int createDate(int aYear, int aMonth, int aDayOfMonth)
   {
      // Example: MIN_VALUE, year 1900 (0x76C), month 0, day 1, packs to 0x076C0001.
      return (aYear << 16) + (aMonth << 8) + aDayOfMonth;

   }

   private static int fromDateTime(double aOADate)
   {
      // OA time 0.0 means unset, so it is not converted to a calendar date.
      if (aOADate == 0.0)
         return DATE_VALUE_NOT_SET;

      synchronized (s_calendar)
      {
         long  jsecs    = DateTime.fromOATimeToJavaMsec(aOADate);

         s_calendar.setTime(new java.util.Date(jsecs));
         int year       = s_calendar.get(Calendar.YEAR);
         int month      = s_calendar.get(Calendar.MONTH);
         int dayOfMonth = s_calendar.get(Calendar.DAY_OF_MONTH);

         return createDate(year, month, dayOfMonth);
      }
   }

   private static double toDateTime(int aYear, int aMonth, int aDayOfMonth)
   {
      return new DateTime(aYear, aMonth, aDayOfMonth).toOATime();
   }

   public static TimeSpan getElapsedTime(Date aOlder, Date aNewer)
   {
      DateTime dt1 = aOlder.toDateTime();
      DateTime dt2 = aNewer.toDateTime();

      // Both ends are at UTC noon, so the difference is a whole number of days.
      return TimeSpan.fromDays(dt2.toOATime() - dt1.toOATime());
   }


}
