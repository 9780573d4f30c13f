/*
 * Base for commands that send a file item's update to the server and read the result back into the
 * same File object. push writes the request in a fixed order and calls writeParamsForUpdateType
 * partway through, so each subclass adds its own fields. pop reads the reply in matching order,
 * updating the item's VMID, snapshot time and properties, and optionally keeping keyword values
 * and history. The Sender supplies the file content and decides whether a retry is possible, and
 * close releases it.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;

abstract class CmdFileUpdate extends CommandMacro
{
	abstract protected void writeParamsForUpdateType( Command c ) throws IOException;

    protected File getFile()
    {
    	return m_fileItem;
    }
    
    /**
     * Fires a change event only when a caller has set the public m_oldCache; the item is marked
     * clean either way.
     */
    public void fireChangedEvent()
    { 
	    if( m_oldCache != null )
	    	m_fileItem.fireChangedEvent( m_oldCache );
		m_fileItem.markClean();
	}
    
    public ViewMember.ViewMember_Data m_oldCache;


    //region command methods
    protected CmdFileUpdate( File file, int folderID, Property[] unsavedProperties, String reason, int lockStatus, int labelID, boolean bGetKeywords, Sender sender, CheckinManager manager )
    {
        m_fileItem          = file;
        m_folderID          = folderID;
        m_unsavedProperties = unsavedProperties;
        m_reason            = reason;
        m_LockStatus        = lockStatus;
        m_labelID           = labelID;
        m_bGetKeywords      = bGetKeywords;
        m_sender            = sender;
        m_manager           = manager;
        // The item's type is dereferenced here, so this constructor needs a non-null file; the
        // null checks in push and pop guard objects made by the no-argument constructor.
        m_properties        = m_fileItem.getType().getProperties();
    }

    protected CmdFileUpdate()
    {

    }

    Keywords.KeywordValues getKeywordValues()
    { return m_keywordValues; }
    
    ItemRevisionEX[] getHistory()
    { return m_history; }

    public void push( Command c  ) throws IOException
    {
        if (m_fileItem == null)
		    Assert.internalError( "CmdFileUpdate.push(), file=null" );

        c.writeInt( 0 );

        c.writeInt( m_fileItem.getCommandVMID() );
        c.writeInt( m_folderID );
        
        m_marshaler.writeItemProperties( m_fileItem, m_unsavedProperties, c );
        
        c.writeString( m_reason );
        c.writeTime( m_fileItem.getSnapshotTime().toOATime() );

		// Subclass fields go between the snapshot time and the lock status, and must match that
		// position in the request.
		writeParamsForUpdateType( c );
        
        c.writeInt( m_LockStatus );
        c.writeInt( m_labelID );
        c.writeBoolean( m_bGetKeywords );
	        
        if( m_sender == null )
            c.writeInt( 1 ); // no content
        else
            c.writeInt( 0 ); // content present
        
        // Content is always streamed with fixed CRLF line ends, whatever EOL the client context
        // uses.
        if( m_sender != null )
            c.writeFileStream( m_sender.getStream(File.EOLFormat.FIXED_CRLF.getEOL()), m_sender.getEstimatedSize(), m_manager );
    }

    public void pop( Command c ) throws IOException
    {
        if (m_fileItem == null)
		    Assert.internalError( "CmdFileUpdate.pop(), file=null" );

        int commandVMID = c.readInt();
        // The returned VMID is adopted only when the item has none yet (-1); an existing ID is
        // kept.
        if( m_fileItem.getCommandVMID() == -1 )
            m_fileItem.setVMID( commandVMID );
        
        double time = c.readTime();
        m_fileItem.setSnapshotTime( new DateTime( time ) );

        m_fileItem.markDeleted( false, false ); // remove the computed pending deletion

        m_marshaler.readItem( m_fileItem, c, m_properties );

        // Keyword values and history are present only when push asked for them, so this flag must
        // not change between push and pop.
        if( m_bGetKeywords )
        {
            m_keywordValues = Keywords.KeywordValues.read( c );
            
            int count = c.readInt();
            ItemRevisionEX[] history = new ItemRevisionEX[count];
            for( int i = 0; i < count; i ++ )
                history[i] = ItemRevisionEX.read( c );
            m_history = history;
        }


        // The delta is read off the reply, but its value is not kept here.
        CheckoutFromServer.Delta.readFromWire( c );
    }

    public void close()
    {
        // Nulling the sender makes a second close do nothing.
        if( m_sender != null )
        {
            m_sender.close();
            m_sender = null;
        }
    }

	public boolean isRetrySupported()
	{
		// Retry needs the base command's edit-retry support and, when content is being sent, the
		// sender's support too.
		if( isRetrySupportedForEditCommand() )
		{
	        // If a sender is specified then we have to verify that the retry of sender is supported.
	        if( m_sender == null )
	            return true;
	        return m_sender.isRetrySupported();
		}
		
		return false;
	}
	
	public void prepareForRetry()
	{
		if( m_sender != null )
			m_sender.prepareForRetry();
	}
	
    CommandRoute getCommandRoute()
    { return m_route; }
    //endregion


    //region data
    private File         m_fileItem;
    private int          m_folderID;
    private Property[]   m_unsavedProperties;
    private String       m_reason;
    private int          m_LockStatus;
    private int          m_labelID;
    private boolean      m_bGetKeywords;
    private Sender       m_sender;
    private CheckinManager m_manager;
    private PropertyCollection m_properties;
    TypedResource_Marshaler m_marshaler = new TypedResource_Marshaler();
    private Keywords.KeywordValues m_keywordValues = null;
    private ItemRevisionEX[] m_history = null;
    
	/**
	 * Type codes that subclasses write first in writeParamsForUpdateType.
	 */
	final protected static int UPDATE_TYPE_ADD		  = 101;
	final protected static int UPDATE_TYPE_CHECKIN	= 102;
    //endregion data

    //region statics
    private static final CommandRoute m_route = new CommandRoute( Integer.MIN_VALUE, 0x80000, 2004, "PROJ_CMD_UPDATE_ITEM" );
    //endregion statics
}
