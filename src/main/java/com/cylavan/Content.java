package com.cylavan;

import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.QuickSort;
import com.cylavan.util.SortCompare;
import com.cylavan.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/******************************************************************************
*<P>
* <CODE>Content</CODE> represents the contents of either a
* {@link com.cylavan.File file} or an attachment.
* You can interact via a Content object's content in several ways:
* (1) copy the contents of a stream into the Content object via a factory method
* (2) pull the contents of a stream out of the Content object.
* (3) get the contents of a byte array from the Content object.
* </P></P>
*/


public class Content
{
	public static final Content VALUE_NOT_SET = null;

	/****************************************************************************
	*<P>
	* Create Content from a file, using the binary content type and the
	* name of the file.
	* </P>
	*
	* @param  file - <CODE>java.io.File</CODE> to create from.
	* @return A new <CODE>Content</CODE> object from the file supplied.
	* @throws FileNotFoundException If the file cannot be found.
	* @throws IOException           If any I/O error occurs.
	*/

	public static Content fromFile(java.io.File file)
		throws FileNotFoundException,
		       IOException
	{
      if (file == null)
			Assert.nullArgument("File");

		return fromFile(file,Type.BINARY,file.getName());
	}

	/****************************************************************************
	*<P>
	* Create Content from a file.  The file is read when the content is needed.
	* </P>
	*
	* @param file    - <CODE>java.io.File</CODE> to create from.
	* @param type    - <CODE>Type</CODE> of the Content being created.
	* @param name    - Name of the file.
	* @return A new <CODE>Content</CODE> object from the file supplied.
	* @throws FileNotFoundException If the file does not exist.
	* @throws IOException If the file is not a readable regular file.
	*/

	public static Content fromFile(java.io.File file, Type type, final String name)
		throws FileNotFoundException,
		       IOException
	{
		if (file == null)
			Assert.nullArgument("File");

		if (file.exists() == false)
			throw new FileNotFoundException();

      if (file.isFile() == false || file.canRead() == false)
			throw new IOException();

		Content result = new Content(new FileDataSource(file),type);

		result.m_name = name;
		result.m_size = file.length();

		return result;
	}

  /******************************************************************************
	 *<P>
	 * The DataSource is the source of the data for the this Content.
	 * </P></P>
	 */

	private static interface DataSource
	{
		public InputStream getData() throws IOException;
	}

	/******************************************************************************
	 *<P>
	 * The FileDataSource
	 * </P></P>
	 */

	private static final class FileDataSource implements DataSource
	{
		private final java.io.File m_file;

		public FileDataSource(java.io.File file)
		{
			m_file = file;
		}

		public InputStream getData() throws IOException
		{
			return new FileInputStream(m_file);
		}
	}

  /******************************************************************************
	 *<P>
	 * The ByteArrayDataSource
	 * </P></P>
	 */

	private static final class ByteArrayDataSource implements DataSource
	{
		private final byte[] m_data;

		public ByteArrayDataSource(byte[] data)
		{
			m_data = data;
		}

		public InputStream getData() throws IOException
		{
			return new ByteArrayInputStream(m_data);
		}
	}

  /******************************************************************************
	 *<P>
	 * The DataSource implementation for this Content.
	 * </P></P>
	 */

	private DataSource m_source;

	/***************************************************************************
	*<P>
	* Create a new <CODE>Content</CODE> object from the data in a stream,
	* using the binary content type.
	* </P>
	*
	* @param stream  - <CODE>InputStream</CODE> used as the source of the
	*                  <CODE>Content</CODE> being created.
	* @param name    - Name of the file to be associated with the <CODE>Content</CODE>.
	* @return      - A new <CODE>Content</CODE> object with the contents of the
	*				    stream supplied.
	* @throws IOException            - An I/O error has occurred.
	*/

	public static Content fromStream(InputStream stream, final String name)
		throws IOException
	{
		return fromStream(stream,Type.BINARY,name);
	}

	/***************************************************************************
	*<P>
	* Create a new <CODE>Content</CODE> object from the data in a stream.
	* The stream is read completely into memory.
	* </P>
	*
	* @param stream  - <CODE>InputStream</CODE> used as the source of the
	*                  <CODE>Content</CODE> being created.
	* @param type    - <CODE>Type</CODE> of the <CODE>Content</CODE> to be created.
	* @param name    - Name of the file to be associated with the <CODE>Content</CODE>
	*                  being created.
	* @return        - A new <CODE>Content</CODE> object with the contents of the
	*				       <CODE>InputStream</CODE> supplied.
	* @throws IOException                  - An I/O error has occurred.
	*/

	public static Content fromStream(InputStream stream, Type type, final String name)
		throws IOException
	{
      if (stream == null)
			Assert.nullArgument("InputStream");

		ByteArrayOutputStream cache = new ByteArrayOutputStream();

		StreamUtils.bufferedTransfer(stream,cache,65536);

		return fromBytes(cache.toByteArray(),type,name);
	}

	/***************************************************************************
	*<P>
	* Create a new <CODE>Content</CODE> object from the data in a byte array,
	* using the binary content type.
	* </P>
	*
	* @param bytes - byte array to use as the source of the new Content,
	*                this must contain the contents of a file
	* @param name  - the name of the file file with the contents
	*				    specified by <CODE>bytes</CODE>
	* @return      - A new <CODE>Content</CODE> object with the contents of the
	*				    specified byte array.
	*/

	public static Content fromBytes(byte[] bytes, final String name)
	{
		return fromBytes(bytes,Type.BINARY,name);
	}

	/***************************************************************************
	*<P>
	* Create a new <CODE>Content</CODE> object from the data in a byte array.
	* </P>
	*
	* @param bytes - byte array to use as the source of the new Content,
	*                this must contain the contents of a file
	* @param type    - <CODE>Type</CODE> of the <CODE>Content</CODE> to be created.
	* @param name  - the name of the file file with the contents
	*				    specified by <CODE>bytes</CODE>
	* @return      - A new <CODE>Content</CODE> object with the contents of the
	*				   specified byte array.
	*/

