/*
 * Models a link between a task and its predecessor as a versioned object with four values: task
 * ID, predecessor ID, lag time and predecessor type. Type maps server metadata names onto typed
 * Property subclasses, and PropertyCollection resolves them into fields that the getters read
 * through getProperties(). Changes made through setValue raise a dirty flag until markClean clears
 * it. The new-object constructor seeds its values through cacheValue, which leaves the flag down.
 * WebCacheTaskDependency is a proxy that forwards each call to the wrapped dependency, and
 * PredecessorType converts between the link kinds and enumerated property values.
 */
package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;

public final class TaskDependency
    extends VersionedObject
{
    /**
     * Raised by every successful setValue, including setLagTime and setPredecessorType, and
     * cleared only by markClean. Values seeded through the constructors or cacheValue leave it
     * untouched, so a freshly built dependency reports clean.
     */
    private boolean m_isDirty = false;

    /**
     * Proxy used by the web cache layer. Every accessor and mutator forwards to the wrapped
     * TaskDependency, so setLagTime through the proxy marks the underlying dependency dirty.
     */
    public static final class WebCacheTaskDependency
    {
        ArtifactCacheManager.Context m_context;
        TaskDependency m_dependency;

        WebCacheTaskDependency(final ArtifactCacheManager.Context context, 
                               final TaskDependency dependency )
        {
            m_context = context;
            m_dependency = dependency;
        }

        public int getTaskID()
        {
            return( m_dependency.getTaskID() );
        }

        public int getID()
        {
            return( m_dependency.getID() );
        }

        public boolean isDirty()
        {
            return( m_dependency.isDirty() );
        }

        public int getPredecessorID()
        {
            return( m_dependency.getPredecessorID() );
        }

        public int getLagTime()
        {
            return( m_dependency.getLagTime() );
        }

        public void setLagTime( final int lagTime )
        {
            m_dependency.setLagTime(lagTime);
        }

        public TaskDependency.PredecessorType getPredecessorType()
        {
            return( m_dependency.getPredecessorType() );
        }

        public void setPredecessorType( final PredecessorType predType )
        {
            m_dependency.setPredecessorType( predType );
        }

        /**
         * Two proxies are equal when their wrapped dependencies are equal by
         * TaskDependency.equals, even when they are distinct wrapper objects holding different
         * contexts.
         */
        public boolean equals( final Object obj )
        {
            boolean isEqual;

            if( this == obj )
            {
                isEqual = true;
            }
            else if( obj instanceof WebCacheTaskDependency )
            {
               WebCacheTaskDependency dependency =
                    (WebCacheTaskDependency)obj;
               isEqual = dependency.m_dependency.equals(m_dependency);
            }
            else
            {
               isEqual = false;
            }

            return( isEqual );
        }

        /**
         * Delegating keeps hashCode consistent with equals, which compares only the wrapped
         * dependency.
         */
        public int hashCode()
        {
            return( m_dependency.hashCode() );
        }
    }

    /**
     * Four link kinds identified by the integer IDs 0 to 3. getCode returns the same ID, and
     * fromValue matches it against EnumeratedValue.getCode().
     */
    public static final class PredecessorType
        extends EnumeratedValue
    {
        private PredecessorType( final int id )
        {
            m_id = id;
        }

        public int getID()
        {
            return( m_id );
        }

        public int getCode()
        {
            return( getID() );
        }

        public static final PredecessorType FINISH_START  = new PredecessorType(0),
                                            START_FINISH  = new PredecessorType(1),
                                            FINISH_FINISH = new PredecessorType(2),
                                            START_START   = new PredecessorType(3);

        /**
         * Search order for fromValue and fromID; a new constant must be added here as well, or
         * neither lookup will return it.
         */
        public static final PredecessorType[] ALL = new PredecessorType[]
        {
            FINISH_START,
            START_FINISH,
            FINISH_FINISH,
            START_START
        };

        /**
         * Resolves an enumerated value taken from the StDependencyType property. It first looks
         * for a constant whose ID equals the value's code and that sameServer accepts, copies the
         * value's state into that shared constant and returns it. Failing that, it builds a fresh
         * instance carrying the code. For example, code 3 passing sameServer yields START_START,
         * while code 7 yields a new PredecessorType(7). A null value, or one from any other
         * property, returns null.
         */
        public static PredecessorType fromValue( EnumeratedValue value )
        {
            if( value != null &&
                value.getParentProperty() instanceof TaskDependency.Type.PredecessorTypeProperty )
            {
                for( int i = 0; i < ALL.length; i++ )
                {
                    if( ALL[i].getID() == value.getCode() &&
                        sameServer(ALL[i], value) )
                    {
                        value.copyInto(ALL[i]);
                        return( ALL[i] );
                    }
                }
            }

            // Reached only when no constant matched, either because the code has no constant or
            // because sameServer rejected it. equals still treats the fresh instance as equal to a
            // constant with the same ID.
            if( value != null &&
                value.getParentProperty() instanceof TaskDependency.Type.PredecessorTypeProperty )
            {
                PredecessorType enumVal = new PredecessorType(value.getCode());
                value.copyInto(enumVal);
                return( enumVal );
            }

            return( null );
        }

        /**
         * Linear lookup over ALL; an ID outside 0 to 3, such as 5, returns null, and
         * createInstance passes that null on.
         */
        public static PredecessorType fromID( int id )
        {
            for( int i = 0; i < ALL.length; i++ )
            {
                if( ALL[i].getID() == id )
                {
                    return( ALL[i] );
                }
            }

            return( null );
        }

        /**
         * Identity is the ID alone, so an instance built by fromValue with ID 0 equals
         * FINISH_START, and hashCode returns that same ID.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj instanceof PredecessorType)
                return m_id == ((PredecessorType)obj).m_id;

            return false;
        }

        public int hashCode()
        {
            return m_id;
        }

        private static final long serialVersionUID = 4771300753803961685L;
        private final int m_id;
    }

    /**
     * Metadata type for dependency objects: it maps each property's internal name to a typed
     * Property subclass and builds the PropertyCollection that TaskDependency's getters read from.
     */
    public static final class Type
        extends VersionedObject.Type
    {
        public static final String NAME = "Dependencies";

        protected Type(Server server, com.cylavan.Type.MetaData meta)
        {
            super(server, meta);
        }

        /**
         * Each listed internal name gets its specific subclass, and any other name falls through
         * to the superclass. These strings must match those passed to find in PropertyCollection,
         * whose casts depend on the classes created here.
         */
        protected Property getProperty(Property.MetaData meta)
        {
            String internalName = meta.getInternalName();
            if(internalName.equals("CreatedUserID"))
                return new LiveObject.Type.CreatedByProperty(this, meta);
            if(internalName.equals("CreatedTime"))
                return new LiveObject.Type.CreatedTimeProperty(this, meta);
            if(internalName.equals("DeletedUserID"))
                return new LiveObject.Type.DeletedByProperty(this, meta);
            if(internalName.equals("DeletedTime"))
                return new LiveObject.Type.DeletedTimeProperty(this, meta);
            if(internalName.equals("ModifiedUserID"))
                return new TrackedObject.Type.ModifiedByProperty(this, meta);
            if(internalName.equals("ModifiedTime"))
                return new TrackedObject.Type.ModifiedTimeProperty(this, meta);
            if(internalName.equals("EndModifiedTime"))
                return new TrackedObject.Type.EndModifiedTimeProperty(this, meta);
            if(internalName.equals("ID"))
                return new TypedResource.Type.IDProperty(this, meta);
            if(internalName.equals("CommentID"))
                return new VersionedObject.Type.CommentIDProperty(this, meta);
            if(internalName.equals("ShortComment"))
                return new VersionedObject.Type.ShortCommentProperty(this, meta);
            if(internalName.equals("RevisionNumber"))
                return new VersionedObject.Type.RevisionNumberProperty(this, meta);
            if(internalName.equals("RevisionFlags"))
                return new VersionedObject.Type.RevisionFlagsProperty(this, meta);
            if(internalName.equals("StDependencyLagTime"))
                return new Type.LagTimeProperty(this, meta);
            if(internalName.equals("StDependencyPredecessorID"))
                return new Type.PredecessorProperty(this, meta);
            if(internalName.equals("StDependencyTaskID"))
                return new Type.TaskProperty(this, meta);
            if(internalName.equals("StDependencyType"))
                return new Type.PredecessorTypeProperty(this, meta);
            else
                return super.getProperty(meta);
        }

        protected com.cylavan.PropertyCollection newPropertyCollection(Property aprop[])
        {
            return new PropertyCollection(this, aprop);
        }

        /**
         * Resolves every property by internal name once, at construction, into typed fields. Each
         * cast succeeds only because getProperty created that subclass for the same name.
         */
        public static final class PropertyCollection
            extends com.cylavan.PropertyCollection
        {
            public final LiveObject.Type.CreatedByProperty CREATED_BY;
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME;
            public final LiveObject.Type.DeletedByProperty DELETED_BY;
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME;
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY;
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME;
            public final TypedResource.Type.IDProperty ID;
            public final VersionedObject.Type.CommentIDProperty COMMENT_ID;
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT;
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER;
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS;
            public final LagTimeProperty LAG_TIME;
            public final PredecessorProperty PREDECESSOR;
            public final TaskProperty TASK;
            public final PredecessorTypeProperty PREDECESSOR_TYPE;

            protected PropertyCollection(Type type, Property aprop[])
            {
                super(type, aprop);
                CREATED_BY = (LiveObject.Type.CreatedByProperty)find("CreatedUserID");
                CREATED_TIME = (LiveObject.Type.CreatedTimeProperty)find("CreatedTime");
                DELETED_BY = (LiveObject.Type.DeletedByProperty)find("DeletedUserID");
                DELETED_TIME = (LiveObject.Type.DeletedTimeProperty)find("DeletedTime");
                MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty)find("ModifiedUserID");
                MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty)find("ModifiedTime");
                END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty)find("EndModifiedTime");
                ID = (TypedResource.Type.IDProperty)find("ID");
                COMMENT_ID = (VersionedObject.Type.CommentIDProperty)find("CommentID");
                SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty)find("ShortComment");
                REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty)find("RevisionNumber");
                REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty)find("RevisionFlags");
                LAG_TIME = (LagTimeProperty)find("StDependencyLagTime");
                PREDECESSOR = (PredecessorProperty)find("StDependencyPredecessorID");
                TASK = (TaskProperty)find("StDependencyTaskID");
                PREDECESSOR_TYPE = (PredecessorTypeProperty)find("StDependencyType");
            }
        }


        public static final class LagTimeProperty
            extends IntegerProperty
        {
            public static final String NAME = "StDependencyLagTime";

            LagTimeProperty( Type type, Property.MetaData meta )
            {
                super(type, meta);
            }
        }


        public static final class TaskProperty
            extends IntegerProperty
        {
            public static final String NAME = "StDependencyTaskID";

            TaskProperty( Type type, Property.MetaData meta )
            {
                super(type, meta);
            }
        }


        public static final class PredecessorProperty
            extends IntegerProperty
        {
            public static final String NAME = "StDependencyPredecessorID";

            PredecessorProperty( Type type, Property.MetaData meta )
            {
                super(type, meta);
            }
        }


        /**
         * Enumerated property holding the link kind; it translates by ID between PredecessorType
         * constants and the property's own EnumeratedValue entries.
         */
        public static final class PredecessorTypeProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "StDependencyType";

            PredecessorTypeProperty( Type type, Property.MetaData meta )
            {
                super(type, meta);
            }

            /**
             * Unknown IDs give null because fromID returns null for them.
             */
            protected EnumeratedValue createInstance( int id )
            {
                return( PredecessorType.fromID(id) );
            }

            /**
             * Maps a constant to the property's matching entry by ID through findValue; null maps
             * to null.
             */
            public EnumeratedValue fromValue( PredecessorType pred )
            {
                if( pred == null )
                {
                    return( null );
                }
                else
                {
                    return( findValue(pred.getID()) );
                }
            }

            /**
             * Lets callers pass a PredecessorType directly: it is swapped for the property's
             * EnumeratedValue before the superclass conversion sees it. Any other object passes
             * through unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues( Object value )
            {
                if( value instanceof PredecessorType )
                {
                    value = fromValue((PredecessorType) value);
                }

                return( super.toEnumeratedValues(value) );
            }
        }
    }


    /**
     * The cast relies on the collection having been built by Type.newPropertyCollection, which
     * creates a Type.PropertyCollection.
     */
    public Type.PropertyCollection getProperties()
    {
        return (Type.PropertyCollection)getType().getProperties();
    }

    TaskDependency( TypedResource.TypedResource_Data data,
                    Type type )
    {
        super(type, data);
    }

    /**
     * Builds a new dependency. initNew runs first, then each value is written straight into the
     * cached data by cacheValue, so the object starts with these values but is not dirty. The type
     * argument is the raw PredecessorType ID, for example 0 for FINISH_START.
     */
    TaskDependency( final int predecessorID,
                    final int taskID,
                    final int lagTime,
                    final int type,
                    final Type taskDependencyType )
    {
        super( taskDependencyType );
        initNew();

        cacheValue( Type.TaskProperty.NAME,
                    new Integer(taskID) );

        cacheValue( Type.PredecessorProperty.NAME,
                    new Integer(predecessorID) );

        cacheValue( Type.LagTimeProperty.NAME,
                    new Integer(lagTime) );

        cacheValue( Type.PredecessorTypeProperty.NAME,
                    new Integer(type) );
    }

    public int getTaskID()
    {
        return getIntegerValue(getProperties().TASK);
    }

    public int getID()
    {
        return getIntegerValue(getProperties().ID);
    }

    public int getPredecessorID()
    {
        return getIntegerValue(getProperties().PREDECESSOR);
    }

    public int getLagTime()
    {
        return getIntegerValue(getProperties().LAG_TIME);
    }

    public void setLagTime( final int lagTime )
    {
        setValue( getProperties().LAG_TIME,
                  new Integer(lagTime) );
    }

    /**
     * Reads the stored enumerated values and resolves the first one through
     * PredecessorType.fromValue. An empty array passes null, so the result is null when no type is
     * stored.
     */
    public PredecessorType getPredecessorType()
    {
        EnumeratedValue values[] =
            getEnumeratedValues( getProperties().PREDECESSOR_TYPE );

        return( PredecessorType.fromValue((values.length == 0) ? null :
                                                                 values[0]) );
    }

    /**
     * Stores the raw ID rather than the constant. predType must not be null, since getID is called
     * on it. Like setLagTime, this marks the dependency dirty through setValue.
     */
    public void setPredecessorType( final PredecessorType predType )
    {
        setValue( getProperties().PREDECESSOR_TYPE,
                  new Integer(predType.getID()) );
    }

    /**
     * The flag is raised only after the superclass stores the value, so a NoSuchPropertyException
     * or ClassCastException from super leaves the flag as it was. The previous value is returned
     * as super gave it.
     */
    public Object setValue( com.cylavan.Property prop, Object value )
        throws NoSuchPropertyException, ClassCastException
    {
        Object oldValue =
            super.setValue(prop, value);

        m_isDirty = true;

        return( oldValue );
    }

    public boolean isDirty()
    {
        return( m_isDirty );
    }

    /**
     * Package-private; clears the flag that setValue raises.
     */
    void markClean()
    {
        m_isDirty = false;
    }

    /**
     * Writes straight into the cached TypedResource_Data by property ID, resolving the name
     * through the type's property collection. It bypasses setValue and so never marks the object
     * dirty.
     */
    protected void cacheValue( final String propertyName, final Object value )
    {
        ((TypedResource.TypedResource_Data)getCachedObject()).putByPid( getType().getProperties().find(propertyName).getID(),
                                                                        value );
    }

    /**
     * Builds a detached dependency with the same four values through the new-object constructor,
     * then sets its ID to match. A predecessor type must be present, since getID is called on the
     * result of getPredecessorType.
     */
    public TaskDependency copy()
    {
        Server        server = getServer();
        TaskDependency depend = new TaskDependency( getPredecessorID(),
                                                    getTaskID(),
                                                    getLagTime(),
                                                    getPredecessorType().getID(),
                                                    server.getTypes().TASK_DEPENDENCY );

        depend.setIntegerValue( getProperties().ID,
                                getID() );

        return( depend );
    }

    /**
     * Equal when ID, lag time, predecessor ID, task ID and predecessor type all match. The type
     * comparison needs a non-null type on this object.
     */
    public boolean equals( final Object obj )
    {
        if (this == obj)
        {
            return true;
        }
        else if( (obj != null) && (obj instanceof TaskDependency) )
        {
            TaskDependency depend = (TaskDependency)obj;

            return( (getID() == depend.getID()) &&
                    (getLagTime() == depend.getLagTime()) &&
                    (getPredecessorID() == depend.getPredecessorID()) &&
                    (getTaskID() == depend.getTaskID()) &&
                    (getPredecessorType().equals(depend.getPredecessorType())) );
        }
        else
        {
            return( false );
        }
    }
}
