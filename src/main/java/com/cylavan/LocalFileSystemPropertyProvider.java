/*
 * Defines a cache of local-filesystem facts about a File: status, length, last-modified time,
 * existence, name, path and the executable flag. Each fact has a getter and a setter. It also
 * declares a clear method and a clone for another File.
 */
package com.cylavan;

import com.cylavan.util.DateTime;

import java.io.IOException;

/**
 * This interface can be implemented by classes that are capable of providing
 * local-filesystem status data from a cache.
 */

public interface LocalFileSystemPropertyProvider
{
    public File.Status getStatus();

    public boolean getStatusKnown();

    public long getLength();

    public DateTime getLastModified() throws IOException;

    public boolean getExists();

    public String getName() throws IOException;

    public String getPath() throws IOException;

    public boolean getExecutable() throws IOException;

    public File getFile();

    public void setStatus(File.Status status);

    public void setLength(long size);

    public void setLastModified(DateTime time);

    public void setExists(boolean bExists);

    public void setName(String name);

    public void setPath(String path);

    public void setExecutable(boolean bExecutable);

    public void clear();

    /**
     * The new provider is made for the File passed in, not the one this provider serves.
     */
    public LocalFileSystemPropertyProvider clone(File file);
}
