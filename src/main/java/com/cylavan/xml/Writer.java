package com.cylavan.xml;

import com.cylavan.util.Assert;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Static exit point for the xml writers.
 */
class Writer
{
//.Construction and services

    /**
     * Write the document through the writer matching its implementation.
     */
    public static void write ( XMLDocument doc, OutputStream os )
        throws XMLException
    {
        Object impl = doc.getImplementation ();

        // Only DOM-backed documents can be written; any other implementation object goes to
        // Assert.internalError.
        if ( impl instanceof Document )
            new DOMWriter ().write ( (Document) impl, os );
        else
            Assert.internalError ( "com.cylavan.xml.Writer.write(), type=" + impl.getClass ().getName () );
    }
}