	public static Content fromBytes(byte[] bytes, Type type, final String name)
	{
		if (bytes == null)
			Assert.nullArgument("byte[]");

		// Defensively copy the caller's array into a local byte array.
    byte[] buffer = new byte[bytes.length];
    System.arraycopy(bytes, 0, buffer, 0, bytes.length);

		try
		{
			Content result = new Content(new ByteArrayDataSource(buffer),type);

			result.m_name = name;

			return result;
		}

		catch(IOException ex)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(ex);
		}
	}

  protected void finalize()
		throws Throwable
	{
		if (m_removeKey && m_streams!=null && m_md5!=null)
			m_streams.remove(m_md5);

		m_removeKey = true;
	}

   /***************************************************************************
	*<P>
	* Map MD5 to array of bytes.
	* Entries are removed in the <CODE>finalize()</CODE> method.
	* </P></P>
	*/

   private static Variant.TSHashMap m_streams = new Variant.TSHashMap();

	/***************************************************************************
	*<P>
	* Since <CODE>finalize()</CODE> is used to remove data from the cache of
	* recently downloaded <CODE>Content</CODE> flag value, <CODE>m_removeKey</CODE>
	* determines whether or not to actually perform the removal.
	* </P></P>
	*/

	private static boolean m_removeKey = true;

	private Type m_contentType;

  /*****************************************************************************
	* <P>
	* Returns the content type that was assigned to the content (File or
	* Attachment).
	* </P>
	*
	* @return Content type of this content.
	*/

	public Type getContentType()
	{
		return m_contentType;
	}

  public byte[] toBytes()
  {
		byte[] bytes = getBytes(m_md5,null);

		if (bytes != null)
			return bytes;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			toStream(baos);
		}

		catch(IOException ex)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(ex);
		}

		return baos.toByteArray();
  }

	private static final int NPARTS = 5;

	private static final int TYPE_PART = 0; 							// String
	private static final int SIZE_PART = 1; 							// long
	private static final int MD5_PART = 2;								// byte[16]
	private static final int HIVEID_PART = 3; 						// int
	private static final int COMPRESSION_PART = 4;				// int

	private static final int INVALID_HIVE_ID = -1;

	static Content fromVariant(final com.cylavan.Type parentType, Variant value)
	{
		if (value == null)
			return null;

		return fromVariant(parentType,value.getVariantArray());
	}

	static Content fromVariant(final com.cylavan.Type parentType, Variant[] value)
	{
		if (value == null || value.length == 0)
			return null;

		if (value.length != NPARTS)
		{
			throw new ClassCastException(Res.formatKey("PROPERTY_CANNOT_CONVERT_VALUE_OF_TYPE_FMT",new Object[] { value.toString(), ("Variant[" + value.length + "]"), Content.class.getName() }));
		}

    return new Content(parentType,
		                   Type.fromString(value[TYPE_PART].getString()),
										   value[SIZE_PART].getLong(),
										   new MD5(value[MD5_PART].getBytes()),
										   value[HIVEID_PART].getInt(),
										   value[COMPRESSION_PART].getInt());
	}

  static Variant toVariant(final Content value)
	{
		if (value == null)
			return Variant.NULL_STRUCT;

		return value.toVariant();
	}

	private Variant toVariant()
	{
		if (isSaved() == false)
			Assert.internalError("Content.toVariant()");

		Variant[] parts = new Variant[NPARTS];

		parts[TYPE_PART] = new Variant(Type.toString(getContentType()));
		parts[SIZE_PART] = new Variant(getSize());
		parts[MD5_PART] = new Variant(getMD5().getData());
		parts[HIVEID_PART] = new Variant(m_hiveID);
		parts[COMPRESSION_PART] = new Variant(m_compressionLevel);

		return new Variant(parts);
	}

	/***************************************************************************
	*<P>
	* Return the content as "[type,size,md5,hiveID,compression]".
	* </P></P>
	*/

  public String toString()
  {
		return "[" + Type.toString(getContentType()) + "," + new Long(getSize()).toString() + "," +
				         getMD5().toHexString() + "," + new Integer(getHiveID()).toString() + "," +
				         new Integer(getCompressionLevel()).toString() + "]";
  }

  // Returns the cached bytes for the MD5; otherwise caches and returns the given bytes.
  private static byte[] getBytes(MD5 md5, byte[] bytes)
	{
		if (md5 == null)
			return null;

		byte[] result = (byte[]) m_streams.get(md5);

		if (result != null)
			return result;

		if (bytes != null)
		{
			synchronized (m_streams)
			{
      	m_streams.put(md5,bytes);
			}
		}

		return bytes;
  }

	private volatile MD5 m_md5;
  private Object m_md5Sync;

	private void initialize()
	{
		m_contentType = null;
		m_md5Sync = new Object();
  		m_size = -1;
		m_hiveID = -1;
		m_compressionLevel = 0;
		m_attachmentID = -1;
		m_name = null;
		m_attachmentContainer = null;
	}

	/***************************************************************************
	*<P>
	* internal coersion method
	* </P></P>
	*
	* @param  value - a string form of a Content, as produced by toString()
	*/

	Content(String value)
	{
		initialize();

		value = value.substring(1,value.length() - 1);

		String[] aParts = MPXClient.split(value,",");

  	m_contentType = new Type(aParts[TYPE_PART]);
    m_size = (new Long(aParts[SIZE_PART])).longValue();
    m_md5 = new MD5(aParts[MD5_PART]);
    m_hiveID = (new Integer(aParts[HIVEID_PART]));
		m_compressionLevel = (new Integer(aParts[COMPRESSION_PART]));
	}

	/***************************************************************************
	*<P>
	* Compares a <CODE>Content</CODE> object that is compared to this object
	* on attributes.
	* </P></P>
	*
	* @param s The <CODE>Content</CODE> object to compare against this one.
	* @return  <CODE>true</CODE> if the contents are equivalent,
	*		      <CODE>false</CODE> if they are not.
	*/

	public boolean isEqualTo(Content s)
	{
		if (this == s)
      return true;

    if (m_size != s.m_size)
    	return false;

    if (m_compressionLevel != s.m_compressionLevel)
    	return false;

		if (m_attachmentID != s.m_attachmentID)
			return false;

    if (m_hiveID != s.m_hiveID)
    	return false;

		if (((m_md5 == null) && (s.m_md5 != null)) || ((m_md5 != null) && (s.m_md5 == null)))
			return false;

		if (m_md5 != null)
		{
    	if (!m_md5.equals(s.m_md5))
    	  return false;
		}

		if (((m_contentType == null) && (s.m_contentType != null)) || ((m_contentType != null) && (s.m_contentType == null)))
			return false;

		if (m_contentType != null)
		{
			if (!m_contentType.isEqualTo(s.m_contentType))
				return false;
		}

		if (((m_name == null) && (s.m_name != null)) || ((m_name != null) && (s.m_name == null)))
			return false;

		if (m_name != null)
		{
    	if (!m_name.equals(s.m_name))
    	  return false;
		}

		if (m_md5 == null && s.m_md5 == null && m_source != null && s.m_source != null)
		{
			String thisData = toText();
			String thatData = s.toText();

			if (thisData.equals(thatData) == false)
				return false;
		}

		return true;
	}

	/***************************************************************************
	*<P>
	* Compares a <CODE>Content</CODE> object to this one.
	* </P></P>
	*
	* @param o The <CODE>Content</CODE> object to compare against this one.
	* @return  <CODE>true</CODE> if objects are equivalent,
	*		      <CODE>false</CODE> if they are not.
	*/

	public boolean equals(Object o)
	{
		if (o instanceof Content)
			return isEqualTo((Content)o);

		return false;
	}

  /*****************************************************************************
	* <P>
	* Size in bytes of the content.
	* </P>
	*/

	private long m_size;

	/*****************************************************************************
	* <P>
	* Size in bytes of the content; the MD5 is computed first if needed.
	* </P>
	*
	* @return Size in bytes of the content.
	*/

	public long getSize()
	{
		getMD5();

		return m_size;
	}

  /*****************************************************************************
	* <P>
	* MD5 of the content, computed from the data source if not yet known.
	* See also {@link Content#getHiveID} and {@link Content#getCompressionLevel}.
	* </P>
	*
	* @return MD5 generated from given content.
	*/

	public MD5 getMD5()
	{
		if (m_md5 != null)
			return m_md5;

		if (m_source == null)
			Assert.internalError("Content.getMD5(), source=null");

		synchronized(m_md5Sync)
		{
			if (m_md5 == null)
			{
				try
				{
					MD5 md5 = new MD5();

					InputStream in = getInputStream(new BufferedInputStream(m_source.getData(),65536));

					try
					{
						m_size = md5.computeStreamMD5(in);
					}

					finally
					{
						in.close();
					}

					m_md5 = md5;
				}

				catch(IOException ex)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE(ex);
				}
			}
		}

		return m_md5;
	}

  /*****************************************************************************
	* <P>
	* Compression level used for given content data.
	* See also {@link Content#getHiveID} and {@link Content#getMD5}.
	* </P>
	*
	* @return Compression level used for given content data
	*/

	protected int getCompressionLevel()
	{
		return m_compressionLevel;
	}

	/**
	 * Hive id
	 */

  private int m_hiveID;

  /****************************************************************************
	* <P>
	* Hive ID identifying global Vault store for given Content data.
	* See also {@link Content#getCompressionLevel} and {@link Content#getMD5}.
	* <P>
	*/

	protected int getHiveID()
	{
		return m_hiveID;
	}

	public void toStream(OutputStream out) throws IOException
	{
		if (m_source != null)
		{
			InputStream in = getInputStream(m_source.getData());

			try
			{
				StreamUtils.bufferedTransfer(in,getOutputStream(out),65536);
			}

			finally
			{
				in.close();
			}
		}

		else
		{
			readFromVault(out);
		}
	}

	public void toFile(java.io.File file) throws FileNotFoundException, IOException
	{
      OutputStream out = new FileOutputStream(file);

			try
			{
				toStream(out);
			}

			finally
			{
				out.close();
			}

      if (m_md5 == null)
			{
      	InputStream in = new FileInputStream(file);

        try
				{
        	MD5 md5 = new MD5();
        	m_size = md5.computeStreamMD5(in);
        	m_md5 = md5;
				}

				finally
				{
          in.close();
				}

				String dirName = Platform.getTempDirectoryPath();
        java.io.File where = new java.io.File(dirName,m_md5.toHexString());

        if (where.exists() == false)
				{
        	try
        	{
            StreamUtils.copy(file,dirName,m_md5.toHexString());
        	}

					catch (IOException ex)
					{
						m_md5 = null;
          }
				}
      }
	}

	private String m_name;

	/***************************************************************************
	*<P>
	* Sets the name of the file or attachment.
	* </P>
	*
	* @param name <CODE>String</CODE> of the name text for naming the <CODE>Content</CODE>.
	*/
	public void setName(String name)
	{
		m_name = name;
	}

  /*****************************************************************************
	* <P>
	* Contains name of the file or attachment.
	* </P>
	*
	* @return  File or attachment name depending on the context of containing
	*          object.
	*/

	public String getName()
	{
		return m_name;
	}

	public String toText()
	{
		return Coerce.toString(this);
	}

	private int m_compressionLevel;

	/*****************************************************************************
	* Attachment ID for the current Content object or <CODE>-1</CODE> if the
	* Content is not based on an Attachment.
	*/

	private int m_attachmentID;

	public int getID()
  	{
		return m_attachmentID;
	}

	/*****************************************************************************
	* The object from which Attachment downloads are performed, or
	* <CODE>null</CODE> if the Content is not based on an Attachment.
	*/

	private ViewMember m_attachmentContainer;

	void setAttachmentSource(ViewMember container, int id)
	{
		m_attachmentContainer = container;
		m_server = m_attachmentContainer.getServer();
		m_attachmentID = id;
      }

	private com.cylavan.Type m_type;

	ViewMember getAttachmentContainer()
  	{
		return m_attachmentContainer;
	}

	/*****************************************************************************
	* Server associated with this content, taken from the attachment
	* container or the type if not set directly.
	*/

	Server getServer()
  	{
		if (m_server != null)
			return m_server;

		if (m_attachmentContainer != null)
			return m_attachmentContainer.getServer();

		if (m_type != null)
			return m_type.getServer();

		return null;
  	}

  /*****************************************************************************
	* Server associated with this content.
	*/

	private Server m_server;

  void setServer(Server value)
	{
		m_server = value;
	}

	InputStream getStreamFromDataSource()
		throws IOException
	{
		return m_source.getData();
	}

	private void readFromVault(OutputStream out)
		throws IOException
	{
		Server server = getServer();

		if (server == null)
			Assert.internalError("Content.readFromVault(); server=null");

		MD5 currentMD5 = m_md5;

		if (m_attachmentContainer != null)
		{
			byte[] bytes = null;

            if (currentMD5 != null)
			{
				bytes = getBytes(currentMD5,null);

				if (bytes != null)
					StreamUtils.bufferedTransfer(new ByteArrayInputStream(bytes),out,65536);
			}

			if (currentMD5 == null || bytes == null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				m_attachmentContainer.getAttachment(m_attachmentID,baos,server);

				MD5 newMD5 = new MD5();

				bytes = baos.toByteArray();

				newMD5.computeBufferMD5(bytes);
				getBytes(newMD5,bytes);

				m_md5 = newMD5;
				m_size = bytes.length;

				StreamUtils.bufferedTransfer(new ByteArrayInputStream(bytes),out,65536);
			}
		}

		else
		{
			if (currentMD5 == null)
				Assert.internalError("Content.readFromVault(); md5=null");

			if (m_hiveID == INVALID_HIVE_ID)
				Assert.internalError("Content.readFromVault(); hiveID=" + m_hiveID);

			byte[] cached = getBytes(currentMD5,null);

			if (cached != null)
				StreamUtils.bufferedTransfer(new ByteArrayInputStream(cached),out,65536);

			else
			{
				boolean sent = false;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

				CacheAgentClient lcc = server.getLiveCacheClient(false,null,null);

                if (lcc != null)
                	sent = lcc.attemptFetch(currentMD5,baos);

        if (sent == false)
          (new CMGSC03(this, server, 65535, currentMD5,baos)).execute();

        byte[] bytes = baos.toByteArray();

				getBytes(currentMD5,bytes);

				StreamUtils.bufferedTransfer(new ByteArrayInputStream(bytes),out,65536);
			}
		}
	}

	/*****************************************************************************
	* Create a new content object backed by the given data source.
	*/

	protected Content(DataSource m_dataSource, Type type) throws IOException
	{
		if (m_dataSource == null)
			Assert.internalError("Content(); source=null");

		initialize();
		m_source = m_dataSource;

		m_contentType = type;
  }

	/*****************************************************************************
	* Create a new content object for data already stored in the Vault.
	*/

	protected Content(com.cylavan.Type type, Type contentType, long size, MD5 md5, int hiveID, int compressionLevel)
	{
		if (type == null)
			Assert.internalError("Content(); typ=null");

		if (size < 0)
			Assert.internalError("Content(); size=" + size);

		if (hiveID == INVALID_HIVE_ID)
			Assert.internalError("Content(); hiveID=" + hiveID);

		initialize();

		m_server = type.getServer();
		m_type = type;
		m_md5 = md5;
		m_contentType = contentType;
		m_size = size;
		m_source = null;
		m_hiveID = hiveID;
		m_compressionLevel = compressionLevel;
	}

	protected InputStream getInputStream(InputStream in)
	{
		return in;
	}

  protected OutputStream getOutputStream(OutputStream out)
	{
		return out;
	}

	protected void copyFrom(Content orig)
	{
		m_source = orig.m_source;
		m_contentType = orig.m_contentType;
		m_md5 = orig.m_md5;
        m_md5Sync = orig.m_md5Sync;
        m_size = orig.m_size;
		m_server = orig.m_server;
		m_hiveID = orig.m_hiveID;
		m_compressionLevel = orig.m_compressionLevel;
		m_attachmentID = orig.m_attachmentID;
		m_attachmentContainer = orig.m_attachmentContainer;
		m_type = orig.m_type;
		m_manager = orig.m_manager;
		m_name = orig.m_name;
	}

	/*****************************************************************************
	* Create a new, empty content object.
	*/

	protected Content()
	{
		initialize();
	}

	private CheckinManager m_manager;

	protected void savePreloadedContentProperties(CheckinRequest cr)
	{
		m_manager = cr.getManager();

		if (isSaved() == false)
		{
			Content.save(cr.getFile().getServer(),this);
		}

		if (isSaved())
		{
			// write the preloaded Content properties
			File.Type ftype = (File.Type)cr.getFile().getType();

			cr.getFile().setCachedValue(ftype.getProperties().find("MD5"),getMD5());
			cr.getFile().setCachedValue(ftype.getProperties().find("Compression"),new Integer(getCompressionLevel()));
			cr.getFile().setCachedValue(ftype.getProperties().find("FileSize"),new Long(getSize()));
			cr.getFile().setCachedValue(ftype.getProperties().find("HiveID"),new Integer(getHiveID()));

			if (cr.getOptions().getCharacterSet() != null)
				cr.getFile().setCachedValue(ftype.getProperties().find("Charset"),cr.getOptions().getCharacterSet());
		}
	}

	protected void appendHistory(File.KeywordReader reader)
	{
		reader.setAppend(true);
	}

	protected static QueryPart newQueryPart(int propertyID, int relationID, Variant value, boolean flag1, boolean flag2)
	{
		return new QueryPart(propertyID, QueryPart.Relation.fromID(relationID), value, flag1, flag2);
	}

	protected static int getPropertyID(QueryPart part)
	{
		return part.getPropertyID();
	}

	protected static void setPropertyID(QueryPart part, int propertyID)
	{
		part.setPropertyID(propertyID);
	}

	/******************************************************************************
	 *<P>
	 * A list of accepted content types, parsed from a comma separated list
	 * of media ranges.
	 * </P></P>
	 */

	public static final class AcceptedTypes
	{
		private final Vector m_contentTypes = new Vector();
		private static final int MEDIA_RANGE_SEPARATOR = ',';
		private static final int DOUBLE_QUOTE = '"';

		private static final class SCByStringToo implements SortCompare
		{
			public int compare(Object o1, Object o2)
			{
				return ((String)o1).compareTo((String)o2);
			}
		}

		public AcceptedTypes(Type[] types)
		{
			for (int iPos = 0; iPos < types.length; iPos++)
				m_contentTypes.addElement(types[iPos]);
		}

		private AcceptedTypes(String list)
			throws IllegalArgumentException
		{
			parse(list);
		}

		public Type[] getContentTypes()
		{
			return (Type[])m_contentTypes.toArray(new Type[m_contentTypes.size()]);
		}

		private boolean containsEvenQuotes(String text)
		{
			String remaining = text;
			int iPos = remaining.indexOf(DOUBLE_QUOTE, 0);
			boolean bOdd = false;

			while (iPos != -1)
			{
				bOdd = !bOdd;
				remaining = remaining.substring(iPos + 1);
				iPos = remaining.indexOf(DOUBLE_QUOTE, 0);
			}

			return !bOdd;
		}

		private void parse(String list)
		{
			String remaining = list;
			int iPos = remaining.indexOf(MEDIA_RANGE_SEPARATOR, 0);

			while (iPos != -1)
			{
				String mediaRange = remaining.substring(0, iPos);

				// a separator inside a quoted string does not end the media range
				if (containsEvenQuotes(mediaRange))
				{
					Type type = Type.fromString(mediaRange);

					if (type == null)
						throw new IllegalArgumentException(Res.formatKey("ACCEPTED_CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { mediaRange }));

					m_contentTypes.addElement(type);

					remaining = remaining.substring(iPos + 1);
					iPos = remaining.indexOf(MEDIA_RANGE_SEPARATOR, 0);
				}
				else
					iPos = remaining.indexOf(MEDIA_RANGE_SEPARATOR, iPos + 1);
			}

			if (containsEvenQuotes(remaining))
			{
				Type type = Type.fromString(remaining);

				if (type == null)
					throw new IllegalArgumentException(Res.formatKey("ACCEPTED_CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { remaining }));

				m_contentTypes.addElement(type);
			}
		}

		public static AcceptedTypes fromString(String list)
		{
			if (list.equals(""))
				return null;

			AcceptedTypes result = null;

			try
			{
				result = new AcceptedTypes(list);
			}

			catch(Exception ex)
			{
			}

			return result;
		}

		public boolean isAccepted(Type type)
		{
			Type[] types = getContentTypes();

			for (int iPos = 0; iPos < types.length; iPos++)
			{
				if (types[iPos].match(type))
					return true;
			}

			return false;
		}

		public String toString()
		{
			StringBuffer stringBuffer = new StringBuffer(100);

			String[] names = new String[m_contentTypes.size()];
			Object[] types = m_contentTypes.toArray();

			for (int iPos = 0; iPos < types.length; iPos++)
				names[iPos] = ((Type)types[iPos]).toString();

			QuickSort.sortArray(names, new SCByStringToo());

			for (int iPos = 0; iPos < names.length; iPos++)
			{
				if (iPos > 0)
					stringBuffer.append(", ");

				stringBuffer.append(names[iPos]);
			}

			return stringBuffer.toString();
		}

		public static String toString(AcceptedTypes obj)
		{
			return obj.toString();
		}

		protected boolean isEqualTo(AcceptedTypes types)
		{
			if (this == types)
				return true;

			if (types == null)
				return false;

			if (m_contentTypes.size() != types.m_contentTypes.size())
				return false;

			return toString().equalsIgnoreCase(types.toString());
		}
	}

	public static final class Type
	{
		public static final Type PLAIN_TEXT;                  // "text/plain"
		public static final Type HTML_TEXT;                   // "text/html"
		public static final Type ANY_TEXT;                    // "text/*"
		public static final Type BINARY;                      // "application/octet-stream"
		public static final String ANY_TYPE = "*";

		public static Type fromString(String type)
		{
			if (type == null || type.equals(""))
				return null;

			Type result = null;

			try
			{
				result = new Type(type);
			}

			catch(Exception ex)
			{
			}

			return result;
		}

		static
		{
			PLAIN_TEXT = Type.fromString("text/plain");
			HTML_TEXT = Type.fromString("text/html");
			ANY_TEXT = Type.fromString("text/*");
			BINARY = Type.fromString("application/octet-stream");
		}

		private Parameters m_parameters;
		private String m_sPrimaryType = "";
		private String m_sSubType = "";
		private static final int SEPARATOR = ';';
		private static final int EQUAL_SIGN = '=';
		private static final String STR_ATTRIBUTE = "Attribute";
		private static final String STR_VALUE = "Value";
		private static final String STR_UNKNOWN = "Unknown";
		private static final String STR_EQUAL_SIGN = "=";
		private static final String STR_SEPARATOR = ";";
		private static final String STR_SPACE = " ";

		private static void setToken(StreamTokenizer tokenizer)
		{
			char[] unsafeChars = { '(', ')', '<', '>', '@', ',', ';', ':',
				'\\', '"', '/', '[', ']', '?', '=', '{', '}' };

			for (int iCh = 32; iCh < 127; iCh++)
			{
				boolean bFound = false;
				int iPos = 0;

				while (!bFound && iPos < unsafeChars.length)
				{
					if (iCh == unsafeChars[iPos++])
						bFound = true;
				}

				if (!bFound)
					tokenizer.wordChars(iCh, iCh);
			}
		}

		private Type(String mediaType)
			throws IllegalArgumentException
		{
			parse(mediaType);
		}

		private String nomalizeAsterisks(String asterisksString)
		{
			String normalizedString;

			if (asterisksString.length() > 1 && asterisksString.indexOf('*') > -1)
			{
				int iPos;
				normalizedString = asterisksString;

				iPos = normalizedString.indexOf("**");
				while (iPos != -1)
				{
					normalizedString = normalizedString.substring(0,iPos) + '*' + normalizedString.substring(iPos+2);
					iPos = normalizedString.indexOf("**");
                }
            }
            else
				normalizedString = asterisksString;

			return normalizedString;
		}

		private void parse(String mediaType)
		{
			String trimmedType = mediaType.trim();
			StreamTokenizer tokenizer = new StreamTokenizer(
				new StringReader(mediaType));
			tokenizer.resetSyntax();
			setToken(tokenizer);
			tokenizer.quoteChar('"');
			tokenizer.whitespaceChars(' ',' ');
			tokenizer.whitespaceChars('\u0009','\u0009');
			tokenizer.whitespaceChars('\n','\n');
			tokenizer.whitespaceChars('\r','\r');

			try
			{
				// Primary Type
				if(tokenizer.nextToken()!=StreamTokenizer.TT_WORD)
					throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { trimmedType, "CONTENT_TYPE_PRIMARY" }));

				m_sPrimaryType = nomalizeAsterisks(tokenizer.sval);

				if(tokenizer.nextToken()!=(int)'/')
					throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { trimmedType, "/" }));

				if(tokenizer.nextToken()!=StreamTokenizer.TT_WORD)
					throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { trimmedType, "CONTENT_TYPE_SUBTYPE" }));

				m_sSubType = nomalizeAsterisks(tokenizer.sval);

				int iToken = tokenizer.nextToken();
				// Parameters (optional)
				if(iToken==SEPARATOR)
				{
					// Since we skip separator anyway, get out all characters past separator
					String sParameters= mediaType.substring(mediaType.indexOf(SEPARATOR) + 1).trim();

					m_parameters = new Parameters(sParameters);
				}
				else if (iToken != StreamTokenizer.TT_EOF)
					throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR2_FMT",new Object[] { trimmedType, "EOF", STR_SEPARATOR }));

			}
			catch (IOException ex)
			{
				return;
			}
		}

		private Type(String pm_sPrimaryType, String pm_sSubType, Parameters pm_parameters)
		{
			m_sPrimaryType = pm_sPrimaryType;
			m_sSubType = pm_sSubType;
			m_parameters = pm_parameters;
		}

		public Type(String pm_sPrimaryType, String pm_sSubType)
		{
			this(pm_sPrimaryType, pm_sSubType, null);
		}

		public String getBaseType()
		{
			StringBuffer stringBuffer = new StringBuffer(100);
			stringBuffer.append(m_sPrimaryType);
			stringBuffer.append('/');
			stringBuffer.append(m_sSubType);

			return stringBuffer.toString();
		}

		public String getParameter(String name)
		{
			if (m_parameters == null)
				return null;

			return m_parameters.get(name);
		}

		private Parameters getParameterList()
		{
			return m_parameters;
		}

		public boolean isEqualTo(Type bodyPartType)
		{
			if (this == bodyPartType)
				return true;

			if (bodyPartType.getBaseType().toLowerCase().compareTo(getBaseType().toLowerCase()) != 0)
				return false;

			Parameters parms1 = getParameterList();
			Parameters parms2 = bodyPartType.getParameterList();

			if (parms1 == null)
				return parms2 == null;

			return getParameterList().isEqualTo(parms2);
		}

		public Type setParameter(String name, String value)
		{
			Parameters parameters;

			if (m_parameters == null)
				parameters = new Parameters().set(name, value);
			else
				parameters = m_parameters.set(name, value);

			return new Type(getPrimaryType(),getSubType(), parameters);
		}

		public String getPrimaryType()
		{
			return m_sPrimaryType;
		}
		public String getSubType()
		{
			return m_sSubType;
		}

		public boolean match(String mediaType)
		{
			return this.match(new Type(mediaType));
		}

		public boolean match(Type starHeader)
		{
			if (starHeader == null)
				return false;

			String sPrimaryType = starHeader.getPrimaryType();
			String sSubType = starHeader.getSubType();

			boolean primaryTypesMatch = (sPrimaryType.equals(ANY_TYPE) || getPrimaryType().equals(ANY_TYPE)) || (sPrimaryType.equalsIgnoreCase(getPrimaryType()));
			boolean subTypesMatch = (sSubType.equals(ANY_TYPE) || getSubType().equals(ANY_TYPE)) || (sSubType.equalsIgnoreCase(getSubType()));

			return primaryTypesMatch && subTypesMatch;

		}
		public String toString()
		{
			StringBuffer stringBuffer = new StringBuffer(100);

			stringBuffer.append(getBaseType());

			if (m_parameters != null && m_parameters.size() > 0)
			{
				stringBuffer.append("; ");
				stringBuffer.append(m_parameters.toString());
			}

			return stringBuffer.toString();
		}

		public static String toString(Type obj)
		{
			return obj.toString();
		}

	private static final class Parameters
	{
		private Hashtable m_parameterValuePairs;

		private static final class SCByString implements SortCompare
		{
			public int compare(Object o1, Object o2)
			{
				return ((String)o1).compareTo((String)o2);
			}
		}

		public Parameters()
		{
			m_parameterValuePairs = new Hashtable();
		}

		private Parameters(Hashtable parameterValuePairs)
		{
			m_parameterValuePairs = parameterValuePairs;
		}

		public Parameters(String list)
			throws IllegalArgumentException
		{
			m_parameterValuePairs = new Hashtable();
			parse(list);
		}

		private String getExpectedString(int tokenExpected, int lastToken)
		{
			switch (tokenExpected)
			{
				case SEPARATOR:
					return STR_SEPARATOR;

				case EQUAL_SIGN:
					return STR_EQUAL_SIGN;

				case StreamTokenizer.TT_WORD:
				{
					if (lastToken == SEPARATOR)
						return STR_ATTRIBUTE;

					if (lastToken == EQUAL_SIGN)
						return STR_VALUE;
				}
				default:
					return STR_UNKNOWN;
				}
			}

		private void parse(String parameters)
		{
			StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(parameters));
			tokenizer.resetSyntax();
			Type.setToken(tokenizer);
			tokenizer.quoteChar('"');
			tokenizer.whitespaceChars(' ',' ');
			tokenizer.whitespaceChars('\u0009','\u0009');
			tokenizer.whitespaceChars('\n','\n');
			tokenizer.whitespaceChars('\r','\r');

			String attribute = null;
			int iToken;
			int iExpectedToken = StreamTokenizer.TT_WORD;
			int iPreviousToken = SEPARATOR;

			try
			{
				iToken = tokenizer.nextToken();

				while (iToken != StreamTokenizer.TT_EOF)
				{
					switch (iToken)
					{
						case SEPARATOR:
							if (iExpectedToken != iToken)
								throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { STR_SEPARATOR, getExpectedString(iExpectedToken, iPreviousToken) }));

							iExpectedToken = StreamTokenizer.TT_WORD;
							break;

						case EQUAL_SIGN:
							if (iExpectedToken != iToken)
								throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { STR_EQUAL_SIGN, getExpectedString(iExpectedToken, iPreviousToken) }));

							iExpectedToken = StreamTokenizer.TT_WORD;
							break;

						case StreamTokenizer.TT_WORD:
							if (iExpectedToken != iToken)
								throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { tokenizer.sval, getExpectedString(iExpectedToken, iPreviousToken) }));

							if (iPreviousToken == SEPARATOR)
							{
								// names are stored in lower case, as get() and set() expect
								attribute = tokenizer.sval.toLowerCase();
								iExpectedToken = EQUAL_SIGN;
							}
							else if (iPreviousToken == EQUAL_SIGN)
							{
								m_parameterValuePairs.put(attribute, tokenizer.sval);
								iExpectedToken = SEPARATOR;
							}
							break;

						case '"':
							if (iExpectedToken != iToken && iExpectedToken != StreamTokenizer.TT_WORD)
								throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { tokenizer.sval, getExpectedString(iExpectedToken, iPreviousToken) }));

							String value = '"' + tokenizer.sval + '"';
							m_parameterValuePairs.put(attribute, value);

							iExpectedToken = SEPARATOR;
							break;

						case '\'':
							if (iExpectedToken != iToken && iExpectedToken != StreamTokenizer.TT_WORD)
								throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { tokenizer.sval, getExpectedString(iExpectedToken, iPreviousToken) }));

							value = "'" + tokenizer.sval + "'";
							m_parameterValuePairs.put(attribute, value);

							iExpectedToken = SEPARATOR;
							break;

						case '\n':
							break;

						default:
							throw new IllegalArgumentException(Res.formatKey("CONTENT_TYPE_UNEXPECTED_SYNTAX_ERROR_FMT",new Object[] { iToken + "", getExpectedString(iExpectedToken, iPreviousToken) }));
					}

					iPreviousToken = iToken;
                    iToken = tokenizer.nextToken();
				}
			}
			catch (IOException ex)
			{
				return;
			}
		}

		public String get(String name)
		{
			return (String)m_parameterValuePairs.get(name.toLowerCase());
		}

		public String[] getSortedNames()
		{
			String[] keys = (String[])m_parameterValuePairs.keySet().toArray(new String[0]);

			QuickSort.sortArray(keys, new SCByString());

			return keys;
		}

		protected boolean isEqualTo(Parameters parms)
		{
			if (this == parms)
				return true;

			if (parms == null || size() != parms.size())
				return false;

			String[] sortedNames1 = getSortedNames();
			String[] sortedNames2 = parms.getSortedNames();
            String key1;
            String value1;
			String value2;

			for (int iPos = 0; iPos < sortedNames1.length; iPos++)
			{
				key1 = sortedNames1[iPos];

				if (key1.toLowerCase().compareTo(sortedNames2[iPos].toLowerCase()) != 0)
					return false;

				value1 = get(key1);
				value2 = parms.get(key1);

				if (value1.toLowerCase().compareTo(value2.toLowerCase()) != 0)
					return false;
			}

			return true;
		}

		public Parameters set(String name, String value)
		{
			Hashtable newList = (Hashtable)m_parameterValuePairs.clone();
			newList.put(name.toLowerCase(),value);

			return new Parameters(newList);
        }

		public int size()
		{
			return m_parameterValuePairs.size();
		}

		public String toString()
		{
			StringBuffer stringBuffer = new StringBuffer(100);

			String[] keys = getSortedNames();

			String key;
			String value;

			for (int iPos = 0; iPos < keys.length; iPos++)
			{
				key = keys[iPos];
				value = (String)m_parameterValuePairs.get(key);

				if (value != null)
				{
					if (iPos > 0)
						stringBuffer.append("; ");

					stringBuffer.append(key);
					stringBuffer.append("=");
					stringBuffer.append(value);
				}
			}

			return stringBuffer.toString();
		}
	}

	}

