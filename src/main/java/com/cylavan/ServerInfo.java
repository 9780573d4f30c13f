package com.cylavan;

import com.cylavan.exceptions.DuplicateServerListEntryException;
import com.cylavan.util.Assert;
import com.cylavan.util.Platform;
import com.cylavan.util.XMLUtils;
import com.cylavan.xml.XMLElement;

import java.io.Serializable;
import java.io.Writer;
import java.text.MessageFormat;

/**
 * Provides information about a CylaVan Server.
 * <p/>
 * This class is usually used to describe a server to a
 * CylaVan client so that it can make a connection to
 * the server.
 * <p/>
 * It also contains the settings of the MPX cache agent to be
 * used with the server.
 */
public final class ServerInfo implements Serializable {
    /*
     * Class Constants
     */
    private static final long serialVersionUID = -548803679655533923L;
    /**
     * Default CylaVan server TCP/IP port.
     */
    public static final int DEFAULT_PORT = 49201;

    /*
     * Instance Data
     */

    private int m_connectionType = 6;
    private String m_host = "";
    /**
     * The port is kept as a decimal string. It is assigned only here and in setPort, which always
     * writes Integer.toString output, so getPort can always parse it back. For example,
     * setPort(49201) stores "49201".
     */
    private String m_endpoint = Integer.toString(DEFAULT_PORT);
    private String m_description = "";
    private boolean m_compression = false;
    private Server.EncryptionAlgorithm m_encryption = Server.EncryptionAlgorithm.NULL;
    private String m_MPXProfileName = "";
    private String m_userName = "";
    private boolean m_autoLogin = false;
    private String m_password = "";
    private String m_MPXCacheAgentAddress = "";
    private int m_MPXCacheAgentPort = 5201;
    private int m_MPXCacheAgentThreadCount = 3;
    /**
     * These three flags are tri-state. Null means never set, and the getters then report false.
     * Null and false are still distinct: equals tells them apart, the copy constructor keeps null,
     * and both saveTo methods leave out an unset flag instead of writing false.
     */
    private Boolean m_bEnableCacheAgentForFileContent;
    private Boolean m_bEnableCacheAgentForObjectProperties;
    private Boolean m_bAutoLocateCacheAgent;
    /**
     * The owner is transient, so it is not serialized. A deserialized object has no owner until
     * setOwner is called, and until then setDescription performs no duplicate check.
     */
    private transient ServerInfoCollection m_owner;

    /*
     * Constructors
     */

    /**
     * Constructs a ServerInfo object with default values.
     * <p/>
     * Initial values are the same as those returned by the
     * corresponding getter methods, listed here:
     * <table>
     * <tr><td>Connection Protocol</td><td>{@link #getConnectionType()}</td><td>6</td></tr>
     * <tr><td>Description</td><td>{@link #getDescription()}</td><td>""</td></tr>
     * <tr><td>Cache agent address</td><td>{@link #getMPXCacheAgentAddress()}</td><td>""</td></tr>
     * <tr><td>Cache agent port</td><td>{@link #getMPXCacheAgentPort()}</td><td>5201</td></tr>
     * <tr><td>Cache agent thread count</td><td>{@link #getMPXCacheAgentThreadCount()}</td><td>3</td></tr>
     * <tr><td>Compression</td><td>{@link #isCompression()}</td><td>false</td></tr>
     * <tr><td>Encryption algorithm</td><td>{@link #getEncryption()}</td><td>{@link com.cylavan.Server.EncryptionAlgorithm#NULL}</td></tr>
     * <tr><td>Host</td><td>{@link #getHost()}</td><td>""</td></tr>
     * <tr><td>Port</td><td>{@link #getPort()}</td><td>49201</td></tr>
     * <tr><td>User name</td><td>{@link #getUserName()}</td><td>""</td></tr>
     * <tr><td>Password</td><td>{@link #getPassword()}</td><td>""</td></tr>
     * </table>
     */
    public ServerInfo() {
    }

