package com.cylavan;

import com.cylavan.exceptions.CommandException;
import com.cylavan.exceptions.ConnectionException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.EOLReader;
import com.cylavan.util.Encoding;
import com.cylavan.util.GUID;
import com.cylavan.util.LineProcessor;
import com.cylavan.util.LineReader;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.TextInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

final class CheckoutFromServer
{
	ServerCheckoutRequest m_request;
	File m_file;
	CheckoutManager m_manager;

	public CheckoutFromServer( ServerCheckoutRequest pReq, CheckoutManager p )
	{
		m_request = pReq;
		m_file = pReq.getCheckoutRevision();
		m_manager = p;
	}

	public File.CheckOutResult checkoutTo(	java.io.File pCheckoutTo, // null if checkout to default location
										int iLockStatus,
										boolean bUpdateStatus,
										boolean bVerifyStatus,
										boolean bDeltasOK,
										boolean bDeferUpdate)
			throws IOException
	{
		// The delta base is the file at the default location, so deltas are dropped whenever an
		// explicit target is given.
		return checkoutCore(
			pCheckoutTo, iLockStatus, bUpdateStatus, bVerifyStatus,
			bDeltasOK && ( pCheckoutTo == null ), bDeferUpdate );
	}

	public File.CheckOutResult checkoutToAndReturn(
					java.io.File pCheckoutTo, // null if checkout to default location
					int iLockStatus,
					boolean bUpdateStatus,
					boolean bVerifyStatus,
					boolean bDeferUpdate )
		throws IOException
	{

		// Deltas are never used for this checkout.
		//
		return checkoutCore( pCheckoutTo, iLockStatus,
							bUpdateStatus,
							bVerifyStatus,
							false, bDeferUpdate );
	}

	public File.CheckOutResult checkoutToStream(
					OutputStream pNewOutput,
					int iLockStatus)
		throws IOException
	{
		synchronized ( m_file )
		{
			Server pServer = m_file.getServer();

			// Stream checkouts never use deltas, since there is no local file to apply them to.
			setRequestOptions(false, m_file.getUsesKeywords(m_request.getOptions()), iLockStatus );

			CheckOutStream pCheckOutStream = null;

			Connection pConn = pServer.useConnection();

			try
			{
				pCheckOutStream = new CheckOutStream(m_request, false);

				// The filter wraps the caller's stream, so the flush below reaches the filter.
				if ( m_request.getContentFilter() != null )
					pNewOutput = m_request.getContentFilter().getOutputStream(m_file, pNewOutput);

				// Copy the checkout stream to the (possibly filtered) output stream.
				//
				StreamUtils.bufferedTransfer(pCheckOutStream, pNewOutput, 65536);
			}
			finally
			{
				try
				{
					try
					{
						if ( pNewOutput != null )
							pNewOutput.flush();
					}
					finally
					{
						if ( pCheckOutStream != null )
							pCheckOutStream.close();
					}
				}
				finally
				{
					pConn.commandNotInUse();
					pConn.unlock();
				}
			}

			File.Keyword[] keywords = new File.Keyword [0];
			if ( pCheckOutStream.getKeywords() != null )
				keywords = pCheckOutStream.getKeywords().getKeywords();

			return new File.CheckOutResult( keywords, pServer,
					pCheckOutStream.getExclusiveLockerID(), pCheckOutStream.getMyLockState() );
		}
	}

	/**
		Checks out a file from the server to the local system.
		@param pCheckoutTo		path on the local system where the file is checked out to, if
									null checks out to default local system path for file
		@param iLockStatus		how to apply locks
		@param bUpdateStatus	not used by this checkout
		@param bVerifyStatus	whether to compute the MD5 of the new local file and cache its status
		@param bDeltasOK		whether it is okay for checkout to use deltas rather than full checkout
		@param bDeferUpdate		not used by this checkout

		@return 				File.Checkout result
	*/
	private File.CheckOutResult checkoutCore(
					java.io.File pCheckoutTo, // null if checkout to default location
					int iLockStatus,
					boolean bUpdateStatus,
					boolean bVerifyStatus,
					boolean bDeltasOK,
					boolean bDeferUpdate
				) throws IOException
	{
		File.CheckOutResult aResult = null;

		try
		{
			aResult = checkoutImpl(
					pCheckoutTo,
					iLockStatus,
					bUpdateStatus,
					bVerifyStatus, bDeltasOK, bDeferUpdate);
		} catch (ConnectionException e)
		{
			aResult = handleCheckoutConnectionException(e, pCheckoutTo, iLockStatus, bUpdateStatus, bVerifyStatus, bDeltasOK,
					bDeferUpdate);
		}

		return aResult;
	}

	private File.CheckOutResult handleCheckoutConnectionException(ConnectionException e,
					java.io.File pCheckoutTo,
					int iLockStatus,
					boolean bUpdateStatus,
					boolean bVerifyStatus,
					boolean bDeltasOK,
					boolean bDeferUpdate
				) throws IOException
	{
		Server pServer = m_file.getServer();
		// The wait is configured in seconds. For example, 3 attempts at 5 seconds sleep up to 15
		// seconds in total. Zero attempts rethrows the original exception at once.
		int iTryAgain = pServer.getAutoReconnectAttempts();
		int iWaitTime = pServer.getAutoReconnectWait() * 1000; // convert to millis
		File.CheckOutResult aResult = null;

		for( int i = 0; i < iTryAgain; i++ )
		{
			// wait before trying again
			try {
				// An interrupt ends the wait, keeps the thread's interrupt flag set and stops the retries.
				Thread.sleep( iWaitTime );
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw e;
			}

			// try to reconnect with the server
			try {
				// Only CommandException is retried. Any other exception from reconnect or checkout
				// ends the loop and propagates.
				pServer.reconnect();

				// run command again
				aResult = checkoutImpl(pCheckoutTo, iLockStatus, bUpdateStatus, bVerifyStatus, bDeltasOK, bDeferUpdate);

				// command is now complete, no need to loop again
				return aResult;
			}
			catch (CommandException ex)
			{
				ProtocolException.CommandExceptionEx CE = new ProtocolException.CommandExceptionEx();
				CE.addRE(e, ex.getIOException());
			}
		}

		// if we got here, then we failed, throw original reconnect exception
		throw e;
	}

	private void setRequestOptions(boolean bDeltasOK, boolean bGetKeywords, int iLockStatus)
	{
		m_request.setDeltasOK(bDeltasOK);
		// deltas and keywords are only used for ASCII files
		if (!File.CharacterSet.ASCII.equals(m_file.getCharacterSet()))
		{
			m_request.setDeltasOK(false);
			bGetKeywords = false;
		}
		m_request.setGetKeywords(bGetKeywords);

		m_request.setLockStatus(iLockStatus);
	}

