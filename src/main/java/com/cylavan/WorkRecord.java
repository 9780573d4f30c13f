/*
 * A work record is a versioned object that logs effort against a task: who did it, on what date,
 * hours worked, hours remaining, the parent task and free-text notes, each held as a typed
 * property. The nested Type builds the concrete property class for each server-supplied property
 * name, and its PropertyCollection exposes those properties as typed fields that the getters and
 * setters read. Every setter stores its value through the overridden setValue, which raises the
 * dirty flag; the new-record constructor clears that flag after seeding its defaults. readGuts and
 * writeGuts move the fields between the command stream and the property data in a fixed order.
 * WebCacheWorkRecord wraps a record for use inside a cache context.
 */
package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.TimeSpan;

import java.io.IOException;

public final class WorkRecord extends VersionedObject
{
    /**
     * The property factory and typed property collection shared by all work records on a server.
     */
    public static final class Type extends VersionedObject.Type
    {
        public static final String NAME = "WorkRecord";

        public static final class CommentProperty extends TextProperty
        {
            public static final String NAME = "StWorkComment";
            CommentProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        public static final class WorkedOnProperty extends DateProperty
        {
            public static final String NAME = "StWorkDate";
            WorkedOnProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        public static final class TimeWorkedProperty extends TimeSpanProperty
        {
            public static final String NAME = "StWorkHours";
            TimeWorkedProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        public static final class TimeRemainingProperty extends TimeSpanProperty
        {
            public static final String NAME = "StWorkRemainingHours";
            TimeRemainingProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        public static final class ParentTaskProperty extends IntegerProperty
        {
            public static final String NAME = "StWorkTaskID";
            ParentTaskProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        public static final class PerformedByProperty extends ObjectProperty
        {
            public static final String NAME = "StWorkUserID";
            PerformedByProperty( WorkRecord.Type type, Property.MetaData md )
            {
                super( type, md );
            }
        }

        protected Type( Server server, com.cylavan.Type.MetaData md )
        {
            super( server, md );
        }

        /**
         * The property class is chosen by internal name, and any name not listed falls through to
         * the VersionedObject.Type implementation. Inherited names such as "CreatedTime" are
         * matched here too, so they get the property classes of the types that define them. For
         * example, "StWorkHours" produces a TimeWorkedProperty.
         */
        protected Property getProperty( Property.MetaData md )
        {
            String name = md.getInternalName();
            if( name.equals( "CommentID" ) )
            {
                return new CommentIDProperty( this, md );
            }
            else if( name.equals( "CreatedTime" ) )
            {
                return new LiveObject.Type.CreatedTimeProperty( this, md );
            }
            else if( name.equals( "CreatedUserID" ) )
            {
                return new LiveObject.Type.CreatedByProperty( this, md );
            }
            else if( name.equals( "DeletedTime" ) )
            {
                return new LiveObject.Type.DeletedTimeProperty( this, md );
            }
            else if( name.equals( "DeletedUserID" ) )
            {
                return new LiveObject.Type.DeletedByProperty( this, md );
            }
            else if( name.equals( "EndModifiedTime" ) )
            {
                return new TrackedObject.Type.EndModifiedTimeProperty( this, md );
            }
            else if( name.equals( "ID" ) )
            {
                return new IDProperty( this, md );
            }
            else if( name.equals( "ModifiedTime" ) )
            {
                return new TrackedObject.Type.ModifiedTimeProperty( this, md );
            }
            else if( name.equals( "ModifiedUserID" ) )
            {
                return new TrackedObject.Type.ModifiedByProperty( this, md );
            }
            else if( name.equals( "RevisionFlags" ) )
            {
                return new VersionedObject.Type.RevisionFlagsProperty( this, md );
            }
            else if( name.equals( "RevisionNumber" ) )
            {
                return new VersionedObject.Type.RevisionNumberProperty( this, md );
            }
            else if( name.equals( "ShortComment" ) )
            {
                return new VersionedObject.Type.ShortCommentProperty( this, md );
            }
            else if( name.equals( CommentProperty.NAME ) )
            {
                return new CommentProperty( this, md );
            }
            else if( name.equals( WorkedOnProperty.NAME ) )
            {
                return new WorkedOnProperty( this, md );
            }
            else if( name.equals( TimeWorkedProperty.NAME ) )
            {
                return new TimeWorkedProperty( this, md );
            }
            else if( name.equals( TimeRemainingProperty.NAME ) )
            {
                return new TimeRemainingProperty( this, md );
            }
            else if( name.equals( ParentTaskProperty.NAME ) )
            {
                return new ParentTaskProperty( this, md );
            }
            else if( name.equals( PerformedByProperty.NAME ) )
            {
                return new PerformedByProperty( this, md );
            }
            else
            {
                return super.getProperty( md );
            }
        }

        /**
         * This override makes the type hand out the WorkRecord-specific collection, which
         * getProperties() below casts to.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection( Property[] properties )
        {
            return new PropertyCollection( this, properties );
        }

        public static final class PropertyCollection extends com.cylavan.PropertyCollection
        {
            /**
             * Each field is looked up by name once, while the collection is being constructed.
             * This happens after the superclass constructor has stored the list. Each cast relies
             * on getProperty having created the matching class for that name.
             */
            public final CommentIDProperty COMMENT_ID = (CommentIDProperty) find( "CommentID" );
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find( "CreatedTime" );
            public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find( "CreatedUserID" );
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find( "DeletedTime" );
            public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find( "DeletedUserID" );
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find( "EndModifiedTime" );
            public final IDProperty ID = (IDProperty) find( "ID" );
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find( "ModifiedTime" );
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty) find( "ModifiedUserID" );
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find( "RevisionFlags" );
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find( "RevisionNumber" );
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find( "ShortComment" );
            public final CommentProperty COMMENT = (CommentProperty) find( CommentProperty.NAME );
            public final WorkedOnProperty WORKED_ON = (WorkedOnProperty) find( WorkedOnProperty.NAME );
            public final TimeWorkedProperty TIME_WORKED = (TimeWorkedProperty) find( TimeWorkedProperty.NAME );
            public final TimeRemainingProperty TIME_REMAINING = (TimeRemainingProperty) find( TimeRemainingProperty.NAME );
            public final ParentTaskProperty PARENT_TASK = (ParentTaskProperty) find( ParentTaskProperty.NAME );
            public final PerformedByProperty PERFORMED_BY = (PerformedByProperty) find( PerformedByProperty.NAME );

            protected PropertyCollection( WorkRecord.Type type, Property[] list )
            {
                super( type, list );
            }
        }
    }

    public Type.PropertyCollection getProperties()
    {
        // The collection is reached through the owning task, so m_task must be set before any
        // property accessor runs. The new-record constructor assigns it before calling any setter.
        return (Type.PropertyCollection) m_task.getProject().getServer().getTypes().WORK_RECORD.getProperties();
    }

    /**
     * Cache-side view that delegates every call to the wrapped WorkRecord. User values cross into
     * and out of the cache as proxies built from m_context.
     */
    public static class WebCacheWorkRecord
    {
        public int getID()
        {
            return m_work.getID();
        }

        public User.WebCacheUser getWorkPerformedBy()
        {
            final User user = m_work.getWorkPerformedBy();
            // A missing performer stays null; otherwise the user is returned as its proxy for this
            // wrapper's context.
            return user == null ? null : (User.WebCacheUser) user.getProxy( m_context );
        }

        public void setWorkPerformedBy( User.WebCacheUser user )
        {
            // The proxy is unwrapped to its underlying live user. Null passes through, and
            // setWorkPerformedBy then stores -1.
            m_work.setWorkPerformedBy( user == null ? null : (User) user.m_liveObject );
        }

        public Date getDateWorkedOn()
        {
            return m_work.getDateWorkedOn();
        }

        public void setDateWorkedOn( Date date )
        {
            m_work.setDateWorkedOn( date );
        }

        public TimeSpan getTimeWorked()
        {
            return m_work.getTimeWorked();
        }

        public void setTimeWorked( TimeSpan span )
        {
            m_work.setTimeWorked( span );
        }

        public TimeSpan getEstimatedTimeRemaining()
        {
            return m_work.getEstimatedTimeRemaining();
        }

        public void setEstimatedTimeRemaining( TimeSpan span )
        {
            m_work.setEstimatedTimeRemaining( span );
        }

        public String getNotes()
        {
            return m_work.getNotes();
        }

        public boolean isDirty()
        {
            return m_work.isDirty();
        }

        public void setNotes( String notes )
        {
            m_work.setNotes( notes );
        }

        public String getComment()
        {
            return m_work.getComment();
        }

        public void setComment( String comment )
        {
            m_work.setComment( comment );
        }

        /**
         * Equality and hashCode both delegate to the wrapped records, so two wrappers around equal
         * records compare equal whatever their contexts.
         */
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }

            if( obj instanceof WebCacheWorkRecord )
            {
                return ((WebCacheWorkRecord) obj).m_work.equals( m_work );
            }

            return false;
        }

