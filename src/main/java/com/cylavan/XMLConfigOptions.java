/*
 * Saves the parent's client options as an XML file and passes options parsed from such a file back
 * into the parent. Loading uses the inherited XMLConfigParser.load, which calls handleOption once
 * per option element. save writes the same three-level shape: a versioned root, one category
 * element per component, and one option element per name and value. The element and attribute
 * names below are shared with the parser, so changing one changes both reading and writing.
 */
package com.cylavan;

import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;
import com.cylavan.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

final class XMLConfigOptions extends XMLConfigParser
{
    /**
     * The parser accepts only a root whose version equals CURRENT_VERSION, so a file saved with
     * any other value here would fail to load.
     */
    static final String ROOT = "CylaVanClientOptions";
    static final String VERSION = "version";
    static final String CURRENT_VERSION = "1.0";
    static final String OPTION = "option";
    static final String CATEGORY = "category";
    static final String NAME = "name";
    static final String VALUE = "value";

    public XMLConfigOptions( CylaVanClientOptions parent )
    {
        m_parent = parent;
    }

    /**
     * Called by the parser for each option, in document order, while parsing is still under way.
     */
    public void handleOption( String categoryName, String optionName, String optionValue )
    {
        m_parent.setComponentOption( categoryName, optionName, optionValue );
    }

    public void save( java.io.File file ) throws IOException
    {
        BufferedWriter writer = null;

        try
        {            
            // The file is overwritten and encoded as UTF-8 to match the encoding declared in
            // XML_HEADER. It is written through a 64 KiB buffer.
            writer = new BufferedWriter( new OutputStreamWriter( new BufferedOutputStream( new FileOutputStream( file ), 65536 ), s_UTF8Encoding ) );
            writer.write( XML_HEADER );
            writer.write( Platform.getEOL() );
            writer.write( "<" + ROOT + " " + VERSION + "=\"" + CURRENT_VERSION + "\">" );
            writer.write( Platform.getEOL() );

            String[] categories = m_parent.getComponentNames();
            for( int i = 0; i < categories.length; i++ )
            {
                String category = categories[i];
                writer.write( "<" + CATEGORY + " " + NAME + "=\"" );
                // Names and values are escaped so that quotes or ampersands cannot break the
                // attribute syntax.
                XMLUtils.writeEscapedAttributeValue( category, writer );
                writer.write( "\">" );
                writer.write( Platform.getEOL() );
                
                String[] optionNames = m_parent.getOptionNames( category );

                for( int j = 0; j < optionNames.length; j++ )
                {
                    String optionName = optionNames[j];
                    // A null default means options with no value come back null; those, and null
                    // names, are skipped below rather than written as empty attributes.
                    String optionValue = m_parent.getComponentOption( category, optionName, null );

                    if( (optionName != null) && (optionValue != null) )
                    {
                        writer.write( "<" + OPTION + " " + NAME + "=\"" );
                        XMLUtils.writeEscapedAttributeValue( optionName, writer );
                        writer.write( "\" " + VALUE + "=\"" );
                        XMLUtils.writeEscapedAttributeValue( optionValue, writer );
                        writer.write( "\"" );
                        writer.write( "/>" );
                        writer.write( Platform.getEOL() );                        
                    }                        
                }

                writer.write( "</" + CATEGORY + ">" );
                writer.write( Platform.getEOL() );
                // Each category is followed by a blank line, giving for example <category
                // name="x">, its <option name="a" value="b"/> lines, </category> and then an empty
                // line.
                writer.write( Platform.getEOL() );
            }

            writer.write( "</" + ROOT + ">" );
        }
        finally
        {
            if( writer != null )
            {
                // Closing also flushes the buffered output, and it runs even when a write above
                // failed.
                writer.close();
            }
        }
    }

    private final CylaVanClientOptions m_parent;

    private final static String s_UTF8Encoding = Encoding.UTF_8.getPlatformName();
    private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
}