	private File.CheckOutResult checkoutImpl(	java.io.File pCheckoutTo, // null if checkout to default location
									int iLockStatus,
									boolean bUpdateStatus,
									boolean bVerifyStatus,
									boolean bDeltasOK,
									boolean bDeferUpdate
								)
		throws IOException
	{

		File pCheckoutRevision;
		File.CheckOutResult aResult;

		synchronized ( m_file )
		{
			pCheckoutRevision = m_file;

			// the most common case
			java.io.File pNewOutput = pCheckoutTo;
			// With no target, the file's full name is the output path.
			if ( pCheckoutTo == null )
				pNewOutput = new java.io.File( m_file.getFullName( ) );

			/*
				0: nocheckout
				1: regular (compressed or not)
				2: deltas (compressed or not)
				3: gzip compressed
			*/

			setRequestOptions(bDeltasOK, m_file.getUsesKeywords(m_request.getOptions()), iLockStatus);

			CheckOutStream pCheckOutStream = null;

			long lTransferredSize = 0;

			Connection pConn = m_file.getServer().useConnection();

			OutputStream pOutput = null;
			File.Keyword[] keywords = new File.Keyword [0];

			try
			{
				// The output file is created before the server stream. A failure below must
				// therefore close and delete the partial file.
				pOutput = new BufferedOutputStream(new FileOutputStream( pNewOutput ), 65536);

				if ( m_request.getContentFilter() != null )
					pOutput = m_request.getContentFilter().getOutputStream(m_file, pOutput);

				pCheckOutStream = new CheckOutStream(m_request, false);
				// copy the stream from the server into the newly created file
				lTransferredSize=StreamUtils.bufferedTransfer(pCheckOutStream, pOutput, 65536, null, m_manager);

				if ( pCheckOutStream.getKeywords() != null )
					keywords = pCheckOutStream.getKeywords().getKeywords();
			}
			catch (ProtocolException exc)
			{
				if ( pOutput != null )
				{
					// Nulling pOutput stops the finally block from closing it a second time.
					pOutput.close();
					pOutput = null;
				}

				pNewOutput.delete();

				// A protocol failure is rethrown as an SDK exception that names the file and its
				// folder.
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(
							"PROTOCOL_EXCEPTION_FMT",
							Res.formatKey("PROTOCOL_EXCEPTION_FMT",
								new String [] {
									m_file.getName(),
									m_file.getParentFolder().getFolderHierarchy(),
									exc.getMessage() } ) );
			}

			catch (ServerException sre)
			{
				if ( pOutput != null )
				{
					pOutput.close();
					pOutput = null;
				}

				pNewOutput.delete();

				throw sre;
			}

			finally
			{
				if ( pOutput != null )
					pOutput.close();

				if ( pCheckOutStream != null )
					pCheckOutStream.close();

				pConn.commandNotInUse();
				pConn.unlock();
			}

			MD5 aMD5 = new MD5();

			// The revision ID, lock values and server MD5 are filled only when the command
			// finishes. That happens at end of stream or on close, so they are read after the
			// finally block.
			FileRevisionID aNewRevisionID = pCheckOutStream.getFileRevisionID();

			if ( iLockStatus !=  ServerCheckoutRequest.GZIPCOMPRESSEDCONTENTS )
			{
				// Since lock info was determined as a side effect of this checkout
				// update the value just in case it changed.
				//
				PropertyCollection pProps = m_file.getType().getProperties();

				// the ExclusiveLocker property may have been determined as a side effect of
				// this checkout - so make sure that we recompute it by removing
				// any cached value
				Property pProp = pProps.find( "ExclusiveLocker" );
				pCheckoutRevision.removeCachedServerCalculatedProperty( pProp );

				// same comment as for ExclusiveLocker
				pProp = pProps.find( "NonExclusiveLockers" );
				pCheckoutRevision.removeCachedServerCalculatedProperty( pProp );
			}

			if ( bVerifyStatus )
			{
				// use the MD5 from the server unless transforms were applied
				// or the server didn't send one
				if( !pCheckOutStream.getTransformsApplied() && pCheckOutStream.getSyncMD5()!=null)
					aMD5 = pCheckOutStream.getSyncMD5();
				else
					aMD5.computeFileMD5(pNewOutput);

				// Status is cached only for a real file on a checkout that was not canceled. A
				// canceled command leaves the revision ID null.
				if ( pNewOutput.isFile() && !m_manager.isCanceled() && aNewRevisionID != null )
				{
					updateStatusCore( aNewRevisionID, pNewOutput, lTransferredSize, aMD5 );
				}
			}

			aResult = new File.CheckOutResult(	keywords,
											m_file.getServer(),
											pCheckOutStream.getExclusiveLockerID(),
											pCheckOutStream.getMyLockState() );
		}

		return aResult;
	}

	private void updateStatusCore( FileRevisionID aRevisionID, java.io.File pFile,
									long lTransferredSize, MD5 pMD5 ) throws IOException
	{
		// The sync record takes the revision identity from the server. Size, MD5 and time come
		// from this checkout.
		File.SyncRecord aSyncRecord = new File.SyncRecord( m_file.getServer().getRepositoryID() );

		aSyncRecord.initFromFileRevisionID( aRevisionID );

		DateTime dt = Platform.getFileLastModified(pFile);
		updateStatusCore(aSyncRecord, pFile.getPath(), lTransferredSize, pMD5, dt.toOATime());
	}

	private void updateStatusCore( File.SyncRecord pSyncRec, String strAttachToFile,
		long lTransferredSize, MD5 pMD5, double fFileTime )
	{
		pSyncRec.setFileSize( lTransferredSize );
		pSyncRec.setFileMD5(pMD5);
		pSyncRec.setFileTime( new DateTime( fFileTime ) );

		// The status data is cached for the checkout's view and keyed by the local path.
		m_file.getServer().cacheStatusData(m_manager.getView(), strAttachToFile, pSyncRec);
	}


