/*
 * Holds the client settings a session runs with: workstation ID, host name, line-end style,
 * file-name case sensitivity and path delimiter. It also holds per-view and per-folder directory
 * overrides read from an XML config file. The two short constructors take values from Platform,
 * then load the default config file and rethrow any IOException as an unchecked exception; the
 * full constructor takes every value from the caller and loads nothing. DirectoryOverrides keeps
 * two tables keyed by lowercased server ID, each holding an OverrideMap from view or folder ID to
 * OverrideProperties. Loading parses the file through XMLParserEx, whose handleOption routes each
 * option through handleConfigOption and addToCached into those tables, and the lookups read them
 * back by repository ID and item ID.
 */
package com.cylavan;

import com.cylavan.util.GUID;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.Hashtable;

public final class ClientContext
{
	public ClientContext()
	{
		// Platform reports the line end as a string; it is stored as the EOL ID that getEOL
		// converts back.
		this( Platform.getWorkStationID(),
			  Platform.getMachineName(),
			  toIntegerEOLConstant( Platform.getEOL() ),
			  Platform.getCaseSensitiveFileNames(),
			  Platform.getFilePathDelimiter(),
			  new DirectoryOverrides() );
		// Overrides load only after the chained constructor has set every field. loadXML records
		// the source file before parsing, so the path in the error message is the file that
		// failed.
		try{ getDirectoryOverrides().loadDefault(); }
		catch( IOException e )
		{ throw new ProtocolException.CommandExceptionEx().nwSDKRE( "ERROR_LOADING_INI_FILE_FMT", Res.formatKey( "ERROR_LOADING_INI_FILE_FMT", new Object[]{ getDirectoryOverrides().getSourceFile().getPath() } ), e ); }
	}

	public ClientContext( GUID wsid )
	{
		// A null wsid falls back to the platform's workstation ID; every other value comes from
		// Platform, as in the no-argument constructor.
		this( (wsid == null) ? (Platform.getWorkStationID()) : (wsid),
			  Platform.getMachineName(),
			  toIntegerEOLConstant( Platform.getEOL() ),
			  Platform.getCaseSensitiveFileNames(),
			  Platform.getFilePathDelimiter(),
			  new DirectoryOverrides() );
		try{ getDirectoryOverrides().loadDefault(); }
		catch( IOException e )
		{ throw new ProtocolException.CommandExceptionEx().nwSDKRE( "ERROR_LOADING_INI_FILE_FMT", Res.formatKey( "ERROR_LOADING_INI_FILE_FMT", new Object[]{ getDirectoryOverrides().getSourceFile().getPath() } ), e ); }
	}
	
	/**
	 * Stores the values as given and loads no overrides, so the caller must pass a
	 * DirectoryOverrides that is already loaded or load it later.
	 */
	public ClientContext( GUID wsid,
					    String hostname,
					    int    eol,
					    boolean caseSensitiveFileNames,
					    String filePathDelimiter,
					    DirectoryOverrides overrides )
	{
		m_wsid      = wsid;
		m_eol       = eol;
		m_case      = caseSensitiveFileNames;
		m_fileDelim = filePathDelimiter;
		m_hostName  = hostname;
		m_overrides = overrides;
	}

	public GUID getWorkStationID()
	{ return m_wsid; }

	public String getHostName()
	{ return m_hostName; }

	public Platform.EOL getEOL()
	{ return Platform.EOL.fromID( m_eol ); }

	public void setEOL( Platform.EOL eol )
	{ m_eol = eol.getID(); }

	public boolean getCaseSensitiveFileNames()
	{ return m_case; }

	public void setCaseSensitiveFileNames( boolean bCaseSensitive )
	{ m_case = bCaseSensitive; }

	public String getFilePathDelimiter()
	{ return m_fileDelim; }

	public void setFilePathDelimiter( String filePathDelimiter )
	{ m_fileDelim = filePathDelimiter; }

	public DirectoryOverrides getDirectoryOverrides()
	{ return m_overrides; }

	public void setDirectoryOverrides( DirectoryOverrides directoryOverrides )
	{ m_overrides = directoryOverrides; }

