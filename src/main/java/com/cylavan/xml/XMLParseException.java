package com.cylavan.xml;

/**
 * The XMLParseException subclass provides information about errors
 * encountered during document parsing.
 */
public final class XMLParseException extends XMLException
{
// .Runtime identification

    private static final long serialVersionUID = 1682629507104323439L;

// .Constructions and services

    /**
     * Retrieve the error position.
     * @return line number within the source document.
     */
    public int getLineNumber ()
    {
        return m_nLine;
    }

    /**
     * Retrieve the error position.
     * @return column number within the source document.
     */
    public int getColumnNumber ()
    {
        return m_nOffset;
    }

// .Implementation

    /**
     * Constructor.
     * @param e carrier.
     * @param nLine error line;
     * @param nOffset error column.
     */
    XMLParseException ( Exception e, int nLine, int nOffset )
    {
        // The carrier is checked for null by the superclass; the position values come from
        // SAXParseException, which reports -1 when it cannot supply one.
        super ( e );

        // Both values are stored as given, with no range check.
        m_nLine = nLine;
        m_nOffset = nOffset;
    }

// .Data definitions

    // Line number.
    private int m_nLine;

    // Column number.
    private int m_nOffset;
}
