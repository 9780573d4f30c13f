/*
 * Base for properties whose values have a length. The minimum and maximum length are written to
 * the new data and read from the property data. The absolute maximum length is fetched from the
 * server once, lazily, by a global service command, and is then kept in two fields. The name-based
 * and full-description constructors use it as the default maximum, so building one of these may
 * cost a server round-trip. Client-calculated properties and new Item types never fetch and keep
 * Integer.MAX_VALUE. WebCacheVectorProperty forwards the length accessors to a wrapped
 * VectorProperty and calls makeWritable before each set. copy and isEqualTo carry over and compare
 * the cached absolute maximum.
 */
package com.cylavan;

import java.io.IOException;

public abstract class VectorProperty
    extends Property
{

    //****************************************
    // WebCache Class
    //****************************************

    public static class WebCacheVectorProperty
        extends Property.WebCacheProperty
    {
        WebCacheVectorProperty( ArtifactCacheManager.Context context, Property property )
        {
            super(context, property);
        }

        public int getMaxLength()
        {
            // The wrapped m_property must be a VectorProperty; any other subclass throws
            // ClassCastException here.
            return ((VectorProperty)m_property).getMaxLength();
        }

        public void setMaxLength(int maxLength)
        {
            // makeWritable runs before the change so that the update goes to a writable property
            // rather than the one it was given.
            makeWritable();
            ((VectorProperty)m_property).setMaxLength(maxLength);
        }

        public int getMinLength()
        {
            return ((VectorProperty)m_property).getMinLength();
        }

        public void setMinLength(int minLength)
        {
            makeWritable();
            ((VectorProperty)m_property).setMinLength(minLength);
        }
    }


    //****************************************
    // Fields
    //****************************************

    private int m_nAbsoluteMaxLength = Integer.MAX_VALUE;
    /**
     * The flag is kept separately because Integer.MAX_VALUE is both the starting value and a valid
     * final result when no fetch happens.
     */
    private boolean m_bAbsoluteMaxLengthInitialized = false;

    //****************************************
    // Package Methods
    //****************************************

    VectorProperty(Type type, String name, int propertyID)
    {
        super(type, name, propertyID);

        // A new property starts at a minimum of 0 and a maximum equal to the absolute limit, and
        // getting that limit may contact the server.
        getNewData().setMinLength(0);
        getNewData().setMaxLength(getAbsoluteMaxLength());
    }

    VectorProperty( Type type, Property.MetaData data )
    {
        // This constructor sets no lengths, so they come from the supplied data as given.
        super(type, data);
    }

    VectorProperty(Type type, int ID, int dataType, String name, Translations translations, int typeValue, int order, Variant defaultValue)
    {
        super(type, ID, dataType, name, translations, typeValue, order, defaultValue, null);

        getNewData().setMinLength(0);
        getNewData().setMaxLength(getAbsoluteMaxLength());
    }

    //****************************************
    // Public Methods
    //****************************************

    public int getMinLength()
    {
        // Reads the property data, not the new data that setMinLength writes; getMaxLength and
        // setMaxLength are split in the same way.
        return getPropertyData().getMinLength();
    }

    public void setMinLength( int value )
    {
        getNewData().setMinLength(value);
    }

    public int getMaxLength()
    {
        return getPropertyData().getMaxLength();
    }

    public void setMaxLength( int value )
    {
        getNewData().setMaxLength(value);
    }

    public int getAbsoluteMaxLength()
    {
        if (!m_bAbsoluteMaxLengthInitialized)
        {
            if (!isClientCalculated())
            {
                final Type type = getType();
                // The server is asked only when the type is not an Item.Type, or is an Item.Type
                // that is not new; a new Item keeps Integer.MAX_VALUE.
                if (!(type instanceof Item.Type) || !((Item.Type)type).isNew())
                {
                    final CmdGetFieldTypeLimits cmd = new CmdGetFieldTypeLimits( getType().getServer(), getType().getClassID(), getPropertyData().getType() );
                    // If execute throws, the flag below is never set, so the next call tries the
                    // fetch again.
                    cmd.execute();

                    m_nAbsoluteMaxLength = cmd.getAbsoluteMaxLength();
                }
            }

            // Set even when nothing was fetched, so a client-calculated property or a new Item
            // type keeps Integer.MAX_VALUE for the life of this instance.
            m_bAbsoluteMaxLengthInitialized = true;
        }

        return m_nAbsoluteMaxLength;
    }

    private static final class CmdGetFieldTypeLimits
        extends CmdMacroGlobalServiceCommand
    {
        //****************************************
        // Fields
        //****************************************

        private final int m_type;
        /**
         * Stays 0 until pop has read the server's reply.
         */
        private int m_absoluteMaxLength = 0;

        //****************************************
        // Constructors
        //****************************************

        public CmdGetFieldTypeLimits( Server server, int classID, int type )
        {
            super(server, classID);
            m_type = type;
        }

        //****************************************
        // Public Methods
        //****************************************

        public int getAbsoluteMaxLength()
        {
            return m_absoluteMaxLength;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push( Command cmd )
             throws IOException
        {
            // The request body is just the field data type; the reply read in pop is a single int,
            // the absolute maximum length.
            cmd.writeInt( m_type );
        }

        public void pop( Command cmd )
             throws IOException
        {
            m_absoluteMaxLength = cmd.readInt();

        }

        //****************************************
        // CommandRoute
        //****************************************

        private static final CommandRoute m_route = new CommandRoute
        (
            16777216,
            327680,
            1165,
            "PROJ_CMD_GET_FIELD_TYPE_LIMITS"
        );

        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    public Property copy()
    {
        final VectorProperty property = (VectorProperty)super.copy();

        // Carrying over both the value and the flag lets the copy answer getAbsoluteMaxLength
        // without another server call.
        property.m_nAbsoluteMaxLength = m_nAbsoluteMaxLength;
        property.m_bAbsoluteMaxLengthInitialized = m_bAbsoluteMaxLengthInitialized;

        return property;
    }

    public boolean isEqualTo( Property object )
    {
        if ( this == object ) return true;
        if ( object instanceof VectorProperty )
        {
            if ( !super.isEqualTo( object ) )
                return false;

            // Either side may still fetch its limit from the server here if it has not done so
            // already.
            return ((VectorProperty)object).getAbsoluteMaxLength() == getAbsoluteMaxLength();
        }

        return false;
    }

    //****************************************
    // Abstract Methods
    //****************************************

    abstract int getAbsoluteMaxLengthForOldServer();

    /**
     * Builds an XML element from the current maximum length; for example, a maximum of 255 gives
     * "<Length>255</Length>".
     */
    String inject()
    {
        final StringBuffer buff = new StringBuffer();
        buff.append("<Length>");
        buff.append(getMaxLength());
        buff.append("</Length>");
        return buff.toString();
    }
}
