package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Vector;

/**
    Reads data from a server.
    
    Static class.
*/

final class VariantMatrix_Reader
{
    private VariantMatrix_Reader()
    {
        super();
    }

    //----------------------------------------
    // Methods
    //----------------------------------------

    /**
     @return the resources that were read along with their copies.
    */
    
    public static Vector read(Command c, VariantMatrix_Marshaler m)
        throws IOException
    {
        // Make the list to hold the members.
        final Vector out = new Vector();

        // nTypes; i.e., the number of property sent by the server.
        final int nTypes = c.readInt();
        // A negative property count is reported as an internal error.
        if (nTypes < 0)
            Assert.internalError("VariantMatrix_Reader.read:: " + nTypes);
            
        m.setPropertyCount( nTypes );    

        // Get the property IDs in the PID array
        final Property[] classProperties = new Property[nTypes];
        for (int n = 0; n < nTypes; ++n)
        {
            final int pid = c.readInt();
            classProperties[n] = m.setPropertyIdAt(n, pid);
        }

        // Get the property values
        final int nItems = c.readInt();

        // startItems and endItems are called even for zero items.
        m.startItems(nItems);

        // loop for each member
        if (nItems > 0)
        {
            // check the number of datatypes.
            // this should always be equal to nProperties, above.
            final int nTypes2 = c.readInt();
            if (nTypes2 != nTypes)
                Assert.internalError("VariantMatrix_Reader.read(), nTypes=" + nTypes2 + ", nProperties=" + nTypes);
            
            // get the data types
            final int[] datatypes = new int[nTypes2];
            for (int x=0; x<nTypes2; ++x)
                datatypes[x] = c.readInt();

            // for each item (each member) ...
            for (int i = 0; i < nItems; i++)
            {
                final int cc = c.readInt();

                Object resource = m.startItem(cc);

                final Vector redundantItems;
                // A Vector from startItem means the first element is filled from the stream and
                // the rest are copies of it. Its elements must be ViewMember_Data.
                if (resource instanceof Vector)
                {
                    redundantItems = (Vector)resource;
                    resource = redundantItems.remove(0);
                    // Only resources delivered inside a Vector, and their copies, are added to the
                    // returned list.
                    out.add(resource);
                }
                else
                {
                    redundantItems = null;
                }
            
                // for each property
                for (int p = 0; p < nTypes; ++p)
                {
                    // Every value is read even when resource is null, so the stream stays aligned
                    // for the next item.
                    final Object propertyData = Variant.readData(c, datatypes[p]);
                    m.setProperty(resource, p, classProperties[p].toValue(propertyData));
                }
                    
                m.endItem(resource);

                // Propagate the resource's property values down to all
                // its copies.
                if (redundantItems != null)
                {
                    // Copies are filled after endItem, so they receive the values the marshaler
                    // has finished with.
                    while (!redundantItems.isEmpty())
                    {
                        // Get the duplicate and copy the values
                        // from the "real" member into the
                        // duplicate member
                        ViewMember.ViewMember_Data copy = (ViewMember.ViewMember_Data) redundantItems.remove(0);
                        ((ViewMember.ViewMember_Data)resource).copyInto(copy);

                        // Add the duplicate to the Vector.
                        out.add(copy);
                    }
                }
            }
        } // end if (nItems > 0)

        m.endItems();

        return out;
    }
}