	private GUID               m_wsid;
	/**
	 * Stored as a Platform.EOL ID, not as the line-end string; getEOL and setEOL convert between
	 * the two.
	 */
	private int                m_eol;
	private boolean            m_case;
	private String             m_fileDelim;
	private String             m_hostName;
	private DirectoryOverrides m_overrides;


///////////////////////////////////////////////////////////////////////////////////
	
	static int toIntegerEOLConstant( String whatEOL )
	{
		// Maps the line-end string to an EOL ID: "\r\n" gives CRLF's ID, while any string not
		// matched here, such as "\n\r", gives UNKNOWN's ID. A null argument throws
		// NullPointerException at the first equals.
		if( whatEOL.equals("\n") )
			return Platform.EOL.LF.getID();
		else if( whatEOL.equals("\r\n") )
			return Platform.EOL.CRLF.getID();
		else if( whatEOL.equals("\r") )
			return Platform.EOL.CR.getID();
	
		return Platform.EOL.UNKNOWN.getID();
	}
	

	///////////////////////////////////////////////////////////////////////////////////

	static final class OverrideProperties
	{
		/**
		 * Path and EOL overrides each pair a value with an enable flag, and an override counts
		 * only when it is enabled and its value is non-null. Enabling it with no value, or with an
		 * unknown EOL code that valueStringToEOL turns into null, leaves it off.
		 */
		public boolean getHasPathOverride()
			{ return ( m_pathEnabled && (m_path != null) ); }

		public String getPathOverride()
		{
			if( getHasPathOverride() )
				return m_path;

			return null;
		}

		void setPathOverride( String path )
			{ m_path = path; }

		void setPathOverrideEnabled( boolean enabled )
			{ m_pathEnabled = enabled; }

		public boolean getHasEOLOverride()
			{ return ( m_eolEnabled && (m_eol != null) ); }

		public String getEOLOverride()
		{
			if( getHasEOLOverride() )
				return m_eol;
	
			return null;
		}
	
		void setEOLOverride( String eol )
			{ m_eol = eol; }
	
		void setEOLOverrideEnabled( boolean enabled )
			{ m_eolEnabled = enabled; }
	
		/**
		 * Case sensitivity has no null state, so only the enable flag decides.
		 * getCaseSensitivityOverride returns false whenever the override is disabled, and callers
		 * can tell that apart from an enabled false only through this check.
		 */
		public boolean getHasCaseSensitivityOverride()
			{ return m_caseSensitiveEnabled; }

		boolean getCaseSensitivityOverride()
		{
			if( getHasCaseSensitivityOverride() )
				return m_caseSensitive;

			return false;
		}
	
		void setCaseSensitivityOverride( boolean caseSensitive )
			{ m_caseSensitive = caseSensitive; }
	
		void setCaseSensitivityOverrideEnabled( boolean enabled )
			{ m_caseSensitiveEnabled = enabled; }

		/**
		 * Visibility has no enable flag and defaults to true, so a folder with no visible setting
		 * is shown.
		 */
		boolean getVisibleOverride()
		{ return m_visible; }

		void setVisibleOverride( boolean visible )
		{ m_visible = visible; }

		private String  m_path                  = null;
		private boolean m_pathEnabled           = false;
		private String  m_eol                   = null;
		private boolean m_eolEnabled            = false;
		private boolean m_caseSensitive         = false;
		private boolean m_caseSensitiveEnabled  = false;
		private boolean m_visible               = true;
	}


	///////////////////////////////////////////////////////////////////////////////////

	public static final class DirectoryOverrides
	{
		public java.io.File getSourceFile()
		{ return m_sourceFile; }

		/**
		 * Loads whatever file ConfigFiles.getCylaVanXML returns; a null or missing file loads
		 * nothing and throws nothing.
		 */
		public void loadDefault() throws IOException
		{
			java.io.File f = ConfigFiles.getCylaVanXML();
			load( f );
		}

		public void load( java.io.File f ) throws IOException
		{
			loadXML( f );
		}

		void loadXML( java.io.File f ) throws IOException
		{
			// The source file and a zero timestamp are recorded even when the file is absent.
			// reloadIfNeeded therefore keeps watching it and loads it once it appears, because its
			// timestamp then differs from 0.
			m_sourceFile = f;
			m_lastModified = 0;
			
			if ( m_sourceFile != null && m_sourceFile.exists() )
			{
				// The tables are cleared only when the file exists, so loading a missing file
				// leaves entries from an earlier load in place; an existing file fully replaces
				// them.
				reset();
				m_sourceFile = f;
				// The timestamp is taken before parsing, so a change made while parsing runs still
				// differs on the next reloadIfNeeded.
				m_lastModified = f.lastModified();

				XMLParserEx parser = new XMLParserEx( this );
				parser.load( f );
			}
		}

