/*
 * Check-in form of the file update command: it passes -1 as the folder ID to CmdFileUpdate and
 * fills the subclass slot of the request with the check-in flags and the sync revision.
 */
package com.cylavan;

import java.io.IOException;

final class CmdFileCheckin extends CmdFileUpdate
{
    public CmdFileCheckin( File file, boolean forceCheckin, FileRevisionID syncRevisionID, boolean locallyModified, Property[] unsavedProperties, String reason, int lockStatus, int labelID, boolean bGetKeywords, Sender sender, CheckinManager manager )
    {
        super( file, -1, unsavedProperties, reason, lockStatus, labelID, bGetKeywords, sender, manager );
        
        m_isForceCheckin = forceCheckin;
        m_syncRevisionID = syncRevisionID;
        m_isLocallyModified = locallyModified;
    }
    
    /**
     * This output lands in the middle of the base push, so the order must stay fixed;
     * m_syncRevisionID must be non-null here.
     */
    protected void writeParamsForUpdateType( Command c ) throws IOException
    {
        c.writeInt( UPDATE_TYPE_CHECKIN );
        c.writeBoolean( m_isForceCheckin );
        m_syncRevisionID.writeGuts(c);
        c.writeBoolean( m_isLocallyModified );
    }
	

    private boolean    m_isForceCheckin;	
    private FileRevisionID m_syncRevisionID;
    private boolean    m_isLocallyModified;
}
