package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;
import com.cylavan.util.Encoding;
import com.cylavan.util.FileUtils;
import com.cylavan.util.GUID;
import com.cylavan.util.LineProcessor;
import com.cylavan.util.LineReader;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.TextInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This is a file item. Its working file is the file of its name in the working folder of its parent
 * folder. The status of the working file is worked out from the status record written when the file
 * was last checked in or out (see FileBasedStatusManager), the working file itself and the revision
 * this object stands for.
 */
public class File extends Item
{
    File(Server server, View view)
    {
        super(Type.NAME, server, view);
    }

    File(Folder folder)
    {
        super(Type.NAME, folder);
    }

    /**
     * The cast holds because File.Type.newPropertyCollection always builds this collection class.
     */
    public File.Type.PropertyCollection getProperties()
    {
        return (File.Type.PropertyCollection) getType().getProperties();
    }

    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheFile(context, this);
    }

    /**
     * This is a web-cache wrapper of a File.
     */
    public static class WebCacheFile extends Item.WebCacheItem
    {
        WebCacheFile(ArtifactCacheManager.Context context, File liveObject)
        {
            super(context, liveObject);
        }
    }

    /* ---- Properties ---- */

    /**
     * The file name; null while a new file has none.
     */
    public String getName()
    {
        return getStringValue( getProperties().NAME );
    }

    public void setName(String name)
    {
        setStringValue( getProperties().NAME, name );
    }

    public String getDescription()
    {
        return getStringValue( getProperties().DESCRIPTION );
    }

    public void setDescription(String description)
    {
        setStringValue( getProperties().DESCRIPTION, description );
    }

    /**
     * The path of the working file: the working folder of the parent folder and the file name.
     */
    public String getFullName()
    {
        return getParentFolder().getPath() + getServer().getClientContext().getFilePathDelimiter() + getName();
    }

    /**
     * The size of the revision's content in bytes.
     */
    public long getSize()
    {
        return getLongValue( getProperties().SIZE );
    }

    /**
     * The MD5 checksum of the revision's content; null if none is known.
     */
    public MD5 getMD5()
    {
        Object value = getValue( getProperties().MD5 );
        if (value instanceof byte[])
            return new MD5( (byte[]) value );
        if (value instanceof String)
            return new MD5( (String) value );
        return (MD5) value;
    }

    /**
     * The content version of the revision; a new content version starts with each change of the
     * content.
     */
    int getContentVersion()
    {
        return getIntegerValue( getProperties().CONTENT_VERSION );
    }

    public CharacterSet getCharacterSet()
    {
        // An empty value array maps to a null CharacterSet.
        EnumeratedValue[] values = getEnumeratedValues( getProperties().CHARACTER_SET );
        return values.length == 0 ? null : CharacterSet.fromID( values[0].getCode() );
    }

    public void setCharacterSet(CharacterSet charSet)
    {
        setValue( getProperties().CHARACTER_SET, charSet );
    }

    public boolean isBinary()
    {
        return CharacterSet.BINARY.equals( getCharacterSet() );
    }

    public boolean isUnicode()
    {
        return CharacterSet.UNICODE.equals( getCharacterSet() );
    }

    /**
     * The end of line convention of the file; null if none is set.
     */
    public EOLFormat getEOLFormat()
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().EOL );
        return values.length == 0 ? null : EOLFormat.fromID( values[0].getCode() );
    }

    void setContentModifiedTime(DateTime time)
    {
        setDateTimeValue( getProperties().CONTENT_MODIFIFIED_TIME, time );
    }

    /**
     * Sets the character set detected in the content of the given file. Unless overwrite is set, a
     * character set the file has is only replaced by one that is not ASCII.
     */
    void setFileType(java.io.File file, boolean overwrite) throws IOException
    {
        CharacterSet detected = FileUtils.getCharacterSet( file );
        if (overwrite || getCharacterSet() == null || !CharacterSet.ASCII.equals( detected ))
            setCharacterSet( detected );
    }

    /**
     * Whether keywords are expanded in this file: the project expands keywords and the file is
     * text (ASCII).
     */
    public boolean getUsesKeywords()
    {
        return getView().getProject().getExpandKeywords() && CharacterSet.ASCII.equals( getCharacterSet() );
    }

    public boolean getUsesKeywords(CheckinOptions options)
    {
        return options.getKeywordExpansionEnabled() && CharacterSet.ASCII.equals( getCharacterSet() );
    }

    public boolean getUsesKeywords(CheckoutOptions options)
    {
        return options.getKeywordExpansionEnabled() && CharacterSet.ASCII.equals( getCharacterSet() );
    }

    /**
     * The views of the project that the logged-in user can see.
     */
    View[] getViews()
    {
        return getView().getProject().getAccessibleViews();
    }

    /**
     * The component class that routes the file commands of this file.
     */
    int getRoutingClassID()
    {
        return getType().getClassID();
    }

    int getRoutingComponentID()
    {
        return getType().getClassID();
    }

    /* ---- Working file ---- */

    public boolean isWorkingFileAvailable()
    {
        return new java.io.File( getFullName() ).exists();
    }

    public long getWorkingFileSize()
    {
        return new java.io.File( getFullName() ).length();
    }

    /**
     * Copies the working file at oldLocation into the folder path, keeping its time stamp, and moves
     * its status record with it. The caller deletes the old file.
     */
    void moveLocalFile(java.io.File oldLocation, String newFolderPath) throws IOException
    {
        new java.io.File( newFolderPath ).mkdirs();
        java.io.File newLocation = StreamUtils.copy( oldLocation, newFolderPath, getName() );
        Platform.setFileLastModified( newLocation, Platform.getFileLastModified( oldLocation ).toOATime() );
        StatusMethod.getStatusManager( getView() ).moveStatusInformation( oldLocation, newLocation,
            getServer().getClientContext().getCaseSensitiveFileNames() );
        clearFileProperties();
    }

    /* ---- Keywords ---- */

    /**
     * The keywords with empty values, for reading files with their keywords collapsed.
     */
    Keyword[] getBlankKeywords()
    {
        return new Keywords().getKeywords();
    }

    /**
     * Rewrites the working file with the keywords expanded. Keyword values are written in the
     * given encoding (null: as they are).
     */
    void expandKeywords(Keyword[] keywords, java.io.File workingFile, Encoding encoding) throws IOException
    {
        java.io.File temp = new java.io.File( workingFile.getPath() + ".kw" );
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new TextInputStream( new KeywordReader( new LineReader( new Sender.IdentityReader( new FileInputStream( workingFile ) ) ),
                keywords, true, encoding ) );
            out = new FileOutputStream( temp );
            StreamUtils.bufferedTransfer( in, out, 65536 );
        }
        finally
        {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }
        StreamUtils.copy( temp, workingFile.getParent(), workingFile.getName() );
        temp.delete();
    }

    /**
     * Computes the MD5 of the local file in the form the server keeps content: text with CRLF line
     * ends and collapsed keywords.
     */
    public void computeCompareMD5(java.io.File local, MD5 result) throws IOException
    {
        Stream.computeCompareMD5( local, isBinary(), getUsesKeywords(), result );
    }

    /* ---- Status ---- */

    /**
     * The status of the working file at its default location, kept until clearFileProperties.
     */
    private transient Status m_status;

    /**
     * Forgets what is known about the working file, so the next status is worked out afresh.
     */
    void clearFileProperties()
    {
        m_status = null;
    }

    /** The method name of the client-calculated Status property, answered by invoke. */
    static final String STATUS_METHOD = "getStatus";

    protected Object invoke(String method) throws IOException
    {
        return STATUS_METHOD.equals( method ) ? getStatus() : super.invoke( method );
    }

    public Status getStatus() throws IOException
    {
        if (m_status == null)
            m_status = getStatus( new java.io.File( getFullName() ) );
        return m_status;
    }

    /**
     * The status of the given file as a working file of this revision.
     */
    public Status getStatus(java.io.File workingFile) throws IOException
    {
        return Status.fromID( getView().getStatus( this, workingFile.getPath() ) );
    }

    int getStatus(FileWrapper workingFile) throws IOException
    {
        return getView().getStatus( this, workingFile.getPath() );
    }

    /**
     * The status of the working file, given the MD5 of its content.
     */
    public Status getStatus(MD5 md5)
    {
        return Status.fromID( getView().getStatus( this, md5 ) );
    }

    /**
     * The status of the working file, given its size and time stamp.
     */
    public Status getStatus(long size, DateTime lastModified)
    {
        return Status.fromID( getView().getStatus( this, size, lastModified ) );
    }

    /**
     * As getStatus, but a working file whose time stamp changed and whose content did not counts as
     * unmodified, and a working file without a status record counts as current when its content is
     * the content of this revision.
     */
    public Status getSmartStatus() throws IOException
    {
        Status status = getStatus();
        java.io.File working = new java.io.File( getFullName() );
        if (status.equals( Status.MODIFIED ) || status.equals( Status.MERGE ))
        {
            WorkspaceSync sync = getStatusData();
            if (sync != null && sync.getFileDigest().getFileSize() == working.length())
            {
                MD5 md5 = new MD5();
                md5.computeFileMD5( working );
                if (md5.equals( sync.getFileDigest().getFileMD5() ))
                    status = status.equals( Status.MERGE ) ? Status.OUT_OF_DATE : Status.CURRENT;
            }
        }
        else if (status.equals( Status.UNKNOWN ) && isContentOf( working ))
        {
            status = Status.CURRENT;
        }
        return status;
    }

    /**
     * Records the working file as a working file of this revision if its content is the content of
     * this revision, and returns its status.
     */
    public Status updateStatus() throws IOException
    {
        return getView().updateStatus( this );
    }

    /**
     * The status record of the working file at its default location; null if there is none.
     */
    WorkspaceSync getStatusData()
    {
        return getSyncInfo( getFullName() );
    }

    /**
     * The status record of the given working file, if it belongs to this repository.
     */
    private WorkspaceSync getSyncInfo(String path)
    {
        WorkspaceSync sync = getServer().getFileSyncInfo( getParentFolder(), path );
        if (sync == null || !sync.getRevisionIdentifier().getRepositoryID().equals( getServer().getRepositoryID() ))
            return null;
        return sync;
    }

    /**
     * Whether the content of the local file is the content of this revision.
     */
    private boolean isContentOf(java.io.File local) throws IOException
    {
        MD5 md5 = getMD5();
        if (md5 == null || !local.isFile())
            return false;
        MD5 localMD5 = new MD5();
        computeCompareMD5( local, localMD5 );
        return localMD5.equals( md5 );
    }

    /**
     * Whether the revision recorded for the working file is older than this revision.
     */
    private boolean isOutOfDate(WorkspaceSync sync)
    {
        return sync.getRevisionIdentifier().getContentRevision() != getContentVersion();
    }

    private static int statusOf(boolean modified, boolean outOfDate)
    {
        if (modified)
            return (outOfDate ? Status.MERGE : Status.MODIFIED).getID();
        return (outOfDate ? Status.OUT_OF_DATE : Status.CURRENT).getID();
    }

    int getMyStatus(FileWrapper workingFile) throws IOException
    {
        if (isNew())
            return Status.NEW.getID();
        if (!workingFile.exists())
            return Status.MISSING.getID();
        WorkspaceSync sync = getSyncInfo( workingFile.getPath() );
        if (sync == null)
            return Status.UNKNOWN.getID();
        boolean modified = workingFile.length() != sync.getFileDigest().getFileSize()
            || Platform.getFileLastModified( workingFile.getPath() ).toOATime() != sync.getFileDigest().getFileTime().toOATime();
        return statusOf( modified, isOutOfDate( sync ) );
    }

    int getMyStatus(MD5 md5)
    {
        if (isNew())
            return Status.NEW.getID();
        WorkspaceSync sync = getStatusData();
        if (sync == null)
            return Status.UNKNOWN.getID();
        return statusOf( !md5.equals( sync.getFileDigest().getFileMD5() ), isOutOfDate( sync ) );
    }

    int getMyStatus(long size, DateTime lastModified)
    {
        if (isNew())
            return Status.NEW.getID();
        WorkspaceSync sync = getStatusData();
        if (sync == null)
            return Status.UNKNOWN.getID();
        boolean modified = size != sync.getFileDigest().getFileSize()
            || lastModified.toOATime() != sync.getFileDigest().getFileTime().toOATime();
        return statusOf( modified, isOutOfDate( sync ) );
    }

    /**
     * The revision number recorded for the working file; -1 if there is no status record.
     */
    int getMySyncViewVersion()
    {
        WorkspaceSync sync = getStatusData();
        return sync == null ? -1 : sync.getRevisionIdentifier().getRevisionNumber();
    }

    Status updateMyStatus() throws IOException
    {
        clearFileProperties();
        java.io.File working = new java.io.File( getFullName() );
        if (!isNew() && isContentOf( working ))
        {
            MD5 md5 = new MD5();
            md5.computeFileMD5( working );
            updateMyStatus( working.length(), Platform.getFileLastModified( working ), md5 );
        }
        return getStatus();
    }

    /**
     * Records the working file at its default location, with the given size, time stamp and MD5,
     * as a working file of this revision.
     */
    void updateMyStatus(long size, DateTime lastModified, MD5 md5)
    {
        SyncRecord record = new SyncRecord( getServer().getRepositoryID() );
        record.initFromFile( this );
        record.setFileSize( size );
        record.setFileTime( lastModified );
        record.setFileMD5( md5 );
        getServer().cacheStatusData( getView(), getFullName(), record );
        clearFileProperties();
    }

    /**
     * After the content of the revision was written anew on the server (for example with expanded
     * keywords), takes its new MD5 and size and records the working file anew.
     */
    void resyncMyStatus(MD5 newServerArchiveMD5, long newServerArchiveFileSize, MD5 newFileMD5, long newFileSize, DateTime newFileTime)
    {
        setCachedValue( getProperties().MD5, newServerArchiveMD5 );
        setCachedValue( getProperties().SIZE, new Long( newServerArchiveFileSize ) );
        updateMyStatus( newFileSize, newFileTime, newFileMD5 );
    }

    /**
     * Converts the archive of this file on the server to the native-II format; verify makes the
     * server check the converted archive.
     */
    void convertMeToNativeIIArchive(boolean verify)
    {
        Server server = getServer();
        new CmdConvertArchive( this, verify ).execute( server.useConnection(), server.getSession().getID(),
            server.getViewSession( getView() ).getID(), getRoutingClassID() );
    }

    private static final class CmdConvertArchive extends CommandMacro
    {
        private final File m_file;
        private final boolean m_verify;

        CmdConvertArchive(File file, boolean verify)
        {
            m_file = file;
            m_verify = verify;
        }

        protected boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        protected void push(Command cmd) throws IOException
        {
            cmd.writeInt( m_file.getCommandVMID() );
            cmd.writeBoolean( m_verify );
        }

        protected void pop(Command cmd) throws IOException
        {
        }

        private final static CommandRoute m_route = new CommandRoute( 16777216, 0, 1170, "PROJ_CMD_CONVERT_FILE_ARCHIVE_TO_NATIVE_II" );

        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /* ---- Results ---- */

    /**
     * The result of adding a file: the keywords expanded in its working file.
     */
    public static final class AddResult
    {
        private final Keyword[] m_keywords;

        AddResult(Keyword[] keywords)
        {
            m_keywords = keywords;
        }

        public Keyword[] getKeywords()
        {
            return m_keywords;
        }
    }

    /**
     * The result of checking in a file: the keywords expanded in its working file.
     */
    public static final class CheckInResult
    {
        private final Keyword[] m_keywords;

        CheckInResult(Keyword[] keywords)
        {
            m_keywords = keywords;
        }

        public Keyword[] getKeywords()
        {
            return m_keywords;
        }
    }

    /**
     * The result of checking out a file: the keywords expanded in it and its lock state afterwards.
     */
    public static final class CheckOutResult
    {
        private final Keyword[] m_keywords;
        private final Server m_server;
        private final int m_exclusiveLockerID;
        private final int m_myLockState;

        CheckOutResult(Keyword[] keywords, Server server, int exclusiveLockerID, int myLockState)
        {
            m_keywords = keywords;
            m_server = server;
            m_exclusiveLockerID = exclusiveLockerID;
            m_myLockState = myLockState;
        }

        public Keyword[] getKeywords()
        {
            return m_keywords;
        }

        /**
         * The user holding the exclusive lock on the file; null if it is not locked exclusively.
         */
        public User getExclusiveLocker()
        {
            return m_exclusiveLockerID == -1 ? null : m_server.findUser( m_exclusiveLockerID );
        }

        public ViewMember.MyLock getMyLock()
        {
            return ViewMember.MyLock.fromID( m_myLockState );
        }
    }

    /* ---- Status records ---- */

    /**
     * Identifies the revision a working file was written from.
     */
    public static final class Revision
    {
        private final GUID m_repositoryID;
        int m_rootObjectID = -1;
        int m_objectID = -1;
        int m_revisionNumber = -1;
        int m_contentRevision = -1;
        DotNotation m_dotNotation = new DotNotation( "" );

        Revision(GUID repositoryID)
        {
            m_repositoryID = repositoryID;
        }

        public GUID getRepositoryID() { return m_repositoryID; }
        public int getRootObjectID() { return m_rootObjectID; }
        public int getObjectID() { return m_objectID; }
        public int getRevisionNumber() { return m_revisionNumber; }
        public int getContentRevision() { return m_contentRevision; }
        public DotNotation getDotNotation() { return m_dotNotation; }
    }

    /**
     * The size, time stamp and MD5 a working file had when its status was recorded.
     */
    public static final class FileDigest
    {
        long m_fileSize;
        DateTime m_fileTime;
        MD5 m_fileMD5 = new MD5();

        public long getFileSize() { return m_fileSize; }
        public DateTime getFileTime() { return m_fileTime; }
        public MD5 getFileMD5() { return m_fileMD5; }
    }

    /**
     * The status record of a working file: the revision it was written from and its digest then.
     */
    public static class WorkspaceSync
    {
        final Revision m_revision;
        final FileDigest m_digest = new FileDigest();

        WorkspaceSync(GUID repositoryID)
        {
            m_revision = new Revision( repositoryID );
        }

        public Revision getRevisionIdentifier()
        {
            return m_revision;
        }

        public FileDigest getFileDigest()
        {
            return m_digest;
        }
    }

    /**
     * A status record being written.
     */
    public static final class SyncRecord extends WorkspaceSync
    {
        public SyncRecord(GUID repositoryID)
        {
            super( repositoryID );
        }

        void initFromFile(File file)
        {
            m_revision.m_rootObjectID = file.getObjectID();
            m_revision.m_objectID = file.getItemID();
            m_revision.m_revisionNumber = file.getIntegerValue( file.getProperties().REVISION_NUMBER );
            m_revision.m_contentRevision = file.getContentVersion();
            m_revision.m_dotNotation = file.getDotNotation();
        }

        void initFromFileRevisionID(FileRevisionID id)
        {
            m_revision.m_rootObjectID = id.getRootObjectID();
            m_revision.m_objectID = id.getObjectID();
            m_revision.m_revisionNumber = id.getObjectVersion();
            m_revision.m_contentRevision = id.getContentVersion();
            m_revision.m_dotNotation = new DotNotation( id.getDotNotation() );
        }

        void setDotNotation(DotNotation dotNotation) { m_revision.m_dotNotation = dotNotation; }
        void setFileSize(long size) { m_digest.m_fileSize = size; }
        void setFileTime(DateTime time) { m_digest.m_fileTime = time; }
        void setFileMD5(MD5 md5) { m_digest.m_fileMD5 = md5; }
    }

    /**
     * A status record as read from the status database.
     */
    public static final class WebCacheWorkSpaceSync extends WorkspaceSync
    {
        WebCacheWorkSpaceSync(GUID repositoryID, int rootObjectID, int objectID, int revisionNumber, int contentRevision,
            DotNotation dotNotation, long fileSize, double fileTime, byte[] md5)
        {
            super( repositoryID );
            m_revision.m_rootObjectID = rootObjectID;
            m_revision.m_objectID = objectID;
            m_revision.m_revisionNumber = revisionNumber;
            m_revision.m_contentRevision = contentRevision;
            m_revision.m_dotNotation = dotNotation;
            m_digest.m_fileSize = fileSize;
            m_digest.m_fileTime = new DateTime( fileTime );
            m_digest.m_fileMD5 = new MD5( md5 );
        }
    }

    /**
     * Content of local files as the server keeps it.
     */
    public static final class Stream
    {
        private Stream()
        {
        }

        /**
         * Computes the MD5 of a local file with its text in the form the server keeps (CRLF line
         * ends, keywords collapsed).
         */
        public static void computeCompareMD5(java.io.File local, boolean isBinary, boolean usesKeywords, MD5 result) throws IOException
        {
            InputStream in = Sender.streamForCompareMD5( local, isBinary, usesKeywords );
            try
            {
                result.computeStreamMD5( in );
            }
            finally
            {
                in.close();
            }
        }
    }

    /* ---- Keywords ---- */

    /**
     * A keyword: a name that stands between '$' signs in a text file, as "$Name$" or, expanded,
     * "$Name: value$".
     */
    public interface Keyword
    {
        public String getName();

        public String getValue();

        /**
         * True if no keyword after this one is expanded.
         */
        public boolean getStopExpanding();

        /**
         * True if the expanded keyword can span lines.
         */
        public boolean getIsMultiLine();

        /**
         * True if the keyword stands at startIndex (its leading '$') of the text; rEndIndex[0] then
         * receives the index of the closing '$' (-1 if it is on a later line).
         */
        public boolean matches(String text, int startIndex, int[] rEndIndex);

        /**
         * The keyword text after its leading '$', up to and with its closing '$'; prefix is the text
         * in front of the keyword on its line, eol the line end.
         */
        public String expand(String prefix, String eol, boolean doExpand);

        public String getXMLString();
    }

    /**
     * Reads a text and expands (or, with doExpand false, collapses) the keywords in it. In append
     * mode the old content of a multi-line keyword is kept.
     */
    public static final class KeywordReader extends LineProcessor
    {
        private final Keyword[] m_keywords;
        private final boolean m_doExpand;
        private final Encoding m_encoding;
        private boolean m_append = false;
        private boolean m_stopped = false;

        /** The multi-line keyword being read, its prefix and its old content. */
        private Keyword m_multiLine = null;
        private String m_prefix = null;
        private Vector m_content = null;
        /** The line end code of the line the multi-line keyword starts on. */
        private int m_eolType;

        /**
         * @param encoding the encoding keyword values are written in; null writes them as they are.
         */
        public KeywordReader(LineReader source, Keyword[] keywords, boolean doExpand, Encoding encoding)
        {
            super( source );
            m_keywords = (keywords == null) ? new Keyword[0] : keywords;
            m_doExpand = doExpand;
            m_encoding = encoding;
        }

        public void setAppend(boolean append)
        {
            m_append = append;
        }

        public boolean getAppend()
        {
            return m_append;
        }

        /**
         * The old content of the multi-line keyword being expanded: at even indexes the lines (the
         * first is the rest of the keyword's own line, the last the text before the closing '$'), at
         * odd indexes the line end codes (Integer) that followed them.
         */
        public Object[] getMultiLineContent()
        {
            return (m_content == null) ? new Object[0] : m_content.toArray();
        }

        /**
         * The line end for a line end code of LineReader.getLastEOL().
         */
        public String getEOLString(int eolCode)
        {
            String eol = Platform.EOL.fromID( eolCode ).getEOL();
            return eol.length() == 0 ? Platform.getEOL() : eol;
        }

        /**
         * Appends the text as it is written into the file.
         */
        public void expandToBuffer(String text, StringBuffer buffer) throws IOException
        {
            if (m_encoding == null)
            {
                buffer.append( text );
                return;
            }
            try
            {
                // The file is read one char per byte, so the text goes in as the bytes of its
                // encoding.
                buffer.append( new String( text.getBytes( m_encoding.getPlatformName() ), "ISO-8859-1" ) );
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IOException( e.getMessage() );
            }
        }

        public Reader processLine(String line, int lineType) throws IOException
        {
            StringBuffer out = new StringBuffer( line.length() + 16 );
            int from = 0;
            if (m_multiLine != null)
            {
                int close = line.indexOf( '$' );
                if (close == -1)
                {
                    m_content.add( line );
                    m_content.add( new Integer( lineType ) );
                    return null;
                }
                m_content.add( line.substring( 0, close ) );
                endMultiLine( out, lineType );
                from = close + 1;
            }
            expandLine( line, from, lineType, out );
            if (m_multiLine == null && lineType != 3)
                expandToBuffer( getEOLString( lineType ), out );
            return new StringReader( out.toString() );
        }

        /**
         * A multi-line keyword left open at the end of the text is written back as it was read.
         */
        public Reader endofInput() throws IOException
        {
            if (m_multiLine == null)
                return null;
            StringBuffer out = new StringBuffer();
            out.append( '$' ).append( m_multiLine.getName() ).append( ':' );
            Object[] content = getMultiLineContent();
            for (int i = 0; i < content.length; i += 2)
            {
                out.append( (String) content[i] );
                // Code 3: the text ended without a line end.
                if (i + 1 < content.length && ((Integer) content[i + 1]).intValue() != 3)
                    out.append( getEOLString( ((Integer) content[i + 1]).intValue() ) );
            }
            m_multiLine = null;
            return new StringReader( out.toString() );
        }

        private void expandLine(String line, int from, int lineType, StringBuffer out) throws IOException
        {
            int[] end = new int[1];
            int index = from;
            while (!m_stopped && index < line.length())
            {
                int dollar = line.indexOf( '$', index );
                if (dollar == -1)
                    break;
                out.append( line.substring( index, dollar ) );
                Keyword keyword = find( line, dollar, end );
                if (keyword == null)
                {
                    out.append( '$' );
                    index = dollar + 1;
                    continue;
                }
                if (end[0] == -1)
                {
                    // The keyword goes on in the next lines; its old content is collected there.
                    m_multiLine = keyword;
                    m_prefix = line.substring( 0, dollar );
                    m_content = new Vector();
                    int colon = line.indexOf( ':', dollar );
                    m_content.add( colon == -1 ? "" : line.substring( colon + 1 ) );
                    m_content.add( new Integer( lineType ) );
                    m_eolType = lineType;
                    return;
                }
                out.append( '$' );
                expandToBuffer( keyword.expand( line.substring( 0, dollar ), getEOLString( lineType ), m_doExpand ), out );
                if (keyword.getStopExpanding())
                    m_stopped = true;
                index = end[0] + 1;
            }
            if (index < line.length())
                out.append( line.substring( index ) );
        }


        private void endMultiLine(StringBuffer out, int lineType) throws IOException
        {
            out.append( '$' );
            String eol = getEOLString( m_eolType );
            if (m_append && m_multiLine instanceof Keywords.MultiLineKeyword)
            {
                // The old content is kept after the keyword's name.
                out.append( m_multiLine.getName() ).append( ':' );
                ((Keywords.MultiLineKeyword) m_multiLine).append( this, out, true );
                out.append( '$' );
            }
            else
            {
                expandToBuffer( m_multiLine.expand( m_prefix, eol, m_doExpand ), out );
            }
            if (m_multiLine.getStopExpanding())
                m_stopped = true;
            m_multiLine = null;
            m_content = null;
        }

        private Keyword find(String line, int dollar, int[] end)
        {
            for (int i = 0; i < m_keywords.length; i++)
            {
                end[0] = -1;
                if (m_keywords[i].matches( line, dollar, end ))
                {
                    if (end[0] != -1 || m_keywords[i].getIsMultiLine())
                        return m_keywords[i];
                }
            }
            return null;
        }
    }

    /* ---- Enumerations ---- */

    /**
     * The status of a working file.
     */
    public static final class Status extends EnumeratedValue
    {
        private static final long serialVersionUID = 6119460286271624407L;

        private Status(int id, String key)
        {
            super( id, Res.getString( key ) );
        }

        public int getID()
        {
            return getCode();
        }

        public String getName()
        {
            return getDisplayName();
        }

        /** The working file is the content of this revision. */
        public static final Status CURRENT = new Status( 0, "FILE_STATUS_CURRENT" );
        /** Both the working file and the revision changed since the working file was written. */
        public static final Status MERGE = new Status( 1, "FILE_STATUS_MERGE" );
        /** The revision changed since the working file was written. */
        public static final Status OUT_OF_DATE = new Status( 2, "FILE_STATUS_OUT_OF_DATE" );
        /** The working file changed since it was written. */
        public static final Status MODIFIED = new Status( 3, "FILE_STATUS_MODIFIED" );
        /** A local file that is not in the view. */
        public static final Status NEW = new Status( 4, "FILE_STATUS_NOT_IN_VIEW" );
        /** There is no working file. */
        public static final Status MISSING = new Status( 5, "FILE_STATUS_MISSING" );
        /** There is no status record of the working file. */
        public static final Status UNKNOWN = new Status( 6, "FILE_STATUS_UNKNOWN" );

        public static final Status[] ALL = { CURRENT, MERGE, OUT_OF_DATE, MODIFIED, NEW, MISSING, UNKNOWN };

        public static Status fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                    return ALL[i];
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            return (obj instanceof Status) && getID() == ((Status) obj).getID();
        }
    }

    /**
     * The character set of a file's content.
     */
    public static final class CharacterSet extends EnumeratedValue
    {
        private static final long serialVersionUID = -2786375452963380346L;

        private CharacterSet(int id, String key)
        {
            super( id, Res.getString( key ) );
        }

        public int getID()
        {
            return getCode();
        }

        public static final CharacterSet ASCII = new CharacterSet( 0, "FILE_ENCODING_ASCII" );
        public static final CharacterSet BINARY = new CharacterSet( 1, "FILE_ENCODING_BINARY" );
        public static final CharacterSet UNICODE = new CharacterSet( 2, "FILE_ENCODING_UNICODE" );

        public static final CharacterSet[] ALL = { ASCII, BINARY, UNICODE };

        public static CharacterSet fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                    return ALL[i];
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            return (obj instanceof CharacterSet) && getID() == ((CharacterSet) obj).getID();
        }
    }

    /**
     * The end of line convention of a text file: the platform's, or a fixed one.
     */
    public static final class EOLFormat extends EnumeratedValue
    {
        private static final long serialVersionUID = 3328795938233120493L;

        /** The line end; null for the platform's. */
        private final String m_eol;

        private EOLFormat(int id, String key, String eol)
        {
            super( id, Res.getString( key ) );
            m_eol = eol;
        }

        public int getID()
        {
            return getCode();
        }

        public String getEOL()
        {
            return (m_eol == null) ? Platform.getEOL() : m_eol;
        }

        public boolean isFixed()
        {
            return m_eol != null;
        }

        /**
         * This format as a value of the EOL property: the shared constant of its ID.
         */
        public EOLFormat toPropertyValue()
        {
            return fromID( getID() );
        }

        public static final EOLFormat PLATFORM = new EOLFormat( 0, "FILE_EOL_PLATFORM", null );
        public static final EOLFormat FIXED_CR = new EOLFormat( 1, "FILE_EOL_FIXED_CR", "\r" );
        public static final EOLFormat FIXED_LF = new EOLFormat( 2, "FILE_EOL_FIXED_LF", "\n" );
        public static final EOLFormat FIXED_CRLF = new EOLFormat( 3, "FILE_EOL_FIXED_CRLF", "\r\n" );

        public static final EOLFormat[] ALL = { PLATFORM, FIXED_CR, FIXED_LF, FIXED_CRLF };

        public static EOLFormat fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                    return ALL[i];
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            return (obj instanceof EOLFormat) && getID() == ((EOLFormat) obj).getID();
        }
    }

    /**
     * How strongly the content of a file is compressed on the server.
     */
    public static final class Compression extends EnumeratedValue
    {
        private static final long serialVersionUID = -7427925190474373745L;

        private Compression(int id, String key)
        {
            super( id, Res.getString( key ) );
        }

        public int getID()
        {
            return getCode();
        }

        public static final Compression NONE = new Compression( 0, "FILE_COMPRESSION_LEVEL_NONE" );
        public static final Compression FAST = new Compression( 1, "FILE_COMPRESSION_LEVEL_MAXIMIZE_SPEED" );
        public static final Compression DEFAULT = new Compression( 2, "FILE_COMPRESSION_LEVEL_DEFAULT" );
        public static final Compression SMALL = new Compression( 3, "FILE_COMPRESSION_LEVEL_MAXIMIZE_COMPRESSION" );

        public boolean equals(Object obj)
        {
            return (obj instanceof Compression) && getID() == ((Compression) obj).getID();
        }
    }

    /**
     * How the revisions of a file are stored on the server.
     */
    public static final class StorageType extends EnumeratedValue
    {
        private static final long serialVersionUID = 5409718402755683139L;

        private StorageType(int id, String key)
        {
            super( id, Res.getString( key ) );
        }

        public int getID()
        {
            return getCode();
        }

        public static final StorageType FULL_VERSIONS = new StorageType( 0, "FILE_STORAGE_TYPE_FULL_VERSIONS" );
        public static final StorageType DELTA = new StorageType( 1, "FILE_STORAGE_TYPE_DELTA" );

        public boolean equals(Object obj)
        {
            return (obj instanceof StorageType) && getID() == ((StorageType) obj).getID();
        }
    }

    /* ---- Type ---- */

    /**
     * This is the server-side type of files.
     */
    public static class Type extends Item.Type
    {
        /**
         * The actual name of the File type object.
         */
        public static final String NAME = "File";

        protected Type(Server server, com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }

        /**
         * The time stamp the working file had when the content was checked in.
         */
        public static final class ContentModifiedTimeProperty extends DateTimeProperty
        {
            public static final String NAME = "Modified";

            ContentModifiedTimeProperty(File.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        protected Property getProperty(Property.MetaData metaData)
        {
            String metaName = metaData.getInternalName();
            if (metaName.equals(ContentModifiedTimeProperty.NAME))
                return new ContentModifiedTimeProperty(this, metaData);
            return super.getProperty(metaData);
        }

        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties)
        {
            // This hands out the typed collection, so getType().getProperties() can be cast to
            // File.Type.PropertyCollection in getProperties().
            return new File.Type.PropertyCollection(this, properties);
        }

        public static class PropertyCollection extends Item.Type.PropertyCollection
        {
            /**
             * Each cast must match the class that getProperty builds for the same internal name.
             */
            public final Property NAME = find("Name");
            public final Property DESCRIPTION = find("Description");
            public final Property SIZE = find("FileSize");
            public final Property MD5 = find("MD5");
            public final Property CONTENT_VERSION = find("ContentVersion");
            public final Property IS_EXECUTABLE = find("Executable");
            public final EnumeratedProperty EOL = (EnumeratedProperty) find("EOL");
            public final EnumeratedProperty CHARACTER_SET = (EnumeratedProperty) find("Charset");
            public final ContentModifiedTimeProperty CONTENT_MODIFIFIED_TIME = (ContentModifiedTimeProperty) find(ContentModifiedTimeProperty.NAME);
            public final Property REVISION_NUMBER = find("RevisionNumber");
            public final Property EXCLUSIVE_LOCKER = find("ExclusiveLocker");
            /** Client-calculated: the working file's status (File.invoke) and its folder's name (Item.invoke). */
            public final EnumeratedProperty STATUS;
            public final TrackedObject.Type.ParentFolderNameProperty PARENT_FOLDER_NAME;

            protected PropertyCollection(File.Type parent, Property[] properties)
            {
                super(parent, properties);
                EnumeratedValue[] values = new EnumeratedValue[Status.ALL.length];
                for (int i = 0; i < values.length; i++)
                    values[i] = new EnumeratedValue( Status.ALL[i].getID(), Status.ALL[i].getName() );
                setReadOnly(false);
                try
                {
                    STATUS = new EnumeratedProperty( parent, 3145730, 0, "Status", NameUtils.getTranslations( "FILE_STATUS" ), 2, -1, new Variant( 0 ), values );
                    STATUS.setMethod( STATUS_METHOD );
                    add( STATUS, false );
                    PARENT_FOLDER_NAME = new TrackedObject.Type.ParentFolderNameProperty( parent, 3145728, "FILE_FOLDER" );
                    add( PARENT_FOLDER_NAME, false );
                }
                finally
                {
                    setReadOnly(true);
                }
            }
        }
    }
}
