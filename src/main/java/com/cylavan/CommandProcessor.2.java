/*
 * Declares the fields that Command subclasses share for parsed command-line settings, and a nested
 * Key that reorders a 256-entry table using key bytes.
 */
package com.cylavan;
// Not compiled: the other Command base. Its methods stand in CommandProcessor.java; these field
// declarations and Key repeat members that CommandProcessor.java keeps in a fuller form.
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
		/**
		 * Compression starts enabled, while the other boolean flags start false.
		 */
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
			
			/**
			 * A null array fails at data.length, and an empty one fails on the first data[0] read.
			 */
			Key(byte[] data)
			{
				int i, j, k, t;
				int len = data.length;
				
				// The table starts as the identity 0..255 before the key bytes reorder it.
				for (k = 0; k < 256; ++k)
					state[k] = k;
				
				j = 0;
				// Each step adds the next key byte, cycling through data via j, to the running
				// index t; t stays in 0..255 because every term is non-negative and the sum is
				// taken mod 256.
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
	}
}
