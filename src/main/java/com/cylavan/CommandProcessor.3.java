package com.cylavan;
// Not compiled: repeats of Command fields that CommandProcessor.java declares with their initial
// values. The methods of this piece stand in CommandProcessor.java.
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
        protected String m_configLabelName;

        /**
         * Promotion state name used to roll back the view configuration.
         */
        protected String m_configPromotionStateName;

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
    }
}
