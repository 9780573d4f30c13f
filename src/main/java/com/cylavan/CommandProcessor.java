package com.cylavan;
import com.cylavan.ProtocolException.CommandExceptionEx;
import com.cylavan.diff.BasicCompare;
import com.cylavan.diff.ColumnMask;
import com.cylavan.diff.ConsoleWriter;
import com.cylavan.diff.CylaVanDiff;
import com.cylavan.diff.EditCollection;
import com.cylavan.diff.ParsedCharSequence;
import com.cylavan.events.CacheAgentEvent;
import com.cylavan.events.CacheAgentListener;
import com.cylavan.events.CheckoutEvent;
import com.cylavan.events.CheckoutListener;
import com.cylavan.events.CommandProcessorCheckinEvent;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.events.CommandProcessorPasswordEvent;
import com.cylavan.events.CommandProcessorStatusEvent;
import com.cylavan.events.ServerCommandEvent;
import com.cylavan.events.ServerCommandListener;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import com.cylavan.util.FileUtils;
import com.cylavan.util.LineReader;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.UTF8;
import com.cylavan.viewcomparemerge.FolderScope;
import com.cylavan.viewcomparemerge.ItemDifference;
import com.cylavan.viewcomparemerge.MergeAction;
import com.cylavan.viewcomparemerge.Session;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * This utility class parses and executes CylaVan Commands.
 * <p>
 * This class provides the ability for callers to submit commands to a CylaVan Server.<br>
 * <br>
 * <b>List of Supported Commands</b><br>
 * <table border=0>
 * <tr valign='top' align='left'> <td>Command Name&nbsp;&nbsp;&nbsp;</td> <td>Description</td> </tr>
 * <tr valign='top' align='left'> <td><b>describe</b></td> <td>Describes the server's types, or the properties of one type.</td> </tr>
 * <tr valign='top' align='left'> <td><b>set-personal-options</b></td> <td>Sets a personal option of the default <code>CylaVanClientOptions</code> object.</td> </tr>
 * </table>
 * <p>
 * Holds the session state (server, view, current folder) that commands read and replace. A
 * connection made by one command stays in place for the commands that follow it.
 * <p>
 * Runs text commands against one shared connection. A null m_server means not connected, and
 * Connect is what sets it.
 * <p>
 * Holds the connected server and the current view and folder that commands act on. SetProject
 * replaces the view and folder, and BulkUpdate requires both the server and the view to be set.
 *
 * @see Command
 * @see Server
 */
public final class CommandProcessor {

    private static final class CheckVersion extends Command {
        private CheckVersion(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return m_command.startsWith("version");
        }

