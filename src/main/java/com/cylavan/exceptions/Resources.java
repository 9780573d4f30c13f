/*
 * Supplies English message texts as a ListResourceBundle, where each entry is a key paired with
 * its text. Keys ending in _FMT contain numbered placeholders such as {0} and {1}, which are
 * filled in by the code that formats them. The two NO_SUCH_PROPERTY keys match the names
 * NoSuchPropertyException passes when it builds its messages.
 */
package com.cylavan.exceptions;

import java.util.ListResourceBundle;

public class Resources extends ListResourceBundle
{

    public Resources()
    {
    }

    /**
     * Returns the shared static array itself, so it must not be modified. ListResourceBundle
     * requires each key to appear only once.
     */
    protected Object[][] getContents()
    {
        return m_impl;
    }

    /**
     * Each inner array is one key/value pair. The values are the literal text, and the \n in the
     * password message produces a line break.
     */
    private static final Object m_impl[][] = {
        {
            "ITEM_REVISION_NOT_FOUND_EXCEPTION_FMT", "The specified revision of {0} was not found."
        }, {
            "LIST_FMT", "{0}, {1}"
        }, {
            "NO_SUCH_TYPE_NAME_FMT", "The type \"{0}\" is not a valid type on this server({1},{2}:{3})."
        }, {
            "NO_SUCH_TYPE_ID_FMT", "No type with ClassID={0} was found on this server({1},{2}:{3})."
        }, {
            "NO_SUCH_PROPERTY_WITH_NAME_FMT", "The type \"{0}\" has no property named \"{1}\"."
        }, {
            "NO_SUCH_PROPERTY_WITH_ID_FMT", "The type \"{0}\" has no property with ID={1}."
        }, {
            "BLANK_FOREIGN_PW_REQUIRED_FMT", "To perform this operation, your foreign password for the project located at \"{0}\" must be blank, or must be the same as your CylaVan password."
        }, {
            "SERVER_MSG_INVALID_USER_NAME", "Logon failed. Please verify the spelling of the user name and try again."
        }, {
            "SERVER_MSG_INVALID_PASSWORD", "Logon failed. Please verify the spelling of the password and try again.\nNote that the password is case sensitive."
        }, {
            "TYPE_NOT_FOUND_DETAILS_FMT", "{0} The following types are supported: {1}. Missing types are sometimes caused by an expired license."
        }
    };

}
