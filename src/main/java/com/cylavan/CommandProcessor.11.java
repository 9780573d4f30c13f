package com.cylavan;

import com.cylavan.exceptions.SDKRuntimeException;
import java.util.Hashtable;

/**
 * Holds the connected server and the current view and folder that commands act on. SetProject
 * replaces the view and folder, and BulkUpdate requires both the server and the view to be set.
 */
public final class CommandProcessor
{
    private Server m_server;
	private View m_view;
	private Folder m_folder;
    
	private transient String m_command;
    
    /**
     * set project/view/folder
     */
    private static final class SetProject extends Command
    {
        private SetProject(String text, CommandProcessor processor)
        {
            super(text, processor);
        }
        
        protected boolean canParse()
        {
            return this.m_command.startsWith("set");
        }

        protected boolean canReturnResults()
        {
            return false;
        }        

        protected void parse()
        {
            split(this.m_command);

            if (!m_args[0].equals("set"))
			{
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", 
                    new Object[] { this.m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
			}

			// Starts at -1 so the catch block can tell whether a keyword was found when it picks
			// the token to report.
			int idx = -1;
			try
			{
				// Everything else is read only when "project" is present. Without it, no view,
				// folder or configuration field is assigned and validateGrammar is not called.
				if ((idx = this.find("project")) != -1)
				{
					// A keyword is only applied when "=" follows it. "project = X" is three
					// tokens, so the value sits at idx+2.
					if (this.m_args[idx+1].equals("="))
						this.m_projectName = decode(this.m_args[idx+2]);
					
                    // a single view, or a ':'-separated view hierarchy
                    if ((idx = this.find("view")) == -1)
                    {
                        // "view" takes precedence over "viewHierarchy". When neither is given, the
                        // hierarchy becomes empty, which selects the project's default view.
                        if ((idx = this.find("viewHierarchy")) == -1)
                            m_viewHierarchy = new String[0];
                        else if (m_args[idx+1].equals("="))
						    m_viewHierarchy = split(decode(m_args[idx+2]), ":");
                    }
                    else if (m_args[idx+1].equals("="))
					    this.m_viewHierarchy = new String[] { decode(m_args[idx+2]) };

                    // '/'-separated folder hierarchy
                    if ((idx = this.find("folderHierarchy")) == -1)
                        this.m_folderHierarchy = new String[0];
                    else if (m_args[idx+1].equals("="))
                	    this.m_folderHierarchy = split(decode(m_args[idx+2]), "/");

                    // configuration label, promotion state and date
                    m_cfgLblNm = findKVPs("-cfgl");
                    m_cfgPrmtnSttNm = findKVPs("-cfgp"); 
                    m_cfgDate = findDateTime(findKVPs("-cfgd"), findKVPs("-pattern")); 

					// Runs after all fields are read, so it checks the complete set of values.
					this.validateGrammar();
				}                
			}
            catch (Throwable t)
			{
                // A missing keyword leaves idx at -1. Clamping to the last token keeps the error
                // message from indexing outside m_args.
                if (idx < 0 || idx >= m_args.length)
                    idx = m_args.length - 1;

                // SDK exceptions already carry a specific message and are rethrown unchanged. Any
                // other failure, such as a value missing after "=", is reported as a syntax error.
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException) t;
                else
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", 
                        new Object[] { this.m_command, new StringBuffer().append(m_args[idx]).append(" ").append(printStackTrace(t)).toString(), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}        
        }
        
        protected String[][] execute()
		{
			// Checked before parsing, so a command sent while not connected fails even when its
			// syntax is wrong.
			if (m_processor.m_server == null)
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_SERVER_NOT_CONNECTED_FMT", Res.formatKey("ILLEGAL_COMMAND_SERVER_NOT_CONNECTED_FMT",
                    new Object[] { this.m_command }));

			// Parsing again on each run also resets the hierarchy fields that executeNoParse may
			// reassign.
			this.parse();
            
            this.executeNoParse();

            return new String[0][0];
        }

        private void executeNoParse()
		{
            try
            {
                Project project = findProject(m_projectName);
                View view = null;

                if (project == null)
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_PROJECT_FMT", Res.formatKey("ILLEGAL_COMMAND_PROJECT_FMT", 
                        new Object[] { this.m_command }));
                
                // find project/view
                view = project.getDefaultView();

