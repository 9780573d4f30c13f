package com.cylavan.viewcomparemerge;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static accessors for the strings in the Resources bundle. The private constructor keeps the
 * class from being instantiated.
 */
class Res extends ResIDs
{
    private static final java.lang.String m_BUNDLE = "com.cylavan.viewcomparemerge.Resources";

    private Res()
    {
        // Blank.
    }

    /**
    <p>Gets a localized String resource with the specified key.</p>

    @param key the key used to find the resource.
    @return the localized, non-formatted String.
    */
    public static String getString(String key )
    {
        // The cast throws ClassCastException if the resource under this key is not a String.
        return (String)Res.getObject( key );
    }

    /**
     * Loads a String resource and formats the string.
     * @param key the key used to find the resource.
     * @param args the arguments for formatting the string.
     *
     * @return the String.
     */
    public static String formatKey(String key, Object[] args)
    {
        String result = Res.getString( key );
        // Placeholders are MessageFormat patterns. For example, "Label {0} in {1}" with args
        // {"Beta", "Main"} gives "Label Beta in Main".
        result = MessageFormat.format( result, args );

        return result;
    }

    /**
     Get an Object resource.

     @param key the key for the resource.
     @return the object that corresponds to the given key.
    */
    public static Object getObject( String key )
    {
        // A missing bundle or key throws MissingResourceException rather than yielding null.
        ResourceBundle bundle = ResourceBundle.getBundle( Res.m_BUNDLE );
        Object result = null;
        if ( bundle != null )
        {
            result = bundle.getObject(key);
        }

        return result;
    }

}
