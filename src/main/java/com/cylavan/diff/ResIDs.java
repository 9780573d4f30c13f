/*
 * Names the lookup keys for UI strings; each constant's value equals its own name, and Resources
 * supplies one text per key, so a key added here also needs a row there.
 */
package com.cylavan.diff;

/** 
 * Key IDs associated with UI resource strings.
 */
class ResIDs {
    public static final String END_OF_FILE = "END_OF_FILE";
    public static final String FIRST_DIFF = "FIRST_DIFF";
    public static final String LAST_DIFF = "LAST_DIFF";
    public static final String NEXT_DIFF = "NEXT_DIFF";
    public static final String PARAM_TYPE_REQUIRED_FMT = "PARAM_TYPE_REQUIRED_FMT";
    public static final String PREV_DIFF = "PREV_DIFF";
    public static final String SOURCE_FILE = "SOURCE_FILE";
    public static final String TARGET_FILE = "TARGET_FILE";
    public static final String TOO_MANY_DIFFS = "TOO_MANY_DIFFS";
    public static final String TOP_OF_FILE = "TOP_OF_FILE";
}
