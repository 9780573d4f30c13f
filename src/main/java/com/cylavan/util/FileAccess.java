package com.cylavan.util;

import java.io.File;
import java.io.IOException;

/**
 * Generic abstract methods class for accessing file properties.
 */

public abstract class FileAccess {

    /**
     * Numeric fields start at -1 and fileName at null, so a field left unfilled can be told apart
     * from a real value such as a size of zero.
     */
    public static final class Attributes {

        /** Creation time on target system. */
        public long creationTime = -1;

        /** Last modified time on target system. */
        public long lastModifiedTime = -1;

        /** Last access time. */
        public long lastAccessTime = -1;

        /** File size in bytes. */
        public long size = -1;

        /** True if the source system object is directory. */
        public boolean isDirectory = false;

        /** File name. */
        public String fileName;
    }

    // CHECKSTYLE:START
    /**
     * Gets file's last modified time.
     *
     * @param fileName
     *        Java friendly file name.
     */
    public abstract long getLastModified(String fileName) throws IOException;
    // CHECKSTYLE:END

    /**
     * Sets file's last modified time to files system
     *
     * @param fileName
     *        Java friendly file name.
     * @param newTime
     *        New last modified time for file.
     */
    public abstract void setLastModified(String fileName, long newTime) throws IOException;


    /**
     * Checks whether the file or directory can be written.
     *
     * @param fileName
     *        Java friendly file name.
     */
    public boolean getCanWrite(String fileName) throws IOException {
        // Default answer from java.io.File: false when the file does not exist or cannot be
        // written. Subclasses may override it.
        return new File(fileName).canWrite();
    }


    /**
     * Sets file's write protection state in the OS file system. canWrite parameter defines whether the file should be
     * write-protected.
     *
     * @param fileName
     *        Java friendly file name.
     * @param canWrite
     *        True if the file can be writable or false if it should be write-protected.
     */
    public abstract void setCanWrite(String fileName, boolean canWrite) throws IOException;

    /**
     * Checks whether the file contains execute protection attributes.
     *
     * @param fileName
     *        Java friendly file name.
     * @return true if the file is marked as executable; false otherwise
     */
    public abstract boolean getIsExecutable(String fileName) throws IOException;

    /**
     * Changes file's execute protection state.
     *
     * @param fileName
     *        Java friendly file name.
     * @param isExecutable
     *        Changes file execute protection state.
     */
    public abstract void setIsExecutable(String fileName, boolean isExecutable) throws IOException;

    /**
     * Gets file's physical length in bytes.
     *
     * @param fileName
     *        Java friendly file name.
     */
    public abstract long getFileLength(String fileName) throws IOException;

    /**
     * Unlike the other queries, this one declares no IOException, so callers get a plain boolean.
     */
    public abstract boolean isRemoteDrive(String fileName);


    /**
     * Loads file system entry details into the given attribute entries.
     *
     * @param fileAttributes
     *        Array of file system attributes to populate.
     */
    public abstract void loadFileAttributes(Attributes[] fileAttributes);

}
