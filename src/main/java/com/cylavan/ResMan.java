package com.cylavan;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides access, by locale string, to the generated localization resource bundles.
 */
class ResMan
{
	private ResMan()
	{
	}

	/**
	 * Gets the list of all Client languages available in this ClientBase.
	 * @return A list of all Client languages available in this ClientBase.
	 */
	public static String[] getSupportedLocales()
	{
		// The order follows the hash table's key set and is not fixed.
		cacheResources();
		// Get all the locales we have to live with
		String[] arrLocales = new String[RESOURCE_MAP.size()];
		int i = 0;
		Object locales[] =  RESOURCE_MAP.keySet().toArray();
		for(int k = 0; k < locales.length; k++)
		{
			String cur = (String)locales[k];
			arrLocales[i++] = cur;
		}
		return arrLocales;
	}

	/**
	 * Gets the string for a string key in the specified locale.
	 * @param strKey The string key to find the translated data for.
	 * @param strLocale The RFC-1766-compliant string identifying a locale.
	 * @return The string for strKey in strLocale, or null if the key was not found in the specified
	 *  resource bundle.
	 */
	public static String getString(String strKey, String strLocale)
	{
		String strRet = null;
		cacheResources();
		// Only bundles already cached are consulted, and unknown locales or keys yield null.
		ResourceBundle bundle = (ResourceBundle)RESOURCE_MAP.get(strLocale);
		if (null != bundle)
		{
			// A missing key yields null
			try
			{
				strRet = bundle.getString(strKey);
			}
			catch(Throwable throwable) {}
		}
		return strRet;
	}

	/**
	 * All of our generated resource bundles start with this name.
	 */
	private static final String CLASS_NAME_PREFIX = "com.cylavan.Resources";
	/**
	 * Holds the resource bundles by locale
	 */
	private static Hashtable RESOURCE_MAP = null;
	/**
	 * Remembers the names we tried, just to avoid costs.
	 */
	private static Hashtable TRIED = new Hashtable();
	
	/**
	 * Makes sure the resources table is populated
	 */
	private static void cacheResources()
	{
		// The table is filled completely and assigned afterwards, so it is only ever seen fully
		// populated.
		if(null == RESOURCE_MAP)
		{
			String[] arrLocales = NameUtils.ALL_LANGUAGES;
			Hashtable temp = new Hashtable();
			for(int i = 0; i < arrLocales.length; i++)
			{
				String strLocale = arrLocales[i];
				ResourceBundle bundle = getBundle(strLocale);
				if (null != bundle)
				{
					// Put the bundle in the table keyed by its locale
					temp.put(strLocale, bundle);
				}
			}

			RESOURCE_MAP = temp;
		}

		// Also try the default locale, once, if it is not cached yet.
		cacheDefaultLocale();
	}

	private static void cacheDefaultLocale()
	{
		Locale defLocale = Locale.getDefault();
		if (null != defLocale)
		{
			String strLocale = defLocale.toString();
			// TRIED ensures a failed load for the default locale is attempted only once.
			if (RESOURCE_MAP.get(strLocale) == null && TRIED.get(strLocale) == null)
			{
				TRIED.put(strLocale, strLocale);
				ResourceBundle bundle = getBundle(strLocale);
				if (null != bundle)
				{
					RESOURCE_MAP.put(strLocale, bundle);
				}
			}
		}
	}

	private static ResourceBundle getBundle(final String strLocale)
	{
		ResourceBundle bundle = null;
		try
		{
			// An empty locale maps to the base class name, and for example "de" maps to
			// com.cylavan.Resources_de. Bundles are created as classes by name, so there is no
			// fallback to parent locales.
			String segment = strLocale;
			if (strLocale.length() != 0)
				segment = "_" + segment;
			String name = CLASS_NAME_PREFIX + segment;
			Class cls = Class.forName(name);
			bundle = (ResourceBundle)cls.newInstance();
		}
		catch(Throwable ex)
		{
			// Any failure to load the bundle yields null.
		}
		return bundle;
	}

}
