/*
 * Reads and writes a TypedResource's property values on a Command stream, in an order the peer
 * must match exactly. readTypedResourceProperties matches values to properties by position.
 * readItem instead reads an ID with each value and looks the ID up. writeItem sends the IDs, then
 * a row of types taken from generic defaults, then the resource's ref ID, then the values.
 * writeItemProperties sends each ID directly followed by its cached value.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

final class TypedResource_Marshaler
{

    public TypedResource_Marshaler()
    {
        super();
    }
    
    public void readTypedResourceProperties (TypedResource resource, Command cmd, Property[] properties) throws IOException
    {
        // The count comes from the stream, so properties must have at least that many slots; the
        // x-th value belongs to properties[x].
        final int propCount = cmd.readInt();
        for (int x=0; x<propCount; ++x)
        {
            final Property prop = properties[x];
            // The type is read before the null check so that the stream stays in step whether or
            // not the value is kept.
            int type = cmd.readInt();
            if (prop != null)
            {
                Object o = Variant.readData(cmd, type);
                resource.initializeCachedProperty(prop, prop.toValue(o));
            }
            else
            {
                // A null slot means the value is not wanted, but its bytes still have to be
                // consumed so that the next readInt lands on the next type.
                Variant.gobbleType(cmd, type);
            }
        }
    }

    /**
     Read one item (one row, one record).
    */
    public void readItem(TypedResource resource, Command cmd, PropertyCollection properties) throws IOException
    {
        int propertyCount = cmd.readInt();

        // loop for each property
        for (; propertyCount > 0; --propertyCount)
        {
            final int propertyID = cmd.readInt();

            final int dataType = cmd.readInt();
            // The value is read before the lookup, so an ID the collection does not know still has
            // its bytes consumed and is then ignored.
            Object data = Variant.readData( cmd, dataType );
            
            Property p = properties.find(propertyID);
            if (p != null)
                resource.initializeCachedProperty(p, p.toValue(data));
        }
    }

    /**
     Write one "item" (one row, one record).
    */
    public void writeItem(Command cmd, TypedResource resource, Property[] properties) throws IOException
    {
        final int propCount = properties.length;
        cmd.writeInt( propCount );

        // for each property, write its id.
        for (int x=0; x<propCount; ++x)
            cmd.writeInt( properties[x].getID() );

        // write the data types.
        cmd.writeInt( 1 ); // bPopulatingResource
        cmd.writeInt( propCount );
        for (int x=0; x<propCount; ++x)
        {
            // The type row is derived from each property's generic default rather than from the
            // resource, so it is the same for any resource.
            Variant var = properties[x].toVariant( properties[x].getGenericDefaultValue() );
            var.writeType(cmd);
        }

        // write cache codes.
        int refID = resource.getRefID();
        cmd.writeInt( refID );

        // write the data values.
        for (int x=0; x<propCount; ++x)
        {
            if (properties[x] == null)
                Assert.internalError("TypedResource_Marshaler.writeItem(), n=" + x);
            
            // The values written are the resource's defaults for each property, not its cached
            // values; writeItemProperties sends those.
            Variant var = properties[x].toVariant( resource.getDefaultValue(properties[x]) );
            var.writeValue(cmd);
        }
    }

    /**
     Write the current property values.
    */
    public void writeItemProperties(TypedResource resource, Property[] properties, Command cmd) throws IOException
    {
        final int propCount = properties.length;
        cmd.writeInt( propCount );
        for (int x=0; x<propCount; ++x)
        {
            Property property = properties[x];
            cmd.writeInt( property.getID() );

            Object o = resource.getCachedValue(property);
            Variant var = property.toVariant(o);
            // Each value goes out with writeGuts right after its ID, not in the separate type and
            // value passes that writeItem uses.
            var.writeGuts(cmd);
        }
    }
}
