package com.cylavan;
import com.cylavan.util.FileUtils;
import com.cylavan.util.Platform;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Holds the command name and the Command base; each command reads its options from its own copy of
 * the arguments.
 */
public final class CommandProcessor {
    /**
     * The command name.
     */
    private transient String m_command;

    /**
     * The base class for all commands.
     */
    abstract static class Command {
        /**
         * A local copy of the argument list
         * used to service the command.
         */
        protected String[] m_args;

        /**
         * The command name
         */
        protected String m_command;

        /**
         * A reference to the calling object.
         */
        protected CommandProcessor m_processor;

        /**
         * The folder specified in the command line.
         */
        protected String m_folderPath;

        /**
         * The root folder specified in the command line.
         */
        protected String m_rootFolderPath;

        /**
         * Flag that indicates to recurse folders (sub-folders) in the command line.
         */
        protected boolean m_recurseFolders;

        /**
         * The file states to match,
         * or NULL if there is no specified file status.
         */
        protected File.Status[] m_fileStatus;

        /**
         * The file name patterns to match.
         */
        protected String[] m_patterns;

        /**
         * Item type name to globally process.
         */
        protected String m_processItemTypeName;

        /**
         * Name of the property that holds the number of the process item.
         */
        protected String m_numberPropertyName;

        /**
         * Item to globally process, specified by its hierarchical location.
         */
        protected String m_processItemPath;

        /**
         * Flag that indicates that the active process item
         * should be used in the command execution.
         */
        protected boolean m_activeProcessItem;

        /**
         * Label name used to roll back the view configuration.
         */
        protected String m_cfgLblNm;

        /**
         * Promotion state name used to roll back the view configuration.
         */
        protected String m_cfgPrmtnSttNm;

        /**
         * Date used to roll back the view configuration.
         */
        protected com.cylavan.util.DateTime m_cfgDate;

        /**
         * Date and time styles tried when parsing a date.
         */
        private final int[] m_styles;

        /**
         * The Property Filter name specified on the command line
         * or null if there are no specified filter name.
         */
        protected String m_filterName;

        /**
         * Reads the revision comment from the given file.
         *
         * @param p_fileName path of the file holding the comment.
         * @return the contents of the file.
         * @throws IOException if the file is missing, is a directory or cannot be read.
         */
        private String getRevisionCommentFromFile(String p_fileName) throws IOException {
            // A missing file, a directory and an unreadable file are all reported with the same
            // message.
            java.io.File file = new java.io.File(p_fileName);
            if (!file.exists()) {
                throw new IOException(Res.formatKey("ILLEGAL_COMMAND_REVISION_COMMENT_FROM_FILE_FMT", new Object[] {
                        m_command, p_fileName
                    }));
            }
            if (file.isDirectory()) {
                throw new IOException(Res.formatKey("ILLEGAL_COMMAND_REVISION_COMMENT_FROM_FILE_FMT", new Object[] {
                        m_command, p_fileName
                    }));
            }
            if (!file.canRead()) {
                throw new IOException(Res.formatKey("ILLEGAL_COMMAND_REVISION_COMMENT_FROM_FILE_FMT", new Object[] {
                        m_command, p_fileName
                    }));
            }

            // The length in bytes only sizes the buffer initially; the character count can be
            // lower for multibyte encodings.
            StringBuffer sb = new StringBuffer((int)file.length());
            FileInputStream fis = null;
            InputStreamReader reader = null;
            try {
                fis = new FileInputStream(file);
                // The reader uses the platform default charset. Characters are read one at a time,
                // so the 64 KiB buffer keeps each read from reaching the file.
                reader = new InputStreamReader(new BufferedInputStream(fis, 65536));
                for (int c = reader.read(); c != -1; c = reader.read()) {
                    sb.append((char)c);
                }
                return sb.toString();
            } finally {
                // Closing the reader also closes the streams it wraps. fis is closed separately in
                // case the reader was never created.
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            }
        }

