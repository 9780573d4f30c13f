/*
 * Keeps ServerInfo items sorted case-insensitively by description, with each item owned by at most
 * one collection, and reads and writes the list through an XMLServerList marshaller. Loading reads
 * the list file, sorts it, then copies MPX profile names from a settings XML file in the same
 * directory onto each item. Saving writes the list first, then reloads that settings file, applies
 * each item's profile name or removal, and rewrites it only when something changed. The nested
 * settings class keeps entries keyed by host and port or by a plain description, and writes them
 * back as fixed-layout XML.
 */
package com.cylavan;

import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;
import com.cylavan.util.QuickSort;
import com.cylavan.util.SortCompare;
import com.cylavan.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * A collection of ServerInfo objects.
 *
 */
public final class ServerInfoCollection extends CylaVanCollection
{
    /**
     * Replaced by the marshaller that last loaded a file successfully; saveTo always writes
     * through whichever one is held here.
     */
    private XMLServerList m_marshaller = new XMLServerList();

    public ServerInfoCollection()
    {
        // The ServerInfo class is resolved by name on the first construction and cached in the
        // static serverInfoClass field, so later constructions skip the lookup.
        super(serverInfoClass == null ? (serverInfoClass = class$("com.cylavan.ServerInfo")) : serverInfoClass);
    }

    public ServerInfoCollection(File file) throws IOException
    {
        super(serverInfoClass == null ? (serverInfoClass = class$("com.cylavan.ServerInfo")) : serverInfoClass);

        // A null file leaves the collection empty, because loadFrom returns at once.
        loadFrom(file);
    }

    /**
    * Remove an element from the collection, returning true if the element
    * was found and removed.
    */
    public boolean remove(Object o)
    {
        // The owner is cleared before removal, only when this collection owns the item. An
        // ownerless item passes the owner check in add, so it can then join another collection.
        if (o instanceof ServerInfo && ((ServerInfo)o).getOwner() == this)
            ((ServerInfo)o).setOwner(null);

        return super.remove(o);
    }

    /**
    * Add an element to the collection, in sorted order,
    * returning true if the element was added.
    */
    public boolean add(Object o)
    {
        // Stays false for objects that are not ServerInfo, so such objects are never added.
        boolean added = false;

        if (o instanceof ServerInfo)
        {
            ServerInfo si = (ServerInfo)o;

            // find compares case-insensitively, so adding "Alpha" when "ALPHA" is present counts
            // as a duplicate.
            if (find(si.getDescription()) != null)
                new ProtocolException.CommandExceptionEx().thrwDSLEE(Res.formatKey("DUPLICATE_SERVER_INFO_FMT", new Object[] { si.getDescription() }));

            // An item without an owner may be added; one owned by another collection may not.
            if (si.getOwner() != null && si.getOwner() != this)
                throw new IllegalArgumentException(Res.getString("SERVER_INFO_OWNER"));

            // Set the owner.
            si.setOwner(this);

            // Add the item to the collection.
            added = super.add(o, false);

            // Re-sort the whole collection and add all items back in order.
            Object[] all = toArray();
            // Every add re-sorts a snapshot of the whole collection, clears it and refills it, so
            // each insert costs a full sort.
            sort(all);
            clear();

            // Refilling through super.add skips the duplicate check, the owner check and the
            // re-sort that this method would otherwise repeat for every element.
            for (int i = 0; i < all.length; i++)
                super.add(all[i], false);
        }

        // Reflects only the first super.add of the new item, not the refill.
        return added;
    }
    
    /**
     * Find a ServerInfo item with the given description. Search is case-insensitive. 
     * The first match is returned.
     * 
     * @param description the description to search for.
     * @return the matching ServerInfo item or null if none exists.
     */
    public ServerInfo find(String description)
    {
        Object[] items = toArray();
        for (int i = 0; i < items.length; i++)
        {
            // A null description argument never matches, because equalsIgnoreCase returns false
            // for null, so the method returns null.
            if (((ServerInfo)items[i]).getDescription().equalsIgnoreCase(description))
            {
                return ((ServerInfo)items[i]);
            }
        }

        // not found
        return null;
    }

    /**
     * Get the default location of the serverlist file, on this platform
     * Does not guarantee existence of the file
     */
    public static File getDefaultFile() throws IOException
    {
        return ConfigFiles.getServerList();
    }

