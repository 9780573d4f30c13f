/*
 * Defines the string keys under which the Resources bundle stores its user-visible messages and
 * unit words. Each constant's value is the same text as its name, and each one appears as the key
 * of exactly one pair in the Resources table. Code in this package fetches a message by passing
 * one of these constants to a bundle lookup. Keys ending in _FMT name texts with numbered
 * placeholders such as {0} and {1}, which the caller must fill with arguments in that order.
 */
package com.cylavan.util;

/**
 * Package-private, so only classes in com.cylavan.util can reference these keys. A constant added
 * here without a matching pair in Resources is a key that a ResourceBundle lookup cannot resolve
 * and reports as missing.
 */
class ResIDs
{
	/**
	 * Stream keys; their texts cover a closed stream, a reset without a mark, a negative
	 * read-ahead limit and a mark that is no longer valid.
	 */
	public static final String STREAM_IS_NOT_MARKED = "STREAM_IS_NOT_MARKED";
	public static final String STREAM_CLOSED = "STREAM_CLOSED";
	public static final String READ_AHEAD_LIMIT_LT_0 = "READ_AHEAD_LIMIT_LT_0";
	public static final String STREAM_MARK_IS_INVALID = "STREAM_MARK_IS_INVALID";
	
	/**
	 * Its text reports characters outside the 8859-1 range, that is, above 0xFF.
	 */
	public static final String NON_TEXT_CHARACTERS = "NON_TEXT_CHARACTERS";

	public static final String BUFFER_SIZE_LT_4 = "BUFFER_SIZE_LT_4";

	public static final String CAN_ONLY_MATCH = "CAN_ONLY_MATCH";

	/**
	 * NOT_A_VALID_DATE_FMT's text places argument 1, then 2, then 0, so arguments (a, b, c) print
	 * as "b/c/a".
	 */
	public static final String CANNOT_ADD_TO_UNINITIALIZED_DATE = "CANNOT_ADD_TO_UNINITIALIZED_DATE";
	public static final String NOT_A_VALID_DATE_FMT = "NOT_A_VALID_DATE_FMT";
	public static final String OLE_DATE_OUT_OF_RANGE = "OLE_DATE_OUT_OF_RANGE";
	public static final String INVALID_BYTE_ARRAY = "INVALID_BYTE_ARRAY";

	/**
	 * Each of these takes one argument in {0}, except OPTION_NOT_DEFINED_IN_FILE_FMT and
	 * COMMAND_DESCRIPTION_FMT, which also take {1}.
	 */
	public static final String NATIVE_LIBRARY_NOT_FOUND_FMT = "NATIVE_LIBRARY_NOT_FOUND_FMT";
	public static final String UNABLE_TO_FIND_WRAP_FMT = "UNABLE_TO_FIND_WRAP_FMT";
	public static final String USING_OPTION_FILE_FMT = "USING_OPTION_FILE_FMT";
	public static final String USING_INI_FILE_FMT = "USING_INI_FILE_FMT";
	public static final String CANNOT_WRITE_TO_OPTIONS_FILE_FMT = "CANNOT_WRITE_TO_OPTIONS_FILE_FMT";
	public static final String CANNOT_READ_OPTIONS_FILE_FMT = "CANNOT_READ_OPTIONS_FILE_FMT";
	public static final String OPTION_NOT_SETTABLE_FMT = "OPTION_NOT_SETTABLE_FMT";
	public static final String OPTION_NOT_DEFINED_IN_FILE_FMT = "OPTION_NOT_DEFINED_IN_FILE_FMT";
	public static final String COMMAND_DESCRIPTION_FMT = "COMMAND_DESCRIPTION_FMT";
	public static final String COMMAND_INTERRUPTED_FMT = "COMMAND_INTERRUPTED_FMT";
	
	/**
	 * LEVELS_LT_ZERO lacks the _FMT suffix, yet its text still has a {0} placeholder for the
	 * rejected value. NULL_NAMED_ARGUMENT_FMT puts a word before "parameter" in {0} and the
	 * parameter's name in {1}, while NULL_ARGUMENT_FMT uses only {0}.
	 */
	public static final String LEVELS_LT_ZERO = "LEVELS_LT_ZERO";
	public static final String NULL_NAMED_ARGUMENT_FMT = "NULL_NAMED_ARGUMENT_FMT";
	public static final String NULL_ARGUMENT_FMT = "NULL_ARGUMENT_FMT";
	public static final String PRECONDITION_VIOLATED = "PRECONDITION_VIOLATED";
	public static final String POSTCONDITION_VIOLATED = "POSTCONDITION_VIOLATED";
	public static final String ASSERTION_ERROR = "ASSERTION_ERROR";

	/**
	 * Full unit words in singular and plural pairs; choosing between the two forms of a pair is
	 * left to the caller.
	 */
	public static final String WEEK="WEEK";
	public static final String WEEKS="WEEKS";
	public static final String YEAR="YEAR";
	public static final String YEARS="YEARS";
	
