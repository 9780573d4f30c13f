package com.cylavan;
import com.cylavan.events.CommandProcessorCheckinEvent;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import java.util.Vector;

/**
 * This utility class parses and executes CylaVan Commands.
 *
 * @see Server
 */
public final class CommandProcessor
{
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

		private AddView(String cmd, CommandProcessor prccsr)
		{
			super(cmd, prccsr);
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
					m_cfgLblNm = findKVPs("-cfgl");
					m_cfgPrmtnSttNm = findKVPs("-cfgp");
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
				lbl = findLabel(m_cfgLblNm);
				ps = findPromotionState(m_cfgPrmtnSttNm);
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
		private RemoveLabel(String cmd, CommandProcessor prccsr)
		{
			super(cmd, prccsr);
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
		private String m_name, m_description, m_lblNm, m_prmtnSttNm;
		private DateTime m_dtTm;

		private AddLabel(String cmd, CommandProcessor prccsr)
		{
			super(cmd, prccsr);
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
				m_lblNm = findKVPs("-vl");
				m_prmtnSttNm = findKVPs("-vp");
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
				if (m_lblNm != null)
				{
					Label[] labels = m_processor.m_view.getLabels();
					for (int i = 0; i < labels.length; ++i)
					{
						if (labels[i].getName().equals(m_lblNm))
						{
							label = labels[i];
						}
					}
				}
				// When both -vl and -vp are given, a matching promotion state's label replaces the
				// -vl match. In both loops the last name that matches wins.
				if (m_prmtnSttNm != null)
				{
					PromotionState[] promotionStates = m_processor.m_view.getPromotionModel().getPromotionStates();
					for (int i = 0; i < promotionStates.length; ++i)
					{
						if (promotionStates[i].getName().equals(m_prmtnSttNm))
						{
							label = promotionStates[i].getLabel();
						}
					}
				}

				// Only an unmatched -vl is an error. An unmatched -vp leaves the label as the -vl
				// result, or null, and a new label is created.
				if ((m_lblNm != null) && (label == null))
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
							Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] { m_command, m_lblNm,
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

		private AddFiles(String cmd, CommandProcessor prccsr)
		{
			super(cmd, prccsr);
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
					for (int i = 0; i < v.size(); ++i)
					{
						files.addAll(((Folder)v.get(i)).getNotInViewFiles(), false);
					}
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

}
