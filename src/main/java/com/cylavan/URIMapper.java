package com.cylavan;

/**
    Converts between CylaVan URLs and ALM URIs.
*/

final class URIMapper
{

    private static final String SLASH_SLASH      = "://";
    private static final String SLASH            = "/";
    private static final String BANG             = "!";
    private static final String UNDERSCORE       = "_";
    private static final String EQUALS           = "=";
    private static final String SEMICOLON        = ";";
    private static final String QUESTION_MARK    = "?";
    
    private static final String ALM_HEADER       = "alm";
    private static final String SCHEME           = "cylavan";
    
    private static final String CYLAVAN_HEADER  = "cylavan";
    private static final String GUID_SCHEME      = "guid";
    private static final String SCHEME_PARAM     = "scheme";
    private static final String ID_PARAM         = "id";
    private static final String PROJECT_PARAM    = "Project";
    private static final String NAMESPACE_PARAM  = "ns";
    private static final String SCOPE            = ";scope=full";
    
    private static final String CYLAVAN_VERSION = "ver";
    private static final String ALM_VERSION      = "version";
    
    private static final String CYLAVAN_FILE 			= "File";
    private static final String CYLAVAN_CHANGEREQUEST  = "ChangeRequest";
    private static final String CYLAVAN_VIEW 			= "View";
    private static final String CYLAVAN_PROJECT 		= "Project";
    private static final String CYLAVAN_TOPIC 			= "Topic";
    private static final String CYLAVAN_TASK 			= "Task";
    private static final String CYLAVAN_LINK 			= "Link";
    private static final String CYLAVAN_TRACE 			= "Trace";
    private static final String CYLAVAN_FOLDER 		= "Folder";
    private static final String CYLAVAN_REQUIREMENT 	= "Requirement";
    private static final String CYLAVAN_AUDIT 			= "Audit";
    private static final String CYLAVAN_QUERY 			= "Query";
    private static final String CYLAVAN_PROMOTIONSTATE = "PromotionState";
    
    private static final String CYLAVAN_REF_VIEW       = "refview";
    private static final String ALM_REF_VIEW            = "referenceview";
    
    
    //----------------------------------------
    // Static Methods
    //----------------------------------------


    /**
        @param uri Note: may return a valid URI with CylaVan-specific parts.                       
    */
    
    public static String toCylaVanURL( String uri )
    {
        // Any Throwable from parsing is caught below and the input is returned unchanged, so
        // malformed input never raises an exception and any partly built output is dropped.
        try
        {
            final StringBuffer buff = new StringBuffer();

            if ( !checkForALMHeader( uri ) )
                return uri;
            
            appendHeader( buff, false );
            
            uri = stripALMHeader( uri );

            // Break into the query part (if any)
            String[] str = split( uri, QUESTION_MARK, true );
            String pathPart = str[0];
            // The private split always returns two slots, so queryPart is null only when there is
            // no "?"; a trailing "?" gives "".
            String queryPart = (str.length==2) ? str[1] : null;
            
            // for each identifier
            
            final String[] ids = MPXClient.split(pathPart, SLASH);
            for( int i=0, len=ids.length, lenMinusOne=len-1; i<len; ++i )
            {
                // localEntityId - The originating server's Entity Id
                // originatingSeverId - The originating server's CylaVan server GUID id
                
                final String id = ids[i];
                
                // An underscore marks a "server_project" pair, which expands into two segments:
                // the server GUID tagged ";id=guid" and the project tagged
                // ";ns=Project;scheme=id".
                final boolean isGUID = id.indexOf(UNDERSCORE) != -1;
                
                if( isGUID )
                    appendServerGUIDAndProjectID( buff, id );
                else
                {
                    /* we can check for valid CylaVan entity against our strings */
                    String checkFormat = getCylaVanNamespaceFormat(id);
                    // getCylaVanNamespaceFormat restores the listed spelling of a namespace value,
                    // so "x=file" becomes "x=File".
                    buff.append(checkFormat);

                    // The first plain segment is tagged as a GUID with ";id=guid"; later ones get
                    // ";scheme=id", the suffix that stripIDScheme removes on the way back.
                    if (i==0)
                        appendParam(buff, ID_PARAM, GUID_SCHEME);
                    else
                        appendParam(buff, SCHEME_PARAM, ID_PARAM);
                }
                
                // Slashes go only between segments, so the output never ends with "/" before the
                // scope parameter.
                if ( i != lenMinusOne )
                    buff.append(SLASH);
            }
            
            // The scope parameter is added once, after the last segment and before any query;
            // stripScope removes it again in toALMURI.
            buff.append(SCOPE);
            
            if (queryPart != null)
                appendQueryPart(buff, queryPart, false);
            
            return buff.toString();
        }
        catch (Throwable ex) {}
        
        return uri;
    }

