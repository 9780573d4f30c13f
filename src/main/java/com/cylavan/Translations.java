package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Platform;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class supports language translations for things like attribute names or additional names for enums.
 * It provides a default name and names for each supported locale.
 */
public final class Translations implements Serializable
{
    private static final long serialVersionUID = 9015965931624491232L;

    /** Convenience data for the EMPTY string*/
    private static final String EMPTY = "";                             // NOI18N
    /** Convenience data for the Locale.{"","",""} object*/
    private static final Locale INVARIANT = new Locale(EMPTY, EMPTY, EMPTY);

    /** The default label, used for the global Locale("","","").*/
    private String m_default = EMPTY;
    /** Mapping between locale and label for each supported locale.  */
    private Hashtable m_values = new Hashtable();

    /** Translated name for the TRUE enumeration value*/
    public final static Translations TRUE = NameUtils.getTranslations("TRUE");
    /** Translated name for the FALSE enumeration value*/
    public final static Translations FALSE = NameUtils.getTranslations("FALSE");
    /** Translated name for the YES enumeration value*/
    public final static Translations YES = NameUtils.getTranslations("YES");
    /** Translated name for the NO enumeration value*/
    public final static Translations NO = NameUtils.getTranslations("NO");
    /** Translated name for the ON enumeration value*/
    public final static Translations ON = NameUtils.getTranslations("ON");
    /** Translated name for the OFF enumeration value*/
    public final static Translations OFF = NameUtils.getTranslations("OFF");

    /**
     * Construct a Translations object with empty values for the default
     * translation and all other translations.
     */
    public Translations()
    {
    }

    /**
     * Construct a Translations object with the given value for the default
     * translation and no other translations.
     * @param defaultValue the default translation.
     */
    public Translations(String defaultValue)
    {
        // Goes through setDefault so the null check applies.
        this();
        this.setDefault(defaultValue);
    }

    /**
     * Get the default translation.  This label applies to any locale for which
     * a specialized translation is not defined.
     * @return the default translation.
     */
    public String getDefault()
    {
        return m_default;
    }

    /**
     * Set the default translation.  This label applies to any locale for which
     * a specialized translation is not defined.
     * @param defaultValue the default translation.
     */
    public void setDefault(String defaultValue)
    {
        if (defaultValue == null)
            Assert.nullArgument("String", "value");
        m_default = defaultValue;
    }

    /**
     * Get all locales for which a specialized translation is defined.  A Locale
     * in this set may have a valid language, country and variant.
     * @return all locales for which a specialized translation is defined.
     */
    public Locale[] getLocales()
    {
        // The invariant locale never appears here, because setTranslation routes it to m_default
        // instead of the table. The order follows the Hashtable and is unspecified.
        return (Locale[])m_values.keySet().toArray(new Locale[0]);
    }

    /**
     * Get all translation names for which a specialized translation is defined.
     * A translation name may have valid language, country and variant parts
     * delimited by the "-" character. In the format of
     * java.util.Locales, the delimiter is the "_" character.
     * @return the names of all locales for which a specialized translation is defined.
     */
    public String[] getLocaleNames()
    {
        Locale[] locales = getLocales();
        String[] localeNames = new String[locales.length];

        for (int i = 0; i < locales.length; i++)
        {
            // Each name is in project form, e.g. en_US becomes "en-US".
            localeNames[i] = toString(locales[i]);
        }
        return localeNames;
    }

    /**
     * Remove the translation for the given locale.  Note, you can not remove
     * the default translation.  You can remove any other translation,
     * even if it was not previously defined.
     * @param locale the projected Locale of the string to be removed.
     * @throws IllegalArgumentException if the given locale is the default locale.
     */
    public void removeLocale(Locale locale)
    {
        if (locale == null)
            Assert.nullArgument("Locale", "locale");
        // The default has no table entry, so the invariant locale is rejected rather than silently
        // ignored.
        if (locale.equals(INVARIANT))
            throw new IllegalArgumentException(Res.getString("CANNOT_REMOVE_DEFAULT_LOCALE"));
        // Removing an undefined locale changes nothing.
        m_values.remove(locale);
        // Do NOT compare against the default.
    }