		/**
		 * Loads the remembered file again; this does nothing until load has been called with a
		 * non-null file.
		 */
		public void reload() throws IOException
		{
			if ( m_sourceFile != null )
			{
				load( m_sourceFile );
			}
		}
		
		public boolean reloadIfNeeded() throws IOException
		{
			boolean reloaded = false;

			// The test is inequality rather than greater-than, so a file replaced by one with an
			// older timestamp is also reloaded. The method returns true only when reload ran.
			if ( m_sourceFile != null && m_sourceFile.exists() && m_sourceFile.lastModified() != m_lastModified )
			{
				reload();
				reloaded = true;
			}
			
			return reloaded;
		}

		protected OverrideProperties getFolderOverrideProperties( Folder folder )
		{
			OverrideProperties comp = null;
			
			// Returns null when the folder is null or its project has no server; otherwise the
			// lookup uses the server's repository ID and the folder's item ID.
			if( folder != null && folder.getProject().getServer() != null )
				comp = getFolderOverrideProperties( folder.getProject().getServer().getRepositoryID(), folder.getItemID() );
			
			return comp;
		}


		protected OverrideProperties getFolderOverrideProperties( GUID repositoryID, int folderID )
		{
			OverrideProperties comp = null;
			
			// Null means the config named no folder override for this repository.
			OverrideMap map = getFolderOverrideMap( repositoryID );
			
			if( map != null )
				comp = map.getOverrideProperties( folderID );
			
			return comp;
		}

		
		protected OverrideProperties getViewOverrideProperties( View view )
		{
			OverrideProperties comp = null;
			
			// Returns null for a null view or for a view without a server.
			if( view != null )
			{
				Server server = view.getServer();
				
				if( server != null )
				{
					comp = getViewOverrideProperties( server.getRepositoryID(), view.getViewID() );
				}
			}
			
			return comp;
		}


		protected OverrideProperties getViewOverrideProperties( GUID repositoryID, int viewID )
		{
			OverrideProperties comp = null;
			
			OverrideMap map = getViewOverrideMap( repositoryID );
			
			if( map != null )
				comp = map.getOverrideProperties( viewID );
			
			return comp;
		}


		private void handleConfigOption( String section, String key, String value )
		{
			// Only options in the "Project Component" section with one of the five prefixes are
			// used; all others are ignored. For example, key "FolderEOLOverrides\abc\12\eol" with
			// value "1" loses its prefix, becomes "abc\12\eol", and sets folder 12 under server
			// "abc" to the "\n" line end. View keys carry path settings only and go to the view
			// table; every other prefix goes to the folder table.
			if ( section.equals( PROJECT_COMPONENT ) )
			{
				if ( key.startsWith( VIEW_PREFIX ) )
				{
					key = key.substring( VIEW_PREFIX.length() );
					addToCached( CATEGORY_PATH, key, value, m_serverToViewMap );
				}
				else if ( key.startsWith( FOLDER_PREFIX ) )
				{
					key = key.substring( FOLDER_PREFIX.length() );
					addToCached( CATEGORY_PATH, key, value, m_serverToFolderMap );
				}
				else if ( key.startsWith( FOLDER_EOL_PREFIX ) )
				{
					key = key.substring( FOLDER_EOL_PREFIX.length() );
					addToCached( CATEGORY_EOL, key, value, m_serverToFolderMap );
				}
				else if ( key.startsWith( FOLDER_CASE_PREFIX ) )
				{
					key = key.substring( FOLDER_CASE_PREFIX.length() );
					addToCached( CATEGORY_CASE, key, value, m_serverToFolderMap );
				}
				else if ( key.startsWith( FOLDER_VISIBLE_PREFIX ) )
				{
					key = key.substring( FOLDER_VISIBLE_PREFIX.length() );
					addToCached( CATEGORY_VISIBLE, key, value, m_serverToFolderMap );
				}
			}
		}
		
		
		OverrideMap getViewOverrideMap( GUID serverID )
		{
			// Lowercases the GUID string to match addToCached, which lowercases the server part of
			// each key, so the config may write server IDs in any case. A null serverID throws
			// NullPointerException.
			return (OverrideMap)m_serverToViewMap.get( serverID.toString().toLowerCase() );
		}

		
		OverrideMap getFolderOverrideMap( GUID serverID )
		{
			return (OverrideMap)m_serverToFolderMap.get( serverID.toString().toLowerCase() );
		}


