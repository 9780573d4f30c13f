package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.util.Vector;

/**
 * This class is the base class for all of the objects that can be stored in a
 * folder (for example, files and topics).
 */

public abstract class LiveObject extends TypedResource
{

    /**
     * Create a detached LiveObject. Constructor for internal use only.
     * 
     * @param type
     *            the LiveObject.Type of the LiveObject.
     */
    protected LiveObject(com.cylavan.Type type)
    {
        super(type);
    }

    /**
     * Initialize an attached LiveObject. Constructor for internal use only.
     * 
     * @param type
     *            the type of this object.
     * @param data
     *            the property-value data.
     */
    protected LiveObject(com.cylavan.Type type, TypedResource_Data data)
    {
        super(type, data);
    }

    /**
     * Get the date and time when this object was created.
     * 
     * @return The date and time when this object was created.
     */
    public DateTime getCreatedTime()
    {
        // Looked up by property name on this object's type.
        return getDateTimeValue(getType().getProperties().find(Type.CreatedTimeProperty.NAME));
    }

    /**
     * This method gets the user who created this object.
     * 
     * @return The user who created this object.
     */
    public User getCreatedBy()
    {
        return (User) getValue(getType().getProperties().find(Type.CreatedByProperty.NAME));
    }

    /**
     * Wraps this object in a web cache proxy for the given context.
     * 
     * @return the WebCacheLiveObject proxy
     */
    WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheLiveObject(context, this);
    }

    /**
     * This is the web cache proxy for the LiveObject object.
     * 
     * <p>
     * The proxy reads from the wrapped object and, on the first change, selects
     * a writable copy through the ArtifactCacheManager of its context.
     * 
     * @see LiveObject
     */

    public static class WebCacheLiveObject
    {
        /**
         * Either argument being null is reported through Assert.nullArgument. A new proxy starts
         * read-only and reads from the object it was given.
         */
        WebCacheLiveObject(ArtifactCacheManager.Context context,
                com.cylavan.LiveObject obj)
        {
            if (((context == null) || (obj == null)))
                Assert.nullArgument("context == null || lo == null");

            m_context = context;
            m_liveObject = obj;
            m_isWritable = false;
        }

        public Server.WebCacheServer getServer()
        {
            return m_context.getServer();
        }

        public ArtifactCacheManager.Context getContext()
        {
            return m_context;
        }

        public boolean isNew()
        {
            return m_liveObject.isNew();
        }

        public int getObjectID()
        {
            return m_liveObject.getObjectID();
        }

        public int getID()
        {
            return m_liveObject.getID();
        }

        /**
         * Refresh the object. This method will refresh the object data by
         * reloading it. This only happens when the object is not new and
         * has been made writable.
         */
        public void refresh()
        {
            if (!m_liveObject.isNew() && m_isWritable)
            {
                m_liveObject = getManager().refresh(m_context.getUserEx(),
                        m_liveObject);
                // Clearing the flag means the next change selects a writable copy again.
                m_isWritable = false;
            }
        }

        /**
         * Set the value of the property with the given name.
         */

        public void setValue(String PropertyName, Object obj)
        {
            // setValue(Property) calls makeWritable again; that second call does nothing once the
            // flag is set.
            makeWritable();
            setValue(m_liveObject.getType().getProperties().find(
                    PropertyName), obj);
        }

        /**
         * This method will return the value of the property with the given name.
         * 
         * @return the property value
         */
        public Object getValue(String PropertyName)
        {
            return getValue(m_liveObject.getType().getProperties().find(
                    PropertyName));
        }

        /**
         * This method will return the value of the given property.
         * 
         * @return the property value
         */
        public Object getValue(Property.WebCacheProperty property)
        {
            return getValue(property.m_property);
        }

        /**
         * This method will return the value of the given property; live
         * objects, users and groups are returned as proxies.
         * 
         * @return the property value
         */
        Object getValue(Property property)
        {
            Object result = null;

            Object val = m_liveObject.getValue(property);

            if (val instanceof com.cylavan.LiveObject)
            {
                result = ((com.cylavan.LiveObject) val).getProxy(m_context);
                return result;
            }
            else if (val instanceof com.cylavan.User[])
            {
                com.cylavan.User toConvert[] = (com.cylavan.User[]) val;
                Vector result1 = new Vector();
                for (int i = 0; i < toConvert.length; i++)
                {
                    // Null entries are dropped, so the result can be shorter than the input; three
                    // users with one null give two proxies.
                    if (toConvert[i] == null)
                        continue;
                    result1.add(toConvert[i].getProxy(m_context));
                }

                result = result1.toArray(new User.WebCacheUser[0]);
                return result;
            }
            else if (val instanceof com.cylavan.Group[])
            {
                com.cylavan.Group toConvert[] = (com.cylavan.Group[]) val;
                Vector result1 = new Vector();
                for (int i = 0; i < toConvert.length; i++)
                {
                    if (toConvert[i] == null)
                        continue;
                    result1.add(toConvert[i].getProxy(m_context));
                }

                result = result1.toArray(new Group.WebCacheGroup[0]);
                return result;
            }
            return val;
        }

        /**
         * Set the value of a particular property. Right now this is not usable
         * to set link properties b/c of their cross-view issues.
         */
        void setValue(int propId, Object value)
        {
            setValue(m_liveObject.getType().getProperties().find(
                    propId), value);
        }

        /**
         * Set the value of a particular property. Right now this is not usable
         * to set link properties b/c of their cross-view issues.
         */
        void setValue(Property property, Object obj)
        {
            makeWritable();

            // Proxies are unwrapped so the wrapped object receives the LiveObject itself, not its
            // proxy.
            if (obj instanceof WebCacheLiveObject)
                obj = ((WebCacheLiveObject) obj).m_liveObject;

            m_liveObject.setValue(property, obj);
        }

        /**
         * Set the value of a particular property. Right now this is not usable
         * to set link properties b/c of their cross-view issues.
         */
        public void setValue(Property.WebCacheProperty prop, Object obj)
        {
            makeWritable();

            if (obj instanceof WebCacheLiveObject)
                obj = ((WebCacheLiveObject) obj).m_liveObject;

            m_liveObject.setValue(prop.m_property, obj);

        }

        /**
         * This method will return the value of the property with the given id.
         * 
         * @return the property value
         */
        Object getValue(int nPropertyID)
        {
            return getValue(m_liveObject.getType().getProperties().find(
                    nPropertyID));
        }

        /**
         * The first change swaps the wrapped object for the copy the manager selects; later calls
         * reuse it. Values read earlier came from the object held before the swap.
         */
        void makeWritable()
        {
            if (!m_isWritable)
            {
                m_liveObject = getManager().select(m_context.getUserEx(),
                        m_liveObject);
                m_isWritable = true;
            }
        }

        /**
         * Returns the display name of the wrapped object.
         * 
         * @return String
         */
        public String getDisplayName()
        {
            return m_liveObject.getDisplayName();
        }

        /**
         * Tells whether the object has been made writable.
         * 
         * @return boolean true if the object is dirty, false otherwise
         */
        public boolean isDirty()
        {
            return m_isWritable;
        }

        ArtifactCacheManager getManager()
        {
            // A context with no cache manager is reported through Assert.nullArgument.
            ArtifactCacheManager arm = m_context.getArtifactCacheManager();

            if (arm == null)
            {
                Assert.nullArgument("arm == null");
            }

            return arm;
        }

        /**
         * Save changes to the local cache and to the server database.
         */
        public void update()
        {
            // Does nothing unless the proxy was made writable. Afterwards the wrapped object is
            // the one save returned, and the flag is cleared, so the next change selects again.
            if (m_isWritable)
            {
                ArtifactCacheManager arm = getManager();
                m_liveObject = JobRunner.save(m_context.getUserEx(), arm,
                        m_liveObject);
                m_isWritable = false;
            }
        }

        public String toCylaVanURL()
        {

            return m_context.getServerEx().getApplication().toCylaVanURL(
                    m_liveObject);

        }

        public com.cylavan.Type.WebCacheType getType()
        {
            com.cylavan.Type.WebCacheType result = null;

            com.cylavan.Type tmp = m_liveObject.getType();

            // A wrapped object with no type yields null rather than a proxy.
            if (tmp == null)
                return null;
            else
                result = tmp.getProxy(m_context);

            return result;

        }

        public void remove()
        {
            // Deletes whichever object is currently wrapped, writable or not.
            ArtifactCacheManager arm = getManager();
            JobRunner.delete(m_context.getUserEx(), arm, this.m_liveObject);
        }

        /**
         * Equality and hashCode follow the object wrapped at the moment, which makeWritable,
         * refresh and update replace.
         */
        public boolean equals(java.lang.Object obj)
        {
            if (this == obj)
                return true;

            if (obj instanceof LiveObject.WebCacheLiveObject)
            {
                return (((LiveObject.WebCacheLiveObject) obj).m_liveObject.equals(m_liveObject));
            }
            else
                return false;

        }

        public int hashCode()
        {

            return m_liveObject.hashCode();
        }

        public DateTime getCreatedTime()
        {
            return m_liveObject.getCreatedTime();
        }

        public User.WebCacheUser getCreatedBy()
        {
            User val = m_liveObject.getCreatedBy();

            if (val != null)
            {
                return (User.WebCacheUser) val.getProxy(m_context);
            }
            else
            {
                return null;
            }

        }

        // //----------------------------------------

        LiveObject m_liveObject;
        ArtifactCacheManager.Context m_context;
        boolean m_isWritable;
    }

    public abstract static class Type extends TypedResource.Type
    {
        /**
         * The name of this type.
         */
        public static final String NAME = "LiveObject";

        protected Type(Server server, com.cylavan.Type.MetaData data)
        {
            super(server, data);
        }

        public final static class SourceProperty extends LinkProperty
        {
            public final static String NAME = "Source";

            SourceProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class TargetProperty extends LinkProperty
        {
            public final static String NAME = "Target";

            TargetProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class WorkingFolderProperty extends TextProperty
        {
            public final static String NAME = "WorkingFolder";

            WorkingFolderProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class FlagsProperty extends IntegerProperty
        {
            public final static String NAME = "Flags";

            FlagsProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class CreatedTimeProperty extends DateTimeProperty
        {
            public final static String NAME = "CreatedTime";

            CreatedTimeProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class CreatedByProperty extends ObjectProperty
        {
            /**
             * The stored property name differs from the class name; getCreatedBy finds it by this
             * name.
             */
            public final static String NAME = "CreatedUserID";

            CreatedByProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class DeletedTimeProperty extends DateTimeProperty
        {
            public final static String NAME = "DeletedTime";

            DeletedTimeProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class DeletedByProperty extends ObjectProperty
        {
            public final static String NAME = "DeletedUserID";

            DeletedByProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class DescriptionProperty extends TextProperty
        {
            public final static String NAME = "Description";

            DescriptionProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        public final static class NameProperty extends TextProperty
        {
            public final static String NAME = "Name";

            NameProperty(Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }

        /**
         * Property of an object's global ID.
         */
        public final static class GlobalIDProperty extends TextProperty
        {
            public final static String NAME = "GlobalID";

            GlobalIDProperty(com.cylavan.Type type, Property.MetaData data)
            {
                super(type, data);
            }
        }
    }
}