    public static String toALMURI( String uri )
    {
        try
        {
            final StringBuffer buff = new StringBuffer();

            // Only input whose text before the first "://" is exactly "cylavan" is converted;
            // anything else is returned as is.
            if ( !checkForCylaVanHeader( uri ) )
                return uri;
            
            appendHeader( buff, true );
            
            uri = stripCylaVanHeader( uri );
            
            // Break into the query part (if any)
            String[] str = split( uri, QUESTION_MARK, true );
            String pathPart = str[0];
            String queryPart = (str.length==2) ? str[1] : null;

            // Assume the path-parts are in sequence.
            
            String[] pathSegs = split( pathPart, SLASH, true );

            // The private split cuts only at the first "/": "g;id=guid/p;ns=Project;scheme=id/x"
            // gives "g;id=guid" and "p;ns=Project;scheme=id/x". With no slash, pathSegs[1] is
            // null.
            String uriSection      = pathSegs[1];
            boolean hasServerGUID  = false;
            
            // check if the first part is a server guid
            if( checkForServerGUID(pathSegs[0]) )
            {   
                // getServerGUID keeps the text before the first ";", so "g;id=guid" appends "g".
                String serverGUID = getServerGUID( pathSegs[0] );
                buff.append(serverGUID);
                hasServerGUID = true;
            }
            else
            {
                // Without a GUID first piece, the piece before the first slash becomes the section
                // to convert.
                uriSection = pathSegs[0];
            }
            
            // this may be just the cylavan://<serverid> uri
            if( uriSection != null )
            {                                
                final String[] segments = MPXClient.split(uriSection, SLASH);
                boolean projectProcessed = false;

                for (int k=0, n=segments.length; k<n; ++k)
                {
                    final String testString = segments[k];
                    
                    // A segment containing "ns=Project" carries the project ID; all other segments
                    // are treated as plain nodes.
                    final int containsProject = testString.indexOf( getParamString(NAMESPACE_PARAM,PROJECT_PARAM) );
                    
                    final boolean lastElement = k == n-1;
                    
                    if ( containsProject != -1 ) // Find the project string
                    {
                        // The next part should be the project id
                        final String projectID = testString.substring(0, testString.indexOf(SEMICOLON));
                        // The project ID is the text before the first ";", joined to the server
                        // GUID with "_", so "p7;ns=Project;scheme=id" adds "_p7". A segment
                        // without ";" throws here and falls through to returning the input.
                        buff.append(UNDERSCORE).append(projectID);
                    }
                    else
                    {
                        // The projectProcessed flag is set after the first segment, so this slash
                        // is added only when a server GUID was written and the first segment is
                        // not a project.
                        if( !projectProcessed && hasServerGUID )
                            buff.append(SLASH);
                        
                        String nodeString = stripIDScheme( testString );
                        // For example, "x=File;scheme=id;scope=full" loses both suffixes and
                        // becomes "x=File".
                        nodeString = stripScope( nodeString );
                        // The whole segment is lowercased; toCylaVanURL restores case only for
                        // namespace values listed in cylaVanNs.
                        nodeString = nodeString.toLowerCase();
                        
                        buff.append( nodeString );
                    }
                    
                    // Segments are joined with "/", with none added after the last one.
                    if ( !lastElement )
                        buff.append(SLASH);

                    projectProcessed = true;
                }
            }
            
            if (queryPart != null)
                appendQueryPart(buff, queryPart, true);
            
            return buff.toString();
        }
        catch (Throwable ex) {}
        
        return uri;
    }