		// key has the form serverID\viewOrFolderID\setting
		private void addToCached( Object category, String key, String value, Hashtable serverMap )
		{
			String[] parts = MPXClient.split( key, "\\" );

			// Keys with more or fewer than three backslash-separated parts are ignored.
			if ( parts.length == 3 )
			{
				String serverID = parts[0].toLowerCase();
				String idString = parts[1];

				try
				{
					// A non-numeric ID throws NumberFormatException, which is caught so the bad
					// option is skipped. The server's map is created only after this parse
					// succeeds.
					int id = Integer.parseInt( idString );
					// Setting names match after lowercasing, so "Path" and "ENABLE" both work; the
					// value itself keeps its case.
					String setting = parts[2].toLowerCase();

					OverrideMap map = (OverrideMap)serverMap.get( serverID );

					if ( map == null )
					{
						// A server's map is created on its first valid key even when the setting
						// name is not recognised for the category; in that case the map has no
						// entry for that ID.
						map = new OverrideMap( 200 );
						serverMap.put( serverID, map );
					}

					// Categories are sentinel objects compared by identity, so only the CATEGORY
					// constants match.
					if ( category == CATEGORY_PATH )
					{
						if ( setting.equals( "path" ) )
							map.setPathOverride( id, value );
						else if ( setting.equals( "enable" ) )
							map.setPathOverrideEnabled( id, valueStringToBoolean( value ) );
					}
					else if ( category == CATEGORY_EOL )
					{
						if ( setting.equals( "eol" ) )
							map.setEOLOverride( id, valueStringToEOL( value ) );
						else if ( setting.equals( "enable" ) )
							map.setEOLOverrideEnabled( id, valueStringToBoolean( value ) );
					}
					else if ( category == CATEGORY_CASE )
					{
						if ( setting.equals( "preserve" ) )
							map.setCaseSensitivityOverride( id, valueStringToBoolean( value ) );
						else if ( setting.equals( "enable" ) )
							map.setCaseSensitivityOverrideEnabled( id, valueStringToBoolean( value ) );
					}
					else if ( category == CATEGORY_VISIBLE && setting.equals( "visible" ) )
					{
						// Visible is the one folder setting with no enable key; an "enable"
						// setting under this category is ignored.
						map.setVisibleOverride( id, valueStringToBoolean( value ) );
					}
				}
				catch ( NumberFormatException e )
				{
				}
			}
		}


		protected boolean valueStringToBoolean( String value )
		{
			// Only "0", after trimming, gives false; "1", "yes" and even "false" all give true. A
			// null value throws NullPointerException.
			return !value.trim().equals( "0" );
		}


		// 0 == CRLF, 1 == LF, 2 == CR, anything else == null
		protected String valueStringToEOL( String value )
		{
			// An unrecognised code yields null, which makes getHasEOLOverride false even when the
			// EOL override is enabled.
			String eol = null;
			String trimmed = value.trim();

			if ( trimmed.equals( "0" ) )
				eol = "\r\n";
			else if ( trimmed.equals( "1" ) )
				eol = "\n";
			else if ( trimmed.equals( "2" ) )
				eol = "\r";

			return eol;
		}
		
		
		private static final class OverrideMap
		{
			public OverrideMap( int size )
			{
				// Small requested sizes are raised: 5 becomes 20, while the 200 used by
				// addToCached is kept.
				if ( size < 10 )
					size = 20;

				m_map = new Hashtable( size, (float)0.75 );
			}

			public void setPathOverride( int viewOrFolderID, String path )
				{ getOverrideProperties( viewOrFolderID, true ).setPathOverride( path ); }

			public void setPathOverrideEnabled( int viewOrFolderID, boolean enabled )
				{ getOverrideProperties( viewOrFolderID, true ).setPathOverrideEnabled( enabled ); }