/******************************************************************************
 *<P>
 * The CMGSC01 class is used to determine which contents exist in the vault.
 * </P></P>
 */

private static final class CMGSC01 extends CmdMacroGlobalServiceCommand
{
	private final Server server;
	private final Object[] values;
	private Hashtable m_table = new Hashtable();

	private CMGSC01(Server server, int sSpace, Server server2, Object[] values)
	{
		super(server,sSpace);
		this.server = server2;
		this.values = values;
	}

	public boolean isRetrySupported()
	{
		return true;
	}

	public void push(Command command) throws IOException
	{
		// write the list of the MD5(s) of the content files whose
		// Hive ID # is to be retrieved from the Server
    int len = values.length;

    command.writeInt(len);

		for (int i = 0; i < len; i++)
		{
			Content content = (Content)values[i];

			MD5 md5 = content.getMD5();

			m_table.put(md5,content);

      command.writeMD5(md5);
    }
	}

	/**
	 * Parse response from Server
	 *
	 * @param command  command from which the response is read
	 *
	 * @exception IOException              For I/O errors
	 */

	public void pop(Command command) throws IOException
	{
		// get the HiveIDs
		int len = command.readInt();

		for (int i = 0; i < len; i++)
		{
			MD5 md5 = command.readMD5();

			int hiveID = command.readInt();
                        int compressionLevel = command.readInt();

			Content content = (Content)m_table.get(md5);

			if (content != null)
			{
				if (md5.equals(content.getMD5()) == false)
					Assert.internalError("Content.checkVault(); md5=" + content.getMD5() + "; expected " + md5);

				content.m_server = server;

				content.m_hiveID = hiveID;
				content.m_compressionLevel = compressionLevel;

				if (content.isSaved() == false)
					Assert.internalError("Content.checkVault(); isSaved=false");
			}
		}
	}