    /**
     * Save the server list to the given file, and update the MPX profile
     * settings stored next to it.
     */
    public void saveTo(File f) throws IOException
    {
        // Already in description order, because add and loadFrom keep the collection sorted.
        Object[]     objs = toArray();

        // Save the list
        m_marshaller.save(objs, f);

        // Load existing MPX profile info
        File cylaVanXML = getCylaVanXML(f);
        // The existing settings are loaded first, so entries for servers absent from this list are
        // kept and written back unchanged.
        MPXClientSettings mpxSettings = new MPXClientSettings();
        if (cylaVanXML.exists())
            mpxSettings.loadFrom(cylaVanXML);

        // Update the MPX profile info, then save it
        boolean dosave = false;
        for (int j = 0; j < objs.length; j++)
        {
            ServerInfo si = ((ServerInfo)objs[j]);
            String curProfile = mpxSettings.getProfileName(si);
            String newProfile = si.getMPXProfileName();
            // For example, item profile "Fast" with stored "Slow" updates the entry; item profile
            // "" with stored "Fast" removes it; equal names change nothing.
            if (newProfile.length() != 0)
            {
                // set the profile name
                if (!newProfile.equals(curProfile))
                {
                    mpxSettings.setProfileName(si, newProfile);
                    dosave = true;
                }
            }
            else if (curProfile.length() != 0)
            {
                // delete the profile
                mpxSettings.removeProfile(si);
                dosave = true;
            }
        }
        // When nothing changed, the settings file is not written, even if it does not exist yet.
        if (dosave)
            mpxSettings.saveTo(cylaVanXML);
    }

    /**
     * Get the CylaVan XML settings file which lives in the same directory as the server list.
     */
    private static File getCylaVanXML(File serverList) throws IOException
    {
        // Only the file name of the default settings file is used; the directory comes from the
        // server list, so a list at /a/servers.xml pairs with that name under /a.
        File cylaVanXMLDefault = ConfigFiles.getCylaVanXMLEx();
        return new File(serverList.getParent(), cylaVanXMLDefault.getName());
    }

    /**
     * Load the server list collection from the given file.
     */
    private void loadFrom(File f) throws IOException
    {
        if (f == null)
            return;

        // A local marshaller is used so the field is replaced only after load returns; if load
        // throws, the previous marshaller is kept.
        XMLServerList marshaller = new XMLServerList();
        ServerInfo[] arr = marshaller.load(f);
        // Each loaded item is owned by this collection before it is added, so a later remove
        // clears the owner and add accepts it.
        for (int i = 0; i < arr.length; i++)
            arr[i].setOwner(this);

        // Sort in place.
        sort(arr);

        m_marshaller = marshaller;

        File cylaVanXML = getCylaVanXML(f);
        // Without a settings file, each item keeps whatever profile name the server list load gave
        // it.
        if (cylaVanXML.exists())
        {
            MPXClientSettings mpxSettings = new MPXClientSettings();
            mpxSettings.loadFrom(cylaVanXML);
            for (int j = 0; j < arr.length; j++)
            {
                ServerInfo si = arr[j];
                String profileName = mpxSettings.getProfileName(si);
                // getProfileName returns "" when no entry matches, so each item ends up with a
                // non-null profile name.
                si.setMPXProfileName(profileName);
            }
        }
        
        for (int i = 0; i < arr.length; i++)
        {
            // super.add bypasses the duplicate and owner checks and the re-sort, so the sorted
            // order from above is kept and any duplicate descriptions in the file are all added.
            super.add(arr[i], false);
        }        
    }

    /**
     * Sort an array of ServerInfo objects in place.
     */
    private void sort(Object[] arr)
    {
        // Both add and loadFrom sort with this comparator, so the collection order matches the
        // case-insensitive rule used by find.
        QuickSort.sortArray(arr, new SortCompareEx());
    }

    /**
     * Used to sort an array of ServerInfo objects.
     */
    private static final class SortCompareEx implements SortCompare
    {
        /**
         * Compare two objects for sort order.
         */
        public int compare(Object o1, Object o2)
        {
            ServerInfo si1 = (ServerInfo)o1;
            ServerInfo si2 = (ServerInfo)o2;
            // Descriptions that differ only in case compare equal, so their relative order after
            // sorting depends on QuickSort.
            return si1.getDescription().toLowerCase().compareTo(si2.getDescription().toLowerCase());
        }
    }

