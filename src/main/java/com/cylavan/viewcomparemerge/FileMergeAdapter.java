package com.cylavan.viewcomparemerge;

import com.cylavan.CheckoutManager;
import com.cylavan.Item;
import com.cylavan.LiveObject;
import com.cylavan.Property;
import com.cylavan.PropertyCollection;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.util.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * FileMergeAdapter provides an abstract view of some
 * particular application that can be used to merge
 * text files. Subclasses must implement specific
 * parameter substitution templates for their tool.
 */
public abstract class FileMergeAdapter{
    /**
     * Substitute token for the source file name,
     * The source version is the "User's version".
     */
    public static final String PARAM_SOURCE_FILE = "$source"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Substitute token for the target file name,
     * The target version is the "Branch version".
     */
    public static final String PARAM_TARGET_FILE = "$target"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Substitute token for the source ancestor file name,
     * The source ancestor version is used for 3-way and
     * 4-way merge. It is not used for 2-way merge.
     */
    public static final String PARAM_SOURCE_ANCESTOR = "$sourceAncestor"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Substitute token for the target ancestor file name,
     * The target ancestor version is used for 4-way merge.
     * It is not used for 2-way or 3-way merge.
     */
    public static final String PARAM_TARGET_ANCESTOR = "$targetAncestor"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Substitute token for the common ancestor file name,
     * The common ancestor version is used for 3-way and
     * 4-way merge. It used instead of PARAM_SOURCE_ANCESTOR
     * and PARAM_TARGET_ANCESTOR when the version used by
     * the source and target branch were the same.
     */
    public static final String PARAM_COMMON_ANCESTOR = "$ancestor"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Substitute token for the merge result file name.
     */
    public static final String PARAM_OUTPUT_FILE = "$result"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Alternate substitute token for PARAM_SOURCE_FILE,
     * used in template options for a specific file merge
     * application.
     */
    protected static final String OPTION_PARAM_SOURCE_FILE = "$usertip"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Alternate substitute token for PARAM_TARGET_FILE,
     * used in template options for a specific file merge
     * application.
     */
    protected static final String OPTION_PARAM_TARGET_FILE = "$branchtip"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Alternate substitute token for PARAM_[SOURCE|TARGET]_ANCESTOR,
     * used in template options for a specific file merge application.
     */
    protected static final String OPTION_PARAM_COMMON_ANCESTOR = "$basefile"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    /**
     * Alternate substitute token for PARAM_OUTPUT_FILE
     * used in template options for a specific file merge
     * application.
     */
    protected static final String OPTION_PARAM_OUTPUT_FILE = "$resultfile"; //NON-NLS: This implements the API for the merge tool, NOT language resources.

    private final ItemDifference m_diff;

    private File m_temp = null;
    private File m_sourceFile = null;
    private File m_sourceAncestor = null;
    private File m_targetFile = null;
    private File m_targetAncestor = null;
    private File m_result = null;

    /** Name prefix of the temporary folders created for a merge. */
    private static final String DIR_PREFIX = "VCM"; //NON-NLS

    /**
     * Construct a FileMergeAdapter.
     */
    public FileMergeAdapter(final ItemDifference diff){
        // Both items must be files; the casts to com.cylavan.File in the temp-file helpers depend
        // on this check.
        if (diff == null)Assert.nullArgument("ItemDifference"); //NON-NLS
        final Item source = diff.getSourceItem();
        final Item target = diff.getTargetItem();
        if (source == null || !(source instanceof com.cylavan.File) || target == null
            || !(target instanceof com.cylavan.File)){
            final String msg = Res.getString("MERGE_REQUIRES_TWO_FILES"); //NON-NLS
            throw new IllegalArgumentException(msg);
        }
        m_diff = diff;
    }

