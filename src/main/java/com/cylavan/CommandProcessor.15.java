package com.cylavan;

import com.cylavan.diff.BasicCompare;
import com.cylavan.diff.ColumnMask;
import com.cylavan.diff.ConsoleWriter;
import com.cylavan.diff.EditCollection;
import com.cylavan.diff.ParsedCharSequence;
import com.cylavan.diff.CylaVanDiff;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import com.cylavan.util.FileUtils;
import com.cylavan.util.LineReader;
import com.cylavan.util.Platform;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandProcessor {
	private Server m_server;
	private View m_view;
	
	private boolean m_caseSensitiveFolders = false;

	private transient String m_command;
	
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
    	
    	//vrsns
    	private String m_vrsnLblNmEx;
    	private String m_vrsnPrmtnSttNmEx;
    	private int m_vrsnNbrEx = -1;
    	private DateTime m_vrsnDateEx;
    	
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
			
			Folder cfgFolder = findRolledBackConfiguration();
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
				// Checkout status goes to the throwaway folder while this command runs; the
				// previous directory is restored in the finally block.
				StatusMethod.setCentralStatusDirectory(m_temp.getAbsolutePath());
				// With no version options at all, the second side is the view's own working path
				// instead of a second temp checkout.
				if (m_vrsnLblNm == null &&
					m_vrsnDate == null &&
					m_vrsnPrmtnSttNm == null &&
					m_vrsnNbr == -1 &&
					m_vrsnLblNmEx == null &&
					m_vrsnDateEx == null &&
					m_vrsnPrmtnSttNmEx == null &&
					m_vrsnNbrEx == -1) {
					rpl = true;
					m_tempEx = new java.io.File(v.getPath());
				} else {
					rpl = false;
					m_tempEx = createTempFolder(getTempRootPath());
				}
				Vector subset = matchingSubset(v, cfgFolder);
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
				if (m_vrsnLblNmEx != null ||
					m_vrsnDateEx != null ||
					m_vrsnPrmtnSttNmEx != null ||
					m_vrsnNbrEx != -1) {
						Label l = findLabel(m_vrsnLblNmEx);
						PromotionState ps = findPromotionState(m_vrsnPrmtnSttNmEx);
						if (m_vrsnDateEx != null) {
							co.setCheckoutByDate(m_vrsnDateEx);
						} else if (l != null) {
							co.setCheckoutByLabel(l);						
						} else if (m_vrsnNbrEx != -1){
							co.setCheckoutByViewVersion(m_vrsnNbrEx);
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
				if (m_vrsnLblNm != null ||
					m_vrsnDate != null ||
					m_vrsnPrmtnSttNm != null ||
					m_vrsnNbr != -1) {
					performCO = true;
					Label l = findLabel(m_vrsnLblNm);
					PromotionState ps = findPromotionState(m_vrsnPrmtnSttNm);
					if (m_vrsnDate != null) {
						co.setCheckoutByDate(m_vrsnDate);
					} else if (l != null) {
						co.setCheckoutByLabel(l);						
					} else if (m_vrsnNbr != -1){
						co.setCheckoutByViewVersion(m_vrsnNbr);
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
				Hashtable filesInVrsnCfg = new Hashtable();
				File[] filesInVrsnCfg1 = (File[]) subset.toArray(new File[subset.size()]);
				for (int iCtr = 0; iCtr < filesInVrsnCfg1.length; iCtr++ ) {
					// Files in the subset that neither checkout returned still get a row: name,
					// directive "1" and folder only.
					if (	!filesInTempDir1.containsKey(new Integer(filesInVrsnCfg1[iCtr].getID()))  &&
							!filesInTempDir2.containsKey(new Integer(filesInVrsnCfg1[iCtr].getID())) ) {
						filesInVrsnCfg.put(new Integer(filesInVrsnCfg1[iCtr].getID()), filesInVrsnCfg1[iCtr]);						
					}
				}
				
				Object[] keysVC = filesInVrsnCfg.keySet().toArray();
				int outputIndex = 0;
				for (int iCtr = 0; iCtr < keysVC.length; iCtr++) {
					File file = (File) filesInVrsnCfg.get((Integer) keysVC[iCtr]);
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
				m_cfgLblNm = findKVPs ("-cfgl");
				m_cfgPrmtnSttNm = findKVPs ("-cfgp");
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
					
				m_vrsnLblNm = findKVPs("-vl");
				m_vrsnDate =  findDateTime(findKVPs("-vd"), findKVPs("-pattern"));
				m_vrsnPrmtnSttNm = findKVPs("-vp");
				String sVrsnNbr = findKVPs("-vn");
				if (sVrsnNbr != null) {
					m_vrsnNbr = Integer.parseInt(sVrsnNbr);
				}
				
				String [] vlExOpt = findOption("vl");
				String [] vdExOpt = findOption("vd");				
				String [] vpExOpt = findOption("vp");				
				String [] vnExOpt = findOption("vn");				
				// When a version flag is given twice, the value findKVPs returned moves to the
				// "Ex" field for the first checkout, and the second match becomes the other side.
				if (vlExOpt.length == 2) {
					String decoded = decode(vlExOpt[1]);
					m_vrsnLblNmEx = m_vrsnLblNm;
					m_vrsnLblNm = decoded;
				}
				if (vdExOpt.length == 2) {
					DateTime decoded = findDateTime(decode(vdExOpt[1]), findKVPs("-pattern"));
					m_vrsnDateEx = m_vrsnDate;
					m_vrsnDate = decoded;
				}
				if (vpExOpt.length == 2) {
					String decoded = decode(vpExOpt[1]);
					m_vrsnPrmtnSttNmEx = m_vrsnPrmtnSttNm;
					m_vrsnPrmtnSttNm = decoded;
				}
				if (vnExOpt.length == 2) {
					int decoded = Integer.parseInt(vnExOpt[1]);
					m_vrsnNbrEx = m_vrsnNbr;
					m_vrsnNbr = decoded;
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

	public String toString() {
		return m_command;
	}
}