        public int hashCode()
        {
            return m_work.hashCode();
        }

        /**
         * The context is used only to build and unwrap User proxies.
         */
        WebCacheWorkRecord( ArtifactCacheManager.Context context, WorkRecord work )
        {
            m_context = context;
            m_work = work;
        }

        ArtifactCacheManager.Context m_context;
        WorkRecord m_work;
    }

    /**
     * Nothing in the data-loading constructor sets this flag, so a loaded record starts clean. Any
     * later setValue call marks the record dirty.
     */
    private boolean m_isDirty = false;

    public boolean isDirty()
    {
        return m_isDirty;
    }

    /**
     * Builds a record from data already read, for example by readGuts; the record type comes from
     * task.getServer().
     */
    WorkRecord( Task task, TypedResource.TypedResource_Data data )
    {
        super( task.getServer().getTypes().WORK_RECORD, data );
        m_task = task;
    }

    /**
     * Builds a new record for the task. It seeds ID -1, zero time spans, empty notes and the
     * parent task ID, so that later getters and writeGuts find values for those fields.
     */
    WorkRecord( Task task )
    {
        super( task.getProject().getServer().getTypes().WORK_RECORD );
        m_task = task;
        setID( -1 );
        // The work date is derived from getMidnight applied to DateTime(0.0), then reduced to a
        // Date.
        setDateWorkedOn( getMidnight( new DateTime( 0.0D ) ).toDate() );
        setTimeWorked( TimeSpan.ZERO );
        setEstimatedTimeRemaining( TimeSpan.ZERO );
        setNotes( "" );
        setValue( getProperties().PARENT_TASK, new Integer( task.getID() ) );
        // The setters above each raised the dirty flag, so it is cleared here; a fresh record
        // reports clean until a caller changes it.
        m_isDirty = false;
    }