	/**
	 * Returns the route of the command needed to perform the service.
	 *
	 * @return command route
	 */

	CommandRoute getCommandRoute()
	{
		return new CommandRoute(16777216,917504,3,"SRVR_CMD_VAULT_ARCHIVES_EXIST");
	}
}

/******************************************************************************
 *<P>
 * The CMGSC02 class is used to write contents to the Vault.
 * </P></P>
 */

private static final class CMGSC02 extends CmdMacroGlobalServiceCommand
{
	Content m_content;

	private CMGSC02(Content obj, Server server, int SecSpace)
	{
		super(server,SecSpace);
		m_content = obj;
	}

	public boolean isRetrySupported()
	{
		return true;
	}

	/**
	 * Write the content data to the request.
	 *
	 * @param command   command to which the request is written
	 *
	 * @exception IOException              For I/O errors
	 */

	public void push(Command command) throws IOException
	{
		InputStream in = m_content.getInputStream(new BufferedInputStream(m_content.m_source.getData(),65536));

		try
		{
			m_content.m_size = command.writeFileStream(in,m_content.m_size,m_content.m_manager);
		}

		finally
		{
			in.close();
		}
	}

	/**
	 *<BR><P>
	 * Parse the response from the server.
	 *</P>
	 *
	 * @param command command from which the response is read
	 *
	 * @exception IOException              For I/O errors
	 */

