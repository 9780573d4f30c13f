package com.cylavan;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class Res extends ResIDs
{
	private static final String m_BUNDLE = "com.cylavan.Resources";

	private Res()
	{
	}

	public static String getString(String name)
	{
		return (String)getObject(name);
	}

	/**
	*  Performs localization-specific message formatting.
	*
	*  @param key The resource key of the message pattern.
	*  @param args Array of arguments used for formatting key.
	*  @return The formatted message.
	*/
	public static String formatKey(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}

	public static Object getObject(String name)
	{
		// The bundle is looked up on every call. A missing key throws MissingResourceException,
		// and getString throws ClassCastException for a non-string resource.
		ResourceBundle rb = ResourceBundle.getBundle(m_BUNDLE);
		Object obj = null;
		if(rb != null)
		{
			obj = rb.getObject(name);
		}
		return obj;
	}
}
