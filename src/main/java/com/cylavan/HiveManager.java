/*
 * Reads and writes the server's hive configuration through two command objects. Each public call
 * builds a command around the shared Server, runs execute, and then reads the result that the
 * command stored during pop. Getting sends no arguments and decodes a count-prefixed list of
 * HiveInfo records. Setting encodes the given array in the same record layout and decodes one
 * boolean saying whether a restart is needed.
 */
package com.cylavan;

import java.io.IOException;

/**
* This class is used to get and modify hive configuration settings.
*/
public final class HiveManager
/***************************/
{
  Server m_server;

  public HiveManager(Server server)
  /*******************************/
  {
    m_server = server;
  }

  /**
   *  Get configuration settings for all mapped hives.
   */  
  public HiveInfo[] getHiveInfo()
  /*****************************/
  {
    // The command fills its result only in pop, so getHiveInfos is read after execute returns.
    CmdGetHives cmd = new CmdGetHives(m_server);
    cmd.execute();
    return cmd.getHiveInfos();
  }

  private final static class CmdGetHives
  /************************************/
      extends CmdMacroServerCommand
  {
    private HiveInfo[] m_hiveInfos;

    public CmdGetHives(Server server)
    /*******************************/
    {
      super(server, 0);
    }

    public boolean isRetrySupported() { return true; }
    public HiveInfo[] getHiveInfos() { return m_hiveInfos; }

    /**
     * The get request carries no payload.
     */
    public void push(Command cmd)
    /***************************/
      throws IOException
    {
    }

    public void pop(Command cmd)
    /**************************/
      throws IOException
    {
      m_hiveInfos = readHiveInfoArray(cmd);
    }

  private final CommandRoute m_route =
      new CommandRoute(m_commandRouteFlag, 0, 115, "SRVR_COMMAND_GET_HIVES");

  CommandRoute getCommandRoute() { return m_route; }

    protected static HiveInfo[] readHiveInfoArray(Command cmd)
    /********************************************************/
      throws IOException
    {
      // A count of zero yields an empty array rather than null, while a negative count makes the
      // allocation throw NegativeArraySizeException.
      int size = cmd.readInt();
      HiveInfo[] ret = new HiveInfo[size];
      for (int i = 0; i < size; ++i)
        ret[i] = readHiveInfoGuts(cmd);
      return ret;
    }

    protected static HiveInfo readHiveInfoGuts(Command cmd)
    /*****************************************************/
      throws IOException
    {
      // Fields are read in the order HiveInfo.writeGuts writes them: two ints, five strings, a
      // long, two ints and a boolean. The constructor takes the last four values in a different
      // order, so the locals are matched by name rather than by position.
      int ID = cmd.readInt();
      int hiveType = cmd.readInt();
      String name = cmd.readString();
      String rootDirectory = cmd.readString();
      String cacheDirectory = cmd.readString();
      String archiveDirectory = cmd.readString();
      String rootCacheAgentArchiveDirectory = cmd.readString();
      long maxCacheSize = cmd.readLong();
      int cacheCleanupInterval = cmd.readInt();
      int storageLimitThreshold = cmd.readInt();
      boolean bAllowNewArchives = cmd.readBoolean();
      return new HiveInfo(ID, hiveType, name, rootDirectory, cacheDirectory, 
                          archiveDirectory, rootCacheAgentArchiveDirectory,
                          bAllowNewArchives, storageLimitThreshold, 
                          maxCacheSize, cacheCleanupInterval);
    }
  }
  
  /**
   * Set the configuration information for existing mapped hives.
   * @exclude
   */
  public boolean setHiveInfo(HiveInfo[] hiveInfos)
  /***********************************************/
  {
    // Returns the flag that pop reads from the reply, which stays false until pop runs.
    CmdSetHives cmd = new CmdSetHives(m_server, hiveInfos);
    cmd.execute();
    return cmd.getRestartNeeded();
  }

  private final static class CmdSetHives
  /************************************/
      extends CmdMacroServerCommand
  {
    private HiveInfo[] m_hiveInfos;
    private boolean m_restart = false;

    public CmdSetHives(Server server, HiveInfo[] hiveInfos)
    /*****************************************************/
    {
      super(server, 0);
      m_hiveInfos = hiveInfos;
    }

    public boolean isRetrySupported() { return true; }
    public boolean getRestartNeeded() { return m_restart; }

    public void push(Command cmd)
    /***************************/
      throws IOException
    {
      writeHiveInfoArray(cmd, m_hiveInfos);
    }

    public void pop(Command cmd)
    /**************************/
      throws IOException
    {
      m_restart = cmd.readBoolean();
    }

  private final CommandRoute m_route =
      new CommandRoute(m_commandRouteFlag, 0, 116, "SRVR_COMMAND_SET_HIVES");

  CommandRoute getCommandRoute() { return m_route; }

    protected static void writeHiveInfoArray(Command cmd, HiveInfo[] hiveInfos)
    /*************************************************************************/
    throws IOException
    {
      // The count goes first so the reader knows how many records follow; for example, two hives
      // write the int 2 and then two writeGuts records. A null array or a null element throws
      // NullPointerException.
      int size = hiveInfos.length;
      cmd.writeInt(size);
      for (int i = 0; i < size; ++i)
      {
        hiveInfos[i].writeGuts(cmd);
      }
    }
  }
}
