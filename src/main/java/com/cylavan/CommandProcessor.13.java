package com.cylavan;

import com.cylavan.ProtocolException.CommandExceptionEx;
import com.cylavan.exceptions.SDKRuntimeException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandProcessor {
    private Server m_server;
    private View m_view;
    private transient String m_command;
    private NetmonListener m_netmonListener;

    /**
    * Query command: "select ... from typeName ..." with optional history, deleted, at (configuration),
    * where, into (with separator and headers) and order by clauses.
    * Returns the selected properties of the matching items, or their access rights.
    */
    private static final class SelectQuery extends Command {
        private boolean m_accessRights;
        private boolean m_history;
        private boolean m_deleted;
        private boolean m_configuration;

        private String m_typeName;
        private String m_filterName;
        private String m_sortFilterName;
        private String[] m_sortPropertyNames;

        private SelectQuery(final String command, CommandProcessor processor) {
            super(command, processor);

            m_allProperties = false;
            m_accessRights = false;
            m_history = false;
            m_deleted = false;
            m_configuration = false;
            m_propertyNames = null;

            m_typeName = null;
            m_labelName = null;
            m_filterName = null;
            m_sortFilterName = null;
            m_sortPropertyNames = null;
        }

        protected boolean canParse() {
            return m_command.startsWith("select");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected void parse() {
            split(m_command);
            // canParse only checks the prefix, so a first token such as "selectx" is rejected
            // here.
            if (!m_args[0].equals("select")) {
                throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0],
                        Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }

            int from = -1;
            try {
                from = find("from");
                if (from == -1) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, "from",
                            Res.getString("ILLEGAL_COMMAND_SELECT_FROM_SPECIFIER")}));
                }

                if (m_args[1].equals("*") || m_args[1].equals("access-rights")) {
                    // A "*" or "access-rights" selector must be followed directly by "from". For
                    // "select * from File", "from" is at index 2 and the type name is at index 3.
                    if (from != 2) {
                        throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[2],
                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
                    }
                    m_allProperties = true;
                    if (m_args[1].equals("access-rights")) {
                        m_accessRights = true;
                    }
                }
                else {
                    m_filterName = findKequalsV("filter");
                }

                // The filter form must fill exactly tokens 1 to 3 as "filter", "=", name, so
                // "from" must sit at index 4; anything else between "select" and "from" is
                // rejected.
                if ((m_filterName != null) && (from != 4)) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[4],
                            Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
                }

                if ((m_filterName == null) && (!m_allProperties)) {
                    // The comma-separated property names lie between "select" and "from", that is,
                    // tokens 1 to from - 1.
                    m_propertyNames = findCSVPNs(1, from - 1);
                }

                if ((m_filterName == null) && (m_propertyNames == null) && (!m_allProperties)) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[1],
                            Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                }

                // The type name is the token after "from". If "from" is the last token, the index
                // runs past m_args and the catch below reports it as a syntax error.
                m_typeName = m_args[from + 1];

                // These flags are set when the keyword appears anywhere among the tokens.
                m_history = (find("history") != -1);
                m_deleted = (find("deleted") != -1);
                m_configuration = (find("at") != -1);

                if (m_configuration) {
                    m_cfgLblNm = findKequalsV("label");
                    m_cfgPrmtnSttNm = findKequalsV("promotionstate");
                    // The datetime value is parsed with the optional pattern value.
                    m_cfgDate = findDateTime(findKequalsV("datetime"), findKequalsV("pattern"));
                }

                findWhereClause();

                int into = find("into");
                if (into != -1) {
                    m_fileName = m_args[into + 1];

                    int separator = find("separator");
                    if (separator != -1) {
                        m_fieldSeparator = m_args[separator + 1];
                    }

                    int headers = find("headers");
                    // Only "headers" has a bounds check. A missing value after "into" or
                    // "separator" runs past m_args and lands in the catch as a syntax error.
                    if (headers != -1 && headers + 1 < m_args.length) {
                        m_headers = isOn(m_args[headers + 1]);
                    }
                }

                int _order = find("order");
                if (_order != -1) {
                    // "order" must be followed by "by".
                    if (!m_args[_order + 1].equals("by")) {
                        throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[_order + 1],
                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
                    }

                    m_sortFilterName = findKequalsV("orderFilter");
                    if (m_sortFilterName == null) {
                        // Sort names run from the token after "by" to the end of the command, so
                        // "order by" has to be the last clause.
                        m_sortPropertyNames = findCSVPNs(_order + 2, m_args.length - 1);
                    }

                    if ((m_sortFilterName == null) && (m_sortPropertyNames == null)) {
                        throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[1],
                                Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                    }
                }
            }
            catch (Throwable t) {
                // Moves "from" to the last token when it was never found or is out of range, so
                // building the error message below cannot index past m_args and throw.
                if ((from < 0) || (from >= m_args.length)) {
                    from = m_args.length - 1;
                }

                // SDK exceptions already carry a formatted message and are rethrown unchanged. Any
                // other failure, such as an index past the end of m_args, is wrapped as a syntax
                // error.
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                }
                else {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command,
                            m_args[from] + " " + printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }
            }
        }

        protected String[][] execute() {
            parse();

            // Both the server and the view must be set on the processor before a query can run.
            if ((m_processor.m_server == null) || (m_processor.m_view == null)) {
                throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{
                        m_command}));
            }

            Type type = m_processor.m_server.getTypes().find(m_typeName);
            // Only view-member types are accepted, because the sort filter and the views queried
            // are built on ViewMember.Type.
            if ((type == null) || !(type instanceof ViewMember.Type)) {
                throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{m_command,
                        m_typeName}));
            }

            Filter filter = null;
            if (m_filterName != null) {
                filter = type.getFilter(m_filterName);
                if (filter == null) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_FILTER_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_FILTER_FMT", new Object[]{
                            m_command, m_filterName}));
                }
            }

            PropertyCollection propertyCollection = null;
            // Precedence for the output columns is all properties, then the named properties, then
            // the columns of the named filter.
            if (m_allProperties) {
                propertyCollection = type.getProperties();
            }
            else if (m_propertyNames != null) {
                propertyCollection = new PropertyCollection();
                Property property;
                for (int i = 0; i < m_propertyNames.length; i++) {
                    property = type.getProperties().find(m_propertyNames[i]);
                    if (property == null) {
                        throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{
                                m_command, m_propertyNames[i]}));
                    }

                    propertyCollection.add(property, false);
                }
            }
            else if (filter != null) {
                propertyCollection = new PropertyCollection();
                Filter.Column[] columns = filter.getColumns();
                for (int i = 0; i < columns.length; i++) {
                    propertyCollection.add(columns[i].getProperty(), false);
                }
            }

            Filter sortFilter = null;
            if (m_sortFilterName != null) {
                sortFilter = type.getFilter(m_sortFilterName);
                if (sortFilter == null) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_FILTER_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_FILTER_FMT", new Object[]{
                            m_command, m_sortFilterName}));
                }
            }
            else if (m_sortPropertyNames != null) {
                PropertyCollection sortPropertyCollection = new PropertyCollection();
                Property property;
                for (int i = 0; i < m_sortPropertyNames.length; i++) {
                    property = type.getProperties().find(m_sortPropertyNames[i]);
                    if (property == null) {
                        throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{
                                m_command, m_sortPropertyNames[i]}));
                    }

                    sortPropertyCollection.add(property, false);
                }

                // Builds a temporary server-context filter that groups by each sort property in
                // the order given. Text properties sort by text value, and date or datetime
                // properties sort by date only.
                sortFilter = new Filter((ViewMember.Type) type, "sortFilter", Filter.Context.SERVER, true);
                for (int i = 0; i < sortPropertyCollection.size(); i++) {
                    property = (Property) sortPropertyCollection.get(i);
                    Filter.Grouping grp = sortFilter.appendGrouping(property, false);
                    grp.setByTextValue(property instanceof TextProperty);
                    grp.setByDateOnly(((property instanceof DateProperty) || (property instanceof DateTimeProperty)));
                }
            }

            // Stays empty if a later step throws before results are assigned.
            String[][] results = new String[0][0];
            View view = m_processor.m_view;
            try {
                if (m_configuration) {
                    view = findRolledBackConfiguration().getView();
                }

                if (m_deleted) {
                    // The recycle bin is taken from the processor's view and set to show deleted
                    // items and folders only, with no active items.
                    view = m_processor.m_view.getRecycleBin();
                    ((RecycleBin) view).setIncludeActiveItems(false);
                    ((RecycleBin) view).setIncludeDeletedItems(true);
                    ((RecycleBin) view).setIncludeDeletedFolders(true);
                }

                ViewMemberCollection viewMembers = executeWhereClause(view, type);

                // Each matched member is replaced by all of its revisions. The history is fetched
                // once for the whole collection and then looked up per member.
                if (m_history) {
                    ViewMemberCollection.HistoryContainer historyContainer = viewMembers.getHistory();
                    ViewMemberCollection allRevisions = new ViewMemberCollection();
                    for (int i = 0; i < viewMembers.size(); i++) {
                        allRevisions.addAll(historyContainer.getHistory((ViewMember) viewMembers.get(i)), false);
                    }
                    viewMembers = allRevisions;
                }

                if (sortFilter != null) {
                    Vector unSorted = new Vector();
                    for (int i = 0; i < viewMembers.size(); i++) {
                        unSorted.add(((ViewMember) viewMembers.getAt(i)));
                    }
                    Vector sorted = ViewMemberListManager.sort(unSorted, sortFilter);
                    viewMembers = new ViewMemberCollection((ViewMember[]) sorted.toArray(new ViewMember[0]));
                }

                if (!m_accessRights) {
                    results = getResults(viewMembers, propertyCollection);
                }
                else {
                    results = getAccessRights(viewMembers, type);
                }
            }
            catch (Throwable t) {
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                }
                else {
                    throw new CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{m_command,
                            printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }
            }
            finally {
                // Only views opened by this method, a rolled-back configuration or the recycle
                // bin, are closed. The processor's own view stays open.
                if (view != m_processor.m_view) {
                    view.close();
                }
            }

            return results;
        }

        private String[][] getAccessRights(ViewMemberCollection viewMembers, Type type) {
            Vector leaves = new Vector();
            int columns = writeHeader(leaves);

            //server
            ServerAdministration sa = m_processor.getServer().getAdministration();
            // The server row is named "address:port".
            write(leaves, Res.getString("PERMISSION_REPORT_SERVER"), m_processor.getServer().getAddress() + ":" + m_processor.getServer().getPort(), false, sa.getRights());

            //project
            Project project = m_processor.getProject();
            write(leaves, project.getType().getName(), project.getName(), false, project.getRights());
            // A "true" row gives the rights the container holds for items of the queried type, as
            // opposed to rights on the container itself. The flag fills the IS_CONTAINER column.
            write(leaves, project.getType().getName(), project.getName(), true, project.getRights(type));

            //view
            View view = m_processor.getView();
            write(leaves, view.getType().getName(), view.getName(), false, view.getRights());
            write(leaves, view.getType().getName(), view.getName(), true, view.getRights(type));

            //folders
            Hashtable folders = new Hashtable();
            for (int i = 0; i < viewMembers.size(); i++) {
                ViewMember member = (ViewMember) viewMembers.getAt(i);
                if (member.getParentFolder() != null) {
                    folders.put(member.getParentFolder(), member.getParentFolder());
                }
            }
            ISecurable[] toPopulate = (ISecurable[]) folders.keySet().toArray(new ISecurable[0]);
            // Both arrays are built from the same folder keys. The typed toArray calls require
            // every key to implement ISecurable and ISecurableContainer.
            ISecurableContainer[] parentsToPopulateNonDefault = (ISecurableContainer[]) folders.keySet().toArray(new ISecurableContainer[0]);

            AccessRightsManager arm = new AccessRightsManager(m_processor.getServer());
            arm.populate(toPopulate);
            arm.populate(parentsToPopulateNonDefault, m_processor.getFolder().getType());
            for (int i = 0; i < toPopulate.length; i++) {
                Folder folder = (Folder) toPopulate[i];
                write(leaves, folder.getType().getName(), folder.getName(), false, arm.getRights(folder));
                write(leaves, folder.getType().getName(), folder.getName(), true, arm.getRights(folder, folder.getType()));
            }

            //view member(s)
            toPopulate = (ISecurable[]) viewMembers.toArray(new ISecurable[0]);
            arm.populate(toPopulate);
            for (int i = 0; i < toPopulate.length; i++) {
                // Folder members produce no row in this section.
                if (!(toPopulate[i] instanceof Folder)) {
                    write(leaves, toPopulate[i].getType().getName(), ((ViewMember) toPopulate[i]).getDisplayName(false), false, arm.getRights(toPopulate[i]));
                }
            }

            // Row 0 is the header row from writeHeader. Every row has the same 10 columns, in the
            // order write adds them.
            String[][] results = new String[leaves.size()][columns];
            for (int i = 0; i < leaves.size(); i++) {
                Object[] objs = ((Vector) leaves.get(i)).toArray();
                for (int o = 0; o < objs.length; o++) {
                    // Cells are stored as text. Booleans become "true" or "false", and the unused
                    // granted or denied cell stays "".
                    results[i][o] = objs[o].toString();
                }
            }

            writeOutputFile(results);

            return results;
        }

        private void write(Vector leaves, String type, String name, boolean current, ACE[] aces) {
            // A null ACE array adds no rows.
            if (aces == null) {
                return;
            }
            for (int i = 0; i < aces.length; i++) {
                ACE ace = aces[i];
                Permission[] permissions = (Permission[]) ace.getPermissions().toArray(new Permission[0]);
                // Writes one row per permission of each ACE. For example, 2 ACEs with 3
                // permissions each give 6 rows.
                for (int p = 0; p < permissions.length; p++) {
                    Vector leaf = new Vector();
                    leaf.add(type);
                    leaf.add(name);
                    leaf.add(Variant.toBoolean(current));
                    leaf.add(new Integer(ace.getPrncpl().getID()));
                    leaf.add(ace.getPrncpl().getName());
                    leaf.add(Variant.toBoolean(ace.isGroup()));
                    // Exactly one of the granted and denied columns holds TRUE, and the other
                    // holds "".
                    if (ace.isGranted()) {
                        leaf.add(Boolean.TRUE);
                        leaf.add("");
                    }
                    else {
                        leaf.add("");
                        leaf.add(Boolean.TRUE);
                    }
                    leaf.add(new Integer(permissions[p].getID()));
                    leaf.add(permissions[p].getName());
                    leaves.add(leaf);
                }
            }
        }

        /**
         * The header order must match the column order written in write. The return value sets the
         * width of the result table.
         */
        private int writeHeader(Vector leaves) {
            Vector names = new Vector();
            names.add(Res.getString("PERMISSION_REPORT_TYPE"));
            names.add(Res.getString("PERMISSION_REPORT_NAME"));
            names.add(Res.getString("PERMISSION_REPORT_IS_CONTAINER"));
            names.add(Res.getString("PERMISSION_REPORT_PRINCIPAL_ID"));
            names.add(Res.getString("PERMISSION_REPORT_PRINCIPAL_NAME"));
            names.add(Res.getString("PERMISSION_REPORT_IS_GROUP"));
            names.add(Res.getString("PERMISSION_GRANTED"));
            names.add(Res.getString("PERMISSION_DENIED"));
            names.add(Res.getString("PERMISSION_ID"));
            names.add(Res.getString("PERMISSION_NAME"));
            leaves.add(names);
            return names.size();
        }
    }

    /**
    * Monitor command
    * monitor start [server | ca | both] -ofp outputFilePath, or monitor stop
    */
    private static final class Monitor extends Command {
        private boolean m_monitor;
        private Boolean m_transport;

        private Monitor(String command, CommandProcessor processor) {
            super(command, processor);
        }

        /**
         * The prefix check alone; parse verifies the exact first token.
         */
        protected boolean canParse() {
            return m_command.startsWith("monitor");
        }

        protected boolean canReturnResults() {
            return false;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("monitor")) {
                throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0],
                        Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }

            // "stop" is only looked at when "start" is absent, so a command containing both starts
            // monitoring.
            if (find("start") == -1) {
                if (find("stop") == -1) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, "start",
                            Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}));
                }
                else {
                    m_monitor = false;
                }
            }
            else {
                // m_transport is TRUE for "server" and FALSE for "ca". It stays null for "both" or
                // when no transport word is given.
                if (found(new String[]{"server", "ca", "both",})) {
                    if (found("server")) {
                        m_transport = Boolean.TRUE;
                    }
                    else if (found("ca")) {
                        m_transport = Boolean.FALSE;
                    }

                }
                m_monitor = true;
                findOutputFilePath();
                // Starting a monitor requires an output file path given with -ofp.
                if (m_fileName == null) {
                    throw new CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, "-ofp",
                            Res.getString("ILLEGAL_COMMAND_NETMON_FILE_PATH_SPECIFIER")}));
                }
            }

            validateGrammar();
        }

        protected String[][] execute() {
            parse();

            if (m_monitor) {
                try {
                    if (m_fileName != null) {
                        // The file is opened before the listeners are registered, so no event
                        // arrives before the output exists.
                        m_processor.m_netmonListener.openFile(m_fileName, m_transport);
                        NetMonitor.addServerCommandListener(m_processor.m_netmonListener);
                        NetMonitor.addCacheAgentListener(m_processor.m_netmonListener);
                    }
                }
                catch (IOException ex) {
                    throw new CommandExceptionEx().nwSDKRE(null, printStackTrace(ex));
                }
            }
            else {
                // The listeners are removed before the file is closed, so no event is written to a
                // closed file.
                NetMonitor.removeServerCommandListener(m_processor.m_netmonListener);
                NetMonitor.removeCacheAgentListener(m_processor.m_netmonListener);
                m_processor.m_netmonListener.closeFile();
            }

            // Monitor yields no rows, which matches canReturnResults returning false.
            return new String[0][0];
        }
    }


}
