package com.cylavan.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * Writes and reads dates in ISO 8601 form, such as "2008-03-14T09:26:53.589Z".
 */
public final class ISO8601
{
    private static final DateTimeFormatter FORMAT =
        DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC); //$NON-NLS-1$

    /**
     * A date, optionally followed by 'T', a time with optional seconds and fraction, and an
     * optional offset ("Z" or "+hh:mm").
     */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart()
        .appendLiteral('T')
        .append(DateTimeFormatter.ISO_LOCAL_TIME)
        .optionalStart()
        .appendOffsetId()
        .toFormatter();

    private ISO8601() { super(); }

    /**
     * Formats Java milliseconds as GMT with millisecond precision: "yyyy-MM-ddTHH:mm:ss.sssZ".
     */
    public static String toGMTString(long javaMsec)
    {
        return FORMAT.format(Instant.ofEpochMilli(javaMsec));
    }

    /**
     * Parses an ISO 8601 date or date and time into Java milliseconds. A missing time means
     * midnight and a missing offset means GMT.
     * @throws IllegalArgumentException if the text is not in that form.
     */
    public static long parse(String text)
    {
        if (text != null)
        {
            try
            {
                TemporalAccessor t = PARSER.parse(text.trim());
                LocalTime time = t.query(TemporalQueries.localTime());
                ZoneOffset offset = t.query(TemporalQueries.offset());
                return LocalDate.from(t)
                    .atTime(time != null ? time : LocalTime.MIDNIGHT)
                    .toInstant(offset != null ? offset : ZoneOffset.UTC)
                    .toEpochMilli();
            }
            catch (DateTimeException e)
            {
                // Not in the form above; reported below.
            }
        }
        throw new IllegalArgumentException(Res.getString("INVALID_ISO8601_FORMAT")); //$NON-NLS-1$
    }
}
