package com.cylavan;

import com.cylavan.util.Platform;

import java.io.IOException;

/**
 * Identifies one file revision by root, object, object version, content version and dot notation.
 * Each int field uses -1 to mean unset.
 */
final class FileRevisionID
{
    private static final String EMPTY = "";

    /**
     * RootObjectID is the revision container ID.
     */
    private int m_nRootID;

    /**
     * For both file and revisions, ObjectID is the file ID.
     */
    private int m_nObjectID;

    /**
     * ObjectVersion is the version number for the revision item.
     */
    private int m_nObjectVersion;

    /**
     * ContentVersion is the file collections FileRevision value.
     */
    private int m_nContentVersion;

    /**
     * DotNotation is the revision ID in dot notation.
     */
    private String m_dotNotation;

    /**
     * FileRevisionID.<init>, Initializes this instance.
     */
    public FileRevisionID()
    {
        // Every int at -1 and an empty dot notation make a new instance fail isValid() until
        // setRevisionInfo() or read() fills it in.
        m_nRootID = -1;
        m_nObjectID = -1;
        m_nObjectVersion = -1;
        m_nContentVersion = -1;
        m_dotNotation = "";
    }

    /**
     * FileRevisionID.<init>, Initializes this instance.  This behaves like
     * the copy constructor.
     *
     * @param fileRevisionID The instance to use as initial values.
     */
    public FileRevisionID(FileRevisionID fileRevisionID)
    {
        m_nRootID = fileRevisionID.getRootObjectID();
        m_nObjectID = fileRevisionID.getObjectID();
        m_nObjectVersion = fileRevisionID.getObjectVersion();
        m_nContentVersion = fileRevisionID.getContentVersion();
        // Strings are immutable, so sharing the reference keeps the copy independent of the
        // source.
        m_dotNotation = fileRevisionID.m_dotNotation;
    }

    /**
     * FileRevisionID.getRootObjectID
     */
    public int getRootObjectID()
    {
        return m_nRootID;
    }

    /**
     * FileRevisionID.getObjectID
     */
    public int getObjectID()
    {
        return m_nObjectID;
    }

    /**
     * FileRevisionID.getObjectVersion
     */
    public int getObjectVersion()
    {
        return m_nObjectVersion;
    }

    /**
     * FileRevisionID.getContentVersion
     */
    public int getContentVersion()
    {
        return m_nContentVersion;
    }

    /**
     * FileRevisionID.getDotNotation
     */
    public String getDotNotation()
    {
        return m_dotNotation;
    }

    /**
     * FileRevisionID.setRevisionInfo
     *
     * @param nRootID ,RootObjectID.
     * @param nObjectID ,ObjectID.
     * @param nObjectVersion ,ObjectVersion.
     * @param nContentVersion ,ContentVersion.
     * @param dotNotation ,DotNotation.
     */
    public void setRevisionInfo(int nRootID, int nObjectID, int nObjectVersion, int nContentVersion, String dotNotation)
    {
        m_nRootID = nRootID;
        m_nObjectID = nObjectID;
        m_nObjectVersion = nObjectVersion;
        m_nContentVersion = nContentVersion;
        m_dotNotation = dotNotation;
    }

    /**
     * FileRevisionID.isValid
     */
    public boolean isValid()
    {
        // Any int field still at -1, or a null or empty dot notation, makes the revision invalid.
        // No other value is rejected, so 0 or another negative number passes.
        return m_nRootID != -1 &&
               m_nObjectID != -1 &&
               m_nObjectVersion != -1 &&
               m_dotNotation != null && m_dotNotation.length() > 0 &&
               m_nContentVersion != -1;
    }

    /**
     * FileRevisionID.read, Reads the revision info from the given command.
     */
    public static FileRevisionID read(Command cmd)
        throws IOException
    {
        FileRevisionID fileRevisionID = new FileRevisionID();
        fileRevisionID.readGuts(cmd);
        return fileRevisionID;
    }

    /**
     * FileRevisionID.readGuts
     *
     * @param cmd The command to read information from.
     */
    private void readGuts(Command cmd)
        throws IOException
    {
        // The wire order is root, object, object version, dot notation, then content version. It
        // must match writeGuts() exactly, or every later field is misread.
        m_nRootID = cmd.readInt();
        m_nObjectID = cmd.readInt();
        m_nObjectVersion = cmd.readInt();
        m_dotNotation = cmd.readString();
        m_nContentVersion = cmd.readInt();
    }

    /**
     * FileRevisionID.writeGuts
     *
     * @param cmd The command to write this instance information into.
     */
    public void writeGuts(Command cmd)
        throws IOException
    {
        // This mirrors readGuts(). The dot notation sits between the object version and the
        // content version, not at the end.
        cmd.writeInt(m_nRootID);
        cmd.writeInt(m_nObjectID);
        cmd.writeInt(m_nObjectVersion);
        cmd.writeString(m_dotNotation);
        cmd.writeInt(m_nContentVersion);
    }

    /**
     * FileRevisionID.toString
     */
    public String toString()
    {
        String nl = Platform.getEOL();
        StringBuffer buf = new StringBuffer();
        // Object.toString() adds the class name and hash code, which tells apart instances with
        // equal fields.
        buf.append(super.toString() + nl);
        buf.append(" RootID: " + m_nRootID + nl);
        buf.append(" ObjectID: " + m_nObjectID + nl);
        buf.append(" ObjectVersion: " + m_nObjectVersion + nl);
        buf.append(" ContentVersion: " + m_nContentVersion + nl);
        buf.append(" DotNotation: " + m_dotNotation + nl);
        return buf.toString();
    }
}
