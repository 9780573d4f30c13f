package com.cylavan;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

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
    
    /**
     * Write rows of tokens to the output file named in the command string.
     */
    protected void writeOutputFile(String[][] outputTokens)
    {
      if (m_fileName == null)
        return;

      FileOutputStream fileStream = null;
      PrintWriter outWriter = null;
      
      try
      {
        // false truncates an existing file instead of appending, so each run replaces earlier
        // output.
        fileStream = new FileOutputStream(decode(m_fileName), false /* don't append*/);
        outWriter = new PrintWriter(fileStream);

        // With headers on, the command text itself is the first line, ahead of the header row.
        if (m_headers)
          outWriter.println(m_command);

        // Row 0 of outputTokens is treated as the header row. It is written only when headers are
        // requested; otherwise output starts at row 1, so 5 rows with headers off give 4 lines.
        for (int i = m_headers ? 0 : 1; i < outputTokens.length; i++)
        {
          String[] row = outputTokens[i];

          for (int x = 0; x < row.length; x++)
          {
            // A CR or LF inside a value would split one row across lines, so each is replaced.
            outWriter.print(trimCRLF(row[x]));
            // The separator goes only between fields, never after the last one.
            if (x < row.length -1)
              outWriter.print(m_fieldSeparator);
          }
          outWriter.println();
          // Flushing per row keeps rows already written in the file if a later row fails.
          outWriter.flush();
        }

        // Closing here lets a close failure reach the catch below. The finally repeats the closes
        // for the exception path, and closing an already closed stream has no effect.
        if (outWriter != null)
          outWriter.close();
        if (fileStream != null)
          fileStream.close();
      }
      catch (IOException e)
      {
        // The IOException is rethrown as a command exception carrying the command text and stack
        // trace, with the cause kept.
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]
        {
            m_command,
            printStackTrace(e)
        }), e);
      }
      finally
      {
        if (outWriter != null)
          outWriter.close();
        if (fileStream != null) try
        {
          fileStream.close();
        }
        catch (IOException ex)
        {
          // We need to report the original exception.
        }
      }
    }
    
    /**
     * Return the lines read from the given file.
     */
    protected String[] readInputFile(String fileName)
    {
      // The file name is used as given, not passed through decode as the output file name is.
      java.io.File inputFile = new java.io.File(fileName);
      BufferedReader inputReader = null;
      Vector lines = new Vector();
      try
      {
        inputReader = new BufferedReader(new FileReader(inputFile));
        String line = null;
        // readLine drops line terminators. An empty file yields an empty array, never null.
        while ((line = inputReader.readLine()) != null)
          lines.add(line);
      }
      catch (IOException ex)
      {
        // The IOException message becomes the error key here.
        throw new ProtocolException.CommandExceptionEx().nwSDKRE(ex.getMessage(), printStackTrace(ex), ex);
      }
      finally
      {
        try
        {
          // inputReader stays null if the file could not be opened.
          if (inputReader != null)
            inputReader.close();
        }
        catch (IOException e)
        {
        }
      }

      // The zero-length array only fixes the runtime element type.
      String[] importLines = new String[0];
      importLines = (String[])lines.toArray(importLines);

      return importLines;
    }
    
    /**
     * Replace CR and LF characters with spaces; useful for outputting files.
     */
    private String trimCRLF(String value)
    {
      // Each CR or LF becomes exactly one space, so "a\r\nb" becomes "a  b" and the length is
      // unchanged.
      StringBuffer builder = new StringBuffer();
      for (int i = 0; i < value.length(); i++)
      {
        if (value.charAt(i) != '\r' && value.charAt(i) != '\n')
          builder.append(value.charAt(i));
        else
          builder.append(' ');
      }
      return builder.toString();
    }

    /**
     * Parse the folder lists associated with the 'or' specifier in the following format:
     * "folder" "=" Folder_Name ( "recurse" )? ( "or" "folder" "=" Folder_Name ( "recurse" )? )*
     * @return a table of folder names mapped to their "recurse" flag, or null if none found.
     */ 
    private Hashtable findOrSVFNs(int start)
    {
      final String OR = "or";
      // Keys are decoded folder names and values are Boolean recurse flags. A repeated name keeps
      // the flag of its last put.
      Hashtable set = new Hashtable();
      for(int i = start; i < m_args.length; i++)
      {
         // Index arithmetic assumes "folder = name" is 3 tokens, or 4 with "recurse". So the
         // clause before an 'or' starts at i-3 or i-4, the clause after starts at i+1, and its
         // optional "recurse" sits at i+4.
         if(m_args[i].equals(OR))
         {
           // Two consecutive 'or' tokens are rejected as bad syntax.
           if (m_args[i - 1].equals(OR) || m_args[i + 1].equals(OR) )
           throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
                {
                  m_command, 
                  OR, 
                  Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_OR_SPECIFIER")
                }));
           //the previous Folder name has addition specifiers
           if( m_args[i - 1].equals("recurse"))  
           {
              // the previous folder clause starts at m_args[i - 4]
              //true is stored in the hashtable as a value indicating the recurse property
              set.put(findFolder(i - 4), Boolean.TRUE);
           }
           else 
           {
             //false is stored in the hashtable as a value indicating the recurse property
             set.put(findFolder(i - 3), Boolean.FALSE);
           }
           
           //check whether the current Folder name has the "recurse" property 
           set.put(findFolder(i + 1), Variant.toBoolean(m_args[i + 4].equals("recurse")));   
         }
      }
      
      //only one Folder name in the "where" clause, no 'or' is used ==> "folder" "=" Folder_Name ( "recurse" )?
      if (start < m_args.length && set.size() == 0 && m_args[start].equals("folder"))
      set.put(findFolder(start), Variant.toBoolean(m_args[m_args.length - 1].equals("recurse")));
      
      // An empty table becomes null. executeWhereClause then falls back to the processor's current
      // folder.
      return (set.size() == 0) ? null : set;
    }

    /**
     * Parse a folder name associated with the 'folder' specifier in the following format:
     * "folder" "=" Folder_Name
     */
    private String findFolder(int start)
    {
      // The tokens from start must be exactly "folder = name". Any other token throws rather than
      // being skipped.
      if (!m_args[start].equals("folder"))
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
        {
            m_command,
            "folder",
            Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_FOLDER_SPECIFIER")
        }));
      if (!m_args[start + 1].equals("="))
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
        {
            m_command,
            "=",
            Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_FOLDER_SPECIFIER")
        }));

      // Names are decoded here, so the folder table holds decoded names.
      return decode(m_args[start + 2]);
    }
    
    /**
     * Find portion of m_command that specifies the output clause.
     * @return index of first token after output clause
     */
    protected int findOutputClause()
    {
      // output
      int ret = -1;
      // A return of -1 means there is no output clause, and the output fields are left untouched.
      final int output = find("output");
      if (output != -1)
      {
        // find returns the first 'into' in the command. One before 'output' belongs to another
        // clause, so the search restarts after 'output'.
        int into = find("into");                    
        // Make sure that first instance of 'into' is after 'output'.
        if (into < output)
        {
          for(int i = output+1; i < m_args.length; i++)
            if (m_args[i].equals("into"))
            {
              into = i;
              break;
            }
        }
        
        // 'into' must exist and be followed by a token, which is the file name.
        if (into == -1 || into == m_args.length - 1)
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
          {
              m_command,
              "into",
              Res.getString("ILLEGAL_COMMAND_OUTPUT_INTO_SPECIFIER")
          }));

        // filter | property-list
        if (m_args[output+1].equals("*"))
          m_allProperties = true;
        else
          m_filterName = findKequalsV("filter");
        // The property list runs from the token after 'output' to the one before 'into'. For
        // "output a , b into f", output=0 and into=4 give findCSVPNs(1, 3).
        if (m_filterName == null)
          if (!m_allProperties)
            m_propertyNames = findCSVPNs(output+1, into-1);
        // At least one of '*', a filter or a non-empty property list is required.
        if (m_filterName == null)
          if (m_propertyNames == null)
            if (!m_allProperties)
              throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
              {
                  m_command,
                  m_args[1],
                  Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")
              }));
        
        // filename
        m_fileName = decode(m_args[into+1]);
        
        // Without a separator the clause ends after the file name.
        ret = into+2;
        
        // [separator] ~ optional
        int separator = find("separator");
        if (separator != -1)
        {
          // The separator value is used raw, not decoded.
          m_fieldSeparator = m_args[separator+1];
          // ret now points past the separator value.
          ret = separator+2;
        }
      }
      
      return ret;
    }

    /**
     * Execute an 'output' clause.
     * @param type the type which owns the property collection.
     * @return a PropertyCollection.
     */
    protected PropertyCollection executeOutputClause(Type type)
    {
      Filter filter = null;
      PropertyCollection properties = null;
      
      // An unknown filter name fails here before columns are chosen.
      if (m_filterName != null)
      {
        filter = type.getFilter(m_filterName);
        if (filter == null)
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_FILTER_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_FILTER_FMT", new Object[]
          {
              m_command,
              m_filterName
          }));
      }
      
      // Precedence is '*' first, then the named list, then the filter's columns. The result is
      // null when none applies.
      if (m_allProperties)
        properties = type.getProperties();
      else if (m_propertyNames != null)
      {
        properties = new PropertyCollection();
        for (int i = 0; i < m_propertyNames.length; i++)
        {
          // Every name must exist on the type. The first unknown name aborts, and no partial
          // collection is returned.
          Property property = type.getProperties().find(m_propertyNames[i]);
          if (property == null) 
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]
            {
                m_command,
                m_propertyNames[i]
            }));
          // Columns keep the order given in the command.
          properties.add(property, false /* => read/write */);
        }
      }
      else if (filter != null)
      {
        properties = new PropertyCollection();
        Filter.Column[] columns = filter.getColumns();
        for (int i = 0; i < columns.length; i++)
          properties.add(columns[i].getProperty(), false /* => read/write */);
      }
      return properties;
    }
    
    /**
     * Find portion of m_command that specifies the WHERE clause.
     * @return index of the WHERE token
     */
    protected int findWhereClause()
    {
      final String WHERE = "where";
      
      // -1 means there is no where clause, and the where fields stay null.
      int where = find(WHERE);
      if (where != -1)
      {       
        // Remember user's specifications.
        m_attachedToLabelName = findKequalsV("attached-label");
        m_queryName = findKequalsV("query");
        
        // Error checking
        if ((m_queryName != null) && (m_attachedToLabelName != null))
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
          {
              m_command,
              "query|attached-label",
              Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_QUERY_LABEL_SPECIFIER")
          }));
        
        if (m_queryName != null)
        {
          // The query or label must come straight after 'where': where+1 is the keyword, where+2
          // the '=' and where+3 the name. The decoded token there must equal the value already
          // found.
          if (!decode(m_args[where+3]).equals(m_queryName))
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "query",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_QUERY_SPECIFIER")
            }));
          // After "where query = name" only 'and' may follow. Folder clauses then start at
          // where+5, which is the index used below.
          if ((m_args.length > where+4) && (!m_args[where+4].equals("and")))
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "and",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_QUERY_SPECIFIER")
            }));
        }
        
        if (m_attachedToLabelName != null)
        {
          if (!decode(m_args[where+3]).equals(m_attachedToLabelName))
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "attached-label",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_ATTACHED_LABEL_SPECIFIER")
            }));
          if ((m_args.length > where+4) && (!m_args[where+4].equals("and")))
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "and",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_ATTACHED_LABEL_SPECIFIER")
            }));
        }        
            
        // An 'and' anywhere in the command is accepted only when a query or label clause comes
        // before it.
        if ((find("and") != -1) && ((m_queryName == null) && (m_attachedToLabelName == null)))
        {
          if (m_queryName == null)
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "and",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_QUERY_SPECIFIER")
            }));
          if (m_attachedToLabelName == null)
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
            {
                m_command,
                "and",
                Res.getString("ILLEGAL_COMMAND_WHERE_CLAUSE_ATTACHED_LABEL_SPECIFIER")
            }));
        }
        
        // folder clauses follow 'where', or 'where <query|attached-label> = name and'
        m_folderNames = findOrSVFNs((m_queryName == null && m_attachedToLabelName == null) ? where+1 : where+5);  
      }
      // The index of 'where', or -1.
      return where;
    }
    
    /**
     * Add all Folders under 'f' to 'v'.
     */
    protected Vector addFolders(Vector v, Folder f)
    {
      // Pre-order: a parent is added before its subfolders, so the root is element 0.
      v.add(f);
      
      Folder[] subFolders = f.getSubFolders();
      for (int i = 0; i < subFolders.length; i++)
        addFolders(v, subFolders[i]);
      
      return v;
    }
    
    /**
     * Search 'folderList' for 'key'.  Add any found to 'hash'.
     */
    protected boolean findFolder(Hashtable hash, Vector folderList, String key, Boolean recurse, String userDir)
    {
      boolean found = false;
      for (int i = 0; i < folderList.size(); i++)
      {
        Folder f = (Folder)folderList.get(i);
        // A key matches by plain name, by full parent hierarchy, or as "." for the folder whose
        // path is the working directory. Every match is added, so a shared name can select several
        // folders.
        if (f.getName().equals(key) || f.getParentFolderHierarchy().equals(key) || ((key.equals(".")) && (f.getPath().equals(userDir))))
        {
          // A folder matched by several keys keeps the recurse flag of the last key processed.
          hash.put(f, recurse);
          found = true;
        }
      }
      return found;
    }
    
    /**
     * Perform the specifications in the WhereClause.  
     * @param view the View within which we seek ViewMembers.
     * @param type the type of ViewMembers to look for.
     * @return a ViewMemberCollection consisting of all the item types that meet the 'where' clause specification.
     */
    protected ViewMemberCollection executeWhereClause(View view, Type type)
    {
      Query q = null;
      Label l = null;
      
      // findWhereClause guarantees at most one of query or label is set.
      if (m_queryName != null)
      {
        q = type.getQuery(m_queryName);
        if (q == null)
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_QUERY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_QUERY_FMT", new Object[]
          {
              m_command,
              m_queryName
          }));
      }
      else if (m_attachedToLabelName != null)
      {
        Label labels[] = view.fetchAllLabels();
        // If several labels share the name, the last one wins.
        for (int i = 0; i < labels.length; i++)
          if (labels[i].getName().equals(m_attachedToLabelName))
            l = labels[i];
        if (l == null)
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_LABEL_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_LABEL_NOT_FOUND_FMT", new Object[]
          {
              m_command,
              m_attachedToLabelName
          }));
      }
      
      Folder.Type folderType = m_processor.m_server.getTypes().FOLDER;
      
      PropertyCollection folderProperties = new PropertyCollection();
      Folder rootFolder = view.getRootFolder();
      // These properties are loaded so the folder matching below can use names and paths.
      folderProperties.add(rootFolder.getProperties().NAME, false /* => read/write */);
      folderProperties.add(rootFolder.getProperties().FOLDER_PATH, false /* => read/write */);
      folderProperties.add(rootFolder.getProperties().WORKING_FOLDER, false /* => read/write */);
      folderProperties.add(rootFolder.getProperties().WORKING_FOLDER_PATH, false /* => read/write */);
      
      rootFolder.refreshItems(folderType, folderProperties, -1);
      
      // "." in a folder clause is resolved against the JVM working directory, made absolute.
      String userDir = (new java.io.File(System.getProperty("user.dir"))).getAbsolutePath();
      Vector folders = addFolders(new Vector(), rootFolder);
      Hashtable selectedFolders = new Hashtable(); 
      if (m_folderNames != null)
      {
          Object[] arr = m_folderNames.keySet().toArray();
          for (int i = 0; i < arr.length; i++)
          {
            String folderName = (String)arr[i];
            if (!findFolder(selectedFolders, folders, folderName, (Boolean)m_folderNames.get(folderName), userDir))
              throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_FOLDER_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_FOLDER_FMT", new Object[]
              {
                  m_command,
                  folderName,
              }));
          }
      }
      //put all Folders and their corresponding "recurse" values registered in the hashtable into the FolderListManager
      FolderListManager flmg = new FolderListManager(view);
      // With no folder clause, the processor's current folder is used.
      if(selectedFolders.size() != 0)
      {
          Object[] key = selectedFolders.keySet().toArray();
          for (int i = 0; i < key.length; i++)
          {
           Folder currentFolder = (Folder)key[i];
           // A recurse flag of true goes through includeFolders; false goes through includeFolder.
           if((Boolean)selectedFolders.get(currentFolder))
           {
           flmg.includeFolders(currentFolder, -1);
           }
           else
           {
           flmg.includeFolder(currentFolder);
           }
          }  
      }
      else
      {
          flmg.includeFolders(view.findFolder(m_processor.m_folder.getID()), -1);
      }
      
      ViewMemberListManager mlMgr = null;
      // Only Item types are restricted to the selected folders. Other view member types are listed
      // from the whole view, so folder clauses have no effect for them.
      if (type instanceof Item.Type)
        mlMgr = new ViewMemberListManager((Item.Type)type, flmg);
      else
        mlMgr = new ViewMemberListManager((ViewMember.Type)type, view);
        
      ViewMemberCollection vmc;
      if (l != null)
        vmc = l.getLabeledItems(mlMgr.getViewMembers());
      else if (q != null)
        vmc = new ViewMemberCollection(mlMgr.selectBy(q));
      else 
        vmc = mlMgr.getViewMembers();
      
      return vmc;
    }
    
    /**
     * Find comma-separated-value property names.
     * @return the property names found after parsing, or null if none.
     */
    protected String[] findCSVPNs(int start, int end)
    {
      final String COMMA = ",";
      
      // The list may not start or end with a comma.
      if (m_args[start].equals(COMMA) || m_args[end].equals(COMMA))
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
        {
            m_command,
            COMMA,
            Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")
        }));
      
      // Parentheses must be both present or both absent.
      if (m_args[start].equals("(") && (!m_args[end].equals(")")))
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
        {
            m_command,
            "(",
            Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")
        }));
      
      if ((!m_args[start].equals("(")) && m_args[end].equals(")"))
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
        {
            m_command,
            ")",
            Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")
        }));
      
      Vector propertyNames = new Vector();
      // The range is inclusive. Any token other than ',', '(' or ')' is a name. A bracket or comma
      // next to a comma is rejected, so "( a , , b )" fails at the second comma.
      for (int i = start; i <= end; i++)
        if ((!m_args[i].equals(COMMA)) && (!m_args[i].equals("(")) && (!m_args[i].equals(")")))
          propertyNames.add(decode(m_args[i]));
        else if ((m_args[i-1].equals(COMMA)) || ((i+1<m_args.length) && (m_args[i+1].equals(COMMA))))
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
          {
              m_command,
              COMMA,
              Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")
          }));

      // Returns null when only punctuation was found, which findOutputClause reports as missing
      // property names.
      return propertyNames.size() == 0 ? null : (String[])propertyNames.toArray(new String[0]);
    }
    
    /**
     * Break the command-line option down into server components:user[:password]@address:port
     * e.g. jdoe:secret@server.example:1234
     */
    protected final void parseServer(String curClauseServer) throws IOException
    {
      int commandLinePort = 0;

      // A null or empty clause leaves all server fields unchanged.
      if ((curClauseServer == null) || (curClauseServer.length() == 0))
        return;

      int i = curClauseServer.indexOf("@");
      
      if (i != -1)
      {
        // user
        String[] tokens = split(curClauseServer.substring(0, i),":");
        // The text before '@' is user[:password]; the password is optional.
        m_user = tokens[0];
        if (tokens.length > 1)
          m_password = tokens[1];

        tokens = split(curClauseServer.substring(i+1, curClauseServer.length()),":");
        m_address = tokens[0];
        // A port is required in both forms. Integer.parseInt throws NumberFormatException on a
        // non-numeric port.
        if (tokens.length > 1)
          m_port = Integer.parseInt(tokens[1]);
        else
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
          {
              m_command,
              curClauseServer,
              Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")
          }));
      }
      else
      {
        // Without '@' only address:port is given, and user and password are left untouched.
        String[] tokens = split(curClauseServer, ":");
        m_address = tokens[0];
        if (tokens.length > 1)
          m_port = Integer.parseInt(tokens[1]);
        else
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]
          {
              m_command,
              curClauseServer,
              Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")
          }));
      }
    }


  } // Command
  
}