	private static final class CheckOutStream
		extends InputStream
	{
		public boolean getTransformsApplied()
		{
			return m_transformsApplied;
		}

		private ServerCheckoutRequest m_request;
		private File m_file;
		View[] m_views;
		User[] m_users;
		private InputStream m_source;
		private CheckOutInputStream m_checkoutInputStream;
		private String m_eol;
		private Keywords m_keywords;	// reflected keywords
		private boolean m_transformsApplied = false;
		private boolean m_bDelayUpdate;

		public CheckOutStream(ServerCheckoutRequest pReq, boolean bDelayUpdate)
			throws IOException
		{
			m_request = pReq;
			m_file = m_request.getCheckoutRevision();
			m_bDelayUpdate = bDelayUpdate;

			init();
		}

		public Keywords getKeywords() { return m_keywords; }

		public MD5 getSyncMD5()
		{
			return m_checkoutInputStream.getSyncMD5();
		}

		public int getExclusiveLockerID()
		{
			return m_checkoutInputStream.getExclusiveLockerID();
		}

		public int getMyLockState()
		{
			return m_checkoutInputStream.getMyLockState();
		}

		public FileRevisionID getFileRevisionID()
		{
			return m_checkoutInputStream.getFileRevisionID();
		}

		private void init()
			throws IOException
		{
			int iRootObjectID = m_file.getObjectID();
			int iRevisionNumber = m_file.getIntegerValue( m_file.getProperties().REVISION_NUMBER );
			// The request is pinned to this revision's object ID and revision number.
			m_request.checkoutByVersion( iRootObjectID, iRevisionNumber );

			if ( m_request.getDeltasOK() )
				setDeltaRequestInfo();

			m_file.getEOLFormat();
			m_eol = m_request.getEOLString();

			m_checkoutInputStream = new CheckOutInputStream( m_request );
			setupSourceStream();
		}

		private boolean fileExists()
		{
			java.io.File pDeltaSource = m_request.getDeltaSource();
			if (pDeltaSource == null)
				return false;
			return pDeltaSource.exists();
		}

		private void setDeltaRequestInfo() throws IOException
		{
			if ( fileExists() )
			{
				m_request.setSyncInfo( m_file.getStatusData() );
				int iStatus = m_file.getStatus().getID();
				// Local modifications count as present when the status is MERGE or MODIFIED.
				m_request.setLocalMods(	iStatus == File.Status.MERGE.getID() ||
										iStatus == File.Status.MODIFIED.getID() );

				MD5 pMD5 = getDeltaMD5(); // computes the delta base MD5 value

				m_request.setLocalMD5( pMD5 );

				m_views = m_file.getViews();
				m_users = m_file.getServer().getUsers();
			}
			else
			{
				// if the file doesn't exist, we can't do deltas
				m_request.setDeltasOK(false);
			}
		}

		private MD5 getDeltaMD5() throws IOException
		{
			MD5 pMD5 = new MD5();

			// What we want effectively here is a keyword transform on the
			// local contents prior to computing the MD5 value. But we want it
			// only on what is on disk, not the end of line xformed contents.
			Keywords pKeywords = new Keywords();
			File.Keyword pK[] = pKeywords.getKeywords();

			// transform into a temporary file, then move it over
			// the default checkout file
			java.io.File pDeltaSource = m_request.getDeltaSource();
			java.io.File pDeltaDestination = m_request.getDefaultCheckoutToFile();
			InputStream pIS = null;
			// The temp file is made in the delta source's directory, so the rename below stays
			// within one directory tree.
			java.io.File pTempFile = java.io.File.createTempFile("tkw", null, pDeltaSource.getParentFile() );
			FileOutputStream pFO = null;

			Encoding e = m_request.getOptions().getFileEncoding();

			try
			{
				// ISO-8859-1 maps each byte to one char and back, so non-keyword bytes pass
				// through unchanged. Keywords are reset to their defaults, and the MD5 is taken
				// over that form.
				pIS = new TextInputStream( new File.KeywordReader( new LineReader(
					new InputStreamReader(new FileInputStream(pDeltaSource), "8859_1")), pK,
					false, e) );

				pFO = new FileOutputStream( pTempFile );
				StreamUtils.bufferedTransfer(pIS, pFO, 65536);
				pIS.close();
				pIS = null;
				pFO.close();
				pFO = null;

				// rename the destination to have the correct contents
				// but keywords set with their default value
				pDeltaDestination.delete();
				if ( !pTempFile.renameTo(pDeltaDestination) )
					StreamUtils.copy( pTempFile, pDeltaDestination.getParent(), pDeltaDestination.getName() );

				pMD5.computeFileMD5(pDeltaDestination);

			} finally {
				if ( pIS != null )
					pIS.close();

				if ( pFO != null )
					pFO.close();

				// remove the temporary file if it is still there
				//
				if ( pTempFile.exists() )
					pTempFile.delete();
			}

			return pMD5;
		}

		private void setupSourceStream()
			throws IOException
		{
			LineProcessor pTF = null;
			boolean bEOL = false;

			// A delayed update streams the raw command bytes with no keyword or EOL transform.
			if ( m_bDelayUpdate == false )
			{
				if ( m_request.getGetKeywords() )
				{
					Keywords pKeywords = new Keywords();

					// pull keywords, history, and view/user maps from command
					CmdCheckOutInputStream pCmd = m_checkoutInputStream.getCommand();
					if ( m_request.getDeltasOK() )
					{
						pKeywords.setFrom(
							m_file,
							pCmd.getKeywordValues(),
							pCmd.getHistory(),
							m_views, m_users );
					}
					else
					{
						pKeywords.setFrom(
							m_file,
							pCmd.getKeywordValues(),
							pCmd.getHistory(),
							pCmd.getUserMap(),
							pCmd.getViewMap() );
					}

					m_keywords = pKeywords;

					Encoding e = m_request.getOptions().getFileEncoding();
					pTF = new File.KeywordReader( new LineReader(
							new Sender.IdentityReader(m_checkoutInputStream)), pKeywords.getKeywords(), true, e);
				}

				// EOL conversion applies only for a non-empty EOL string. It wraps the keyword
				// reader, so keywords are expanded before line ends are converted.
				bEOL = m_eol != null && m_eol.length() != 0;

				if ( bEOL )
				{
					if ( pTF != null )
						pTF = new EOLReader(	new LineReader( pTF ), m_eol );
					else
						pTF = new EOLReader(	new LineReader(
							new Sender.IdentityReader(m_checkoutInputStream)), m_eol );
				}
			}

			m_transformsApplied = ( pTF != null );

			// With no transform, the command stream is only buffered.
			m_source = ( pTF == null )
							? new BufferedInputStream(m_checkoutInputStream, 65536)
							: new BufferedInputStream( new TextInputStream( pTF ), 65536 );
		}

		public int read()
			throws IOException
		{
			return m_source.read();
		}

		public int read(byte buf[], int offset, int length)
			throws IOException
		{
			return m_source.read( buf, offset, length );
		}

		public void close()
			throws IOException
		{
			m_source.close();
		}
	}

	private static final class CheckOutInputStream
		extends InputStream
	{
		private CmdCheckOutInputStream m_Cmd;

		public CheckOutInputStream(ServerCheckoutRequest pReq)
			throws IOException
		{
			File pFile = pReq.getCheckoutRevision();

			// fetch these properties up front, before the command starts
			if ( pReq.getGetKeywords() )
			{
				String s = pFile.getName();
				if (!pFile.isDisembodied())
					s = pFile.getParentFolder().getName();
				s = pFile.getView().getProject().getName();
			}

			m_Cmd = new CmdCheckOutInputStream(pReq);
		}

		public void close()
			throws IOException
		{
			// force the command to be removed
			// otherwise, if we don't read a file
			// to completion, the command remains
			// active
			m_Cmd.finish();
			super.close();
		}

		public MD5 getSyncMD5()
		{
			return m_Cmd.getSyncMD5();
		}

		int getExclusiveLockerID()
		{
			return m_Cmd.getExclusiveLockerID();
		}

		int getMyLockState()
		{
			return m_Cmd.getMyLockState();
		}

		public FileRevisionID getFileRevisionID()
		{
			return m_Cmd.getFileRevisionID();
		}

		public CmdCheckOutInputStream getCommand()
		{
			return m_Cmd;
		}

		public int read()
			throws IOException
		{
			return m_Cmd.read();
		}

		public int read(byte buf[], int offset, int length)
			throws IOException
		{
			return m_Cmd.read(buf, offset, length);
		}
	}

	// for comparison to Delta
	private static final class DiffChange
	{
		static final int INSERT_FROM_TARGET = 1;
		static final int DELETE_SOURCE = 2;
		static final int REPLACE_SOURCE_FROM_TARGET = 3;

		// [action, startSource, endSource, startTarget, endTarget]

