package com.cylavan;

import java.util.Hashtable;

class TypedResource_VariantMatrix_Marshaler implements VariantMatrix_Marshaler
{

    /**
     * Maps stream column n to the type's property index; filled by setPropertyIdAt.
     */
    public int[] m_indices;
    public Type m_type;
    public Hashtable m_IDsToData;

    public TypedResource_VariantMatrix_Marshaler(Type type, Hashtable IDsToData)
    {
        super();
        m_type = type;
        m_IDsToData = IDsToData;
    }
    
    public void setPropertyCount(int propCount)
    {
        // Must run before setPropertyIdAt, which writes into this array.
        m_indices = new int[ propCount ];
    }
    
    public Property setPropertyIdAt(int n, int pid)
    {
        // We don't throw exceptions if the property is null.
        // We treat it as information which should be ignored.
        
        // note, unknown PIDs are allowed.
        // they will not map to a known property, and thus
        // their contents will be ignored.
        m_indices[n] = m_type.indexForPid(pid);
        // Returns null for a PID the type does not know; its column index is stored regardless.
        return m_type.getProperties().find(pid);
    }
    
    
    public Object startItem(int cc)
    {
        // Items whose cache code has no entry give null, and setProperty then discards their
        // values.
        return m_IDsToData.get(new Integer(cc));
    }

    public void setProperty(Object resource, int n, Object value)
    {
        if (resource != null)
            ((TypedResource.TypedResource_Data)resource).put( m_indices[n], value );
    }
    
    public void startItems(int n) {}
    public void endItem(Object resource) {}
    public void endItems() {}
}
