package com.cylavan.exceptions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static accessors for the strings in this package's Resources bundle.
 */
class Res
{
	private static final String m_BUNDLE = "com.cylavan.exceptions.Resources";

	private Res()
	{
	}

	public static String getString(String name)
	{
		return ResourceBundle.getBundle(m_BUNDLE).getString(name);
	}

	public static String formatKey(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}
}