    /**
     * Remove the translation for the given translation name.  Note, you can not
     * remove the default translation.
     * @param localeName the projected name for the locale of the string to be
     *        removed.
     */
    public void removeLocale(String localeName)
    {
        if (localeName == null)
            Assert.nullArgument("String", "locale");
        removeLocale(parseLocale(localeName));
    }

    /**
     * Set the translation for the given locale.  Setting the invariant locale
     * sets the default translation.  Setting a locale name to the default
     * will result in a localized translation (potentially) equal to the new
     * default and not adjustment to any specialized translations equal to
     * the original default.
     * @param locale the locale being set.
     * @param value the new string value for the locale.
     * @return the prior value for the locale.
     */
    public String setTranslation(Locale locale, String value)
    {
        if (locale == null)
            Assert.nullArgument("Locale", "locale");
        if (value == null)
            Assert.nullArgument("String", "value");
        // The invariant locale is stored as the default, never in the table.
        if (locale.equals(INVARIANT))
        {
            String prior = getDefault();
            m_default = value;
            return prior;
        }
        //Else If You set A Specfic To Default, It Remains A SpecificEven Though Equivalent
        //On Subsequent Gets
        return (String)m_values.put(locale, value);
    }

    /**
     * Set the translation for the given translated name.  Setting the empty
     * name sets the default translation.  Setting a locale name to the default
     * will result in a localized translation (potentially) equal to the new
     * default and not adjustment to any specialized translations equal to
     * the original default.
     * @param localeName the projected locale name of the string to set.
     * @param label the new string value for the locale.
     * @return the prior value for the localeName.
     */
    public String setTranslation(String localeName, String label)
    {
        if (localeName == null)
            Assert.nullArgument("String", "locale");
        if (label == null)
            Assert.nullArgument("String", "value");
        // An empty name parses to the invariant locale and so sets the default.
        return setTranslation(parseLocale(localeName), label);
    }

    /**
     * Get the translation for the given locale.  In the case of the invariant
     * locale, the getDefault() value will be returned.  For any other instance, if
     * this Locale has a specialized translation, that value is returned.
     * Otherwise, null is returned.
     * @param locale
     * @return the translated string for this locale or null.
     */
    public String getTranslation(Locale locale)
    {
        if (locale == null)
            Assert.nullArgument("Locale", "locale");
        // The invariant locale maps to the default. Any other locale returns only its own entry,
        // with no fallback, so null means it is not defined.
        if (locale.equals(INVARIANT))
            return getDefault();
        return (String)m_values.get(locale);
    }

    /**
     * Get the translation for the given project locale name.  In the case of an
     * empty locale name, the getDefault() value will be returned.  For any
     * other instance, if this locale as a specialized translation, that value
     * is returned.  Otherwise, null is returned.
     * @param localeName
     * @return the translated string for this locale name or null.
     */
    public String getTranslation(String localeName)
    {
        if (localeName == null)
            Assert.nullArgument("String", "locale");
        return getTranslation(parseLocale(localeName));
    }

    /**
     * This glues together the behavior of getting the closest defined locale
     * and getting the translated string for that locale.
     * @param locale the locale for which the closest defined value is sought.
     * @return the closest value defined for this locale.
     */
    public String translate(Locale locale)
    {
        // closestDefined returns either a locale with an entry or INVARIANT, so this yields that
        // entry or the default.
        return getTranslation(closestDefined(locale));
    }

