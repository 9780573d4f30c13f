/*
 * Supplies the default texts as key/value rows; ListResourceBundle calls getContents to build its
 * lookup table, pairing each ResIDs key with the string shown for it.
 */
package com.cylavan.diff;

import java.util.ListResourceBundle;

/**
 * Default bundle loaded by Res under the name com.cylavan.diff.Resources.
 */
public class Resources extends ListResourceBundle {
    protected Object[][] getContents() {
        return m_impl;
    }

    /**
     * The FMT entry is a MessageFormat pattern whose {0} is filled from the first argument passed
     * to Res.formatKey.
     */
    private static final Object[][] m_impl = {
        {ResIDs.END_OF_FILE, "End of File"},
        {ResIDs.FIRST_DIFF, "First Difference"},
        {ResIDs.LAST_DIFF, "Last Difference"},
        {ResIDs.NEXT_DIFF, "Next Difference"},
        {ResIDs.PARAM_TYPE_REQUIRED_FMT, "Parameter must have type \"{0}\"."},
        {ResIDs.PREV_DIFF, "Previous Difference"},
        {ResIDs.SOURCE_FILE, "Source File"},
        {ResIDs.TARGET_FILE, "Target File"},
        {ResIDs.TOO_MANY_DIFFS, "Too many differences were found."},
        {ResIDs.TOP_OF_FILE, "Top of File"}
    };
}