        protected boolean canReturnResults() {
            return false;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("version")) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{
                        m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")
                }));
            }
        }

        protected String[][] execute() {
            parse();
            return new String[][]{{BuildNumber.getBuildString()}};
        }
    }

	// notified before and after each file is checked in by the add command
    private CommandProcessorListener m_listener;
    private Server m_server;
    private View m_view;
    private Folder m_folder;
	/**
	 * Set by each add command's parse from -csf or caseSensitiveFolders.
	 */
    private boolean m_caseSensitiveFolders = false;
    private transient String m_command;
    private NetmonListener m_netmonListener;
    private static final String category = "CommandProcessor";
    private static final String application = "CylaVan Command Line Interface";
    private Vector m_history = new Vector();

    /**
     * Checks if the input command string can be parsed.
     * 
     * @param command the command string to check
     */
    public static boolean canParse(String command) {
        boolean result = true;
        try {
            new CommandProcessor().parse(command);
        } catch (SDKRuntimeException e) {
            result = false;
        }
        return result;
    }

    public CommandProcessor() {
        m_netmonListener = new NetmonListener();
    }

    public Server getServer() {
        return m_server;
    }

    public Project getProject() {
        return m_view == null ? null : m_view.getProject();
    }

    public View getView() {
        return m_view;
    }

    public Folder getFolder() {
        return m_folder;
    }

    private Command get(String command) {
        Command processor = new Connect(command, this, null);
        if (!processor.canParse()) {
            processor = new Disconnect(command, this);
        }
        if (!processor.canParse()) {
            processor = new StorePassword(command, this);
        }
        if (!processor.canParse()) {
            processor = new PersonalOptions(command, this);
        }
        if (!processor.canParse()) {
            processor = new SetProject(command, this);
        }
        if (!processor.canParse()) {
            processor = new Checkin(command, this);
        }
        if (!processor.canParse()) {
            processor = new Checkout(command, this);
        }
        if (!processor.canParse()) {
            processor = new AddFolders(command, this);
        }
        if (!processor.canParse()) {
            processor = new AddView(command, this);
        }
        if (!processor.canParse()) {
            processor = new AddProject(command, this);
        }
        if (!processor.canParse()) {
            processor = new AddFiles(command, this);
        }
        if (!processor.canParse()) {
            processor = new LockFiles(command, this);
        }
        if (!processor.canParse()) {
            processor = new UpdateStatus(command, this);
        }
        if (!processor.canParse()) {
            processor = new BulkUpdate(command, this);
        }
        if (!processor.canParse()) {
            processor = new ApplyLabel(command, this);
        }
        if (!processor.canParse()) {
            processor = new DetachLabel(command, this);
        }
        if (!processor.canParse()) {
            processor = new RemoveLabel(command, this);
        }
        if (!processor.canParse()) {
            processor = new RemoveFiles(command, this);
        }
        if (!processor.canParse()) {
            processor = new AddLabel(command, this);
        }
        if (!processor.canParse()) {
            processor = new DeleteLocalFiles(command, this);
        }
        if (!processor.canParse()) {
            processor = new BulkDelete(command, this);
        }
        if (!processor.canParse()) {
            processor = new SelectQuery(command, this);
        }
        if (!processor.canParse()) {
            processor = new DescribeSchema(command, this);
        }
        if (!processor.canParse()) {
            processor = new DiffFiles(command, this);
        }
        if (!processor.canParse()) {
            processor = new Monitor(command, this);
        }
        if (!processor.canParse()) {
            processor = new BulkInsert(command, this);
        }
        if (!processor.canParse()) {
            processor = new Synchronize(command, this);
        }
        if (!processor.canParse()) {
            processor = new CheckVersion(command, this);
        }
        if (!processor.canParse()) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{
                    command, command, ""
            }));
        }
        return processor;
    }

    /**
     * Checks if the last executed command can return results from execution.
     */
    public boolean canReturnResults() {
        Command p = null;
        try {
            p = get(m_command);
            p.parse();
        } catch (Throwable t) {
        }
        if (p == null) {
            return false;
        }
        return p.canReturnResults();
    }

    /**
     * This method processes specified command's arguments.
     * 
     * @return an array of options found in the command
     */
    public String[] parse(String command) {
        Command p = get(command);
        p.parse();
        String[] options = p.m_args;
        Vector optionList = new Vector();
        for (int i = 0; i < options.length; i++) {
            String opt = options[i];
            if (opt.startsWith("-") || opt.startsWith("/")) {
                optionList.add(opt.substring(1));
            }
        }
        return (String[]) optionList.toArray(new String[optionList.size()]);
    }

    /**
     * Executes the command.
     * 
     * @param command command to execute
     * @return method result, or a two-dimensional array of data result, depending
     *         on the command executed
     */
    public String[][] execute(String command) {
        m_command = command;
        String[][] result = get(command).execute();
        m_history.add(command);
        return result;
    }

    /**
     * @return an array of executed commands, ranging from the latest to the
     *         earliest
     */
    public String[] getExecutedCommands() {
        Vector history = new Vector(m_history);
        Collections.reverse(history);
        return (String[]) history.toArray(new String[history.size()]);
    }

    /**
     * Sets the listener for command output
     * 
     * @param listener
     *            CommandProcessorListener to be set
     */
    public void addListener(CommandProcessorListener listener) {
        m_listener = listener;
    }

  /**
   * Renders a throwable's stack trace as text so it can be placed in an exception message. The
   * IOException from flush or close is ignored because the bytes are already in memory.
   */
  protected static String printStackTrace(Throwable e) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    e.printStackTrace(ps);
    try {
      out.flush();
      out.close();
    } catch (IOException ignored) {
    }
    return out.toString();
  }

	public String toString() {
		return m_command;
	}

    abstract static class Command {
        protected String[] m_args;
        private Hashtable m_parameters = new Hashtable();
        protected String m_command;
        protected CommandProcessor m_processor;
        protected String m_folderPath = null;
        protected String m_rootFolderPath = null;
        protected boolean m_recurseFolders = false;
        protected boolean m_force = false;
        protected boolean m_interactive = false;
        protected boolean m_markWorkingFilesReadOnly = false;
        protected File.Status[] m_fileStatus = null;
        protected ViewMember.LockType m_lockType = ViewMember.LockType.UNCHANGED;
        protected String[] m_patterns = new String[0];
        protected String m_processItemTypeName = null;
        protected String m_numberPropertyName = null;
        protected String m_processItemPath = null;
        protected boolean m_activeProcessItem = false;
        protected boolean m_markProcessItemComplete = false;
        protected boolean m_breakLocks = false;
        protected String m_revisionComment = null;
        protected String m_labelName = null;
        protected String m_configLabelName = null;
        protected String m_configPromotionStateName = null;
        protected DateTime m_cfgDate = null;
        protected DateTime m_versionDate = null;
        protected String m_versionLabelName = null;
        protected String m_versionPromotionStateName = null;
        protected int m_versionNumber = -1;
        private final int[] m_styles = new int[]{3, 2, 1, 0};
        protected String m_codePage = null;
        protected String m_user = null;
        protected String m_password = null;
        protected String m_address = null;
        protected int m_port = 1024;
        protected boolean m_allProperties;
        protected boolean m_bAutoLocateCacheAgent;
        protected String m_cacheAgentAddress;
        protected int m_cacheAgentPort;
        protected int m_cacheAgentThreads;
        protected String m_projectName = null;
        protected String[] m_viewHierarchy = null;
        protected String[] m_folderHierarchy = new String[0];
        protected String m_filterName = null;
        protected String m_fileName = null;
        protected String m_fieldSeparator = "|";
        protected boolean m_headers = true;
        // The index of the farthest option word read so far; 0 is the command word, so file
        // patterns start after it when no option is given.
        protected int m_farthestOption = 0;
        protected Hashtable m_folderNames;
        protected String m_queryName;
        protected String m_attachedToLabelName;
        protected boolean m_compression = true;
        protected boolean m_quiet;
        protected Server.EncryptionAlgorithm m_encrypt = Server.EncryptionAlgorithm.NULL;
        protected String[] m_propertyNames;
        private static final int BLOCK_SIZE = 256;
        private static final int MAX_PASSWORD_LENGTH = BLOCK_SIZE / 2;
        private static Random r = null;
        private static byte[] kd;

        private Command(String command, CommandProcessor a_processor) {
            m_command = command;
            m_processor = a_processor;
            m_folderNames = null;
            m_queryName = null;
            m_encrypt = Server.EncryptionAlgorithm.NULL;
            initializeRandom();
        }

        static void initializeRandom() {
            if (r == null) {
                int a = System.identityHashCode(new Object());
                int b = System.identityHashCode(new Object());
                r = new Random();
                r.setSeed(System.currentTimeMillis() + (a << 31) + b);
                kd = seed("KEY_SEED_PLACEHOLDER");
            }
        }

        protected abstract boolean canParse();

        protected abstract boolean canReturnResults();

        protected abstract void parse();

        protected abstract String[][] execute();

        /**
         * If the value is enclosed in quotes, strip them. Otherwise, replace
         * all %xx with the hex values
         */
        protected static String decode(String text) {
            if (text.startsWith("\"") && text.endsWith("\"")) {
                // Strip quotes.
                return text.substring(1, text.length() - 1);
            } else {
                StringBuffer out = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '%') {
                        if (i > (text.length() - 3)) {
                            throw new IllegalArgumentException(Res.formatKey("COMMON_COMMAND_ILLEGAL_ENCODING_ERROR_MSG", new Object[]{text}));
                        }

                        try {
                            int value = Integer.parseInt(text.substring(i + 1, i + 3), 16);
                            out.append((char) (value & 0xFF));
                            i += 2;
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException(Res.formatKey("COMMON_COMMAND_ILLEGAL_ENCODING_ERROR_MSG", new Object[]{text}));
                        }
                    } else {
                        out.append(c);
                    }
                }
                return out.toString();
            }
        }

        protected void split(String command) {
            boolean inQuotes = false;
            Vector splitIndices = new Vector();
            splitIndices.add(new Integer(0));
            char[] chars = command.toCharArray();
            for (int i = 0; i < command.length(); i++) {
                if (!inQuotes) {
                    if (chars[i] == ' ' || chars[i] == '\t' || chars[i] == '\r' || chars[i] == '\n' || chars[i] == '@'
                            || chars[i] == '=' || chars[i] == ',' || chars[i] == '(' || chars[i] == ')' || chars[i] == '\"') {
                        splitIndices.add(new Integer(i));
                        if (chars[i] != '\"') {
                            splitIndices.add(new Integer(i + 1));
                        }
                    }
                    if (chars[i] == '\"') {
                        inQuotes = true;
                    }
                } else {
                    if (chars[i] == '\"') {
                        inQuotes = false;
                        splitIndices.add(new Integer(i + 1));
                    }
                }
            }
            splitIndices.add(new Integer(command.length()));
            Vector optionList = new Vector();
            for (int i = 0; i < splitIndices.size() - 1; i++) {
                String opt = command.substring(((Integer) splitIndices.get(i)).intValue(), ((Integer) splitIndices.get(i + 1)).intValue()).trim();
                if (opt.length() > 0) {
                    if (!opt.equals("\t") && !opt.equals("\r") && !opt.equals("\n")) {
                        optionList.add(opt);
                    }
                }
            }
            m_args = (String[]) optionList.toArray(new String[optionList.size()]);
            for (int i = 0; i < m_args.length; i++) {
                if (m_args[i].startsWith("-")) {
                    String opt = m_args[i].substring(1);
                    m_parameters.put(opt, opt);
                }
            }
        }

        protected void validateGrammar() {
            if (m_quiet && m_filterName != null) {
                String illegal = Res.formatKey("ILLEGAL_COMMAND_QUIET_FMT", new String[]{
                        m_command, m_filterName
                });
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_QUIET_FMT", illegal);
            }
            m_parameters.remove("x");
            m_parameters.remove("stop");
            if (m_parameters.size() == 0) {
                return;
            }
            String[] unsupported = (String[]) m_parameters.keySet().toArray(new String[0]);
            String message = "";
            for (int i = 0; i < unsupported.length; i++) {
                message += unsupported[i];
                if (i != unsupported.length - 1) {
                    message += ",";
                }
            }
            String illegal = Res.formatKey("ILLEGAL_COMMAND_UNSUPPORTED_PARAMETERS_FMT", new String[]{m_command, message});
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_UNSUPPORTED_PARAMETERS_FMT", illegal);
        }

        protected boolean isOn(String value) {
            String lowercase = value.toLowerCase(Locale.ENGLISH);
            return lowercase.equals("on") || lowercase.equals("true");
        }

        protected boolean foundPersonalOption(String value) {
            String lowercase = findPersonalOption(value).toLowerCase(Locale.ENGLISH);
            return lowercase.equals("on") || lowercase.equals("true") || lowercase.equals("1");
        }

        protected boolean found(String option) {
            boolean result = find(option) != -1;
            if (!result) {
                result = foundPersonalOption(option);
            }
            return result;
        }

        protected boolean found(String[] options) {
            return find(options) != -1;
        }

        protected int find(String option) {
            return find(new String[]{option});
        }

        protected String findPersonalOption(String option) {
            try {
                CylaVanClientOptions sto = CylaVanClientOptions.getDefault();
                String key = option;
                if (key.startsWith("/")
                        || key.startsWith("-")) {
                    key = key.substring(1);
                }
                String value = null;
                if (!Platform.isDotNET()) {
                    value = System.getenv(option);
                    if (value != null) {
                        return value;
                    }
                    value = System.getenv("/" + option);
                    if (value != null) {
                        return value;
                    }
                    value = System.getenv("-" + option);
                    if (value != null) {
                        return value;
                    }
                }
                value = System.getProperty(option);
                if (value != null) {
                    return value;
                }
                value = System.getProperty("/" + option);
                if (value != null) {
                    return value;
                }
                value = System.getProperty("-" + option);
                if (value != null) {
                    return value;
                }
                value = sto.getComponentOption(category, key, "");
                return value;
            } catch (IOException e) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, printStackTrace(e), e);
            }
        }

        protected int find(String[] options) {
            Vector optionsPlusAlts = new Vector();
            for (int i = 0; i < options.length; i++) {
                String option = options[i];
                optionsPlusAlts.add(option);
                if (option.startsWith("-")) {
                    // Also accept the "/" form of a "-" option
                    optionsPlusAlts.add("/" + option.substring(1));
                }
            }
            for (int i = 0; i < optionsPlusAlts.size(); i++) {
                int pos = findOption((String) optionsPlusAlts.get(i));
                if (pos != -1) {
                    return pos;
                }
            }
            return -1;
        }

        private int findOption(String option) {
            for (int i = 0; i < m_args.length; i++) {
                if (m_args[i].equals(option)) {
                    m_parameters.remove(option.substring(1));
                    if (i > m_farthestOption) {
                        m_farthestOption = i;
                    }
                    return i;
                }
            }
            return -1;
        }

        public static byte[] enc(String password) {
            byte[] plain = UTF8.StringToUtf8(password);
            if (plain.length > MAX_PASSWORD_LENGTH) {
                throw new IllegalArgumentException(Res.formatKey("ILLEGAL_PASSWORD_LENGTH_FMT", new Object[]{new Integer(plain.length)}));
            }

            byte[] block = new byte[BLOCK_SIZE];
            for (int i = 0; i < (BLOCK_SIZE / 16); i++) {
                // Fill the array with seeded random data
                byte[] seed = seed(System.currentTimeMillis() + "." + System.identityHashCode(new Object()));
                System.arraycopy(seed, 0, block, i * 16, 16);
            }

            // Ensure no zero bytes
            int nonZeroSeed = 1;
            for (int i = 0; i < block.length; i++) {
                if (block[i] == 0) {
                    block[i] = (byte) (nonZeroSeed++ & 0xFF);
                }
            }

            // Insert the password at a random location
            initializeRandom();
            int offset = (int) (r.nextDouble() * (block.length - plain.length - 2));
            block[offset] = 0;
            block[offset + 1] = (byte) (plain.length & 0xFF);
            System.arraycopy(plain, 0, block, offset + 2, plain.length);

            mangle(block, new Key(kd));

            return block;
        }

        public static String dec(byte[] block) {
            if (block == null || block.length != BLOCK_SIZE) {
                return null;
            }

            initializeRandom();
            mangle(block, new Key(kd));
            int offset = -1;
            int length = -1;
            for (int i = 0; i < block.length - 1; i++) {
                if (block[i] == 0) {
                    offset = i + 2;
                    length = block[i + 1] & 0xFF;
                    break;
                }
            }
            if (offset < 0) {
                return null;
            }

            if (length < 0 || length > MAX_PASSWORD_LENGTH) {
                return null;
            }

            if (offset + length > BLOCK_SIZE) {
                return null;
            }

            byte[] text = new byte[length];
            System.arraycopy(block, offset, text, 0, length);
            try {
                return UTF8.Utf8ToString(text);
            } catch (Throwable t) {
                return null;
            }
        }


        protected static String load(java.io.File f, boolean reGenerateableCredentials) throws IOException {
            if (f == null || !f.exists() || !f.isFile()) {
                return null;
            }

            InputStream is = null;
            try {
                is = new FileInputStream(f);
                int count = 0;
                if (reGenerateableCredentials) {
                    byte[] block = new byte[BLOCK_SIZE];
                    int b;
                    while ((b = is.read()) != -1) {
                        block[count++] = (byte) (b & 0xFF);
                        if (count == BLOCK_SIZE) {
                            break;
                        }
                    }
                    if (count != BLOCK_SIZE) {
                        return null;
                    }
                    return dec(block);
                } else {
                    StringBuffer sb = new StringBuffer("");
                    int b;
                    while ((b = is.read()) != -1) {
                        sb.append((char) b);
                    }
                    return sb.toString();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        protected static void save(String password, java.io.File f) throws IOException {
            byte[] block = enc(password);
            OutputStream os = null;
            try {
                os = new FileOutputStream(f);
                os.write(block);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }

        private static byte[] seed(String message) {
            byte[] bits = UTF8.StringToUtf8(message);
            MD5 md5 = new MD5();
            md5.computeBufferMD5(bits);
            return md5.getData();
        }

        private static final class Key {
            int[] state = new int[256];
            int x;
            int y;

            Key(byte[] data) {
                final int keyLen = data.length;

                // Impart "data" (keyLen bytes) to the key
                for (int i = 0; i < 256; i++) {
                    state[i] = i;
                }
                x = 0;
                y = 0;
                int index1 = 0;
                int index2 = 0;
                int i;
                for (i = 0; i < 256; i++) {
                    index2 = ((data[index1] & 0xFF) + state[i] + index2) % 256;
                    swap_byte(state, i, index2);
                    index1 = (index1 + 1) % keyLen;
                }
            }
        }

		private static void mangle(byte[] buf, Key key)
		{
			int i = 0, len = buf.length;
			int x, y, z;
			
			x = key.x;
			y = key.y;
			
			int[] state = key.state;
			for (i = 0; i < len; ++i)
			{
				x = (x + 1) % 256;
				y = (state[x] + y) % 256;
				swap_byte(state, x, y);
				z = (state[x] + state[y]) % 256;
				buf[i] ^= state[z];
			}
			
			key.x = x;
			key.y = y;
		}
		
		private static void swap_byte(int[] arr, int a, int b) 
		{
			int t = arr[a];
			arr[a] = arr[b];
			arr[b] = t;
		}
		
		protected java.lang.String[] split(java.lang.String data, java.lang.String delimiter)
		{
			Vector vector = new Vector();
			
			for (int index; data.length() > 0; data = data.substring(index + delimiter.length()))
			{
				index = data.indexOf(delimiter);
				
				if (index < 0)
				{
					vector.addElement(decode(data));
					break;
				}
				
				java.lang.String token = data.substring(0, index);
				if (token.length() > 0)
					vector.addElement(decode(token));
			}
			
			return (java.lang.String[])vector.toArray(new java.lang.String[vector.size()]);
		}
		
		protected java.lang.String join(java.lang.String[] strings, java.lang.String delimiter)
		{
			java.lang.String str = strings[0];
			
			for (int i = 1; i < strings.length; ++i)
			{
				str += delimiter;
				str += '"';
				str += strings[i];
				str += '"';
			}
			
			return str;
		}
		
		protected static View findView(java.lang.String name, View[] views)
		{
			for (int i = 0; i < views.length; ++i)
			{
				if (views[i].getName().equalsIgnoreCase(decode(name)))
					return views[i];
			}
			
			return null;
		}
		
		protected Folder findFolder(java.lang.String name, Folder[] folders)
		{
			name = decode(name);
			
			for (int i = 0; i < folders.length; ++i)
			{
				if (doesNameMatch(folders[i], name))
					return folders[i];
			}
			
			return null;
		}
		
		protected boolean doesNameMatch(Folder folder, java.lang.String name)
		{
			if (m_processor.m_caseSensitiveFolders)
				return name.equals(folder.getName());
			else
				return name.equalsIgnoreCase(folder.getName());
		}
			
		protected Vector getDescendantFolders(Vector vector, Folder folder)
		{
			vector.add(folder);
				
			Folder[] subFolders = folder.getSubFolders();
			for (int i = 0; i < subFolders.length; ++i)
				getDescendantFolders(vector, subFolders[i]);
				
			return vector;
		}
		
		protected void findAlternatePaths()
		{
			// Find the alternate folder path
			int fpIndex = find(new java.lang.String[]{"-fp"});
			if (fpIndex != -1)
			{
				// Set the folder path to the passed folder
				m_folderPath = decode(m_args[fpIndex+1]);

				// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
				// end of this option
				if (m_farthestOption == fpIndex)
					++m_farthestOption;
			}
			else
			{
				// Try to read the folder path from the personal options
				java.lang.String fp = findPersonalOption("fp");
				if (!fp.equals(""))
					m_folderPath = fp;
			}
			
			// Find the root folder path
			int rpIndex = find(new java.lang.String[]{"-rp"});
			if (rpIndex != -1)
			{
				// Set the root folder path to the passed folder
				m_rootFolderPath = decode(m_args[rpIndex+1]);

				// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
				// end of this option
				if (m_farthestOption == rpIndex)
					++m_farthestOption;
			}
			else
			{
				// Try to read the root folder path from the personal options
				java.lang.String rp = findPersonalOption("rp");
				if (!rp.equals(""))
					m_rootFolderPath = rp;
			}
			
			// Have all paths be fully qualified here
			m_rootFolderPath = makePathAbsolute(m_rootFolderPath);
			m_folderPath = makePathAbsolute(m_folderPath);
		}

		private java.lang.String makePathAbsolute(java.lang.String path)
		{
			if (path == null || path.length() == 0)
				return null;
			
			java.io.File sfile = new java.io.File(path);
			path = sfile.getAbsolutePath();
			
			return path;
		}
		
		protected void findProject() throws IOException
		{
			// Find the project
			java.lang.String projectSyntax = null;
			int pIndex = find(new java.lang.String[]{"-p"});
			if (pIndex == -1)
			{
				// See if it's in the personal options
				java.lang.String p = findPersonalOption("p");
				if (!p.equals(""))
					projectSyntax = p;
			}
			else
			{
				// If the pointer was pointing here, then schlep it one option further so it points to the end of this option
				if (m_farthestOption == pIndex)
					++m_farthestOption;

				// Project syntax is:
				//
				// [user[":"password]"@"]address":"port"/"projectName["/"viewName[":"viewName]*]["/"folderName]*
				//
				projectSyntax = decode(m_args[pIndex + 1]);
			}
		
			if (projectSyntax != null)
			{
				// Find the username and password
				java.lang.String[] authSyntax = split(projectSyntax, "@");
				if (authSyntax.length < 2)
				{
					if (pIndex != -1 && pIndex + 3 < m_args.length && m_args[pIndex + 2].equals("@"))
					{
						projectSyntax = projectSyntax + "@" + m_args[pIndex + 3];
						if (m_farthestOption == pIndex + 1)
							m_farthestOption += 2;
						authSyntax = split(projectSyntax, "@");
						if (authSyntax.length < 2)
							throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{m_command, authSyntax[0], Res.getString("ILLEGAL_COMMAND_CREDENTIALS_SPECIFIER")}));
					}
				}
				if (authSyntax.length == 2)
				{
					java.lang.String[] creds = split(authSyntax[0], ":");
					m_user = creds[0];
					
					// If there is no password, look for a password file and password encryption
					if (creds.length == 2)
					{
						m_password = creds[1];
					}
					else
					{
						int fileIndex = find(new java.lang.String[] {"-epwdfile", "-pwdfile"});
						if (fileIndex != -1)
						{
							java.lang.String fileName = m_args[fileIndex+1];

							java.io.File file = new java.io.File(decode(fileName));
							boolean encrypted = found("-epwdfile");
							m_password = load(file, encrypted);
							
							// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
							// end of this option
							if (m_farthestOption == fileIndex)
								m_farthestOption++;
						}
					}
				}
				
				// Find the server and host
				java.lang.String[] srvSyntax = split(authSyntax[authSyntax.length == 2 ? 1 : 0], "/");
				if (srvSyntax.length < 2)
					srvSyntax = split(authSyntax[authSyntax.length == 2 ? 1 : 0], "\\");
				if (srvSyntax.length < 2)
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{m_command, srvSyntax[0], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
				java.lang.String[] server = split(srvSyntax[0], ":");
				if (server.length < 2)
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{m_command, server[0], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
			
				// Set 'em
				m_address = server[0];
				m_port = Integer.parseInt(server[1]);
				m_projectName = srvSyntax[1];
				if (srvSyntax.length == 2)
					m_viewHierarchy = new java.lang.String[] {m_projectName};
				else
				{
					java.lang.String viewName = srvSyntax[2];
					if (viewName.indexOf(":") == -1)
						m_viewHierarchy = new java.lang.String[] {viewName};
					else
						m_viewHierarchy = split(viewName, ":");
				}
				if (srvSyntax.length > 3)
				{
					m_folderHierarchy = new java.lang.String[srvSyntax.length - 3];
					for (int i = 3; i < srvSyntax.length; ++i)
						m_folderHierarchy[i-3] = decode(srvSyntax[i]);
				}
			}
		}

		protected void findEncryption()
		{
			// Check for encryption options
			int encryptIndex = find(new java.lang.String[] {"encryption", "-encrypt"});
			if (encryptIndex != -1)
			{
				// They supplied a specific algorithm
				if (m_args[encryptIndex + 1].equals("="))
				{
					java.lang.String alg = m_args[encryptIndex + 2].toUpperCase();
					if (alg.equals("RC4"))
						m_encrypt = Server.EncryptionAlgorithm.RC4;
					else if (alg.equals("RC2_ECB"))
						m_encrypt = Server.EncryptionAlgorithm.RC2_ECB;
					else if (alg.equals("RC2_CBC"))
						m_encrypt = Server.EncryptionAlgorithm.RC2_CBC;
					else if (alg.equals("RC2_CFB"))
						m_encrypt = Server.EncryptionAlgorithm.RC2_CFB;
				}
				
				// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
				// end of this option
				if (m_farthestOption == encryptIndex)
					m_farthestOption += 2;
			}
			m_compression = this.found(new java.lang.String[] {"compression", "-cmp"});
		}
		
		protected boolean doConnect()
		{
			boolean started = false;
			java.lang.String connect;
			if (m_password != null)
				connect = "connect " + m_user + ":" + m_password + "@" + m_address + ":" + m_port;
			else if (m_user != null)
				connect = "connect " + m_user + "@" + m_address + ":" + m_port;
			else
				connect = "connect " + m_address + ":" + m_port;
			if (m_encrypt != Server.EncryptionAlgorithm.NULL)
				connect += " encryption = " + m_encrypt.getName().replace('-', '_');
			if (m_compression)
				connect += " compression";
			
			// Cache agent
			if (m_cacheAgentAddress != null)
			{
				connect += (" mpx=off cacheAgent@" + m_cacheAgentAddress + ":" + m_cacheAgentPort);
				connect += (" cacheAgentThreads=" + m_cacheAgentThreads);
			}
			else
			{
				connect += (" mpx=off cacheAgent=off");
			}
			
			new Connect(connect, m_processor, m_command).execute();
			started = true;
			
			// Configure project method
			try
			{
				if (m_projectName != null)
				{
					SetProject sp = new SetProject(connect, m_processor);
					sp.m_projectName = m_projectName;
					sp.m_viewHierarchy = m_viewHierarchy;
					sp.m_folderHierarchy = m_folderHierarchy;
					sp.executeNoParse();
				}
			}
			catch (RuntimeException ex)
			{
				new Disconnect("disconnect", m_processor).execute();
				started = false;
				throw ex;
			}
			
			return started;
		}
		
		protected void findLockType()
		{
			boolean lock = found("-l");
			boolean unlock = found("-u");
			boolean nonExclusiveLock = found("-nel");
			
			if ((lock && unlock) || (lock && nonExclusiveLock) || (unlock && nonExclusiveLock))
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
						Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{ m_command, "-u -l -nel", Res.getString("ILLEGAL_COMMAND_LOCKING_SPECIFIER") }));
			
			m_lockType = (lock ? ViewMember.LockType.EXCLUSIVE : (unlock ? ViewMember.LockType.UNLOCKED : (nonExclusiveLock ? ViewMember.LockType.NON_EXCLUSIVE : ViewMember.LockType.UNCHANGED)));
		}
		
		protected void findWorkingFileAccessibility()
		{
			boolean readOnly = this.found("-ro");
			boolean readWrite = this.found("-rw");
			
			if (readOnly && readWrite)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
						Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{ m_command, "-ro -rw", Res.getString("ILLEGAL_COMMAND_WORKING_FOLDER_SPECIFIER") }));
			
			m_markWorkingFilesReadOnly = readOnly;
		}
		
		protected void findFileStatus(Boolean forCheckin)
		{
			m_force = this.found("-o");
			m_interactive = this.found("-i") && forCheckin != null;
			
			if ( m_force && m_interactive )
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
						Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{ m_command, "-o -i", Res.getString("ILLEGAL_COMMAND_FORCE_SPECIFIER") }));
			
			java.lang.String filter = null;
			int filterIndex = find("-filter");
			if (filterIndex != -1)
			{
				// Step the farthest option pointer if necessary
				if (m_farthestOption == filterIndex)
					++m_farthestOption;

				// Yes, there is a filter
				filter = m_args[filterIndex+1];
			}
			else
			{
				// Find the filter in the personal options
				java.lang.String f = findPersonalOption("filter");
				if (!f.equals(""))
					filter = f;
			}
			
			if ( filter != null )
			{
				Vector vector = new Vector();

				if ( filter.indexOf('C') != -1 )
					vector.add(File.Status.CURRENT);
				if ( filter.indexOf('M') != -1 )
					vector.add(File.Status.MODIFIED);
				if ( filter.indexOf('I') != -1 )
					vector.add(File.Status.MISSING);
				if ( filter.indexOf('N') != -1 )
					vector.add(File.Status.NEW);

				if ( m_force )
				{
					if ( filter.indexOf('G') != -1 )
						vector.add(File.Status.MERGE);
					if ( filter.indexOf('O') != -1 )
						vector.add(File.Status.OUT_OF_DATE);
					if ( filter.indexOf('U') != -1 )
						vector.add(File.Status.UNKNOWN);
				}

				m_fileStatus = (File.Status[]) vector.toArray(new File.Status[vector.size()]);
			}
			else if ( forCheckin != null )
			{
				int searchStart = find("-f");
				if (searchStart != -1)
				{
					if ((forCheckin.booleanValue() == true) && m_args[searchStart + 1].equals("NCI"))
						m_fileStatus = new File.Status[] { File.Status.MODIFIED };
					if ((forCheckin.booleanValue() == false) && m_args[searchStart + 1].equals("NCO"))
						m_fileStatus =  new File.Status[] { File.Status.MISSING, File.Status.OUT_OF_DATE };

					// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
					// end of this option
					if (m_farthestOption == searchStart)
						++m_farthestOption;
				}
				else
				{
					// Try to read the status from the personal options
					java.lang.String s = findPersonalOption("f");
					if (!s.equals(""))
					{
						if ((forCheckin.booleanValue() == true) && s.equals("NCI"))
							m_fileStatus = new File.Status[] { File.Status.MODIFIED };
						if ((forCheckin.booleanValue() == false) && s.equals("NCO"))
							m_fileStatus =  new File.Status[] { File.Status.MISSING, File.Status.OUT_OF_DATE };
					}
				}
			}
		}
		
		
		protected Label findLabel(java.lang.String labelName)
		{
			if (labelName != null)
			{
				// Get the view's labels
				Label[] labels = m_processor.m_view.getActiveLabels();
				for (int i = 0; i < labels.length; ++i)
				{
					if (labels[i].getName().equals(labelName))
						return labels[i];
				}
				
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_LABEL_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_LABEL_NOT_FOUND_FMT", new java.lang.Object[]{m_command, labelName}));
			}
			
			return null;
		}
		
		protected PromotionState findPromotionState(java.lang.String promotionStateName)
		{
			if (promotionStateName != null)
			{
				// Get the view's promotion states
				PromotionState[] pStates = m_processor.m_view.getPromotionModel().getPromotionStates();
				for (int i = 0; i < pStates.length; ++i)
				{
					if (pStates[i].getName().equals(promotionStateName))
						return pStates[i];
				}
				
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROMOTION_STATE_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROMOTION_STATE_NOT_FOUND_FMT", new java.lang.Object[]{m_command, promotionStateName}));
			}
			
			return null;
		}
		
		protected void findFilePatterns()
		{
			if (m_farthestOption != -1)
			{
				m_patterns = new java.lang.String[m_args.length - (m_farthestOption + 1)];
				for (int i = m_farthestOption+1, j = 0; i < m_args.length; ++i, ++j)
					m_patterns[j] = decode(m_args[i]);
			}
			
			// Add a wildcard if they didn't supply any patterns
			if (m_patterns.length == 0)
				m_patterns = new java.lang.String[] { "*" };
		}
	
		protected void findProcessItem()
		{
			// Find what type of item they want to associate
			int itemIndex = find(new java.lang.String[]{"-cr", "-req", "-task"});
			if (itemIndex != -1)
			{
				// Find the item type
				java.lang.String itemType = m_args[itemIndex];
				if (itemType.indexOf("cr") != -1)
				{
					m_processItemTypeName = "ChangeRequest";
					m_numberPropertyName = "ChangeNumber";
				}
				else if (itemType.indexOf("req") != -1)
				{
					m_processItemTypeName = "Requirement";
					m_numberPropertyName = "RequirementNumber";
				}
				else if (itemType.indexOf("task") != -1)
				{
					m_processItemTypeName = "Task";
					m_numberPropertyName = "StTaskNumber";
				}
			
				// Item path
				m_processItemPath = m_args[itemIndex + 1];

				// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
				// end of this option
				if (m_farthestOption == itemIndex)
					++m_farthestOption;
			}
			else
			{
				java.lang.String p = findPersonalOption("cr");
				if (!p.equals(""))
				{
					m_processItemTypeName = "ChangeRequest";
					m_numberPropertyName = "ChangeNumber";
					m_processItemPath = p;
				}
				else
				{
					p = findPersonalOption("req");
					if (!p.equals(""))
					{
						m_processItemTypeName = "Requirement";
						m_numberPropertyName = "RequirementNumber";
						m_processItemPath = p;
					}
					else
					{
						p = findPersonalOption("task");
						if (!p.equals(""))
						{
							m_processItemTypeName = "Task";
							m_numberPropertyName = "StTaskNumber";
							m_processItemPath = p;
						}
					}
				}
			}
		}
	
		protected void findRevisionComment()
		{
			// Find the comment for the check-in
			int commentIndex = find(new java.lang.String[] {"-d", "-r"});
			if (commentIndex != -1)
			{
				m_revisionComment = decode(m_args[commentIndex + 1]);
			
				// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
				// end of this option
				if (m_farthestOption == commentIndex)
					++m_farthestOption;
			}
			else
			{
				// Look to see if they have a comment file
				commentIndex = find("-rf");
				if (commentIndex != -1)
				{
					try
					{
						m_revisionComment = getRevisionCommentFromFile(m_args[commentIndex + 1]);
						
						// If the farthest option pointer was pointing here, then schlep it one option further so that it points to the
						// end of this option
						if (m_farthestOption == commentIndex)
							++m_farthestOption;
					}
					catch (IOException e)
					{
						throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
								Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{ m_command, CommandProcessor.printStackTrace(e), Res.getString("ILLEGAL_COMMAND_REVISION_COMMENT_SPECIFIER") }), e);
					}
				}
				else
				{
					// Look in the personal options for the revision comment
					java.lang.String d = findPersonalOption("d");
					if (!d.equals(""))
						m_revisionComment = d;
					else
					{
						d = findPersonalOption("r");
						if (!d.equals(""))
							m_revisionComment = d;
						else
						{
							d = findPersonalOption("rf");
							if (!d.equals(""))
							{
								try
								{
									m_revisionComment = getRevisionCommentFromFile(d);
								}
								catch (IOException e)
								{
									throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
											Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new java.lang.Object[]{ m_command, CommandProcessor.printStackTrace(e), Res.getString("ILLEGAL_COMMAND_REVISION_COMMENT_SPECIFIER") }), e);
								}
							}
						}
					}
				}
			}
		}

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
                                m_command, m_args[index + 1], Res.getString("ILLEGAL_COMMAND_KEY_VALUE_PAIR_SPECIFIER")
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
                for (int i = 1; i < work.size(); i++) {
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
                    } else {
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT",
                            Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", new Object[] {
                                    m_command
                                }));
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
                return view.findFolder(m_processor.m_folder.getVMID());
            }

            // Both are resolved here even though a date, when given, overrides them.
            Label label = findLabel(m_configLabelName);
            PromotionState ps = findPromotionState(m_configPromotionStateName);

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
                    sb.append("0x" + Integer.toHexString(bytes[j] & 0xFF));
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
                    m_fileName = decode(val);
                }
            }
        }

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
        fileStream = new FileOutputStream(m_fileName, false /* don't append*/);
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
      if (value == null)
        return "";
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
           set.put(findFolder(i + 1), Variant.toBoolean(i + 4 < m_args.length && m_args[i + 4].equals("recurse")));   
         }
      }
      
      //only one Folder name in the "where" clause, no 'or' is used ==> "folder" "=" Folder_Name ( "recurse" )?
      if (start < m_args.length && set.size() == 0 && m_args[start].equals("folder"))
      set.put(findFolder(start), Variant.toBoolean(start + 3 < m_args.length && m_args[start + 3].equals("recurse")));
      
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
        // "output a , b into f", output=0 and into=4 give findCommaSeparatedPropertyNames(1, 3).
        if (m_filterName == null)
          if (!m_allProperties)
            m_propertyNames = findCommaSeparatedPropertyNames(output+1, into-1);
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
        // A key matches by plain name, by full folder hierarchy, or as "." for the folder whose
        // path is the working directory. Every match is added, so a shared name can select several
        // folders.
        if (f.getName().equals(key) || f.getFolderHierarchy().equals(key) || ((key.equals(".")) && (f.getPath().equals(userDir))))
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
      FolderListManager folderListManager = new FolderListManager(view);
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
           folderListManager.includeFolders(currentFolder, -1);
           }
           else
           {
           folderListManager.includeFolder(currentFolder);
           }
          }  
      }
      else
      {
          folderListManager.includeFolders(view.findFolder(m_processor.m_folder.getID()), -1);
      }
      
      ViewMemberListManager mlMgr = null;
      // Only Item types are restricted to the selected folders. Other view member types are listed
      // from the whole view, so folder clauses have no effect for them.
      if (type instanceof Item.Type)
        mlMgr = new ViewMemberListManager((Item.Type)type, folderListManager);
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
    protected String[] findCommaSeparatedPropertyNames(int start, int end)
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
    }

  private static final class StorePassword extends Command {
    private String m_password;
    private String m_passwordFilePath;

    private StorePassword(final String command,
                          final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("store-password");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      // The command needs at least three tokens. Anything shorter, or not starting with
      // "store-password", fails with the missing-parameters message.
      if (m_args[0].equals("store-password") && m_args.length >= 3) {
        int i = find("-password");
        // Check for interactive mode. By default we are interactive unless
        // we find the password specifier and a password
        if (i != -1) {
          m_password = decode(m_args[i + 1]);
        }

        // Any of the three spellings names the target file. The file path is required even when
        // the password is given inline.
        int k = find(new String[]{"passwordFromFile", "-pwdfile", "-epwdfile"});
        if (k != -1) {
          m_passwordFilePath = decode(m_args[k + 1]);
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}));
        }

        validateGrammar();
      } else {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      // Parsing runs again on every execute, so fields set by an earlier parse can be overwritten.
      parse();

      // If there is a listener and no password was specified, ask the listener for the
      // password.
      // throw an error if we are in interactive mode and there is no listener
      if (m_password == null) {
        // Without an inline password, only a listener can supply one. Without a listener, the
        // command fails.
        if (m_processor.m_listener != null) {
          final CommandProcessorPasswordEvent passwordEvent =
              new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrPwdE(m_processor);
          m_processor.m_listener.notifyPassword(passwordEvent);
          m_password = passwordEvent.getPassword();
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}));
        }
      }

      // Save the password
      try {
        save(m_password, new java.io.File(m_passwordFilePath));
      } catch (Throwable e) {
        // Every failure while saving becomes a command exception whose message carries the stack
        // trace text.
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}), e);
      }

      // This command does not return results.
      return new String[0][0];
    }
  }

  private static final class Disconnect extends Command {
    private Disconnect(final String command,
                       final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("disconnect");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      if (!m_args[0].equals("disconnect")) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      parse();

      // The folder, view and server fields are always left null, even if closing or disconnecting
      // throws. Failures are ignored so the reset still completes. The view is closed before the
      // server disconnects.
      m_processor.m_folder = null;

      try {
        if (m_processor.m_view != null) {
          m_processor.m_view.close();
        }
      } catch (Throwable ignore) {
      }
      m_processor.m_view = null;

      try {
        if (m_processor.m_server != null) {
          m_processor.m_server.disconnect();
        }
      } catch (Throwable ignore) {
      }
      m_processor.m_server = null;

      // This command does not return results.
      return new String[0][0];
    }
  }

  private static final class AddFolders extends Command {
    private String m_folderName;
    private Folder.ExcludeFlags m_excludeFlags = Folder.ExcludeFlags.NONE;
    private String m_excludeList;

    private AddFolders(final String command,
                       final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("add-folder");
    }

    protected boolean canReturnResults() {
      // Results are returned unless "-q" is present.
      return !found("-q");
    }

    protected void parse() {
      split(m_command);

      try {
        m_quiet = found("-q");

        m_recurseFolders = found("-is");

        m_folderName = findKVPs("-name");

        if (m_folderName == null) {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, "-name", Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
        }

        // This changes a processor-wide flag, so it also affects the commands that run after this
        // one.
        m_processor.m_caseSensitiveFolders = found(new String[]{"caseSensitiveFolders", "-csf"});

        // Specifiers other than "local" or "inherit" leave the flags at NONE.
        String excludeSpecifier = findKVPs("-ex");
        if ("local".equals(excludeSpecifier)) {
          m_excludeFlags = Folder.ExcludeFlags.LOCAL;
        } else if ("inherit".equals(excludeSpecifier)) {
          m_excludeFlags = Folder.ExcludeFlags.INHERIT;
        }

        // "-exlist" wins over "exfile". A file is read only when no inline list is given.
        String excludeList = findKVPs("-exlist");
        if (excludeList == null) {
          String tempPath = findKVPs("exfile");
          if (tempPath != null) {
            excludeList = getExcludeList(tempPath);
          }
        }
        // "none" discards any list. A kept list is applied only when the flags are LOCAL.
        if (!"none".equals(excludeSpecifier)) {
          m_excludeList = excludeList;
        }

        findProject();
        findEncryption();
        findOutputFilePath();
        findRevisionComment();
        findAlternatePaths();
        findPropertyFilter();

        validateGrammar();
      }
      catch (Throwable e) {
        // SDK exceptions pass through unchanged. Everything else is wrapped with its stack trace.
        if (e instanceof SDKRuntimeException) {
          throw (SDKRuntimeException)e;
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), e);
        }
      }
    }

    protected String[][] execute() {
      parse();

      boolean disconnectAfter = false;

      // With no open view, "-p" lets this command connect itself. That connection is then closed
      // in the finally block.
      if (m_processor.m_server == null || m_processor.m_view == null) {
        if (found("-p")) {
          disconnectAfter = doConnect();
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{m_command}));
        }
      }

      if (m_filterName != null) {
        if (m_processor.m_server.getTypes().FOLDER.getFilter(m_filterName) == null) {
          if (disconnectAfter) {
            new Disconnect("disconnect", m_processor).execute();
          }
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{m_command, m_filterName}));
        }
      }

      final ViewMemberCollection fef = new ViewMemberCollection();
      String[][] results = new String[0][0];

      try {
        // Save the current alternate paths before overriding them. If both overrides are given,
        // the root override wins and the folder override is ignored.
        final String rootFolderPath = m_processor.m_view.getRootFolder().getAlternatePathFragment();
        final String folderPath = m_processor.m_folder.getAlternatePathFragment();

        if (m_rootFolderPath != null) {
          m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        } else if (m_folderPath != null) {
          m_processor.m_folder.setAlternatePathFragment(m_folderPath);
        }
        // keep the original paths so they can be restored afterwards
        m_rootFolderPath = rootFolderPath;
        m_folderPath = folderPath;

        // -1 loads the whole subtree when "-is" is given. Otherwise depth 0 is used.
        m_processor.m_folder = m_processor.m_folder.getFolderTree(Filter.Context.BOTH, m_recurseFolders ? -1 : 0);

        Folder[] kids = m_processor.m_folder.getSubFolders();
        boolean added = false;
        // The loop does not stop at the first match. If several subfolders share the name, the
        // last one becomes the only child.
        for (int i = 0; i < kids.length; ++i) {
          if (kids[i].getName().equals(m_folderName)) {
            m_processor.m_folder.setChildren(new Folder[]{kids[i]});
            added = true;
          }
        }
        // Parse guarantees a name, so a new folder is created under the current folder whenever no
        // existing subfolder matches.
        if (m_folderName != null && !added) {
          Folder newFolder = new Folder(m_processor.m_folder);
          newFolder.setName(m_folderName);
          newFolder.setDefaultPathFragment(m_folderName);
          newFolder.setDescription(m_revisionComment);
          fef.add(newFolder, false);
        } else {
          // When the named folder already exists, only descendants still marked new are checked
          // in.
          Vector v = new Vector();
          v = getDescendantFolders(v, m_processor.m_folder);

          for (int i = 0; i < v.size(); i++) {
            Folder f = (Folder)v.get(i);
            if (f.isNew()) {
              fef.add(f, false);
            }
          }
        }
        // The checkin manager is created and committed only when there is at least one folder to
        // check in.
        if (fef.size() != 0) {
          final CheckinOptions options = new CheckinOptions(m_processor.m_view);
          if (m_revisionComment != null) {
            options.setCheckinReason(m_revisionComment);
          }
          final CheckinManager checkinManager = m_processor.m_view.createCheckinManager(options);
          for (int i = 0; i < fef.size(); i++) {
            Folder f = (Folder)fef.get(i);
            if (m_revisionComment != null) {
              f.setDescription(m_revisionComment);
            }
            f.setExcludeFlags(m_excludeFlags);
            if (m_excludeFlags.equals(Folder.ExcludeFlags.LOCAL)) {
              f.setExcludeList(m_excludeList);
            }
            checkinManager.checkin(f, -2);
          }
          checkinManager.commit();
        }
        results = getResults(fef, m_processor.m_server.getTypes().FOLDER);
      }
      catch (Throwable e) {
        // Roll back any open server transaction before rethrowing, so a partial checkin is not
        // left pending.
        if (m_processor.m_server.isInTransaction()) {
          m_processor.m_server.rollbackTransaction();
        }
        if (e instanceof SDKRuntimeException) {
          throw (SDKRuntimeException)e;
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), e);
        }
      }
      finally {
        // This runs on success and on failure. The restore happens before the disconnect, while
        // the view is still open.
        m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        m_processor.m_folder.setAlternatePathFragment(m_folderPath);
        if (disconnectAfter) {
          new Disconnect("disconnect", m_processor).execute();
        }
      }

      return results;
    }

    private String getExcludeList(String excludeListFilePath) throws IOException {
      java.io.File file = new java.io.File(excludeListFilePath);
      // The buffer is presized from the file length. Lines are joined with no separator, so "a"
      // and "b" on two lines become "ab".
      StringBuffer buf = new StringBuffer((int)file.length());
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(excludeListFilePath));

        String line = reader.readLine();
        while (line != null) {
          buf.append(line);
          line = reader.readLine();
        }
        return buf.toString();
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }
  }

  /**
   * Collects per-file checkout timing, byte counts and the source (cache agent or server), keyed
   * by item ID.
   */
  private static final class CheckoutListenerImpl implements CheckoutListener {
    private class Stats {
      String workingFilePath;
      long threadid;
      String cacheAgent;
      String server;
      long startTime = new Date().getTime();
      long endTime = startTime;
      long bytes;

      private Stats(CheckoutEvent event) {
        // A file outside the label has no working file to fetch to: its revision names the path.
        this.workingFilePath = event.getCurrentWorkingFile() != null ? event.getCurrentWorkingFile().getAbsolutePath() : revision(event).getFullName();
        // Both sources start empty. They are filled in only when a successful progress event
        // arrives.
        server = cacheAgent = "";
      }
    }

    private Hashtable m_files = new Hashtable();
    private Hashtable m_status = new Hashtable();
    int totalCA;
    int totalServer;
    long startTime;
    long endTime;

    CheckoutListenerImpl() {
    }

    /** The revision checked out, or the original one where there is none (a file outside the label). */
    private static File revision(CheckoutEvent event) {
      return event.getCheckoutRevision() != null ? event.getCheckoutRevision() : event.getOriginalRevision();
    }

    public void startFile(CheckoutEvent event) {
      String status;
      try {
        // A current revision is recorded as an empty status. Any other status is recorded by its
        // name.
        status = (File.Status.CURRENT.equals(revision(event).getStatus())) ?
                 "" :  revision(event).getStatus().getName();
      }
      catch (IOException ex) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, printStackTrace(ex));
      }
      m_status.put(new Integer(revision(event).getItemID()), status);
    }

    public void notifyProgress(CheckoutEvent event) {
      // The first progress event starts the overall clock. Each later event moves the end time
      // forward.
      if (startTime == 0) {
        endTime = startTime = new Date().getTime();
      }
      endTime = new Date().getTime();
      final Integer id = new Integer(revision(event).getItemID());
      // The first event for an item only creates its stats. Bytes, end time and totals are updated
      // only on later successful events.
      if (!m_files.containsKey(id)) {
        m_files.put(id, new Stats(event));
      } else {
        if (event.isSuccessful()) {
          final Stats stats = (Stats)m_files.get(new Integer(event.getCheckoutRevision().getItemID()));
          stats.bytes = event.getCurrentBytesSoFar();
          stats.endTime = new Date().getTime();
          // Exactly one of cacheAgent and server is set to YES, depending on which thread
          // delivered the file.
          stats.cacheAgent = event.isMPXCacheAgentThread() ? Res.getString("YES") : "";
          stats.server = !event.isMPXCacheAgentThread() ? Res.getString("YES") : "";
          stats.threadid = event.getCheckoutThreadIndex();

          if (event.isMPXCacheAgentThread()) {
            ++totalCA;
          } else {
            ++totalServer;
          }
        }
      }
    }
  }

    // The "co" command: checks out files, optionally filtered by exclude patterns.
    private static final class Checkout extends Command {
        private Checkout(String name, CommandProcessor processor) {
            super(name, processor);
            // Defaults used when -useCA gives no port and -cacheAgentThreads is absent.
            m_cacheAgentPort = 5201;
            m_cacheAgentThreads = 1;
            m_excludePatterns = new Vector();
        }

        protected boolean canParse() {
            return m_command.startsWith("co");
        }

        protected boolean canReturnResults() {
            // -q suppresses returned results.
            return !found("-q");
        }

        protected void parse() {
            split(m_command);
            try {
                m_createWorkingFolders = found("-cwf");
                // -fs turns status updating off, so the default is on.
                m_updateStatus = !found("-fs");
                m_timeStampNow = found("-ts");
                m_breakLocks = found("-break");
                m_recurseFolders = found("-is");
                m_forceRelativePaths = found("-frp");
                // This setting is stored on the processor, so it also affects later commands.
                m_processor.m_caseSensitiveFolders = found(
                        new String[]{"caseSensitiveFolders", "-csf"});

                // Configuration label, promotion state and date
                m_configLabelName = findKVPs("-cfgl");
                m_configPromotionStateName = findKVPs("-cfgp");
                m_cfgDate = findDateTime(findKVPs("-cfgd"),
                        findKVPs("-pattern"));

                String eol = findKVPs("-eol");

                // An absent or unrecognised -eol value keeps the default PLATFORM. "off" sets
                // null, which disables any EOL conversion setting.
                if ("cr".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_CR;
                } else if ("lf".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_LF;
                } else if ("crlf".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_CRLF;
                } else if ("off".equals(eol)) {
                    m_eol = null;
                }

                // Version label, date, promotion state and number
                m_versionLabelName = findKVPs("-vl");
                m_versionDate = findDateTime(findKVPs("-vd"),
                        findKVPs("-pattern"));
                m_versionPromotionStateName = findKVPs("-vp");
                String vn = findKVPs("-vn");
                if (vn != null) {
                    m_versionNumber = Integer.parseInt(vn);
                }

                m_codePage = findKVPs("-cp");

                m_quiet = found("-q");

                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(Boolean.FALSE);
                findLockType();
                findWorkingFileAccessibility();
                findPropertyFilter();

                // Verbose mode reports per-file transfer statistics
                m_verbose = found("-vb");

                // The value is "host" or "host:port", and the port defaults to 5201 from the
                // constructor. With "autolocate" the address stays unset. For example,
                // "cahost:6000" gives address "cahost" and port 6000.
                int index = find(new String[]{"-useCA", "-useMPXCacheAgent"});
                if (index != -1) {
                    if (!m_args[index + 1].equalsIgnoreCase("autolocate")) {
                        String[] s = split(m_args[index + 1], ":");
                        m_cacheAgentAddress = s[0];
                        if (s.length > 1) {
                            m_cacheAgentPort = Integer.parseInt(s[1]);
                        }
                    }
                    // The option's value must not be read as a file pattern. m_farthestOption is
                    // advanced only when it currently sits on this option.
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                }

                index = find("-cacheAgentThreads");
                if (index != -1) {
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                    m_cacheAgentThreads = Integer.parseInt(m_args[index + 1]);
                    // Values below 1 are raised to 1, so the checkout manager always gets at least
                    // one thread.
                    if (m_cacheAgentThreads < 1) {
                        m_cacheAgentThreads = 1;
                    }
                }

                index = find("-exclude");
                if (index != -1) {
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                    // "-exclude @ name" reads patterns from the file given two slots after the
                    // option. Any other value is taken as a single pattern.
                    if (m_args[index + 1].equals("@")) {
                        if (m_farthestOption == index + 1) {
                            m_farthestOption++;
                        }
                        m_excludePatternFileName = m_args[index + 2];
                        loadPatternFile();
                    } else {
                        m_excludePatterns.add(m_args[index + 1]);
                    }
                }

                findFilePatterns();
                validateGrammar();

                // Quiet and verbose output conflict. This is checked only after the grammar has
                // been validated.
                if (m_quiet && m_verbose) {
                    final String s = Res.formatKey(
                            "ILLEGAL_COMMAND_QUIET_FMT", new String[]{
                                    m_command, m_filterName});
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_QUIET_FMT", s);
                }
            } catch (Throwable t) {
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_SYNTAX_FMT",
                            Res.formatKey(
                                    "ILLEGAL_COMMAND_SYNTAX_FMT",
                                    new Object[]{m_command,
                                    CommandProcessor.printStackTrace(t),
                                    Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}),
                            t); //$NON-NLS-1$
                }
            }
        }

        protected String[][] execute() {
            // Every execute re-parses the current command, so the fields always reflect it.
            this.parse();
            boolean disconnect = false;
            String[][] ret = null;
            // If no target repository and view is specified, connect using
            // the command processor input parms before proceeding.
            if (m_processor.m_server == null || m_processor.m_view == null) {
                if (this.found("-p")) {
                    disconnect = doConnect();
                } else {
                    throw new ProtocolException.CommandExceptionEx()
                            .nwSDKRE(
                                    "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                    Res.formatKey(
                                            "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                            new Object[]{m_command}));
                }
            }
            final ViewMemberCollection allfiles = new ViewMemberCollection();

            try {
                // Error if wants property filter that isn't defined
                if (m_filterName != null
                        && m_processor.m_server.getTypes().FILE
                                .getFilter(m_filterName) == null) {
                    final String s = Res.formatKey(
                            "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                            new Object[]{m_command, m_filterName});
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", s);
                }

                // Find the rolled back configuration
                Folder rolledBackConfigFolder = this.findRolledBackConfiguration();
                View rollview = rolledBackConfigFolder.getView();
                Label label = findLabel(m_versionLabelName);
                PromotionState promoState = findPromotionState(m_versionPromotionStateName);

                Vector subset = matchingSubset(rollview, rolledBackConfigFolder);

                // The folder cache is populated before working folders are created from it.
                if (m_createWorkingFolders) {
                    m_processor.m_view.getViewMembers((Folder.Type) (m_processor.m_folder.getType())).getCache()
                            .populate();
                    createWorkingFolder(m_processor.m_folder);
                }

                // Exclusion keeps a file only if neither its parent folder nor its name matches a
                // pattern.
                if (m_excludePatterns.size() > 0) {

                    File[] files = (File[]) subset.toArray(new File[subset
                            .size()]);
                    subset = new Vector();

                    for (int j = 0; j < files.length; j++) {
                        if (this.folderExcluded(files[j].getParentFolder()) == false
                                && this.fileNameExcluded(files[j].getName()) == false) {
                            subset.add(files[j]);
                        }
                    }
                }

                File[] files = (File[]) subset
                        .toArray(new File[subset.size()]);
                subset = new Vector();

                // Only files with a non-negative ID are checked out.
                for (int j = 0; j < files.length; j++) {
                    if (files[j].getID() >= 0)
                        subset.add(files[j]);
                }

                // Build the checkout options
                CheckoutOptions options = new CheckoutOptions(rollview);
                options.setForceCheckout(m_force);
                options.setEOLFormat(m_eol);
                options.setUpdateStatus(m_updateStatus);
                options.setTimeStampNow(m_timeStampNow);
                options.setMarkUnlockedFilesReadOnly(m_markWorkingFilesReadOnly);
                options.setLockType(m_lockType);
                options.setBreakLock(m_breakLocks);
                if (m_codePage != null) {
                    options.setFileEncoding(Encoding.forName(m_codePage));
                }

                // A date takes precedence over a label, a view version
                // and a promotion state, in that order.
                if (m_versionDate != null) {
                    options.setCheckoutByDate(m_versionDate);
                } else if (label != null) {
                    options.setCheckoutByLabel(label);
                } else if (m_versionNumber != -1) {
                    options.setCheckoutByViewVersion(m_versionNumber);
                } else if (promoState != null) {
                    options.setCheckoutByPromotionState(promoState);
                }

                allfiles.addAll(subset, false);

                // The listener is asked only about files whose status is UNKNOWN, MERGE or
                // MODIFIED. Cancelling ends the command with an empty result.
                if (m_interactive && m_processor.m_listener != null) {
                    for (int i = 0; i < subset.size(); ++i) {
                        File f = (File) subset.get(i);
                        File.Status status = f.getSmartStatus();
                        if (status.equals(File.Status.UNKNOWN)
                                || status.equals(File.Status.MERGE)
                                || status.equals(File.Status.MODIFIED)) {
                            CommandProcessorStatusEvent e = new NetMonitor.CommandProcessorPasswordEventEx()
                                    .nwCmmndPrccsrStsE(m_processor, new java.io.File(f
                                            .getFullName()), status);
                            m_processor.m_listener.notifyStatus(e);
                            if (e.isCanceled()) {
                                if (disconnect) {
                                    new Disconnect("disconnect", //$NON-NLS-1$
                                            m_processor).execute();
                                }
                                return new String[0][0];
                            } else if (e.isSkipped()) {
                                // A skipped file is removed from the checkout set, but iteration
                                // continues over subset.
                                allfiles.remove(f);
                            } else if (e.isForced()) {
                                // Force applies to the whole checkout, not only this file.
                                options.setForceCheckout(true);
                            }
                        }
                    }
                }

                CheckoutManager cman = rollview
                        .createCheckoutManager(options);
                cman.m_threads = m_cacheAgentThreads;

                try {
                    if (m_forceRelativePaths == true) {
                        setRelativePaths(rollview.getRootFolder());
                    }

                    cman
                            .checkout((File[]) allfiles.toArray(new File[allfiles.size()]));

                    // The listener is attached before commit so that the per-file transfer
                    // statistics from commit are recorded for verbose results.
                    m_listener = new CheckoutListenerImpl();
                    cman.addCheckoutListener(m_listener);
                    cman.commit();
                    cman.removeCheckoutListener(m_listener);

                } finally {

                    // Restore the alternate paths
                    rollview.getRootFolder().setAlternatePathFragment(
                            m_rootFolderPath);

                    rolledBackConfigFolder.setAlternatePathFragment(m_folderPath);

                    if (m_verbose == true) {
                        ret = getResults(allfiles, m_listener);
                    } else {
                        ret = getResults(allfiles, m_processor.m_server.getTypes().FILE);
                    }

                    // Close the rolled back view if it is not the tip
                    if (m_processor.m_view.getConfiguration().isTip()
                            && !rollview.getConfiguration().isTip()) {
                        rollview.close();
                    }
                }
            } catch (Throwable t) {
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx()
                            .nwSDKRE(
                                    "INVALID_COMMAND_STATE_FMT",
                                    Res.formatKey(
                                            "INVALID_COMMAND_STATE_FMT",
                                            new Object[]{m_command,
                                            CommandProcessor.printStackTrace(t),
                                            Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}),
                            t); //$NON-NLS-1$
                }
            } finally {
                if (disconnect) {
                    new Disconnect("disconnect", m_processor).execute(); //$NON-NLS-1$
                }
            }
            return ret;
        }

        // Gives every sub folder an alternate path built from its parent's path and its own name
        private void setRelativePaths(Folder folder) {

            Folder[] items = folder.getSubFolders();
            for (int i = 0; i < items.length; i++) {
                Folder subFolder = items[i];
                subFolder.setAlternatePathFragment(new StringBuffer().append(folder.getPath())
                        .append(Platform.getFilePathDelimiter()).append(subFolder.getName()).toString());
                setRelativePaths(subFolder);
            }
        }

        private String[][] getResults(ViewMemberCollection _files,
                CheckoutListenerImpl listener) {
            final int HEADER_ROW = 0;
            // An empty file set yields an empty table with no header or summary.
            if (_files.size() == 0) {
                return new String[0][0];
            }

            // The hashtable removes duplicate members and drops negative IDs before rows are
            // counted.
            Hashtable hash = new Hashtable();
            ViewMember[] files = (ViewMember[]) _files
                    .toArray(new ViewMember[0]);
            for (int i = 0; i < files.length; i++) {
                if (files[i].getID() >= 0) {
                    hash.put(files[i], files[i]);
                }
            }

            ViewMember[] devfiles = (ViewMember[]) hash.keySet().toArray(
                    new ViewMember[0]);
            // Row 0 is the header and the last row is the summary, so 3 files give 5 rows of 7
            // columns. A file without statistics leaves its row null.
            String[][] ret = new String[devfiles.length + 2][7];
            ret[0][0] = Res.getString("STCMD_VB_FILE_NAME");
            ret[0][1] = Res.getString("STCMD_VB_USES_CACHE_AGENT");
            ret[0][2] = Res.getString("STCMD_VB_USES_SERVER");
            ret[0][3] = Res.getString("STCMD_VB_BYTES");
            ret[0][4] = Res.getString("STCMD_VB_TIME");
            ret[0][5] = Res.getString("STCMD_VB_THREAD");
            ret[0][6] = Res.getString("STCMD_VB_FILE_STATUS");
            long totalBytes = 0;
            for (int i = 0; i < devfiles.length; i++) {
                ViewMember file = devfiles[i];
                Integer id = new Integer(file.getID());
                CheckoutListenerImpl.Stats stats = (CheckoutListenerImpl.Stats) listener.m_files
                        .get(id);

                if (stats != null) {
                    ret[i + 1][HEADER_ROW] = stats.workingFilePath;
                    ret[i + 1][1] = stats.cacheAgent;
                    ret[i + 1][2] = stats.server;
                    totalBytes += stats.bytes;
                    ret[i + 1][3] = new Long(stats.bytes).toString();
                    ret[i + 1][4] = new Long(stats.endTime - stats.startTime)
                            .toString();
                    ret[i + 1][5] = new Long(stats.threadid).toString();
                    ret[i + 1][6] = (String) listener.m_status.get(id);
                }
            }

            int i = ret.length - 1;
            ret[i][HEADER_ROW] = Res.getString("STCMD_VB_CHECKOUT_SUMMARY");
            ret[i][1] = new Integer(listener.totalCA).toString();
            ret[i][2] = new Integer(listener.totalServer).toString();
            // Integer division truncates. 2500 bytes show as 2 KB, and 1999 ms show as 1 second.
            ret[i][3] = new StringBuffer().append(new Long(totalBytes / 1024)
                    .toString()).append(" ").append(
                    Res.getString("STCMD_VB_KILO_BYTES")).toString();
            ret[i][4] = new StringBuffer().append(
                    new Long((listener.endTime - listener.startTime) / 1000)
                            .toString()).append(" ").append(
                    Res.getString("STCMD_VB_SECONDS")).toString();
            ret[i][6] = ret[i][5] = "";

            writeOutputFile(ret);

            return ret;
        }

        /**
         * Replaces any patterns given so far with the file's lines, read as UTF-8. Each line is
         * trimmed and blank lines are dropped, so no stored pattern is empty. A failure on close
         * is ignored.
         */
        private void loadPatternFile() throws IOException {
            java.io.File file;
            BufferedReader in = null;

            file = new java.io.File(m_excludePatternFileName);
            m_excludePatterns = new Vector();
            try {
                in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), "UTF-8")); //$NON-NLS-1$
                String line = in.readLine();
                while (line != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        m_excludePatterns.add(line);
                    }
                    line = in.readLine();
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private boolean fileNameExcluded(String _name) {
            if (m_excludePatterns.size() == 0) {
                return false;
            }
            
            for (int i = 0; i < m_excludePatterns.size(); ++i) {
                String pat = (String) m_excludePatterns.get(i);
                // Patterns that start with '/' are folder patterns and never test file names.
                if (pat.charAt(0) != '/' && matchesPattern(_name, pat)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns backslashes into forward slashes so a folder hierarchy can be compared with the
         * '/'-separated exclude patterns.
         */
        private static String reversedPath(String path) {
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < path.length(); ++j) {
                if (path.charAt(j) == '\\') {
                    buf.append('/');
                } else {
                    buf.append(path.charAt(j));
                }
            }
            return buf.toString();
        }

        private boolean folderExcluded(Folder folder) {
            if (m_excludePatterns.size() == 0) {
                return false;
            }
            
            for (int i = 0; i < m_excludePatterns.size(); ++i) {

                String pat = (String) m_excludePatterns.get(i);

                if (pat.charAt(0) == '/' && pat.length() > 1) {

                    if (pat.indexOf('/', 1) > 0) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("*");
                        buf.append(pat);
                        buf.append("/");
                        if (matchesPattern(reversedPath(folder
                                .getFolderHierarchy()), buf.toString())) {
                            return true;
                        }

                    } else {
                        if (matchesPattern(folder.getName(), pat.substring(1))) {
                            return true;
                        }
                    }
                }

            }
            return false;
        }
        
        /**
         * Matches str against a pattern where '*' spans any run of characters and '?' exactly one.
         * An empty or null str never matches, and an empty or null pattern matches any non-empty
         * str. For example, "Main.java" against "*.java": the '*' is skipped, str is scanned to
         * the '.', ".java" matches up to the end of the pattern, and the outer loop ends with the
         * whole pattern used, so the result is true.
         */
        private boolean matchesPattern(String str, String match) {
            if (str == null || str.length() == 0) {
                return false;
            }

            if (match == null || match.length() == 0) {
                return true; // An empty filter always matches the string
            }
            
            int i = 0; // Position within str
            int j = 0; // Position within match
            
        loop: while (i < str.length()) {
                if (j >= match.length()) { // We've reached the end of the pattern
                    return false; // Not at the end of the source string
                }
                if (matchesChar(str.charAt(i), match.charAt(j)) || match.charAt(j) == '?') {
                    i++; // Simple character match - just move on to next characters
                    j++;
                    continue;
                }
                if (match.charAt(j) != '*') {
                    return false;
                }
                // We have a wildcard - attempt to match up rest of filter with some portion of source
                do { // Skip past any characters that are special
                    j++;
                } while (j < match.length() && (match.charAt(j) == '?' || match.charAt(j) == '*'));

                if (j >= match.length()) { // End-of-pattern reached - we're done
                    return true;
                }

                for (;;) {
                    // Look for first matching first character in str
                    while (i < str.length() && !matchesChar(
                            str.charAt(i), match.charAt(j))) {
                        i++;
                    }

                    if (i >= str.length()) { // No match
                        return false;
                    }

                    // Match as far as the next special char; on success go on from there
                    int tmpJ = j;
                    do {
                        tmpJ++;
                        i++;
                    } while (i < str.length() && tmpJ < match.length()
                            && match.charAt(tmpJ) != '*'
                            && match.charAt(tmpJ) != '?'
                            && matchesChar(
                                    str.charAt(i), match
                                            .charAt(tmpJ)));
                    if (tmpJ >= match.length()
                            || match.charAt(tmpJ) == '*'
                            || match.charAt(tmpJ) == '?') {
                        j = tmpJ;
                        continue loop;
                    }
                }
            }
            // Remaining pattern characters must all be '*'
            while (j < match.length() && match.charAt(j) == '*') {
                j++;
            }
            return j >= match.length();
        }

        private boolean matchesChar(char ch1, char ch2) {
            // Case sensitivity is read from the server's client context on every character
            // comparison.
            boolean casesens = m_processor.getServer().getClientContext().getCaseSensitiveFileNames();
            return ((ch1 == ch2) || (!casesens && (Character.toLowerCase(ch1) == Character.toLowerCase(ch2))));
        }

        /**
         * The path always gets a trailing separator, and an empty path becomes the root separator.
         * Sub folders are visited only with -is, and only the user-visible ones.
         */
        private void createWorkingFolder(Folder folder){
            String path = folder.getPath();
            
            if (path == null || path.length() == 0) {
                path = java.io.File.separator;    
            } else {
                if (path.charAt((path.length() - 1)) != java.io.File.separatorChar){
                    path += java.io.File.separatorChar;
                }
            }

            final java.io.File dir = new java.io.File(path);
            // Folders that already exist are left untouched.
            if (!dir.exists()) { 
                dir.mkdirs();
            }
            if (m_recurseFolders) {
                final Item[] subfolders = (Item[])
                    folder.getItems(m_processor.m_server.getTypes().FOLDER).toArray(new Folder[0]);
                for (int i = 0; i < subfolders.length; i++) {
                    final Folder subfolder = (Folder) subfolders[i];
                    if (subfolder.getUserVisible())
                        createWorkingFolder(subfolder);
                }
            }
        }

        private boolean m_createWorkingFolders = false;
        private boolean m_updateStatus = true;
        private boolean m_timeStampNow = true;
        private boolean m_forceRelativePaths = false;
        private File.EOLFormat m_eol = File.EOLFormat.PLATFORM;
        private boolean m_verbose;
        private CheckoutListenerImpl m_listener;
        private Vector m_excludePatterns;
        private String m_excludePatternFileName;
    }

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
        if (connected)
          new Disconnect("disconnect", m_processor).execute();
        throw new ProtocolException.CommandExceptionEx().
          nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", 
            Res.formatKey(
                "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                new Object[]{ m_command, m_filterName }));
      }
      
      // The fragments the folders already have are kept so the finally block puts them back.
      m_rootFolderPath = m_processor.m_view.getRootFolder().getAlternatePathFragment();
      m_folderPath = m_processor.m_folder.getAlternatePathFragment();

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

        m_versionLabelName = findKVPs("-vl");
        m_versionDate = findDateTime(findKVPs("-vd"), findKVPs("-pattern"));
        
        m_unlock = found("-u");
        m_lock = found("-l");

        m_quiet = found("-q");
        
        String fVersion = findKVPs("-vn");
        // A non-numeric -vn throws NumberFormatException, which the catch below turns into a
        // syntax error.
        if (fVersion != null)
          m_versionNumber = Integer.parseInt(fVersion);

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
        if (connected)
          new Disconnect("disconnect", m_processor).execute();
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
        Label versionLabel = findLabel(m_versionLabelName);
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
        if (versionLabel != null)
        {
          files.addAll(matchingFilesCollection.getFromHistory(versionLabel), false);
        }
        else
        {
          if (m_versionDate != null)
          {
            files.addAll(matchingFilesCollection.getFromHistory(m_versionDate), false);
          }
          else 
            if (m_versionNumber != -1)
            {
              ViewMemberCollection.HistoryContainer container = matchingFilesCollection.getHistory();
              // Each file is resolved against its own history by view version.
              for (int i=0; i<matchingFiles.size(); i++)
                files.add((com.cylavan.File) this.resolveVersion(container.getHistory((com.cylavan.File) matchingFiles.get(i)), m_versionNumber), false);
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
      Object[] versions = files.toArray();
      for (int i=0;i<versions.length;i++)
      {
        ViewMember file = (ViewMember) versions[i];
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

        m_configLabelName = findKVPs("-cfgl");
        m_configPromotionStateName = findKVPs("-cfgp");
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
        if (connected)
          new Disconnect("disconnect", m_processor).execute();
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

    /**
     * Handles the lck command: locks the matching files, then sets their existing working files'
     * writability.
     */
    private static final class LockFiles
        extends Command
    {
        private LockFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("lck");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            // canParse only checks the prefix, so a command such as "lckx" passes it; the exact
            // first token is checked here.
            if (!m_args[0].equals("lck"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
            try
            {
                // The case-sensitivity flag lives on the processor, so the value parsed here stays
                // in effect for later commands that do not set it.
                m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });
                m_breakLocks = found("-break");
                m_recurseFolders = found("-is");
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findLockType();
                findWorkingFileAccessibility();
                findFileStatus(null);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                // SDK exceptions pass through unchanged; any other failure is wrapped as a syntax
                // error carrying the stack trace text and the cause.
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            // A command can run on the processor's existing server and view; otherwise -p must be
            // given so it can connect itself, and connected records that this call owns the
            // connection.
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            // A named property filter must exist for the file type; the check comes after
            // connecting because it needs the server.
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            try
            {
                Vector vector = matchingSubset(m_processor.m_view, m_processor.m_folder);
                collection.addAll(vector.toArray(), false);
                // Locks are acquired for the whole collection before any working file is touched,
                // so a failed lock request leaves every local file's writability as it was.
                collection.acquireLocks(m_lockType, m_breakLocks, false);
                // Adjust the working files' writability to the requested accessibility.
                for (int idx = 0; idx < vector.size(); idx++)
                {
                    File file = (File)vector.get(idx);
                    java.io.File workingFile = new java.io.File(file.getFullName());
                    // Only working files that already exist on disk are changed; members with no
                    // local copy are still locked.
                    if (workingFile.exists())
                        Platform.setFileWritable(workingFile, !m_markWorkingFilesReadOnly);
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                // SDK exceptions pass through unchanged; any other failure is wrapped as an
                // invalid-state error with the stack trace text and the cause.
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                // Only a connection opened by this call is closed; a connection the processor
                // already held stays open.
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles the remove command: removes the matching files through a single checkin manager
     * commit.
     */
    private static final class RemoveFiles
        extends Command
    {
        private boolean m_deleteLocal = false;

        private RemoveFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("remove");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("remove"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
            try
            {
                m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });
                m_activeProcessItem = found("-active");
                m_recurseFolders = found("-is");
                m_deleteLocal = found("-df");
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(null);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            try
            {
                // When loadProcessItem returns an item it is attached to the checkin options; null
                // leaves the options as created.
                Item item = loadProcessItem();
                Vector vector = matchingSubset(m_processor.m_view, m_processor.m_folder);
                collection.addAll(vector.toArray(), false);
                CheckinOptions options = new CheckinOptions(m_processor.m_view);
                if (item != null)
                    options.setProcessItem(item);
                CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                // Every matching file is queued on one manager and committed once, so the removals
                // are applied together or not at all.
                for (int idx = 0; idx < vector.size(); idx++)
                    manager.remove((File)vector.get(idx), m_deleteLocal);
                manager.commit();
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                // A failure after the checkin manager opened a server transaction rolls it back
                // here, so none of the queued removals are kept; the error is still reported
                // below.
                if (m_processor.m_server.isInTransaction())
                    m_processor.m_server.rollbackTransaction();
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles delete-local: deletes the working files of matching members, optionally taken from a
     * labeled, promotion-state or dated configuration. Server items are not changed.
     */
    private static final class DeleteLocalFiles
        extends Command
    {
        private DeleteLocalFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("delete-local");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("delete-local"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER") }));
            }
            try
            {
                m_recurseFolders = found("-is");
                m_configLabelName = findKVPs("-cfgl");
                m_configPromotionStateName = findKVPs("-cfgp");
                m_cfgDate = findDateTime(findKVPs("-cfgd"), findKVPs("-pattern"));
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(Boolean.FALSE);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            // The file list comes from the configuration chosen by -cfgl, -cfgp or -cfgd,
            // which may differ from the current view, and working-file paths follow that
            // folder.
            Folder folder;
            try
            {
                folder = findRolledBackConfiguration();
            }
            catch (RuntimeException e)
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
                throw e;
            }
            View view = folder.getView();
            try
            {
                Vector vector = matchingSubset(view, folder);
                collection.addAll(vector, false);
                for (int idx = 0; idx < vector.size(); idx++)
                {
                    File file = (File)vector.get(idx);
                    java.io.File workingFile = new java.io.File(file.getFullName());
                    if (workingFile.exists())
                    {
                        // The file is made writable first because a read-only working file may not
                        // be deletable on some platforms.
                        Platform.setFileWritable(workingFile, true);
                        workingFile.delete();
                    }
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                folder.setAlternatePathFragment(m_folderPath);
                // Close the rolled back view if one was opened from the tip.
                if (m_processor.m_view.getConfiguration().isTip() && !view.getConfiguration().isTip())
                    view.close();
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles add-project: creates a project on the server, optionally with keyword expansion,
     * exclude settings and checked-in subfolders.
     */
    private static final class AddProject
        extends Command
    {
        private String m_name;
        private String m_description;
        private String m_keywords;
        private Folder.ExcludeFlags m_excludeFlags = Folder.ExcludeFlags.NONE;
        private String m_excludeList;
        private String m_rootPath;

        private AddProject(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canReturnResults()
        {
            return false;
        }

        protected boolean canParse()
        {
            return m_command.startsWith("add-project");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("add-project"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            try
            {
                // A password file may be given as either -epwdfile or -pwdfile; the argument after
                // the option is its path, and load receives true only for the -epwdfile form.
                int find = find(new String[]{ "-epwdfile", "-pwdfile" });
                if (find != -1)
                {
                    m_password = load(new java.io.File(decode(m_args[find + 1])), found("-epwdfile"));
                    // If this option was the farthest one seen, the counter also moves past its
                    // path argument.
                    if (m_farthestOption == find)
                        m_farthestOption++;
                }
                m_recurseFolders = found("-is");
                m_name = findKVPs("-name");
                // -name is required; without it the command is rejected before any connection is
                // made.
                if (m_name == null)
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                      "-name",
                                                                                                                      Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
                }
                m_description = findKVPs("-d");
                String exclude = findKVPs("-ex");
                // -ex accepts local, inherit or none in any letter case and rejects anything else.
                // Without -ex the exclude flags stay NONE.
                if (exclude != null)
                {
                    if (exclude.equalsIgnoreCase("local"))
                        m_excludeFlags = Folder.ExcludeFlags.LOCAL;
                    else if (exclude.equalsIgnoreCase("inherit"))
                        m_excludeFlags = Folder.ExcludeFlags.INHERIT;
                    else
                    {
                        if (!exclude.equalsIgnoreCase("none"))
                        {
                            throw new ProtocolException.CommandExceptionEx().
                                            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                              exclude,
                                                                                                                              Res.getString("ILLEGAL_COMMAND_EXCLUDE_TYPE_SPECIFIER")}));
                        }
                        m_excludeFlags = Folder.ExcludeFlags.NONE;
                    }
                }
                // -kwfile takes precedence over -kw and reads the extensions from the named file.
                if (!found("-kwfile"))
                    m_keywords = findKVPs("-kw");
                else
                    m_keywords = load(new java.io.File(decode(m_args[find("-kwfile") + 1])), false);
                // -exlist reads the exclude list from a file; without it there is no list.
                if (!found("-exlist"))
                    m_excludeList = null;
                else
                    m_excludeList = load(new java.io.File(decode(m_args[find("-exlist") + 1])), false);
                m_rootPath = findKVPs("-rp");
                findEncryption();
                findAlternatePaths();
                parseServer(findKVPs("-s"));
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            // Only a server is needed here, not a view; without one, -s must supply the
            // connection. -is checks in the current folder's subfolders, so it needs a view set
            // first, which -s does not do; it is refused before the project is made.
            if (m_processor.m_server == null || m_recurseFolders && m_processor.m_folder == null)
            {
                if (!found("-s") || m_recurseFolders)
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command,
                                                                                                                                              Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
                }
                connected = doConnect();
            }
            try
            {
                Project project = new Project(m_processor.m_server, m_name, m_rootPath, null);
                project.setDescription(m_description);
                // The project is stored first; keyword settings are applied and stored in a second
                // update only when a keyword list was given.
                project.update();
                if (m_keywords != null)
                {
                    project.setExpandKeywords(true);
                    project.setKeywordExpansionFileExtensions(m_keywords);
                    project.update();
                }
                Folder rootFolder = project.getDefaultView().getRootFolder();
                // Root-folder exclude settings are applied only when an exclude list is present.
                if (m_excludeList != null)
                {
                    rootFolder.setExcludeFlags(m_excludeFlags);
                    rootFolder.setExcludeList(m_excludeList);
                    rootFolder.update();
                }
                if (m_recurseFolders)
                {
                    // The current folder is replaced by its fully loaded local tree, and only its
                    // direct subfolders are checked in below.
                    m_processor.m_folder = m_processor.m_folder.getFolderTree(Filter.Context.LOCAL, -1);
                    Folder[] subFolders = m_processor.m_folder.getSubFolders();
                    ViewMemberCollection collection = new ViewMemberCollection();
                    for (int idx = 0; idx < subFolders.length; idx++)
                        collection.add(subFolders[idx], false);
                    // Nothing is checked in when the folder has no subfolders.
                    if (collection.size() != 0)
                    {
                        CheckinOptions options = new CheckinOptions(m_processor.m_view);
                        // A revision comment, when present, serves both as the checkin reason and
                        // as each subfolder's description.
                        if (m_revisionComment != null)
                            options.setCheckinReason(m_revisionComment);
                        CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                        for (int idx = 0; idx < collection.size(); idx++)
                        {
                            Folder subFolder = (Folder)collection.get(idx);
                            if (m_revisionComment != null)
                                subFolder.setDescription(m_revisionComment);
                            subFolder.setExcludeFlags(m_excludeFlags);
                            // Subfolders receive the exclude list only with LOCAL flags; other
                            // flags are set without a list.
                            if (m_excludeFlags.equals(Folder.ExcludeFlags.LOCAL))
                                subFolder.setExcludeList(m_excludeList);
                            manager.checkin(subFolder, -2);
                        }
                        manager.commit();
                    }
                }
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
            // This command never returns rows, in line with canReturnResults returning false.
            return new String[0][0];
        }
    }

	/**
	 * Parses and runs the add-view command. It creates a new view as a child of the processor's
	 * current view and returns no results.
	 */
	private static final class AddView extends Command
	{
		private String m_name;
		private String m_description;
		private String m_rootPath;

		private boolean m_isDerived = false;
		private boolean m_isReadOnly = false;
		private boolean m_isBranchAll = false;
		private boolean m_isBranchNone = false;

		private AddView(String cmd, CommandProcessor processor)
		{
			super(cmd, processor);
		}

		protected boolean canParse()
		{
			return m_command.startsWith("add-view");
		}

		protected boolean canReturnResults()
		{
			return false;
		}

		protected void parse()
		{
			split(m_command);
			if (!m_args[0].equals("add-view"))
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res
						.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_args[0],
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
			}

			try
			{
				// -name is mandatory. -d falls back to the name below.
				m_name = findKVPs("-name");
				if (m_name == null)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, "-name",
									Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
				}

				m_description = findKVPs("-d");
				if (m_description == null)
				{
					m_description = m_name;
				}

				m_isDerived = found("-dr");
				if (m_isDerived)
				{
					// These options are read only with -dr. Without it, the flags stay false and
					// the configuration fields stay unset, so the configuration falls back to tip.
					m_isReadOnly = found("-ro");
					m_isBranchAll = found("-ba");
					m_isBranchNone = found("-bn");
					m_configLabelName = findKVPs("-cfgl");
					m_configPromotionStateName = findKVPs("-cfgp");
					m_cfgDate = findDateTime(findKVPs("-cfgd"), findKVPs("-pattern"));
				}

				m_rootPath = findKVPs("-rp");

				findProject();
				findEncryption();
				validateGrammar();
			}
			catch (Throwable t)
			{
				// SDKRuntimeException passes through unchanged, including the syntax errors thrown
				// inside this try. Anything else is wrapped with its stack trace text.
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey(
						"ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
		}

		protected String[][] execute()
		{
			// Every execute() parses again, so parse() must be safe to run more than once.
			parse();
			boolean disconnect = false;
			// A connection is made only when the server or view is unset and -p is given.
			// disconnect becomes true only if doConnect() reports it, and the finally block then
			// disconnects even after a failure.
			if ((m_processor.m_server == null) || (m_processor.m_view == null))
			{
				if (found("-p"))
				{
					disconnect = doConnect();
				}
				else
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
							Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] { m_command }));
				}
			}

			Label lbl = null;
			PromotionState ps = null;
			try
			{
				lbl = findLabel(m_configLabelName);
				ps = findPromotionState(m_configPromotionStateName);
				// Precedence is label, then promotion state, then date. The tip configuration is
				// used only when none of them is set.
				ViewConfiguration cfg = ViewConfiguration.createTip();
				if (lbl != null)
				{
					cfg = ViewConfiguration.createFrom(lbl);
				}
				else if (ps != null)
				{
					cfg = ViewConfiguration.createFrom(ps);
				}
				else if (m_cfgDate != null)
				{
					cfg = ViewConfiguration.createFrom(m_cfgDate);
				}

				// The configuration is owned unless the view is derived without -ba or -bn. For
				// example, "-dr" alone gives false, while "-dr -bn" or no -dr at all gives true.
				boolean ownedCfg = !m_isDerived ? true : ((m_isBranchAll || m_isBranchNone) ? true : false);
				// A derived view is rooted at the processor's current folder. Any other view gets
				// a new Folder on the connected server.
				Folder rootFolder = m_isDerived
						? m_processor.m_folder
						: new Folder(m_processor.m_server);

				new View(m_processor.m_view, ownedCfg, m_isReadOnly, m_name, m_description, rootFolder, m_rootPath, cfg,
						m_isBranchAll).update();
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey(
						"INVALID_COMMAND_STATE_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
			finally
			{
				if (disconnect)
				{
					new Disconnect("disconnect", m_processor).execute();
				}
			}

			// The result is always empty, matching canReturnResults() returning false.
			return new String[0][0];
		}
	}

	/**
	 * The RemoveLabel class is an internal representation of the remove-label
	 * command. A locked label is unlocked before it is removed.
	 *
	 * @see CommandProcessor
	 */
	private static final class RemoveLabel extends Command
	{
		private RemoveLabel(String cmd, CommandProcessor processor)
		{
			super(cmd, processor);
		}

		protected boolean canParse()
		{
			return m_command.startsWith("remove-label");
		}

		protected boolean canReturnResults()
		{
			return false;
		}

		protected void parse()
		{
			split(m_command);
			if (!m_args[0].equals("remove-label"))
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res
						.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_args[0],
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
			}

			try
			{
				findProject();
				findEncryption();
				m_labelName = findKVPs("-lbl");
				if (m_labelName == null)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, "-lbl",
									Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
				}
				validateGrammar();
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey(
						"INVALID_COMMAND_STATE_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
		}

		protected String[][] execute()
		{
			parse();
			boolean disconnect = false;
			if ((m_processor.m_server == null) || (m_processor.m_view == null))
			{
				if (found("-p"))
				{
					disconnect = doConnect();
				}
				else
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
							Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] { m_command }));
				}
			}

			try
			{
				Label label = findLabel(m_labelName);
				if (label == null)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_labelName,
									Res.getString("ILLEGAL_COMMAND_LABEL_NAME_SPECIFIER") }));
				}
				// A locked label is unlocked and saved first, so that remove() runs on an unlocked
				// label.
				if (label.isLocked())
				{
					label.setLocked(false);
					label.update();
				}
				label.remove();
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey(
						"INVALID_COMMAND_STATE_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
			finally
			{
				if (disconnect)
				{
					new Disconnect("disconnect", m_processor).execute();
				}
			}

			return new String[0][0];
		}
	}

	/**
	 * The AddLabel class is an internal representation of the label command.
	 * <p>
	 * The buildLabel / revisionLabel data members are optional. If neither is
	 * found, a view label that is not a build label is created.
	 *
	 * @see CommandProcessor
	 */
	private static final class AddLabel extends Command
	{
		private boolean m_buildLabel, m_revisionLabel;
		private boolean m_frozen = false;
		private String m_name, m_description, m_sourceLabelName, m_sourcePromotionStateName;
		private DateTime m_dtTm;

		private AddLabel(String cmd, CommandProcessor processor)
		{
			super(cmd, processor);
		}

		protected boolean canParse()
		{
			return m_command.startsWith("label");
		}

		protected boolean canReturnResults()
		{
			return false;
		}

		protected void parse()
		{
			split(m_command);
			if (!m_args[0].equals("label"))
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res
						.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_args[0],
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
			}

			try
			{
				findProject();
				findEncryption();
				// With neither -b nor -r, both flags stay false and a plain view label is made. If
				// -b is present, it wins even when -r is also given.
				if (find(new String[] { "-b", "-r" }) != -1)
				{
					m_buildLabel = found("-b");
					m_revisionLabel = !m_buildLabel;
				}
				m_frozen = found("-f");

				m_name = findKVPs("-nl");
				if (m_name == null)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, "-nl",
									Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
				}

				m_description = findKVPs("-d");
				m_dtTm = findDateTime(findKVPs("-vd"), findKVPs("-pattern"));
				m_sourceLabelName = findKVPs("-vl");
				m_sourcePromotionStateName = findKVPs("-vp");
				validateGrammar();
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey(
						"ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
		}

		protected String[][] execute()
		{
			parse();
			boolean disconnect = false;
			if ((m_processor.m_server == null) || (m_processor.m_view == null))
			{
				if (found("-p"))
				{
					disconnect = doConnect();
				}
				else
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
							Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] { m_command }));
				}
			}

			Label label = null;
			try
			{
				if (m_sourceLabelName != null)
				{
					Label[] labels = m_processor.m_view.getLabels();
					for (int i = 0; i < labels.length; ++i)
					{
						if (labels[i].getName().equals(m_sourceLabelName))
						{
							label = labels[i];
						}
					}
				}
				// When both -vl and -vp are given, a matching promotion state's label replaces the
				// -vl match. In both loops the last name that matches wins.
				if (m_sourcePromotionStateName != null)
				{
					PromotionState[] promotionStates = m_processor.m_view.getPromotionModel().getPromotionStates();
					for (int i = 0; i < promotionStates.length; ++i)
					{
						if (promotionStates[i].getName().equals(m_sourcePromotionStateName))
						{
							label = promotionStates[i].getLabel();
						}
					}
				}

				// Only an unmatched -vl is an error. An unmatched -vp leaves the label as the -vl
				// result, or null, and a new label is created.
				if ((m_sourceLabelName != null) && (label == null))
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_sourceLabelName,
									Res.getString("ILLEGAL_COMMAND_LABEL_NAME_SPECIFIER") }));
				}

				// The date is passed only to createViewLabel. Clone and revision labels ignore it.
				if (m_dtTm == null)
				{
					m_dtTm = DateTime.CURRENT_SERVER_TIME;
				}
				if (m_description == null)
				{
					m_description = m_name;
				}

				// False for both build and plain view labels, which differ only in the
				// m_buildLabel argument.
				if (!m_revisionLabel)
				{
					if (label == null)
					{
						m_processor.m_view.createViewLabel(m_name, m_description, m_dtTm, m_buildLabel, m_frozen);
					}
					else
					{
						m_processor.m_view.cloneViewLabel(label, m_name, m_description, m_buildLabel, m_frozen);
					}
				}
				else
				{
					if (label == null)
					{
						m_processor.m_view.createRevisionLabel(m_name, m_description, m_frozen);
					}
					else
					{
						m_processor.m_view.cloneRevisionLabel(label, m_name, m_description, m_frozen);
					}
				}
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey(
						"INVALID_COMMAND_STATE_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
			finally
			{
				if (disconnect)
				{
					new Disconnect("disconnect", m_processor).execute();
				}
			}

			return new String[0][0];
		}
	}

	/**
	 * Parses and runs the add command. It checks in the not-in-view files of the current folder,
	 * and of its descendants with -is, and returns per-file results unless -q is given.
	 */
	private static final class AddFiles extends Command
	{
		private boolean m_notInViewFolders = false;

		private AddFiles(String cmd, CommandProcessor processor)
		{
			super(cmd, processor);
		}

		protected boolean canParse()
		{
			// The prefix test also accepts "add-view" and any other verb starting with "add";
			// parse() then rejects any first token that is not exactly "add".
			return m_command.startsWith("add");
		}

		protected boolean canReturnResults()
		{
			return !found("-q");
		}

		protected void parse()
		{
			split(m_command);
			if (!m_args[0].equals("add"))
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res
						.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_args[0],
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }));
			}

			try
			{
				// Stored on the processor rather than the command, so the value stays in effect
				// after this command until the next add parse sets it again.
				m_processor.m_caseSensitiveFolders = found(new String[] { "caseSensitiveFolders", "-csf" });
				m_activeProcessItem = found("-active");
				findProject();
				findEncryption();
				findOutputFilePath();
				findAlternatePaths();
				findProcessItem();
				findLockType();
				findRevisionComment();
				findWorkingFileAccessibility();
				m_quiet = found("-q");
				m_markProcessItemComplete = found("-mark");
				m_labelName = findKVPs("-vl");
				m_recurseFolders = found("-is");
				m_notInViewFolders = found("-nivf");
				m_codePage = findKVPs("-cp");
				findPropertyFilter();
				findFilePatterns();
				validateGrammar();
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey(
						"ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
		}

		protected String[][] execute()
		{
			parse();
			boolean disconnect = false;
			if ((m_processor.m_server == null) || (m_processor.m_view == null))
			{
				if (found("-p"))
				{
					disconnect = doConnect();
				}
				else
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
							Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] { m_command }));
				}
			}

			ViewMemberCollection files = new ViewMemberCollection();
			// This empty result is returned if no statistics are built.
			String[][] stats = new String[0][0];
			try
			{
				// A named property filter must exist before any files are collected.
				if ((m_filterName != null) && (m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null))
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE(
							"ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey(
									"ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[] { m_command,
											m_filterName }));
				}

				Item processItem = loadProcessItem();
				Label label = findLabel(m_labelName);
				matchingSubset(m_processor.m_view, m_processor.m_folder);
				Filter.Context context = Filter.Context.SERVER;
				// -nivf widens the folder tree context from the server only to both sides.
				if (m_notInViewFolders)
					context = Filter.Context.BOTH;
				// The depth is -1 with -is and 0 otherwise. Descendant folders are walked below
				// only when -is is set.
				Folder curF = m_processor.m_folder.getFolderTree(context, m_recurseFolders ? -1 : 0);
				files.addAll(curF.getNotInViewFiles(), false);
				if (m_recurseFolders)
				{
					Vector v = getDescendantFolders(new Vector(), curF);
					for (int i = 1; i < v.size(); ++i)
					{
						files.addAll(((Folder)v.get(i)).getNotInViewFiles(), false);
					}
				}
				// Only the files whose names match one of the file patterns are added.
				Object[] found = files.toArray();
				for (int i = 0; i < found.length; ++i)
				{
					boolean matches = false;
					for (int j = 0; j < m_patterns.length; ++j)
						matches |= FileUtils.match(m_patterns[j], ((File)found[i]).getName(), m_processor.getServer().getClientContext().getCaseSensitiveFileNames());
					if (!matches)
						files.remove(found[i]);
				}

				CheckinOptions options = new CheckinOptions(m_processor.m_view);
				options.setMarkUnlockedFilesReadOnly(m_markWorkingFilesReadOnly);
				if (processItem != null)
				{
					options.setProcessItem(processItem);
				}
				options.setMarkProcessItemComplete(m_markProcessItemComplete);
				options.setLockType(m_lockType);
				if (m_codePage != null)
				{
					options.setFileEncoding(Encoding.forName(m_codePage));
				}
				if (m_revisionComment != null)
				{
					// The comment is set both on each file's description and as the checkin
					// reason.
					for (int i = 0; i < files.size(); ++i)
					{
						((File) files.get(i)).setDescription(m_revisionComment);
					}
					options.setCheckinReason(m_revisionComment);
				}
				if (label != null)
				{
					options.setRevisionLabel(label);
				}

				// The copy is iterated so that removing skipped files from files does not shift
				// the loop index.
				Vector fileList = new Vector(files);
				// Each file is announced once before checkin so the listener can skip it. Files
				// that remain are announced again after commit.
				if (m_processor.m_listener != null)
				{
					for (int i = 0; i < fileList.size(); ++i)
					{
						File file = (File) fileList.get(i);
						CommandProcessorCheckinEvent evt = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
						m_processor.m_listener.notifyCheckin(evt);
						if (evt.isSkipped())
						{
							files.remove(file);
						}
					}
				}

				CheckinManager mgr = m_processor.m_view.createCheckinManager(options);
				try
				{
					// If checkin throws, commit is not reached. The finally block below still
					// runs.
					mgr.checkin((File[]) files.toArray(new File[files.size()]));
					mgr.commit();

					if (m_processor.m_listener != null)
					{
						for (int i = 0; i < files.size(); ++i)
						{
							File file = (File) files.get(i);
							CommandProcessorCheckinEvent evt = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
							m_processor.m_listener.notifyCheckin(evt);
						}
					}
				}
				finally
				{
					// Restores the alternate path fragments of the root and current folder from
					// the saved paths, whether checkin or commit succeeded or failed.
					m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
					m_processor.m_folder.setAlternatePathFragment(m_folderPath);
				}
				// Results are built only after a successful commit, and only for files that were
				// not skipped.
				stats = getResults(files, m_processor.m_server.getTypes().FILE);
			}
			catch (Throwable t)
			{
				if (t instanceof SDKRuntimeException)
				{
					throw (SDKRuntimeException) t;
				}

				throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey(
						"INVALID_COMMAND_STATE_FMT", new Object[] { m_command, printStackTrace(t),
								Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER") }), t);
			}
			finally
			{
				if (disconnect)
				{
					new Disconnect("disconnect", m_processor).execute();
				}
			}

			return stats;
		}
	}

    /**
     * The "ci" command: checks in the matching files of the current folder, letting the listener
     * veto or force individual files.
     */
    private static final class Checkin extends Command
    {
        private boolean m_attachNewLabel = false;

        private Checkin(String line, CommandProcessor processor)
        {
            super(line, processor);
        }

        @Override
		protected boolean canParse()
        {
            return m_command.startsWith("ci");
        }

        @Override
		protected boolean canReturnResults()
        {
            // -q suppresses results.
            return !found("-q");
        }

        @Override
		protected void parse()
        {
            split(m_command);
            // canParse only tests the prefix, so a word such as "cix" gets this far and is
            // rejected here.
            if (!m_args[0].equals("ci"))
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            try
            {
                // This sets the processor-wide flag, so it carries over to later commands.
                m_processor.m_caseSensitiveFolders = found(new String[] {"caseSensitiveFolders", "-csf"});
                m_activeProcessItem = found("-active");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findProcessItem();
                findLockType();
                findRevisionComment();
                findWorkingFileAccessibility();
                m_quiet = found("-q");
                m_markProcessItemComplete = found("-mark");
                m_labelName = findKVPs("-vl");
                m_attachNewLabel = found("-nomove");
                m_recurseFolders = found("-is");
                m_codePage = findKVPs("-cp");
                findFileStatus(Boolean.TRUE);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
            }
            catch (Throwable throwable)
            {
                // SDK exceptions pass through unchanged. Anything else is wrapped as a syntax
                // error that carries the stack trace text.
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
        }

        @Override
		protected String[][] execute()
        {
            // The command is parsed again on every execute, from m_command.
            parse();
            // true when this command opened its own connection and must close it again
            boolean connected = false;
            // A connection is needed both to reach the server and to resolve the view and folder,
            // so without either one the command must name a project with -p and connect for
            // itself.
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] {m_command}));
                }
                connected = doConnect();
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String results[][] = new String[0][0];
            try
            {
                Item item = loadProcessItem();
                Label label = findLabel(m_labelName);
                Vector files = matchingSubset(m_processor.m_view, m_processor.m_folder);
                CheckinOptions options = new CheckinOptions(m_processor.m_view);
                options.setForceCheckin(m_force);
                options.setMarkUnlockedFilesReadOnly(m_markWorkingFilesReadOnly);
                if (item != null)
                {
                    options.setProcessItem(item);
                }
                options.setMarkProcessItemComplete(m_markProcessItemComplete);
                options.setLockType(m_lockType);
                if (m_revisionComment != null)
                {
                    options.setCheckinReason(m_revisionComment);
                }
                if (label != null)
                {
                    options.setRevisionLabel(label);
                }
                options.setAttachNewLabelsOnly(m_attachNewLabel);
                if (m_codePage != null)
                {
                    options.setFileEncoding(Encoding.forName(m_codePage));
                }
                // The collection is the set that actually gets checked in, and skipped files are
                // taken out of it. The files vector keeps the full match, so the index loops below
                // are not disturbed by those removals.
                collection.addAll(files, false);
                if (m_interactive && m_processor.m_listener != null)
                {
                    for (int i = 0; i < files.size(); i++)
                    {
                        File file = (File)files.get(i);
                        File.Status smartStatus = file.getSmartStatus();
                        if (smartStatus.equals(File.Status.UNKNOWN) || smartStatus.equals(File.Status.MERGE) || smartStatus.equals(File.Status.OUT_OF_DATE))
                        {
                            CommandProcessorStatusEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrStsE(m_processor, new java.io.File(file.getFullName()), smartStatus);
                            m_processor.m_listener.notifyStatus(event);
                            // A cancel stops the whole command before anything is checked in, and
                            // it returns no rows.
                            if (event.isCanceled())
                            {
                                if (connected)
                                {
                                    new Disconnect("disconnect", m_processor).execute();
                                }
                                return new String[0][0];
                            }
                            if (event.isSkipped())
                            {
                                collection.remove(file);
                            }
                            else if (event.isForced())
                            {
                                // All files share one CheckinOptions, so forcing a single file
                                // forces the checkin of every file in the batch.
                                options.setForceCheckin(true);
                            }
                        }
                    }
                }
                // Reload the vector from the collection so the checkin events below are raised
                // only for files that the status prompts kept.
                files.clear();
                files.addAll(collection);
                if (m_processor.m_listener != null)
                {
                    for (int i = 0; i < files.size(); i++)
                    {
                        File file = (File)files.get(i);
                        CommandProcessorCheckinEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
                        m_processor.m_listener.notifyCheckin(event);
                        if (event.isSkipped())
                        {
                            collection.remove(file);
                        }
                    }
                }
                CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                try
                {
                    manager.checkin((File[])collection.toArray(new File[collection.size()]));
                    manager.commit();
                    // After the commit, the listener gets a fresh checkin event for every file
                    // that was checked in. Any skip set on these events is ignored.
                    if (m_processor.m_listener != null)
                    {
                        for (int i = 0; i < collection.size(); i++)
                        {
                            File file = (File)collection.get(i);
                            CommandProcessorCheckinEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
                            m_processor.m_listener.notifyCheckin(event);
                        }
                    }
                }
                finally
                {
                    // Put the alternate path fragments of the root folder and the current folder
                    // back to m_rootFolderPath and m_folderPath, even when the checkin or commit
                    // throws.
                    m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                    m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable throwable)
            {
                // SDK exceptions pass through unchanged. Other failures are reported as an invalid
                // command state.
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[] {m_command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
            finally
            {
                if (connected)
                {
                    new Disconnect("disconnect", m_processor).execute();
                }
            }
        }
    }

    /**
     * Writes network monitor lines for server commands and cache agent items to a log file. While
     * no file is open it writes nothing.
     */
    private static final class NetmonListener implements ServerCommandListener, CacheAgentListener
    {
        void openFile(String fileName, Boolean transport) throws IOException
        {
            closeFile();
            m_logFile = new java.io.File(fileName);

            // The boolean result is ignored. An existing file is left in place rather than causing
            // a failure.
            m_logFile.createNewFile();

            m_writer = new NetMonitor.NetMonitorFile(m_logFile);
            m_transport = transport;
        }

        /**
         * Safe to call when no file is open or when the file is already closed.
         */
        void closeFile()
        {
            if (m_writer != null)
            {
                m_writer.destroy();
            }
            m_writer = null;
            m_logFile = null;
        }

        private void write(String text)
        {
            if (m_writer != null)
            {
                m_writer.display(text);
            }
        }

        public void itemReceived(CacheAgentEvent event)
        {
            String dataType = event.getIsFileContent() ? " content " : " properties ";

            String text = Thread.currentThread().getName() + " " + event.getType().getDisplayName() + dataType + " ID: " + event.getItemID() + " Bytes: " + event.getBytesReceived() + " Time: " + event.getExecutionTime();

            // The null check comes first, so the comparison never unboxes null. Cache agent items
            // are logged unless only server commands were asked for.
            if (m_transport == null || m_transport == false)
            {
                write(text);
            }
        }

        /**
         * Missed items are not logged.
         */
        public void itemMissed(CacheAgentEvent event)
        {
        }

        public void end(ServerCommandEvent event)
        {
            String text = "Server Thread " + event.getServerThreadID() + " " + event.getCommandName() + " ID: " + event.getCommandID() + " Bytes: " + event.getBytesReceived() + " Time: " + event.getCommandTime();

            // Server commands are logged unless only cache agent items were asked for.
            if (m_transport == null || m_transport == true)
            {
                write(text);
            }
        }

        /**
         * Only the end of a command is logged, because it carries the byte count and the time.
         */
        public void start(ServerCommandEvent event)
        {
        }

        public void error(ServerCommandEvent event)
        {
        }

        private java.io.File        m_logFile;
        private NetMonitor.NetMonitorFile  m_writer;
        // null logs both kinds of events, true only server commands, false only cache agent items
        private Boolean m_transport;
    }

    /**
     * The "connect" command: parses the server, credentials, encryption, MPX and cache agent
     * settings, then logs on. It returns no results.
     */
    private static final class Connect extends Command
    {
        private Connect(String line, CommandProcessor processor, String originalCommand)
        {
            super(line, processor);
            // Defaults: locate the cache agent automatically, with port 5201 and one thread.
            m_bAutoLocateCacheAgent = true;
            m_cacheAgentPort = 5201;
            m_cacheAgentThreads = 1;
            m_mode = null;
            m_profileName = null;
            // When set, error messages quote this text instead of m_command.
            m_originalCommand = originalCommand;
        }

        @Override
		protected boolean canParse()
        {
            return m_command.startsWith("connect");
        }

        @Override
		protected boolean canReturnResults()
        {
            return false;
        }

        @Override
		protected void parse()
        {
            String command = m_originalCommand != null ? m_originalCommand : m_command;
            split(m_command);
            if (!m_args[0].equals("connect"))
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            // Index of the argument reported if parsing fails; it starts at the command word.
            int idx = 0;
            try {
                String server = m_args[1];
                // A quoted server spec containing '@' or ':' is passed to parseServer whole,
                // without its quotes.
                if (server.startsWith("\"") && server.endsWith("\"") && (server.indexOf("@") != -1 || server.indexOf(":") != -1))
                {
                    parseServer(server.substring(1, server.length() - 1));
                }
                else
                {
                    // Unquoted form: the user[:password] part is the first argument, and host:port
                    // is the token after "@". For example, "u:p", "@", "h:49201" gives user u,
                    // password p, host h and port 49201.
                    idx = find("@");
                    if (idx != -1)
                    {
                        String userPassword[] = split(m_args[1], ":");
                        m_user = userPassword[0];
                        if (userPassword.length > 1)
                        {
                            m_password = userPassword[1];
                        }
                        String hostPort[] = split(m_args[idx + 1], ":");
                        m_address = hostPort[0];
                        if (hostPort.length > 1)
                        {
                            // A port that is not a number throws NumberFormatException, which the
                            // catch below wraps as a syntax error. A missing port is rejected
                            // outright.
                            m_port = Integer.parseInt(hostPort[1]);
                        }
                        else
                        {
                            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
                        }
                    }
                    else
                    {
                        String hostPort[] = split(m_args[1], ":");
                        m_address = hostPort[0];
                        if (hostPort.length > 1)
                        {
                            m_port = Integer.parseInt(hostPort[1]);
                        }
                        else
                        {
                            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
                        }
                    }
                }

                // A password file is read only when the server spec gave no password. load gets
                // false only for -pwdfile, and true for passwordFromFile and -epwdfile.
                if (m_password == null)
                {
                    int passwordFromFile = find(new String[] {"passwordFromFile", "-epwdfile", "-pwdfile"});
                    if (passwordFromFile != -1)
                    {
                        m_password = load(new java.io.File(Command.decode(m_args[passwordFromFile + 1])), !(found("-pwdfile")));
                    }
                    // When this option is the farthest one found, m_farthestOption moves on to its
                    // file-name argument.
                    if (m_farthestOption == passwordFromFile)
                    {
                        m_farthestOption++;
                    }
                }

                idx = find("storePasswordToFile");
                if (idx != -1)
                {
                    save(m_password, new java.io.File(Command.decode(m_args[idx + 1])));
                    if (m_farthestOption == idx)
                    {
                        m_farthestOption++;
                    }
                }

                findEncryption();
                // This sets the processor-wide flag, so it carries over to later commands.
                m_processor.m_caseSensitiveFolders = found(new String[] {"caseSensitiveFolders", "-csf"});

                // A profile is read only when mpx is also given, for example "mpx = on profile =
                // name".
                idx = find("mpx");
                if (idx != -1)
                {
                    if (m_args[idx + 1].equals("="))
                    {
                        m_bEnableMPX = isOn(m_args[idx + 2]);
                    }
                    idx = find("profile");
                    if (idx != -1)
                    {
                        if (m_args[idx + 1].equals("="))
                        {
                            m_profileName = m_args[idx + 2];
                        }
                    }
                }
                idx = find("cacheAgent");
                if (idx != -1)
                {
                    // "cacheAgent @ host[:port]" turns auto-locate off. The default port 5201 is
                    // kept when no port is given.
                    if (m_args[idx + 1].equals("@"))
                    {
                        m_bAutoLocateCacheAgent = false;
                        String addressPort[] = split(m_args[idx + 2], ":");
                        m_cacheAgentAddress = addressPort[0];
                        if (addressPort.length > 1)
                        {
                            m_cacheAgentPort = Integer.parseInt(addressPort[1]);
                        }
                    }
                    else if (m_args[idx + 1].equals("="))
                    {
                        m_bAutoLocateCacheAgent = isOn(m_args[idx + 2]);
                    }
                }
                idx = find("cacheAgentThreads");
                if (idx != -1)
                {
                    if (m_args[idx + 1].equals("="))
                    {
                        m_cacheAgentThreads = Integer.parseInt(m_args[idx + 2]);
                    }
                }
                m_mode = findKVPs("-mode");
                idx = find("separator");
                if (idx != -1)
                {
                    if (m_args[idx+1].equals("="))
                        m_fieldSeparator = m_args[idx + 2];
                }
                idx = find("headers");
                if (idx != -1)
                {
                    if (m_args[idx+1].equals("="))
                        m_headers = isOn(m_args[idx + 2]);
                }
            }
            catch (Throwable throwable)
            {
                // A -1 left by the last find, or an index past the end, would make the error
                // message index out of bounds, so fall back to the last argument.
                if ((idx < 0) || (idx >= m_args.length))
                {
                    idx = m_args.length - 1;
                }
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
        }

        @Override
		protected String[][] execute()
        {
            String command = m_originalCommand != null ? m_originalCommand : m_command;

            // This is checked before parsing, so a second connect fails even when its own syntax
            // is valid.
            if (m_processor.m_server != null)
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SERVER_CONNECTED_FMT", Res.formatKey("ILLEGAL_COMMAND_SERVER_CONNECTED_FMT", new Object[] {command}));
            }
            parse();
            // The listener is asked for a password only when a user was given without one. With no
            // listener, logOn gets a null password.
            if (m_user != null && m_password == null && m_processor.m_listener != null)
            {
                CommandProcessorPasswordEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrPwdE(m_processor);
                m_processor.m_listener.notifyPassword(event);
                m_password = event.getPassword();
            }
            try
            {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setHost(m_address);
                serverInfo.setPort(m_port);
                serverInfo.setEncryption(m_encrypt);
                serverInfo.setCompression(m_compression);

                serverInfo.setAutoLocateCacheAgent(m_bAutoLocateCacheAgent);
                serverInfo.setMPXCacheAgentThreadCount(m_cacheAgentThreads);
                if (!m_bAutoLocateCacheAgent)
                {
                    serverInfo.setMPXCacheAgentAddress(m_cacheAgentAddress);
                    serverInfo.setMPXCacheAgentPort(m_cacheAgentPort);
                }
                // Both file content and object properties always go through the cache agent when
                // one is in use.
                serverInfo.setEnableCacheAgentForFileContent(true);
                serverInfo.setEnableCacheAgentForObjectProperties(true);

                Application.setDefaultName("CylaVan Command Line Interface");
                Server server = new Server(serverInfo);
                // With no user name, the connection uses autoLogOn.
                if (m_user == null)
                {
                    server.autoLogOn();
                }
                else
                {
                    server.logOn(m_user, m_password);
                }
                // Any failure after logon disconnects the new server before it propagates. The
                // server is stored on the processor only after MPX and cache agent setup succeed.
                try
                {
                    if (m_bEnableMPX && server.isMPXAvailable())
                    {
                        if (m_profileName != null)
                        {
                            server.enableMPX(m_profileName);
                        }
                        else
                        {
                            server.enableMPX();
                        }
                    }
                    // An explicitly named cache agent must be found, or the connect fails. With
                    // auto-locate, no such check is made.
                    if (m_cacheAgentAddress != null && server.locateCacheAgent(m_cacheAgentAddress, m_cacheAgentPort) == null)
                    {
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_CACHE_AGENT_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_CACHE_AGENT_NOT_FOUND_FMT", new Object[] {command, m_cacheAgentAddress + ":" + new Integer(m_cacheAgentPort).toString()}));
                    }
                }
                catch (Throwable throwable)
                {
                    server.disconnect();
                    throw throwable;
                }
                m_processor.m_server = server;
                // Only "lock" and "exlock" lock the server; any other -mode value unlocks it. This
                // runs after the server is stored, so a failure here leaves the processor
                // connected.
                if (m_mode != null)
                {
                    ServerAdministration admin = server.getAdministration();
                    if (m_mode.equals("lock"))
                    {
                        admin.lockServer();
                    }
                    else if (m_mode.equals("exlock"))
                    {
                        admin.lockServerExclusively();
                    }
                    else
                    {
                        admin.unlockServer();
                    }
                }
            }
            catch (Throwable throwable)
            {
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[] {command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
            // Connect never returns rows.
            String result[][] = new String[0][0];
            return result;
        }

        /**
         * MPX is used by default whenever the server offers it.
         */
        private boolean                                                     m_bEnableMPX         = true;
        private String                                       m_mode;
        private String                                      m_profileName;
        private String m_originalCommand;
    }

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
                    m_configLabelName = findKVPs("-cfgl");
                    m_configPromotionStateName = findKVPs("-cfgp"); 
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

                // Without MPX the view's folder tree is not told of folders added since it was
                // read (add-folder adds to a copy of the tree), so it is read again here.
                view.refreshFolders();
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
        private Hashtable m_propertyValues = null;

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
            Hashtable propertyValues = new Hashtable();

            Object[] keys = m_propertyValues.keySet().toArray();
            
            for (int i = 0; i < keys.length; i++)
            {
                Property property = itemType.getProperties().find((String) keys[i]);

                if (property == null)
                    throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", 
                        new Object[] { this.m_command, keys[i] }));

                Object value = m_propertyValues.get(keys[i]);
                
                // Date values are converted with a null pattern; all other values stay as strings.
                if (property instanceof DateTimeProperty)
                    value = findDateTime((String) value, null);

                propertyValues.put(property, value);
            }
            
            // get items to be updated
            String[][] result = new String[0][0];

            try
            {
                ViewMemberCollection coll = executeWhereClause(m_processor.m_view, itemType);

                // apply the new values to every matching item
                Object[] items = coll.toArray();
                Object[] props = propertyValues.keySet().toArray();

                for (int i = 0; i < items.length; i++)
                    for (int j = 0; j < props.length; j++)
                        ((ViewMember) items[i]).setValue((Property) props[j], propertyValues.get(props[j]));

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

                m_propertyValues = this.findCommaSeparatedPropertyNameValues(idx, idx2);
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
        private Hashtable findCommaSeparatedPropertyNameValues(int idx, int idx2)
        {
            // parses a comma-separated list of: name = value
            String comma = ",";
            String equals = "=";

            // The list must not end with a comma.
            if (m_args[idx].equals(comma) || m_args[idx2].equals(comma))
                throw new ProtocolException.CommandExceptionEx().
                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                    new Object[] { this.m_command, comma, Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER") }));
            
            Hashtable propertyValues = new Hashtable();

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
                    propertyValues.put(m_args[i-2], decode(m_args[i]));
                else
                    propertyValues.put(m_args[i-3], decode(m_args[i-1]));
            }

            return propertyValues;
        }
    }

    /**
     * Removes every item of the named item type that matches the where clause, in one checkin
     * manager commit. The rows returned come from the output clause, or else from ViewMemberID,
     * DeletedUserID and DeletedTime.
     */
    private static final class BulkDelete extends Command {
        private String m_typeName = null;
        private boolean m_deleteLocal = false;

        private BulkDelete(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("delete");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                Type type = this.m_processor.m_server.getTypes().find(this.m_typeName);
                // The name must resolve to an item type. An unknown name or a non-item type is
                // rejected before any query runs.
                if (type == null || !(type instanceof Item.Type)) {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_typeName}));
                } else {
                    String[][] results = new String[0][0];

                    try {
                        ViewMemberCollection vmc = this.executeWhereClause(this.m_processor.m_view, type);
                        Object[] objs = vmc.toArray();
                        // The project settings are read before they are changed, so that the
                        // finally block can restore the caller's values.
                        boolean processItemRequired = this.m_processor.m_view.getProject().isProcessItemRequired();
                        boolean forceCheckinReasonRequired = this.m_processor.m_view.getProject().isForceCheckinReasonRequired();
                        CheckinManager manager = this.m_processor.m_view.createCheckinManager();

                        // The project's process item and checkin reason requirements are suspended for the bulk removal.
                        try {
                            this.m_processor.m_view.getProject().setProcessItemRequired(false);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(false);

                            for (int i = 0; i < objs.length; ++i) {
                                // The second argument carries the "local" flag from parse, so one
                                // flag applies to every matched item.
                                manager.remove((Item) objs[i], this.m_deleteLocal);
                            }

                            // All removals are sent in one commit, after the whole match list has
                            // been queued.
                            manager.commit();
                        } catch (Throwable t) {
                            if (t instanceof SDKRuntimeException) {
                                throw (SDKRuntimeException) t;
                            } else {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                            }
                        } finally {
                            // This restore runs even when remove or commit throws, so the project
                            // never keeps the suspended settings.
                            this.m_processor.m_view.getProject().setProcessItemRequired(processItemRequired);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(forceCheckinReasonRequired);
                        }

                        PropertyCollection pcoll1 = this.executeOutputClause(type);
                        if (pcoll1 == null) {
                            pcoll1 = new PropertyCollection();
                            pcoll1.add(type.getProperties().find("ViewMemberID"), false);
                            pcoll1.add(type.getProperties().find("DeletedUserID"), false);
                            pcoll1.add(type.getProperties().find("DeletedTime"), false);
                        }

                        // Results are read from the same collection that was deleted, so each row
                        // describes an item removed by this command.
                        results = this.getResults(vmc, pcoll1);
                    } catch (Throwable t) {
                        // An SDKRuntimeException passes through unchanged so its own message key
                        // survives. Anything else is wrapped as INVALID_COMMAND_STATE_FMT, with
                        // the stack trace text in the message.
                        if (t instanceof SDKRuntimeException) {
                            throw (SDKRuntimeException) t;
                        }

                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                    }

                    return results;
                }
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }

        protected void parse() {
            this.split(this.m_command);
            // canParse only checks the prefix, so "deletex ..." reaches this point and is rejected
            // because the first token must equal "delete" exactly.
            if (!this.m_args[0].equals("delete")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                // The second token is taken as the type name. Where and output clauses may follow
                // anywhere after it.
                this.m_typeName = this.m_args[1];

                try {
                    this.m_deleteLocal = this.found("local");
                    this.findOutputClause();
                    this.findWhereClause();
                } catch (Throwable t) {
                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0] + " " + CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

            }
        }
    }

    /**
     * Creates items of a non-file item type. Values come either inline after "values", or one item
     * per line from the file named after "from", with the fields split on the separator.
     */
    private static final class BulkInsert extends Command {
        private String m_typeName = null;
        private String[] m_propertyNames = null;
        private String[] m_propertyValues = null;
        private String m_fileName;

        private BulkInsert(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("insert");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected void parse() {
            this.split(this.m_command);
            if (!this.m_args[0].equals("insert")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                int i = -1;

                try {
                    // "into" must be exactly the second token, which fixes the type name at index
                    // 2.
                    if ((i = this.find("into")) != 1) {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, "into", Res.getString("ILLEGAL_COMMAND_BULK_INSERT_SPECIFIER")}));
                    }

                    this.m_typeName = this.m_args[2];
                    int to = this.findOutputClause();
                    // "values" is required even when the values come from a file, because its
                    // position ends the property name list.
                    if ((i = this.find("values")) == -1) {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, "values", Res.getString("ILLEGAL_COMMAND_BULK_INSERT_SPECIFIER")}));
                    }

                    // Property names run from index 3, or from the index findOutputClause returns,
                    // up to the token before "values". For example, with no output clause and
                    // "values" at index 5, names are read from tokens 3 to 4.
                    this.m_propertyNames = this.findCommaSeparatedPropertyNames(to == -1 ? 3 : to, i - 1);
                    if (this.m_propertyNames != null && this.m_propertyNames.length != 0) {
                        int find = this.find("from");
                        if (find == -1) {
                            this.m_propertyValues = this.findCommaSeparatedPropertyNames(i + 1, this.m_args.length - 1);
                            // Inline values must match the property names one to one, in order.
                            if (this.m_propertyValues == null || this.m_propertyValues.length != this.m_propertyNames.length) {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_args[find], Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                            }
                        } else {
                            // The file name is the token after "from". A "separator" keyword
                            // replaces the field separator with the token that follows it.
                            this.m_fileName = this.m_args[find + 1];
                            int separator = this.find("separator");
                            if (separator != -1) {
                                this.m_fieldSeparator = this.m_args[separator + 1];
                            }
                        }

                    } else {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_args[3], Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                    }
                } catch (Throwable t) {
                    // i may still be -1, or the index of a keyword that was not found, so it is
                    // clamped to the last argument before being used in the error text.
                    if (i < 0 || i >= this.m_args.length) {
                        i = this.m_args.length - 1;
                    }

                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[i] + " " + CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

            }
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                Type type = this.m_processor.m_server.getTypes().find(this.m_typeName);
                // File types are excluded, and only item types can be created here.
                if (type != null && type instanceof Item.Type && !(type instanceof File.Type)) {
                    PropertyCollection collection = new PropertyCollection();

                    for (int j = 0; j < this.m_propertyNames.length; ++j) {
                        Property prop = type.getProperties().find(this.m_propertyNames[j]);
                        // Calculated properties of any kind cannot be assigned, so naming one
                        // rejects the whole command before any item is created.
                        if (prop == null || prop.isCalculated() || prop.isClientCalculated() || prop.isServerCalculated() || prop.isGenericCalculated()) {
                            throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{this.m_command, this.m_propertyNames[j]}));
                        }

                        collection.add(prop, false);
                    }

                    ViewMemberCollection members = new ViewMemberCollection();
                    int i;
                    Property property;
                    // An inline insert creates a single item and saves it with update(). It does
                    // not use a checkin manager and does not suspend the project requirements.
                    if (this.m_propertyValues != null) {
                        Item item = ((Item.Type) type).createItem(this.m_processor.m_folder);

                        for (i = 0; i < collection.size(); ++i) {
                            property = (Property) collection.get(i);
                            item.setValue(property, property.coerce(this.m_propertyValues[i]));
                        }

                        item.update();
                        members.add(item, false);
                    } else {
                        // Every line is turned into an item before anything is checked in. A line
                        // whose field count differs from the name count therefore aborts the
                        // command with nothing committed.
                        String[] lines = this.readInputFile(this.m_fileName);

                        String[] fields;
                        for (i = 0; i < lines.length; ++i) {
                            String line = lines[i];
                            fields = this.split(line, this.m_fieldSeparator);
                            if (fields.length != collection.size()) {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{this.m_command, line}));
                            }

                            Item item = ((Item.Type) type).createItem(this.m_processor.m_folder);

                            for (int j = 0; j < collection.size(); ++j) {
                                property = (Property) collection.get(j);
                                item.setValue(property, property.coerce(fields[j]));
                            }

                            members.add(item, false);
                        }

                        // The settings are captured before the suspension so the finally block
                        // below can put them back.
                        boolean processItemRequired = this.m_processor.m_view.getProject().isProcessItemRequired();
                        boolean forceCheckinReasonRequired = this.m_processor.m_view.getProject().isForceCheckinReasonRequired();

                        // The project's process item and checkin reason requirements are suspended for the bulk checkin.
                        try {
                            this.m_processor.m_view.getProject().setProcessItemRequired(false);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(false);
                            CheckinManager manager = this.m_processor.m_view.createCheckinManager();

                            for (int j = 0; j < members.size(); ++j) {
                                manager.update((Item) members.getAt(j));
                            }

                            manager.commit();
                        } catch (Throwable t) {
                            if (t instanceof SDKRuntimeException) {
                                throw (SDKRuntimeException) t;
                            }

                            throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t)}), t);
                        } finally {
                            this.m_processor.m_view.getProject().setProcessItemRequired(processItemRequired);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(forceCheckinReasonRequired);
                        }
                    }

                    // ViewMemberID is appended so the default result shows the id of each new
                    // item. An output clause replaces the entire column set instead.
                    collection.add(type.getProperties().find("ViewMemberID"), false);
                    PropertyCollection pcoll2 = this.executeOutputClause(type);
                    if (pcoll2 != null) {
                        collection = pcoll2;
                    }

                    return this.getResults(members, collection);
                } else {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_typeName}));
                }
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }
    }

    /**
     * Compares the view with the workspace and commits the resulting merge actions. The scope is
     * the target folder, or the whole view when the folder is the root.
     */
    private static final class Synchronize extends Command {
        private Boolean m_direction;
        private boolean m_overwrite;
        private boolean m_attachNewLabel;
        private boolean m_notInViewFolders;

        private Synchronize(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("sync");
        }

        protected boolean canReturnResults() {
            // With "-q" the command still runs but is reported as producing no results.
            return !this.found("-q");
        }

        protected void parse() {
            this.split(this.m_command);
            if (!this.m_args[0].equals("sync")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                String direction = this.m_args[1];
                if (direction.equals("view") || direction.equals("workspace") || direction.equals("both")) {
                    this.m_overwrite = this.found("-o");
                    this.m_notInViewFolders = this.found("-nivf");
                    this.m_activeProcessItem = this.found("-active");
                    // A null direction means "both". The direction-specific action pass below is
                    // then skipped, and only overwrite handling and checkin options apply.
                    this.m_direction = direction.equals("view") ? Boolean.FALSE : (direction.equals("workspace") ? Boolean.TRUE : null);
                    this.findProcessItem();
                    this.m_markProcessItemComplete = this.found("-mark");
                    this.m_labelName = this.findKVPs("-vl");
                    this.m_attachNewLabel = this.found("-nomove");
                    this.m_codePage = this.findKVPs("-cp");
                    this.m_quiet = this.found("-q");
                    this.findLockType();
                    this.findRevisionComment();
                } else {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[1], Res.getString("ILLEGAL_COMMAND_SYNCHRONIZE_SPECIFIER")}));
                }
            }
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                String[][] results = new String[0][0];

                try {
                    Session session = new Session(this.m_processor.m_view);
                    // A scope is set only for a non-root folder. The root folder leaves the
                    // session at its own default scope.
                    if (this.m_processor.m_folder.getID() != this.m_processor.m_view.getRootFolder().getID()) {
                        session.setScope(new FolderScope(this.m_processor.m_folder));
                    }

                    session.getOptions().setFindNotInViewFolders(this.m_notInViewFolders);
                    session.compare();
                    ItemDifference[] differences = session.getDifferences();
                    int i;
                    ItemDifference difference;
                    int id;
                    // TRUE updates the workspace from the view, FALSE the view from the workspace.
                    if (this.m_direction != null) {
                        for (i = 0; i < differences.length; ++i) {
                            difference = differences[i];
                            id = difference.getDifferenceType().getID();
                            // Only these four difference type IDs receive an explicit action for
                            // this direction. Every other difference keeps the action the session
                            // assigned.
                            if (this.m_direction.equals(Boolean.TRUE) && (id == 9905 || id == 9910 || id == 9915 || id == 9950)) {
                                if (id == 9905) {
                                    difference.setAction(MergeAction.DELETE);
                                } else if (id == 9910) {
                                    difference.setAction(MergeAction.CHECKOUT_AND_OVERWRITE);
                                } else if (id == 9915) {
                                    difference.setAction(MergeAction.CHECKOUT);
                                } else {
                                    difference.setAction(MergeAction.MOVE_BACK);
                                }
                            }

                            // Only these four difference type IDs receive an explicit action for
                            // this direction.
                            if (this.m_direction.equals(Boolean.FALSE) && (id == 9925 || id == 9930 || id == 9935 || id == 9945)) {
                                if (id == 9925) {
                                    difference.setAction(MergeAction.DELETE);
                                } else if (id == 9930) {
                                    difference.setAction(MergeAction.CHECKIN_AND_OVERWRITE);
                                } else if (id == 9935) {
                                    difference.setAction(MergeAction.CHECKIN);
                                } else {
                                    difference.setAction(MergeAction.MOVE_BACK);
                                }
                            }
                        }
                    }

                    // Differences are fetched again after the direction pass. Difference type 9940
                    // is changed only with "-o", and only the "view" direction checks in over it.
                    // "workspace" and "both" check out and overwrite.
                    for (differences = session.getDifferences(), i = 0; i < differences.length; ++i) {
                        difference = differences[i];
                        if (difference.getDifferenceType().getID() == 9940 && this.m_overwrite) {
                            if (this.m_direction != null && !this.m_direction.equals(Boolean.TRUE)) {
                                difference.setAction(MergeAction.CHECKIN_AND_OVERWRITE);
                            } else {
                                difference.setAction(MergeAction.CHECKOUT_AND_OVERWRITE);
                            }
                        }
                    }

                    // Checkin options are needed only when the sync can write to the view, which
                    // is the "view" and "both" directions.
                    if (this.m_direction == null || this.m_direction.equals(Boolean.FALSE)) {
                        Item item = this.loadProcessItem();
                        Label label = this.findLabel(this.m_labelName);
                        CheckinOptions options = new CheckinOptions(this.m_processor.m_view);
                        options.setForceCheckin(this.m_force);
                        options.setMarkUnlockedFilesReadOnly(this.m_markWorkingFilesReadOnly);
                        if (item != null) {
                            options.setProcessItem(item);
                        }

                        options.setMarkProcessItemComplete(this.m_markProcessItemComplete);
                        options.setLockType(this.m_lockType);
                        if (this.m_revisionComment != null) {
                            options.setCheckinReason(this.m_revisionComment);
                        }

                        if (label != null) {
                            options.setRevisionLabel(label);
                        }

                        options.setAttachNewLabelsOnly(this.m_attachNewLabel);
                        if (this.m_codePage != null) {
                            options.setFileEncoding(Encoding.forName(this.m_codePage));
                        }

                        session.getOptions().setCheckinOptions(options);
                    }

                    // When the session cannot commit, nothing is written and the empty result is
                    // returned.
                    if (session.canCommit()) {
                        session.commit();
                        Vector vector = new Vector();
                        differences = session.getDifferences();

                        for (i = 0; i < differences.length; ++i) {
                            difference = differences[i];
                            // Differences left at IGNORE were not acted on, so they are not
                            // reported.
                            if (!difference.getAction().equals(MergeAction.IGNORE)) {
                                vector.add(difference);
                            }
                        }

                        // In quiet mode the commit still happens, but no rows are returned.
                        if (this.m_quiet) {
                            results = new String[0][0];
                        } else {
                            // There are five columns per row: merged item display name, merged
                            // item ID, action name, difference type description, and the name from
                            // getType().
                            results = new String[vector.size()][5];

                            for (int j = 0; j < vector.size(); ++j) {
                                difference = (ItemDifference) vector.get(j);
                                results[j][0] = difference.getMergedItem().getDisplayName();
                                results[j][1] = (new Integer(difference.getMergedItem().getID())).toString();
                                results[j][2] = difference.getAction().getName();
                                results[j][3] = difference.getDifferenceType().getDescription();
                                results[j][4] = difference.getType().getName();
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

                return results;
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }
    }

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
                    m_propertyNames = findCommaSeparatedPropertyNames(1, from - 1);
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
                    m_configLabelName = findKequalsV("label");
                    m_configPromotionStateName = findKequalsV("promotionstate");
                    // The datetime value is parsed with the optional pattern value.
                    m_cfgDate = findDateTime(findKequalsV("datetime"), findKequalsV("pattern"));
                }

                findWhereClause();

                int into = find("into");
                if (into != -1) {
                    m_fileName = decode(m_args[into + 1]);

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
                        m_sortPropertyNames = findCommaSeparatedPropertyNames(_order + 2, m_args.length - 1);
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
                        unSorted.add(viewMembers.getAt(i));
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
                ViewMember member = viewMembers.getAt(i);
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
            arm.populate(parentsToPopulateNonDefault, type);
            for (int i = 0; i < toPopulate.length; i++) {
                Folder folder = (Folder) toPopulate[i];
                write(leaves, folder.getType().getName(), folder.getName(), false, arm.getRights(folder));
                write(leaves, folder.getType().getName(), folder.getName(), true, arm.getRights(folder, type));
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

    /**
     * Represents the set-personal-options command.
     */
    private static final class PersonalOptions extends Command {

        private PersonalOptions(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            // A prefix match only routes the command here, so a token such as
            // "set-personal-optionsX" is accepted at this stage and then rejected in parse, which
            // needs the first token to match exactly.
            return m_command.startsWith("set-personal-options");
        }

        protected boolean canReturnResults() {
            return false;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("set-personal-options")) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[0],
                                                Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}));
            }

            // now validate the arguments
            if (m_args.length == 1 || m_args.length == 3 || m_args.length > 4) {
                // Only two shapes pass: two tokens (a bare option name) or four tokens (name, "=",
                // value). One token, three tokens or more than four are rejected, and the last
                // token is reported as the offending one.
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[m_args.length - 1],
                                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }

            // make sure that the arguments from args[2] on make sense.
            if (m_args.length > 3 && !m_args[2].equals("=")) {
                // Only the four-token form gets here, and its third token must be exactly "=", so
                // "a = b" is accepted but "a : b" is not.
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[2],
                                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
        }

        protected String[][] execute() {
            // Every call to execute parses the command string again, so the fields always reflect
            // the current command text.
            parse();
            try {
                CylaVanClientOptions opts = CylaVanClientOptions.getDefault();
                String key = m_args[1];
                // Exactly one leading "-" or "/" is stripped, so "-x" and "/x" both store as "x",
                // while "--x" stores as "-x".
                if (key.startsWith("-") || key.startsWith("/")) {
                    key = key.substring(1);
                }
                // a bare option name is stored as "true"
                opts.setComponentOption("CommandProcessor", key, m_args.length == 4 ? decode(m_args[3]) : "true");
                // The option is persisted right away, and any IOException from saving is rethrown
                // as a command exception that carries the stack trace text.
                opts.save();
            } catch (IOException e) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE(null, CommandProcessor.printStackTrace(e), e);
            }
            // This command yields no rows, which matches canReturnResults returning false.
            return new String[0][0];
        }
    }

    /**
     * Represents the describe command.
     */
    private static final class DescribeSchema extends Command {
        private boolean m_types = false;
        private String m_typeName = null;

        private DescribeSchema(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            // A prefix match only routes the command here; parse still requires the first token to
            // be exactly "describe".
            return m_command.startsWith("describe");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("describe")) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[0],
                                                Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}));
            }
            try {
                // A lone "describe" lists every type. Otherwise the second token names one type,
                // and any later tokens are ignored.
                m_types = m_args.length == 1;
                if (!m_types) {
                    m_typeName = m_args[1];
                }
            } catch (Throwable t) {
                // SDK exceptions pass through unchanged, and any other failure is wrapped as a
                // command exception.
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx().
                            nwSDKRE("INVALID_COMMAND_STATE_FMT",
                                    Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                            new Object[]{m_command, "",
                                                    Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}), t);
                }
            }
        }

        protected String[][] execute() {
            parse();
            String[][] result = new String[0][0];
            // Both a server and a view must be set, even though only the server is read below.
            if (m_processor.m_server == null || m_processor.m_view == null) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                        new Object[]{m_command}));
            } else {
                if (m_typeName != null) {
                    Type type = m_processor.m_server.getTypes().find(m_typeName);
                    if (type == null) {
                        throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT",
                                        Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT",
                                                new Object[]{m_command, m_typeName}));
                    }
                    PropertyCollection props = type.getProperties();
                    // Row 0 holds the column names and each property takes one row after it, so a
                    // type with 5 properties gives a 6 by 17 table.
                    result = new String[props.size() + 1][17];
                    result[0][0] = "typeName";
                    result[0][1] = "typeID";
                    result[0][2] = "propertyName";
                    result[0][3] = "propertyID";
                    result[0][4] = "propertyTypeName";
                    result[0][5] = "clientCalculated";
                    result[0][6] = "serverCalculated";
                    result[0][7] = "stored";
                    result[0][8] = "enabled";
                    result[0][9] = "disabled";
                    result[0][10] = "userModifiable";
                    result[0][11] = "userCustomized";
                    result[0][12] = "userDefined";
                    result[0][13] = "required";
                    result[0][14] = "viewSpecific";
                    result[0][15] = "revisionIndependent";
                    result[0][16] = "propertyDisplayName";
                    for (int i = 0; i < props.size(); i++) {
                        Property prop = (Property) props.get(i);
                        result[i + 1][0] = type.getName();
                        // The class ID is written as a decimal string so that every cell in the
                        // table is a String.
                        result[i + 1][1] = Integer.toString(type.getClassID());
                        result[i + 1][2] = prop.getName();
                        result[i + 1][3] = Integer.toString(prop.getID());
                        result[i + 1][4] = prop.getPropertyTypeName();
                        result[i + 1][5] = Variant.toBoolean(prop.isClientCalculated()).toString();
                        result[i + 1][6] = Variant.toBoolean(prop.isServerCalculated()).toString();
                        result[i + 1][7] = Variant.toBoolean(prop.isStored()).toString();
                        result[i + 1][8] = Variant.toBoolean(prop.isEnabled()).toString();
                        result[i + 1][9] = Variant.toBoolean(prop.isDisabled()).toString();
                        result[i + 1][10] = Variant.toBoolean(prop.isUserModifiable()).toString();
                        result[i + 1][11] = Variant.toBoolean(prop.isUserCustomized()).toString();
                        result[i + 1][12] = Variant.toBoolean(prop.isUserDefined()).toString();
                        result[i + 1][13] = Variant.toBoolean(prop.isRequired()).toString();
                        result[i + 1][14] = Variant.toBoolean(prop.isViewSpecific()).toString();
                        result[i + 1][15] = Variant.toBoolean(prop.isRevisionIndependent()).toString();
                        result[i + 1][16] = prop.getDisplayName();
                    }
                } else {
                    TypeCollection types = m_processor.m_server.getTypes();
                    // Row 0 holds the column names and each type takes one row after it, so 3
                    // types give a 4 by 6 table.
                    result = new String[types.size() + 1][6];
                    result[0][0] = "typeName";
                    result[0][1] = "typeID";
                    result[0][2] = "branchable";
                    result[0][3] = "attachmentContainer";
                    result[0][4] = "component";
                    result[0][5] = "supportsMPX";
                    for (int i = 0; i < types.size(); i++) {
                        Type type = (Type) types.get(i);
                        result[i + 1][0] = type.getName();
                        result[i + 1][1] = Integer.toString(type.getClassID());
                        result[i + 1][2] = Variant.toBoolean(type.isBranchable()).toString();
                        result[i + 1][3] = Variant.toBoolean(type.isAttachmentContainer()).toString();
                        result[i + 1][4] = Variant.toBoolean(type.isComponentType()).toString();
                        result[i + 1][5] = Variant.toBoolean(type.isMPXSupported()).toString();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Compares two checkouts of the same file set and returns one 11-column row per file: 0-3
     * name, view version, ISO 8601 modified time and character set ID of the first side; 4-7 the
     * same for the second side; 8 the result directive; 9 the parent folder hierarchy; 10 the diff
     * text, the byte-compare result or an I/O error message.
     */
    private static final class DiffFiles extends Command {
    	//Defaults
    	private File.EOLFormat m_eol = File.EOLFormat.PLATFORM;
    	ColumnMask[] m_masks = null;
    	
    	//diff Flags
    	private int m_flags = 0;
    	private int m_tabStops = 4;
    	private int m_contextLines = -1;
    	private boolean m_showLineNumbers = true;
    	private boolean m_differences = true;
    	
    	//Dirs
    	private java.io.File m_temp ;
    	private java.io.File m_tempEx;
    	
    	//versions
    	private String m_versionLabelNameEx;
    	private String m_versionPromotionStateNameEx;
    	private int m_versionNumberEx = -1;
    	private DateTime m_versionDateEx;
    	
    	private static final String DIR_PREFIX = "STCMD.DIFF";
    	
		private DiffFiles(String command, CommandProcessor processor) {
            super(command, processor);
            //Defaults to the JVM's file encoding
            m_codePage = System.getProperty("file.encoding");
        }
		/**
		 * This accepts any command that starts with "diff", such as "diffx", but parse() still
		 * rejects it because the first argument must equal "diff".
		 */
		protected boolean canParse() {
			return m_command.startsWith("diff");
		}
		
		protected boolean canReturnResults() {
			return true;
		}
		
		protected String[][] execute(){
			boolean extraServer = false;
			parse();
			// A server and view must already be set unless -p is given; a connection opened here
			// is dropped again in the finally block.
			if (m_processor.m_server == null || m_processor.m_view == null) {
				if (found("-p")) {
					extraServer = doConnect();
				} else {
					throw new ProtocolException.CommandExceptionEx()
					.nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
							Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] { m_command }));
				}
			}
			
			ViewMemberCollection vmc = new ViewMemberCollection();
			String cfgFile1Arr[][] = new String[0][0];
			
			Folder cfgFolder;
			try {
				cfgFolder = findRolledBackConfiguration();
			} catch (RuntimeException e) {
				if (extraServer) {
					new CommandProcessor.Disconnect("disconnect", m_processor).execute();
				}
				throw e;
			}
			View v = cfgFolder.getView();
			boolean rpl = true;
			
			// Column 8 values: "0" means no differences, "1" means the file was found on one side
			// only or not compared, and "2" means the sides differ.
			final String directive2 = new Integer(0).toString();
			final String directive3 = new Integer(1).toString();
			final String directive4 = new Integer(2).toString();
			
			String oldRoot = "";
			String sts = StatusMethod.getCentralStatusDirectory();
			try {
				m_temp = createTempFolder(getTempRootPath());
				// The subset is taken first: it applies -rp or -fp, so the view's working path
				// below is the one the command names, and its status filter reads the working
				// files' statuses before the status directory is switched.
				Vector subset = matchingSubset(v, cfgFolder);
				// Only files with a non-negative ID are compared, as co checks out only those: a
				// file not yet in the view has no revision to check out.
				for (int j = subset.size() - 1; j >= 0; j--) {
					if (((File) subset.get(j)).getID() < 0)
						subset.remove(j);
				}
				// Checkout status goes to the throwaway folder while this command runs; the
				// previous directory is restored in the finally block.
				StatusMethod.setCentralStatusDirectory(m_temp.getAbsolutePath());
				// With no version options at all, the second side is the view's own working path
				// instead of a second temp checkout.
				if (m_versionLabelName == null &&
					m_versionDate == null &&
					m_versionPromotionStateName == null &&
					m_versionNumber == -1 &&
					m_versionLabelNameEx == null &&
					m_versionDateEx == null &&
					m_versionPromotionStateNameEx == null &&
					m_versionNumberEx == -1) {
					rpl = true;
					m_tempEx = new java.io.File(v.getPath());
				} else {
					rpl = false;
					m_tempEx = createTempFolder(getTempRootPath());
				}
				File[] versions1;
				File[] filesForExclusiveLockAtSubmit;
				CheckoutOptions co = new CheckoutOptions(v);
				co.setForceCheckout(true);
				co.setEOLFormat(m_eol);
				if (m_codePage != null) {
					co.setFileEncoding(Encoding.forName(m_codePage));
				}
				vmc.addAll(subset, false);
				oldRoot = v.getAlternatePath();
				v.getRootFolder().setAlternatePathFragment(m_temp.getAbsolutePath());
				// The first checkout uses the "Ex" versions. If more than one selector is set, the
				// date wins, then the label, then the view version, then the promotion state.
				if (m_versionLabelNameEx != null ||
					m_versionDateEx != null ||
					m_versionPromotionStateNameEx != null ||
					m_versionNumberEx != -1) {
						Label l = findLabel(m_versionLabelNameEx);
						PromotionState ps = findPromotionState(m_versionPromotionStateNameEx);
						if (m_versionDateEx != null) {
							co.setCheckoutByDate(m_versionDateEx);
						} else if (l != null) {
							co.setCheckoutByLabel(l);						
						} else if (m_versionNumberEx != -1){
							co.setCheckoutByViewVersion(m_versionNumberEx);
						} else if (ps != null) {
							co.setCheckoutByPromotionState(ps);
						}	
				}
				
				CheckoutManager cm = v.createCheckoutManager(co);
				// Every row must get column 9 set before sort(), which compares that column.
				cfgFile1Arr = new String[vmc.size()][11]; 
				cm.checkout((File[]) vmc.toArray(new File[subset.size()]));
				versions1 = cm.commit();
				
				co = new CheckoutOptions(v);
				co.setForceCheckout(true);
				co.setEOLFormat(m_eol);
				if (m_codePage != null) {
					co.setFileEncoding(Encoding.forName(m_codePage));
				}
				
				filesForExclusiveLockAtSubmit = versions1;
				
				boolean performCO = false;
				if (m_versionLabelName != null ||
					m_versionDate != null ||
					m_versionPromotionStateName != null ||
					m_versionNumber != -1) {
					performCO = true;
					Label l = findLabel(m_versionLabelName);
					PromotionState ps = findPromotionState(m_versionPromotionStateName);
					if (m_versionDate != null) {
						co.setCheckoutByDate(m_versionDate);
					} else if (l != null) {
						co.setCheckoutByLabel(l);						
					} else if (m_versionNumber != -1){
						co.setCheckoutByViewVersion(m_versionNumber);
					} else if (ps != null) {
						co.setCheckoutByPromotionState(ps);
					}						
					// The second checkout is written under m_tempEx so it does not overwrite the
					// first one in m_temp.
					v.getRootFolder().setAlternatePathFragment(m_tempEx.getAbsolutePath());
				}
				
				if (performCO) {
					cm = v.createCheckoutManager(co);
					cm.checkout((File[]) vmc.toArray(new File[subset.size()]));
					filesForExclusiveLockAtSubmit = cm.commit();
				}
			
				Hashtable filesInTempDir1 = new Hashtable();
				for (int iCtr = 0; iCtr < versions1.length; iCtr++) {
					filesInTempDir1.put(new Integer(versions1[iCtr].getItemID()), versions1[iCtr]);
				}
				Hashtable filesInTempDir2 = new Hashtable();
				for (int iCtr = 0; iCtr < filesForExclusiveLockAtSubmit.length; iCtr++) {
					filesInTempDir2.put(new Integer(filesForExclusiveLockAtSubmit[iCtr].getItemID()), filesForExclusiveLockAtSubmit[iCtr]);
				}
				Hashtable filesInVersionConfig = new Hashtable();
				File[] filesInVersionConfigArray = (File[]) subset.toArray(new File[subset.size()]);
				for (int iCtr = 0; iCtr < filesInVersionConfigArray.length; iCtr++ ) {
					// Files in the subset that neither checkout returned still get a row: name,
					// directive "1" and folder only.
					if (	!filesInTempDir1.containsKey(new Integer(filesInVersionConfigArray[iCtr].getID()))  &&
							!filesInTempDir2.containsKey(new Integer(filesInVersionConfigArray[iCtr].getID())) ) {
						filesInVersionConfig.put(new Integer(filesInVersionConfigArray[iCtr].getID()), filesInVersionConfigArray[iCtr]);						
					}
				}
				
				Object[] keysVC = filesInVersionConfig.keySet().toArray();
				int outputIndex = 0;
				for (int iCtr = 0; iCtr < keysVC.length; iCtr++) {
					File file = (File) filesInVersionConfig.get((Integer) keysVC[iCtr]);
					cfgFile1Arr[outputIndex][0] = file.getName();
					cfgFile1Arr[outputIndex][8] = directive3;
					cfgFile1Arr[outputIndex][9] = file.getParentFolderHierarchy();
					outputIndex++;
				}
	
				Object[] keys1 = filesInTempDir1.keySet().toArray();
				for (int iCtr = 0; iCtr < keys1.length; iCtr++) {
					try {
						Integer id1 = (Integer) keys1[iCtr];
						File file1 = (File) filesInTempDir1.get(id1);
						cfgFile1Arr[outputIndex][0] = file1.getName();
						cfgFile1Arr[outputIndex][1] = new Integer(file1.getViewVersion()).toString();
						cfgFile1Arr[outputIndex][2] = file1.getModifiedTime().toISO8601String();
						cfgFile1Arr[outputIndex][3] = new Integer(file1.getCharacterSet().getID()).toString();					
						File file2 = (File) filesInTempDir2.get(id1);
						if (file2 != null) {
							cfgFile1Arr[outputIndex][4] = file2.getName();
							cfgFile1Arr[outputIndex][5] = new Integer(file2.getViewVersion()).toString();
							cfgFile1Arr[outputIndex][6] = file2.getModifiedTime().toISO8601String();
							cfgFile1Arr[outputIndex][7] = new Integer(file2.getCharacterSet().getID()).toString();
						} else {
							cfgFile1Arr[outputIndex][8] = directive3;
						}
						cfgFile1Arr[outputIndex][9] = file1.getParentFolderHierarchy();
						// The alternate path decides where getFullName() resolves, so f1 must be
						// built before the path is switched to m_tempEx.
						v.setAlternatePath(m_temp.getAbsolutePath());
						java.io.File f1 = new java.io.File(file1.getFullName());
						java.io.File f2 = f1;
						if (file2 != null) {
							v.setAlternatePath(m_tempEx.getAbsolutePath());
							f2 = new java.io.File(file2.getFullName());
						}
						// The two references are equal only when file2 is null, so this marks
						// files present on the first side only.
						if (f1 == f2) {
							cfgFile1Arr[outputIndex][8] = directive3;
						} else {
							if (f1.exists() && f2.exists()) {
								// Binary and Unicode files are compared byte by byte. cmp returns
								// -1 when they match; any other value is stored as text in column
								// 10.
								if ( FileUtils.isBinary(f1) ||
									 FileUtils.isBinary(f2) ||
									 FileUtils.isUnicode(f1) ||
									 FileUtils.isUnicode(f2)) {
									long l = FileUtils.cmp(f1, f2);
									cfgFile1Arr[outputIndex][8] = (l==-1) ? directive2 : directive4;
									if (l != -1) {
										cfgFile1Arr[outputIndex][10] = new Long(l).toString();
									}
								} else {
									BasicCompare cmp = new BasicCompare(m_flags,m_masks);
							       	// Both sides are read with file1's blank keywords so they are
							       	// normalized the same way.
							       	File.Keyword kp[] = null;
							       	if (file1.getUsesKeywords()) {
							       		kp = file1.getBlankKeywords();
							       	}
							        ParsedCharSequence seq1 = parseFile(f1, kp, m_codePage);
							        ParsedCharSequence seq2 = parseFile(f2, kp, m_codePage);
							        CylaVanDiff diff = new CylaVanDiff();
							        EditCollection edits = diff.diff(seq1, seq2, cmp);
							        cfgFile1Arr[outputIndex][8] = (edits.size() == 0) ? directive2 : directive4;
							        if (edits.size() != 0 && m_differences) {
							        	BufferedWriter out = null;
							        	try {
							        		ByteArrayOutputStream boas = new ByteArrayOutputStream();
											out = new BufferedWriter(new OutputStreamWriter(boas));
							        		ConsoleWriter writer = new ConsoleWriter(out, m_showLineNumbers, m_tabStops,m_contextLines, seq1, seq2);
							        		writer.write(edits, seq1.getSize(), seq2.getSize());
							        		out.newLine();
							        		out.flush();
								        	cfgFile1Arr[outputIndex][10] = boas.toString();	
							        	} finally {
							        		out.close();
							        	}
							        	
							        }
								}
							} else {
								cfgFile1Arr[outputIndex][8] = directive3;
							}
						}
						filesInTempDir1.remove(id1);
						// Removing the ID here keeps the file from also showing up as a
						// second-side-only row in the next loop.
						filesInTempDir2.remove(id1);
					} catch (IOException ioe) {
						cfgFile1Arr[outputIndex][10] = ioe.getMessage();
					} finally {
						outputIndex++;
					}
				}
				
				Object[] keys = filesInTempDir2.keySet().toArray();
				for (int iCtr = 0; iCtr < keys.length; iCtr++) {
					File file = (File) filesInTempDir2.get((Integer) keys[iCtr]);
					cfgFile1Arr[outputIndex][4] = file.getName();
					cfgFile1Arr[outputIndex][5] = new Integer(file.getViewVersion()).toString();
					cfgFile1Arr[outputIndex][6] = file.getModifiedTime().toISO8601String();
					cfgFile1Arr[outputIndex][7] = new Integer(file.getCharacterSet().getID()).toString();
					cfgFile1Arr[outputIndex][8] = directive3;
					cfgFile1Arr[outputIndex][9] = file.getParentFolderHierarchy();
					outputIndex++;
				}
			} catch (Throwable thr) {
				if (thr instanceof SDKRuntimeException) {
					throw (SDKRuntimeException) thr;
				} else {
					throw new ProtocolException.CommandExceptionEx()
							.nwSDKRE("INVALID_COMMAND_STATE_FMT",
									Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[] { m_command, CommandProcessor.printStackTrace(thr) }), thr);
				}
			} finally {
				try {
					StatusMethod.setCentralStatusDirectory(sts);
				} catch (IOException ioe) {
					//Eat exception
				}
				removeFolderTree(m_temp);
				// When rpl is true, m_tempEx is the view's working folder, so it must not be
				// deleted.
				if (!rpl) {
					removeFolderTree(m_tempEx);
				}
				v.setAlternatePath(oldRoot);
				v.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
				cfgFolder.setAlternatePathFragment(m_folderPath);

				// A view opened for a rolled-back configuration is closed here only when the
				// processor's own view is the tip.
				if (m_processor.m_view.getConfiguration().isTip() && !v.getConfiguration().isTip()) {
	        		//Close this view
	        		v.close();
	        	}
	        	CommandProcessor.Disconnect act = null;
	        	if (extraServer) {
	        		act = new CommandProcessor.Disconnect("disconnect", m_processor);
	        	}
	        	if (act != null){
					act.execute();
				}
			}

			return sort(cfgFile1Arr);
		}
		
		/**
		 * This is a stable insertion sort on column 9 using case-sensitive String.compareTo. Equal
		 * folders keep their input order. It costs O(n²).
		 */
		private String[][] sort(String[][] arr1) {
			Vector arr2 = new Vector();
			for (int iCtr = 0; iCtr < arr1.length; iCtr++) {
				boolean inserted = false;
				String[] original = arr1[iCtr];
				String originalPath = original[9];
				for (int jCtr = 0; jCtr < arr2.size(); jCtr++) {
					String[] sorted = (String[]) arr2.get(jCtr);
					String sortedPath = sorted[9];
					String newPath = originalPath;
					if (newPath.compareTo(sortedPath) < 0) {
						arr2.add(jCtr, original);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					arr2.add(original);
				}
			}
			return (String[][]) arr2.toArray(new String[0][0]);
		}

		/**
		 * Returns the values after "/str" and then after "-str", so the order follows the prefix
		 * rather than the position in the command. A match past m_farthestOption moves that marker
		 * forward by two, for the flag and its value.
		 */
		private String [] findOption(String str) {
			Vector v = new Vector();
			Vector varieties = new Vector();
			varieties.add(new StringBuffer().append("/").append(str).toString());
			varieties.add(new StringBuffer().append("-").append(str).toString());
			for (int iCtr = 0; iCtr < varieties.size() ; iCtr++) {
				String cur = (String)varieties.get(iCtr);
				for (int jCtr = 0; jCtr < m_args.length; jCtr++) {
					if (m_args[jCtr].equals(cur)) {
						v.add(m_args[jCtr + 1]);
						if (m_farthestOption < jCtr) {
							m_farthestOption+= 2;
						}
					}
				}
			}
			return (String[])v.toArray(new String[0]);
		}
		
		protected void parse() {
			//Split the command into an array of String based on spaces 
			split(m_command);

			//Check the command's syntax - must start with diff
			if (!m_args[0].equals("diff")) {
				throw new ProtocolException.CommandExceptionEx()
					.nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
			}
			
			try {
												
				//Case sensitive folder matching
				m_processor.m_caseSensitiveFolders = found(new String[]{"caseSensitiveFolders", "-csf"});
				
				//Now scan through the command and flag recurse
				m_recurseFolders = found("-is");
				
				//Case sensitive folder matching (checked again)
				m_processor.m_caseSensitiveFolders = found(new String[]{"caseSensitiveFolders", "-csf"});						

				//Check the Configuration 
				m_configLabelName = findKVPs ("-cfgl");
				m_configPromotionStateName = findKVPs ("-cfgp");
				m_cfgDate = findDateTime ( findKVPs ("-cfgd"), findKVPs ("-pattern"));
									
				// "off" sets no EOL conversion (null); a missing or unknown value keeps PLATFORM.
				String eol = findKVPs ("-eol");
				if ("cr".equals(eol)) {
					m_eol = File.EOLFormat.FIXED_CR;
				} else if ("lf".equals(eol)) {
					m_eol = File.EOLFormat.FIXED_LF;
				} else if ("crlf".equals(eol)) {
					m_eol = File.EOLFormat.FIXED_CRLF;
				} else if ("off".equals(eol)) {
					m_eol = null;
				}

				//Try to connect to the server.
				findProject();
				
				//Encryption
				findEncryption();

				//Alternate paths
				findAlternatePaths();
				
				// Cache file status?
				findFileStatus (null); // [true, false, null]
				
				//Check for command flags
				m_flags = 0;
				// Only one whitespace mode applies: -b takes precedence over -w, which takes
				// precedence over -Bpvcs.
				if (find(new String[]{"-b", "-w", "-Bpvcs"}) != -1) {
					if (found("-b")) {
						m_flags |= 0x1a;
					} else if (found("-w")) {
						m_flags |= 0x15;
					} else if (found("-Bpvcs")) {
						m_flags |= 0x11;
					}
				}
				if (found("-i")) {
					m_flags |= 0x100; 
				}

				//-m start-end[(numeric)],...
				Vector v = new Vector();
				// Example: "10-20,30-40(numeric)" gives masks (10,20,false) and (30,40,true). An
				// entry without a dash or with non-numeric bounds throws and is reported as a
				// syntax error by the catch below.
				String maskStr = findKVPs("-m");
				if (maskStr != null) {
					String arr[]  = split(maskStr,",");
					for (int iCtr = 0; iCtr < arr.length; iCtr++) {
						String curArg = arr[iCtr].trim();
						boolean numeric = curArg.endsWith("(numeric)");
						int dashIdx = curArg.indexOf("-");
						int caretIdx = -1;
						int start = new Integer(curArg.substring(0,dashIdx));
						int end;
						if (numeric) {
							caretIdx = curArg.indexOf("(");
							end = new Integer(curArg.substring(dashIdx+1,caretIdx));
						} else {
							end = new Integer(curArg.substring(dashIdx+1));
						}
						v.add(new ColumnMask(start,end,numeric));
					}
				}
				if (v.size() > 0) {
					m_masks  = (ColumnMask[]) v.toArray(new ColumnMask[0]);
				}
				
				String tabsStr = findKVPs("-t");
				if (tabsStr != null) {
					// Non-numeric -t or -c values throw NumberFormatException, which is wrapped as
					// a syntax error.
					m_tabStops = new Integer(tabsStr);
				}

				String contextStr = findKVPs("-c");
				if (contextStr != null) {
					m_contextLines = new Integer(contextStr);	
				}
				
				//-cp ASCII
				if (found("-cp")) {
					m_codePage = findKVPs("-cp");
				}
				
				m_showLineNumbers = !found("-n");
				
				m_differences = !found("-nd");
					
				m_versionLabelName = findKVPs("-vl");
				m_versionDate =  findDateTime(findKVPs("-vd"), findKVPs("-pattern"));
				m_versionPromotionStateName = findKVPs("-vp");
				String versionNumber = findKVPs("-vn");
				if (versionNumber != null) {
					m_versionNumber = Integer.parseInt(versionNumber);
				}
				
				String [] vlExOpt = findOption("vl");
				String [] vdExOpt = findOption("vd");				
				String [] vpExOpt = findOption("vp");				
				String [] vnExOpt = findOption("vn");				
				// When a version flag is given twice, the value findKVPs returned moves to the
				// "Ex" field for the first checkout, and the second match becomes the other side.
				if (vlExOpt.length == 2) {
					String decoded = decode(vlExOpt[1]);
					m_versionLabelNameEx = m_versionLabelName;
					m_versionLabelName = decoded;
				}
				if (vdExOpt.length == 2) {
					DateTime decoded = findDateTime(decode(vdExOpt[1]), findKVPs("-pattern"));
					m_versionDateEx = m_versionDate;
					m_versionDate = decoded;
				}
				if (vpExOpt.length == 2) {
					String decoded = decode(vpExOpt[1]);
					m_versionPromotionStateNameEx = m_versionPromotionStateName;
					m_versionPromotionStateName = decoded;
				}
				if (vnExOpt.length == 2) {
					int decoded = Integer.parseInt(vnExOpt[1]);
					m_versionNumberEx = m_versionNumber;
					m_versionNumber = decoded;
				}
				
				findFilePatterns();
				
				validateGrammar();
			} catch (Throwable thr) {
				if (thr instanceof SDKRuntimeException) {
					throw (SDKRuntimeException) thr;
				} else {
					throw new ProtocolException.CommandExceptionEx()
							.nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
									Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, CommandProcessor.printStackTrace(thr), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), thr);
				}
			}
		}

		/**
		 * The finally block closes the reader as soon as the constructor returns, so the sequence
		 * must have read its input by then.
		 */
		private ParsedCharSequence parseFile(java.io.File f,File.Keyword[] kp, String encoding) throws IOException {
			Reader r = null;
			try {
				r = new InputStreamReader(new FileInputStream(f), encoding);
				if (kp != null) {
					r = new File.KeywordReader(new LineReader(r), kp, false, null);
				}
				return new ParsedCharSequence(new BufferedReader(r));
			} finally {
				r.close();
			}
		}
		
		/**
		 * Children are removed first because a directory only deletes when empty; failed deletes
		 * are ignored.
		 */
		private static void removeFolderTree(java.io.File dir) {
			if (!dir.exists()) {
				return;
			}
			java.io.File[] f = dir.listFiles();
			if (f != null) {
				for (int iCtr = 0; iCtr < f.length; iCtr++) {
					if (!f[iCtr].isDirectory()) {
						f[iCtr].delete();
					} else {
						removeFolderTree(f[iCtr]);
					}
				}
			}
			dir.delete();
		}

		private static java.io.File getTempRootPath() {
			return new java.io.File(Platform.getTempDirectoryPath());
		}

		/**
		 * Synchronized so concurrent calls in this JVM cannot claim the same name. The name is
		 * DIR_PREFIX plus the current time in hex milliseconds, bumped by one until the name is
		 * unused.
		 */
		private synchronized static java.io.File createTempFolder(final java.io.File parent) {
			long now = System.currentTimeMillis();
			for (; ; now++) {
				java.io.File tempFolder = new java.io.File(parent, DIR_PREFIX + Long.toHexString(now));
				if (!tempFolder.exists()) {
					tempFolder.mkdirs();
					return tempFolder;
				}
			}
		}
	}
}