                // One element is either the default view's name or one of the project's views. If
                // neither matches, and the default view has the project's name and no folder
                // hierarchy was given, the element is treated as a folder path in the default
                // view.
                if (m_viewHierarchy.length == 1)
                {
                    // we need to check if a view is specified or folderHierarchy
                    // if it is 1 element, check if it's a view -- if not, it might be a folderHierarchy
                    if (!view.getName().equals(m_viewHierarchy[0]))
                        view = Command.findView(m_viewHierarchy[0], project.getViews());

                    if (view == null && project.getDefaultView().getName().equals(m_projectName) && m_folderHierarchy.length == 0)
                    {
                        // we assume the viewHierarchy is actually the folderHierarchy
                        m_folderHierarchy = m_viewHierarchy;
                        m_viewHierarchy = null;
                        view = project.getDefaultView();
                    }
                }
                else if (m_viewHierarchy.length > 0)
                {
                    // A leading element that names the default view is skipped. Each later element
                    // is looked up only among the derived views of the previous one. For example,
                    // "Main:Dev:Fix" with default view Main walks Dev and then Fix.
                    int offset = 0;

                    if (view.getName().equals(m_viewHierarchy[0]))
                        offset = 1;

                    for (int i = offset; i < m_viewHierarchy.length; i++)
                    {
                        view = Command.findView(m_viewHierarchy[i], view.getDerivedViews());
                        
                        if (view == null)
                            throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", 
                                new Object[] { this.m_command }));
                    }                
                }

                // Covers a single view name that matched nothing and was not reinterpreted as a
                // folder.
                if (view == null)
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", 
                        new Object[] { this.m_command }));

                view.findFolder(-1);

                Folder folder = view.getRootFolder();

                // A single element names either the root folder itself or one of its direct
                // subfolders.
                if (m_folderHierarchy.length == 1)
                {
                    // a single element may name the root folder itself or one of its subfolders
                    if (!folder.getName().equals(m_folderHierarchy[0]))
                        folder = findFolder(m_folderHierarchy[0], folder.getSubFolders());
                }
                else if (m_folderHierarchy.length > 0)
                {
                    // Works like the view walk. For example, "Root/src/lib" with root folder Root
                    // descends to src and then to lib.
                    int offset = 0;

                    if (folder.getName().equals(m_folderHierarchy[0]))
                        offset = 1;

                    for (int i = offset; i < m_folderHierarchy.length; i++)
                    {
                        folder = findFolder(m_folderHierarchy[i], folder.getSubFolders());
                        
                        if (folder == null)
                            throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_FOLDER_HIERARCHY_FMT", Res.formatKey("ILLEGAL_COMMAND_FOLDER_HIERARCHY_FMT", 
                                new Object[] { this.m_command }));
                    }                
                }

                // Covers a single folder name that matched neither the root nor a direct
                // subfolder.
                if (folder == null)
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_FOLDER_HIERARCHY_FMT", Res.formatKey("ILLEGAL_COMMAND_FOLDER_HIERARCHY_FMT", 
                        new Object[] { this.m_command }));

                // The processor state changes only after both lookups succeed, so a failed command
                // keeps the previous view and folder. The old view is closed only when it differs
                // from the new one.
                if (m_processor.m_view != null && !m_processor.m_view.equals(view))
                    m_processor.m_view.close();

                m_processor.m_view = view;
                m_processor.m_folder = folder;

                // switch to the rolled-back configuration if one was requested
                Folder temp = findRolledBackConfiguration();

                // With a tip configuration, the view and folder assigned above stay in place.
                if (!temp.getView().getConfiguration().isTip())
                {
                    m_processor.m_view = temp.getView();
                    m_processor.m_folder = temp;
                }
            }
            catch (Throwable t)
			{
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException) t;
                else
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT",
                        new Object[] { this.m_command, printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}        			
		}    
    }


    /**
     * Updates all items of a type in the current view that match the optional where clause.
     * update type set name = value [, name = value ...] [where ...]
     */
    private static final class BulkUpdate extends Command
    {
        /**
         * Set by parse: property names mapped to decoded value strings.
         */
        private String m_typeName = null;
        private Hashtable m_prprtyVlus = null;

        private BulkUpdate(String text, CommandProcessor processor)
        {
            super(text, processor);
        }
        
        protected boolean canParse()
        {
            return this.m_command.startsWith("update");
        }

        protected boolean canReturnResults()
        {
            return true;
        }        

        protected String[][] execute()
		{
			// Parsing comes first, so syntax errors are reported before a missing target view.
			this.parse();

            if (m_processor.m_server == null || m_processor.m_view == null)
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                    new Object[] { this.m_command }));

            Type itemType = m_processor.m_server.getTypes().find(m_typeName);

            // Only item types qualify, because matched members are cast to Item and checked in
            // below.
            if (itemType == null || !(itemType instanceof Item.Type))
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", 
                    new Object[] { this.m_command, m_typeName }));            
            
            // Every name is resolved to a Property before any item changes, so an unknown property
            // fails the whole command without modifying anything.
            Hashtable prprtyVlus = new Hashtable();

            Object[] keys = m_prprtyVlus.keySet().toArray();
            
            for (int i = 0; i < keys.length; i++)
            {
                Property prprty = itemType.getProperties().find((String) keys[i]);

                if (prprty == null)
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", 
                        new Object[] { this.m_command, keys[i] }));

                Object value = m_prprtyVlus.get(keys[i]);
                
                // Date values are converted with a null pattern; all other values stay as strings.
                if (prprty instanceof DateTimeProperty)
                    value = findDateTime((String) value, null);

                prprtyVlus.put(prprty, value);
            }
            
            // get items to be updated
            String[][] result = new String[0][0];

            try
            {
                ViewMemberCollection coll = executeWhereClause(m_processor.m_view, itemType);

                // apply the new values to every matching item
                Object[] items = coll.toArray();
                Object[] props = prprtyVlus.keySet().toArray();

                for (int i = 0; i < items.length; i++)
                    for (int j = 0; j < props.length; j++)
                        ((ViewMember) items[i]).setValue((Property) props[j], prprtyVlus.get(props[j]));

                CheckinManager cm = m_processor.m_view.createCheckinManager();

                // Both project flags are saved here, turned off for the bulk check-in, and
                // restored in the finally block even when the commit fails.
                boolean povittyReqd = m_processor.m_view.getProject().isProcessItemRequired();
                boolean crReqd = m_processor.m_view.getProject().isForceCheckinReasonRequired();

                try
                {
                    m_processor.m_view.getProject().setProcessItemRequired(false);
                    m_processor.m_view.getProject().setForceCheckinReasonRequired(false);

                    for (int i = 0; i < items.length; i++)
                        cm.update((Item) items[i]);

                    cm.commit();
                }
                catch (Throwable t)
			    {
                    if (t instanceof SDKRuntimeException)
                        throw (SDKRuntimeException) t;
                    else
                        throw new ProtocolException.CommandExceptionEx().
                            nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT",
                            new Object[] { this.m_command, printStackTrace(t) }), t);
			    }    
                finally
                {
                    m_processor.m_view.getProject().setProcessItemRequired(povittyReqd);
                    m_processor.m_view.getProject().setForceCheckinReasonRequired(crReqd);
                }

                // Default output when there is no output clause: ViewMemberID followed by the
                // updated properties.
                PropertyCollection props0 = new PropertyCollection();
                
                props0.add(itemType.getProperties().find("ViewMemberID"), false);
                props0.addAll(props, false);
                
                PropertyCollection props1 = executeOutputClause(itemType);

                if (props1 == null)
                    props1 = props0;
                
                result = this.getResults(coll, props1);            
            }
            catch (Throwable t)
			{
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException) t;
                else
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT",
                        new Object[] { this.m_command, printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}    

            return result;
		}
        
        protected void parse()
        {
            split(this.m_command);

            if (!m_args[0].equals("update"))
            {
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                    new Object[] { this.m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
            }

            m_typeName = m_args[1];

            this.findOutputClause();

            int idx = -1;
            
            try
			{
                if ((idx = this.find("set")) == -1)
			    {
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                        new Object[] { this.m_command, "set", Res.getString("ILLEGAL_COMMAND_BULK_UPDATE_SPECIFIER") }));
			    }

                // When there is no where clause, the list runs to the last token. Otherwise idx2
                // is the token that ends the list.
                int idx2 = findWhereClause();

                if (idx2 == -1 || idx2 == m_args.length)
                    idx2 = m_args.length - 1;

                m_prprtyVlus = this.findCSVPNVs(idx, idx2);
            }
            catch (Throwable t)
			{
                if (idx < 0 || idx >= m_args.length)
                    idx = m_args.length - 1;

                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException) t;
                else
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", 
                        new Object[] { this.m_command, new StringBuffer().append(m_args[idx]).append(" ").append(printStackTrace(t)).toString(), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}    
        }    

        /**
         * Reads "name = value" pairs between "set" (idx) and idx2. A comma, or idx2, closes the
         * pair just before it. For example, in "set A = x , B = y where", the comma yields A=x and
         * "where" yields B=y. Without "where", idx2 is the value y itself.
         */
        private Hashtable findCSVPNVs(int idx, int idx2)
        {
            // parses a comma-separated list of: name = value
            String comma = ",";
            String equals = "=";

            // The list must not end with a comma.
            if (m_args[idx].equals(comma) || m_args[idx2].equals(comma))
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                    new Object[] { this.m_command, comma, Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER") }));
            
            Hashtable prprtyVlus = new Hashtable();

            for (int i = idx; i <= idx2; i++)
            {
                if (!m_args[i].equals(comma) && i != idx2)
                    continue;

                // Rejects two commas in a row.
                if (m_args[i-1].equals(comma) || i+1 < m_args.length && m_args[i+1].equals(comma))
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                        new Object[] { this.m_command, comma, Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER") }));

                // The three tokens before a comma must be name, "=", value, with neither the name
                // nor the value being "=".
                if (i != idx2 && (!m_args[i-2].equals(equals) || m_args[i-3].equals(equals) || m_args[i-1].equals(equals)))
                        throw new ProtocolException.CommandExceptionEx().
                            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                            new Object[] { this.m_command, equals, Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER") }));
                
                // At the end of the command idx2 is the value itself, so the pair is checked one
                // position later.
                if (i == idx2 && idx2 == m_args.length - 1 && (!m_args[i-1].equals(equals) || m_args[i-2].equals(equals)))
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                        new Object[] { this.m_command, equals, Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER") }));

                // Later duplicates overwrite earlier ones. Values are decoded; names are kept as
                // typed.
                if (i == idx2 && idx2 == m_args.length - 1)
                    prprtyVlus.put(m_args[i-2], decode(m_args[i]));
                else
                    prprtyVlus.put(m_args[i-3], decode(m_args[i-1]));
            }

            return prprtyVlus;
        }
    }

}
