package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
* @internal
*/
abstract class Command
{
	static final int CMDFLAG_PUBLIC_SERVER_COMMAND      = 0x10000000;	// The command is directed to a public server method.
	static final int CMDFLAG_LOGIN_SERVER_COMMAND       = 0x20000000;	// The command is a special login request for external authentication 
	static final int CMDFLAG_SECURE_SERVER_COMMAND      = 0x40000000;	// The command is directed to a secured server method.
	static final int CMDFLAG_SECURE_PROJECT_COMMAND     = 0x80000000;	// The command is directed to a secured project method.
	static final int CMDFLAG_GLOBAL_SERVICE_COMMAND		= 0x01000000;
	static final int CMDFLAG_GLOBAL_COMMAND 			= 0x01000000;	// The command is not connected to any server object
	static final int CMDFLAG_COMPACTED                  = 0x00000001;	// The client supports data compaction
	static final int CMDFLAG_ENCRYPTED                  = 0x00000002;	// The client supports data encryption
	static final int CMDFLAG_BULK 					    = 0x00100000;	// The client supports to print bulk details in the server log.
	static final int CMDFLAG_CHECKPARAMETERS            = 0x00000010;	// Protocol validation.
	static final int CMDFLAG_STATISTICS_DETAILED		= 0x00000100;	// Enable collecting of response time statistics.

	/**
	 * The high byte is the type code that goes into the check-mode tag. The low 24 bits are left
	 * for the length.
	 */
	static final int PARAM_TYPE_SHORT  = 0x11000000;
	static final int PARAM_TYPE_USHORT = 0x12000000;
	static final int PARAM_TYPE_INT    = 0x21000000;
	static final int PARAM_TYPE_UINT   = 0x22000000;
	static final int PARAM_TYPE_FLOAT  = 0x30000000;
	static final int PARAM_TYPE_DOUBLE = 0x40000000;
	static final int PARAM_TYPE_RAW    = 0x50000000;
	static final int PARAM_TYPE_INT64  = 0x61000000;
	static final int PARAM_TYPE_UINT64 = 0x62000000;

	protected static final boolean m_debug = false;
	
	// The revision of the server-client protocol used to communicate with the server.
	protected short m_rev = -1;
	
	// The revision of the client-server Command object interface used by the client.
	protected String m_api = "1.0";

	protected boolean m_checkingParameters = false;
	/**
	 * This buffer is shared by push and pop, so they must not run at the same time on one command.
	 */
	protected byte[] m_parameterTypeBuffer = new byte[4];		// reusable buffer

	protected SendCommandFile m_aSendFile = null;
	protected ReceiveCommandFile m_aReceiveFile = null;
	protected boolean m_bPopping = false;
	protected boolean m_bPushing = false;
	
	protected int m_nSessionTag = 0;
	protected int m_nClientTimestamp = 0;
	protected int m_nFlags = 0;
	protected int m_nKeyID = 0;
	protected GUID m_ClientID = null;
	protected int m_nConnectID = 0;
	protected int m_nComponentID = 0;
	protected int m_nCommandID = 0;
	protected byte[] m_aBuf = new byte[8];
	protected double m_commandTime = 0d;
	protected int m_nCommandUserID = -1;
	
	private Server m_server;
	private NetMonitor m_NetMonitorCore;
	public boolean m_isCanceled = false;

	Command(Server server)
	{
		m_server = server;
		m_NetMonitorCore = new NetMonitor();
	}
	
	void startCommand(int messageID, String name, short protocolRevision, int direction) {
		m_NetMonitorCore.start(messageID, name, protocolRevision, direction, m_server);
	}

	void wrote(int raw)
	{
		m_NetMonitorCore.wrote(raw);
	}
	
	void read(int raw)
	{
		m_NetMonitorCore.read(raw);
	}
	
	void setServerThreadID(int serverThreadID)
	{
		m_NetMonitorCore.setServerThreadID(serverThreadID);
	}

	public void onError(Throwable error)
	{
		m_NetMonitorCore.error(error);
	}
	
	void endCommand()
	{
		m_NetMonitorCore.end();
	}
	
	/**
	 Set the protocol revision supported for client command set
	 */
	void setRevisionLevel(short rev)
	{
		m_rev = rev;
	}
	
	/**
	 * Returns a 2-bytes unsigned short value representing the current protocol 
	 * revision of the command(s).
	 */
	public short getRevisionLevel()
	{
		return m_rev;
	}
	
	/**
	 Set the command object api revision supported for client command set
	 */
	void setCommandAPIRevisionLevel(String api)
	{
		m_api = api;
	}
	
	/**
	 * Returns the version of the command(s}
	 * 
	 * @return the version of the command(s} 
	 */
	public String getCommandAPIRevisionLevel()
	{
		return m_api;
	}
	
	/**
	 * Returns whether the protocol revision and api revision of the command are the same as or greater
	 * than the given protocol revision and api revision.
	 * @param protocol the protocol revision to compare with.
	 * @param api the command api revision to compare with.
	 * @return true, if the server and client can understand a request for the command on the
	 * indicated command level version. false, otherwise.
	 */
	public boolean supports(short protocol, String api)
	{
		return  SystemRevisionNumbers.equalOrGreater(getRevisionLevel(), getCommandAPIRevisionLevel(), protocol, api);
	}