	public void pop(Command command) throws IOException
	{
		MD5 serverMD5 = command.readMD5();

		m_content.m_hiveID = command.readInt();
                m_content.m_compressionLevel = command.readInt();

		if (m_content.m_md5 == null)
			m_content.m_md5 = serverMD5;

		else if (serverMD5.equals(m_content.m_md5) == false)
			Assert.internalError("Content.writeToVault(): IN=" + m_content.m_md5 + "; OUT=" + serverMD5);
	}

	/**
	 * Returns the route of the command needed to perform the service.
	 *
	 * @return command route
	 */

	CommandRoute getCommandRoute()
	{
		return new CommandRoute(16777216, 917504, 1,"SRVR_CMD_VAULT_PUT");
	}

}  /* end static class CMGSC02 */

/******************************************************************************
 *<P>
 * The CMGSC03 class is used to fetch contents from the Vault.
 * </P></P>
 */

private static final class CMGSC03 extends CmdMacroGlobalServiceCommand
{
	Content m_content;
	private final MD5 myMD5;
	private final OutputStream stream;

	private CMGSC03(Content obj, Server server, int nSecSpace, MD5 MD5, OutputStream byteOut)
	{
		super(server,nSecSpace);
		myMD5 = MD5;
		stream = byteOut;
		m_content = obj;
	}