        /**
         * Parse the local copy of the arguments looking for the value
         * for the given option.
         * The user first specifies the key, then the value.
         *
         * @param p_string the option's key.
         * @return the option's data
         **/
        protected String findKVPs(String p_string) {
            // The value is the argument right after the key. m_farthestOption moves past the value
            // only when it currently sits on the key's index; otherwise it is left as it is.
            int index = find(p_string);
            String ret = null;
            if (index != -1) {
                ret = decode(m_args[index + 1]);
                if (m_farthestOption == index) {
                    m_farthestOption += 1;
                }

                // A value starting with "-" or "/" is taken to be another option, meaning the key
                // had no value, and is reported as a syntax error.
                if (ret.startsWith("-") || ret.startsWith("/")) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                        Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {
                                m_command,
                                p_string + Platform.getEOL() + m_args[index] + Platform.getEOL() + m_args[index + 1],
                                Res.getString("ILLEGAL_COMMAND_KEY_VALUE_PAIR_SPECIFIER")
                            }));
                }
            } else {
                // Without the key on the command line, the personal option of the same name is
                // used. An empty string counts as unset and leaves the result null.
                String val = findPersonalOption(p_string);
                if (!val.equals("")) {
                    ret = val;
                }
            }

            return ret;
        }

        /**
         * Parse the local copy of the arguments looking for the value
         * for the given option.
         * The user specifies the key, an equals sign, then the value.
         *
         * @param p_string the option's key.
         * @return the option's data
         **/
        protected String findKequalsV(String p_string) {
            int index = find(p_string);
            String ret = null;
            if (index != -1) {
                // The key must be followed by a separate "=" argument and then the value, three
                // arguments in all: "key", "=", "value". Unlike findKVPs, this does not advance
                // m_farthestOption.
                if (!m_args[index + 1].equals("=")) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                        Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {
                                m_command, m_args[index + 1]
                            }));
                }

                ret = decode(m_args[index + 2]);

                if (ret.startsWith("-") || ret.startsWith("/")) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                        Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {
                                m_command,
                                p_string + Platform.getEOL() + m_args[index] + Platform.getEOL() + m_args[index + 1] +
                                Platform.getEOL() + m_args[index + 2],
                                Res.getString("ILLEGAL_COMMAND_KEY_VALUE_PAIR_SPECIFIER")
                            }));
                }
            } else {
                String val = findPersonalOption(p_string);
                if (!val.equals("")) {
                    ret = val;
                }
            }

            return ret;
        }

        /**
         * Helper method to find a <code>DateTime</code> object based on a <code>String</code>.
         *
         * @param p_string The <code>String</code> to parse.
         * @param p_pattern An optional date format pattern tried first.
         * @return The <code>DateTime</code> object.
         */
        protected com.cylavan.util.DateTime findDateTime(String p_string, String p_pattern) {
            Date date = null;
            DateFormat df = null;
            ParsePosition pp = new ParsePosition(0);
            if (p_string != null) {
                // Before anything else try to parse this string as declared by the DateFormat
                // that the user specified.
                if (p_pattern != null) {
                    df = new SimpleDateFormat();
                    try {
                        ((SimpleDateFormat)df).applyLocalizedPattern(p_pattern);
                    } catch (IllegalArgumentException ilex) {
                        // Fall back to the non-localized pattern.
                        ((SimpleDateFormat)df).applyPattern(p_pattern);
                    }
                    df.setLenient(true);
                    try {
                        // This parse need not consume the whole string; text left after a date the
                        // pattern accepts is ignored, unlike in the style loop below.
                        date = df.parse(p_string);
                    } catch (ParseException ignore) {
                        date = null;
                    }
                }
                // Loop over all the DateTime Formats looking for something that
                // can parse the input date string.
                for (int i = 0; i < m_styles.length; i++) {
                    if (date != null) {
                        break;
                    }
                    for (int j = 0; j < m_styles.length; j++) {
                        if (date != null) {
                            break;
                        }
                        // The position must go back to 0 for each attempt, because a rejected
                        // partial parse leaves it advanced.
                        pp.setIndex(0);
                        df = DateFormat.getDateTimeInstance(m_styles[i], m_styles[j]);
                        df.setLenient(true);
                        date = df.parse(p_string, pp);
                        if (date != null) {
                            // Only a parse that consumed the whole input string counts.
                            if (pp.getIndex() != p_string.length()) {
                                // For example, a style that reads "1/2/03 10:00 AM" out of "1/2/03
                                // 10:00 AM later" stops short of the end and is discarded, so the
                                // next style gets a try.
                                date = null;
                            }
                        }
                    }
                }
            }

            // Null input yields null without error; only text that neither the pattern nor any
            // style could parse is reported.
            if ((date == null) && (p_string != null)) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                    Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {
                            m_command, p_string, Res.getString("ILLEGAL_COMMAND_DATE_TIME_SPECIFIER")
                        }));
            }

            return date != null ? new com.cylavan.util.DateTime(date) : null;
        }

        /**
         * Try to match the specified local status to the specified
         * array of states
         *
         * @param p_local local file status
         * @param p_global file status
         * @return true if match, false otherwise.
         */
        protected boolean match(final File.Status p_local, File.Status[] p_global) {
            // A null local status matches any requested states. Otherwise p_global must be
            // non-null; matchingSubset sets it to File.Status.ALL before calling.
            if (p_local == null) {
                return true;
            }

            for (int i = 0; i < p_global.length; i++) {
                if (p_global[i].equals(p_local)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Method that returns a Vector containing the files
         * of the specified folder (and its descendants when recursing)
         * that match the file name patterns and file states.
         *
         * @param p_view the view
         * @param p_folder folder whose members are returned
         * @return a vector containing the matching View Members
         * @throws IOException
         */
        protected Vector matchingSubset(final View p_view, final Folder p_folder) throws IOException {
            String tmpRootStr = p_view.getRootFolder().getAlternatePathFragment(); // Root folder path string.
            String tmpFolderStr = p_folder.getAlternatePathFragment();
            // Swap alternate path names between current folder and command line specified folder names.
            if (m_rootFolderPath != null) {
                p_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
            } else if (m_folderPath != null) {
                p_folder.setAlternatePathFragment(m_folderPath);
            }
            // After this swap the fields hold the fragments the root folder and folder had on
            // entry, replacing the command-line values. When both paths were given, only the root
            // fragment is applied and the folder keeps its own.
            m_rootFolderPath = tmpRootStr;
            m_folderPath = tmpFolderStr;

            // From here on m_fileStatus is never null, and this default stays in the field for
            // later calls.
            if (m_fileStatus == null) {
                m_fileStatus = File.Status.ALL;
            }

            File.Type ftype = m_processor.m_server.getTypes().FILE;
            p_view.findItem(ftype, -1);

            // Files not yet in the view are gathered only when NEW is among the requested states.
            boolean includeNew = false;
            if (m_fileStatus != null) {
                for (int indx = 0; indx < m_fileStatus.length; indx++) {
                    if (m_fileStatus[indx].equals(File.Status.NEW)) {
                        includeNew = true;
                    }
                }
            }

            ViewMemberCollection vmcoll = new ViewMemberCollection();

            // Need to refresh the folder to pick up the ViewMembers from the server.
            p_folder.refreshItems(ftype, new com.cylavan.PropertyCollection(ftype.getProperties().find("ID")), -1);
            vmcoll.addAll(p_folder.getItems(ftype), false);
            if (includeNew) {
                vmcoll.addAll(p_folder.getNotInViewFiles());
            }

            if (m_recurseFolders) {
                // Descendant folders are scanned only with the recurse flag, and their members
                // join the same collection.
                Vector work = getDescendantFolders(new Vector(), p_folder);
                for (int i = 0; i < work.size(); i++) {
                    vmcoll.addAll(((Folder)work.get(i)).getItems(ftype), false);
                    if (includeNew) {
                        vmcoll.addAll(((Folder)work.get(i)).getNotInViewFiles());
                    }
                }
            }

            // Populate
            File.Type type = m_processor.m_server.getTypes().FILE;
            com.cylavan.PropertyCollection props = new com.cylavan.PropertyCollection();
            props.add(type.getProperties().find("Name"), false);
            props.add(type.getProperties().find("RootObjectID"), false);
            props.add(type.getProperties().find("ContentVersion"), false);
            props.add(type.getProperties().find("ID"), false);
            props.add(type.getProperties().find("RevisionNumber"), false);
            props.add(type.getProperties().find("DotNotation"), false);
            props.add(type.getProperties().find("ExclusiveLocker"), false);
            props.add(type.getProperties().find("NonExclusiveLockers"), false);
            props.add(type.getProperties().find("ReadOnly"), false);
            props.add(type.getProperties().find("Charset"), false);
            props.add(type.getProperties().find("EOL"), false);
            props.add(type.getProperties().find("ModifiedUserID"), false);
            props.add(type.getProperties().find("ModifiedTime"), false);
            props.add(type.getProperties().find("CreatedTime"), false);
            props.add(type.getProperties().find("Comment"), false);
            props.add(type.getProperties().find("Executable"), false);
            props.add(type.getProperties().find("MD5"), false);
            props.add(type.getProperties().find("FileSize"), false);
            // The properties are loaded for the whole collection at once, before the loop reads
            // names and smart statuses.
            vmcoll.getCache().populate(props);

            Vector ret = new Vector();

            Object[] vmarray = vmcoll.toArray();
            for (int i = 0; i < vmarray.length; i++) {
                // Every member is a File, since only FILE items and not-in-view files were added.
                File f = (File)vmarray[i];
                // Keep files whose name matches one of the patterns
                // and whose status is among the requested file states.
                for (int nameIndex = 0; nameIndex < m_patterns.length; nameIndex++) {
                    if (FileUtils.match(m_patterns[nameIndex], f.getName(),
                            m_processor.getServer().getClientContext().getCaseSensitiveFileNames())) {
                        if (match(f.getSmartStatus(), m_fileStatus)) {
                            ret.add(f);
                            break;
                        }
                    }
                }
            }

            return ret; // NOTE: The vector returned may be zero length.
        }

        /**
         * Finds the specified project.
         *
         * @param p_string the project name.
         * @return the project or null if not found.
         **/
        protected Project findProject(String p_string) {

            // A null or empty name returns null. Names compare case-insensitively, and the first
            // matching project wins.
            if ((p_string == null) || (p_string.length() == 0)) {
                return null;
            }

            Project ret = null;
            Project array[] = m_processor.m_server.getProjects();
            for (int i = 0; i < array.length; i++) {
                if (p_string.equalsIgnoreCase(array[i].getName())) {
                    ret = array[i];
                    break;
                }
            }

            return ret;
        }

        /**
         * Locates the item that the command line user specified
         * to use in all globally processing commands, either the active
         * process item or one given by its hierarchical location.
         *
         * @return process Item or null if none was specified.
         * @throws IOException
         * @throws ProtocolException.CommandExceptionEx
         */
        protected Item loadProcessItem() throws IOException {
            Item processItem = null;
            // A requested active process item takes precedence. The path is resolved only when
            // none was found and a type name was given.
            if (m_activeProcessItem) {
                processItem = CylaVanClientOptions.getDefault().getProcessItem(m_processor.m_view);
            }

            if ((processItem == null) && (m_processItemTypeName != null)) {
                Item.Type type = null;
                type = (Item.Type)m_processor.m_server.getTypes().find(m_processItemTypeName);
                // The path takes one of two forms, and the last segment is always the item number.
                // Relative to the current view it is "Root/Dir/42": segment 0 must match the root
                // folder and segments 1 to length-2 are subfolders. Across projects it is
                // "Proj/View/Root/Dir/42": segment 0 is the project, 1 the view, 2 the root folder
                // and 3 onward the subfolders. The second form is tried only when the first does
                // not resolve.
                String nodeNames[] = split(m_processItemPath, "/");

                boolean noMatch = false;
                Folder folder = null;

                if (doesNameMatch(m_processor.m_view.getRootFolder(), nodeNames[0])) {
                    folder = m_processor.m_view.getRootFolder();
                    for (int i = 1; i < (nodeNames.length - 1); i++) {
                        folder = findFolder(nodeNames[i], folder.getSubFolders());
                        if (folder == null) {
                            noMatch = true;
                            break;
                        }
                    }
                } else {
                    noMatch = true;
                }

                if (noMatch) {
                    Project project = null;
                    project = findProject(nodeNames[0]);
                    if (project == null) {
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROCESS_ITEM_FMT",
                            Res.formatKey("ILLEGAL_COMMAND_PROCESS_ITEM_FMT", new Object[] {
                                    m_command
                                }));
                    }
                    // The view part may name a chain separated by colons. A single name is looked
                    // up among all of the project's views. With several names the first is never
                    // looked up: the walk starts from the project's default view, and each later
                    // name must be a derived view of the previous one. For "Main:Dev:Fix" the
                    // result is Fix, found under Dev, found under the default view.
                    String viewNodeNames[] = split(nodeNames[1], ":");
                    View v = project.getDefaultView();
                    if (viewNodeNames.length == 1) {
                        v = findView(viewNodeNames[0], project.getViews());
                    } else if (viewNodeNames.length > 0) {
                        for (int i = 1; i < viewNodeNames.length; i++) {
                            v = findView(viewNodeNames[i], v.getDerivedViews());
                            if (v == null) {
                                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT",
                                    Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", new Object[] {
                                            m_command
                                        }));
                            }
                        }
                    }

                    if (v == null) {
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROCESS_ITEM_FMT",
                            Res.formatKey("ILLEGAL_COMMAND_PROCESS_ITEM_FMT", new Object[] {
                                    m_command
                                }));
                    }

                    if (doesNameMatch(v.getRootFolder(), nodeNames[2])) {
                        folder = v.getRootFolder();
                        for (int i = 3; i < (nodeNames.length - 1); i++) {
                            folder = findFolder(nodeNames[i], folder.getSubFolders());
                            if (folder == null) {
                                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT",
                                    Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", new Object[] {
                                            m_command
                                        }));
                            }
                        }
                    }
                }
                // get the inview items.
                Property number = type.getProperties().find(m_numberPropertyName);
                // Only the number property is loaded for items of that type in the folder.
                folder.populate(type, new com.cylavan.PropertyCollection(number), 0);
                folder.getView().findItem(type, -1);
                ViewMemberCollection vm = folder.getItems(type);

                // The last path segment must be an integer, or Integer.parseInt throws
                // NumberFormatException. It is compared with each item's value of the number
                // property.
                int wantNumber = Integer.parseInt(nodeNames[nodeNames.length - 1]);

                for (int i = 0; i < vm.size(); i++) {
                    Item ti = (Item)vm.get(i);
                    int ivalue = ti.getIntegerValue(number);
                    if (wantNumber == ivalue) {
                        processItem = ti;
                        break;
                    }
                }

                if (processItem == null) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROCESS_ITEM_FMT",
                        Res.formatKey("ILLEGAL_COMMAND_PROCESS_ITEM_FMT", new Object[] {
                                m_processItemPath
                            }));
                }
            }

            return processItem;
        }

        /**
         * Helper method to find the current folder in the rolled back configuration of the view.
         */
        protected Folder findRolledBackConfiguration() {
            Folder.Type folderType = m_processor.m_server.getTypes().FOLDER;
            View view = m_processor.m_view;

            // When the view is already rolled back, the command-line date, label and promotion
            // state are ignored and the current folder is looked up in that view.
            if (!m_processor.m_view.getConfiguration().isTip()) {
                Folder folder = view.findFolder(m_processor.m_folder.getVMID());
                return folder;
            }

            // Both are resolved here even though a date, when given, overrides them.
            Label label = findLabel(m_cfgLblNm);
            PromotionState ps = findPromotionState(m_cfgPrmtnSttNm);

            // A date takes precedence over a label, a label over a promotion state.
            if (m_cfgDate != null) {
                view = new View(m_processor.m_view, ViewConfiguration.createFrom(m_cfgDate));
            } else if (label != null) {
                view = new View(m_processor.m_view, ViewConfiguration.createFrom(label));
            } else if (ps != null) {
                view = new View(m_processor.m_view, ViewConfiguration.createFrom(ps));
            }

            // With no date, label or promotion state, the current view itself is searched.
            view.findItem(folderType, -1);
            Folder f = view.findFolder(m_processor.m_folder.getVMID());

            return f;
        }

        /**
         * Parse the local copy of the arguments looking for the
         * property filter name
         **/
        protected void findPropertyFilter() {
            // The command line uses "-pf", while the personal option is looked up as "pf" without
            // the dash. Unlike findKVPs, a value starting with "-" or "/" is accepted here.
            int index = find("-pf");
            if (index != -1) {
                m_filterName = decode(m_args[index + 1]);
                if (m_farthestOption == index) {
                    m_farthestOption += 1;
                }
            } else {
                String val = findPersonalOption("pf");
                if (!val.equals("")) {
                    m_filterName = val;
                }
            }
        }

        /**
         * Gets the command result strings.
         * Each cell is initalized to a String.
         *
         * @param p_viewMembers viewmembers whose property values are
         *                      returned.
         * @param p_type the type on which the viewmembers are based.
         * @return result cell string
         */
        protected String[][] getResults(final ViewMemberCollection p_viewMembers, final Type p_type) {

            // An empty collection or quiet mode returns a 0 x 0 array, without building headers or
            // calling writeOutputFile. Filter columns are used only when a filter name was given
            // and the type has that filter; otherwise every descriptor of the type becomes a
            // column.
            if ((p_viewMembers.size() != 0) && !m_quiet) {
                com.cylavan.PropertyCollection props = new com.cylavan.PropertyCollection();
                if ((m_filterName != null) && p_type.hasFilter(m_filterName)) {
                    final Filter.Column[] cols = p_type.getFilter(m_filterName).getColumns();
                    for (int index = 0; index < cols.length; index++) {
                        props.add(cols[index].getProperty(), false);
                    }
                } else {
                    props.addAll(p_type.getDescriptors(), false);
                }
                return getResults(p_viewMembers, props);
            }
            return new String[0][0];
        }

        protected String[][] getResults(final ViewMemberCollection p_viewMembers,
                                        final com.cylavan.PropertyCollection p_properties) {
            // All requested properties are loaded into the members' cache up front, before the
            // loop reads them value by value.
            p_viewMembers.getCache().populate(p_properties);
            // Row 0 holds the column headers and member i goes in row i + 1, so 3 members and 5
            // properties give a 4 x 5 table.
            String[][] results = new String[p_viewMembers.size() + 1][p_properties.size()];

            // Set up the column headers.
            for (int i = 0; i < p_properties.size(); i++) {
                results[0][i] = ((Property)p_properties.get(i)).getDisplayName();
            }

            for (int i = 0; i < p_viewMembers.size(); i++) {
                ViewMember vm = (ViewMember)p_viewMembers.get(i);
                for (int j = 0; j < p_properties.size(); j++) {
                    Object obj = vm.getValue((Property)p_properties.get(j));
                    results[i + 1][j] = toString(obj);
                }
            }

            // The whole table, header row included, is handed to writeOutputFile before it is
            // returned.
            writeOutputFile(results);

            return results;
        }

        /**
         * Returns the string representation of the object.
         * @param p_obj Object whose value is to be returned as a string.
         * @return An object representsation of a particular value of property.
         */
        private String toString(Object p_obj) {
            String ret = "";
            if (p_obj == null) {
                return ret;
            } else if (p_obj instanceof Principal) {
                return ((Principal)p_obj).getName();
            } else if (p_obj instanceof TypedResource) {
                // A single typed resource prints as its numeric ID through the generic toString at
                // the end.
                p_obj = new Integer(((TypedResource)p_obj).getID());
            }
            if (p_obj instanceof byte[]) {
                final byte[] bytes = (byte[])p_obj;
                final StringBuffer sb = new StringBuffer();
                sb.append("[");
                for (int j = 0; j < bytes.length; j++) {
                    // Masking with 0xFF keeps negative bytes from sign-extending, and no zero
                    // padding is added: {10, -1} prints as "[0xa 0xff]" rather than showing
                    // "0xffffffff".
                    sb.append("0x" + Integer.toHexString((int)(bytes[j] & 0xFF)));
                    if (j != bytes.length - 1) {
                        sb.append(" ");
                    }
                }
                sb.append("]");
                ret = sb.toString();
            } else {
                // The conversions below run in sequence. Enumerated values become display names
                // and fall through to the String[] formatting, and types and typed resources
                // become IDs for the int[] formatting.
                if (p_obj instanceof EnumeratedValue[]) {
                    final EnumeratedValue[] evs = (EnumeratedValue[])p_obj;
                    final String[] strings = new String[evs.length];
                    for (int m = 0; m < evs.length; m++) {
                        strings[m] = evs[m].getDisplayName();
                    }
                    p_obj = strings;
                }
                if (p_obj instanceof Type[]) {

                    final Type[] types = (Type[])p_obj;
                    final int[] ints = new int[types.length];
                    for (int m = 0; m < types.length; m++) {
                        ints[m] = types[m].getClassID();
                    }
                    p_obj = ints;
                }
                if (p_obj instanceof TypedResource[]) {
                    final TypedResource[] rezzes = (TypedResource[])p_obj;
                    final int[] rids = new int[rezzes.length];
                    for (int m = 0; m < rezzes.length; m++) {
                        rids[m] = rezzes[m].getID();
                    }
                    p_obj = rids;
                }
                // String and int arrays print as "" when empty, as the bare element when there is
                // one, and bracketed with commas otherwise: {"a"} gives "a", {"a","b"} gives
                // "[a,b]".
                if (p_obj instanceof String[]) {
                    final String[] strings = (String[])p_obj;
                    if (strings.length == 0) {
                        ret = "";
                    } else if (strings.length == 1) {
                        ret = strings[0];
                    } else {
                        final StringBuffer sb = new StringBuffer();
                        sb.append("[");
                        for (int i = 0; i < strings.length; i++) {
                            sb.append(strings[i]);
                            if (i != strings.length - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append("]");
                        ret = sb.toString();
                    }
                } else {
                    if (p_obj instanceof int[]) {
                        final int[] ints = (int[])p_obj;
                        if (ints.length == 0) {
                            ret = "";
                        } else if (ints.length == 1) {
                            ret = Integer.toString(ints[0]);
                        } else {
                            final StringBuffer sb = new StringBuffer();
                            sb.append("[");
                            for (int i = 0; i < ints.length; i++) {
                                sb.append(Integer.toString(ints[i]));
                                if (i != ints.length - 1) {
                                    sb.append(",");
                                }
                            }
                            sb.append("]");
                            ret = sb.toString();
                        }
                    } else {
                        ret = p_obj.toString();
                    }
                }
            }
            return ret;
        }

        /**
         * A string that specifies an output file path.
         */
        protected String m_fileName;

        /**
         * Farthest argument index consumed so far. findKVPs, findPropertyFilter and
         * findOutputFilePath each move it one step when the value they read follows a key at this
         * index.
         */
        protected int m_farthestOption;

        /**
         * A flag to not print any information during the processing of command.
         */
        protected boolean m_quiet;
        /**
         * Parse the local copy of the arguments looking for the output
         * file path:
         * -ofp <output file path>
         **/
        protected void findOutputFilePath() {
            // The command line uses "-ofp", while the personal option is looked up as "ofp". A
            // value starting with "-" or "/" is accepted here.
            int index = find("-ofp");
            if (index != -1) {
                m_fileName = decode(m_args[index + 1]);
                if (m_farthestOption == index) {
                    m_farthestOption += 1;
                }
            } else {
                String val = findPersonalOption("ofp");
                if (!val.equals("")) {
                    m_fileName = val;
                }
            }
        }

    }

}
