package com.cylavan.events;

import com.cylavan.CommandProcessor;

import java.io.File;
import java.util.EventObject;

/**
 * Command processor event
 */
public final class CommandProcessorCheckoutEvent extends EventObject
{
	private static final long serialVersionUID = -7771133016416344902L;

	private File m_fromfile;

	CommandProcessorCheckoutEvent(CommandProcessor command, File fromfile)
	{
		// The source is the command processor. The file is stored as given and never changed.
		super(command);
		m_fromfile = fromfile;
	}

	/**
	 * @return The original file given for the item being checked out.
	 */
	public File getOriginalFile()
	{
		return m_fromfile;
	}
}