    public int getID()
    {
        return getIntegerValue( getProperties().ID );
    }

    protected void setID( int id )
    {
        setValue( getProperties().ID, new Integer( id ) );
    }

    public User getWorkPerformedBy()
    {
        return (User) getValue( getProperties().PERFORMED_BY );
    }

    public void setWorkPerformedBy( User user )
    {
        // The property holds a user ID rather than the object itself; a null user is stored as -1.
        int id = user != null ? user.getID() : -1;
        setValue( getProperties().PERFORMED_BY, new Integer( id ) );
    }

    public Date getDateWorkedOn()
    {
        return getDateValue( getProperties().WORKED_ON );
    }

    public void setDateWorkedOn( Date date )
    {
        if( date == null )
        {
            Assert.nullArgument( "Date" );
        }

        // The date is round-tripped through DateTime before being stored as a Date.
        DateTime dateTime = date.toDateTime();
        setValue( getProperties().WORKED_ON, dateTime.toDate() );
    }

    public TimeSpan getTimeWorked()
    {
        return getTimeSpanValue( getProperties().TIME_WORKED );
    }

    public void setTimeWorked( TimeSpan span )
    {
        if( span == null )
        {
            Assert.nullArgument( "TimeSpan" );
        }

        setValue( getProperties().TIME_WORKED, span );
    }

    public TimeSpan getEstimatedTimeRemaining()
    {
        return getTimeSpanValue( getProperties().TIME_REMAINING );
    }

    public void setEstimatedTimeRemaining( TimeSpan span )
    {
        if( span == null )
        {
            Assert.nullArgument( "TimeSpan" );
        }

        setValue( getProperties().TIME_REMAINING, span );
    }

    /**
     * Notes and comment are different properties. Notes live in StWorkComment (COMMENT), while
     * getComment reads the inherited ShortComment.
     */
    public String getNotes()
    {
        return getStringValue( getProperties().COMMENT );
    }

    public String getComment()
    {
        return getStringValue( getProperties().SHORT_COMMENT );
    }

    public void setNotes( String s )
    {
        if( s == null )
        {
            Assert.nullArgument( "String" );
        }

        setValue( getProperties().COMMENT, s );
    }

    public void setComment( String s )
    {
        if( s == null )
        {
            Assert.nullArgument( "String" );
        }

        setValue( getProperties().SHORT_COMMENT, s );
    }

    /**
     * Every write marks the record dirty, including writes of an unchanged value and those made
     * during construction. The superclass's previous value is returned unchanged.
     */
    public Object setValue( Property property, Object value ) throws NoSuchPropertyException, ClassCastException
    {
        Object oldValue = super.setValue( property, value );
        m_isDirty = true;
        return oldValue;
    }

    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }

        if( obj == null || !(obj instanceof WorkRecord) )
        {
            return false;
        }

        WorkRecord dummy = (WorkRecord) obj;
        // The comment is not compared. hashCode uses only the ID, which stays consistent because
        // equal records always have equal IDs.
        return getID() == dummy.getID()
                && (getWorkPerformedBy() == null ? dummy.getWorkPerformedBy() == null : getWorkPerformedBy().equals( dummy.getWorkPerformedBy() ))
                && getTimeWorked().equals( dummy.getTimeWorked() )
                && getEstimatedTimeRemaining().equals( dummy.getEstimatedTimeRemaining() )
                && getDateWorkedOn().equals( dummy.getDateWorkedOn() )
                && getNotes().equals( dummy.getNotes() );
    }

    public int hashCode()
    {
        return getID();
    }

    protected static void readGuts( Command cmd, TypedResource.TypedResource_Data data )
            throws IOException
    {
        // Fields are read in the exact order the stream carries them: performer ID, work date,
        // hours worked, hours remaining, parent task ID, notes, then record ID. Reordering any two
        // reads would assign values to the wrong properties.
        data.putByName( Type.PerformedByProperty.NAME, Variant.toInteger( cmd.readInt() ) );
        data.putByName( Type.WorkedOnProperty.NAME, Variant.toDate( new DateTime( cmd.readTime() ).toDate() ) );
        // Both spans arrive as hour counts and are turned into TimeSpan values with fromHours.
        data.putByName( Type.TimeWorkedProperty.NAME, Variant.toTimeSpan( TimeSpan.fromHours( cmd.readTime() ) ) );
        data.putByName( Type.TimeRemainingProperty.NAME, Variant.toTimeSpan( TimeSpan.fromHours( cmd.readTime() ) ) );
        data.putByName( Type.ParentTaskProperty.NAME, Variant.toInteger( cmd.readInt() ) );
        data.putByName( Type.CommentProperty.NAME, Variant.toString( cmd.readString() ) );
        data.putByName( "ID", Variant.toInteger( cmd.readInt() ) );

        // The creator and modifier fields are present only when the server reports this feature
        // set, so reading them is gated on the same check to keep the stream aligned.
        if( cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
        {
            data.putByName( "CreatedUserID", Variant.toInteger( cmd.readInt() ) );
            data.putByName( "CreatedTime", Variant.toDateTime( new DateTime( cmd.readTime() ) ) );
            data.putByName( "ModifiedUserID", Variant.toInteger( cmd.readInt() ) );
            data.putByName( "ModifiedTime", Variant.toDateTime( new DateTime( cmd.readTime() ) ) );
        }
    }

    protected void writeGuts( Command cmd, com.cylavan.PropertyCollection pc )
            throws IOException
    {
        // The performer is written from the cached raw Integer (the user ID), not from the User
        // that getWorkPerformedBy resolves.
        cmd.writeInt( ((Integer) getCachedValue( getProperties().PERFORMED_BY )).intValue() );
        // The date is written as an OA time and the spans as hours, mirroring the conversions in
        // readGuts.
        cmd.writeTime( getDateWorkedOn().toDateTime().toOATime() );
        cmd.writeTime( getTimeWorked().toHours() );
        cmd.writeTime( getEstimatedTimeRemaining().toHours() );
        // The parent ID comes live from the task's own ID property rather than from the stored
        // PARENT_TASK value. A task that is still new is written as -1.
        if( !m_task.isNew() )
        {
            cmd.writeInt( m_task.getIntegerValue( pc.find( "ID" ) ) );
        }
        else
        {
            cmd.writeInt( -1 );
        }
        cmd.writeString( getNotes() );
        // Only the seven base fields are written; the creator and modifier fields that readGuts
        // may read are never sent.
        cmd.writeInt( getID() );
    }

    private DateTime getMidnight( DateTime dateTime )
    {
        // Rebuilds a DateTime from the same millisecond value by way of java.util.Date.
        long time = dateTime.toJavaDate().getTime();
        return new DateTime( new java.util.Date( time ) );
    }

    public String toString()
    {
        return getNotes();
    }

    public WorkRecord copy()
    {
        // The copy keeps the same task and gets a copy of this record's typed data. The inherited
        // m_newData is then set to null on the copy, and its dirty flag starts false.
        WorkRecord copy = new WorkRecord( m_task, (TypedResource.TypedResource_Data) getTypedResourceData().copy() );
        copy.m_newData = null;
        return copy;
    }

    /**
     * The owning task. It supplies the server for getProperties and the parent ID for writeGuts.
     */
    private Task m_task;
}