	public static final String DAY="DAY";
	public static final String DAYS="DAYS";
	public static final String HOUR="HOUR";
	public static final String HOURS="HOURS";
	public static final String MINUTE="MINUTE";
	public static final String MINUTES="MINUTES";
	public static final String MONTH="MONTH";
	public static final String MONTHS="MONTHS";
	public static final String SECOND="SECOND";
	public static final String SECONDS="SECONDS";
	public static final String MILLISECOND="MILLISECOND";
	public static final String MILLISECONDS="MILLISECONDS";
	
	/**
	 * Abbreviated counterparts of the unit words; ABBREV_DAY and ABBREV_DAYS map to the same texts
	 * as DAY and DAYS.
	 */
	public static final String ABBREV_DAY="ABBREV_DAY";
	public static final String ABBREV_DAYS="ABBREV_DAYS";
	public static final String ABBREV_HOUR="ABBREV_HOUR";
	public static final String ABBREV_HOURS="ABBREV_HOURS";
	public static final String ABBREV_MINUTE="ABBREV_MINUTE";
	public static final String ABBREV_MINUTES="ABBREV_MINUTES";
	public static final String ABBREV_MONTH="ABBREV_MONTH";
	public static final String ABBREV_MONTHS="ABBREV_MONTHS";
	public static final String ABBREV_SECOND="ABBREV_SECOND";
	public static final String ABBREV_SECONDS="ABBREV_SECONDS";
	public static final String ABBREV_MILLISECOND="ABBREV_MILLISECOND";
	public static final String ABBREV_MILLISECONDS="ABBREV_MILLISECONDS";
	public static final String ABBREV_WEEK="ABBREV_WEEK";
	public static final String ABBREV_WEEKS="ABBREV_WEEKS";
	public static final String ABBREV_YEAR="ABBREV_YEAR";
	public static final String ABBREV_YEARS="ABBREV_YEARS";

	/**
	 * FILE_TOO_LARGE_FMT expects a byte count in {0}; the other two take a file name or the
	 * undecodable string.
	 */
	public static final String FILE_TOO_LARGE_FMT = "FILE_TOO_LARGE_FMT";
	public static final String ERROR_IN_BASE64_DECODE_FMT = "ERROR_IN_BASE64_DECODE_FMT";
	public static final String ERROR_GETTING_MODIFIED_TIME_FMT = "ERROR_GETTING_MODIFIED_TIME_FMT";

	public static final String INVALID_ISO8601_FORMAT = "INVALID_ISO8601_FORMAT";
	public static final String INVALID_TIME_STYLE_FMT = "INVALID_TIME_STYLE_FMT";
	public static final String INVALID_DATE_STYLE_FMT = "INVALID_DATE_STYLE_FMT";
	
	/**
	 * ERROR_RETURN_CODE_FMT takes a return code in {0} and ERROR_LITERAL_FMT takes error text
	 * there; both take what was being executed in {1}.
	 */
	public static final String ERROR_RETURN_CODE_FMT = "ERROR_RETURN_CODE_FMT";
	public static final String ERROR_LITERAL_FMT = "ERROR_LITERAL_FMT";

	/**
	 * Maps to the filler text "details unavailable".
	 */
	public static final String UNKNOWN = "UNKNOWN";
	public static final String TICKS_OUT_OF_RANGE = "TICKS_OUT_OF_RANGE";
	public static final String MILLISECONDS_OUT_OF_TICKS_RANGE = "MILLISECONDS_OUT_OF_TICKS_RANGE";

	public static final String TICKS_OUT_OF_OLE_RANGE = "TICKS_OUT_OF_OLE_RANGE";
	public static final String MILLISECONDS_OUT_OF_OLE_RANGE = "MILLISECONDS_OUT_OF_OLE_RANGE";
	public static final String INVALID_FILE_ATTRIBUTES_SPECIFIED = "INVALID_FILE_ATTRIBUTES_SPECIFIED";
	/**
	 * Takes the rejected byte count in {0}; INVALID_BYTE_ARRAY states the same 16-byte rule
	 * without an argument.
	 */
	public static final String GUID_SIZE_MUST_BE_16_FMT = "GUID_SIZE_MUST_BE_16_FMT";
	public static final String INVALID_GUID_FMT = "INVALID_GUID_FMT";
	public static final String MD5_HAS_32_CHARS = "MD5_HAS_32_CHARS";

	public static final String INVALID_BASE64_CHARACTER_FMT = "INVALID_BASE64_CHARACTER_FMT";
	public static final String INVALID_BASE64_ENCODING = "INVALID_BASE64_ENCODING";
	/**
	 * Takes the name of the failing location in {0}.
	 */
	public static final String INTERNAL_ERROR_FMT = "INTERNAL_ERROR_FMT";
}