	/**
	 * Returns whether the lowest command version of the command object, <code>version</code>, is 
	 * supported by the both the client and server side implementation of the command methods.<br>
	 * The method is equivalent to <br>
	 * <code>supports((short)100, version)</code>
	 * @param version A version string of argument right, which can be parsed.
	 * @return true, if the server and client can communicate; otherwise, false.
	 */
	public boolean supports(String version)
	{
		// Protocol revision 100 is the lowest used here, so only the API version decides.
		return this.supports((short)100, version);
	}
	
	/**
	 * Returns true, if the command object is on check-parameters mode.
	 * @internal
	 */
	boolean isCheckingParameters()
	{
		return m_checkingParameters;
	}

	/**
	 * Sets the server requested packet size.
	 */
	static void setPacketSize(int nPacketSize)
	{
		CommandFile.setPacketSize(nPacketSize);
	}

	private final int getSessionTag() {
		return m_nSessionTag;
	}

	private final int getClientTimestamp() {
		return m_nClientTimestamp;
	}

	private final int getFlags() {
		return m_nFlags;
	}

	private final int getKeyID() {
		return m_nKeyID;
	}

	protected final ReceiveCommandFile getReceiveFile()
	{
		return m_aReceiveFile;
	}

	protected final SendCommandFile getSendFile()
	{
		return m_aSendFile;
	}

	public final Server getServer()
	{
		return m_server;
	}

	/*
	 * This method is invoked once per RPC message and must be implemented by all implementers of this abstract class.
	 */
	abstract void resetForNewCommand(int nSessionTag, int nClientTimestamp, int nFlags, int nKeyID, int compactionLevel, Cipher cipherWrite, Cipher cipherRead,
		int nConnectID, GUID productID, int nComponentID, int nCommandID, double commandTime, int commandUserID)
		throws IOException;

	void pushCommandHeader() throws IOException {
		pushMessageDataHeader();
		pushIDs();
	}

	private void pushMessageDataHeader() throws IOException
	{
		// These five ints go straight to the output stream through writeInt. They bypass the
		// packet buffer, compression and encryption, and so must be written before any packet.
		m_aSendFile.writeInt(getSessionTag());
		m_aSendFile.writeInt(getClientTimestamp());
		m_aSendFile.writeInt(getFlags());
		m_aSendFile.writeInt(getKeyID());
		// A fixed zero field completes the 20-byte message data header.
		m_aSendFile.writeInt(0);
	}

	private void pushIDs() throws IOException
	{
		// The IDs use the typed writers of the subclass, unlike the raw header above.
		writeUShort(getRevisionLevel());
		writeGUID(m_ClientID);
		writeUInt(m_nConnectID);
		writeUInt(m_nComponentID);
		writeUInt(m_nCommandID);
		writeDouble(getCommandTime());
		writeUInt(m_nCommandUserID);
	}

	abstract void enableCompaction(int compactionLevel);

	abstract void enableEncryption(int nKeyID, Cipher encryptCipher, Cipher decryptCipher);

	/* Returns the number of seconds elapsed since January 1st 1970 Greenwich Mean Time. */
	protected int generateClientTimestamp()
	{
		// Milliseconds are turned into whole seconds and cut to int. For example, 1700000000123 ms
		// becomes 1700000000.
		return (int)(System.currentTimeMillis() / 1000);
	}

	protected double getCommandTime()
	{
		return m_commandTime;
	}

	protected void setCommandTime(double commandTime)
	{
		this.m_commandTime = commandTime;
	}

	protected int getCommandUserID()
	{
		return m_nCommandUserID;
	}

	protected void setCommandUserID(int commandUserID)
	{
		this.m_nCommandUserID = commandUserID;
	}

	// ======================================================================
	// COMMAND INTERFACE METHODS
	// ======================================================================

