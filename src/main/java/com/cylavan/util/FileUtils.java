package com.cylavan.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File and path helpers: character set detection, path canonicalization, file
 * comparison and glob pattern matching. Adds the ability to check for binary files.
 * 
 */
public final class FileUtils 
{
    // This is a utility class; it is not meant to be instantiated.
    private FileUtils() {
        // Constructor is private, so that is cannot be used
    }

    // Private constants to represent character set encodings
    private static int ENCODING_TYPE_BINARY    = 0;
    private static int ENCODING_TYPE_ASCII     = 1;
    private static int ENCODING_TYPE_UTF_8     = 2;
    private static int ENCODING_TYPE_UTF_16LE  = 3;
    private static int ENCODING_TYPE_UTF_16BE  = 4;
    private static int ENCODING_TYPE_UTF_32LE  = 5;
    private static int ENCODING_TYPE_UTF_32BE  = 6;
    private static int ENCODING_TYPE_LAST      = ENCODING_TYPE_UTF_32BE;
    private static int ENCODING_TYPE_UTF_FIRST = ENCODING_TYPE_UTF_8;
    
    /**
     * Given a line separator, return the form of it to use for the specified encoding.
     *
     * @param     lineSep the line separator to convert
     * @param     encoding the encoding used for the stream that the line separator will
     *            be written to.
     * @return    the converted line separator
     */
    public static String convertUnicodeEol(String lineSep, Encoding encoding) {
        String convertedLineSep = lineSep;
        if (lineSep.equals("\r\n")) {
            if (encoding.equals(Encoding.UTF_16LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_16BE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32BE)) {
                convertedLineSep = "";
            }
        } else if (lineSep.equals("\r")) {
            if (encoding.equals(Encoding.UTF_16LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_16BE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32BE)) {
                convertedLineSep = "";
            }
        } else if (lineSep.equals("\n")) {
            if (encoding.equals(Encoding.UTF_16LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_16BE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32LE)) {
                convertedLineSep = "";
            } else if (encoding.equals(Encoding.UTF_32BE)) {
                convertedLineSep = "";
            }
        }
        return convertedLineSep;
    }    

    /**
     * UTF byte order marks; entry i stands for encoding type i + ENCODING_TYPE_UTF_FIRST
     */
    private static final short[][] UTF_BYTES = {};