		public long getAction() { return m_action; }
		public long getStartSource() { return m_startSource; }
		public long getSourceChangeLen()
		{
			// The ends are inclusive. For example, start 3 and end 5 cover 3 lines (1 + 5 - 3).
			return 1 + ( m_endSource - m_startSource );
		}
		public long getStartTarget() { return m_startTarget; }
		public long getTargetChangeLen()
		{
			// Inclusive like the source range. For example, start 7 and end 7 is one line.
			return 1 + ( m_endTarget - m_startTarget );
		}

		private long m_action;
		private long m_startSource;
		private long m_endSource;
		private long m_startTarget;
		private long m_endTarget;

		protected DiffChange()
		{
		}

		public static DiffChange readFromVault(InputStream pStr, int nRevision) throws IOException
		{
			DiffChange pChange = new DiffChange();

			// the first element of a structure is a TInt4
			// so just read a 32-bit integer

			pChange.m_action = Util.readInt(pStr);
			pChange.m_startSource = Util.readInt(pStr);
			pChange.m_endSource = Util.readInt(pStr);
			pChange.m_startTarget = Util.readInt(pStr);
			pChange.m_endTarget = Util.readInt(pStr);

			return pChange;
		}

		public static DiffChange readFromWire(Command pCmd) throws IOException
		{
			DiffChange pChange = new DiffChange();

			// the first element of a structure is a TInt4
			// so just read a 32-bit integer

			pChange.m_action = pCmd.readInt();
			pChange.m_startSource = pCmd.readInt();
			pChange.m_endSource = pCmd.readInt();
			pChange.m_startTarget = pCmd.readInt();
			pChange.m_endTarget = pCmd.readInt();

			return pChange;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer(super.toString());
			buf.append("[").append(m_action).append(",").append(m_startSource).
				append(",").append(m_endSource).append(",").append(m_startTarget).
					append(",").append(m_endTarget).append("]");
			return buf.toString();
		}
	}

	// for comparison to Delta
	private static final class DiffArg
	{
		static final class DiffArgLine
		{
			private byte[]  m_line;
			public DiffArgLine(byte buf[], int iStart, int iEnd)
			{
				// Copies the half-open range [iStart, iEnd), so the EOL byte at iEnd is not
				// stored.
				int iLen = iEnd-iStart;
				m_line = new byte[iLen];
				System.arraycopy(buf, iStart, m_line, 0, iLen);
			}

			public int getLength()
			{
				if (m_line== null)
				{
					return 0;
				}

				return m_line.length;
			}
		}


		private FileInfo m_fileInfo = null;
		private Vector m_argLines = new Vector();
		private int m_byteLen = 0;


		public DiffArg()
		{
		}

		public DiffArg(FileInfo fileInfo)
		{
			m_fileInfo = fileInfo;
		}

		public void setFileInfo(FileInfo fileInfo)
		{
			m_fileInfo = fileInfo;
		}


		/**
		   Create the DiffArg from text.
			We assume that the bytes are ASCII text, separated by single
			bytes of EOL (m_fileInfo.m_EOL)
		*/
		public void create(byte buffer[])
		{
			int nStartPos = 0;
			int nEndPos = 0;

			m_byteLen = buffer.length;
			// The EOL is held as a short, but only its low 8 bits are compared against the buffer.
			byte byEOL = (byte) m_fileInfo.getEOL();
			// break the buffer into lines and build an array of lines for quick access
			// Note: an empty file is represented by no lines
			//
			while ( nStartPos < m_byteLen)
			{
				// find the next occurrence EOL in the buffer (starting at nStartPos),
				// and break out the byte array in between
				for (nEndPos = nStartPos; nEndPos < m_byteLen && buffer[nEndPos] != byEOL; nEndPos++);

				DiffArgLine pNewLine = new DiffArgLine(buffer, nStartPos, nEndPos);
				m_argLines.addElement(pNewLine);

				// next starting position should be character after the end of the current line
				// that is character after the EOL character of the current line
				nStartPos = nEndPos + 1;
			}

			// check if there is an EOL at the end of the file
			if (m_byteLen > 0 && buffer[m_byteLen - 1] == byEOL)
			{
				m_fileInfo.setHasEOL();
			}
		}


		/*
		   For copying lines of the source stream to the result stream without change.

		   Copy lines of the source stream from nStartLine to the end of the
		   stream-based argument.  This argument must have its own FileInfo
		   values set by setFileInfo().
		*/
		public void copyLines(DiffArg sourceStreamedArg, int nStartLine)
		{
			// convert the vector of DiffLines to an array for look-up
			DiffArgLine[] arrDiffArgLine = (DiffArgLine[]) sourceStreamedArg.m_argLines.toArray(new DiffArgLine[0]);

			int nLineCount = arrDiffArgLine.length;

			// A negative start is rejected. A start at or past the line count copies nothing.
			if (nStartLine < 0)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null,
					"DiffArg line index out of range: " + nStartLine);

			// nStartLine is 0-based here
			for (int nLineIdx = nStartLine; nLineIdx < nLineCount; nLineIdx++)
			{
				DiffArgLine line = arrDiffArgLine[nLineIdx];
				this.m_argLines.addElement(line);
				this.m_byteLen += line.getLength();
			}
		}

