package com.cylavan;

import java.io.IOException;

/**
 * A thin delegate where every method forwards to the wrapped java.io.File, so File's rules hold
 * here. For example, length() is 0 for a missing file and getParent() is null when the path has no
 * parent.
 */
class FileWrapper
{
    /**
     * The underlying <code>java.io.File</code> to which the work will be done
     * by this class.
     */
    private java.io.File m_file;

    /**
     * FileWrapper.<init>, Initializes this instance.  Wraps the given filename
     * or pathname.
     *
     * @param pathname The full specification of the file.
     */
    public FileWrapper(String pathname)
    {
        // The path is kept as given. Relative paths resolve against the process working directory
        // only when an absolute or canonical path is asked for.
        m_file = new java.io.File(pathname);
    }

    /**
     * FileWrapper.length, Returns the size of the file, in bytes.
     */
    public long length()
    {
        return m_file.length();
    }

    /**
     * FileWrapper.exists
     */
    public boolean exists()
    {
        return m_file.exists();
    }

    /**
     * FileWrapper.getCanonicalPath, Returns the canonical path string.
     */
    public String getCanonicalPath()
        throws IOException
    {
        // Unlike the other getters, this may touch the file system to resolve links and "..", and
        // it can throw.
        return m_file.getCanonicalPath();
    }

    /**
     * FileWrapper.getAbsolutePath
     */
    public String getAbsolutePath()
    {
        return m_file.getAbsolutePath();
    }

    /**
     * FileWrapper.getPath
     */
    public String getPath()
    {
        return m_file.getPath();
    }

    /**
     * FileWrapper.getName
     */
    public String getName()
    {
        return m_file.getName();
    }

    /**
     * FileWrapper.getParent
     */
    public String getParent()
    {
        return m_file.getParent();
    }
}
