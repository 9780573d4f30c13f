package com.cylavan.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * The DOM builder allocates a Document instance from an input
 * stream and returns the internal tree representation.
 */
class DOMBuilder
{

// .Entry points

    /**
     * Allocate a DOM Document from the specified stream.
     * @param is input stream.
     * @param bNS true to keep the DOM tree intact; false releases
     *        the source nodes while building.
     */
    public XMLDocument build ( InputStream is, boolean bNS )
        throws IOException, XMLException
    {
        // Catch order matters: SAX parse errors and I/O errors must be caught before the generic
        // Exception handler, or they would be wrapped as plain XMLException.
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
            boolean validate = false;
            factory.setValidating ( validate );

            // Do not resolve external entities or load external DTDs.
            try
            {
                // If the parser rejects one of these features, the calls after it are skipped and
                // parsing continues with that parser's defaults.
                factory.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature ( "http://xml.org/sax/features/external-parameter-entities", false );
                factory.setFeature ( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            }
            catch ( ParserConfigurationException pce )
            {
                // Feature not supported by this parser.
            }

            // A ParserConfigurationException from here lands in the generic handler below.
            DocumentBuilder builder = factory.newDocumentBuilder ();
            return build ( builder.parse ( is ), bNS );
        }

        catch ( SAXParseException spe )
        {
            // Encapsulate as a parsing error.
            throw new XMLParseException ( spe, spe.getLineNumber (), spe.getColumnNumber () );
        }

        catch ( IOException ioe )
        {
            // Thrown directly.
            throw ioe;
        }

        catch ( Exception ex )
        {
            // Encapsulate as a generic XML error.
            throw new XMLException ( ex );
        }

    }

    /**
     * Build a document instance from the startup element.
     * @param doc DOM document.
     * @param bNS true to keep the DOM tree intact.
     */
    public XMLDocument build ( Document doc, boolean bNS )
    {
        // The Document is kept as the implementation for later writing; with bNS false every
        // element in it has already lost its child nodes.
        return new XMLDocument ( doc, build ( doc.getDocumentElement (), bNS ) );
    }

// .Implementation

    /**
     * Build an element instance.
     * @param elem DOM element.
     * @param bNS true to keep the DOM tree intact.
     */
    public XMLElement build ( Element elem, boolean bNS )
    {
        // Create the destination element.
        String name = elem.getNodeName ();
        XMLElement dst = new XMLElement ( name );

        // Copy all attributes.
        NamedNodeMap attrs = elem.getAttributes ();
        final int nAttributes = attrs.getLength ();

        for ( int i=0; i < nAttributes; i++ )
        {
            // Extract the current child from the collection.
            Node node = attrs.item ( i );

            switch ( node.getNodeType () )
            {
            case Node.ATTRIBUTE_NODE:   // tag attributes
                Attr attr = (Attr) node;
                name = attr.getNodeName ();
                String value = attr.getValue ();

                // setAttribute rejects null arguments, so a null name or value is skipped.
                if ( name != null && value != null )
                    dst.setAttribute ( name, value );

                break;

            default:                    // nothing
                break;
            }
        }

        // Collect element data.
        NodeList children = elem.getChildNodes ();
        // The count is taken once because the child list is live: with bNS false each pass removes
        // a node and shrinks it.
        int nKids = children.getLength ();
        // With bNS false this stays 0, because removing the processed node moves the next one to
        // index 0.
        int pCurrent = 0;

        for ( int i=0; i < nKids; i++ )
        {
            // Extract the current child from the collection.
            Node node = children.item ( pCurrent );

            // Dispatch based on the node type.
            switch ( node.getNodeType () )
            {
            case Node.ELEMENT_NODE:
                // Depth-first: the child's subtree is fully built (and, with bNS false, emptied)
                // before the child is detached.
                dst.addChild ( build ( (Element) node, bNS ) );
                break;

            // Text and CDATA are joined into one string, including whitespace between child
            // elements: <a> <b/>x</a> gives " x".
            case Node.TEXT_NODE:        // text (also whitespace)
            case Node.CDATA_SECTION_NODE:
                dst.appendText ( node.getNodeValue () );
                break;

            default:                    // nothing
                break;
            }

            // Release the source node, or advance.
            if ( !bNS )
                elem.removeChild ( node );
            else
                pCurrent++;
        }

        return dst;
    }
}