    public static String toALMURI( Item item )
    {
        // Builds the CylaVan URL for the item, then converts it.
        return toALMURI( item.getServer().getApplication().toCylaVanURL( item, true, true ) );
    }
    
    
    //----------------------------------------
    // Private Statics
    //----------------------------------------
    
    
    private static String replaceAll(String falseTarget, String queryString, String newString)
    {
        // Replaces every non-overlapping literal match from left to right; for example,
        // "a;scheme=idb" with ";scheme=id" replaced by "" gives "ab".
        final StringBuffer buff = new StringBuffer(falseTarget.length());
        int start = 0;
        int index = 0;
        while ( (index = falseTarget.indexOf(queryString, start)) >= 0)
        {
            buff.append(falseTarget.substring(start, index));
            buff.append(newString);
            start = index + queryString.length();
        }
        
        buff.append(falseTarget.substring(start));
        return buff.toString();
    }
    
    
    private static String stripIDScheme(String testElement)
    {
        return replaceAll(testElement, SEMICOLON.concat(getParamString(SCHEME_PARAM, ID_PARAM)), "");
    }
    
    private static String stripScope(String testElement)
    {
        return replaceAll(testElement, SCOPE, "");
    }
    
    private static boolean checkForCylaVanHeader(String uri)
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append(SCHEME);