    /**
     * Run the merge tool. For the logic used to determine the correct
     * merge command line to use for specific scenarios, refer to the
     * comments in this file.
     *
     * @return the return code from the merge tool.
     * @exception IOException from file I/O operations.
     */
    public int merge() throws IOException{
        // release() runs even when checkout or the tool fails, so the temp folder is not kept
        // after merge().
        try{
            final CheckoutManager coml = m_diff.getSession()
                    .getMergePreview().createCheckoutManager();
            ViewMemberCollection vmembers = populate(((VCMCheckoutManager)coml)
                    .getFilePropertiesForCheckout());
            //
            //	Manually add the top-level folders
            //
            final ViewMemberCollection vmembers2 = new ViewMemberCollection();
            vmembers2.addAll(vmembers);
            // The two top-level folders get the working-folder property along with the four file
            // members.
            vmembers2.add(m_diff.getMergeData().getSourceFolder());
            vmembers2.add(m_diff.getMergeData().getTargetFolder());
            VCMCheckoutManager.populateWorkingFolderProperty(vmembers2
                    .toArray());
            //
            //	Run the merge tool
            //
            final int rc = runMergeTool();
            // Only a zero exit code stores the merged content, and it is read before the finally
            // block deletes the temp folder.
            if (rc == 0)m_diff.setMergedFileContent(getOutputFile());
            return rc;
        }finally{
            release();
        }
    }

    /**
     * Loads the properties for source, target and both ancestors in one cache fill.
     */
    ViewMemberCollection populate(final Property[] propertiesList){
        final ViewMemberCollection vmembers = new ViewMemberCollection();
        vmembers.add(m_diff.getMergeData().getSource());
        vmembers.add(m_diff.getMergeData().getTarget());
        vmembers.add(m_diff.getMergeData().getSourceAscendant());
        vmembers.add(m_diff.getMergeData().getTargetAscendant());
        //
        //	Populate the cache for the property collection
        //
        final PropertyCollection props = new PropertyCollection(propertiesList);
        vmembers.getCache().populate(props);
        return vmembers;
    }

    //==================================================================================
    //	4-way merge methods
    //==================================================================================

    /**
     * Get the merge application.
     *
     * @return the merge tool.
     */
    protected abstract String getApplication();

    /**
     * Test whether the merge tool supports 4-way merge, i.e. source,
     * target, source ancestor (different version of the same item)
     * and target ancestor (different version of the same item).
     *
     * @return true if 4-way merge is supported.
     */
    protected boolean supportsFourWayMerge(){
        //TODO: Override in subclasses
        return false;
    }

    /**
     * 4-way merge run the merge tool.
     */
    protected int runFourWayMerge() throws IOException{
        return runCommandLine(getApplication(), getFourWayMergeCommandLine());
    }

    /**
     * Get the command line for 4-way merge.
     */
    protected String getFourWayMergeCommandLine(){
        throw new UnsupportedOperationException("FileMergeAdapter.getFourWayMergeCommandLine()"); //NON-NLS
    }

    //==================================================================================
    //	3-way merge methods
    //==================================================================================

    /**
     * Test whether the merge tool supports 3-way merge, i.e. source,
     * target, and common ancestor (typically, the item from which both
     * source and target were created.)
     *
     * @return true if 3-way merge is supported.
     */
    protected boolean supportsThreeWayMerge(){
        //TODO: Override in subclasses
        return false;
    }

    /**
     * 3-way merge run the merge tool.
     */
    protected int runThreeWayMerge() throws IOException{
        return runCommandLine(getApplication(), getThreeWayMergeCommandLine());
    }

    /**
     * Get the command line for 3-way merge.
     */
    protected String getThreeWayMergeCommandLine(){
        throw new UnsupportedOperationException("FileMergeAdapter.getThreeWayMergeCommandLine()"); //NON-NLS
    }

    //==================================================================================
    //	2-way merge methods
    //==================================================================================

    /**
     * Test whether the merge tool supports 2-way merge, i.e. source
     * and target.
     */
    protected boolean supportsTwoWayMerge(){
        //TODO: Override in subclasses
        return false;
    }

    /**
     * 2-way merge run the merge tool.
     */
    protected int runTwoWayMerge() throws IOException{
        return runCommandLine(getApplication(), getTwoWayMergeCommandLine());
    }

    /**
     * TwoWay commandline
     */
    protected String getTwoWayMergeCommandLine(){
        throw new UnsupportedOperationException("FileMergeAdapter.getTwoWayMergeCommandLine()"); //NON-NLS
    }

    //==================================================================================
    //	Merge method helpers
    //==================================================================================

