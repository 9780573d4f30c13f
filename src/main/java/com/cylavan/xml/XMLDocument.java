package com.cylavan.xml;

import com.cylavan.util.Assert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The XMLDocument class defines the "rootness" of an XML document,
 * and is responsible for creating element trees from read streams or
 * for writing element trees into a written stream.
 */
public final class XMLDocument
{
// .Entry points

    /**
     * Allocate an XML document from a named file.
     * @param file file input.
     * @param bNS true to keep the underlying DOM tree intact.
     * @return XML document.
     */
    public static XMLDocument build ( File file, boolean bNS )
        throws FileNotFoundException, IOException, XMLException
    {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file fails.
        InputStream in = null;

        try
        {
            in = new BufferedInputStream ( new FileInputStream ( file ), 64*1024 );
            // Parse errors still reach the finally block, so the file is closed on every path.
            return Builder.build ( in, bNS );
        }
        finally
        {
            if ( in != null )
                in.close ();
        }
    }

    /**
     * Allocate an XML document from a byte array.
     * @param data array of bytes.
     * @param bNS true to keep the underlying DOM tree intact.
     * @return XML document.
     */
    public static XMLDocument build ( byte[] data, boolean bNS )
        throws IOException, XMLException
    {
        // The stream is closed only after a successful parse; closing a ByteArrayInputStream has
        // no effect, so nothing is held on failure.
        InputStream in = null;

        // Use a ByteArrayInputStream.
        in = new ByteArrayInputStream ( data );

        // Parse the document.
        XMLDocument doc = Builder.build ( in, bNS );

        // Cleanup.
        in.close ();

        return doc;
    }

    /**
     * Allocate an XML document from an InputStream.
     * @param in InputStream.
     * @param bNS true to keep the underlying DOM tree intact.
     * @return document instance.
     */
    public static XMLDocument build ( InputStream in, boolean bNS )
        throws IOException, XMLException
    {
        // The stream is neither buffered nor closed here; the caller owns it.
        return Builder.build ( in, bNS );
    }

    /**
     * Write this XML document to a named file.
     * @param file target file.
     */
    public void write ( File file )
        throws FileNotFoundException, IOException, XMLException
    {
        OutputStream out = null;

        try
        {
            // 64*1024 gives a 65536-byte buffer; close in the finally block flushes it, so partial
            // output is written even when writing fails.
            out = new BufferedOutputStream ( new FileOutputStream ( file ), 64*1024 );
            Writer.write ( this, out );
        }
        finally
        {
            if ( out != null )
                out.close ();
        }
    }

    /**
     * Write this XML document to a stream.
     * @param out output stream.
     * @throws IOException on a stream error.
     * @throws XMLException on any other error.
     */
    public void write ( OutputStream out )
        throws IOException, XMLException
    {
        // The stream is left open; the caller owns and closes it.
        Writer.write ( this, out );
    }

// .Construction and services

    /**
     * Retrieve the root element.
     * @return root element.
     */
    public XMLElement getRootElement ()
    {
        return m_root;
    }

// .XMLDocument implementation

    /**
     * Constructor.
     */
    XMLDocument ( Object impl, XMLElement root )
    {
        // The root is required; the implementation object is stored unchecked and is what Writer
        // dispatches on.
        if ( root == null )
            Assert.nullArgument ( "Element" );

        m_root = root;
        m_impl = impl;
    }

    Object getImplementation ()
    {
        return m_impl;
    }

// .Data definitions

    // Root element.
    private XMLElement m_root;

    // Underlying implementation reference.
    private Object m_impl;
}
