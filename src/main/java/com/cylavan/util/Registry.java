/*
 * Reads string values under one of three fixed root keys through a native library that is loaded
 * once when the class initializes. Each constant carries an integer id, and getStringKey passes
 * that id with the subkey and value name to the native lookup.
 */
package com.cylavan.util;

final public class Registry
{
    private final int m_id;

    static
    {
        try
        {
            System.loadLibrary("CylaVan.Environment");
        }
        catch(UnsatisfiedLinkError e)
        {
            // A missing library makes class initialization fail with an SDK exception that wraps
            // the link error, so none of the constants can be used.
            throw new Assert.CommandExceptionEx().nwSDKRE("NATIVE_LIBRARY_NOT_FOUND_FMT",
                Res.formatKey("NATIVE_LIBRARY_NOT_FOUND_FMT", new Object[] { "CylaVan.Environment" }), //$NON-NLS-1$ //$NON-NLS-2$
                e);
        }
    }

    private Registry(int id)
    {
        m_id = id;
    }

    public final static Registry HKEY_CLASSES_ROOT  = new Registry(1);
    public final static Registry HKEY_CURRENT_USER  = new Registry(2);
    public final static Registry HKEY_LOCAL_MACHINE = new Registry(3);

    public String getStringKey( String subKey, String valueName )
    {
        return getStringKeyValue( m_id, subKey, valueName );
    }

    private native static String getStringKeyValue( int id, String subKey, String value );
}