	public abstract InputStream getChunkStream() throws IOException;
	public abstract void writeTime(double value) throws IOException;
	public abstract void writeTime(Date calendar) throws IOException;
	public abstract double readTime() throws IOException;
	public abstract void writeGUID(GUID value) throws IOException;
	public abstract GUID readGUID() throws IOException;
	public abstract void writeMD5(MD5 value) throws IOException;
	public abstract MD5 readMD5() throws IOException;
	public abstract void writePassword(String value) throws IOException;
	public abstract void writePassword(byte[] raw) throws IOException;
	public abstract byte[] readRawLoginInfo() throws IOException;
	public abstract void writeByte(byte value) throws IOException;
	public abstract byte readByte() throws IOException;
	public abstract void writeShort(short value) throws IOException;
	public abstract short readShort() throws IOException;
	public abstract void writeUShort(short value) throws IOException;
	public abstract short readUShort() throws IOException;
	public abstract void writeInt(int value) throws IOException;
	public abstract int readInt() throws IOException;
	public abstract void writeUInt(int value) throws IOException;
	public abstract int readUInt() throws IOException;
	public abstract void writeLong(long value) throws IOException;
	public abstract long readLong() throws IOException;
	public abstract void writeDouble(double value) throws IOException;
	public abstract double readDouble() throws IOException;
	public abstract void writeString(String value) throws IOException;
	public abstract String readString() throws IOException;
	public abstract void writeBoolean(boolean value) throws IOException;
	public abstract boolean readBoolean() throws IOException;
	public abstract void writeStringArray(String[] value) throws IOException;
	public abstract String[] readStringArray() throws IOException;
	public abstract void writeIntArray(int[] value) throws IOException;
	public abstract int[] readIntArray() throws IOException;
	public abstract void writeVariantBytes(byte[] value) throws IOException;
	public abstract byte[] readVariantBytes() throws IOException;
	public abstract void writeVariantIDs(int[] value) throws IOException;
	public abstract int[] readVariantIDs() throws IOException;
	public abstract void writeBlob(byte[] value) throws IOException;
	public abstract byte[] readBlob() throws IOException;

	public abstract long writeFileStream(InputStream in, long size, StreamUtils.Listener processor)
		throws IOException;
	
	public abstract long writeStream(InputStream in, StreamUtils.Listener processor)
		throws IOException;
	// Used for binary data, when we don't know the size ahead of time
	public abstract long readStream(OutputStream out) throws IOException;

	public abstract void writeRaw(byte[] val) throws IOException;
	public abstract byte[] readRaw() throws IOException;
	public abstract byte[] readRaw(int length) throws IOException;

	public abstract GUID[] readGUIDArray() throws IOException;

	//Variant serialization
	public abstract void writeVariantStruct(Variant[] value) throws IOException;
	public abstract Variant[] readVariantStruct() throws IOException;
	public abstract Locale readLocale() throws IOException;
	public abstract void writeLocale(Locale value) throws IOException;

	void push(byte[] buf, int nOfs, int nBytes, int type) throws IOException {
		// Pushing after popping first ends the pop phase through terminatePop. The reverse order,
		// popping after pushing, is an internal error in pop.
		if (m_bPopping)
			terminatePop();

		m_bPushing = true;

		if (m_checkingParameters) {
			// In check mode each value is preceded by a 4-byte tag. The high byte is the
			// PARAM_TYPE_* code and the low 24 bits are the length. For example, an int of 4 bytes
			// gives 0x21000004. Lengths above 0xFFFFFF lose their upper bits in the tag.
			ByteOrder.writeInt(m_parameterTypeBuffer, type | (nBytes & 0x00FFFFFF));
			m_aSendFile.write(m_parameterTypeBuffer, 0, 4);
		}
		m_aSendFile.write(buf, nOfs, nBytes);
	}

	public abstract int readBuffer(byte[] buf, int nBytes) throws IOException;

	public final void pop(byte[] buf, int nBytes, int type) throws IOException
	{
		pop(buf, 0, nBytes, type);
	}
	
	public final void pop(byte[] buf, final int bufOffset, int nBytes, int type) throws IOException
	{
		if (m_bPushing) {
			Assert.internalError("Command.pop(), m_bPushing=true");
		}
		m_bPopping = true;

		if (m_aReceiveFile == null) {
			Assert.internalError("Command.pop(), m_aReceiveFile=null");
		}
		try {
			if (m_checkingParameters) {
				m_aReceiveFile.read(m_parameterTypeBuffer, 4);
				// Only the low 24-bit length is compared with nBytes. The type bits of the
				// received tag are ignored.
				int receivedType = ByteOrder.readInt(this.m_parameterTypeBuffer) & 0x00FFFFFF;
				if (receivedType != nBytes) {
					Assert.internalError("Command.op(), bytesReceived != nBytes");
				}
			}
			m_aReceiveFile.read(buf, bufOffset, nBytes);
		}
		catch (CommandExceptionDetected ex) {
			popException();
		}
	}

	void popIDs() throws IOException {
		short revLevel = readShort();
		// The revision read must equal m_rev, otherwise an internal error is raised.
		if (revLevel != getRevisionLevel()) {
			Assert.internalError("Command.popIDs(), nCommandID=" + revLevel);
		}
		m_ClientID = readGUID();
		m_nConnectID = readInt();
		m_nComponentID = readInt();
		m_nCommandID = readInt();
		m_commandTime = readTime();
	}

	abstract void terminatePush() throws IOException;
	abstract void terminatePop() throws IOException;
	abstract void popException() throws IOException;

	private boolean m_bHasGZIPContents = false;
	private boolean m_bReadingGZIPContents = false;

	public boolean hasGZIPContents() {
		return m_bHasGZIPContents;
	}

	public void setHasGZIPContents(boolean hasGZIPContents) {
		m_bHasGZIPContents = hasGZIPContents;
	}

	public boolean readingGZIPContents() {
		return m_bReadingGZIPContents;
	}

