package com.cylavan.util;

import java.io.File;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PlatformEdge is the definition that defines the interface between Platform
 * and the operating system for those things that Java has shortcomings.
 * <p>
 */
class PlatformEdge
{
    private PlatformEdge() { super(); }
    
    /**
     * Determine if current platform is DotNET.
     */
    public static boolean isDotNET()
    {
        // This implementation always reports false.
        return false;
    }

    /**
     * Returns the default temp path.
     *
     * @return The default temporary directory for this JVM.
     */
    public static String getTempPath()
    {
        // This can be null if the property is unset. Platform.getTempDirectoryPath then falls back
        // to other locations.
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Returns whether or not this file is an executable.
     *
     * @param filename  the name of the file to test
     * @return          a boolean which indicates the file's status
     */
    public static boolean isFileExecutable( String filename )
    {
        return new File( filename ).canExecute();
    }

    /**
     * Sets whether the named file is executable or not.
     *
     * @param filename   the file's path-name
     * @param executable whether to enable/disable executablity
     */
    public static void setFileExecutable( String filename, boolean executable )
    {
        // The boolean result is ignored, so a refused change goes unnoticed. Only the owner's
        // permission is changed.
        new File( filename ).setExecutable( executable );
    }

    /**
     * Sets whether the named file is writable or not.
     *
     * @param filename  the file's path-name
     * @param writable  whether to enable/disable writability
     */
    public static void setFileWritable( String filename, boolean writable )
    {
        // The boolean result is ignored, so a refused change goes unnoticed. Only the owner's
        // write permission is changed.
        new File( filename ).setWritable( writable );
    }

    /**
     * Executes a regular expression against a string.
     *
     * @param text   the string to execute expression against
     * @param regex  the regular expression
     * @return       the result of the regular expression
     *               (first regex captured in non-zero index)
     */
    public static String[] parse( String text, String regex )
    {
        // Only the first match is used. For example, parse("ab12", "([a-z]+)(\\d+)") gives
        // {"ab12", "ab", "12"}. A group that did not take part yields null, and no match yields an
        // empty array.
        final Pattern  pattern = Pattern.compile( regex );
        final Matcher  matcher = pattern.matcher( text );

        if( matcher.find() == false )
        {
            return new String[] {};
        }
        else
        {
            final Vector<String>  v = new Vector<String>();

            for( int i = 0; i < matcher.groupCount() + 1; i++ )
                v.add( matcher.group( i ) );

            return v.toArray( new String[ 0 ] );
        }
    }
}