    /**
     * Search through the supported locales and return the the most appropriate
     * locale for the one you gave.  If the given locale has language, country
     * and variant specific values, it is returned.  If there is a specialized
     * entry with the same language and country it is returned.  If there is a
     * specialized entry with the same language it is returned.  Failing all
     * this, the INVARIANT or global default is returned.
     * @param original locale of the caller.
     * @return the closest Locale of which specialized values exist.
     */
    public Locale closestDefined(Locale original)
    {
        //The operative logic: more specific locale over more general
        //                     specific locale over global default.
        //The globalDefault never returns NULL.

        //Some duplicate code with explicit test trial for getting more readable
        //single step through.  More like a truth table than a guided case.

        // Take The Order Of Use Of Locales As A Priority And Act AccordingLy
        // Anything Explicitly Specified On The Client Should Be
        // Given The Highest Priority.
        if (original == null)
            return INVARIANT;

        //First Try The Specified Locale
        Locale maybe = original;
        // A Hashtable holds no null values, so a non-null get means the locale has an entry.
        // INVARIANT never has one and falls through all three steps to the default.
        if (m_values.get(maybe) != null)
            return maybe;

        //Else Try Cutting Variant Out
        maybe = new Locale(original.getLanguage(), original.getCountry(), EMPTY);
        // Example: for fr_CA_X with only fr defined, fr_CA_X and fr_CA miss and the next step
        // returns fr.
        if (m_values.get(maybe) != null)
            return maybe;

        //Else Try Keeping Just The Language
        maybe = new Locale(original.getLanguage(), EMPTY, EMPTY);
        if (m_values.get(maybe) != null)
            return maybe;

        //Finally Use The Global Default
        return INVARIANT;
    }

    /**
     * This glues together the behavior of getting the closest defined locale
     * name and getting the translated string for that name.
     * @param localeName the name of the locale for which the closest defined
     *        value is sought.
     * @return the closest value defined for this locale name.
     */
    public String translate(String localeName)
    {
        // A null name goes straight to the default without a lookup.
        if (localeName == null)
            return getDefault();
        return translate(parseLocale(localeName));
    }

    /**
     * This is overloaded for convenience and efficiency to, in one step,
     * get closest defined locale of the default locale.  This value will be
     * the applicable getTranslation(...) value.
     * @see java.util.Locale.getDefault()
     * @see Translations.closestDefined(...)
     * @see Translations.getTranslation(...)
     * @return the translation for the closest defined locale of the default locale.
     */
    public String translate() { return translate(Locale.getDefault()); }