	public void setReadingGZIPContents(boolean readingGZIPContents) {
		m_bReadingGZIPContents = readingGZIPContents;
		// Leaving GZIP mode rebuilds the inflater. This needs m_aReceiveFile to be set.
		if (!m_bReadingGZIPContents) {
			m_aReceiveFile.resetInflater();
		}
	}
	
	static final class CommandExceptionDetected extends Exception
	{
		private static final long serialVersionUID = -2856746064748165750L;

		CommandExceptionDetected(){}
		CommandExceptionDetected(String arg0){super(arg0);}
	}

	abstract static class CommandFile
	{
		// SizeOf(PacketHeader) = 16, 4 * 4
		// ========================================
		static final int ST_PACKET_DATA_MIN_SIZE = 1024;
		static final int ST_PACKET_DATA_MAX_SIZE = 65536;

		protected Cipher m_aCipher = null;
		protected int m_nCipherBlockLen = 0;
		protected boolean m_bException = false;
		protected int m_compressionLevel = Deflater.NO_COMPRESSION;
		protected boolean m_bClosed = false;

		protected static int m_nDesiredPacketSize = 0;

		protected CommandFile() {}

		static void setPacketSize(int nPacketSize)
		{
			// The value is clamped to the range 1024..65536. For example, 500 becomes 1024 and
			// 100000 becomes 65536. The value is static, so every command file shares it.
			m_nDesiredPacketSize = nPacketSize;
			m_nDesiredPacketSize = Math.max(m_nDesiredPacketSize, ST_PACKET_DATA_MIN_SIZE);
			m_nDesiredPacketSize = Math.min(m_nDesiredPacketSize, ST_PACKET_DATA_MAX_SIZE);
		}

		void setCompaction(int compactionLevel) {
			m_compressionLevel = compactionLevel;
		}

		boolean compressingData() {
			// Compression stops once an exception is being sent or received.
			return (m_compressionLevel != Deflater.NO_COMPRESSION) && !m_bException;
		}

		/**
		 * Returns true, if the send or receieve buffer will compress data.
		 * Note: This may not be the same as compressingData(). E.g. a GZIP, not deflated,
		 * is being sent to send or from the buffer.
		 */
		boolean isCompressionOn() {
			return m_compressionLevel != Deflater.NO_COMPRESSION;
		}

		void setCipher(Cipher cipher)
		{
			m_aCipher = cipher;
			// cipher must not be null. Its block length sets the space reserved in each send
			// buffer.
			m_nCipherBlockLen = m_aCipher.getBlockLength();
		}

		void reset()
		{
			m_bException = false;
			m_bClosed = false;
		}

		// ======================================================================
		// HELPER CLASSES
		// ======================================================================

		protected static final class PacketHeader
		{
			static int ST_PACKET_SIGNATURE = 0x6E616C41;
			static int PKTFLAG_COMPACTED = 0x00000001;				// The packet data is compacted
			static int PKTFLAG_ENCRYPTED = 0x00000002;				// The packet data is encrypted
			static int PKTFLAG_ENDOFDATA = 0x00000008;				// This is the last buffer. No more buffers expected.
			static int PKTFLAG_EXCEPTION = 0x10000000;

			PacketHeader()
			{
			}

			int m_signature = 0;
			int m_packetSize = 0;
			int m_dataSize = 0;
			int m_flags = 0;

			final boolean isCompacted() {
				return (m_flags & PKTFLAG_COMPACTED) != 0;
			}

			final boolean isEndOfData() {
				return (m_flags & PKTFLAG_ENDOFDATA) != 0;
			}

			final boolean isException() {
				return (m_flags & PKTFLAG_EXCEPTION) != 0;
			}

			final boolean isEncrypted() {
				return (m_flags & PKTFLAG_ENCRYPTED) != 0;
			}

			final void setCompacted() {
				m_flags |= PKTFLAG_COMPACTED;
			}

			final void setException()
			{
				m_flags |= PKTFLAG_EXCEPTION;
			}

			final void setEncrypted()
			{
				m_flags |= PKTFLAG_ENCRYPTED;
			}

			public String toString() {
				String eol = Platform.getEOL();
				StringBuffer result = new StringBuffer(eol);
				result.append("Signature : "); result.append(m_signature);result.append(" (should be: ");result.append(ST_PACKET_SIGNATURE);result.append(")"); result.append(eol);
				result.append("PacketSize: "); result.append(m_packetSize); result.append(eol);
				result.append("Data Size : "); result.append(m_dataSize); result.append(eol);
				result.append("Flags     : "); result.append(m_flags); result.append(eol);
				return result.toString(); 
			}
		}
	}

	// ======================================================================
	// SEND COMMAND FILE CLASS
	// ======================================================================

	final static class SendCommandFile extends CommandFile
	{
		private int m_nBufPos = 0;
		private Command m_cmd;
		private OutputStream m_outputStream;
		
		// Buffer management
		private byte[] m_aBuf = new byte[ST_PACKET_DATA_MAX_SIZE];
		// END buffer management
		
		// Compression
		// =========================
		private Zipper m_zipper = new Zipper();
		
		private final static class Zipper {		
			private final Deflater m_Deflater;
			
