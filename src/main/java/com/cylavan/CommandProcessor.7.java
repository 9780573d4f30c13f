package com.cylavan;
import com.cylavan.exceptions.SDKRuntimeException;
import java.util.Vector;

public final class CommandProcessor
{
  private Server m_server;
  private View m_view;
  private Folder m_folder;

  private boolean m_caseSensitiveFolders = false;

  private transient String m_command;

  /**
   * Detaches the label named by -lbl from the items listed in the -ifp file. Unlike apply-label,
   * it never selects files by folder or pattern.
   */
  private static final class DetachLabel extends Command
  {
    private String m_itemIDsFileName;

    private DetachLabel(String name, CommandProcessor processor)
    {
      super(name, processor);
    }

    /**
     * A prefix match also accepts commands such as "detach-labelX". parse() rejects them by
     * comparing the first argument exactly.
     */
    protected boolean canParse()
    {
      return m_command.startsWith("detach-label");
    }

    protected boolean canReturnResults()
    {
      // With -q the command runs but hands back no result rows.
      return !found("-q");
    }

    protected void parse()
    {
      split(m_command);
      if(!m_args[0].equals("detach-label"))
      {
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_SYNTAX_FMT",
                new Object[]{ m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER") }));        
      }
      
      try
      {
        // This is stored on the shared processor, so every parse overwrites it. It is reset to
        // false when neither flag is present.
        m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });
        m_labelName = findKVPs("-lbl");
        
        if(m_labelName == null)
        {
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_SYNTAX_FMT",
                  new Object[]{ m_command, "-lbl", Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));        
        }
        
        m_itemIDsFileName = findKVPs("-ifp");

        m_quiet = found("-q");

        findProject();
        findEncryption();
        findOutputFilePath();
        findPropertyFilter();

        validateGrammar();
      }
      catch(Throwable t)
      {        
        // SDK exceptions are rethrown as they are, so their specific message is kept. Anything
        // else is reported as a syntax error carrying the stack trace.
        if(t instanceof SDKRuntimeException)
          throw (SDKRuntimeException) t;        
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_SYNTAX_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
    }