	public boolean isRetrySupported()
	{
		return true;
	}

	/**
	 * Writes out request packet
	 *
	 * @param  command  command to which the request is written
	 *
	 * @exception IOException              For I/O errors
	 */

	public void push(Command command) throws IOException
	{
		command.writeMD5(myMD5);
		command.writeInt(m_content.m_hiveID);
		command.writeInt(m_content.m_compressionLevel);
	}

	/**
	 * Parses content file from server associated with <code>Content</code> object
	 * passed to constructor and writes stream to the specified <code>OutputStream</code>
	 *
	 * @param command   command from which the response is read
	 *
	 * @exception IOException              For I/O errors
	 */

	public void pop(Command command) throws IOException
	{
		InputStream in = null;
		MD5 serverMD5 = new MD5();

		try
		{
			final int storageType = command.readInt();

			// 1: stored as is, 3: stored gzipped
			if (storageType == 1)
				in = command.getChunkStream();
			else if (storageType == 3)
			{
	    	command.setHasGZIPContents(true);
	    	in = new GZIPInputStream(command.getChunkStream());
			}
			else
	    	Assert.internalError("Content.readFromVault(): storageType=" + storageType);

			StreamUtils.bufferedTransfer(in,m_content.getOutputStream(stream),65536,serverMD5);
		}

		finally
		{
			if (command.hasGZIPContents() == true)
			{
				command.setHasGZIPContents(false);
				command.setReadingGZIPContents(false);
			}

			if (in != null)
				in.close();
		}

		// compare the MD5 which was received with the one requested
		if (myMD5.equals(serverMD5) == false)
			Assert.internalError("Content.readFromVault(); MD5=" + myMD5 + "; Received=" + serverMD5);
	}