			public Zipper() {
				// The level here is always BEST_COMPRESSION with the zlib wrapper.
				// m_compressionLevel only decides whether compression happens at all.
				m_Deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
			}
			public void reset() {
				m_Deflater.reset();
			}
			public void finish() {
				m_Deflater.finish();
			}
			public boolean isInputNeeded() {
				return m_Deflater.needsInput();
			}
			public boolean isFinished() {
				return m_Deflater.finished();
			}
			public int getTotalBytesIn() {
				return m_Deflater.getTotalIn();
			}
			public void setInput(byte[] buf, int off, int len) {
				m_Deflater.setInput(buf, off, len);
			}
			public int zip(byte[] buf, int off, int len) {
				return m_Deflater.deflate(buf, off, len);
			}
			public void end() {
				m_Deflater.end();
			}
		}
		// End compression
		// -------------------------

		private PacketHeader m_header = new PacketHeader();
		private byte[] m_tmp = new byte[4];
		private int[] m_tmp2 = new int[1];
		private int[] m_tmpResult = new int[2];
	
		SendCommandFile(Command cmd, OutputStream os)
		{
			super();
			m_cmd = cmd;
			m_outputStream = os;
		}

		void setCompaction(int compactionLevel) {
			super.setCompaction(compactionLevel);
			m_zipper = new Zipper();
			m_zipper.reset();
		}

		protected void reset()
		{
			super.reset();
			m_nBufPos = 0;
		}

		OutputStream getOutputStream() {
			return m_outputStream;
		}
		
		// Compression
		private void prepareToSend(byte[] input, int inPos, int inLen) {
			// The deflater must have taken all earlier input before new input is set.
			if (compressingData()) {
				if (!m_zipper.isInputNeeded()) {
					Assert.internalError("SendCommandFile.prepareToSend()");
				}
				if (inLen > 0) {
					m_zipper.setInput(input, inPos, inLen);
				}
			}
		}
		
		private void prepareToFlush() {
			if (compressingData()) {
				m_zipper.finish();
			}
		}
		
		boolean moreToFlush() {
			if (compressingData()) {
				return !m_zipper.isFinished();
			}
			else {
				return false;
			}
		}
		
		/**
		 * Send data to the output file.
		 * 
		 * @param input The source buffer
		 * @param inPos Starting position in the input buffer
		 * @param inLen Length of input data
		 * @param outputBuffer The target buffer. Incoming data is copied here.
		 * @param outPos Start position in the output buffer
		 * @param maxChunkLen Length of output buffer
		 * @param result Actual number of bytes consumed/produced
		 */
		private void processSendData(byte[] input, int inPos, int inLen,
			byte[] outputBuffer, int outPos, int maxChunkLen,
			int[] result) {
			int consumed = 0;
			int produced = 0;
			if (compressingData()) {
				int before = m_zipper.getTotalBytesIn();
				produced = m_zipper.zip(outputBuffer, outPos, maxChunkLen);
				consumed = m_zipper.getTotalBytesIn() - before;
			}
			else {
				int length = inLen;
				if (inLen > maxChunkLen) {
					length = maxChunkLen;
				}
				System.arraycopy(input, inPos, outputBuffer, outPos, length);
				consumed = length;
				produced = length;
			}
			result[0] = consumed;
			result[1] = produced;
		}

		/**
		 * Flushes the remaining compressed data into the output buffer.
		 * 
		 * @param outputBuffer The target buffer.
		 * @param outPos Start position in the output buffer; advanced by the number of bytes produced.
		 * @param maxChunkLen Length of output buffer
		 */
		private void flushData(byte[] outputBuffer, int[] outPos, int maxChunkLen) {
			int consumed = 0;
			if (compressingData()) {
				int produced = m_zipper.zip(outputBuffer, outPos[0], maxChunkLen);
				outPos[0] += produced;
			}
		}
		// End compression
		
		void write(byte[] buf, int nOfs, int nBytes) throws IOException
		{
			// The deflater is given the whole caller range once. The loop then runs until every
			// byte is consumed, so the caller's buffer is not needed after write returns.
			prepareToSend(buf, nOfs, nBytes);
			while (nBytes > 0) {
				// Without compression this copies min(nBytes, free space). With compression the
				// deflater may consume input while producing no output, keeping it until
				// flushOutput.
				processSendData(buf, nOfs, nBytes, m_aBuf, m_nBufPos, getFreeByteCount(), m_tmpResult);
				int consumed = m_tmpResult[0];
				int produced = m_tmpResult[1];
				nOfs += consumed;
				nBytes -= consumed;
				m_nBufPos += produced;
	
				// A full buffer is sent at once as a packet without the end flag, and sendPacket
				// resets m_nBufPos to 0.
				if (getFreeByteCount() == 0) {
					sendPacket(0);
					if (m_nBufPos != 0) {
						Assert.internalError("SendCommandFile.write(), m_nBufPos=" + m_nBufPos);
					}
				}
			}
		}

