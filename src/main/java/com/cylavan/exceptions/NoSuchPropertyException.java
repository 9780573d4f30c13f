/*
 * Defines an unchecked exception for a property lookup that fails by name or by numeric id. Each
 * constructor builds its message from a format key and remembers whichever identifier it was
 * given.
 */
package com.cylavan.exceptions;

public final class NoSuchPropertyException extends RuntimeException
{
    private static final long serialVersionUID = -1840011548728898266L;

    NoSuchPropertyException(String reason)
    {
        super(reason);
        m_name = null;
        m_nID = -1;
    }

    NoSuchPropertyException(String oType, String strName)
    {
        super(Res.formatKey("NO_SUCH_PROPERTY_WITH_NAME_FMT", new Object[]
        {
            oType, strName
        }));
        m_name = strName;
        m_nID = -1;
    }

    /**
     * The id appears in the message as lowercase hex with a 0x prefix, so 255 becomes "0x ff"
     * without the space, i.e. "0xff".
     */
    NoSuchPropertyException(String oType, int iPropId)
    {
        super(Res.formatKey("NO_SUCH_PROPERTY_WITH_ID_FMT", new Object[]
        {
            oType, "0x" + Integer.toHexString(iPropId)
        }));
        // -1 marks "no id" for the by-name and plain-reason constructors, so callers should check
        // getPropertyName for null first.
        m_nID = iPropId;
        m_name = null;
    }

    public String getPropertyName()
    {
        return m_name;
    }

    public int getPropertyID()
    {
        return m_nID;
    }

    private String m_name;
    private int m_nID;
}
