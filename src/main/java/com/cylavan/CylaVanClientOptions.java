package com.cylavan;

import com.cylavan.util.Encoding;
import com.cylavan.util.QuickSort;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The client's own option settings: string values filed by component (category) and option name,
 * kept in the client options file (ConfigFiles.getCylaVanXML(), read and written by
 * XMLConfigOptions). A missing file means no options are set. A key of the form
 * "Component::option" names an option together with its component.
 */
public final class CylaVanClientOptions
{
    private static final String PROJECT_COMPONENT = "Project Component";
    private static final String FILE_COMPONENT = "File Component";
    private static final String MPX_COMPONENT = "MPX";

    private static CylaVanClientOptions s_default;

    /** category name to a table of option name to value */
    private final Hashtable m_components = new Hashtable();
    private java.io.File m_file;
    private long m_lastModified = -1;

    public CylaVanClientOptions()
    {
    }

    /**
     * The options of the client options file, loaded on first use.
     */
    public static synchronized CylaVanClientOptions getDefault() throws IOException
    {
        if (s_default == null)
        {
            CylaVanClientOptions options = new CylaVanClientOptions();
            options.m_file = ConfigFiles.getCylaVanXML();
            options.reloadIfNeeded();
            s_default = options;
        }
        return s_default;
    }

    /**
     * Reads the options file again if it changed (or appeared or disappeared) since it was read.
     */
    public synchronized void reloadIfNeeded() throws IOException
    {
        if (m_file == null)
            return;
        long modified = m_file.exists() ? m_file.lastModified() : 0;
        if (modified != m_lastModified)
        {
            m_components.clear();
            if (m_file.exists())
                new XMLConfigOptions(this).load(m_file);
            m_lastModified = modified;
        }
    }

    /**
     * Writes the options to the options file.
     */
    public synchronized void save() throws IOException
    {
        if (m_file == null)
            m_file = ConfigFiles.getCylaVanXML();
        new XMLConfigOptions(this).save(m_file);
        m_lastModified = m_file.lastModified();
    }

    public synchronized String[] getComponentNames()
    {
        return sorted(m_components);
    }

    public synchronized String[] getOptionNames(String component)
    {
        Hashtable options = (Hashtable)m_components.get(component);
        return (options == null) ? new String[0] : sorted(options);
    }

    /**
     * The value of the option, or defaultValue when it is not set.
     */
    public synchronized String getComponentOption(String component, String option, String defaultValue)
    {
        Hashtable options = (Hashtable)m_components.get(component);
        String value = (options == null) ? null : (String)options.get(option);
        return (value == null) ? defaultValue : value;
    }

    public synchronized void setComponentOption(String component, String option, String value)
    {
        Hashtable options = (Hashtable)m_components.get(component);
        if (options == null)
        {
            options = new Hashtable();
            m_components.put(component, options);
        }
        if (value == null)
            options.remove(option);
        else
            options.put(option, value);
    }

    /**
     * The value of an option given as "Component::option", or defaultValue when it is not set.
     */
    public String getOption(String key, String defaultValue)
    {
        return getComponentOption(ConfigFiles.getCategoryPart(key), ConfigFiles.getOptionPart(key), defaultValue);
    }

    /**
     * The status method for views that use the default one; null when none is configured.
     */
    public StatusMethod getDefaultStatusMethod()
    {
        String value = getComponentOption(PROJECT_COMPONENT, "DefaultStatusMethod", null);
        StatusMethod method = (value == null) ? null : StatusMethod.fromINIFileValue(value);
        return (method == StatusMethod.DEFAULT) ? null : method;
    }

    /**
     * The directory of the central status repository; null when none is configured.
     */
    public String getCentralStatusDirectory()
    {
        return getComponentOption(PROJECT_COMPONENT, "CentralStatusDirectory", null);
    }

    /**
     * The status method configured for the view on this workstation; null when none is.
     */
    public StatusMethod getViewStatusMethodOverride(View view)
    {
        String value = getComponentOption(PROJECT_COMPONENT, "ViewStatusMethodOverrides"
            + "\\" + view.getServer().getClientContext().getWorkStationID().getCanonicalFormat().toLowerCase()
            + "\\" + view.getID()
            + "\\" + "Method", null);
        return (value == null) ? null : StatusMethod.fromINIFileValue(value);
    }

    /**
     * The encoding new files are checked in with; null when none is configured.
     */
    public Encoding getFileDefaultEncoding()
    {
        String value = getComponentOption(FILE_COMPONENT, "DefaultEncoding", null);
        return (value == null || value.length() == 0) ? null : Encoding.forName(value);
    }

    public boolean getFileMarkUnlockedFilesReadOnly()
    {
        return isTrue(getComponentOption(FILE_COMPONENT, "MarkUnlockedFilesReadOnly", null));
    }

    /**
     * Whether MPX is enabled for connections that name an MPX profile; true unless set otherwise.
     */
    public boolean getMPXEnabled()
    {
        String value = getComponentOption(MPX_COMPONENT, "Enabled", null);
        return (value == null) || isTrue(value);
    }

    /**
     * The active process item set for the view (its type name and item ID, filed under the
     * repository and view); null when none is set or it is not in the view.
     */
    public Item getProcessItem(View view)
    {
        String key = "ActiveProcessItems"
            + "\\" + view.getServer().getRepositoryID().getCanonicalFormat().toLowerCase()
            + "\\" + view.getID()
            + "\\";
        String typeName = getComponentOption(PROJECT_COMPONENT, key + "Type", null);
        String id = getComponentOption(PROJECT_COMPONENT, key + "ID", null);
        if (typeName == null || id == null)
            return null;
        com.cylavan.Type type = view.getServer().getTypes().find(typeName);
        if (!(type instanceof Item.Type))
            return null;
        return view.findItem((Item.Type)type, Integer.parseInt(id.trim()));
    }

    private static boolean isTrue(String value)
    {
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
    }

    private static String[] sorted(Hashtable table)
    {
        String[] names = (String[])table.keySet().toArray(new String[0]);
        QuickSort.sortStrings(names);
        return names;
    }
}
