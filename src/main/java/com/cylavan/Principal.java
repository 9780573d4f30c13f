/*
 * Abstract base for principals tracked by the server, declaring ID, name, property access and
 * lifecycle operations for subclasses; getProxy wraps the principal in a WebCachePrincipal whose
 * isDeleted, getID and getName read from the wrapped object.
 */
package com.cylavan;

public abstract class Principal extends TrackedObject
{
    public static class Type extends TrackedObject.Type
    {
        protected Type(Server s, com.cylavan.Type.MetaData m)
        {
            super(s, m);
        }
    }
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCachePrincipal(context, this);
    }
    /**
     * Holds the principal as m_liveObject, so each call reads the principal's current value.
     */
    public static class WebCachePrincipal extends TrackedObject.WebCacheTrackedObject
    {
        WebCachePrincipal(ArtifactCacheManager.Context context, Principal principal)
        {
            super(context, principal);
        }
        public boolean isDeleted()
        {
            return((Principal)m_liveObject).isDeleted();
        }
        public int getID()
        {
            return((Principal)m_liveObject).getID();
        }
        public String getName()
        {
            return((Principal)m_liveObject).getName();
        }
    }
    protected Principal(com.cylavan.Type t, TypedResource.TypedResource_Data d)
    {
        super(t, d);
    }
    public abstract int getID();
    public abstract String getName();
    public abstract void setName(String s);
    public abstract Object getValue(Property p);
    public abstract Object setValue(Property p, Object value);
    public abstract void update();
    public abstract Server getServer();
    public abstract void remove()
    	throws IllegalStateException;
    public abstract boolean isNew();
    public abstract boolean isDirty();
    public abstract boolean isDeleted();
}