    //============================================================
    // Class ServerInfoCollection.MPXClientSettings
    //============================================================

    private static final class MPXClientSettings extends MPXClientSettingsParser
    {
        /**
         * One stored MPX profile entry, keyed either by host and endpoint or by a server
         * description alone; the second form counts as obsolete.
         */
        private static final class MPXProfileInfo
        {
            private String m_host;
            private String m_endpoint;
            private String m_serverDescription;
            private String m_profileName;

            public MPXProfileInfo(String server, String endpoint)
            {
                m_profileName = "";
                m_host = server;
                m_endpoint = endpoint;
            }

            public MPXProfileInfo(String serverDescription)
            {
                m_profileName = "";
                m_serverDescription = serverDescription;
            }

            public String getHost()
            {
                return m_host;
            }

            public String getEndpoint()
            {
                return m_endpoint;
            }

            public String getServerDescription()
            {
                return m_serverDescription;
            }

            public String getProfileName()
            {
                return m_profileName;
            }

            public void setProfileName(String name)
            {
                // Null becomes "", so getProfileName never returns null and saveTo always has a
                // string to escape.
                if (name == null)
                    name = "";

                m_profileName = name;
            }

            public boolean isObsolete()
            {
                // True for description-only entries, whose host and endpoint are never set, and
                // for host entries built with a null host or endpoint.
                return getHost() == null || getEndpoint() == null;
            }
        }

        /**
         * saveTo writes this header and then element names as literals equal to the ELT_ constants
         * below.
         */
        private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        static final String ELT_ROOT = "CylaVan";
        static final String ELT_MPXROOT = "CylaVanMPXClient";
        static final String ELT_PROFILE_LIST = "ServerProfiles";
        static final String ELT_PROFILE = "ServerProfile";
        static final String ELT_SERVER_NAME = "ServerDescription";
        static final String ELT_PROFILE_NAME = "MPXProfileName";
        /**
         * Holds MPXProfileInfo entries in insertion order, which is the order saveTo writes them.
         */
        private Vector m_profiles;

        public MPXClientSettings()
        {
            m_profiles = new Vector();
        }

        public void loadFrom(File file) throws IOException
        {
            // A missing file leaves the profile list empty.
            if (file.exists())
                parse(file);
        }

        public void loadProfile(String svrInfo, String profileName)
        {
            MPXProfileInfo elt = null;
            // Split at the last colon so a host containing colons keeps all but the final part;
            // "host1:5000" gives host "host1" and endpoint "5000", while a string without a colon
            // becomes a description-only entry.
            int colonIndex = svrInfo.lastIndexOf(":");
            if (colonIndex >= 0)
            {
                String host = svrInfo.substring(0, colonIndex);
                String port = svrInfo.substring(colonIndex + 1, svrInfo.length());
                elt = new MPXProfileInfo(host, port);
            }
            else
            {
                elt = new MPXProfileInfo(svrInfo);
            }
            elt.setProfileName(profileName);
            m_profiles.addElement(elt);
        }

        public MPXProfileInfo getProfile(String host, String port)
        {
            if (host == null || port == null)
                return null;
            // Returns the first entry whose host and endpoint both match exactly; later duplicates
            // are never returned.
            Object elements[] = m_profiles.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                MPXProfileInfo elt = (MPXProfileInfo)elements[i];
                if (host.equals(elt.getHost()) && port.equals(elt.getEndpoint()))
                    return elt;
            }

            return null;
        }

        public MPXProfileInfo getProfile(String svrInfo)
        {
            if (svrInfo == null)
                return null;
            Object elements[] = m_profiles.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                MPXProfileInfo elt = (MPXProfileInfo)elements[i];
                if (svrInfo.equals(elt.getServerDescription()))
                    return elt;
            }