		private void flushOutput() throws IOException
		{
			// m_tmp2 is an in/out cursor so that flushData can advance the buffer position.
			m_tmp2[0] = m_nBufPos;
			// finish() makes the deflater emit all buffered output. The loop keeps sending full
			// packets until the deflater reports finished.
			prepareToFlush();
			while (moreToFlush()) {
				flushData(m_aBuf, m_tmp2, getFreeByteCount());
				m_nBufPos = m_tmp2[0];
				if (getFreeByteCount() == 0) {
					sendPacket(0);
					if (m_nBufPos != 0) {
						Assert.internalError("SendCommandFile.flushOutput(), m_nBufPos=" + m_nBufPos);
					}
					m_tmp2[0] = 0;
				}
			}
	
			// The last packet always carries ENDOFDATA, even when it holds no data.
			sendPacket(PacketHeader.PKTFLAG_ENDOFDATA);
			m_outputStream.flush();
		}
		
		void close() throws IOException
		{
			try {
				// close is idempotent.
				if (m_bClosed)
					return;

				if (m_outputStream == null) {
					Assert.internalError("SendCommandFile.close(), m_outputStream == null");
				}
				flushOutput();
				m_bClosed = true;
			}
			finally {
				// The deflater is ended even if flushing fails. Only setCompaction creates a new
				// Zipper, so compressed sending after close depends on it.
				m_zipper.end();
			}
		}

		protected final void sendPacket(int flags) throws IOException
		{
			m_header.m_signature = PacketHeader.ST_PACKET_SIGNATURE;
			// m_packetSize and m_dataSize start as the plain length. Only m_packetSize is changed
			// if encryption changes the length.
			m_header.m_packetSize = m_nBufPos;
			m_header.m_dataSize = m_nBufPos;
			m_header.m_flags = flags;
	
			if (m_bException) {
				m_header.setException();
			}
			// Exception packets are never marked compacted or encrypted, which matches the checks
			// made in receivePacket.
			if (isCompressionOn() && !m_bException) {
				m_header.setCompacted();
			}
		
			if (!m_bException) {
				encryptPacket(m_aBuf, m_header);
			}

			writePacketHeader(m_header);
			m_outputStream.write(m_aBuf, 0, m_header.m_packetSize);
			// Only payload bytes are reported here. The 16 header bytes are written through
			// writeInt and are not counted.
			m_cmd.wrote(m_header.m_packetSize);
			m_nBufPos = 0;
		}

		final void writeInt(int n) throws IOException
		{
			ByteOrder.writeInt(m_tmp, n);
			m_outputStream.write(m_tmp, 0, 4);
		}

		private final void writePacketHeader(PacketHeader header) throws IOException
		{
			writeInt(header.m_signature);
			writeInt(header.m_packetSize);
			writeInt(header.m_dataSize);
			writeInt(header.m_flags);
		}

		protected final void dumpPacket()
		{
			m_nBufPos = 0;
		}

		protected final void encryptPacket(final byte[] buf, PacketHeader header)
		{
			// Empty packets are not encrypted and carry no ENCRYPTED flag.
			if (header.m_packetSize == 0)
				return;

			if (m_aCipher == null)
				return;

			// The cipher works in place within the 65536-byte buffer and returns the new length.
			header.m_packetSize = m_aCipher.encrypt(buf, header.m_packetSize, ST_PACKET_DATA_MAX_SIZE);
			header.setEncrypted();
		}

		protected final int getFreeByteCount()
		{
			// Each packet keeps room for one cipher block, so in-place encryption can grow the
			// data without passing ST_PACKET_DATA_MAX_SIZE. For example, a block length of 16 and
			// m_nBufPos of 100 leave 65536 - 16 - 100 = 65420 free bytes.
			if (m_nCipherBlockLen + m_nBufPos > ST_PACKET_DATA_MAX_SIZE) {
				Assert.internalError("SendCommandFile.getFreeByteCount(), m_nCipherBlockLen="
				 + m_nCipherBlockLen + ", m_nBufPos=" + m_nBufPos);
			}
			return ST_PACKET_DATA_MAX_SIZE - m_nCipherBlockLen - m_nBufPos;
		}
	}

	// ======================================================================
	// RECEIVE COMMAND FILE CLASS
	// ======================================================================

	final static class ReceiveCommandFile extends CommandFile
	{
		private int m_nBufPos = 0;
		private Command m_cmd;
		private InputStream m_inputStream;

		// Buffer management
	    private int m_nReceievedSize = 0;
	    private boolean m_bLastPacket = false;
	    private byte[] m_aBuf = new byte[ST_PACKET_DATA_MAX_SIZE];
	    private boolean m_bReceiveStarted = false;
	    // END buffer management

	    // Decompression
	    // +++++++++++++++++
	    private Unzipper m_unzipper = new Unzipper();

	    private final static class Unzipper {
		
			private final Inflater m_Inflater;

