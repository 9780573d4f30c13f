package com.cylavan;
// Not compiled: repeats of the processor fields that CommandProcessor.java declares. The command
// classes of this piece stand in CommandProcessor.java.

/**
 * The <code>CommandProcessor</code> executes CylaVan commands.
 */

public final class CommandProcessor
{
    //--------------------------------------------------------------------------
    private Server  m_server = null;
    private View    m_view = null;
    private Folder  m_folder = null;
    //    
    private boolean m_caseSensitiveFolders = false;
    private transient String m_command;
}