            return null;
        }

        public String getProfileName(ServerInfo svrInfo)
        {
            if (svrInfo != null)
            {
                // The host and port form is tried first; for host "h" and port 7 the key is "h"
                // and "7", and the description-only entry is the fallback.
                MPXProfileInfo profileInfo = getProfile(svrInfo.getHost(), Integer.toString(svrInfo.getPort()));
                if (profileInfo == null)
                    profileInfo = getProfile(svrInfo.getDescription());
                if (profileInfo != null)
                    return profileInfo.getProfileName();
            }
            return "";
        }

        public void setProfileName(ServerInfo svrInfo, String profileName)
        {
            if (svrInfo != null)
            {
                // Creates a host and port entry when none exists, then also updates any
                // description-only entry for the same server so both forms carry the same name.
                MPXProfileInfo profileInfo = getProfile(svrInfo.getHost(), Integer.toString(svrInfo.getPort()));
                if (profileInfo == null)
                {
                    profileInfo = new MPXProfileInfo(svrInfo.getHost(), Integer.toString(svrInfo.getPort()));
                    m_profiles.addElement(profileInfo);
                }
                profileInfo.setProfileName(profileName);
                profileInfo = getProfile(svrInfo.getDescription());
                if (profileInfo != null)
                    profileInfo.setProfileName(profileName);
            }
        }

        public void removeProfile(String host, String endpoint)
        {
            if (host == null || endpoint == null)
                return;
            MPXProfileInfo elt = getProfile(host, endpoint);
            if (elt != null)
                m_profiles.removeElement(elt);
        }

        public void removeProfile(String svrInfo)
        {
            if (svrInfo == null)
                return;
            MPXProfileInfo elt = getProfile(svrInfo);
            if (elt != null)
                m_profiles.removeElement(elt);
        }

        /**
         * Removes the first matching entry of each form, host and port and description, so neither
         * can supply the name on the next load.
         */
        public void removeProfile(ServerInfo svrInfo)
        {
            if (svrInfo != null)
            {
                removeProfile(svrInfo.getHost(), Integer.toString(svrInfo.getPort()));
                removeProfile(svrInfo.getDescription());
            }
        }

        public void saveTo(File file) throws IOException
        {
            BufferedWriter bw = null;
            try
            {
                // Uses the platform line ending and fixed indentation, writing UTF-8 to match the
                // declared header.
                String nl = Platform.getEOL();
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Encoding.UTF_8.getPlatformName()));
                bw.write((new StringBuffer()).append(XML_HEADER).append(nl).toString());
                bw.write((new StringBuffer()).append("<").append("CylaVan").append(">").append(nl).toString());
                bw.write((new StringBuffer()).append("    <").append("CylaVanMPXClient").append(">").append(nl).toString());
                bw.write((new StringBuffer()).append("        <").append("ServerProfiles").append(">").append(nl).toString());
                Object elements[] = m_profiles.toArray();
                for (int i = 0; i < elements.length; i++)
                {
                    MPXProfileInfo elt = (MPXProfileInfo)elements[i];
                    bw.write((new StringBuffer()).append("            <").append("ServerProfile").append(">").append(nl).toString());
                    bw.write((new StringBuffer()).append("                <").append("ServerDescription").append(">").toString());
                    // Host entries are written as "host:endpoint", which loadProfile splits again
                    // at the last colon; description-only entries are written as their stored
                    // description.
                    if (!elt.isObsolete())
                        bw.write(XMLUtils.escape((new StringBuffer()).append(elt.getHost()).append(":").append(elt.getEndpoint()).toString()));
                    else
                        bw.write(XMLUtils.escape(elt.getServerDescription()));
                    bw.write((new StringBuffer()).append("                </").append("ServerDescription").append(">").append(nl).toString());
                    bw.write((new StringBuffer()).append("                <").append("MPXProfileName").append(">").toString());
                    bw.write(XMLUtils.escape(elt.getProfileName()));
                    bw.write((new StringBuffer()).append("                </").append("MPXProfileName").append(">").append(nl).toString());
                    bw.write((new StringBuffer()).append("            </").append("ServerProfile").append(">").append(nl).toString());
                }

                bw.write((new StringBuffer()).append("        </").append("ServerProfiles").append(">").append(nl).toString());
                bw.write((new StringBuffer()).append("    </").append("CylaVanMPXClient").append(">").append(nl).toString());
                bw.write((new StringBuffer()).append("</").append("CylaVan").append(">").append(nl).toString());
            }
            finally
            {
                // Closing in finally releases the file even when a write throws; closing also
                // flushes the buffered output.
                if (bw != null)
                    bw.close();
            }
        }
    }

    /**
     * Looks up a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    /**
     * Cache for the ServerInfo class, filled by the first constructor call.
     */
    static Class serverInfoClass;
}
