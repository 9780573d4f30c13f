package com.cylavan;
import java.util.Hashtable;
// Not compiled: repeats of Command fields that CommandProcessor.java declares with their initial
// values. The methods of this piece stand in CommandProcessor.java.

/**
 * Processes commands.
 */
public final class CommandProcessor
{
  /*-------------------------------------------------------------------------------------
   * Begin impl
   *-------------------------------------------------------------------------------------*/
  private transient String m_command;
  
  
  /*-------------------------------------------------------------------------------------
   * Begin command implementations
   *-------------------------------------------------------------------------------------*/
  
  static abstract class Command
  {
    /*-------------------------------------------------------------------------------------
     * Common member variables
     *-------------------------------------------------------------------------------------*/
    protected String[] m_args;                     /* Original string parsed into argument tokens */
    protected String m_command;                    /* Original string passed to the CommandProcessor */
    protected CommandProcessor m_processor;        /* Containing processor */
    
    /*-------------------------------------------------------------------------------------
     * Common 'server' clause vars (as applicable)
     *-------------------------------------------------------------------------------------*/
    protected String m_user;                       /* user (as assigned in the command string) */
    protected String m_password;                   /* password (as assigned in the command string) */
    protected String m_address;                    /* server address (as assigned in the command string) */
    protected int m_port;                          /* server port (as assigned in the command string) */
    
    /*-------------------------------------------------------------------------------------
     * Common 'output' clause vars (as applicable)
     *-------------------------------------------------------------------------------------*/
    protected boolean m_allProperties;             /* true if all properties specified (vs 'select') */
    protected String m_filterName;                 /* filter name (as assigned in the command string) */
    protected String m_fileName;                   /* filename (as assigned in the command string) */
    protected String m_fieldSeparator;             /* separator (as assigned in the command string) */
    protected boolean m_headers;                   /* true if header line preferred */
    
    /*-------------------------------------------------------------------------------------
     * Common 'where' clause vars (as applicable)
     *-------------------------------------------------------------------------------------*/
    protected Hashtable m_folderNames;             /* set of folder names (as assigned in the 'where' clause in the command string) */
    protected String m_queryName;                  /* query name (as assigned in the command string) */
    protected String m_attachedToLabelName;        /* label name (as assigned in the command string) */
    protected String[] m_propertyNames;            /* set of property names (as assigned in the 'select' clause in the command string);
                                                       ignored if m_allProperties is true */


  } // Command
  
}