			public Unzipper()
			{
				// The zlib wrapper is expected, which matches the Zipper on the sending side.
				m_Inflater = new Inflater(false);
			} 
			public void reset() {
				m_Inflater.reset();
			}
		    public boolean isInputNeeded() {
		    	return m_Inflater.needsInput();
		    }
	    	public int getTotalBytesOut() {
	    		return m_Inflater.getTotalIn();
	    	}
	        public void setInput(byte[] b, int off, int len)
	        {
	            m_Inflater.setInput(b ,off, len);
	        }
	        public int unzip(byte[] b, int off, int len) {
	        	try {
	    		    // A malformed stream is reported as a command exception that carries the
	    		    // DataFormatException as cause.
	    		    return  m_Inflater.inflate(b ,off, len);
	    	   	} catch (DataFormatException ex) {
	    	   		// Could not parse the stream's internal format.
					throw new ProtocolException.CommandExceptionEx()
				    .nwSDKRE("DATAFORMATEXCEPTION_OCCURRED",
				    Res.getString("DATAFORMATEXCEPTION_OCCURRED"), ex);
	       		}
	        }
			public void end()
			{
			    m_Inflater.end();
			}
	    }
	    // --------------------------

	    private PacketHeader m_header = new PacketHeader();
	    private byte[] _tmp = new byte[4];
		
	    ReceiveCommandFile(Command cmd, InputStream is)
	    {
			super();
			m_cmd = cmd;
			m_inputStream = is;
	    }

		void setCompaction(int level) {
			super.setCompaction(level);
			m_unzipper = new Unzipper();
		    m_unzipper.reset();
		}

		// While the command reads GZIP contents, the received data is passed on without decompression.
		boolean compressingData() {
			// GZIP contents are passed on unchanged, even though compaction is on.
			return !m_cmd.readingGZIPContents() && super.compressingData();
		}

	    void reset()
		{
		    super.reset();
		    m_nBufPos = 0;
		    m_nReceievedSize = 0;
		    m_bLastPacket = false;
	
		    m_unzipper = new Unzipper();
		    m_unzipper.reset();
		    m_bReceiveStarted = false;
		}

	    void resetInflater() {
			// A fresh inflater is fed the rest of the current packet from m_nBufPos. This lets
			// decompression restart cleanly after raw GZIP contents have been passed on.
			m_unzipper = new Unzipper();
			m_unzipper.reset();
			prepareToReceive(m_aBuf, m_nBufPos, getAvailableByteCount());
	    }
		
		private void prepareToReceive(byte[] input, int inPos, int maxChunkLen) {
			if (compressingData()) {
				if (!m_unzipper.isInputNeeded()) {
					Assert.internalError("ReceiveCommandFile.prepareToReceive()");
				}
				m_unzipper.setInput(input, inPos, maxChunkLen);
			}
		}
		/**
		 * Receive data from the input file.
		 * 
		 * @param input The received packet buffer.
		 * @param inPos Start position in the input buffer
		 * @param maxChunkLen Number of available bytes in the input buffer
		 * @param outputBuffer The target buffer. Incoming data is copied here.
		 * @param outPos Start position in the output buffer
		 * @param inLen Number of bytes requested for the output buffer
		 * @param consumed Actual number of bytes consumed
		 * @param produced Actual number of bytes produced
		 */
		private void processReceiveData(byte[] input, int inPos, int maxChunkLen,
			byte[] outputBuffer,
			int outPos, int inLen, 
			int[] consumed, int[] produced)
		{
			if (compressingData()) {
				int pos = outPos;
				int len = inLen;
				int consumedTime = 0;
				consumed[0] = 0;
				produced[0] = 0;
				// Inflating goes on while the inflater still holds input and output is still
				// wanted.
				while (!m_unzipper.isInputNeeded() && len != 0) {
					// getTotalBytesOut returns the inflater's total input, so the difference is
					// the number of compressed packet bytes consumed.
					int before = m_unzipper.getTotalBytesOut();
					int producedTime = m_unzipper.unzip(outputBuffer, pos, len);
					produced[0] += producedTime;
					consumedTime = m_unzipper.getTotalBytesOut() - before;
					consumed[0] += consumedTime;
					pos += producedTime;
					len -= producedTime;
				}
			}
			else {
				// Without compression this copies min(available bytes, requested bytes).
				int length = maxChunkLen;
				if (maxChunkLen > inLen) {
					length = inLen;
				}
				System.arraycopy(input, inPos, outputBuffer, outPos, length);
				consumed[0] = length;
				produced[0] = length;
			}
		}

		int read(byte[] buf, int nBytes) throws CommandExceptionDetected, IOException {
			return read(buf, 0, nBytes);
		}
		
		int read(byte[] buf, int outPos, int outLen) throws CommandExceptionDetected, IOException {
			int length = outLen;
			int outTotal = 0;
			// The loop fetches packets until exactly outLen bytes are delivered, so the return
			// value is always outLen. End of stream appears as an IOException and an exception
			// packet as CommandExceptionDetected.
			while (length != 0) {
				if (getAvailableByteCount() == 0) {
					if (length != 0) {
		                receivePacket();
		                if (m_nBufPos != 0) {
		                    Assert.internalError("ReceiveCommandFile.read(), m_nBufPos=" + m_nBufPos);
		                }
		                // Every new packet is handed to the inflater from position 0.
		                prepareToReceive(m_aBuf, 0, getAvailableByteCount());
		            }
		        }
		        processReceiveData(m_aBuf, m_nBufPos, getAvailableByteCount(), buf, 
					outTotal + outPos, length, m_consumed, m_produced);
		        m_nBufPos += m_consumed[0];
		        length -= m_produced[0];
		        outTotal += m_produced[0];
		    }
		    return outLen;
		}

