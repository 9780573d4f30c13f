package com.cylavan;

import com.cylavan.util.Assert;

import java.io.FileOutputStream;
import java.io.IOException;

final class FileLock
{
	private final java.io.File m_lockFile;

	public FileLock(java.io.File file)
	{
		if (file == null)
		{
			Assert.nullArgument(java.io.File.class.getName());
		}
		
		m_lockFile = new java.io.File(file.getPath() + ".Lock");
		
		obtainLock();
	}
	
	/**
	 * Polls every 50 ms for about 2 seconds, roughly 40 attempts, and returns false when time runs
	 * out.
	 */
	private boolean obtainLock()
	{
		// We will spend 2 seconds waiting for the lock
		long waitUntil = System.currentTimeMillis() + 2000;		
		
		// start trying
		do
		{
			if (tryLock())
			{
				return true;
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e1)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		while (System.currentTimeMillis() < waitUntil);
		
		return false;
	}

	private static final Object m_tryLock = new Object();
	
	// The lock is held by whoever manages to delete the lock file
	private boolean tryLock()
	{
		// Serializes attempts within this JVM.
		synchronized(m_tryLock)
		{
			if (m_lockFile.delete())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void release()
	{
		// Re-create the file:

		try
		{
			FileOutputStream output = new FileOutputStream(m_lockFile);
			output.close();
		}
		catch (IOException e1)
		{
		}
	}
}
