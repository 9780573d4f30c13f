package com.cylavan.xml;

import com.cylavan.util.Assert;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The XMLElement class defines a XML element contained in a
 * document. The element may optionally contain text, attributes
 * and child elements.
 */
public final class XMLElement
{
// .Constants

    // Empty string.
    private final static String EMPTY = "";

    // Namespace separator.
    private final static String NS = ":";

// .Construction and services

    /**
     * Retrieve the (unqualified) element name.
     * @return element name (excluding the namespace).
     */
    public String getName ()
    {
        return m_name;
    }

    /**
     * Retrieve the qualified element name.
     * @return full element name (including the namespace).
     */
    public String getQualifiedName ()
    {
        return m_fullname;
    }

    /**
     * Retrieve the child elements, in the order they were added.
     * @return collection of child elements.
     */
    public XMLElement[] getChildren ()
    {
        // A new array is returned each call, so changes to it do not affect the children;
        // NO_CHILDREN is shared but has no slots to change.
        if ( m_children != null )
            return (XMLElement[]) m_children.toArray ( new XMLElement[m_children.size ()] );
        else
            return NO_CHILDREN;
    }

    /**
     * Retrieve the collection of child elements with the specified name.
     * @param name child name.
     * @return child element collection (empty collection if no
     *         elements match the specified name).
     * @exception NullArgumentException if name is null.
     */
    public XMLElement[] getChildren ( String name )
    {
        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        // A name containing ':' always yields an empty array. Matching uses the local name, so
        // "item" also finds "x:item".
        if ( m_children != null && name.indexOf ( XMLElement.NS ) < 0 )
        {
            // Create an array for search.
            Object[] array = m_children.toArray ();

            // Collect matches.
            Vector hits = new Vector ();

            // Iterate over all child elements.
            for ( int i=0; i < array.length; i++ )
            {
                // Get the current element.
                XMLElement child = (XMLElement) array[i];

                // Match on name (only).
                if ( child.getName ().equals ( name ) )
                    hits.addElement ( child );
            }

            return (XMLElement[]) hits.toArray ( new XMLElement[hits.size ()] );
        }
        else
            return NO_CHILDREN;
    }

    /**
     * Retrieve the first child element with the specified name.  Returns null
     * if no child has the specified name.
     * @param name child name.
     * @return child element (possibly null).
     * @exception NullArgumentException if name is null.
     */
    public XMLElement getChild ( String name )
    {
        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        // As getChildren(name), this matches the local name, so "item" also finds "x:item"; a
        // name containing ':' always gives null.
        if ( m_children != null && name.indexOf ( XMLElement.NS ) < 0 )
        {
            // Create an array for search.
            Object[] array = m_children.toArray ();

            // Iterate over all child elements.
            for ( int i=0; i < array.length; i++ )
            {
                // Get the current element.
                XMLElement child = (XMLElement) array[i];

                // Match on name (only).
                if ( child.getName ().equals ( name ) )
                    return child;
            }
        }

        // No match.
        return null;
    }

    /**
     * Removes the specified child from the list of child elements.
     */
    public void removeChild ( XMLElement child )
    {
        // Only the first occurrence is removed; a childless element or an absent child is left
        // unchanged.
        if ( m_children != null )
            m_children.remove ( child );
    }

    /**
     * Retrieve the value of the named attribute. If no
     * such attribute is defined for this element the null is returned.
     * @param name attribute name.
     * @return attribute value (possibly null).
     * @exception NullArgumentException if name is null.
     */
    public String getAttributeValue ( String name )
    {
        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        // Keys are the names given to setAttribute, which DOMBuilder passes qualified; a name
        // containing ':' always returns null.
        if ( m_attributes != null && name.indexOf ( XMLElement.NS ) < 0 )
            return (String) m_attributes.get ( name );
        else
            return null;
    }

    /**
     * Retrieve the attribute collection defined for this
     * element, each attribute with its value (prefixed names
     * included).
     * @return attribute collection.
     */
    public XMLAttribute[] getAttributes ()
    {
        if ( m_attributes != null )
        {
            XMLAttribute[] attrs = new XMLAttribute[m_attributes.size ()];
            // Order follows the Hashtable's key iteration, not source order.
            Object[] keys = m_attributes.keySet ().toArray ();

            int pValue = 0;

            for ( int i = 0; i < keys.length; i++ )
            {
                String name = (String) keys[i];
                String value = (String) m_attributes.get ( name );
                attrs[pValue++] = new XMLAttribute ( this, name, value );
            }

            return attrs;
        }
        else
            return NO_ATTRIBUTES;
    }

    /**
     * Retrieve the text value of this element.
     * @return text value (empty string if there is none).
     */
    public String getText ()
    {
        // Text accumulates across all text and CDATA children, so mixed content is joined:
        // "a<b/>c" gives "ac".
        return ( m_text != null ) ? m_text.toString () : EMPTY;
    }

// .Implementation

    /**
     * Construct an XML element.
     * @param name full element name.
     */
    XMLElement ( String name )
    {
        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        // Initialize data.
        m_text = null;
        m_children = null;
        m_attributes = null;

        // Record full name.
        m_fullname = name;
        // "x:item" gives the local name "item"; a name without ':' serves as both names.
        m_name = m_fullname;

        // Strip off any namespace specification.
        int splitter = m_name.lastIndexOf ( XMLElement.NS );

        if ( splitter >= 0 )
            m_name = m_name.substring ( splitter + 1 );
    }

// .Data definitions

    // Static source arrays.
    private final static XMLElement[] NO_CHILDREN = new XMLElement[0];
    /**
     * Shared zero-length arrays returned when a collection was never created.
     */
    private final static XMLAttribute[] NO_ATTRIBUTES = new XMLAttribute[0];

    // Element name.
    private String m_name;

    // Full element name.
    private String m_fullname;

    // Element text.
    private StringBuffer m_text;

    // Collection of child elements.
    private Vector m_children;

    // Collection of attributes.
    private Hashtable m_attributes;

    /**
     * Adds text to the end of the composite text string for this element.
     * @param text text to add.
     */
    void appendText ( String text )
    {
        if ( text == null )
            Assert.nullArgument ( "String", "text" );

        // Created lazily, so an element without text keeps m_text null and getText returns the
        // empty string.
        if ( m_text == null )
            m_text = new StringBuffer ();

        m_text.append ( text );
    }

    /**
     * Insert a child into this element's collection. Children are really
     * elements, which may contain sub elements and also text.
     * @param child child element.
     */
    void addChild ( XMLElement child )
    {
        if ( child == null )
            Assert.nullArgument ( "Element" );

        // Created lazily; a null vector means no children, and the getters return NO_CHILDREN.
        if ( m_children == null )
            m_children = new Vector ();

        m_children.addElement ( child );
    }

    /**
     * Set the named attribute value.
     */
    void setAttribute ( String name, String value )
    {
        if ( name == null )
            Assert.nullArgument ( "String", "name" );

        if ( value == null )
            Assert.nullArgument ( "String", "value" );

        if ( m_attributes == null )
            m_attributes = new Hashtable ();

        // A repeated name replaces the earlier value.
        m_attributes.put ( name, value );
    }
}
