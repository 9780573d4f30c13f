/*
 * A SAX handler that checks that an options file has a fixed three-level shape and reports each
 * option to the subclass through handleOption. m_level tracks element depth: at 0 it expects the
 * versioned root, at 1 a category whose name becomes the current category, and at 2 an option;
 * anything deeper is rejected. load resets this state and parses while holding the object's lock,
 * so two loads on one instance cannot interleave their depth and category state.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class XMLConfigParser extends DefaultHandler
{
    public abstract void handleOption( String catName, String optName, String optValue );

    public XMLConfigParser()
    {
    }

    /**
     * This helper and missingAttribute always throw, so code after a failed check in startElement
     * is never reached.
     */
    private void expected( String name, String found )
    {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_EXPECTED_BEGINNING_TAG_FMT", Res.formatKey("CYLAVAN_XML_EXPECTED_BEGINNING_TAG_FMT", new Object[]{ name, found }));
    }

    private void missingAttribute( String attributeName )
    {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("MISSING_REQUIRED_ATTRIBUTE_FMT", Res.formatKey( "MISSING_REQUIRED_ATTRIBUTE_FMT", new Object[]{ attributeName }) );
    }

    public void startElement( String uri, String localName, String qName, Attributes attrs )
    {
        // m_level is the depth of the element being opened. For example, an element nested inside
        // an option arrives at level 3 and is rejected by the final branch.
        if( m_level == 1 )
        {
            if( qName.equals( XMLConfigOptions.CATEGORY ) )
            {
                String value = attrs.getValue( XMLConfigOptions.NAME );

                if( value == null )
                {
                    missingAttribute( XMLConfigOptions.NAME );
                }

                // This category stays in effect for every following option until the next category
                // element replaces it.
                m_currentCategory = value;
            }
            else
            {
                expected( XMLConfigOptions.CATEGORY, qName );
            }
        }
        else if( m_level == 2 )
        {
            if( qName.equals( XMLConfigOptions.OPTION ) )
            {
                String optName = attrs.getValue( XMLConfigOptions.NAME );

                if( optName == null )
                {
                    missingAttribute( XMLConfigOptions.NAME );
                }

                String optValue = attrs.getValue( XMLConfigOptions.VALUE );

                if( optValue == null )
                {
                    missingAttribute( XMLConfigOptions.VALUE );
                }

                // Options are applied as soon as they are parsed, so those before an error have
                // already reached the subclass when load throws.
                handleOption( m_currentCategory, optName, optValue );
            }
            else
            {
                expected( XMLConfigOptions.OPTION, qName );
            }
        }
        else if( m_level == 0 )
        {
            if( qName.equals( XMLConfigOptions.ROOT ) )
            {
                String value = attrs.getValue( XMLConfigOptions.VERSION );

                // Only an exact match on the version is accepted; a missing version attribute is
                // rejected too and reported with a null value.
                if( (value == null) || (value.equals( XMLConfigOptions.CURRENT_VERSION ) == false) )
                {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("UNSUPPORTED_CONFIGOPTIONS_VERSION_FMT", Res.formatKey("UNSUPPORTED_CONFIGOPTIONS_VERSION_FMT", new Object[]{ value }));
                }
            }
            else
            {
                expected( XMLConfigOptions.ROOT, qName );
            }
        }
        else
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("SUB_ELEMENT_NOT_ALLOWED_FMT", Res.formatKey("SUB_ELEMENT_NOT_ALLOWED_FMT", new Object[]{ qName }));
        }

        // The depth is raised only after the element passes validation, so its children see their
        // parent's level plus one.
        ++m_level;
    }

    public void endElement( String uri, String localName, String qName )
    {
        // No name check is made here because SAX delivers only matching end tags for well-formed
        // input.
        --m_level;
    }

    public void load( java.io.File file ) throws IOException
    {
        synchronized( this )
        {
            try
            {
                // The state is reset because an instance can be loaded more than once, and an
                // earlier failed parse can leave m_level above zero.
                m_level = 0;
                m_currentCategory = "";

                InputStream is = null;
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities from the options file
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                SAXParser saxParser = factory.newSAXParser();

                try
                {
                    is = new BufferedInputStream( new FileInputStream( file ), 65536 );
                    // This object is its own callback handler, so parsing drives startElement and
                    // endElement above.
                    saxParser.parse( is, this );
                }
                finally
                {
                    if( is != null)
                    {
                        is.close();
                    }
                }
            }
            catch( SAXException e )
            {
                // XML errors are wrapped with the file's path; an IOException from opening or
                // reading the file propagates unchanged.
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("BAD_CONFIGOPTIONS_FILE_FMT", Res.formatKey("BAD_CONFIGOPTIONS_FILE_FMT", new Object[]{ file.getPath() }), e );
            }
            catch( ParserConfigurationException e )
            {
                // Failure to create the parser is reported as an internal error, not as a problem
                // with the file.
                Assert.internalError( "XMLConfigParser.load()", e );
            }
        }
    }

    private String m_currentCategory = "";
    private int m_level = 0;
}
