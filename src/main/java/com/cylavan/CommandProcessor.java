package com.cylavan;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.DateTime;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.UTF8;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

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

    private CommandProcessorListener m_listener;
    private Server m_server;
    private View m_view;
    private Folder m_folder;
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
                    command, null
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

    abstract static class Command {
        protected String[] m_args;
        private Hashtable m_prmtrs = new Hashtable();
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
        protected String m_cfgLblNm = null;
        protected String m_cfgPrmtnSttNm = null;
        protected DateTime m_cfgDate = null;
        protected DateTime m_vrsnDate = null;
        protected String m_vrsnLblNm = null;
        protected String m_vrsnPrmtnSttNm = null;
        protected int m_vrsnNbr = -1;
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
        protected int m_farthestOption = -1;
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
                    m_prmtrs.put(opt, opt);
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
            m_prmtrs.remove("x");
            m_prmtrs.remove("stop");
            if (m_prmtrs.size() == 0) {
                return;
            }
            String[] unsupported = (String[]) m_prmtrs.keySet().toArray(new String[0]);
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
            boolean result = lowercase.equals("on") || lowercase.equals("true") || lowercase.equals("1");
            return result;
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
                    m_prmtrs.remove(option.substring(1));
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
    }
}