		// returns the 0-based line of the given argument, failing if the
		// index lies outside of the lines that argument holds
		private static DiffArgLine lineAt(DiffArg arg, long nIdx)
		{
			// All line lookups go through here, so a delta that points outside the lines it has
			// fails with an SDK exception instead of an array index error.
			if (nIdx < 0 || nIdx >= arg.m_argLines.size())
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null,
					"DiffArg line index out of range: " + nIdx);
			return (DiffArgLine) arg.m_argLines.elementAt((int) nIdx);
		}

		/**
			For processing a change in stream-based argument.

			Process a change of the stream-based argument with the
			part of the source (older version) stream and the change (modified)
		    stream.

		   @arg change				a change in this argument
		   @arg sourceStreamedArg	source stream-based argument
		   @arg changeStreamedArg	another stream-based argument that contains a "modified"
								version of this argument. This modified version already existed
								as some portions of this argument need to be replaced
								with data from the modified version.
		   @arg positions			current positions (lines) of the source and change
								stream arguments

		   @ret new positions after applying the change
		*/
		public Delta.Positions processChange(
			DiffChange change, DiffArg sourceStreamedArg, DiffArg changeStreamedArg, Delta.Positions positions)
		{
			long startSource = change.getStartSource();
			long startTarget = change.getStartTarget();

			long nTargetChangeLen = 0;

			DiffArgLine pLine = null;
			int nIdx;

			// if current position is before the start of our next change
			// then copy lines until we are there
			while (positions.nSourceLine != startSource && positions.nTargetLine != startTarget)
			{
				// Delta positions are 1-based; lineAt takes 0-based indexes.
				pLine = lineAt(sourceStreamedArg, positions.nSourceLine - 1);
				// lines in Delta are 1-based
				// but in our array they are 0-based
				// so adjust accordingly
				this.m_argLines.addElement(pLine);
				this.m_byteLen += pLine.getLength();

				positions.nSourceLine++;
				positions.nTargetLine++;
			}

			// process the next change
			switch((int)change.getAction())
			{
				// create new lines in the current line array using the "modified"
				// (changeStreamedArg) stream argument
				case DiffChange.INSERT_FROM_TARGET:
					// Inserted lines are taken in order from the mod lines. nModLine carries over
					// between changes of the same delta, so each mod line is used once.
					nTargetChangeLen = change.getTargetChangeLen();
					for (nIdx = 0; nIdx < nTargetChangeLen; nIdx++)
					{
						pLine = lineAt(changeStreamedArg, positions.nModLine++);
						this.m_argLines.addElement(pLine);
						this.m_byteLen += pLine.getLength();
					}

					// increase target position
					// (we created new line in the current
					// argument)
					positions.nTargetLine += nTargetChangeLen;
					break;

				// ignore line of the source argument and do not add it to the resulted
				// array of lines. Only source position is increased
				case DiffChange.DELETE_SOURCE:
					// increase source line position
					positions.nSourceLine += change.getSourceChangeLen();
					break;

				// for replace we do delete and insert (see above)
				case DiffChange.REPLACE_SOURCE_FROM_TARGET:
					// Replace skips the source range like DELETE_SOURCE, then inserts like
					// INSERT_FROM_TARGET.
					positions.nSourceLine += change.getSourceChangeLen();

					nTargetChangeLen = change.getTargetChangeLen();
					for (nIdx = 0; nIdx < nTargetChangeLen; nIdx++)
					{
						pLine = lineAt(changeStreamedArg, positions.nModLine++);
						this.m_argLines.addElement(pLine);
						this.m_byteLen += pLine.getLength();
					}

					// increase target position
					// (we created new line)
					positions.nTargetLine += nTargetChangeLen;
					break;
			}

			return positions;
		}

		public byte[] getByteArray()
		{
			if (m_byteLen > 0)
			{
				// Each line gets one EOL byte appended, the last line included. For example, lines
				// "ab" and "c" give 3 line bytes plus 2 EOLs, which is 5 bytes. For arguments
				// built by processChange or copyLines, m_byteLen counts only line bytes.
				byte[] array = new byte[m_byteLen + m_argLines.size()];
				int offset = 0;
				DiffArgLine[] lines = (DiffArgLine[])m_argLines.toArray(new DiffArgLine[0]);
				for (int i = 0; i < lines.length; i++)
				{
					DiffArgLine aLine = lines[i];
					int len = aLine.m_line.length;
					System.arraycopy(aLine.m_line, 0, array, offset, len);
					offset += len;
					// add eol
					array[offset++] = (byte)m_fileInfo.getEOL();
				}

				return array;
			}
			else
			{
				return new byte[0];
			}

		}
	}

	static final class Delta
	{
		public FileInfo m_fileInfo;
		public DiffChange[] m_changes;
		public byte[] m_modLines;


		private static final class Positions
		{
			public int nSourceLine = 1;
			public int nTargetLine = 1;
			/**
			 * Source and target lines are 1-based. nModLine is a 0-based index into the delta's
			 * mod lines.
			 */
			public int nModLine = 0;

			Positions()
			{
			}
		}


		protected Delta()
		{
		}

		public void construct(DiffArg sourceStreamedArg, DiffArg resultStreamedArg)
		{
			// m_fileInfo is needed to get EOL
			resultStreamedArg.setFileInfo(m_fileInfo);

			// The delta's replacement lines are split with the same EOL as the file.
			DiffArg modLines = new DiffArg(m_fileInfo);
			modLines.create(m_modLines);

			Positions pos = new Positions();
			// call processChange() for all Changes
			for (int nChangeIdx = 0; nChangeIdx < m_changes.length; nChangeIdx++)
			{
				pos = resultStreamedArg.processChange(m_changes[nChangeIdx], sourceStreamedArg, modLines, pos);
			}

			// copies lines to the end
			resultStreamedArg.copyLines(sourceStreamedArg, pos.nSourceLine - 1);
		}

		public static Delta readFromVault(InputStream pStr, int nRevision) throws IOException
		{
			// The sentinel brackets the change list in the vault layout. A mismatch means the
			// stream is out of step.
			final int MARKER = 0xABCDDCBA;	// means nothing, just a marker
			Delta pDelta = new Delta();
			pDelta.m_fileInfo = FileInfo.readFromVault(pStr, nRevision);
			// read marker
			if (readInt(pStr) != MARKER)
			{
				Assert.internalError("Delta.readFromVault(), m1");
			}

			// read changes count
			int nChangeCount = readInt(pStr);
			pDelta.m_changes = new DiffChange[nChangeCount];
			for (int nIdx = 0; nIdx < nChangeCount; nIdx++)
			{
				pDelta.m_changes[nIdx] = DiffChange.readFromVault(pStr, nRevision);
			}

			// read marker
			if (readInt(pStr) != MARKER)
			{
				Assert.internalError("Delta.readFromVault(), m2");
			}


			// read string of lines
			pDelta.m_modLines = readModLines(pStr, nRevision);

			return pDelta;
		}

		// read a length-prefixed byte array
		//
		private static byte[] readBytes(InputStream pStr) throws IOException
		{
			// A 4-byte little-endian length comes first, then that many bytes. The stream ending
			// early is an internal error.
			int nLen = readInt(pStr);
			byte[] bytes = new byte[nLen];

			int v;
			for (int nIdx = 0; nIdx < nLen; nIdx++)
			{
				v = pStr.read();
				if(v==-1)
				{
					Assert.internalError("Delta.readBytes(), v=-1");
				}

				bytes[nIdx] = (byte)(v & 0xFF);
			}

			return bytes;
		}

		private static byte[] readCompBytes(InputStream pStr) throws IOException
		{
			readInt(pStr);	// compressed length
			int nLen = readInt(pStr);

			byte[] bytes = new byte[nLen];

			int v;
			for (int nIdx = 0; nIdx < nLen; nIdx++)
			{
				v = pStr.read();
				if(v==-1)
				{
					Assert.internalError("Delta.readCompBytes(), v=-1");
				}

				bytes[nIdx] = (byte)(v & 0xFF);
			}

			Assert.internalError("Delta.readCompBytes()");
			return bytes;
		}

		private static byte[] readModLines(InputStream pStr, int nRevision) throws IOException
		{
			int nCompressed;

			// Vault revision 1 stores plain bytes. Revision 2 adds a leading compressed flag (0 or
			// 1). Anything else is an internal error.
			switch(nRevision)
			{
				case 1:
					return readBytes(pStr);

				case 2:
					nCompressed = readInt(pStr);
					switch(nCompressed)
					{
						case 0:
							return readBytes(pStr);

						case 1:
							return readCompBytes(pStr);

						default:
							Assert.internalError("Delta.readModLines(), cmp="+nCompressed);
							break;
					}
					break;

				default:
					break;
			}

			Assert.internalError("Delta.readModLines(), rev="+nRevision);
			return new byte[0];
		}

		public static Delta readFromWire(Command pCmd) throws IOException
		{
			Delta pDelta = new Delta();

			pDelta.m_fileInfo = FileInfo.readFromWire(pCmd);
			int nChangeCount = pCmd.readInt();
			Vector changes = new Vector();
			for (int nIdx = 0; nIdx < nChangeCount; nIdx++)
			{
				changes.addElement(DiffChange.readFromWire(pCmd));
			}
			pDelta.m_changes = (DiffChange[]) changes.toArray(new DiffChange[0]);

			pDelta.m_modLines = pCmd.readBlob();

			return pDelta;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			String newLine = Platform.getEOL();
			buf.append(super.toString() + newLine);
			buf.append( " FileInfo: " + m_fileInfo + newLine);
			for (int i =0; i < m_changes.length; i++)
			{
				buf.append( " Changes[" + i + "]: " + this.m_changes[i] + newLine);
			}
			return buf.toString();
		}

		public static int readInt(InputStream pStream) throws IOException
		{
			int i;
			// 0 is low byte
			// 3 is high byte
			i = ( (pStream.read() & 0xFF) << 0) +
				( (pStream.read() & 0xFF) << 8) +
				( (pStream.read() & 0xFF) << 16) +
				( (pStream.read() & 0xFF) << 24);
			return i;
		}

		public static short readShort(InputStream pStream) throws IOException
		{
			short i;

			// 0 is low byte
			// 1 is high byte
			i = (short)	( ( ( (pStream.read() & 0xFF) << 0) +
							( (pStream.read() & 0xFF) << 8) ) & 0xFFFF);
			return i;
		}
	}

	private static final class FileInfo
	{
		private int m_flags;
		private short m_eol;

		// whether the file has an EOL at the end of the file
		//
		public static final int HAS_END_TERM = 0x200;
		public void setHasEOL()
		{
			m_flags = m_flags | HAS_END_TERM;
		}

		public short getEOL()
		{
			return m_eol;
		}

		protected FileInfo()
		{
		}

		public static FileInfo readFromVault(InputStream pStr, int nRevision) throws IOException
		{
			FileInfo pInfo = new FileInfo();

			// read int and short, and 2 bytes of padding
			pInfo.m_flags = Util.readInt(pStr);
			pInfo.m_eol = Util.readShort(pStr);

			// skip 2 bytes of padding
			Util.readShort(pStr);

			return pInfo;
		}

		public static FileInfo readFromWire(Command pCmd) throws IOException
		{
			FileInfo pInfo = new FileInfo();

			pInfo.m_flags = pCmd.readInt();
			pInfo.m_eol = pCmd.readShort();

			return pInfo;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer(super.toString());
			buf.append("[flags=").append(Integer.toHexString(m_flags));
			buf.append(", eol=").append(m_eol).append("]");
			return buf.toString();
		}
	}

	private static final class Util
	{
		public static int readInt(InputStream pStream) throws IOException
		{
			int i;
			// 0 is low byte
			// 3 is high byte
			i = ( (pStream.read() & 0xFF) << 0) +
				( (pStream.read() & 0xFF) << 8) +
				( (pStream.read() & 0xFF) << 16) +
				( (pStream.read() & 0xFF) << 24);
			return i;
		}

		public static short readShort(InputStream pStream) throws IOException
		{
			short i;

			// 0 is low byte
			// 1 is high byte
			i = (short)	( ( ( (pStream.read() & 0xFF) << 0) +
							( (pStream.read() & 0xFF) << 8) ) & 0xFFFF);
			return i;
		}
	}

	private static final class CmdCheckOutInputStream
		extends CommandMacro
	{
		private boolean finished = false;
		private byte[] tmp = new byte[ 1 ];
		private GUID m_sessionID;
		private int m_viewState;
		private int m_componentID;
		private Connection m_connection;
		private Command m_Cmd;
		private ServerCheckoutRequest m_request; // request for which we are servicing
		private FileRevisionID m_revisionID;
		private MD5 m_fileMD5;
		private MD5 m_syncMD5;
		InputStream m_fileStream;
		private boolean m_Started = false;
		private boolean m_Done = false;
		private File m_file;
		private Keywords.KeywordValues m_keywordValues;
		private ItemRevisionEX[] m_history;
		private Hashtable m_userMap;
		private Hashtable m_viewMap;
		private int m_exclusiveLockerID			= -1;
		private int m_myLockState						= -1;
		private int m_storageType							= -1;

		public boolean isRetrySupported() { return false; }

		// note: m_request points to the
		// request for which the macro is servicing
		public CmdCheckOutInputStream(ServerCheckoutRequest pReq)
			throws IOException
		{
			m_request = pReq;
			m_file = pReq.getCheckoutRevision();
			Server pServer = m_file.getServer();
			m_connection = pServer.useConnection();
			m_sessionID =
				pServer.getSession().getID();
			m_viewState =
				pServer.getViewSession(pReq.getCheckoutRevision().getView()).
					getID();
			m_componentID = pReq.getCheckoutRevision().getRoutingComponentID();
			initialize();
		}

		public FileRevisionID getFileRevisionID() { return m_revisionID; }

		public MD5 getSyncMD5()
		{
			return m_syncMD5;
		}

		public Keywords.KeywordValues getKeywordValues() { return m_keywordValues; }
		ItemRevisionEX[] getHistory() { return m_history; }
		Hashtable getUserMap() { return m_userMap; }
		Hashtable getViewMap() { return m_viewMap; }

		int getExclusiveLockerID()
		{
			return m_exclusiveLockerID;
		}

		int getMyLockState()
		{
			return m_myLockState;
		}

		private void initialize()
			throws IOException
		{
			// Order matters: lock the connection, register the command, then prepare it. push()
			// writes the request body, and only after that is the command executed.
			m_connection.lock();
			m_connection.usingCommand(getClass().getName());
			m_Cmd = prepare(m_connection, m_sessionID, m_viewState, m_componentID);
			push(m_Cmd);
			m_connection.execCommand(m_Cmd);

			if (m_request.getGetKeywords())
			{
				// The keyword section exists only when keywords were requested. It must be read
				// before the storage type, in this order: keyword values, history count and items,
				// then the maps.
				m_keywordValues = Keywords.KeywordValues.read(m_Cmd);

				int nCount = m_Cmd.readInt();
				Vector aIREX = new Vector();
				for( int i = 0; i < nCount; i++ )
					aIREX.addElement( ItemRevisionEX.read( m_Cmd ) );
				m_history = (ItemRevisionEX[]) aIREX.toArray( new ItemRevisionEX[0] );

				m_userMap = new Hashtable ();
				m_viewMap = new Hashtable ();

				// getDeltasOK is read after push(), and writeGuts may have cleared it. The flag
				// therefore matches what was actually sent. With deltas the user and view lists
				// are not on the wire; keywords then use the views and users gathered locally in
				// setDeltaRequestInfo.
				if (!m_request.getDeltasOK())
				{
					// only need to read lists if we aren't doing deltas
					int nId;
					String sName;

					nCount = m_Cmd.readInt();
					for (int i = 0; i < nCount; i++)
					{
						nId = m_Cmd.readInt();
						sName = m_Cmd.readString();
						m_userMap.put(new Integer(nId), sName);
					}

					nCount = m_Cmd.readInt();
					for (int i = 0; i < nCount; i++)
					{
						nId = m_Cmd.readInt();
						sName = m_Cmd.readString();
						m_viewMap.put(new Integer(nId), sName);
					}
				}
			}

			// the storage type tells how the contents are sent
			//
			m_storageType = m_Cmd.readInt();
			switch (m_storageType)
			{
				case ServerCheckoutRequest.GZIPCOMPRESSEDCONTENTS:

					m_Done = false;
					m_Started = true;

					try
					{
						// The command is switched into gzip mode before its chunk stream is
						// wrapped. Every failure path below calls restoreCompression so the mode
						// never outlives a failed setup.
						m_Cmd.setHasGZIPContents(true);
						try {
							// read the contents directly from the command stream
							//
							m_fileStream = new GZIPInputStream(m_Cmd.getChunkStream());
						} catch ( RuntimeException unexpZFE) {
							// RuntimeExceptions are rethrown unchanged. Any other Throwable is
							// wrapped in an SDK runtime exception.
							restoreCompression();
							throw unexpZFE;
						} catch ( Throwable unexpZFE) {
							restoreCompression();
							throw new ProtocolException.CommandExceptionEx().nwSDKRE(unexpZFE);
						}

					} catch( Exception unexpex ) {
						restoreCompression();
						if ( unexpex instanceof RuntimeException )
							throw unexpex;
						throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, unexpex.getMessage());
					}
					break;

				case ServerCheckoutRequest.DELTAS:
					// DELTA FORMAT:
					//
					// number of deltas {Int4}
					// Deltas {Delta[]}

				{
					int nCount = m_Cmd.readInt();
					Vector deltas = new Vector();

					for (int i = 0; i < nCount; i++)
					{
						deltas.addElement(Delta.readFromWire(m_Cmd));
					}

					Delta[] aDeltas = (Delta[]) deltas.toArray(new Delta[0]);
					applyDeltasToFileStream(aDeltas);
					m_fileMD5 = m_Cmd.readMD5();
					break;
				}

				case ServerCheckoutRequest.CONTENTS:
					m_Done = false;
					m_Started = true;
					m_fileStream = m_Cmd.getChunkStream();
					break;

				default:
					// should not get 0
					Assert.internalError("CmdCheckOutInputStream.initialize()" +
										", returnType=" + m_storageType + ".");
					break;
			}
		}

		// note: replaces m_fileStream with the result of applying the
		// deltas to the local file
		//
		private void applyDeltasToFileStream(Delta[] rgDeltas)
			throws IOException
		{
			// Uses Server Delta processor
			DiffArg pResult, pSource;

			// At least one delta is required, because the source argument takes its EOL from the
			// first delta's FileInfo.
			if (rgDeltas.length == 0)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null,
					"No deltas received for delta checkout");

			pSource = new DiffArg(rgDeltas[0].m_fileInfo);

			long lByteCount = m_file.getWorkingFileSize();
			// The whole working file is loaded into one byte array, whose size must fit in an int.
			if (lByteCount > Integer.MAX_VALUE)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("FILE_TOO_LARGE_FMT",
					Res.formatKey("FILE_TOO_LARGE_FMT", new Object [] {new Long(lByteCount) } ));

			byte[] lpbyFileContents = new byte[ (int) lByteCount ];
			FileInputStream pFI = null;
			try
			{
				// Note: we want to operate on the raw bytes that are on disk
				pFI = new FileInputStream(m_file.getFullName());
				pFI.read(lpbyFileContents);
			} finally {
				if(pFI!=null)
				{
					pFI.close();
				}
			}
			pSource.create(lpbyFileContents);

			int nDeltaCount = rgDeltas.length;
			for (int i = 0; i < nDeltaCount; i++)
			{
				// Each delta is applied to the result of the previous one, so the deltas must be
				// applied in the order received.
				pResult = new DiffArg();

				rgDeltas[i].construct(pSource, pResult);

				pSource = pResult;
			}

			m_Done = false;
			m_Started = true;
			// The rebuilt contents replace the file stream. Reads then come from memory rather
			// than the command.
			m_fileStream = new ByteArrayInputStream(pSource.getByteArray());
		}

		void finish()
			throws IOException
		{
			// finish() can be reached both from read() at end of stream and from close(). The flag
			// makes the trailer read and the terminateCommand call happen only once.
			if ( finished )
				return;

			// mark as finished first, so the command is terminated only once
			//
			finished = true;

			// this has to be done in all cases
			restoreCompression();

			// For canceled case, the Command didn't get fully filled,
			// but we went ahead and terminated it.
			//
			if (!m_request.getCheckoutManager().isCanceled())
			{
				// These reads must stay in the order the server writes the trailer: time, my lock
				// state, exclusive locker ID, revision ID, MD5, then a boolean. When canceled they
				// are skipped, so the revision ID and the MD5 stay null and the lock values stay
				// -1.
				m_Cmd.readTime();
				m_myLockState = m_Cmd.readInt();
				m_exclusiveLockerID =  m_Cmd.readInt();
				m_revisionID = FileRevisionID.read(m_Cmd);
				m_fileMD5 = m_Cmd.readMD5();
				m_syncMD5 = m_fileMD5;
				m_Cmd.readBoolean();
			}

			// use the current cancel state when terminating the command
			//
			try
			{
				// The cancel state is sampled again just before termination, because it may have
				// changed while the trailer was being read.
				m_Cmd.m_isCanceled = m_request.getCheckoutManager().isCanceled();

				m_connection.terminateCommand(m_Cmd);
			}
			catch (IOException e)
			{
				// The connection is told about the failure before the exception propagates to the
				// caller.
				m_connection.onCommandException(e);
				throw e;
			}
		}

		private void restoreCompression()
		{
			if ( m_Cmd.hasGZIPContents() )
			{
				m_Cmd.setHasGZIPContents(false);
				m_Cmd.setReadingGZIPContents(false);
			}
		}

		int read()
			throws IOException
		{
			// Masking with 0xFF returns 0..255, so a 0xFF byte comes back as 255 and is never
			// mistaken for the -1 end-of-stream value.
			return ( read( tmp, 0, 1 ) == -1 ) ? -1 : ( tmp[0] & 0xFF );
		}

		int read( byte buf[], int iStart, int iLen )
			throws IOException
		{
			boolean errored = false;

			if (!m_Started)
				initialize();

			if (m_Done)
				return -1;

			try
			{
				int iR;

				try {
					iR = m_fileStream.read( buf, iStart, iLen );
					// End of stream triggers finish(), which reads the trailer (lock state,
					// revision ID, MD5). m_Done is set first so that any later read returns -1
					// without touching the command again.
					if ( iR != -1 )
						return iR;
					m_Done = true;
					finish();
				} catch ( IOException ionse ) {
					// The inner catches call onError and set errored. The rethrown exception is
					// caught again by the outer catch, which wraps it in an SDK exception. The
					// flag keeps onError from being called twice for one failure.
					restoreCompression();
					m_Cmd.onError(ionse);
					errored = true;
					throw ionse;
				} catch ( RuntimeException unexpex ) {
					restoreCompression();
					m_Cmd.onError(unexpex);
					errored = true;
					throw unexpex;
				}
			} catch ( Exception unexpex ) {
				// Any failure leaves compression flags off, so the connection is not left
				// expecting gzip data.
				restoreCompression();
				SDKRuntimeException unexpInnerEx =
					new ProtocolException.CommandExceptionEx().nwSDKRE(null, unexpex.getMessage());
				if(!errored)
				{
					m_Cmd.onError(unexpInnerEx);
				}
				throw unexpInnerEx;
			}

			return -1; // EOF
		}

		public void push(Command pCmd) throws IOException
		{
			m_request.writeGuts(pCmd);
		}

		public void pop(Command pCmd) throws IOException
		{
		}

	    private static final CommandRoute m_route = new CommandRoute(
	            Integer.MIN_VALUE, 0, 10104, "FILE_CMD_CHECKOUT");

	    CommandRoute getCommandRoute()
	    {
	        return m_route;
	    }
	}


	protected static final class ServerCheckoutRequest
		extends CheckoutRequest
	{
		public static final int NOCHECKOUT = 0;
		public static final int CONTENTS = 1;
		public static final int DELTAS = 2;
		public static final int GZIPCOMPRESSEDCONTENTS = 3;

		private ViewMemberConfig m_aConfig			= new ViewMemberConfig();

		private int m_lockStatus								= GZIPCOMPRESSEDCONTENTS;

		private boolean m_bUpdateStatus					= false;
		private boolean m_bDeltasOk							= false;
		private boolean m_bVerifyStatus					= false;
		private boolean m_bGetKeywords					= false;

		private File.WorkspaceSync m_syncInfo	= null;
		private boolean m_bLocalMods						= false;
		private MD5 m_localMD5 = null;

		private java.io.File m_deltaSource			= null; // content used for delta checkout

		private CheckoutOptions.ContentFilter m_contentFilter = null;


		private void initialize()
		{
			// Every request field is reset here, so the copy constructor does not carry over
			// delta, sync or filter state.
			m_aConfig = new ViewMemberConfig();
			m_lockStatus								= GZIPCOMPRESSEDCONTENTS;
			m_bUpdateStatus							= false;
			m_bDeltasOk									= false;
			m_bVerifyStatus							= false;
			m_bGetKeywords							= false;
			m_syncInfo = null;
			m_bLocalMods = false;
			m_localMD5 = null;
			m_deltaSource = null;
			m_contentFilter = null;	// reset transient data
		}
		public ServerCheckoutRequest(	CheckoutManager manager, File fileToCheckout, File pRevisionToCheckout,
										java.io.File newLocalFile, boolean bFromServer )	// null if checkout to default location
		{
			super( manager, fileToCheckout, pRevisionToCheckout, newLocalFile, bFromServer );
			initialize();
			setThreadID(0);	// a server checkout never has thread ID
		}

		public ServerCheckoutRequest(	CheckoutManager manager, File fileToCheckout, File pRevisionToCheckout,
										OutputStream newOutputStream, boolean bFromServer )
		{
			super( manager, fileToCheckout, pRevisionToCheckout, newOutputStream, bFromServer );
			initialize();
			setThreadID(0);	// a server checkout never has thread ID
		}

		public ServerCheckoutRequest(CheckoutRequest src)
		{
			super(src);
			initialize();
			setStatus(0, 16);
		}

		public void backup()
		{
			super.backup();

			// pick the delta source right after the backup
			// has been made
			//
			setDeltaSource();
		}

		/**
		 * The delta source is set only when deltas are allowed and the target is the default local
		 * file. Otherwise it stays null, fileExists() returns false and deltas are turned off.
		 */
		private void setDeltaSource()
		{
			if ( !m_bDeltasOk )
				return;

			// the file that we are checking out to
			String strFullPath = getCheckoutRevision().getFullName();

			// deltas are only used when checking out to the default local file
			//
			if ( getDefaultCheckoutToFile().getAbsolutePath().equals( strFullPath ) )
			{
				// use the backup version of the file if it exists
				java.io.File pFile = getBackupFile();
				// The backup is preferred when one exists. Otherwise the file at the default path
				// is the delta base.
				if ( pFile != null )
					m_deltaSource = pFile;
				else
					m_deltaSource = new java.io.File( strFullPath );
			}
		}

		public void setLockStatus( int iLockStatus ) { m_lockStatus = iLockStatus; }
		public int getLockStatus() { return m_lockStatus; }

		public java.io.File getDeltaSource() { return m_deltaSource; }

		public void setContentFilter(CheckoutOptions.ContentFilter pFilter)
		{
			m_contentFilter = pFilter;
		}

		public CheckoutOptions.ContentFilter getContentFilter()
		{
			return m_contentFilter;
		}

		public void checkoutByVersion(int iId, int iVersion)
		{
			m_aConfig.setRevision(iId, iVersion);
		}

		public void setGetKeywords(boolean bState)
		{
			m_bGetKeywords = bState;
		}
		public boolean getGetKeywords()
		{
			return m_bGetKeywords;
		}

		public boolean isUpdateStatus()
		{
			return m_bUpdateStatus;
		}

		public void setDeltasOK(boolean bState)
		{
			m_bDeltasOk = bState;
		}

		public boolean getDeltasOK()
		{
			return m_bDeltasOk;
		}

		public void setVerifyStatus(boolean bState) { m_bVerifyStatus = bState; }


		public void setSyncInfo(File.WorkspaceSync aStatusData)
		{
			m_syncInfo = aStatusData;
		}



		public void setLocalMods(boolean bLocalMods)
		{
			m_bLocalMods = bLocalMods;
		}



		public void setLocalMD5(MD5 pMD5)
		{
			m_localMD5 = pMD5;
		}

		public void writeGuts(Command pCmd)
			throws IOException
		{
			pCmd.writeInt(getCheckoutRevision().getCommandVMID());
			m_aConfig.writeGuts(pCmd);

			// The request always offers gzip. The storage type in the reply says what was actually
			// sent.
			pCmd.writeInt(GZIPCOMPRESSEDCONTENTS);

			// Verifying and deltas both need the local revision and MD5. Both flags are cleared
			// before being written, so later reads see the values the server received.
			if ( m_syncInfo == null ||
				 m_syncInfo.getRevisionIdentifier() == null ||
				 m_localMD5 == null )
			{
				m_bVerifyStatus = false;
				m_bDeltasOk = false;
			}
			// The field order below is the wire format and must match the server.
			pCmd.writeBoolean(m_bVerifyStatus);

			pCmd.writeBoolean(m_bDeltasOk);

			// The sync revision block is present only when one of the two flags was sent true.
			if (m_bVerifyStatus || m_bDeltasOk)
			{
				pCmd.writeInt(m_syncInfo.getRevisionIdentifier().getRootObjectID());
				pCmd.writeInt(m_syncInfo.getRevisionIdentifier().getObjectID());
				pCmd.writeInt(m_syncInfo.getRevisionIdentifier().getRevisionNumber());
				pCmd.writeString(m_syncInfo.getRevisionIdentifier().getDotNotation().toString());
				pCmd.writeInt(m_syncInfo.getRevisionIdentifier().getContentRevision());
				pCmd.writeBoolean(m_bLocalMods);
				pCmd.writeMD5(m_localMD5);
			}

			pCmd.writeBoolean(m_bGetKeywords);

			// Protocol revisions from 51 take one more boolean: the inverse of the deltas flag.
			if (pCmd.getRevisionLevel() >= 51)
			{
				// false when deltas are used, true otherwise
				//
				if ( m_bDeltasOk )
					pCmd.writeBoolean( false );
				else
					pCmd.writeBoolean( true );
			}
		}
	}
}