    protected String[][] execute()
    {
      // parse() runs first, so the -p and filter checks below see this command's options.
      parse();

      boolean connected = false;

      // A connection is opened only when no server or view is set yet, and that needs -p. The
      // connected flag makes sure only a connection opened here is closed again.
      if(m_processor.m_server == null || m_processor.m_view == null)
      {
        if(!found("-p"))
        {
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                  new Object[]{ m_command }));          
        }
        connected = doConnect();
      }
      
      // This check comes after connecting because m_server may still be null before doConnect().
      if(m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
      {    
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                new Object[]{ m_command, m_filterName }));
      }
      
      // The input file is required here; apply-label instead falls back to the folder selection.
      if (m_itemIDsFileName == null)
      {
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_MISSING_INPUT_FILE_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_MISSING_INPUT_FILE_FMT",
                new Object[]{ m_command }));          
      }

      ViewMemberCollection files = new ViewMemberCollection();

      String[][] results = new String[0][0];
      Folder rootFolder = null;
      try
      {
        Label label = findLabel(m_labelName);
        
        if (m_itemIDsFileName != null)
        {
          String[] itemIds = readInputFile(m_itemIDsFileName);
          Type[] types = (Type[]) m_processor.m_server.getTypes().toArray(new Type[0]);
          for(int i = 0; i < itemIds.length; i++)
          {                
            // A line that is not a number keeps -1 and is still looked up with that value.
            int itemID = -1;
            try
            {
              itemID = new Integer(itemIds[i]).intValue();
            }
            catch(NumberFormatException nfe)
            {
              // do nothing
            }
            // An ID is tried against every view-member type. Every type that has a member with
            // that ID adds a match.
            for(int j = 0; j < types.length; j++)
            {    
              Type type = types[j];
              if(type instanceof ViewMember.Type)
              {
                ViewMember f = m_processor.m_view.findViewMember((ViewMember.Type) type, itemID);
                if(f != null)
                  files.add(f, false);
              }
            }
          }
        }
        label.detachFrom(files);

        return getResults(files, m_processor.m_server.getTypes().FILE);
      }
      catch(Throwable t)
      {                
        // Failures while running are reported as an invalid command state, not a syntax error.
        if(t instanceof SDKRuntimeException)        
          throw (SDKRuntimeException) t;
          
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("INVALID_COMMAND_STATE_FMT", 
            Res.formatKey(
                "INVALID_COMMAND_STATE_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
      finally
      {
        // The alternate path fragments on the root folder and the target folder are reset on every
        // exit, including failures.
        m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        m_processor.m_folder.setAlternatePathFragment(m_folderPath);

        if (connected)
          new Disconnect("disconnect", m_processor).execute();
      }
    }
  }
  
  /**
   * Attaches the label named by -lbl to files chosen either from the -ifp ID list or from the
   * folder and pattern selection. A file may be replaced by an earlier revision chosen with -vl,
   * -vd or -vn.
   */
  private static final class ApplyLabel extends Command
  {
    private String m_labelName;
    
    private String m_itemIDsFileName;
    
    private boolean m_unlock = false;
    private boolean m_lock = false;

    private ApplyLabel(String name, CommandProcessor processor)
    {
      super(name, processor);
    }

    protected boolean canParse()
    {
      return m_command.startsWith("apply-label");
    }

    protected boolean canReturnResults()
    {
      return !found("-q");
    }

    protected void parse()
    {
      split(m_command);
      if(!m_args[0].equals("apply-label"))
      {
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_SYNTAX_FMT",
                new Object[]{ m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER") }));        
      }

      try
      {
        m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });

        m_labelName = findKVPs("-lbl");
        
        if(m_labelName == null)
        {
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_SYNTAX_FMT",
                  new Object[]{ m_command, "-lbl", Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
        }

        m_itemIDsFileName = findKVPs("-ifp");
        
        m_recurseFolders = found("-is");

        m_vrsnLblNm = findKVPs("-vl");
        m_vrsnDate = findDateTime(findKVPs("-vd"), findKVPs("-pattern"));
        
        m_unlock = found("-u");
        m_lock = found("-l");

        m_quiet = found("-q");
        
        String fVersion = findKVPs("-vn");
        // A non-numeric -vn throws NumberFormatException, which the catch below turns into a
        // syntax error.
        if (fVersion != null)
          m_vrsnNbr = Integer.parseInt(fVersion);

        findProject();
        findEncryption();
        findOutputFilePath();
        findAlternatePaths();
        findFileStatus(null);
        findPropertyFilter();
        findFilePatterns();

        validateGrammar();
      }
      catch(Throwable t)
      {        
        if(t instanceof SDKRuntimeException)
          throw (SDKRuntimeException) t;        
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_SYNTAX_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
    }

    protected String[][] execute()
    {
      parse();

      boolean connected = false;

      if(m_processor.m_server == null || m_processor.m_view == null)
      {
        if(!found("-p"))
        {
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                  new Object[]{ m_command }));          
        }
        connected = doConnect();
      }
      
      if(m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
      {    
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                new Object[]{ m_command, m_filterName }));
      }
      
      ViewMemberCollection files = new ViewMemberCollection();

      String[][] results = new String[0][0];
      Folder rootFolder = null;
      try
      {
        Label label = findLabel(m_labelName);
        // The version label is looked up even when -vl is absent; a null result means no
        // label-based version.
        Label vrsnLabel = findLabel(m_vrsnLblNm);
        Vector matchingFiles = new Vector();

        // Without -ifp, files come from the view and folder filtered by the recursion, status,
        // filter and pattern options.
        if (m_itemIDsFileName == null)
        {
          matchingFiles = matchingSubset(m_processor.m_view, m_processor.m_folder);
        }
        else if (m_itemIDsFileName != null)
        {
          String[] itemIds = readInputFile(m_itemIDsFileName);
          Type[] types = (Type[]) m_processor.m_server.getTypes().toArray(new Type[0]);
          for(int i = 0; i < itemIds.length; i++)
          {
            int itemID = -1;
            try
            {
              itemID = new Integer(itemIds[i]).intValue();
            }
            catch(NumberFormatException nfe)
            {
              // do nothing
            }
            for(int j = 0; j < types.length; j++)
            {    
              Type type = types[j];
              if(type instanceof ViewMember.Type)
              {
                ViewMember f = m_processor.m_view.findViewMember((ViewMember.Type) type, itemID);
                if(f != null)
                  matchingFiles.add(f);
              }
            }
          }
        }
        ViewMemberCollection matchingFilesCollection = new ViewMemberCollection();
        matchingFilesCollection.addAll(matchingFiles.toArray(), false);
        
        // Precedence runs version label, then date, then version number; with none of them the
        // current revisions are used. For example, -vl and -vn together use only the label.
        if (vrsnLabel != null)
        {
          files.addAll(matchingFilesCollection.getFromHistory(vrsnLabel), false);
        }
        else
        {
          if (m_vrsnDate != null)
          {
            files.addAll(matchingFilesCollection.getFromHistory(m_vrsnDate), false);
          }
          else 
            if (m_vrsnNbr != -1)
            {
              ViewMemberCollection.HistoryContainer container = matchingFilesCollection.getHistory();
              // Each file is resolved against its own history by view version.
              for (int i=0; i<matchingFiles.size(); i++)
                files.add((com.cylavan.File) this.resolveVersion(container.getHistory((com.cylavan.File) matchingFiles.get(i)), m_vrsnNbr), false);
            }
            else
              files.addAll(matchingFiles.toArray(), false);
        }
          
        // Unlocking comes before the attach and locking after it, so the attach never runs against
        // a label this command locked. A label that is not locked is not updated.
        if(m_unlock && label.isLocked())
        {
          label.setLocked(false);
          label.update();
        }          
            
        label.attachTo(files);

        if(m_lock)
        {
          label.setLocked(true);
          label.update();
        }

        return getResults(files, m_processor.m_server.getTypes().FILE);
      }
      catch(Throwable t)
      {                
        if(t instanceof SDKRuntimeException)        
          throw (SDKRuntimeException) t;
          
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("INVALID_COMMAND_STATE_FMT", 
            Res.formatKey(
                "INVALID_COMMAND_STATE_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
      finally
      {
        m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        m_processor.m_folder.setAlternatePathFragment(m_folderPath);

        if (connected)
          new Disconnect("disconnect", m_processor).execute();
      }
    }

    /**
     * Returns the first history entry whose view version equals fVersion, or null if none does.
     */
    private ViewMember resolveVersion(ViewMemberCollection files, int fVersion)
    {
      ViewMember result = null;
      Object[] vrsnLst = files.toArray();
      for (int i=0;i<vrsnLst.length;i++)
      {
        ViewMember file = (ViewMember) vrsnLst[i];
        if (file.getViewVersion() == fVersion) {
          result = file;
          break;
        }
      }
      return result;
    }

  }

  /**
   * Refreshes the status of files in a configuration rolled back by -cfgl, -cfgp or -cfgd, then
   * reports those files.
   */
  private static final class UpdateStatus extends Command
  {    
    private UpdateStatus(String name, CommandProcessor processor)
    {
      super(name, processor);
    }

    protected boolean canParse()
    {
      return m_command.startsWith("update-status");
    }

    protected boolean canReturnResults()
    {
      return !found("-q");
    }

    protected void parse()
    {
      split(m_command);
      try
      {
        // Here the first-argument check sits inside the try, but its SDK exception still passes
        // through unchanged.
        if(!m_args[0].equals("update-status"))
        {
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_SYNTAX_FMT",
                  new Object[]{ m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER") }));
        }
        m_processor.m_caseSensitiveFolders =  found(new String[]{ "caseSensitiveFolders", "-csf" });

        m_recurseFolders = found("-is");

        m_cfgLblNm = findKVPs("-cfgl");
        m_cfgPrmtnSttNm = findKVPs("-cfgp");
        m_cfgDate = findDateTime(findKVPs("-cfgd"), findKVPs("-pattern"));

        m_quiet = found("-q");
        
        findProject();
        findEncryption();
        findOutputFilePath();
        findAlternatePaths();
        findFileStatus(null);
        findPropertyFilter();
        findFilePatterns();

        validateGrammar();
      }
      catch(Throwable t)
      {        
        if(t instanceof SDKRuntimeException)
          throw (SDKRuntimeException) t;        
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_SYNTAX_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
    }

    protected String[][] execute()
    {
      parse();

      boolean connected = false;

      if(m_processor.m_server == null || m_processor.m_view == null)
      {
        if(!found("-p"))
        {        
          throw new ProtocolException.CommandExceptionEx().
            nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", 
              Res.formatKey(
                  "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                  new Object[]{ m_command }));          
        }
        connected = doConnect();
      }
      
      if(m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
      {              
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                new Object[]{ m_command, m_filterName }));
      }

      ViewMemberCollection files = new ViewMemberCollection();

      String[][] results = new String[0][0];
      View rolledBack = null;
      Folder rootFolder = null;
      try
      {
        // Files are taken from the rolled-back view and folder, not from the current view.
        Folder cfgFolder = findRolledBackConfiguration();

        rolledBack = cfgFolder.getView();
        
        Vector matchingFiles = matchingSubset(rolledBack, cfgFolder);
        // The results list every matching file, including those whose status update was never
        // reached.
        files.addAll(matchingFiles, false);

        try
        {
          for(int i = 0; i < matchingFiles.size(); i++)
          {
            File f = (com.cylavan.File) matchingFiles.get(i);
            f.updateStatus();
          }
        }
        finally
        {
          // Paths are reset and results built even if an updateStatus call throws part way. That
          // exception then still reaches the outer catch.
          rootFolder = rolledBack.getRootFolder();
          rootFolder.setAlternatePathFragment(m_rootFolderPath);
          
          Folder configFolder = cfgFolder;
          configFolder.setAlternatePathFragment(m_folderPath);

          results = getResults(files, m_processor.m_server.getTypes().FILE);

          // a rolled-back view opened for a tip view is closed again
          if (m_processor.m_view.getConfiguration().isTip() && !rolledBack.getConfiguration().isTip())
            rolledBack.close();
        }
      }
      catch(Throwable t)
      {                
        if(t instanceof SDKRuntimeException)        
          throw (SDKRuntimeException) t;
          
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("INVALID_COMMAND_STATE_FMT", 
            Res.formatKey(
                "INVALID_COMMAND_STATE_FMT",
                new Object[]{ m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }),
            t);
      }
      finally
      {      

        if (connected)
          new Disconnect("disconnect", m_processor).execute();
      }
      // results stays empty only if the files could not be collected.
      return results;
    }
  }
}
