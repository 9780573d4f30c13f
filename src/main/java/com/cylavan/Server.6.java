package com.cylavan;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.UTF8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Server
{

	private static final class TcpIpConnection extends Connection
	{

		private Socket m_Socket;

		private Command m_command;

		public void reconnect(GUID serverID)
		{
			try
			{
				internalConnect();
			}
			catch (IOException e)
			{
				new ProtocolException.CommandExceptionEx().thrwCE(this.getServer(), e);
			}

			// If we are here, reconnect connection to the CylaVan server succeeded:
			final SessionInfo sessInfo  = (SessionInfo)m_originalSessions.get(serverID);
			final String userName = sessInfo.name;
			final byte[] mangledPwd = sessInfo.bytes;

			//  After the connection is reestablished, send the original session again
			final CmdServerReconnect cmd = new CmdServerReconnect(serverID, userName, mangledPwd);

			// store the current command user ID:
			final int commandUserID = getCommandUserID();

			try
			{
				setCommandUserID(-1);
				cmd.execute(this, serverID, 0, 0);
			}
			finally
			{
				// restore the command user ID:
				setCommandUserID(commandUserID);
			}
		}


		private static final class CmdServerReconnect extends CommandMacro
		{

			private GUID m_clientID;

			private String m_userName;

			private byte[] m_mangledPassword;

			public CmdServerReconnect(GUID clientID, 
			                          String userName, 
			                          byte[] mangledPassword)
			{
				m_clientID       = clientID;
				m_userName       = userName;
				m_mangledPassword = mangledPassword;
			}

			protected boolean isRetrySupported()
			{
				return false;
			}

			protected void push(Command cmd) throws IOException
			{
				cmd.writeGUID     (m_clientID);
				cmd.writeString   (m_userName.toLowerCase());
				cmd.writePassword (m_mangledPassword);
			}

			protected void pop(Command cmd) throws IOException
			{}

			private static final CommandRoute m_route = new CommandRoute(268435456, 0, 5, "SRVR_CMD_SERVER_RECONNECT");

			protected CommandRoute getCommandRoute()
			{
				return m_route;
			}

		}// class CmdServerReconnect

		/*
		* Indicates if the first command has been executed.
		*/
		private boolean m_once = false;

		private void internalConnect() throws IOException
		{
			final Socket s = new Socket(getHostName(), getPort());

			// Make sure we wait for at most 5 minutes while reading from socket
			s.setSoTimeout(5 * 1000 /*sec*/* 60 /*min*/
			);

			final Command command;

			switch (getProtocol())
			{
				case 6:
					command = new BinaryCommand(getServer(), s);
					break;
				default:
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_PROTOCOL_TYPE_FMT", com.cylavan.Res.formatKey("INVALID_PROTOCOL_TYPE_FMT", new Object[]
					{
						new Integer(getProtocol())
					}));
			}

			m_Socket = s;
			m_command = command;
		}

		public void disconnect()
		{
			if (m_Socket != null)
			{
				try
				{
					m_command = null;
					// dispose the encryption context
					if (this.getEncrypter() != null)
						((EncryptContext)this.getEncrypter()).dispose();
					m_Socket.close();

					m_command = null;
				}
				catch (Exception e)
				{}
				finally
				{
					m_Socket = null;
				}
			}
		}

		public Command prepareCommand(int comprLevel, 
		                              int cipherID, 
		                              Cipher sendCipher,
		                              Cipher recvCipher,
		                              GUID   sessionID, 
		                              int    connectID,
		                              int    componentMajor, 
		                              int    commandMinor, 
		                              int    componentMinor) throws IOException
		{
			if (m_command == null)
			{
				throw new IllegalStateException(com.cylavan.Res.getString("CONNECT_REQUIRED"));
			}

			++m_commandCount;

			final Command cmd = m_command;

			cmd.setRevisionLevel(getRevisionLevel());
			cmd.setCommandAPIRevisionLevel(getCommandAPIRevisionLevel());

			cmd.resetForNewCommand(getSessionTag(), 0, /* client timeStamp is NULL */
			                       comprLevel, cipherID, getCompressionLevel(), sendCipher, recvCipher, commandMinor, sessionID, connectID,
			                       (componentMajor & 0xffff) | (componentMinor & ~0xffff), getCommandTime(), getCommandUserID());

			return cmd;
		}

		public void execCommand(Command cmd) throws IOException
		{
			// After the first command on this socket, reads no longer time out.
			if (m_Socket != null && m_once)
				m_Socket.setSoTimeout(0);
			m_once = true;
			if (cmd == null)
			{
				com.cylavan.util.Assert.internalError("TcpIpConnection.execCommand(), command=null");
			}
			cmd.terminatePush();
		}

		public void terminateCommand(Command cmd) throws IOException
		{
			if (cmd == null)
			{
				com.cylavan.util.Assert.internalError("TcpIpConnection.terminateCommand(), command=null");
			}
			cmd.terminatePop();
		}

		private static final class BinaryCommand extends Command
		{

			private static final String m_emptyString = "";

			BinaryCommand(Server server, Socket s) throws IOException
			{
				super(server);
				m_aSendFile    = new SendCommandFile    (this, new BufferedOutputStream(s.getOutputStream(), 65536));
				m_aReceiveFile = new ReceiveCommandFile (this, new BufferedInputStream(s.getInputStream(), 65536));
			}

			void resetForNewCommand(int sessionTag, int clientTimeStamp, int comprLevel, int cipherID, int compactionLevel, Cipher sendCipher,
			                        Cipher recvCipher, int commandID, 
			                        GUID clientID, int connectID, int componentID, 
			                        double commandTime, int userID) throws IOException
			{
				m_bPopping       = false;
				m_bPushing       = false;
				m_ClientID       = clientID;
				m_nConnectID     = connectID;
				m_nComponentID   = componentID;
				m_nCommandID     = commandID;
				m_nCommandUserID = userID;
				m_commandTime    = commandTime;
				m_nSessionTag      = sessionTag;
				m_nClientTimestamp = (clientTimeStamp != 0) ? clientTimeStamp : generateClientTimestamp();
				m_nFlags           = comprLevel;
				//  Send parameter checking bit to server
				if (m_checkingParameters)
				{
					//  Or in server parameter checking bit
					m_nFlags |= 0x10;
				}
				m_nKeyID           = cipherID;

				m_aSendFile.reset();
				m_aReceiveFile.reset();

				if ((m_nFlags & 1) != 0)
					enableCompaction(compactionLevel);
				if ((m_nFlags & 2) != 0)
					enableEncryption(cipherID, sendCipher, recvCipher);
			}

			void enableCompaction(int compactionLevel)
			{
				if (compactionLevel != 0)
				{
					m_nFlags |= 1;
					m_aSendFile.setCompaction(compactionLevel);
					m_aReceiveFile.setCompaction(compactionLevel);
				}
			}

			void enableEncryption(int cipherID, Cipher sendCipher, Cipher recvCipher)
			{
				m_nFlags |= 2;
				m_aSendFile.setCipher(sendCipher);
				m_aReceiveFile.setCipher(recvCipher);
			}

			public InputStream getChunkStream() throws IOException
			{
				return new BufferedInputStream(new BinaryChunkInputStream(this), 64 * 1024);
			}

			public final void writeTime(double time) throws IOException
			{
				writeDouble(time);
			}

			public final void writeTime(Date date) throws IOException
			{
				writeDouble(DateTime.fromJavaMsecToOATime(date.getTime()));
			}

			public final double readTime() throws IOException
			{
				return readDouble();
			}

			public final void writeShort(short value) throws IOException
			{
				ByteOrder.writeShort(m_aBuf, value);
				push(m_aBuf, 0, 2, 285212672);
			}

			public final short readShort() throws IOException
			{
				pop(m_aBuf, 2, 285212672);
				return ByteOrder.readShort(m_aBuf);
			}

			public final void writeUShort(short value) throws IOException
			{
				ByteOrder.writeShort(m_aBuf, value);
				push(m_aBuf, 0, 2, 301989888);
			}

			public final short readUShort() throws IOException
			{
				pop(m_aBuf, 2, 301989888);
				return ByteOrder.readShort(m_aBuf);
			}

			public final void writeInt(int value) throws IOException
			{
				ByteOrder.writeInt(m_aBuf, value);
				push(m_aBuf, 0, 4, 553648128);
			}

			public final int readInt() throws IOException
			{
				pop(m_aBuf, 4, 553648128);
				return ByteOrder.readInt(m_aBuf);
			}

			public final void writeUInt(int value) throws IOException
			{
				ByteOrder.writeInt(m_aBuf, value);
				push(m_aBuf, 0, 4, 570425344);
			}

			public final int readUInt() throws IOException
			{
				pop(m_aBuf, 4, 570425344);
				return ByteOrder.readInt(m_aBuf);
			}

			public final void writeLong(long value) throws IOException
			{
				ByteOrder.writeLong(m_aBuf, value);
				push(m_aBuf, 0, 8, 1627389952);
			}

			public final long readLong() throws IOException
			{
				pop(m_aBuf, 8, 1627389952);
				return ByteOrder.readLong(m_aBuf);
			}

			public final void writeDouble(double value) throws IOException
			{
				ByteOrder.writeDouble(m_aBuf, value);
				push(m_aBuf, 0, 8, 1073741824);
			}

			public final double readDouble() throws IOException
			{
				pop(m_aBuf, 8, 1073741824);
				return ByteOrder.readDouble(m_aBuf);
			}

			public final void writeString(String str) throws IOException
			{
				if (str == null)
					return;
				final byte aBuf[] = UTF8.StringToUtf8(str);
				final int len = aBuf.length;
				ByteOrder.writeInt(m_aBuf, len);
				push(m_aBuf, 0, 4, 553648128);
				if (len > 0)
					push(aBuf, 0, len, 1342177280);
			}

			public final String readString() throws IOException
			{
				pop(m_aBuf, 4, 553648128);

				int len = ByteOrder.readInt(m_aBuf);

				if (len <= 0)
				{
					return BinaryCommand.m_emptyString;
				}

				final byte[] aBuf = new byte[len];

				this.pop(aBuf, len, 1342177280);

				return UTF8.Utf8ToString(aBuf);
			}

			public final void writePassword(String pwd) throws IOException
			{
				if (pwd == null)
					return;
				writeString(pwd);
			}

			public final void writePassword(byte[] pwd) throws IOException
			{
				if (pwd == null)
					return;
				writeBlob(pwd);
			}

			public final byte[] readRawLoginInfo() throws IOException
			{
				return readRaw(4);
			}

			public final void writeStringArray(String[] arr) throws IOException
			{
				if (arr == null)
					return;
				final int cnt = arr.length;
				ByteOrder.writeInt(m_aBuf, cnt);
				push(m_aBuf, 0, 4, 553648128);
				for (int idx = 0; idx < cnt; idx++)
				{
					writeString(arr[idx]);
				}
			}

			public final String[] readStringArray() throws IOException
			{
				pop(m_aBuf, 4, 553648128);
				final int nLen = ByteOrder.readInt(m_aBuf);
				String[] arr = new String[nLen];
				for (int idx = 0; idx < nLen; idx++)
				{
					arr[idx] = readString();
				}
				return arr;
			}

			public final void writeIntArray(int[] arr) throws IOException
			{
				if (arr == null)
					return;
				final int cnt = arr.length;
				writeInt(cnt);
				for (int idx = 0; idx < cnt; idx++)
				{
					writeInt(arr[idx]);
				}
			}

			private static final int[] m_emptyIntArray = new int[0];

			public final int[] readIntArray() throws IOException
			{
				int cnt = readInt();
				if (cnt == 0)
				{
					return BinaryCommand.m_emptyIntArray;
				}
				final int[] a = new int[cnt];
				for (int idx = 0; idx < cnt; idx++)
				{
					a[idx] = readInt();
				}
				return a;
			}

			public final void writeVariantStruct(Variant[] arr) throws IOException
			{
				if (arr == null)
					return;
				final int cnt = arr.length;
				writeInt(cnt);
				for (int idx = 0; idx < cnt; idx++)
				{
					arr[idx].writeGuts(this);
				}
			}

			private static final Variant[] m_emptyVariantArray = new Variant[0];

			public final Variant[] readVariantStruct() throws IOException
			{
				int cnt = readInt();
				if (cnt == 0)
				{
					return BinaryCommand.m_emptyVariantArray;
				}
				Variant[] a = new Variant[cnt];
				for (int idx = 0; idx < cnt; idx++)
				{
					a[idx] = Variant.read(this);
				}
				return a;
			}

			public final void writeVariantBytes(byte[] data) throws IOException
			{
				if (data == null)
					return;
				writeInt(data.length);
				final int cnt = data.length;
				if (cnt > 0)
					push(data, 0, cnt, 1342177280);
			}

			private static final byte[] m_emptyByteArray = new byte[0];

			public final byte[] readVariantBytes() throws IOException
			{
				int len = readInt();
				if (len > 0)
				{
					byte[] a = new byte[len];
					pop(a, a.length, 1342177280);
					return a;
				}
				else
				{
					return BinaryCommand.m_emptyByteArray;
				}
			}

			public final void writeVariantIDs(int[] ids) throws IOException
			{
				if (ids == null)
					return;
				writeIntArray(ids);
			}

			public final int[] readVariantIDs() throws IOException
			{
				return readIntArray();
			}

			public final void writeBlob(byte[] pBlob) throws IOException
			{
				if (pBlob == null)
					return;
				final int len = pBlob.length;
				writeInt(len);
				push(pBlob, 0, len, 1342177280);
			}

			public final byte[] readBlob() throws IOException
			{
				final int len = readInt();
				final byte[] pBlob = new byte[len];
				pop(pBlob, len, 1342177280);
				return pBlob;
			}

			public long writeFileStream(InputStream inp, long pos, StreamUtils.Listener listener) throws IOException
			{
				if (inp == null)
				{
					return -1;
				}
				else
				{
					writeLong(-1);

					// Write the file:
					return writeStream(inp, pos, listener);
				}
			}

			// Writes the stream in 64K chunks, each preceded by its length, and ends with -1
			public final long writeStream(InputStream in, StreamUtils.Listener listener) throws IOException
			{
				if (in == null)
					return -1;
				long totBytes = 0;
				final int chunkSize = 64 * 1024; // 64K
				BufferedInputStream fin = null;
				try
				{
					int size;
					fin = new BufferedInputStream(in, chunkSize);
					byte[] aBuf = new byte[chunkSize];
					do
					{
						size = fin.read(aBuf, 0, aBuf.length);
						if (size != -1)
						{
							totBytes += size;
							writeInt(size);
							push(aBuf, 0, size, 1342177280);
							if (listener != null && !listener.bytesTransferred(size))
								return -1; // aborted
						}
					}
					while (size != -1);
				}
				catch (Throwable e)
				{
					return -1; // failure
				}
				writeInt(-1);
				return totBytes;
			}

			// Newer servers also expect the given length before the stream
			private long writeStream(InputStream in, long msgSequenceNo, StreamUtils.Listener listener) throws IOException
			{
				if (SystemRevisionNumbers.equalOrGreater(this.getRevisionLevel(), this.getCommandAPIRevisionLevel(), (short)100, "1.28"))
				{
					this.writeLong(msgSequenceNo);
				}
				return writeStream(in, listener);
			}

			public final long readStream(OutputStream out) throws IOException
			{
				long totBytes = 0;
				long fileFullSize = 0;

				final int chunkSize = 64 * 1024; // 64K

				byte[] aBuf = new byte[chunkSize];
				BufferedOutputStream fout = new BufferedOutputStream(out, chunkSize);
				// each chunk in file has a length
				int chunkLen = this.readInt();
				while (chunkLen != -1)
				{
					int bytesInChunk = chunkLen;
					while (bytesInChunk != 0)
					{
						int stepLen = chunkSize > bytesInChunk ? bytesInChunk : chunkSize;
						this.pop(aBuf, stepLen, 1342177280);
						fout.write(aBuf, 0, stepLen);
						bytesInChunk -= stepLen;
					}
					totBytes += chunkLen; // do this AFTER transfer
					chunkLen = this.readInt();
				}
				fout.flush();
				return totBytes;
			}

			public void writeMD5(MD5 m) throws IOException
			{
				if (m == null)
					return;
				final byte[] aMD5Data = m.getData();
				final int len = aMD5Data.length;
				writeInt(len);
				push(aMD5Data, 0, len, 1342177280);
			}

			public MD5 readMD5() throws IOException
			{
				final MD5       m   = new MD5();
				final int       len = readInt();
				final byte[]    aMD5Data;
				if (len > 0)
					aMD5Data = new byte[len];
				else
					return null;
				pop(aMD5Data, aMD5Data.length, 1342177280);
				m.setData(aMD5Data);
				return m;
			}

			/*
				The first 8 bytes of a GUID are sent as an unsigned int and two
				unsigned shorts, each assembled from the bytes in little-endian
				order; the last 8 bytes are sent as they are.
			*/
			public void writeGUID(GUID guid) throws IOException
			{
				if (guid == null)
					return;
				final byte[] aData = guid.getData();
				short nVal16;
				long nVal32;
				byte[] bb;
				{
					nVal32 = (long)((aData[3] & 0xff) << 24) + (long)((aData[2] & 0xff) << 16) + (long)((aData[1] & 0xff) << 8) + (long)((aData[0] & 0xff) << 0);
					writeUInt((int)nVal32);
					//  Then the two unsigned shorts in the middle
					nVal16 = (short)((short)((aData[5] & 0xff) << 8) + (short)((aData[4] & 0xff) << 0));
					writeUShort(nVal16);
					nVal16 = (short)((short)((aData[7] & 0xff) << 8) + (short)((aData[6] & 0xff) << 0));
					writeUShort(nVal16);
				}
				//  The last 8 bytes are just written out
				bb = new byte[8];
				for (int ii = 8; ii < 16; ++ii)
					bb[ii - 8] = aData[ii];
				writeRaw(bb);
			}

			public GUID readGUID() throws IOException
			{
				int nVal32;
				short nVal16;
				byte aData[] = new byte[16];
				{
					nVal32 = readUInt();
					aData[0] = (byte)(((nVal32) >>> 0) & 0xFF);
					aData[1] = (byte)(((nVal32) >>> 8) & 0xFF);
					aData[2] = (byte)(((nVal32) >>> 16) & 0xFF);
					aData[3] = (byte)(((nVal32) >>> 24) & 0xFF);
					nVal16 = readUShort();
					aData[4] = (byte)(((nVal16) >>> 0) & 0xFF);
					aData[5] = (byte)(((nVal16) >>> 8) & 0xFF);
					nVal16 = readUShort();
					aData[6] = (byte)(((nVal16) >>> 0) & 0xFF);
					aData[7] = (byte)(((nVal16) >>> 8) & 0xFF);
				}
				//  The last 8 bytes are just read off in order
				byte bb[] = readRaw(8);
				for (int ii = 8; ii < 16; ++ii)
					aData[ii] = bb[ii - 8];
				return new GUID(aData);
			}

			public final void writeByte(byte value) throws IOException
			{
				m_aBuf[0] = value;
				push(m_aBuf, 0, 1, 1342177280);
			}

			public final byte readByte() throws IOException
			{
				pop(m_aBuf, 1, 1342177280);
				return m_aBuf[0];
			}

			public final void writeRaw(byte[] arr) throws IOException
			{
				if (arr == null)
					return;
				push(arr, 0, arr.length, 1342177280);
			}

			public final byte[] readRaw(int cnt) throws IOException
			{
				byte[] arr = new byte[cnt];
				pop(arr, cnt, 1342177280);
				return arr;
			}

			public final byte[] readRaw() throws IOException
			{
				final int cnt = readInt();
				final byte[] a = new byte[cnt];
				pop(a, cnt, 1342177280);
				return a;
			}

			public final void writeBoolean(boolean value) throws IOException
			{
				writeInt(value == true ? 1 : 0);
			}

			public final boolean readBoolean() throws IOException
			{
				return (readInt() != 0);
			}

			public final Locale readLocale() throws IOException
			{
				String language = readString();
				String country  = readString();
				String variant  = readString();
				return new java.util.Locale(language, country, variant);
			}

			public final void writeLocale(Locale locale) throws IOException
			{
				if (locale == null)
					return;
				writeString(locale.getLanguage());
				writeString(locale.getCountry());
				writeString(locale.getVariant());
			}

			public final GUID[] readGUIDArray() throws IOException
			{
				int cnt = readInt();
				GUID[] a = new GUID[cnt];
				for (int i = 0; i < cnt; ++i)
				{
					a[i] = readGUID();
				}
				return a;
			}

			public int readBuffer(byte[] buf, int len) throws IOException
			{
				return -1;
			}
			
			// used internally by TcpIpConnection:
			void terminatePush() throws IOException
			{
				getSendFile().close();
				m_bPushing = false;
			}
			// used internally by TcpIpConnection:
			void terminatePop() throws IOException
			{
				try
				{
					if (!m_isCanceled && (m_nFlags & 0x100) != 0)
					{
						setServerThreadID(readInt());
						// fetch unused int
						int unused = readInt();
						if (unused != 0) com.cylavan.util.Assert.internalError("BinaryCommand.terminatePop()");
					}
					try
					{
						this.getReceiveFile().close();
					}
					catch (ProtocolException e)
					{
						// errors closing the receive file of a canceled command are ignored
						if (!m_isCanceled)
							throw e;
					}
					m_bPopping = false;
					endCommand();
				}
				catch (CommandExceptionDetected ce)
				{
					popException();
				}
			}

			void popException() throws IOException
			{
				final String exceptionType = readString();
				final String exceptionClass = readString();
				final int sdkErrorCode = readInt();
				final boolean recoverable = readBoolean();
				final int minutesToWait = readInt();
				final double timeSent = readTime();
				final String serverName = readString();

				final int length = readInt();
				final Hashtable parameters = new Hashtable();
				for (int i = 0; i < length; i++)
				{
					final String key = readString();
					final Variant val = Variant.read(this);
					parameters.put(key, val.getData());
				}
								
				new ProtocolException.CommandExceptionEx().thrwSE(this.getServer(), exceptionType, exceptionClass, sdkErrorCode, serverName, recoverable, timeSent, minutesToWait, parameters);
			}

			private static final class BinaryChunkInputStream extends InputStream
			{

				private BinaryCommand m_cmd;

				private boolean m_Done = false;

				private byte[] tmp = new byte[1];

				private int m_left = 0;
				
			   // allows streaming large data as one block of known length
			   private boolean m_bUseSingleBlockFileStreaming = false;
			   private long m_leftInLongBlock = 0;
            

				BinaryChunkInputStream(BinaryCommand cmd) throws IOException
				{
					m_cmd = cmd;
					m_bUseSingleBlockFileStreaming = true;
					if (m_bUseSingleBlockFileStreaming)
					{
					   m_leftInLongBlock = m_cmd.readLong();
				      if ( m_cmd.hasGZIPContents())
				      {
				         m_cmd.setReadingGZIPContents(true);
				      }
					   if (m_leftInLongBlock == -1)
					   {
					      // size is unknown: read length-prefixed chunks instead
					      m_bUseSingleBlockFileStreaming = false;
					   }
					}
				}

				public int read(byte[] aBuf, int off, int maxLen) throws IOException
				{
					if (maxLen == 0)
					{
						return 0;
					}
					if (m_Done)
						return -1;
					if (m_left == 0)
					{
					   if (m_bUseSingleBlockFileStreaming)
					   {
					      if (m_leftInLongBlock <= 0 )
					      {
					         m_Done = true;
					         return -1;
					      }
					      m_left = (int) Integer.MAX_VALUE;
					      if (m_leftInLongBlock < (long)m_left)
					      {
					         m_left = (int)m_leftInLongBlock;
					      }
					      m_leftInLongBlock -= (long)m_left;
					   }
					   else
					   {
						   int nbytes = m_cmd.readInt();
						   if (nbytes == -1)
						   {
						      m_Done = true;
						      return -1;
						   }
						   else
						   {
						      m_left = nbytes;
						   }
					   }
					}
					int len = maxLen > m_left ? m_left : maxLen;
					m_cmd.pop(aBuf, off, len, 1342177280);
					m_left -= len;
					return len;
				}

				public int read(byte[] aBuf) throws IOException
				{
					return this.read(aBuf, 0, aBuf.length);
				}

				public int read() throws IOException
				{
					return this.read(tmp, 0, 1) == -1 ? -1 : 0xff & tmp[0];
				}

			} // inner class BinaryChunkInputStream


		} // static class BinaryCommand 

	} // static class TcpIpConnection

}