	CommandRoute getCommandRoute()
	{
		return new CommandRoute(16777216,917504,2,"SRVR_CMD_VAULT_GET");
	}

}  /* end static class CMGSC03 */

	static boolean save(Server server, final CheckinManager manager)
	{
	CheckinRequest[] requestArray = manager.getCheckinRequestList().getRequestArray();

		Content[] contentArray = new Content[requestArray.length];

		for (int i = 0; i < requestArray.length; i++)
		{
			contentArray[i] = requestArray[i].getContent();
		}

		return save(server,manager,requestArray,contentArray);
	}

	static boolean save(Server server, CheckinManager manager, CheckinRequest[] requestArray, Content[] contentArray)
	{
    CheckinRequestList cl = (manager == null)? null : manager.getCheckinRequestList();
		Hashtable unsaved = new Hashtable();

		if (manager != null)
			manager.getProgress().setCheckinPhase(CheckinManager.Progress.Phase.UPLOADING_CONTENT,contentArray.length);

		for (int i = 0; i < contentArray.length; i++)
		{
			if (requestArray[i].getOptions().isFileSkipped())
        continue;

			if (manager != null)
			{
				if (cl != null && manager.setRequestStatus(cl,requestArray[i],8,16,null) == false)
					return false;

				manager.getProgress().setCurrentWorkingFile(requestArray[i].getResolvedFile());

				manager.getProgress().incrementProgress(8);
			}

			Content content = contentArray[i];

			if (content == null)
        continue;

			content.m_manager = manager;

			if (content.isSaved() == false)
				unsaved.put(content,requestArray[i]);

			content.getMD5();
		}

		if (unsaved.size() <= 0)
			return true;

		Object[] list = unsaved.keySet().toArray();

		checkVault(server,list);

		if (manager != null)
			manager.getProgress().setCheckinPhase(CheckinManager.Progress.Phase.UPLOADING_CONTENT,list.length);

		Hashtable uploaded = new Hashtable();

		for (int i = 0; i < list.length; i++)
		{
			Content content = (Content)list[i];

			if (manager != null)
			{
				if (cl != null && manager.isCanceled())
					return false;

				manager.getProgress().setCurrentWorkingFile(((CheckinRequest)unsaved.get(content)).getResolvedFile());

				manager.getProgress().incrementProgress(8);
			}

			if (content.isSaved() == false)
			{
				Content where;

				// reuse the vault location of identical content uploaded earlier
				if (content.getMD5() != null && uploaded.containsKey(content.getMD5()))
				{
					where = (Content)uploaded.get(content.getMD5());
                			content.m_hiveID = where.m_hiveID;
					content.m_compressionLevel = where.m_compressionLevel;
                		}

				else
				{
					if (manager !=null)
						manager.setCurrentRequest((CheckinRequest)unsaved.get(content));
                            if (manager !=null && manager.isCanceled())
							return false;

					content.writeToVault(server);

					uploaded.put(content.getMD5(),content);
				}
			}
		}

		uploaded.clear();

		return true;
	}


	static void save(Server server, Object[] contentArray)
	{
		if (contentArray == null || contentArray.length == 0)
			return;

		Vector contees = new Vector();

		for (int i = 0; i < contentArray.length; i++)
		{
			Content content = (Content)contentArray[i];

			if (content == null)
  			continue;

			if (content.isSaved() == false)
				contees.add(content);

			content.getMD5();
		}

		if (contees.size() <= 0)
			return;

		Object[] contentList = contees.toArray();

		checkVault(server,contentList);

		for (int i = 0; i < contentList.length; i++)
		{
			final Content content = (Content)contentList[i];

			if (content.isSaved() == false)
				content.writeToVault(server);
		}
	}

	static void save(Server server, final Content content)
	{
		if (content == null || content.isSaved())
			return;

		content.getMD5();

		checkVault(server,new Content[] { content });

		if (content.isSaved() == false)
			content.writeToVault(server);
	}

  static void checkVault(Server server, Object[] values)
	{
		(new CMGSC01(server,65535,server,values)).execute();
	}

	protected boolean isSaved()
	{
		return m_hiveID != INVALID_HIVE_ID;
	}

	protected void flush()
	{
		if (isSaved() == false)
			Assert.internalError("Content.flush()");

    m_source = null;
	}

  protected void writeToVault(Server server)
	{
		if (m_source == null)
			Assert.internalError("Content.writeToVault(); source=null");

		if (isSaved() == true)
			Assert.internalError("Content.writeToVault(); saved=true");

		m_server = server;

		CmdMacroGlobalServiceCommand putCmd = new CMGSC02(this,server,65535);

		try
		{
			putCmd.execute();
		}

		catch(ServerException ex)
		{
			if (m_manager != null && m_manager.isCanceled())
			{
				// eat it, we are canceling
			}

			else
				throw ex;
		}

		if (m_source instanceof ByteArrayDataSource)
		{
			m_removeKey = false;
			getBytes(m_md5,((ByteArrayDataSource)m_source).m_data);
		}
	}

	/******************************************************************************
	 *<P>
	 * Content used through the artifact cache manager.
	 * </P></P>
	 */

	public static final class WebCacheContent
	{
		private ArtifactCacheManager.Context m_context;
		private Content m_content;

		WebCacheContent(ArtifactCacheManager.Context context, Content content)
		{
			m_context = context;
			m_content = content;
		}

		Content getContent()
		{
			return m_content;
		}

		public static WebCacheContent fromBytes(ArtifactCacheManager.Context context, byte[] bytes)
		{
			return fromBytes(context,bytes,Type.BINARY);
		}

		public static WebCacheContent fromBytes(ArtifactCacheManager.Context context, byte[] bytes, Type type)
		{
			Content content = Content.fromBytes(bytes,type,null);

			return new WebCacheContent(context,content);
		}

		public byte[] toBytes()
		{
			byte[] bytes = Content.getBytes(m_content.m_md5,null);

			if (bytes != null)
				return bytes;

			return JobRunner.queryContent(m_context.getUserEx(),m_context.getArtifactCacheManager(),m_content);
		}

		public long getSize()
		{
			return m_content.getSize();
		}

		public int getID()
		{
			return m_content.getID();
		}

		public String getName()
		{
			return m_content.getName();
		}

		public void setName(String name)
		{
			m_content.setName(name);
		}

		public MD5 getMD5()
		{
			return m_content.getMD5();
		}

		public void setContentType(Type type)
		{
			m_content.m_contentType = type;
		}

		public Type getContentType()
		{
			return m_content.getContentType();
		}
	}
}
