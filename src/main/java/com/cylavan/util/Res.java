/*
 * Looks up localized strings in a resource bundle and fills their placeholders with MessageFormat,
 * taking arguments in order, so {0} becomes args[0].
 */
package com.cylavan.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * @exclude
 */
class Res extends ResIDs
{
    private static final String m_BUNDLE = "com.cylavan.util.Resources"; //$NON-NLS-1$

    private Res() { super(); }

    public static String getString(String key)
    {
        return (String)getObject(key);
    }

    public static String formatKey(String key, Object args[])
    {
        return MessageFormat.format(getString(key), args);
    }

    public static Object getObject(String key)
    {
        // The bundle is fetched by name on every lookup rather than being held in a field.
        ResourceBundle rb = ResourceBundle.getBundle(m_BUNDLE);

        Object obj = null;

        if(rb != null)
            obj = rb.getObject(key);

        return obj;
    }
}
