package com.cylavan;

/**
 * Call order: setPropertyCount, setPropertyIdAt per column, startItems, then startItem,
 * setProperty per column and endItem per item, then endItems.
 */
interface VariantMatrix_Marshaler
{
    /**
    Called prior to setPropertyIdAt()
    */
    public void setPropertyCount(int propCount); 
    
    /**
     Called prior to any setProperty()
    */
    public Property setPropertyIdAt(int n, int pid);
    
    
    public void startItems(int count);
    
    public Object startItem(int cc);

    /**
    Called for every item property.
    */
    public void setProperty(Object resource, int n, Object value);
    
    public void endItem(Object resource);

    public void endItems();
}
