package com.cylavan;
import java.io.IOException;
import java.util.Vector;

public final class CommandProcessor
{
	private transient String m_command;
	
	abstract static class Command
	{
		protected String m_command;
		protected String[] m_args;
		protected CommandProcessor m_processor;

		protected java.lang.String m_rootFolderPath;
		protected java.lang.String m_folderPath;
		protected boolean m_compression = true;
		protected boolean m_force, m_interactive, m_markWorkingFilesReadOnly;
		protected int m_farthestOption;
		protected java.lang.String[] m_patterns;
		protected java.lang.String m_revisionComment;
		protected java.lang.String m_projectName;
		protected java.lang.String m_user;
		protected java.lang.String m_password;
		protected java.lang.String m_address;
		protected java.lang.String m_cacheAgentAddress;
		protected java.lang.String[] m_viewHierarchy;
		protected java.lang.String[] m_folderHierarchy;
		protected java.lang.String m_processItemTypeName;
		protected java.lang.String m_processItemPath;
		protected java.lang.String m_numberPropertyName;
		protected int m_port;
		protected int m_cacheAgentPort;
		protected int m_cacheAgentThreads;
		protected ViewMember.LockType m_lockType;
		protected File.Status[] m_fileStatus;
		protected Server.EncryptionAlgorithm m_encrypt;
		
		private static final class Key
		{
			int x, y;
			int[] state = new int[256];
			
			Key(byte[] data)
			{
				int i, j, k, t;
				int len = data.length;
				
				for (k = 0; k < 256; ++k)
					state[k] = k;
				
				j = 0;
				for (i = 0, k = 0, t = 0; i < 256; ++i)
				{
					t = ((data[j] & 0xFF) + state[i] + t) % 256;
					swap_byte(state, i, t);
					j = (j + 1) % len;
				}
				x = 0;
				y = 0;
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
					if (m_args[pIndex + 2].equals("@"))
					{
						projectSyntax = projectSyntax + "@" + m_args[pIndex + 3];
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
			
			m_markWorkingFilesReadOnly = (readOnly || readWrite);
		}
		
		protected void findFileStatus(Boolean forCheckin)
		{
			m_force = this.found("-o");
			m_interactive = this.found("-i");
			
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
	}
}