    /**
     * Constructs a ServerInfo object with the same contents
     * as the specified object.
     *
     * @param copyFrom ServerInfo object to copy.
     * @see #copy
     */
    public ServerInfo(ServerInfo copyFrom) {
        // First fill everything with defaults
        this();  // Empty argument list
        // Copy from the specified object
        setCompression(copyFrom.isCompression());
        // A freshly built object has no owner, so setDescription runs no duplicate check here. The
        // empty catch is there only because setDescription declares the checked exception.
        setConnectionType(copyFrom.getConnectionType());
        try {
            setDescription(copyFrom.getDescription());
        } catch (DuplicateServerListEntryException ignore) {
        }
        setEncryption(copyFrom.getEncryption());
        // Going through getPort and setPort rebuilds the endpoint from its integer value.
        setPort(copyFrom.getPort());
        setHost(copyFrom.getHost());
        setUserName(copyFrom.getUserName());
        setPassword(copyFrom.getPassword());
        setMPXCacheAgentAddress(copyFrom.getMPXCacheAgentAddress());
        setMPXCacheAgentPort(copyFrom.getMPXCacheAgentPort());
        setMPXCacheAgentThreadCount(copyFrom.getMPXCacheAgentThreadCount());
        setMPXProfileName(copyFrom.getMPXProfileName());
        // A flag is copied only when the source has set it, so an unset flag stays null in the
        // copy. Calling the setter unconditionally would turn null into false, and the copy would
        // no longer be equal to its source.
        if (copyFrom.m_bEnableCacheAgentForFileContent != null)
            setEnableCacheAgentForFileContent(copyFrom.getEnableCacheAgentForFileContent());
        if (copyFrom.m_bEnableCacheAgentForObjectProperties != null)
            setEnableCacheAgentForObjectProperties(copyFrom.getEnableCacheAgentForObjectProperties());
        if (copyFrom.m_bAutoLocateCacheAgent != null)
            setAutoLocateCacheAgent(copyFrom.getAutoLocateCacheAgent());
        // Special case - do not copy the "m_autoLogin"
        // Special case - do not copy "m_owner"
    }

    /**
     * Constructs a ServerInfo object with the same contents
     * as this object.
     *
     * @return The new ServerInfo object.
     */
    public ServerInfo copy() {
        // The copy gets no owner and keeps the default m_autoLogin, so it can be added to a
        // collection without inheriting membership.
        return new ServerInfo(this);
    }

    /*
     * Base Class Overrides
     */