    protected int runMergeTool() throws IOException{
        // Preference order: the richest merge that both the data and the tool support.
        if (isFourWayMerge() && supportsFourWayMerge())return runFourWayMerge();
        if (isThreeWayMerge() && supportsThreeWayMerge())return runThreeWayMerge();
        if (isTwoWayMerge() && supportsTwoWayMerge())return runTwoWayMerge();
        //	Fall (back) to three way if possible
        if (supportsThreeWayMerge())return runThreeWayMerge();
        if (supportsTwoWayMerge())return runTwoWayMerge();
        final String msg = Res.getString("MERGE_NOT_SUPPORTED_BY_TOOL"); //NON-NLS
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Both ancestors must exist and differ in object or revision; identical ancestors reduce to a
     * 3-way merge with one common ancestor.
     */
    private boolean isFourWayMerge(){
        boolean result = true;
        final Item sourceAncestor = m_diff.getSourceAncestor();
        final Item targetAncestor = m_diff.getTargetAncestor();
        if (sourceAncestor == null || targetAncestor == null)result = false;
        else if (!isDifferentRevisions(sourceAncestor, targetAncestor))result = false;
        return result;
    }

    private static boolean isDifferentRevisions(final Item source, final Item target){
        return source.getObjectID() != target.getObjectID()
            || source.getRevisionNumber() != target.getRevisionNumber();
    }

    /**
     * One ancestor is enough; getCommonAncestor() picks whichever exists.
     */
    private boolean isThreeWayMerge(){
        boolean result = true;
        final Item sourceAncestor = m_diff.getSourceAncestor();
        final Item targetAncestor = m_diff.getTargetAncestor();
        if (sourceAncestor == null && targetAncestor == null)result = false;
        return result;
    }

    private boolean isTwoWayMerge(){
        return true;
    }

    //==================================================================================
    //	Generic command line merge
    //==================================================================================

    private int runCommandLine(final String application, final String autoForm)
        throws IOException{
        if (application == null)Assert.nullArgument("String", "application"); //NON-NLS
        if (autoForm == null)Assert.nullArgument("String", "commandLine"); //NON-NLS
        final Vector args = new Vector();
        args.addElement(application);
        //	Substitute file names
        final String[] subargs = Repository.split(autoForm, " \t"); //NON-NLS
        for(int i = 0; i < subargs.length; i++)args.addElement(substParam(subargs[i]));
        //	Run the command and return control to caller
        final int rc = runTool(args);
        return rc;
    }

    /**
     * Substitute the names of temporary file elements for individual arguments.
     *
     * @param param the parameter name to be substituted for a file name.
     * @return the file name that the substitution code represents.
     */
    protected String substParam(final String param){
        //	Parameters for 2-way, 3-way and 4-way merge.
        if (param.compareToIgnoreCase(PARAM_SOURCE_FILE) == 0)return getFileArg(getSourceFile());
        else if (param.compareToIgnoreCase(PARAM_TARGET_FILE) == 0)return getFileArg(getTargetFile());
        else if (param.compareToIgnoreCase(PARAM_SOURCE_ANCESTOR) == 0)return getFileArg(getSourceAncestor());
        else if (param.compareToIgnoreCase(PARAM_TARGET_ANCESTOR) == 0)return getFileArg(getTargetAncestor());
        else if (param.compareToIgnoreCase(PARAM_COMMON_ANCESTOR) == 0)return getFileArg(getCommonAncestor());
        else if (param.compareToIgnoreCase(PARAM_OUTPUT_FILE) == 0)return getFileArg(getOutputFile());
        //	Alternate option templates.
        else if (param.compareToIgnoreCase(OPTION_PARAM_SOURCE_FILE) == 0)return getFileArg(getSourceFile());
        else if (param.compareToIgnoreCase(OPTION_PARAM_TARGET_FILE) == 0)return getFileArg(getTargetFile());
        else if (param.compareToIgnoreCase(OPTION_PARAM_COMMON_ANCESTOR) == 0)return getFileArg(getCommonAncestor());
        else if (param.compareToIgnoreCase(OPTION_PARAM_OUTPUT_FILE) == 0)return getFileArg(getOutputFile());
        return param;
    }

    /**
     * Default method for forming file arguments, returns standard local file format.
     *
     * @param file source and target file objects.
     * @return the standard local file name format.
     */
    protected String getFileArg(final File file){
        return file.getAbsolutePath();
    }

    //==================================================================================
    //	Custom command for merge
    //==================================================================================

    protected int runCustomCommand(final String application) throws IOException{
        if (application == null)Assert.nullArgument("String", "application"); //NON-NLS
        final Vector args = new Vector();
        args.addElement(application);
        addCommandLineParameters(args);
        return runTool(args);
    }

    protected void addCommandLineParameters(final Vector tool){
        throw new UnsupportedOperationException();
    }

    //============================================================================
    //	Generic run tool helper
    //============================================================================

    private int runTool(final Vector parameters) throws IOException{
        if (parameters.size() == 0)Assert.internalError("FileMergeAdapter.runTool(), args.length=0"); //NON-NLS
        final String[] array = (String[])parameters
                .toArray(new String[parameters.size()]);
        Process process = null;
        try{
            // A failed start leaves process null and is reported below with the tool name.
            process = Runtime.getRuntime().exec(array);
        }catch(final IOException e){
        }
        if (process == null){
            final String msg = Res.formatKey("CANT_RUN_MERGE_TOOL_FMT", new Object[]{array[0]});
            throw new UnsupportedOperationException(msg);
        }
        try{
            drain(process.getInputStream());
            drain(process.getErrorStream());
            // Blocks until the tool exits. An interrupted wait returns -1, which merge() treats as
            // failure.
            process.waitFor();
            return process.exitValue();
        }catch(final InterruptedException e){
            return -1;
        }finally{
            process.destroy();
        }
    }

    private static void drain(final InputStream in){
        final Thread t = new Thread(){
            public void run(){
                try{
                    while(in.read() != -1){
                    }
                }catch(final IOException e){
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    //============================================================================
    //	Helper methods for temp file naming
    //============================================================================

    protected File getSourceFile(){
        // Created on first use and cached for the life of the adapter.
        if (m_sourceFile == null)m_sourceFile = getTempFile(
            (com.cylavan.File)m_diff.getSourceItem(), Res.getString("VIEW_SOURCE"));
        return m_sourceFile;
    }

    protected File getSourceAncestor(){
        if (m_sourceAncestor == null){
            final com.cylavan.File sourceAncestor = (com.cylavan.File)m_diff.getSourceAncestor();
            if (sourceAncestor != null){
                m_sourceAncestor = getTempFile(sourceAncestor, null);
            }
        }
        // Without a source ancestor the source file stands in, so $sourceAncestor always yields a
        // path.
        if (m_sourceAncestor != null)return m_sourceAncestor;
        return getSourceFile();
    }

    protected File getTargetFile(){
        if (m_targetFile == null)m_targetFile = getTempFile(
            (com.cylavan.File)m_diff.getTargetItem(), Res.getString("VIEW_TARGET"));
        return m_targetFile;
    }

    protected File getTargetAncestor(){
        if (m_targetAncestor == null){
            final com.cylavan.File targetAncestor = (com.cylavan.File)m_diff.getTargetAncestor();
            if (targetAncestor != null){
                m_targetAncestor = getTempFile(targetAncestor, null);
            }
        }
        if (m_targetAncestor != null)return m_targetAncestor;
        return getTargetFile();
    }

    /**
     * Prefers the source ancestor, then the target ancestor; with neither, this resolves to the
     * source file.
     */
    protected File getCommonAncestor(){
        if (m_diff.getSourceAncestor() != null)return getSourceAncestor();
        else if (m_diff.getTargetAncestor() != null)return getTargetAncestor();
        return getSourceAncestor();
    }

    /**
     * Only names the file; the tool is expected to write it. The merged item's name is used unless
     * its name property still has an unresolved merge; otherwise the target's name is used.
     */
    protected File getOutputFile(){
        if (m_result == null){
            String name = ((com.cylavan.File)m_diff.getTargetItem()).getName();
            final com.cylavan.File mergedItem = (com.cylavan.File)m_diff.getMergedItem();
            if (mergedItem != null){
                final Property prop = mergedItem.getProperties().NAME;
                if (!m_diff.isUnresolvedPropertyMergeFor(prop))
                    name = mergedItem.getName();
            }
            m_result = getTempFileName(name, Res.getString("MERGED_FILE_SUFFIX"));
        }
        return m_result;
    }

    private File getTempFile(final com.cylavan.File file, final String suffix){
        final File tempFile = getTempFileName(file, suffix);
        // A version already checked out into this temp folder is reused, not fetched again.
        if (!tempFile.exists()){
            final CheckoutManager fileManager = file.getView()
                    .createCheckoutManager();
            //	Don't monkey with the read only state - set it explicitly
            fileManager.getOptions().setMarkUnlockedFilesReadOnly(false);
            //	Always checkout the file
            fileManager.getOptions().setForceCheckout(true);
            try{
                fileManager.checkoutTo(file, tempFile);
                fileManager.commit();
                //	Drop the status information for the newly created file.
                file.getView().getFileStatusManager().deleteStatusInformation(
                    tempFile, true);
            }catch(final IOException e){
                // The checkout failure is rethrown unchecked.
                throw new Session().nwSDKRE(null, e.getMessage(), e);
            }
        }
        return tempFile;
    }

    /**
     * The version's dot notation goes into the suffix so that files sharing a name, such as source
     * and ancestor, do not collide.
     */
    protected File getTempFileName(final com.cylavan.File f, final String suffix){
        final String st = suffix == null
            ? Res.formatKey("FILE_VERSION_SUFFIX_FMT",
                new Object[]{f.getDotNotation()})
            : Res.formatKey("FILE_VERSION_SUFFIX_QUALIFIED_FMT", //NON-NLS
                new Object[]{f.getDotNotation(), suffix});
        final String name = f.getName();
        return getTempFileName(name, st);
    }

    /**
     * The suffix goes before the last dot: "Main.java" with "_x" becomes "Main_x.java", "Makefile"
     * becomes "Makefile_x", and ".cvsignore" becomes "_x.cvsignore".
     */
    protected File getTempFileName(final String name, final String suffix){
        String fileName = null;
        File temp = null;
        final String separator = "."; //NON-NLS
        final int index = name.lastIndexOf(separator);
        if (index >= 0){
            final StringBuffer sb = new StringBuffer();
            sb.append(name.substring(0, index));
            sb.append(suffix); /* Insert the suffix before the extension */
            sb.append(name.substring(index));
            fileName = sb.toString();
        }else{
            final StringBuffer sb = new StringBuffer();
            sb.append(name);
            sb.append(suffix);
            fileName = sb.toString();
        }
        temp = new File(getTempDir(), fileName);
        return temp;
    }

    //============================================================================
    //	Temp folder helper
    //============================================================================

    /**
     * Return the temporary directory to use for storing file versions
     * from the repository.
     *
     * @return the temporary directory
     */
    protected File getTempDir(){
        // The folder is created on first use and lives until release().
        if (m_temp == null)m_temp = createTempFolder(getTempRootPath());
        return m_temp;
    }

    private static File getTempRootPath(){
        return new File(Platform.getTempDirectoryPath());
    }

    /**
     * Static and synchronized so two adapters in this JVM do not claim the same name. A taken name
     * bumps the stamp: 255 gives "VCMff", then "VCM100".
     */
    private static synchronized File createTempFolder(final File temp){
        long timeStamp = System.currentTimeMillis();
        while(true){
            final StringBuffer sb = new StringBuffer();
            sb.append(DIR_PREFIX);
            sb.append(Long.toHexString(timeStamp));
            final File folder = new File(temp, sb.toString());
            if (!folder.exists()){
                folder.mkdirs();
                return folder;
            }
            ++timeStamp;
        }
    }

    protected void release(){
        if (m_temp != null){
            //	Delete only if the name of the temporary directory indicates
            //	that it was not a user-selected directory.
            if (m_temp.getAbsolutePath().indexOf(DIR_PREFIX) >= 0)
                try{
                    deleteAll(m_temp);
                }catch(final RuntimeException e){
                    // If we cannot delete the temp folder, for whatever reason,
                    // we simply leave it behind. It is in the system temp dir,
                    // though, instead of the workspace dir.
                }
            // Cleared so the next getTempDir() makes a new folder.
            m_temp = null;
            m_sourceFile = null;
            m_sourceAncestor = null;
            m_targetFile = null;
            m_targetAncestor = null;
            m_result = null;
        }
    }

    /**
     * Deletes one level only. File.delete() returns false rather than throwing, so a subfolder, or
     * the folder itself while still not empty, is left in place.
     */
    private static void deleteAll(final File sandbox){
        if (sandbox != null){
            if (sandbox.isDirectory()){
                final String[] filenames = sandbox.list();
                for(int i = 0; i < filenames.length; i++){
                    final File file = new File(sandbox, filenames[i]);
                    file.delete();
                }
            }
            //Assuming that the sandbox is all empty, it can be deleted safely.
            sandbox.delete();
        }
    }
}
