package com.cylavan.xml;

import com.cylavan.util.Assert;

/**
 * The XMLAttribute class represents an individual attribute of an
 * XML element. The name may optionally include a namespace prefix, in
 * which case getName() returns the "clean" name, and
 * getQualifiedName() returns the complete name. Attribute values are
 * returned as strings.
 */
public final class XMLAttribute
{
// .Constants

    // Namespace separator.
    private static final String NS = ":";
// .Construction and services

    /**
     * Retrieve the parent element.
     * @return the attribute's parent.
     */
    public XMLElement getParent ()
    {
        return m_parent;
    }

    /**
     * Retrieve the (unqualified) attribute name.
     * @return attribute name (without a namespace label).
     */
    public String getName ()
    {
        return m_name;
    }

    /**
     * Retrieve the qualified attribute name.
     * @return full attribute name.
     */
    public String getQualifiedName ()
    {
        return m_fullname;
    }

    /**
     * Retrieve the attribute value.
     * @return attribute value.
     */
    public String getValue ()
    {
        // The value is returned exactly as it was passed to the constructor.
        return m_value;
    }

// .XMLAttribute implementation

    /**
     * Construct an XML attribute from name/value
     * parts. The string name may contain an optional namespace
     * qualifier. This is separated into the raw name
     * (component following any ':') and the fully-qualified
     * name (including namespace).
     * @param parent parent element.
     * @param name fully-qualified name with optional namespace.
     * @param value string value.
     */
    XMLAttribute ( XMLElement parent, String name, String value )
    {
        if ( parent == null )
            Assert.nullArgument ( "XMLElement" );

        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        if ( value == null )
            Assert.nullArgument ( "String", "value" );

        // Record the parts.
        m_parent = parent;
        m_fullname = name;
        // Start from the full name; it is shortened below only when a prefix is present.
        m_name = m_fullname;
        m_value = value;

        // Strip off any namespace specification.
        int splitter = m_name.lastIndexOf ( XMLAttribute.NS );

        // Splits at the last ':', so "xml:lang" gives "lang" and "a:b:c" gives "c"; a trailing ':'
        // leaves an empty name.
        if ( splitter >= 0 )
            m_name = m_name.substring ( splitter + 1 );
    }

// .Data definitions

    // Parent element.
    private XMLElement m_parent;

    // Raw attribute name (no namespace).
    private String m_name;

    // Qualified attribute name.
    private String m_fullname;

    // Attribute value.
    private String m_value;
}