			public void setEOLOverride( int viewOrFolderID, String eol )
				{ getOverrideProperties( viewOrFolderID, true ).setEOLOverride( eol ); }

			public void setEOLOverrideEnabled( int viewOrFolderID, boolean enabled )
				{ getOverrideProperties( viewOrFolderID, true ).setEOLOverrideEnabled( enabled ); }
		
			public void setVisibleOverride( int folderID, boolean visible )
				{ getOverrideProperties( folderID, true ).setVisibleOverride( visible ); }
		
			public void setCaseSensitivityOverride( int viewOrFolderID, boolean caseSensitive )
				{ getOverrideProperties( viewOrFolderID, true ).setCaseSensitivityOverride( caseSensitive ); }

			public void setCaseSensitivityOverrideEnabled( int viewOrFolderID, boolean enabled )
				{ getOverrideProperties( viewOrFolderID, true ).setCaseSensitivityOverrideEnabled( enabled ); }
		
			public OverrideProperties getOverrideProperties( int id )
			{
				Integer key = new Integer( id );
				return (OverrideProperties)m_map.get( key );
			}

			/**
			 * With create set to true the lookup never returns null, so each setter can write to
			 * the entry directly; with create false it returns null for an unknown ID.
			 */
			public OverrideProperties getOverrideProperties( int id, boolean create )
			{
				OverrideProperties properties = getOverrideProperties( id );

				if ( properties == null && create )
				{
					properties = new OverrideProperties();
					m_map.put( new Integer( id ), properties );
				}

				return properties;
			}

			Hashtable m_map; // key == Integer(viewOrFolderID), value == OverrideProperties, thread-safe
		}


	///////////////////////////////////////////////////////////////////////////////////
			

		String getDebugString()
		{
			// Builds only the header text; the override tables are not included.
			StringBuffer buf = new StringBuffer(500);
			String eol = Platform.getEOL();
		
			buf.append( "DirectoryOverrides" );
			buf.append( "------------------" ); buf.append( eol );
			
			return buf.toString();
		}
		
		
		/**
		 * Hands each option that the XML parser reports through handleOption to the owning
		 * DirectoryOverrides.
		 */
		private static final class XMLParserEx extends XMLConfigParser
		{
			XMLParserEx( DirectoryOverrides directoryOverrides )
			{
				m_directoryOverrides = directoryOverrides;
			}
			
			public void handleOption( String section, String key, String value )
			{
				m_directoryOverrides.handleConfigOption( section, key, value );
			}

			DirectoryOverrides m_directoryOverrides;

		} // XMLParserEx


		/**
		 * Clears both tables but keeps the source file and timestamp, which loadXML sets itself.
		 */
		private void reset()
		{
			m_serverToViewMap.clear();
			m_serverToFolderMap.clear();
		}


		private Hashtable          m_serverToViewMap   = new Hashtable( 100, (float)0.75 );  // Key == serverID.toString()/lowercase, Value == OverrideMap keyed by viewID
		private Hashtable          m_serverToFolderMap = new Hashtable( 100, (float)0.75 );  // Key == serverID.toString()/lowercase, Value == OverrideMap keyed by folderID
		/**
		 * Null until load is called; m_lastModified stays 0 while the file is missing.
		 */
		private java.io.File		   m_sourceFile		   = null;
		private long			   		 m_lastModified		 = 0;


		private static String      PROJECT_COMPONENT    = "Project Component";
		private static String      VIEW_PREFIX          = "ViewWorkingFolderOverrides\\";
		private static String      FOLDER_PREFIX        = "WorkingFolderOverrides\\";
		private static String      FOLDER_EOL_PREFIX    = "FolderEOLOverrides\\";
		private static String      FOLDER_CASE_PREFIX   = "FolderCaseOverrides\\";
		private static String      FOLDER_VISIBLE_PREFIX= "FolderVisibleOverrides\\";
			
		/**
		 * Sentinels that handleConfigOption passes to addToCached to choose which settings a key
		 * may carry.
		 */
		private static Object CATEGORY_PATH         = new Object();
		private static Object CATEGORY_EOL          = new Object();
		private static Object CATEGORY_CASE         = new Object();
		private static Object CATEGORY_VISIBLE      = new Object();

	} // DirectoryOverrides

}
