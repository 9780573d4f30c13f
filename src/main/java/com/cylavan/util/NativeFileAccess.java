package com.cylavan.util;

import java.io.IOException;

/**
 * FileAccess through the native library CylaVan.FileAccess. Constructing it loads the library
 * and throws a runtime exception when it is missing; Platform then falls back to java.io.File
 * off Windows.
 */
final class NativeFileAccess extends FileAccess
{
    /** Name of the library to load. */
    private static final String LIBRARY = "CylaVan.FileAccess"; //$NON-NLS-1$

    private static boolean m_bNativeLoaded = false;

    NativeFileAccess()
    {
        init();
    }

    /**
     * On failure the flag stays false, so the next construction tries to load the library again.
     */
    private static synchronized void init()
    {
        if (!m_bNativeLoaded)
        {
            try
            {
                System.loadLibrary(LIBRARY);
                m_bNativeLoaded = true;
            }
            catch (UnsatisfiedLinkError e)
            {
                throw new Assert.CommandExceptionEx().nwSDKRE(
                        "NATIVE_LIBRARY_NOT_FOUND_FMT", //$NON-NLS-1$
                        Res.formatKey("NATIVE_LIBRARY_NOT_FOUND_FMT", new Object[] { LIBRARY }), //$NON-NLS-1$
                        e);
            }
        }
    }

    public native long getLastModified(String fileName) throws IOException;

    public native void setLastModified(String fileName, long newTime) throws IOException;

    public native void setCanWrite(String fileName, boolean canWrite) throws IOException;

    public native boolean getIsExecutable(String fileName) throws IOException;

    public native void setIsExecutable(String fileName, boolean isExecutable) throws IOException;

    public native long getFileLength(String fileName) throws IOException;

    public native boolean isRemoteDrive(String fileName);

    public native void loadFileAttributes(Attributes[] fileAttributes);
}