		private int[] m_produced = new int[1];
		private int[] m_consumed = new int[1];

		void close() throws CommandExceptionDetected, IOException
		{
			try {
				if (m_bClosed)
					return;
				
				// All data of the current packet must be consumed before close, otherwise
				// ProtocolException(4) is thrown.
				if (m_nBufPos != m_nReceievedSize) {
					throw new ProtocolException(4);
				}
	
				// If the end packet has not arrived yet, the one more packet read here must carry
				// no data.
				if (!m_bLastPacket) {
					receivePacket();
					if (m_nReceievedSize != 0) {
						throw new ProtocolException(4);
					}
				}
			}
			finally {
				// The inflater is ended whether or not the checks pass.
				if (m_unzipper != null) {
					m_unzipper.end();
				}
			}
		}
		
		void flushInput() throws CommandExceptionDetected, IOException
		{
			if (!m_bReceiveStarted)
				return;
		}

		protected final void receivePacket() throws  CommandExceptionDetected, IOException
		{
			// Reading past the ENDOFDATA packet is a protocol error.
			if (m_bLastPacket) {
				throw new ProtocolException(5);
			}
			m_bReceiveStarted = true;

			readPacketHeader(m_header);
			// The signature and the size limit are checked before any payload is read, so a packet
			// can never overrun the fixed 65536-byte m_aBuf.
			if (PacketHeader.ST_PACKET_SIGNATURE != m_header.m_signature || ST_PACKET_DATA_MAX_SIZE < m_header.m_packetSize) {
				throw new ProtocolException(3);
			}

			final int NOTPARSED = 0;
			int nRestDataSize = m_header.m_packetSize;

			nRestDataSize -= readRawData(m_aBuf, m_header.m_packetSize);
			if (nRestDataSize > 0) {
				throw new ProtocolException(5);
			}
		
			m_nBufPos = 0;
			// Decryption comes before the size is stored because it may change m_packetSize.
			// m_nReceievedSize must hold the plain length that is later consumed.
			decryptPacket(m_aBuf, m_header);
			m_nReceievedSize = m_header.m_packetSize;
			m_bLastPacket = m_header.isEndOfData();
			
			// Once in exception mode, every later packet must also carry the exception flag and
			// must not be compacted.
			if (m_bException) {
				 if (!m_header.isException()) {
				    Assert.internalError("ReceiveCommandFile.receivePacket(), !m_header.isException().");
				}
				if (m_header.isCompacted()) {
					Assert.internalError("ReceiveCommandFile.receivePacket(), m_header.isCompacted().");
				}
			} else {
				// The first exception packet switches this file into exception mode. It throws
				// only after the payload is in m_aBuf and m_nBufPos is 0, so popException can read
				// the exception data from the start of the packet.
				if (m_header.isException()) {
					if (m_header.isCompacted()) {
						Assert.internalError("ReceiveCommandFile.receivePacket(), !m_bException && m_header.isCompacted().");
					}
					m_bException = true;
					throw new CommandExceptionDetected();
				}
			}
		}
		
		private final int readRawData(byte[] buf, int nBytes) throws IOException
		{
		    int outputLeft = nBytes;
		
		    if(nBytes == 0)
		    {
		        return 0;
		    }
		
		    m_bReceiveStarted = true;
		    // InputStream.read may return fewer bytes than asked, so the loop continues until
		    // nBytes arrive. A result of -1 means the connection ended mid-packet.
		    while(outputLeft > 0)
		    {
		    	int iv = m_inputStream.read(buf, nBytes-outputLeft, outputLeft);
				if(iv == -1) {
	                throw new IOException(Res.getString("CANNOT_READ_FROM_SOCKET"));
	            } else {
	                outputLeft-=iv;
	            }
		    }

			// Every raw read is reported, including the four header ints.
			m_cmd.read(nBytes);
			return nBytes;
		}
		
		private final void readPacketHeader(PacketHeader header) throws IOException
		{
			header.m_signature = readInt();
			header.m_packetSize = readInt();
			header.m_dataSize = readInt();
			header.m_flags = readInt();
		}

		final int readInt() throws IOException {
			readRawData(_tmp, 4);
			return ByteOrder.readInt(_tmp);
		}

		protected final void decryptPacket(byte[] buf, PacketHeader header)
		{
			// Empty packets, a missing cipher and unencrypted packets are all left unchanged.
			if (header.m_packetSize == 0)
				return;

			if (m_aCipher == null)
				return;
			
			if (!header.isEncrypted())
				return;

			header.m_packetSize = m_aCipher.decrypt(buf, header.m_packetSize);
		}
		
		protected final int getAvailableByteCount()
		{
			return m_nReceievedSize - m_nBufPos;
		}
	}
}