    /**
     * Get the character encoding type for the specified byte array
     * 
     * @param bytes byte array
     * @param count the number of bytes available in the byte array
     * @return the character encoding type
     */
    private static int getTextEncodingType(byte[] bytes, int count) {
        int encodingType = ENCODING_TYPE_ASCII;
        if (count > 0) {
            int length = Math.min(count, 4);
            short[] buffer = new short[length];
            for (int i = 0; i < length; i++) {
                short value = (short) (((int) bytes[i]) & 0xff);
                buffer[i] = value;
            }
            int end = UTF_BYTES.length;
            for (int i = end - 1; i >= 0; i--) {
                int bufferLength = UTF_BYTES[i].length;
                if (bufferLength <= length) {
                    boolean found = true;
                    for(int j = bufferLength - 1; j >= 0; j--) {
                        if (UTF_BYTES[i][j] != buffer[j]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        // Bytes match.
                        // Return encoding type
                        return i + ENCODING_TYPE_UTF_FIRST;
                    }
                }
            }
        }
        return encodingType;
    }

    /**
     * Get the character encoding type for the specified file
     * 
     * @param file the file for which to get the character encoding type
     * 
     * @throws IOException if an I/O error occurs while reading from the specified file.
     * 
     * @return the character encoding type
     */
    private static int getEncodingType(File file) throws IOException  {
        int numBytes = 1024 * 64;
        FileInputStream inputStream = new FileInputStream(file);
        BufferedInputStream buffInputStream = null;
        try {
            buffInputStream = new BufferedInputStream(inputStream, numBytes);
            byte[] bytes = new byte[numBytes];
            int count = buffInputStream.read(bytes, 0, numBytes);
            int encodingType = getTextEncodingType(bytes, count);
            while (encodingType == ENCODING_TYPE_ASCII && count > 0) {
                for (int i = 0; i < count; i++) {
                    if ((bytes[i] & 0xFF) == 0) {
                        encodingType = ENCODING_TYPE_BINARY;
                        break;
                    }
                }
                count = buffInputStream.read(bytes, 0, numBytes);
            }
            return encodingType;
        } finally {
            if (buffInputStream != null) {
                buffInputStream.close();
            }
            if (inputStream != null){
                inputStream.close();
            }
        }
    }
    
    /**
     * Convert the character encoding type into an Encoding instance
     * 
     * @param charEncType the character encoding type
     * 
     * @return an Encoding instance
     */
    private static Encoding getEncodingFromType(int charEncType) {
        Encoding encoding;
        if (charEncType == ENCODING_TYPE_BINARY) {
            encoding = null;
        } else if (charEncType == ENCODING_TYPE_UTF_8) {
            encoding = Encoding.UTF_8;
        } else if (charEncType == ENCODING_TYPE_UTF_16LE) {
            encoding = Encoding.UTF_16LE;
        } else if (charEncType == ENCODING_TYPE_UTF_16BE) {
            encoding = Encoding.UTF_16BE;
        } else if (charEncType == ENCODING_TYPE_UTF_32LE) {
            encoding = Encoding.UTF_32LE;
        } else if (charEncType == ENCODING_TYPE_UTF_32BE) {
            encoding = Encoding.UTF_32BE;
        } else {
            encoding = Encoding.US_ASCII;
        }
        return encoding;
    }

    /**
     * Get the type of a file's character data by testing the contents of the file
     * @param file the file to test
     * 
     * @throws IOException if an I/O error occurs while reading from the specified file.
     * 
     * @return <code>CharacterSet</code> value type of the supplied file's data
     */
    public static com.cylavan.File.CharacterSet getCharacterSet(File file) throws IOException {
        int charEncType = getEncodingType(file);
        com.cylavan.File.CharacterSet charSet = null;
        if (isUnicode(charEncType)) {
            charSet = com.cylavan.File.CharacterSet.UNICODE;
        } else if (charEncType == ENCODING_TYPE_ASCII) {
            charSet = com.cylavan.File.CharacterSet.ASCII;
        } else {
            charSet = com.cylavan.File.CharacterSet.BINARY;
        }
        return charSet;
    }

    /**
     * Get the character <code>Encoding</code> for the given byte array
     * @param bytes a byte array
     * @param count the number of bytes available in the byte array
     * 
     * @return  Encoding for the given byte array
     */
    public static Encoding getEncoding(byte[] bytes, int count) {
        int charEncType = getTextEncodingType(bytes, count);
        return getEncodingFromType(charEncType);
    }
    
    /**
     * Get the character <code>Encoding</code> for the given file
     * @param file the file to test
     * 
     * @throws IOException if an I/O error occurs while reading from the specified file.
     * 
     * @return  the Encoding detected for the file
     */
    public static Encoding getEncoding(File file) throws IOException {
        int numBytes = 4;
        FileInputStream inputStream = new FileInputStream(file);
        BufferedInputStream buffInputStream = null;
        try {
            buffInputStream = new BufferedInputStream(inputStream, numBytes);
            byte[] bytes = new byte[numBytes];
            int count = buffInputStream.read(bytes, 0, numBytes);
            // Get Character Encoding Type
            int encodingType = getTextEncodingType(bytes, count);
            buffInputStream.close();
            inputStream.close();
            // Return Encoding
            Encoding encoding = null;
            if (encodingType == ENCODING_TYPE_ASCII) {
                encoding = Encoding.US_ASCII;
            } else {
                encoding = getEncodingFromType(encodingType);
            }
            return encoding;
        } finally {
            if (buffInputStream != null) {
                buffInputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
    
    /**
     * Determines if the specified byte array contains unicode data
     * 
     * @return true if the byte array contains unicode data
     */
    public static boolean isUnicode(byte[] bytes, int count) {
        int charEncType = getTextEncodingType(bytes, count);
        return isUnicode(charEncType);
    }
    
    /**
     * Return if file is a binary file or not.
     * @return true if file is a binary file. Otherwise returns false
     */
    public static boolean isBinary(File file) throws IOException {
        return isBinary(getEncodingType(file));
    }
    
    /**
     * Determines if the specified file contains unicode data
     *
     * @return true if the file contains unicode data
     */
    public static boolean isUnicode(File file) throws IOException {
        return isUnicode(getEncodingType(file));
    }

    static boolean isBinary(int charEncType) {
        return charEncType == ENCODING_TYPE_BINARY;
    }

    static boolean isUnicode(int charEncType) {
        return (charEncType >= ENCODING_TYPE_UTF_FIRST && charEncType <= ENCODING_TYPE_LAST);
    }

    /**
     * Returns true if the given pathname is absolute. The path must start with a
     * '/' or '\', or on Windows with some character ('A'-'Z' or 'a'-'z') followed
     * by a ':'. This path will not be resolved prior to evaluation. Thus 
     * all containment tests should be made with the path that was tested.
     *
     * @param path pathname to test for possible absoluteness
     * @return true iff the path is absolute
     */
    public static final boolean isAbsolute(String path) {
        if(path==null) return false;
        int length = path.length();
        if(length <= 0) {
            return false;
        }

        if(isSlash(path.charAt(0))) {
            return true;
        }

        if(Platform.isWin32() && length > 1 && path.charAt(1) == ':') {
            char ch = Character.toUpperCase(path.charAt(0));
            if(ch >= 'A' && ch <= 'Z') {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the absolute pathname using the OS' "working directory" as the root.
     * 
     * @param path pathname to test for possible absoluteness
     * @return the absolute pathname
     */
    public static final String getAbsolutePath(String path) {
        if(isAbsolute(path)) {
            return path;
        } else {
            return (new File(path)).getAbsolutePath();
        }
    }

    /**
     * Returns a path that is canonically correct. To be cannonically correct, 
     * the path cannot have embeded '.' and '..' references, and there cannot be any 
     * doubled '/' characters. 
     *<P> 
     * In pathnames, all '/' and '\' characters are converted to '\'. The path is
     * lower-cased unless isMixedCase is set.
     *
     * @param path pathname to canonicalize
     * @param isMixedCase true to keep the case of the path
     * @return canonicalized pathname
     */
    public static final String getCanonicalPathName(String path, boolean isMixedCase) {
        return getCanonicalPath(path, isMixedCase, defaultFileDelim());
    }

    /**
     * Returns a path that is canonically correct. To be cannonically correct, 
     * the path cannot have embeded '.' and '..' references, and there cannot be any 
     * doubled '/' characters. 
     *
     * @param path pathname to canonicalize
     * @param isMixedCase true to keep the case of the path
     * @param delim the character (delimiter) to use a path seperator, or '\0' to keep the slashes as they are
     * @return canonicalized pathname
     */
    static final String getCanonicalPath(String path, boolean isMixedCase, char delim) {
        boolean isWindows   = Platform.isWin32();

        // Just a temporary char[] to work with...
        char[] tmp = new char[path.length() + 1 /* Leave room for trailing '\0' */];
        path.getChars(0, path.length(), tmp, 0);
                        
        // Replace all the slashes with the given delimeter
        if(delim != '\0') {
            for(int i = 0; tmp[i] != '\0'; i++) {
                if(isSlash(tmp[i])) {
                    tmp[i] = delim;
                }
            }
        }
                
        // Collapse doubled slashes, leaving the first two characters alone
        int src = 0;
        int dst = 0;
        while (tmp[src] != '\0') {
            if (dst>1 && isSlash(tmp[dst-1]) && isSlash(tmp[src])) {
                src++;
            } else {
                tmp[dst++] = tmp[src++];
            }
        }
        tmp[dst] = '\0';
                
        // Check for "/./" and convert to "/"
        src = 0;
        dst = 0;
        while(tmp[src] != '\0') {
            if(isDot(tmp[src]) && isSlash(tmp[src+1]) && (src==0 || isSlash(tmp[src-1]))) {
                src += 2;
            } else {
                tmp[dst++] = tmp[src++];
            }
        }

        // Check for a trailing "/." at the end of the buffer and chop it off
        if(dst==1 && isDot(tmp[0])) {
            dst -= 1;
        } else if(dst>1 && isDot(tmp[dst-1]) && isSlash(tmp[dst-2])) {
            dst -= 1;
        }
            
        // make sure the we have a terminating '\0'
        tmp[dst] = '\0';

        
        // Check for "/../" and remove it together with the preceding element
        dst = 0;
        while(tmp[dst] != '\0') {
                        
            if(
                isDot(tmp[dst])         && isDot(tmp[dst+1])    && isSlash(tmp[dst+2]) && 
                (dst==0 || isSlash(tmp[dst-1]))
            ) {
                int cpysrc = dst + 3;
                dst -= 2;
                                
                // Test for case where we are just after the prefix ("/", "c:/" on windows)
                if(dst < 0) {
                    dst = 0;
                } else if(isWindows && dst==1 && tmp[dst] == ':' && isSlash(tmp[dst+1])) {
                    dst += 2;
                } else {
                    // rewind to the first previous "/" in the buffer
                    while (dst >= 0 && !isSlash(tmp[dst])) {
                        dst -= 1;
                    }
                    dst += 1;
                }
                                
                // And finally copy the reset back to the beginning... 
                int cpydst = dst;
                while ((tmp[cpydst++] = tmp[cpysrc++]) != '\0');
            } else {
                dst += 1;
            }
        }

        // Check for a trailing "/.." at the end of the buffer and chop it off
        if(dst==2 && isDot(tmp[0]) && isDot(tmp[1])) {
            tmp[0] = '\0';

        } else if(dst>2 && isDot(tmp[dst-1]) && isDot(tmp[dst-2]) && isSlash(tmp[dst-3])) {
            // rewind to the first previous "/" in the buffer
            dst -= 4;
            if(dst < 0) {
                dst = 0;
            } else {
                while (dst >= 0 && !isSlash(tmp[dst])) {
                    dst -= 1;
                }
                dst += 1;
            }

            // And finally terminate the buffer  
            tmp[dst] = '\0';    
        }

            
        // Lastly, back out the trailing slash if there is one.
        int tmpLength = 0;
        while(tmp[tmpLength] != '\0') {
            tmpLength += 1;
        }
        if(tmpLength != 0 && isSlash(tmp[tmpLength-1])) {
            tmpLength -= 1;
            tmp[tmpLength] = '\0';
        }


        // Now create a string and return it, lower-cased unless mixed case is requested.
        String result;
        result = new String(tmp, 0, tmpLength);
        if(!isMixedCase) {
            result = result.toLowerCase(Locale.getDefault());
        }
        
        return result;
    }
        
        
    /**
     * Return true if character is a dot, false otherwise.
     *
     * @param ch the character to test
     * @return true iff the supplied character is a '.'
     */
    private static boolean isDot(char ch) {
        return ch=='.';
    }
    
    /**
     * Return true if character is a slash, false otherwise.
     * Both '\' and '/' are 'slash' characters.
     *
     * @param ch the character to test
     * @return true iff the supplied character is a '/' or a '\'
     */
    private static boolean isSlash(char ch) {
        return (ch=='\\' || ch=='/');
    }
    
    /**
     * Return the '\' character as the default file delimeter.
     *
     * @return the default file delim.
     */
    private static char defaultFileDelim() {
        return '\\';
    }
 
    /**
     * Return a fully resolved path, which is the canonical path,
     * with no "\.\" and no "\.." entries in it...
     *
     * @param path the path to resolve
     * @param fileDelim the delimiter to use in the result
     * @return the fully resolve path... with all \ and / replaced with fileDelim
     */
    public static final String fullyResolvedPath(String path, String fileDelim) {
        // First, get the canonical path
        String      tmp         = getCanonicalPathName(path, true);
        int         tmpLen      = tmp.length();
        char        delim       = defaultFileDelim();
        StringBuffer retval      = new StringBuffer(tmpLen);
        
        // Always returns "" is path is just empty...
        for(int i = 0; i < tmpLen; i++) {
            char ch = tmp.charAt(i);
            if(ch == delim) {
                retval.append(fileDelim);
            } else {
                retval.append(ch);
            }
        }
        
        String retvalStr = retval.toString();
        if(retvalStr != null && Platform.isWin32() && retvalStr.endsWith("")) {
            StringBuffer sb = new StringBuffer(retvalStr);
            sb.append(fileDelim);
            retvalStr = sb.toString();                    
        }
        return retvalStr;
    }


    /**
     * Compare File contents for equality
     *
     * @param file1 the first file to compare
     * @param file2 the second file to compare
     *
     * @return -1 if the files are the same, return the 1-based byte offset of the
     *            first difference
     *
     * @see  <code>cmp()</code> in Unix.
     */
    public static long cmp(File file1, File file2) throws IOException {
        InputStream inputStream1 = null;
        InputStream inputStream2 = null;

        try {
            inputStream1 = new BufferedInputStream(new FileInputStream(file1), 65536);
            inputStream2 = new BufferedInputStream(new FileInputStream(file2), 65536);

            long retVal = 1;
            long bytesRead1;
            long bytesRead2;

            bytesRead1 = inputStream1.read();
            bytesRead2 = inputStream2.read();

            while ((bytesRead1 != -1) && (bytesRead2 != -1) && (bytesRead1 == bytesRead2)) {
                bytesRead1 = inputStream1.read();
                bytesRead2 = inputStream2.read();
                retVal++;
            }
            if (bytesRead1 == -1 && bytesRead2 == -1) {
                // both files ended together, there is no difference.
                retVal = -1;
            }

            return retVal;
        } finally {
            if (inputStream1 != null) {
                try {
                    inputStream1.close();
                } catch (IOException e) {
                }
            }
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    
    /**
     * return an int >= startPos in the given String for the specified String that
     * matches any of the specified tokens.  if there is no such position, return -1.
     *
     * @param startPos beginning position the search
     * @param search the string to search
     * @param token the tokens to search for
     * @return int for the next occurance of a token, as determined by the above
     *             criteria
     */
    private static int nextOccurance(int startPos, String search, String token) {
        int searchLen = search.length();
        for(int i = startPos; i < searchLen; i++) {
            if(token.indexOf(search.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }
    
    
    /**
     * Determines if the specified test string matches any pattern of the specified pattern list.
     * The entire "test" string is matched against each pattern. Patterns are
     * enclosed in double quotes if the pattern is to contain embeded delimiters. String case is handled
     * by the isMixed argument.  Patterns have the standard POSIX semantics to determine a match but 
     * recognize the embeded wildcards:
     *<OL>
     *<LI>? equates to a single occurance of any character
     *<LI>* equate to 0 or more occurrances of any character
     * </OL> 
     *<p>
     * For case sensitive matches, set isMixed to true.  Do not pass '\' charters to this method 
     * except as part of a directory or file name, MS Windows path delimiters have special meaning.
     * For these delimeters use a '/' and the matcher will take care of the path delimeters.
     *
     * @param test the test string to compare against the patterns
     * @param patternList the list of patterns to validate a match with
     * @param isMixed boolean value, determines if case sensative matching is in effect.
     * @return true iff the 'test' string is matched by any of the supplied patterns
     */
    public static boolean matchPatternList(String test, String patternList, boolean isMixed) {
        // Parse the pattern list to get an array of patterns
        String[] patterns = parsePatternList(patternList);
        
        // Return true if test matches any of the patterns
        return matchesAnyPattern(test, patterns, isMixed);
    }

    public static boolean matchesAnyPattern( String test, String[] patterns, boolean isMixed) {
        for(int i=0; i<patterns.length; i++) {
            if(match(patterns[i], test, isMixed)) {
                return true;
            }
        }
        return false;
    }

    public static String[] parsePatternList(String patternList) {
        // Token to use for quoted patterns
        char quoteToken        = '"';

        // other temporary objects for testing...
        int          searchPos;
        Vector       tmpVect;
        String       pattern;
        int          nextPos        = 0;
        boolean      eos            = false;
        Object []    patterns       = null;
        
        // parse the patternList into  vector, the strings may be in the pattern list with " delimiters
        tmpVect = new Vector();
        
        nextPos = 0;
        eos     = false;
        while(!eos) {
            searchPos = nextOccurance(nextPos, patternList, ";\"");
            if(-1 == searchPos) {
                pattern = patternList.substring(nextPos).trim();
                
                // ignore an empty pattern
                if(pattern.length() != 0) {
                    tmpVect.addElement(pattern);
                }
                    
                eos = true;

            } else {
                if(quoteToken == patternList.charAt(searchPos)) {
                    // If next token is a quote, find matching quote
                    int tmpPos = searchPos + 1;
                    tmpPos = patternList.indexOf(quoteToken, tmpPos);

                    if(-1 != tmpPos) {
                        pattern = patternList.substring(searchPos + 1, tmpPos).trim();

                        // if there is an empty pattern, we don't use it to parse with...
                        if(pattern.length() != 0) {
                            tmpVect.addElement(pattern);
                        }

                        nextPos = tmpPos + 1;
                    } else {
                        // Quote did not terminate, we're done
                        eos = true;
                    }
                } else {
                    pattern =  patternList.substring(nextPos, searchPos).trim();
                    if(pattern.length() != 0) {
                        tmpVect.addElement(pattern);
                    }
                    nextPos = searchPos + 1;
                }
            }
        } // while !eos

        
        // Now copy all the strings in this vector into the result...
        patterns = tmpVect.toArray();
        
        String [] retval = new String[patterns.length];
        for(int i = 0; i < patterns.length; i++) {
            retval[i] = (String) patterns[i];
        }
        
        return retval;
    }

    // Matching flags, only used internally here.
    private static int FNM_FILE_NAME, FNM_NOESCAPE, FNM_PERIOD, FNM_LEADING_DIR, FNM_CASEFOLD;

    static {
        FNM_FILE_NAME    = 0x01;     // only match '/' with '/'
        FNM_NOESCAPE     = 0x02;     // tread '\' as a regular character
        FNM_PERIOD       = 0x04;     // require explicit '.'
        FNM_LEADING_DIR  = 0x08;     // also match when the rest of the string starts with '/'
        FNM_CASEFOLD     = 0x10;     // do case insensative matches
    }


    /**
     * "Fix-Case". If in FNM_CASEFOLD mode, return lowercase character, otherwise return 
     * the supplied character.
     *
     * @param ch the character 
     * @param flags integer encoded flags
     * @return the casefolded version of the supplied character
     */
    private static final char fixcase(char ch, int flags) {
        return (flags & FNM_CASEFOLD) != 0 ? Character.toLowerCase(ch) : ch;
    }

    public static boolean match(String pattern, String string, boolean isMixed) {
        int flags=FNM_FILE_NAME;

        // Make Case-Insensitive, if not Mixed
        if(!isMixed) {
            flags |= FNM_CASEFOLD;
        }

        // Now that we have the string and pattern, match it...
        char [] str = new char [ string.length() +1];
        char [] pat = new char [ pattern.length() +1];
        System.arraycopy( string.toCharArray() ,0,str,0,string.length());
        System.arraycopy( pattern.toCharArray() ,0,pat,0,pattern.length());
        return matchImpl(0, pat, 0, str, flags);
    }

    private static boolean matchImpl(int p_pos, char [] pattern, int s_pos, char [] string, int flags) {
    return matchReal(p_pos, pattern, s_pos, string, flags);
    }

    private static boolean matchReal(int p_pos, char [] pattern, int s_pos, char [] str, int flags) {
        char       c;
        int        t,p;

        // Traverse StartPosition the Pattern
        //
        p =p_pos;
        t =s_pos;
        while ((c = pattern[p++]) != '\0')
        {
            c = fixcase(c, flags);


            // Match a single character
            switch (c)
        {
                case '?':
                    // Never Match Eos
                    if (str[t] == '\0')
            return false;
                    
                    // Don't Match Slash when FNM_FILE_NAME is set
                    if ((flags & FNM_FILE_NAME) != 0 && str[t] == '/')
            return false;
        
                    // Don't Match a leading '.', either @ beginning of the string or
                    // after a '/' when FNM_FILE_NAME is set...
                    if((flags & FNM_PERIOD) != 0 &&  str[t] == '.' && (t == s_pos 
                           || ((flags & FNM_FILE_NAME) != 0 && str[t-1] == '/')))
            return false;
                    break;

                case '\\':
                    // Escaped character, unless FNM_NOESCAPE is set
                    if ((flags & FNM_NOESCAPE) == 0)
            {
            c = pattern[p++];
            if (c == '\0')
                // Trailing Slash doesn't cut it
                return false;
            
            c = fixcase(c, flags);
            }
                    // If literal compared matches... match
                    if (fixcase(str[t], flags) != c)
            return false;
                    break;

                case '[':
                    {
                    boolean matched;
                    char        c1;
                    char        c2;
                    int        cnt;

                    // If no characters left, not match
                    //
                    if (str[t] == '\0')
            return false;

                    /* Leading Dot not matched, either at beginning or the begin
                     * of a new path
                     */
                    if((flags & FNM_PERIOD) != 0 &&  str[t] == '.' && 
                           (t==s_pos || ((flags & FNM_FILE_NAME) != 0 && str[t-1] == '/')))
             return false;

                    cnt = pattern[p] == '!' || pattern[p] == '^' ? 1 : 0;
                    if(cnt != 0) {
            p++;
                    }

                    c = pattern[p++];
                    matched =false;

                    do
                    {
            c1 = c;
            if ((flags & FNM_NOESCAPE) == 0 && c == '\\')
            {
                if (pattern[p] == '\0')
                return false;
                c1 = pattern[p++];
            }

            // Lower and upper bound of the range; equal for a single character
            c1 = fixcase (c1, flags);
            c2 = c1;

            // End of Pattern. Return negative result
            //
            if (c == '\0')
                return false;

            c = fixcase(pattern[p++], flags);

            // A '/' in the brackets never matches
            // because FNM_FILE_NAME was set
            //
            if ((flags & FNM_FILE_NAME) != 0 && c == '/')
                return false;

            if (c == '-' && pattern[p] != ']')
            {
                char end = pattern[p++];

                if ((flags & FNM_NOESCAPE) == 0 && end == '\\')
                    end = pattern[p++];

                if (end == '\0')
                    return false;

                c2 = fixcase(end, flags);
                c = pattern[p++];
            }

                        if(fixcase(str[t], flags) >= c1 && fixcase(str[t], flags) <= c2) {
                            matched = true;
                        }
            
            if(!matched && c == ']') {
                break;
            }
                } 
                    while (!matched);

                    if (!matched) {
            if(cnt == 0) {
                return false;
            } else {
                break;                // break from switch(c)
            }
                    }

                    // Done Eat away everything for the next one
                    while (c != ']')
            {
            if (c == '\0')
                return false;

            c = pattern[p++];

            if ((flags & FNM_NOESCAPE) == 0 && c == '\\')
            {
                if (pattern[p] == '\0')
                return false;

                p ++;
            }
            }

                    if (cnt != 0)
            return false;

                    }
                    break;  // case '['

                case '*':
                    if ((flags & FNM_PERIOD) != 0 &&  str[t] == '.' && 
                            (t == s_pos || ((flags & FNM_FILE_NAME) != 0 && str[t-1] == '/')))
             return false;

                    // Collapse multiple '*'s. 
                    // Check for '?' in there also and make sure we don't go past  
                    // the end of the pattern.  '*' matches 0 or more occurrances
                    // of any character.
                    do
                    {
            c = pattern[p++];
            if ((c == '?' || c == '*') && (flags & FNM_FILE_NAME) != 0 && str[t] == '/')
                return false;
            if (c == '?')
            {
            if(str[t]=='\0') {
                             return false;
            } else {
                ++t;
            }
            } 
                    }
                    while (c == '?' || c == '*');

                    // Bail at end-of-pattern 
                    if (c == '\0')
            return true;

                    // Incase we need to strip the literal match character 
                    char literal = fixcase(((flags & FNM_NOESCAPE) == 0 && c == '\\') ? pattern[p] : c, flags);

                    --p;            // Pointing now at FIRST_OCCURANCE character

                    for( ; str[t] != '\0'; ++t)
            {
            if(((c == '[') || fixcase(str[t], flags) == literal) &&
                       matchImpl(p, pattern, t, str, flags & ~FNM_PERIOD)) {
                                return true;
            }
            }

                    return false;  // No Match found

                default:
                    if (c != fixcase(str[t], flags))
            return false;
                    break;

        } // end switch on pattern

            // Next character in string
            ++t;
        }  // end loop thru pattern

        // When FNM_LEADING_DIR is set, the pattern also matches if the
        // rest of the string starts with a '/'
        if (str[t] == '\0') {
            return true;

        } else if((flags & FNM_LEADING_DIR) != 0 &&  str[t] == '/') {
            return true;

        } else {
            return false;
        }
    }


    /**
     * Return the parent of <TT>path</TT>
     *
     * @param path The path to split
     * @return The path before last separator
     *
     * @see #getName
     */
    public static final String getParent(String path, String delim) {
        if (path == null) {
            return null;
        }
        
        // Get the "canonical" file path, keeping the original case and the
        // original separators.
        path = getCanonicalPath(path, true, (char)0);
        
        // Now search for last occurance of the given delim... if we never hit on one, 
        // then we're already the parent...(we're at the root).
        int lastOccurence = path.lastIndexOf(delim);
        if(lastOccurence < 0) {
            return null;
        }
        
        // At this point, we'll need to add the path's separator. So if a path is in the root, 
        // let that appended character suffice for the tail parts.
        if(path.indexOf(delim) == lastOccurence && isAbsolute(path)) {
            return lastOccurence < (path.length() -1) ?  path.substring(0, lastOccurence +1) : null;
        } else {
            return path.substring(0, lastOccurence);
        }
    }

    /**
     * Get a String representing the name of the file
     * @param path The path to split
     * @return The name of the file as it appears on disk.
     *
     * @see #getParent
     */
    public static final String getName(String path, String delim) {
        if (path==null) {
            return null;
        }
        int pathLen = path.length();
        int fileSep = path.lastIndexOf(delim);
        return (fileSep>=0 && fileSep<pathLen-1) ?  path.substring(fileSep +1, pathLen) : path;
    }


    /**
     * Return a value for a relative name value obtained by stripping the same
     * path elements of the two paths.  Stripping begins by finding the common
     * name from left to right in the two paths, removing matches from both 
     * paths until a difference is encountered.  Each remaining element from the
     * path given as the first argument is replaced by a path segment indicating
     * a change in directory.
     *<p>
     * Condensing file paths requires an absolute path specification.  If either 
     * path is relative, a null value is returned.  Condensing file paths when 
     * a difference exists in the absoluteness of the path names produces the
     * same result.
     *
     * @param path1 the first path to condense
     * @param path2 the second path to condense
     * @param isMixed boolean indicates if path name comparison should be 
     *                   case sensative
     * @param delim string representing a path delimeter
     * @return String representing the condensed contents of both paths, or 
     *                null if the paths cannot be condensed.
     */
    public static final String condenseFilePaths(String path1, String path2, boolean isMixed, String delim) {
        String     retval      = null;
        String     path_DStr   = getCanonicalPathName(path1, isMixed);
        String     path2_DStr  = getCanonicalPathName(path2, isMixed);


        StringTokenizer localTokens   = new StringTokenizer(path_DStr, delim);
        StringTokenizer incomingTokens= new StringTokenizer(path2_DStr, delim);

        // Classify the start and the end of each path; the start is
        // prepended to the first entry below.
        boolean isAbsolute1 = path_DStr.startsWith("");
        boolean isAbsolute2 = path2_DStr.startsWith("");

        boolean isRoot1 = !isAbsolute1 && path_DStr.startsWith("");
        boolean isRoot2 = !isAbsolute2 && path2_DStr.startsWith("");
        
        if(!isAbsolute1 && path_DStr.endsWith("")) {
            if(path1.endsWith("")) {
                isRoot1 = true;

            } else {
                path_DStr = path_DStr + "";
            }
        }
        
        if(!isAbsolute2 && path2_DStr.endsWith("")) {
            if(path2.endsWith("")) {
                isRoot2 = true;

            } else {
                path2_DStr = path2_DStr + "";
            }
        }
        

        boolean bothAreAbsolute = !(isAbsolute1 ^ isAbsolute2);
        boolean isRoot = (isRoot1 || isRoot2);


        // Get ready to walk each path...
        String localToken_DStr     = localTokens.hasMoreTokens()     ? localTokens.nextToken()     : "";
        String incomingToken_DStr  = incomingTokens.hasMoreTokens()  ? incomingTokens.nextToken()  : "";
        
        // Join the first 2 tokens for such paths.
        if(isAbsolute1) {
            localToken_DStr += (localTokens.hasMoreTokens()     ? localTokens.nextToken()     : "");
        }
        
        if(isAbsolute2) {
            incomingToken_DStr += (incomingTokens.hasMoreTokens()  ? incomingTokens.nextToken()  : "");
        }
        
        // Determine if the two immediate elements are the same for each path...
        boolean sharedFirst = pathsAreEqual(localToken_DStr, incomingToken_DStr, isMixed);

        // OK, if both are absolute and first check is true, then we go condense...
        if(new File(path_DStr).isAbsolute() && new File(path2_DStr).isAbsolute() && 
                bothAreAbsolute && !isRoot && sharedFirst) {

            Vector      paths = new Vector();
            String      token = "";

            while(localTokens.hasMoreTokens()) {

                // Get the next incoming element, but be ready for the incoming to "run out" when
                // we're pulling one element off the local with nothing comming in to take its place...
                localToken_DStr = localTokens.nextToken();
                incomingToken_DStr  = incomingTokens.hasMoreTokens()   ? incomingTokens.nextToken() : null;

                if(!pathsAreEqual(localToken_DStr, incomingToken_DStr, isMixed)) {
                    // Found a difference. Add a directory change for this and every
                    // remaining local element, and then get the rest of this line.
                    paths.addElement("");

                    while(localTokens.hasMoreTokens()) {
                        paths.addElement("");
                        localTokens.nextElement();
                    }

                    // Already got the incoming element for this item, use that too. 
                    if(incomingToken_DStr != null)
                        paths.addElement(incomingToken_DStr);
                    break;
                }
            }

            // Got to here in the condensing of elements. Any incoming tokens left? Return them...
            while(incomingTokens.hasMoreTokens()) {
                paths.addElement(incomingTokens.nextToken());
            }

            // Walk the paths and add them together...
            Object [] vals = paths.toArray();
            retval = token;

            for(int i = 0; i < (vals.length -1); i++) {
                retval += ((String) vals[i]);
                retval += delim;
            }
            if(vals.length > 0)
                retval += ((String) vals[vals.length-1]);
        }

        return retval;
    }
    

    /**
     * Compare two path components, case sensitively or not. 
     * <code>null</code> values also work.
     *
     * @param componentA first path ccomponet for compare
     * @param componentB second path ccomponet for compare
     * @param isMixed boolean value indicates if comparison should consider case differences
     * @return true iff componentA is equal to componentB (case insensatively unless
     *       isMixed is set), or both are null
     */
    private static final boolean pathsAreEqual(String componentA, String componentB, boolean isMixed) {
        if(componentA == null && componentB == null) {
            return true;
        } else if(componentA == null || componentB == null) {
            return false;
        } else {
            return isMixed ? componentA.equals(componentB) : componentA.equalsIgnoreCase(componentB);
        }
    }
}
