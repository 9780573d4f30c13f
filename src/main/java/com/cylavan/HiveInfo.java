package com.cylavan;

import com.cylavan.util.Platform;

import java.io.IOException;

/**
 * The class represents configuration settings for a hive.
 */
public final class HiveInfo
/*************************/
{
  /**
   *  The type of a hive.
   */
  public static final class HiveType
  /********************************/
  {
    /**
     * Raw ID that identifies the type; equals and hashCode use only this value.
     */
    private int m_id;    

    /**
     * The constructor is private, so the only instances are the constants declared below.
     */
    private HiveType(int id)
    /***********************/
    {
      m_id = id;
    }

    /**
     * Returns the internal ID of this hive type.
     * @return int The internal ID.
     */
    public int getID()
    /***************/
    {
      return m_id;
    }
    /**
     *  A constant value indicating an unknown hive type.
     */
    public final static HiveType UNKNOWN = new HiveType(0);

    /**
     *  A constant value indicating the CylaVan native hive type.
     */
    public final static HiveType NATIVE_II = new HiveType(3);

    /**
     * A list of all hive types related by ID.
     */
    public static final HiveType[] ALL = new HiveType[] { UNKNOWN, NATIVE_II };

    /**
     * Returns the related HiveType associated with the given
     * internal ID.
     * @param id The internal ID.
     * @return HiveType The related HiveType object.  If the ID is not
     * found then <CODE>null</CODE> is returned.
     */
    public static HiveType fromID(int id)
    /***********************************/
    {
      // Linear scan of ALL. An ID with no constant, such as 1 or 2, yields null, and getType
      // passes that null on.
      for (int i = 0; i < ALL.length; ++i)
        if (ALL[i].getID() == id)
          return ALL[i];
      return null;
    }

    /**
     * @exclude
     */
    public boolean equals(Object obj)
    /*******************************/
    {
      // Two HiveType objects are equal when their IDs match, even if they are different instances.
      if (this == obj)
        return true;
      if (obj instanceof HiveType)
        return m_id == ((HiveType)obj).m_id;
      return false;
    }

    /**
     * @exclude
     */
    public int hashCode()
    /*******************/
    {
      // Returning the ID keeps hashCode consistent with equals.
      return m_id;
    }
  }

  /**
   * Starts from the defaults in the instance initializer and sets only the ID and type. A null
   * hiveType throws NullPointerException from getID.
   */
  public HiveInfo(HiveInfo.HiveType hiveType)
  /*****************************************/
  {
    this();
    m_ID = -1;
    m_hiveType = hiveType.getID();
  }

  /**
   * Stores every argument as given, with no checks. The type is kept as a raw int, so IDs that
   * have no HiveType constant still survive a read and write.
   */
  public HiveInfo(int ID,
                  int hiveType,
                  String name,
                  String rootDirectory,
                  String cacheDirectory,
                  String archiveDirectory,
		  String rootCacheAgentArchiveDirectory,
                  boolean bAllowNewArchives,
                  int storageLimitThreshold,
                  long maxCacheSize,
                  int cacheCleanupInterval)
  /***************************************/
  {
    // Chaining to the private constructor runs the instance initializer first, so every field
    // below overwrites a default.
    this();
    m_ID = ID;
    m_hiveType = hiveType;
    m_name = name;
    m_rootDirectory = rootDirectory;
    m_cacheDirectory = cacheDirectory;
    m_archiveDirectory = archiveDirectory;
    m_rootCacheAgentArchiveDirectory = rootCacheAgentArchiveDirectory;
    m_bAllowNewArchives = bAllowNewArchives;
    m_storageLimitThreshold = storageLimitThreshold;
    m_maxCacheSize = maxCacheSize;
    m_cacheCleanupInterval = cacheCleanupInterval;
  }

  /**
   * Field-by-field copy. The String fields share references with the source, and since String is
   * immutable, neither object can change the other through them.
   */
  public HiveInfo(HiveInfo info)
  /****************************/
  {
    this();
    m_ID = info.m_ID;
    m_hiveType = info.m_hiveType;
    m_name = info.m_name;
    m_rootDirectory = info.m_rootDirectory;
    m_cacheDirectory = info.m_cacheDirectory;
    m_archiveDirectory = info.m_archiveDirectory;
    m_rootCacheAgentArchiveDirectory = info.m_rootCacheAgentArchiveDirectory;
    m_bAllowNewArchives = info.m_bAllowNewArchives;
    m_storageLimitThreshold = info.m_storageLimitThreshold;
    m_maxCacheSize = info.m_maxCacheSize;
    m_cacheCleanupInterval = info.m_cacheCleanupInterval;
  }

  public HiveInfo copy()
  /********************/
  {
    return new HiveInfo(this);
  }

  /**
   * Returns false for null. Otherwise every numeric field and the flag must match exactly, and the
   * String fields are compared by value.
   */
  public boolean isEqualTo(HiveInfo other)
  /**************************************/
  {
    if (this == other)
      return true; 
    if (other == null) 
      return false;
    if (m_ID != other.m_ID) 
      return false;
    if (m_hiveType != other.m_hiveType) 
      return false;
    if (m_storageLimitThreshold != other.m_storageLimitThreshold) 
      return false;
    if (m_maxCacheSize != other.m_maxCacheSize) 
      return false;
    if (m_cacheCleanupInterval != other.m_cacheCleanupInterval) 
      return false;
    if (m_bAllowNewArchives != other.m_bAllowNewArchives) 
      return false;
    if (!m_name.equals(other.m_name)) 
      return false;
    if (!m_rootDirectory.equals(other.m_rootDirectory)) 
      return false;
    if (!m_rootDirectory.equals(other.m_rootDirectory)) 
      return false;
    if (!m_cacheDirectory.equals(other.m_cacheDirectory)) 
      return false;
    if (!m_archiveDirectory.equals(other.m_archiveDirectory)) 
      return false;
    if (!m_rootCacheAgentArchiveDirectory.equals(other.m_rootCacheAgentArchiveDirectory)) 
      return false;
    return true;
  }

  /**
   * Exists so the public constructors can chain to it with this() and pick up the initializer
   * defaults.
   */
  private HiveInfo()
  /****************/
  {
  }

  private int m_ID;
  private int m_hiveType;
  private String m_name;
  private String m_rootDirectory;
  private String m_cacheDirectory;
  private String m_archiveDirectory;
  private String m_rootCacheAgentArchiveDirectory;
  private boolean m_bAllowNewArchives;
  private int m_storageLimitThreshold;
  private long m_maxCacheSize;
  private int m_cacheCleanupInterval;

  private static final String EMPTY = "";
  
  {
    // Defaults for every constructor: -1 for the ID and the three numeric settings, the UNKNOWN
    // type, empty strings and no new archives.
    m_ID = -1;
    m_hiveType = HiveType.UNKNOWN.getID();
    m_name = EMPTY; 
    m_rootDirectory = EMPTY;
    m_cacheDirectory = EMPTY;
    m_archiveDirectory = EMPTY;
    m_rootCacheAgentArchiveDirectory = EMPTY;
    m_bAllowNewArchives = false;
    m_maxCacheSize = -1L;
    m_storageLimitThreshold = -1;
    m_cacheCleanupInterval = -1;
  }

  /**
   *  Returns the ID of the hive.
   */
  public int getID()
  /****************/
  {
    return m_ID;
  }

  /**
   *  Returns the type of the hive.
   */
  public HiveType getType()
  /***********************/
  {
    // Maps the stored int back to a constant. Returns null when the int is not listed in
    // HiveType.ALL.
    return HiveType.fromID(m_hiveType);
  }

  /**
   *  Returns the name of the hive.
   */
  public String getName()
  /*********************/
  {
    return m_name;
  }

  /**
   *  Sets the name of the hive.
   */
  public void setName(String value)
  /********************************/
  {
    m_name = value;
  }

  /**
   *  Returns the root directory of the hive.
   */
  public String getRootDirectory()
  /******************************/
  {
    return m_rootDirectory;
  }

  /**
   *  Sets the root directory of the hive.
   */
  public void setRootDirectory(String value)
  /*****************************************/
  {
    m_rootDirectory = value;
  }

  /**
   *  Returns the cache directory of the hive.
   */
  public String getCacheDirectory()
  /*******************************/
  {
    return m_cacheDirectory;
  }

  /**
   *  Sets the cache directory of the hive.
   */
  public void setCacheDirectory(String value)
  /******************************************/
  {
    m_cacheDirectory = value;
  }

  /**
   *  Returns the archive directory of the hive.
   */
  public String getArchiveDirectory()
  /*********************************/
  {
    return m_archiveDirectory;
  }

  /**
   *  Sets the archive directory of the hive.
   */
  public void setArchiveDirectory(String value)
  /*******************************************/
  {
    m_archiveDirectory = value;
  }

  /**
   *  Returns the root cache agent archive directory of the hive.
   */
  public String getRootCacheAgentArchiveDirectory()
  /***********************************************/
  {
    return m_rootCacheAgentArchiveDirectory;
  }

  /**
   *  Sets the root cache agent archive directory of the hive.
   */
  public void setRootCacheAgentArchiveDirectory(String value)
  /*********************************************************/
  {
    m_rootCacheAgentArchiveDirectory = value;
  }

  /**
   *  Returns the maximum size of the hive cache.
   */
  public long getMaxCacheSize()
  /***************************/
  {
    return m_maxCacheSize;
  }

  /**
   *  Sets the maximum size of the hive cache.
   */
  public void setMaxCacheSize(long value)
  /**************************************/
  {
    m_maxCacheSize = value;
  }

  /**
   *  Returns the interval between cache cleanups.
   */
  public int getCacheCleanupInterval()
  /**********************************/
  {
    return m_cacheCleanupInterval;
  }

  /**
   *  Sets the interval between cache cleanups.
   */
  public void setCacheCleanupInterval(int value)
  /********************************************/
  {
    m_cacheCleanupInterval = value;
  }

  /**
   *  Returns the storage limit threshold of the hive.
   */
  public int getStorageLimitThreshold()
  /***********************************/
  {
    return m_storageLimitThreshold;
  }

  /**
   *  Sets the storage limit threshold of the hive.
   */
  public void setStorageLimitThreshold(int value)
  /*********************************************/
  {
    m_storageLimitThreshold = value;
  }

  /**
   *  Returns true if creating new file archives into this hive is permitted.
   */
  public boolean getAllowNewArchives()
  /**********************************/
  {
    return m_bAllowNewArchives;
  }

  /**
   *  Sets the allow new archive flag.
   */
  public void setAllowNewArchives(boolean value)
  /********************************************/
  {
    m_bAllowNewArchives = value;
  }

  /**
   * @exclude
   */
  public String toString()
  /*********************/
  {
    // Indexed by HiveType ID, so ID 3 maps to "NativeII" and slots 1 and 2 stay empty. A type with
    // a larger ID needs this array extended.
    final String[] hiveTypeNames = { "UNKNOWN",
                                     EMPTY,
                                     EMPTY,
                                     "NativeII" };
    // 500 is only the starting capacity; the buffer grows as needed.
    StringBuffer str = new StringBuffer(500);
    String eol = Platform.getEOL();
    str.append(" ID: " + getID() + eol);
    str.append(" Type: " + (getType() != null ? hiveTypeNames[getType().getID()] : String.valueOf(m_hiveType)) + eol);
    str.append(" Name: " + getName() + eol);
    str.append(" Root directory: " + getRootDirectory() + eol);
    str.append(" Cache directory: " + getCacheDirectory() + eol);
    str.append(" Archive directory: " + getArchiveDirectory() + eol);
    str.append(" Root cache agent archive directory: " + getRootCacheAgentArchiveDirectory() + eol);
    str.append(" Max cache size: " + getMaxCacheSize() + eol);
    str.append(" Cache refresh interval: " + getCacheCleanupInterval() + eol);
    str.append(" Storage limit threshold: " + getStorageLimitThreshold() + eol);
    str.append(" Allow new archives: " + getAllowNewArchives() + eol);
    return str.toString();
  }

  /**
   * The field order here is the wire format and must match HiveManager's readHiveInfoGuts: ID,
   * type, five strings, max cache size as a long, cleanup interval, storage threshold, allow flag.
   */
  protected void writeGuts(Command cmd)
  /***********************************/
      throws IOException
  {
    cmd.writeInt(m_ID);
    cmd.writeInt(m_hiveType);
    cmd.writeString(m_name);
    cmd.writeString(m_rootDirectory);
    cmd.writeString(m_cacheDirectory);
    cmd.writeString(m_archiveDirectory);
    cmd.writeString(m_rootCacheAgentArchiveDirectory);
    // Max cache size is the only field sent as a long.
    cmd.writeLong(m_maxCacheSize);
    cmd.writeInt(m_cacheCleanupInterval);
    cmd.writeInt(m_storageLimitThreshold);
    cmd.writeBoolean(m_bAllowNewArchives);
  }
}
