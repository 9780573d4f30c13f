/*
 * Supplies the English texts for the keys declared in ResIDs as a ListResourceBundle, so the
 * standard ResourceBundle machinery can find them under the base name com.cylavan.util.Resources.
 * getContents hands back one static table of key and text pairs. ListResourceBundle reads that
 * table into its own map on the first lookup and then answers getString and getObject from the
 * map. Texts for keys ending in _FMT hold numbered placeholders that callers fill in after the
 * lookup.
 */
package com.cylavan.util;

import java.util.ListResourceBundle;

/**
 * Must stay public with a public no-argument constructor, here the implicit one, because
 * ResourceBundle.getBundle creates it by reflection. A translated variant would be a sibling class
 * whose name is Resources plus an underscore and a locale suffix, extending ListResourceBundle the
 * same way and falling back to this class for keys it lacks.
 */
public class Resources extends ListResourceBundle {
  /**
   * Returns the shared static array itself rather than a new one. ListResourceBundle requires
   * every key and every value in it to be non-null, and if a key appeared twice, the later pair
   * would replace the earlier one in the bundle's map.
   */
  protected Object[][] getContents () {
    return m_impl;
    }

  /**
   * Each inner array is a pair of key and text, listed roughly alphabetically by key; order does
   * not affect lookup, because the bundle hashes the keys. Every constant in ResIDs has one pair
   * here. Placeholder numbers must match the arguments callers pass. NATIVE_LIBRARY_NOT_FOUND_FMT
   * appends ".dll" itself, so a caller passing "x" gets "x.dll" in the message. Words like "day"
   * appear under both the full and the abbreviated keys.
   */
  private static final Object[][] m_impl = {
      { ResIDs.ABBREV_DAY, "day" },
      { ResIDs.ABBREV_DAYS, "days" },
      { ResIDs.ABBREV_HOUR, "hr." },
      { ResIDs.ABBREV_HOURS, "hrs." },
      { ResIDs.ABBREV_MILLISECOND, "msec." },
      { ResIDs.ABBREV_MILLISECONDS, "msecs." },
      { ResIDs.ABBREV_MINUTE, "min." },
      { ResIDs.ABBREV_MINUTES, "mins." },
      { ResIDs.ABBREV_MONTH, "mo." },
      { ResIDs.ABBREV_MONTHS, "mos." },
	    { ResIDs.ABBREV_SECOND, "sec." },
      { ResIDs.ABBREV_SECONDS, "secs." },
      { ResIDs.ABBREV_WEEK, "wk." },
      { ResIDs.ABBREV_WEEKS, "wks." },
      { ResIDs.ABBREV_YEAR, "yr." },
      { ResIDs.ABBREV_YEARS, "yrs." },
      { ResIDs.ASSERTION_ERROR, "Assertion Error" },
      { ResIDs.BUFFER_SIZE_LT_4, "Buffer size must be at least four bytes." },
      { ResIDs.CAN_ONLY_MATCH, "Only the pattern \"*\" is currently supported." },
      { ResIDs.CANNOT_ADD_TO_UNINITIALIZED_DATE, "Cannot add to an uninitialized date." },
      { ResIDs.CANNOT_READ_OPTIONS_FILE_FMT, "An error occurred while reading the options file: \"{0}\"." },
      { ResIDs.CANNOT_WRITE_TO_OPTIONS_FILE_FMT, "An error occurred while writing the options file: \"{0}\"." },
      { ResIDs.COMMAND_DESCRIPTION_FMT, "\"{0}\" command: {1}" },
      { ResIDs.COMMAND_INTERRUPTED_FMT, "A command was interrupted while executing: {0}" },
      { ResIDs.DAY, "day" },
      { ResIDs.DAYS, "days" },
      { ResIDs.ERROR_GETTING_MODIFIED_TIME_FMT, "An error occurred while getting the modified time for file: \"{0}\"." },
      { ResIDs.ERROR_IN_BASE64_DECODE_FMT, "An error occurred while decoding the Base64 string: \"{0}\"." },
      { ResIDs.ERROR_LITERAL_FMT, "An error ({0}) occurred while executing {1}" },
      { ResIDs.ERROR_RETURN_CODE_FMT, "An error (return code {0}) occurred while executing {1}" },
      { ResIDs.FILE_TOO_LARGE_FMT, "File is too large for the CylaVan repository: {0} bytes." },
      { ResIDs.GUID_SIZE_MUST_BE_16_FMT, "Cannot create a GUID whose size is {0} bytes; expected 16 bytes." },
      { ResIDs.HOUR, "hour" },
      { ResIDs.HOURS, "hours" },
      { ResIDs.INTERNAL_ERROR_FMT, "An unexpected internal error occurred in: {0}. Please contact Examplesoft technical support." },
      { ResIDs.INVALID_BASE64_CHARACTER_FMT, "String contains an invalid Base64 character: {0}." },
      { ResIDs.INVALID_BASE64_ENCODING, "String is not properly Base64 encoded." },
      { ResIDs.INVALID_BYTE_ARRAY, "The byte array must contain exactly 16 bytes." },
      { ResIDs.INVALID_DATE_STYLE_FMT, "Date style {0} is not supported." },
      { ResIDs.INVALID_FILE_ATTRIBUTES_SPECIFIED, "The array of FileAttributes specified may not be NULL, empty or contain an unspecified file name" },
      { ResIDs.INVALID_GUID_FMT, "\"{0}\" is not a GUID." },
      { ResIDs.INVALID_ISO8601_FORMAT, "String is not a date in proper ISO8601 format." },
      { ResIDs.INVALID_TIME_STYLE_FMT, "Time style {0} is not supported." },
      { ResIDs.LEVELS_LT_ZERO, "Indent levels must be greater than or equal to zero: {0}." },
      { ResIDs.MD5_HAS_32_CHARS, "The string form of an MD5 must have 32 characters." },
      { ResIDs.MILLISECOND, "millisecond" },
      { ResIDs.MILLISECONDS, "milliseconds" },
      { ResIDs.MILLISECONDS_OUT_OF_OLE_RANGE, "Cannot convert the specified value from milliseconds to an OLE time, because the resulting value would be out of range." },
      { ResIDs.MILLISECONDS_OUT_OF_TICKS_RANGE, "Cannot convert the specified value from milliseconds to ticks, because the resulting value would be out of range." },
      { ResIDs.MINUTE, "minute" },
      { ResIDs.MINUTES, "minutes" },
      { ResIDs.MONTH, "month" },
      { ResIDs.MONTHS, "months" },
      { ResIDs.NATIVE_LIBRARY_NOT_FOUND_FMT, "The native library \"{0}.dll\" was not found. Please verify that the CylaVan SDK is properly installed." },
      { ResIDs.NON_TEXT_CHARACTERS, "The stream contains characters outside of the legal 8859-1 (ASCII) range." },
      { ResIDs.NOT_A_VALID_DATE_FMT, "The specified values do not represent a legal date: {1}/{2}/{0}." },
      { ResIDs.NULL_ARGUMENT_FMT, "The specified {0} parameter was null." },
      { ResIDs.NULL_NAMED_ARGUMENT_FMT, "The {0} parameter \"{1}\" was null." },
      { ResIDs.OLE_DATE_OUT_OF_RANGE, "The specified value is an invalid OLE time, because it is out of range." },
      { ResIDs.OPTION_NOT_DEFINED_IN_FILE_FMT, "Option \"{0}\" is not defined in file: {1}." },
      { ResIDs.OPTION_NOT_SETTABLE_FMT, "Option \"{0}\" is a read-only option, and cannot be set." },
      { ResIDs.POSTCONDITION_VIOLATED, "A postcondition was violated." },
      { ResIDs.PRECONDITION_VIOLATED, "A precondition was violated." },
      { ResIDs.READ_AHEAD_LIMIT_LT_0, "Read-ahead limit must be greater than or equal to zero.." },
      { ResIDs.SECOND, "second" },
      { ResIDs.SECONDS, "seconds" },
      { ResIDs.STREAM_CLOSED, "The input stream is closed." },
      { ResIDs.STREAM_IS_NOT_MARKED, "The input stream is not marked." },
      { ResIDs.STREAM_MARK_IS_INVALID, "The input stream has been marked, but the mark is no longer valid." },
      { ResIDs.TICKS_OUT_OF_OLE_RANGE, "Cannot convert the specified value from ticks to an OLE time, because the resulting value would be out of range." },
      { ResIDs.TICKS_OUT_OF_RANGE, "The specified value is an invalid number of ticks, because it is out of range." },
      { ResIDs.UNABLE_TO_FIND_WRAP_FMT, "Unable to find Win32 COM implementation of the java class: {0}." },
      { ResIDs.UNKNOWN, "details unavailable" },
      { ResIDs.USING_INI_FILE_FMT, "Using ini file: {0}" },
      { ResIDs.USING_OPTION_FILE_FMT, "Using option file: {0}" },
      { ResIDs.WEEK, "week" },
      { ResIDs.WEEKS, "weeks" },
      { ResIDs.YEAR, "year" },
      { ResIDs.YEARS, "years" }
    };
  }