    /**
     * Indicates whether this object is equal to another object.
     *
     * @param rhs Object with which to compare this object.
     * @return <CODE>true</CODE> if the objects are equal.
     */
    public boolean equals(Object rhs) {
        if (this == rhs)
            return true;
        if (!(rhs instanceof ServerInfo))
            return false;

        ServerInfo other = (ServerInfo) rhs;
        // The password is compared here, while m_autoLogin and m_owner are not.
        return
                m_connectionType == other.m_connectionType
                        && m_endpoint.equals(other.m_endpoint)
                        && m_compression == other.m_compression
                        && m_MPXCacheAgentPort == other.m_MPXCacheAgentPort
                        && m_MPXCacheAgentThreadCount == other.m_MPXCacheAgentThreadCount
                        && m_host.equals(other.m_host)
                        && m_description.equals(other.m_description)
                        && m_encryption.equals(other.m_encryption)
                        && m_MPXProfileName.equals(other.m_MPXProfileName)
                        && m_MPXCacheAgentAddress.equals(other.m_MPXCacheAgentAddress)
                        && m_userName.equals(other.m_userName)
                        && m_password.equals(other.m_password)
                        && isEqualTo(m_bEnableCacheAgentForFileContent, other.m_bEnableCacheAgentForFileContent)
                        && isEqualTo(m_bEnableCacheAgentForObjectProperties, other.m_bEnableCacheAgentForObjectProperties)
                        && isEqualTo(m_bAutoLocateCacheAgent, other.m_bAutoLocateCacheAgent);
        // Do NOT compare m_autoLogin
        // Do NOT compare m_Owner
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return Hash code.
     */
    public int hashCode() {
        return m_endpoint.hashCode() * 31 + m_connectionType;
    }

    /**
     * Null matches only null. Null and false count as different even though both getters return
     * false for them.
     */
    private boolean isEqualTo(final Boolean b1, final Boolean b2) {
        if (b1 != null && b2 == null)
            return false;
        if (b1 == null && b2 != null)
            return false;
        if (b1 == null && b2 == null)
            return true;
        return (b1.booleanValue() == b2.booleanValue());
    }

    /*
     * Internal Support
     */

    Server createServer() {
        // Only connection type 6 can create a Server. setConnectionType accepts any int, so a
        // different type is rejected here and not when it is set.
        if (m_connectionType != 6)
            throw new ProtocolException.CommandExceptionEx()
                    .nwSDKRE("PROTOCOL_NOT_SUPPORTED_FMT", Res.formatKey("PROTOCOL_NOT_SUPPORTED_FMT", new Object[]{new Integer(m_connectionType)}));
        return new Server(this);
    }

    /*
     * Public Interface
     */

    /**
     * Gets the description of the CylaVan server.
     * <p/>
     * The value of the description is selected arbitrarily by the administrator.
     *
     * @return Description of the CylaVan server.
     * @see #setDescription
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the description of the CylaVan server.
     * <p/>
     * The value of the description is selected arbitrarily by the administrator.
     *
     * @param description Description of the CylaVan server.
     * @throws DuplicateServerListEntryException
     *          if a <CODE>ServerInfo</CODE> in the <CODE>ServerInfoCollection</CODE> to which this is being added
     *          has a description that matches the new description.
     * @see #getDescription
     */
    public void setDescription(String description) throws DuplicateServerListEntryException {
        //
        // Validate argument
        //
        ServerInfoCollection owner = m_owner;
        // The lookup happens before the assignment. When another entry in the owning collection
        // already has this description, the description is handed to thrwDSLEE, and per the
        // javadoc DuplicateServerListEntryException is thrown while the old description is kept.
        // Objects without an owner skip this check.
        if (owner != null) {
            ServerInfo dup = owner.find(description);
            if (dup != null) {
                ProtocolException.CommandExceptionEx ex = new ProtocolException.CommandExceptionEx();
                Object args[] = {description};
                String msg = Res.formatKey("DUPLICATE_SERVER_INFO_FMT", args);
                ex.thrwDSLEE(msg);
            }
        }
        //
        // OK. Store the validated description
        //
        m_description = description;
    }

    /**
     * Gets the owner of this object
     *
     * @return An <CODE>ServerInfoCollection</CODE> containing this object;
     *         otherwise <CODE>null</CODE> if this object is
     *         not part of an <CODE>ServerInfoCollection</CODE>.
     */
    public ServerInfoCollection getOwner() {
        return m_owner;
    }  // getOwner

    /**
     * This is package-private, so only code in this package can attach or detach the owning
     * collection.
     */
    void setOwner(ServerInfoCollection newOwner) {
        m_owner = newOwner;
    }  // setOwner

    /**
     * Gets the address of the CylaVan server.
     * <p/>
     * This is typically an IP address or a host name.
     *
     * @return IP address or host name of the CylaVan server.
     * @see #setHost
     */
    public String getHost() {
        return m_host;
    }

    /**
     * Sets the address of the CylaVan server.
     *
     * @param host IP address or host name of the CylaVan server.
     * @see #getHost
     */
    public void setHost(String host) {
        // The host is stored as given. Unlike setMPXProfileName, null is not turned into "".
        m_host = host;
    }

    /**
     * Sets the port on which the CylaVan server listens.
     * <br>The default port is 49201.
     *
     * @param port Port on which the CylaVan server listens.
     * @see #getPort
     */
    public void setPort(int port) {
        m_endpoint = Integer.toString(port);
    }

    /**
     * Gets the port on which the CylaVan server listens.
     * <br>The default port is 49201.
     *
     * @return Port on which the CylaVan server listens.
     * @see #setPort
     */
    public int getPort() {
        // This never fails to parse, because m_endpoint only ever holds Integer.toString output.
        return new Integer(m_endpoint).intValue();
    }

    /**
     * Indicates whether the client may use MPX cache agent
     * when downloading file content from the servers described
     * by the current server info object.
     *
     * @return <CODE>true</CODE> if the cache agent may be used for
     *         file content; <CODE>false</CODE> if not or not set.
     * @see #setEnableCacheAgentForFileContent
     */
    public boolean getEnableCacheAgentForFileContent() {
        // An unset flag reads as false.
        return m_bEnableCacheAgentForFileContent == null ? false : m_bEnableCacheAgentForFileContent.booleanValue();
    }

    /**
     * Controls whether the client may use MPX cache agent
     * when downloading file content.
     *
     * @param blnEnable <CODE>true</CODE> to allow the cache agent for file content;
     *                  otherwise, <CODE>false</CODE>.
     * @see #getEnableCacheAgentForFileContent
     */
    public void setEnableCacheAgentForFileContent(boolean blnEnable) {
        m_bEnableCacheAgentForFileContent = new Boolean(blnEnable);
    }

    /**
     * Indicates whether the client may use MPX cache agent
     * to bulk query object properties from the servers described
     * by the current server info object.
     *
     * @return <CODE>true</CODE> if the cache agent may be used for
     *         object properties; <CODE>false</CODE> if not or not set.
     * @see #setEnableCacheAgentForObjectProperties
     */
    public boolean getEnableCacheAgentForObjectProperties() {
        // An unset flag reads as false.
        return m_bEnableCacheAgentForObjectProperties == null ? false : m_bEnableCacheAgentForObjectProperties.booleanValue();
    }

    /**
     * Controls whether the client may use MPX cache agent
     * to bulk query object properties from the servers described
     * by the current server info object.
     *
     * @param blnEnable <CODE>true</CODE> to allow the cache agent for object properties;
     *                  otherwise, <CODE>false</CODE>.
     * @see #getEnableCacheAgentForObjectProperties
     */
    public void setEnableCacheAgentForObjectProperties(boolean blnEnable) {
        m_bEnableCacheAgentForObjectProperties = new Boolean(blnEnable);
    }

    /**
     * Indicates whether the client may automatically discover
     * MPX cache agent settings.
     *
     * @return <CODE>true</CODE> if automatic discovery is enabled;
     *         <CODE>false</CODE> if not or not set.
     * @see #setAutoLocateCacheAgent
     */
    public boolean getAutoLocateCacheAgent() {
        // An unset flag reads as false.
        return m_bAutoLocateCacheAgent == null ? false : m_bAutoLocateCacheAgent.booleanValue();
    }

    /**
     * Controls whether the client may automatically discover
     * MPX cache agent settings.
     *
     * @param blnEnable <CODE>true</CODE> to enable automatic discovery;
     *                  otherwise, <CODE>false</CODE>.
     * @see #getAutoLocateCacheAgent
     */
    public void setAutoLocateCacheAgent(boolean blnEnable) {
        m_bAutoLocateCacheAgent = new Boolean(blnEnable);
    }

    /**
     * Gets the type of encryption used by the server.
     *
     * @return Types of encryption used by the server.
     * @see #setEncryption
     */
    public Server.EncryptionAlgorithm getEncryption() {
        return m_encryption;
    }

    /**
     * Sets the type of encryption used by the server.
     *
     * @param encryption Type of encryption used by the server.
     * @see #getEncryption
     */
    public void setEncryption(Server.EncryptionAlgorithm encryption) {
        // A null argument becomes the NULL algorithm, so m_encryption is never null. equals and
        // codeForAlgorithm depend on that.
        if (encryption == null)
            encryption = Server.EncryptionAlgorithm.NULL;
        m_encryption = encryption;
    }  //  setEncryption

    /**
     * Indicates whether compression is used.
     *
     * @return <CODE>true</CODE> if compression is used;
     *         otherwise, <CODE>false</CODE>.
     * @see #setCompression
     */
    public boolean isCompression() {
        return m_compression;
    }  //  compression

    /**
     * Specifies whether compression is used.
     *
     * @param compression <CODE>true</CODE> if compression is used;
     *                    otherwise, <CODE>false</CODE>.
     * @see #isCompression
     */
    public void setCompression(boolean compression) {
        m_compression = compression;
    }  //  setCompression

    /**
     * Gets the connection type.
     *
     * @return An integer representing a connection type.
     * @see #setConnectionType
     */
    public int getConnectionType() {
        return m_connectionType;
    }

    /**
     * Sets the connection type.
     *
     * @param ctype An integer representing the connection type.
     * @see #getConnectionType
     */
    public void setConnectionType(int ctype) {
        m_connectionType = ctype;
    }

    /**
     * Gets the name of the MPX Profile this CylaVan
     * server is associated with.
     *
     * @return MPX Profile the CylaVan server is associated with.
     * @see #setMPXProfileName
     */
    public String getMPXProfileName() {
        return m_MPXProfileName;
    }  //  getMPXProfileName

    /**
     * Sets the name of the MPX Profile this CylaVan
     * server is associated with.
     *
     * @param profileName MPX Profile the CylaVan server is associated with.
     * @see #getMPXProfileName
     */
    public void setMPXProfileName(String profileName) {
        // Null is stored as "", so this field is never null and equals can call equals on it
        // directly.
        if (profileName == null)
            profileName = "";
        m_MPXProfileName = profileName;
    }  //  setMPXProfileName

    /**
     * Sets the IP address of the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @param address IP address of the MPXCacheAgent
     *                available to this CylaVan server.
     * @see #getMPXCacheAgentAddress
     */
    public void setMPXCacheAgentAddress(String address) {
        // Null is stored as "", so this field is never null and equals can call equals on it
        // directly.
        if (address == null)
            address = "";
        m_MPXCacheAgentAddress = address;
    }  //  setMPXCacheAgentAddress

    /**
     * Gets the IP address of the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @return IP address String of the MPXCacheAgent
     * available to this CylaVan server.
     * @see #setMPXCacheAgentAddress
     */
    public String getMPXCacheAgentAddress() {
        return m_MPXCacheAgentAddress;
    }  //  getMPXCacheAgentAddress

    /**
     * Sets the TCP/IP port number of the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @param port TCP/IP port number of MPXCachAgent.
     * @see #getMPXCacheAgentPort
     */
    public void setMPXCacheAgentPort(int port) {
        m_MPXCacheAgentPort = port;
    }  //  setMPXCacheAgentPort

    /**
     * Gets the TCP/IP port number of the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @return TCP/IP port number of MPXCachAgent.
     * @see #setMPXCacheAgentPort
     */
    public int getMPXCacheAgentPort() {
        return m_MPXCacheAgentPort;
    }  //  getMPXCacheAgentPort

    /**
     * Sets the number of threads to be used by the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @param threadCount Number of file transfer threads.
     * @see #getMPXCacheAgentThreadCount
     */
    public void setMPXCacheAgentThreadCount(int threadCount) {
        m_MPXCacheAgentThreadCount = threadCount;
    }  //  setMPXCacheAgentThreadCount

    /**
     * Gets the number of threads to be used by the MPXCacheAgent
     * available to this CylaVan server.
     *
     * @return Number of file transfer threads.
     * @see #setMPXCacheAgentThreadCount
     */
    public int getMPXCacheAgentThreadCount() {
        return m_MPXCacheAgentThreadCount;
    }  //  getMPXCacheAgentThreadCount

    /**
     * Gets a string containing the server description.
     * <p/>
     * The returned value is the same as {@link #getDescription()}.
     *
     * @return String representation of this Object;
     *         the cylavan server description.
     */
    public String toString() {
        // Collections and lists show the description, so two entries with the same text look
        // identical.
        return getDescription();
    }  //  toString

    /**
     * Returns a string containing debugging information for this object.
     * <p>
     * This method is intended to help during development so it is:
     * </p><ul>
     * <li>Very long and verbose</li>
     * <li>Subject to change</li>
     * <li>Inadequate for production deployments</li>
     * </ul>
     * Do not rely upon the contents of the returned
     * string from one release to the next nor within the code.
     *
     * @return String An implementation dependent multiline string describing the object
     */
    public String getDebugString() {
        StringBuffer buf = new StringBuffer();
        String EOL = Platform.getEOL();

        // Object.toString supplies the class name and the hash code as the first line.
        buf.append(super.toString() + EOL);
        buf.append(" Description: " + getDescription() + EOL);
        buf.append(" Host: " + getHost() + EOL);
        buf.append(" MPXProfileName: " + getMPXProfileName() + EOL);
        buf.append(" Endpoint: " + getPort() + EOL);
        buf.append(" ConnectionType: " + getConnectionType() + EOL);
        buf.append(" Compression: " + isCompression() + EOL);
        buf.append(" EncryptionAlgorithm: " + getEncryption() + EOL);
        // m_autoLogin is reported here, even though equals and the copy constructor leave it out.
        buf.append(" AutoLogin: " + m_autoLogin + EOL);
        buf.append(" MPXCacheAgentAddress: " + getMPXCacheAgentAddress() + EOL);
        buf.append(" MPXCacheAgentPort: " + getMPXCacheAgentPort() + EOL);
        buf.append(" MPXCacheAgentThreadCount: " + getMPXCacheAgentThreadCount() + EOL);
        buf.append(" MPXEnableCacheAgentForFileContent: " + getEnableCacheAgentForFileContent() + EOL);
        buf.append(" MPXEnableCacheAgentForObjectProperties: " + getEnableCacheAgentForObjectProperties() + EOL);
        buf.append(" MPXAutLocateCacheAgent: " + getAutoLocateCacheAgent() + EOL);

        return buf.toString();
    }  //  getDebugString

    // SERVER INFO CACHE FILE OPERATIONS

    /**
     * Writes this server info as a <CODE>ServerInfo</CODE> XML element.
     *
     * @param w Writer to write to.
     * @throws java.io.IOException if writing fails.
     */
    protected void saveTo(Writer w) throws java.io.IOException {
        w.write("<ServerInfo>");
        String mpxProfileName = getMPXProfileName();
        String mpxCacheAgentAddress = getMPXCacheAgentAddress();
        // Integer values are turned into strings before formatting because MessageFormat would
        // apply locale grouping to a Number argument. For example, a port of 49201 could be
        // written as "49,201", and restoreFrom would then fail to parse it. Boolean arguments are
        // formatted as "true" or "false", which restoreFrom reads back with new Boolean(String).
        MessageFormat mf = new MessageFormat("<member name=\"{0}\" value=\"{1}\" />");
        w.write(mf.format(new Object[]{"ServerAddress", XMLUtils.escape(getHost())}));
        w.write(mf.format(new Object[]{"ServerPort", Integer.toString(getPort())}));
        w.write(mf.format(new Object[]{"ServerProtocol", Integer.toString(getConnectionType())}));
        // Encryption is stored as its numeric code from 0 to 4, which restoreFrom maps back
        // through algorithmForCode.
        w.write(mf.format(new Object[]{"EncryptionAlgorithm", Integer.toString(codeForAlgorithm(m_encryption))}));
        w.write(mf.format(new Object[]{"Compression", new Boolean(isCompression())}));
        w.write(mf.format(new Object[]{"MPXProfileName", XMLUtils.escape(mpxProfileName)}));
        w.write(mf.format(new Object[]{"CacheAgentAddress", XMLUtils.escape(mpxCacheAgentAddress)}));
        w.write(mf.format(new Object[]{"CacheAgentPort", Integer.toString(getMPXCacheAgentPort())}));
        w.write(mf.format(new Object[]{"CacheAgentThreadCount", Integer.toString(getMPXCacheAgentThreadCount())}));
        // Flags that were never set are left out, so restoreFrom leaves them null in the target
        // rather than false.
        if (m_bEnableCacheAgentForFileContent != null)
            w.write(mf.format(new Object[]{"EnableCacheAgentForFileContent", new Boolean(getEnableCacheAgentForFileContent())}));
        if (m_bEnableCacheAgentForObjectProperties != null)
            w.write(mf.format(new Object[]{"EnableCacheAgentForObjectProperties", new Boolean(getEnableCacheAgentForObjectProperties())}));
        if (m_bAutoLocateCacheAgent != null)
            w.write(mf.format(new Object[]{"AutoLocateCacheAgent", new Boolean(getAutoLocateCacheAgent())}));
        w.write("</ServerInfo>");
    }  //  saveTo

    /**
     * @param target The target info to restore the parms to.
     * @param root   Element whose <CODE>member</CODE> children hold the values.
     */
    protected void restoreFrom(ServerInfo target, XMLElement root) {
        XMLElement sub[] = root.getChildren("member");
        for (int i = 0; i < sub.length; i++) {
            //-- ServerAddress
            if (sub[i].getAttributeValue("name").equals("ServerAddress")) {
                target.setHost(sub[i].getAttributeValue("value"));
                //-- ServerPort
            } else if (sub[i].getAttributeValue("name").equals("ServerPort")) {
                target.setPort(new Integer(sub[i].getAttributeValue("value")).intValue());
                //-- ServerProtocol
            } else if (sub[i].getAttributeValue("name").equals("ServerProtocol")) {
                target.setConnectionType(new Integer(sub[i].getAttributeValue("value")).intValue());
                //-- EncryptionAlgorithm
            } else if (sub[i].getAttributeValue("name").equals("EncryptionAlgorithm")) {
                // Codes outside 0 to 4 make algorithmForCode throw IllegalArgumentException, which
                // stops the restore partway through the members.
                target.setEncryption(algorithmForCode(new Integer(sub[i].getAttributeValue("value")).intValue()));
                //-- Compression
            } else if (sub[i].getAttributeValue("name").equals("Compression")) {
                target.setCompression(new Boolean(sub[i].getAttributeValue("value")).booleanValue());
                //-- MPXProfileName
            } else if (sub[i].getAttributeValue("name").equals("MPXProfileName")) {
                String setMPXProfileName = sub[i].getAttributeValue("value");
                if (setMPXProfileName.length() != 0)
                    target.setMPXProfileName(setMPXProfileName);
            } else if (sub[i].getAttributeValue("name").equals("MPXProfileName")) {
                String setMPXProfileName = sub[i].getAttributeValue("value");
                if (setMPXProfileName.length() != 0)
                    target.setMPXProfileName(setMPXProfileName);
                //-- CacheAgentAddress
            } else if (sub[i].getAttributeValue("name").equals("CacheAgentAddress")) {
                String setCacheAgentAddress = sub[i].getAttributeValue("value");
                if (setCacheAgentAddress.length() != 0)
                    target.setMPXCacheAgentAddress(setCacheAgentAddress);
                //-- CacheAgentPort
            } else if (sub[i].getAttributeValue("name").equals("CacheAgentPort")) {
                target.setMPXCacheAgentPort(new Integer(sub[i].getAttributeValue("value")).intValue());
                //-- CacheAgentThreadCount
            } else if (sub[i].getAttributeValue("name").equals("CacheAgentThreadCount")) {
                target.setMPXCacheAgentThreadCount(new Integer(sub[i].getAttributeValue("value")).intValue());
                //-- MPXEnableCacheAgentForFileContent
            } else if (sub[i].getAttributeValue("name").equals("EnableCacheAgentForFileContent")) {
                target.setEnableCacheAgentForFileContent(new Boolean(sub[i].getAttributeValue("value")).booleanValue());
                //-- MPXEnableCacheAgentForObjectProperties
            } else if (sub[i].getAttributeValue("name").equals("EnableCacheAgentForObjectProperties")) {
                target.setEnableCacheAgentForObjectProperties(new Boolean(sub[i].getAttributeValue("value")).booleanValue());
                //-- MPXAutoLocateCacheAgent
            } else if (sub[i].getAttributeValue("name").equals("AutoLocateCacheAgent")) {
                target.setAutoLocateCacheAgent(new Boolean(sub[i].getAttributeValue("value")).booleanValue());
            }
        }
    }  //  restoreFrom

    /**
     * This must stay the exact inverse of codeForAlgorithm, for example RC2_CBC maps to and from
     * 3. Files written by saveTo store these numbers, so renumbering them would misread existing
     * files.
     */
    static Server.EncryptionAlgorithm algorithmForCode(int code) {
        Server.EncryptionAlgorithm result = null;
        if (code == 0)
            result = Server.EncryptionAlgorithm.NULL;  // None
        else if (code == 1)
            result = Server.EncryptionAlgorithm.RC4;  // RC4
        else if (code == 2)
            result = Server.EncryptionAlgorithm.RC2_ECB;  // RC2/ECB
        else if (code == 3)
            result = Server.EncryptionAlgorithm.RC2_CBC;  // RC2/CBC
        else if (code == 4)
            result = Server.EncryptionAlgorithm.RC2_CFB;  // RC2/CFB
        else {
            String codeArg = "code=" + code;
            throw new IllegalArgumentException(Res.formatKey("INVALID_ENCRYPTION_FMT", new Object[]{codeArg}));
        }
        return result;
    }

    /**
     * The numbers written here are what algorithmForCode reads back. Changing one breaks files
     * that were saved earlier.
     */
    static int codeForAlgorithm(Server.EncryptionAlgorithm alg) {
        int result;

        if (alg == Server.EncryptionAlgorithm.NULL)
            result = 0;
        else if (alg == Server.EncryptionAlgorithm.RC4)
            result = 1;
        else if (alg == Server.EncryptionAlgorithm.RC2_ECB)
            result = 2;
        else if (alg == Server.EncryptionAlgorithm.RC2_CBC)
            result = 3;
        else if (alg == Server.EncryptionAlgorithm.RC2_CFB)
            result = 4;
        else
            throw new IllegalArgumentException(Res.formatKey("INVALID_ENCRYPTION_FMT", new Object[]{alg.toString()}));
        return result;
    }

    /*
     *
     * <ServerInfo description="CylaVan Server at host.example"
     *             host="203.0.113.16" endpoint="49201"
     *             compression="no" encryption="none"
     *             protocol="6"
     *             cacheAgentAddress=""
     *             cacheAgentPort="5201"
     *             cacheAgentThreadCount="3"
     * />
     *
     */
    protected void saveTo(final Writer w, final XMLServerList list) throws java.io.IOException {
        XMLServerList.writeAttribute("description", getDescription(), w);
        XMLServerList.writeAttribute("host", getHost(), w);
        XMLServerList.writeAttribute("endpoint", Integer.toString(getPort()), w);
        XMLServerList.writeAttribute("compression", isCompression() ? "yes" : "no", w);
        // fromEncryptionValue covers every algorithm that codeForAlgorithm knows, under a name
        // rather than a number.
        XMLServerList.writeAttribute("encryption", fromEncryptionValue(getEncryption()), w);
        XMLServerList.writeAttribute("protocol", Integer.toString(getConnectionType()), w);
        XMLServerList.writeAttribute("cacheAgentAddress", getMPXCacheAgentAddress(), w);
        XMLServerList.writeAttribute("cacheAgentPort", Integer.toString(getMPXCacheAgentPort()), w);
        XMLServerList.writeAttribute("cacheAgentThreadCount", Integer.toString(getMPXCacheAgentThreadCount()), w);
        // Flags that were never set are left out, so reading the list back keeps them null.
        if (m_bEnableCacheAgentForFileContent != null)
            XMLServerList.writeAttribute("enableCacheAgentForFileContent", getEnableCacheAgentForFileContent() ? "yes" : "no", w);
        if (m_bEnableCacheAgentForObjectProperties != null)
            XMLServerList.writeAttribute("enableCacheAgentForObjectProperties", getEnableCacheAgentForObjectProperties() ? "yes" : "no", w);
        if (m_bAutoLocateCacheAgent != null)
            XMLServerList.writeAttribute("autoLocateCacheAgent", getAutoLocateCacheAgent() ? "yes" : "no", w);
    }

    /*
     * Transforms an encryption algorithm into the string value used
     * in the server list.
     */
    private static String fromEncryptionValue(final Server.EncryptionAlgorithm alg) {
        // m_encryption is never null, but a null argument is still answered as "none".
        if (alg == null)
            return "none";
        if (alg.equals(Server.EncryptionAlgorithm.NULL))
            return "none";
        if (alg.equals(Server.EncryptionAlgorithm.RC4))
            return "RC4";
        if (alg.equals(Server.EncryptionAlgorithm.RC2_CFB))
            return "RC2_CFB";
        if (alg.equals(Server.EncryptionAlgorithm.RC2_CBC))
            return "RC2_CBC";
        if (alg.equals(Server.EncryptionAlgorithm.RC2_ECB))
            return "RC2_ECB";

        // This is reached only for an algorithm not listed above.
        Assert.internalError("XMLServerList.fromEncryptionValue, alg=" + alg);
        return null;
    }

    /**
     * Gets the user name associated with this cylavan
     * server.
     *
     * @return User name associated with this cylavan
     *         server.
     */
    public String getUserName() {
        return m_userName;
    }  //  getUserName

    /**
     * Sets the user name associated with this cylavan
     * server.
     *
     * @param userName User name associated with this cylavan
     *                 server.
     */
    public void setUserName(String userName) {
        // The user name is stored as given. Unlike setMPXProfileName, null is not turned into "".
        m_userName = userName;
    }  //  setUserName

    /**
     * Gets the password associated with this CylaVan
     * server.
     *
     * @return Password string associated with this CylaVan
     * server.
     */
    public String getPassword() {
        return m_password;
    }  //  getPassword

    /**
     * Sets the password associated with this CylaVan
     * server.
     *
     * @param password Password string associated with this CylaVan
     *                 server.
     */
    public void setPassword(String password) {
        // The password is stored as given. Unlike setMPXProfileName, null is not turned into "".
        m_password = password;
    }  //  setPassword

}  //  ServerInfo
