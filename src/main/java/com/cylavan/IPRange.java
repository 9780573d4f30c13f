package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * The class which represents an IP address range and
 * the encryption algorithm required for connecting
 * computers within that range.  Except for the
 * <code>getMinIP</code> and <code>getMaxIP</code> methods,
 * the methods in this class should not be used to
 * access the properties of an ipRange.  Instead the
 * <code>Server</code> class methods should be used.
 *
 * @see Server#getIPRanges
 * @see Server#setIPRanges
 */
public final class IPRange
/***********************/
{
  /**
   * Internal constructor.
   */
  private IPRange()
  /**************/
  {
  }

  /**
   * Initializes a new instance of the IPRange class.  If the IP
   * range indicated by the given <code>minIP</code> and <code>maxIP</code>
   * parameters is valid then future connections to the Server from clients within
   * this range will require use of the encryption algorithm indicated by
   * the <code>alg</code> parameter.
   * <p>
   * To successfully create a range instance, the given <code>minIP</code> and
   * <code>maxIP</code> values must correctly represent the beginning and end of
   * the affected IP address range.
   *
   * @param minIP The starting ip address in range.
   * @param maxIP The ending ip address in range.
   * @param alg The required encryption algorithm.
   *
   * @see Server#getIPRanges
   * @see Server#setIPRanges
   */
  public IPRange(String minIP, String maxIP, Server.EncryptionAlgorithm alg)
  /***********************************************************************/
  {
    // The algorithm is checked first, so a null alg fails before the addresses are parsed. No
    // check is made that min is not above max.
    setAlgorithm(alg);
    setMinIP(minIP);
    setMaxIP(maxIP);
  }

  /**
   * Initializes a new instance of the IPRange class that is a deep copy
   * of the given IPRange instance.
   *
   * @param obj The IPRange instance to be deep copied.
   */
  public IPRange(IPRange obj)
  /************************/
  {
    // All fields are copied by value except the algorithm, which is a shared reference.
    m_min = obj.m_min;
    m_max = obj.m_max;
    m_alg = obj.m_alg;
  }

  /**
   * Creates a deep copy of the this IPRange instance.
   * @return A new IPRange instance having the same value as this instance.
   */
  public IPRange copy()
  /******************/
  {
    return new IPRange(this);
  }

  public boolean isEqualTo(IPRange other)
  /*************************************/
  {
    if (this == other)
      return true;
    if (other == null)
      return false;
    if (m_min != other.m_min)
      return false;
    if (m_max != other.m_max)
      return false;
    if (!m_alg.equals(other.m_alg))
      return false;
    return true;
  }

  protected Object clone()
  /**********************/
  {
    return new IPRange(this);
  }

  /**
   * Returns the beginning IP address in the range.
   *
   * @return The starting IP address in the range.
   */
  public String getMinIP()
  /**********************/
  {
    return getAddress(m_min);
  }

  /**
   * Sets the beginning IP address in the range.  Example:
   * 192.168.0.0
   *
   * @param ip The IP address.
   */
  public void setMinIP(String ip)
  /******************************/
  {
    m_min = parseIP(ip);
  }

  /**
   * Returns the ending IP address in the range.
   *
   * @return The ending IP address in the range.
   */
  public String getMaxIP()
  /**********************/
  {
    return getAddress(m_max);
  }

  /**
   * Sets the ending IP address in the range.  Example:
   * 192.168.255.255
   *
   * @param ip The IP address.
   */
  public void setMaxIP(String ip)
  /******************************/
  {
    m_max = parseIP(ip);
  }

  /**
   * Returns the required encryption algorithm.
   *
   * @return The encryption algorithm.
   */
  public Server.EncryptionAlgorithm getAlgorithm()
  /**********************************************/
  {
    return m_alg;
  }

  /**
   * Sets the required encryption algorithm.
   *
   * @param alg The required encryption algorithm.
   */
  public void setAlgorithm(Server.EncryptionAlgorithm alg)
  /*******************************************************/
  {
    if (alg == null)
      Assert.nullArgument("EncryptionAlgorithm");
    m_alg = alg;
  }

  static int parseIP(String ip)
  /***************************/
  {
    // Exactly four dot-separated parts are required. Each part must parse as an integer from 0 to
    // 255.
    String[] parts = MPXClient.split(ip, ".");
    if (parts.length != 4)
      throw new IllegalArgumentException(Res.formatKey("INVALID_IP_ADDRESS_FMT", new Object[] { ip }));
    String part;
    int intPart;
    int ret = 0;
    for (int i = 0; i < 4; ++i)
    {
      part = parts[i];
      try { intPart = Integer.parseInt(part); }
      catch (NumberFormatException x)
      {
        throw new IllegalArgumentException(Res.formatKey("INVALID_IP_ADDRESS_FMT", new Object[] { ip }));
      }
      if (intPart < 0 || intPart > 255)
        throw new IllegalArgumentException(Res.formatKey("INVALID_IP_ADDRESS_FMT", new Object[] { ip }));
      // Octet i lands in bits (3-i)*8 to (3-i)*8+7. The bytes never overlap, so += acts as a
      // bitwise OR.
      ret += (intPart << ((3 - i) * 8));
    }
    return ret;
  }

  static String getAddress(int num)
  /*******************************/
  {
    StringBuffer buf = new StringBuffer(15);
    buf.append((num >> 24) & 0xFF);
    buf.append(".");
    buf.append((num >> 16) & 0xFF);
    buf.append(".");
    buf.append((num >> 8) & 0xFF);
    buf.append(".");
    buf.append(num & 0xFF);
    return buf.toString();
  }

  private int m_min;
  private int m_max;
  private Server.EncryptionAlgorithm m_alg;

  /*****************************************************************************/
  // Persistence

  static IPRange read(Command cmd)
  /******************************/
    throws IOException
  {
    // Fields stay zero and null until readGuts fills them.
    IPRange ipRange = new IPRange();
    ipRange.readGuts(cmd);
    return ipRange;
  }

  void readGuts(Command cmd)
  /************************/
    throws IOException
  {
    // The reserved int is read and discarded. writeGuts sends -1 in this slot.
    cmd.readInt(); // reserved
    m_min = cmd.readInt();
    m_max = cmd.readInt();
    m_alg = getAlg(cmd.readInt());
  }

  void writeGuts(Command cmd)
  /*************************/
    throws IOException
  {
    cmd.writeInt(-1);
    cmd.writeInt(m_min);
    cmd.writeInt(m_max);
    cmd.writeInt(getAlgID(m_alg));
  }

  /**
   * The ID mapping must stay the exact inverse of getAlgID. An unknown ID raises an internal
   * error.
   */
  private Server.EncryptionAlgorithm getAlg(int algID)
  /**************************************************/
  {
    switch (algID)
    {
    case 0:
      return Server.EncryptionAlgorithm.NULL;
    case 1:
      return Server.EncryptionAlgorithm.RC4;
    case 2:
      return Server.EncryptionAlgorithm.RC2_ECB;
    case 3:
      return Server.EncryptionAlgorithm.RC2_CBC;
    case 4:
      return Server.EncryptionAlgorithm.RC2_CFB;
    default:
    }
    Assert.internalError("IPRange.EncryptionAlgorithm(), id=" + algID);
    return null;
  }

  private int getAlgID(Server.EncryptionAlgorithm alg)
  {
    if (alg == Server.EncryptionAlgorithm.NULL)
      return 0;
    if (alg == Server.EncryptionAlgorithm.RC4)
      return 1;
    if (alg == Server.EncryptionAlgorithm.RC2_ECB)
      return 2;
    if (alg == Server.EncryptionAlgorithm.RC2_CBC)
      return 3;
    if (alg == Server.EncryptionAlgorithm.RC2_CFB)
      return 4;
    // Any algorithm outside the five known ones raises an internal error.
    Assert.internalError("IPRange.getAlgID(), alg=" + alg);
    return -1;
  }

  /**
   * @exclude
   */
  public String toString()
  {
    return "[" + getMinIP() + " to " + getMaxIP() + " requires: " + m_alg + "]";
  }
}