        return uri.indexOf(SLASH_SLASH) != -1 && uri.substring( 0, uri.indexOf(SLASH_SLASH) ).equals(buff.toString());
    }
    
    private static boolean checkForServerGUID( String testString )
    {
        final StringBuffer buff = new StringBuffer();
        buff.append(getParamString(ID_PARAM, GUID_SCHEME));
        // The text after the first ";" must equal "id=guid" exactly: "g;id=guid" matches, but
        // "g;id=guid;x=1" and "g" do not.
        return testString.indexOf(SEMICOLON) != -1 && testString.substring(testString.indexOf(SEMICOLON)+1, testString.length()).equals(buff.toString());
    }
    
    private static boolean checkForALMHeader(String uri)
    {
        final StringBuffer buff = new StringBuffer();
        buff.append(ALM_HEADER);
        buff.append(SLASH_SLASH);
        buff.append(SCHEME);
        
        // The prefix must be exactly the text before the first "!"; a string with no "!" is not
        // treated as ALM.
        return uri.indexOf(BANG) != -1 && uri.substring( 0, uri.indexOf(BANG) ).equals(buff.toString());
    }
    
    private static String[] split(String str, String token, boolean fromStart)
    {
        String[] retVal = new String[2];
        
        retVal[0] = null;
        retVal[1] = null;
        
        int index = -1;
        
        if ( fromStart )
            index = str.indexOf( token );
        else
            index = str.lastIndexOf( token );
        
        // Without the token, the whole string goes in the first slot and the second stays null;
        // with it, the text after the token goes in the second slot, or "" if the token ends the
        // string.
        if (index == -1)
        {
            retVal[0] = str;
            retVal[1] = null;
        }
        else
        {
            retVal[0] = str.substring(0, index);
            final int start = index + token.length();
            if (start >= str.length())
                retVal[1] = "";
            else
                retVal[1] = str.substring(start);
        }
        
        return retVal;
    }
    
    private static void appendParam(StringBuffer buff, String key, String value)
    {
        // Produces ";key=value", such as ";id=guid".
        buff.append(SEMICOLON);
        buff.append(key);
        buff.append(EQUALS);
        buff.append(value);
    }
    
    private static void appendHeader( StringBuffer buff, boolean isALM )
    {
        if ( isALM )
        {
            buff.append(ALM_HEADER);
            buff.append(SLASH_SLASH);
            buff.append(SCHEME);
            buff.append(BANG);
        }
        else
        {
            buff.append(SCHEME);
            buff.append(SLASH_SLASH);
        }
    }
    
    private static String getParamString(String name, String value)
    {
        final StringBuffer buff = new StringBuffer();
        buff.append(name);
        buff.append(EQUALS);
        buff.append(value);
        return buff.toString();
    }
    
    private static String convertQueryElementToALM(String queryPart)
    {
        // Replaces "refview" with "referenceview", then "ver" with "version"; the reverse method
        // undoes the two renames in the opposite order.
        String testStr = replaceAll(queryPart, CYLAVAN_REF_VIEW, ALM_REF_VIEW);       
        testStr = replaceAll(testStr, CYLAVAN_VERSION, ALM_VERSION);     
        return testStr;
    }

    private static String convertQueryElementToCylaVan(String queryPart)
    {
        String testStr = replaceAll(queryPart, ALM_REF_VIEW, CYLAVAN_REF_VIEW);       
        testStr = replaceAll(testStr, ALM_VERSION, CYLAVAN_VERSION);     
        return testStr;
    }

    private static String stripALMHeader( String uri )
    {
        return uri.substring( uri.indexOf(BANG)+1, uri.length() );
    }

    private static String stripCylaVanHeader( String uri )
    {
        return uri.substring( uri.indexOf(SLASH_SLASH)+SLASH_SLASH.length(), uri.length() );
    }
    
    private static String getServerGUID( String testString )
    {
        return split(testString, SEMICOLON, true)[0];
    }
    
    private static void appendServerGUIDAndProjectID( StringBuffer buff, String id )
    {
        String[] str = MPXClient.split( id, UNDERSCORE );
        String serverGUID = str[0];
        String projectID  = str[1];
        
        // The two pieces "s" and "p" produce "s;id=guid/p;ns=Project;scheme=id", which is the form
        // toALMURI reads back as "s_p".
        buff.append(serverGUID);
        appendParam(buff, ID_PARAM, GUID_SCHEME);
        buff.append(SLASH);
        buff.append(projectID);
        appendParam(buff, NAMESPACE_PARAM, PROJECT_PARAM);
        appendParam(buff, SCHEME_PARAM, ID_PARAM);
    }

    private static void appendQueryPart( StringBuffer buff, String queryPart, boolean isALM )
    {
        buff.append(QUESTION_MARK);
        
        if ( isALM )
            buff.append(convertQueryElementToALM(queryPart));
        else
            buff.append(convertQueryElementToCylaVan(queryPart));
    }
    
    private static String getCylaVanNamespaceFormat(String testElement)
    {
        final String[] str = split( testElement, EQUALS, true );
        final String valuePart = str[1];

        StringBuffer buff = new StringBuffer();
        buff.append( str[0] );
        buff.append(EQUALS);

        // A segment without "=" is returned unchanged.
        if ( valuePart == null )
            return testElement;

        // The value is compared against the list without regard to case, and the listed spelling
        // is used: "x=task" becomes "x=Task", while "x=other" is returned unchanged.
        for ( int i=0; i < cylaVanNs.length; ++i )
        {
            String current = cylaVanNs[i];
            if ( current.equalsIgnoreCase(valuePart) )
            {
                buff.append(current);
                return buff.toString();
            }
        }

        return testElement;
    }

    /**
     * These spellings are the exact casing toCylaVanURL writes, which restores what toALMURI's
     * lowercasing removed for these values only.
     */
    private static final String[] cylaVanNs = new String[]
    {
        CYLAVAN_VERSION,
        CYLAVAN_FILE,
        CYLAVAN_TRACE,
        CYLAVAN_CHANGEREQUEST,
        CYLAVAN_VIEW,
        CYLAVAN_PROJECT,
        CYLAVAN_TOPIC,
        CYLAVAN_TASK,
        CYLAVAN_QUERY,
        CYLAVAN_PROMOTIONSTATE,
        CYLAVAN_LINK,
        CYLAVAN_FOLDER,
        CYLAVAN_REQUIREMENT,
        CYLAVAN_AUDIT
    };
}
