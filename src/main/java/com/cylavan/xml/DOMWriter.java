package com.cylavan.xml;

import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This class creates a byte stream from an element tree.
 */
class DOMWriter
{

// .Entry points

    /**
     * Writes the specified object to the output stream.
     */
    public void write ( Document doc, OutputStream os )
        throws XMLException
    {
        // Every failure, including stream errors the transformer reports, surfaces as
        // XMLException.
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance ();
            // A transformer with no stylesheet copies the DOM tree unchanged to the stream, using
            // default output properties.
            Transformer transformer = factory.newTransformer ();
            DOMSource source = new DOMSource ( doc );
            StreamResult result = new StreamResult ( os );
            transformer.transform ( source, result );
        }

        catch ( Exception e )
        {
            // Encapsulate the exception.
            throw new XMLException ( e );
        }
    }
}
