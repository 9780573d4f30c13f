/*
 * Looks up UI strings in the com.cylavan.diff.Resources bundle by key and formats keyed patterns
 * with MessageFormat; extending ResIDs lets callers reach the key constants through Res.
 */
package com.cylavan.diff;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Access to UI resource strings.
 */
class Res extends ResIDs {
    private static final String m_BUNDLE = "com.cylavan.diff.Resources";

    private Res() {
        ;
    }

    public static String getString(String key) {
        return ((String) getObject(key));
    }

    /**
     * For PARAM_TYPE_REQUIRED_FMT with args {"int"} this returns: Parameter must have type "int".
     */
    public static String formatKey(String formatKey, Object[] args) {
        String format = getString(formatKey);
        return MessageFormat.format(format, args);
    }

    public static Object getObject(String key) {
        Object ob = null;
        ResourceBundle bundle = ResourceBundle.getBundle(m_BUNDLE);
        if (bundle != null) {
            ob = bundle.getObject(key);
        }
        return ob;
    }
}
