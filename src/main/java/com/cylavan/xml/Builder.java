package com.cylavan.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static dispatcher for document builders.
 */
class Builder
{
//.Entry points

    /**
     * Allocate a DOM document from the specified stream.
     */
    static XMLDocument build ( InputStream s, boolean bNS )
        throws IOException, XMLException
    {
        // Each call uses a fresh DOMBuilder, which keeps no fields, so nothing carries over
        // between builds.
        return new DOMBuilder().build ( s, bNS );
    }
}