    /**
     * Convert the given locale to a String in the same format
     * as a CylaVan Project locale.
     * @param locale the Java locale to convert. null acts the same as an empty
     *              locale.
     * @return a non-null String.
     */
    public static String toString(Locale locale)
    {
        if (locale == null)
        {
            return EMPTY;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        boolean hasLanguage = language.length() != 0;
        boolean hasCountry  = country.length()  != 0;
        boolean hasVariant  = variant.length()  != 0;
        StringBuffer buffer = new StringBuffer(language);
        // The country slot is kept, even when empty, if a variant follows a language, so
        // parseLocale finds the variant in the third part. Language en with variant POSIX gives
        // "en--POSIX", en_US gives "en-US", and country-only US gives "-US".
        if (hasCountry || (hasLanguage && hasVariant))
        {
            buffer.append('-').append(country);
        }
        // A variant with neither language nor country is dropped, giving the empty name, which
        // parses back to the invariant locale.
        if (hasVariant && (hasLanguage || hasCountry))
        {
            buffer.append('-').append(variant);
        }
        return buffer.toString();
    }

    /**
     * Convert the given project locale name to an Locale in the same
     * format that one gets from java.util.Locale.getDefault().
     * @param name the localeName to parse. Null is acceptable,
     *             and acts the same as an empty name.
     * @return a non-null Locale.
     */
    public static Locale parseLocale(String name)
    {
        if (name == null)
        {
            return INVARIANT;
        }

        String language;
        String country;
        String variant;
        int hyphenIndex;

        language = country = variant = EMPTY;
        // Only the first two hyphens split the name; the variant keeps any later ones, e.g.
        // "de-DE-a-b" gives variant "a-b".
        hyphenIndex = name.indexOf('-');

        if (hyphenIndex == -1)
        {
            // With no hyphen the whole name is the language, so an empty name yields the invariant
            // locale.
            language = name;
        }
        else
        {
            language = name.substring(0, hyphenIndex);
            int secondHyphenIndex = name.indexOf('-', hyphenIndex + 1);
            if (secondHyphenIndex == -1)
            {
                country = name.substring(hyphenIndex+1);
            }
            else
            {
                country = name.substring(hyphenIndex + 1, secondHyphenIndex);
                variant = name.substring(secondHyphenIndex + 1);
            }
        }

        return new Locale(language, country, variant);
    }

    /**
     * Get the debugging String for this Translations object.
     * @return the debugging String.
     */
    public String getDebugString()
    {
        StringBuffer result = new StringBuffer();
        String EOL = Platform.getEOL(); // NOI18N

        result.append(getDefault() + EOL);
        Locale[] labels = getLocales();
        for (int i = 0; i < labels.length; i++)
        {
            result.append("    [\""                                        // NOI18N
                          + labels[i].getLanguage() + "\", \""              // NOI18N
                          + labels[i].getCountry() + "\", \""               // NOI18N
                          + labels[i].getVariant() + "\"]: \""              // NOI18N
                          + getTranslation(labels[i]) + "\"");              // NOI18N
            result.append(EOL);
        }

        return result.toString();
    }

    /**
     * Get the debugging String representation of this Translations object.
     * @return the debugging String.
     */
    public String toString()
    {
        return getDebugString();
    }


    // =========================================================================

    /**
     * Indicate whether another object is equal to this one.
     * @param obj object to compare to this one.
     * @return true iff. the object being compared is a Translations
     * and contains the same data.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Translations))
            return false;
        return isEqualTo((Translations)obj);
    }

    /**
     * Get the hashcode for this object.
     */
    public int hashCode()
    {
        int h = (m_default == null) ? 0 : m_default.hashCode();
        return 31 * h + ((m_values == null) ? 0 : m_values.hashCode());
    }

    /**
     * Compare to another Translation instance for equality.
     * @param other the other instance to be compared.
     * @return true iff. this object contains the same data
     * as the one to which it is being compared.
     */
    public boolean isEqualTo(Translations other)
    {
        if (this == other)
            return true;
        // Both the default and the table are compared. eq2 is overloaded, so the String or
        // Hashtable version is chosen by argument type.
        return eq2(other.m_default, m_default)
            && eq2(other.m_values, m_values);
    }

    /// compare strings.
    /**
     * Compare two Strings for equality.
     * @param a first String to be compared.
     * @param b second String compared.
     * @return true iff. the String are both null or equal.
     */
    private boolean eq2(String a, String b)
    {
        if (a == null)
        {
            return (b == null);
        }
        else if (b == null)
        {
            return false;
        }
        else
        {
            return a.equals(b);
        }
    }

    /// compare hashtables.
    /**
     * Compare two Hashtables for equality.  Two Hashtables are equal
     * if they have the same size and contain the same data.
     * @param a first Hashtable to be compared.
     * @param b second Hashtable compared.
     * @return true iff. the Hashtable are both null or equal.
     */
    private boolean eq2(Hashtable a, Hashtable b)
    {
        if (a == null)
        {
            return (b == null);
        }
        else if (b == null)
        {
            return false;
        }
        // With equal sizes, checking each key of a against b is enough. A key missing from b gives
        // null there and fails eq2, since Hashtable holds no null values.
        if (a.size() != b.size())
        {
            return false;
        }
        Object[] keys = a.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            Locale key = (Locale)keys[i];
            String labelA = (String)a.get(key);
            String labelB = (String)b.get(key);
            if (!eq2(labelA, labelB))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Get a copy of this object.  The copy will contain all the
     * same data as this object.
     * @return the new instance that is an exact match of this one.
     */
    public Translations copy()
    {
        Translations clone = new Translations();
        clone.m_default = m_default;
        // The Hashtable clone is shallow, but its Locale keys and String values are immutable, so
        // the copy can be changed without touching this object.
        clone.m_values = (Hashtable)m_values.clone();
        return clone;
    }
}
