/*
 * Holds one item's display name in one of two shapes: a bare fallback string plus one localized
 * string and its locale, or a full Translations table from which those three values are derived.
 * read builds an instance from a Command stream according to a type code, and write sends it back
 * as a delta of default string, removals, modifications and additions, measured against an
 * original cache. copy and copyForModify give edited versions that leave the original intact, so
 * the original can still serve as the baseline for write.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

final class TranslationCache implements Serializable
{
    private static final long serialVersionUID = -840300324633334004L;

    private static final String EMPTY = "";                             // NOI18N
    /**
     * Type codes for read: 0 reads the fallback string only, 1 reads a locale and localized
     * string, 2 reads fallback, locale and localized string in that order, and 3 reads a full
     * table in the readTranslations format.
     */
    public static final int TRANSLATIONS_FALLBACK = 0;
    public static final int TRANSLATIONS_CLIENT = 1;
    public static final int TRANSLATIONS_FALLBACK_AND_CLIENT = 2;
    public static final int TRANSLATIONS_ALL = 3;
    /**
     * When m_translations is non-null, these three fields were filled from it by the constructor
     * or readGuts; otherwise either side may be null, depending on the type code read.
     */
    private String m_fallback;
    private String m_localized;
    private Locale m_locale;
    private Translations m_translations;
    /**
     * write treats this empty locale the same as a null locale, sending no per-locale entry.
     */
    private static final Locale INVARIANT = new Locale(EMPTY, EMPTY, EMPTY);

    /**
     * Used only by read and copy, which fill every field themselves.
     */
    private TranslationCache()
    {
    }

    /**
     * With no table, the single definition serves as both fallback and localized text, tagged with
     * the JVM default locale.
     */
    public TranslationCache(String defn)
    {
        this.m_localized = defn;
        m_locale = Locale.getDefault();
        m_fallback = defn;
        m_translations = null;
    }

    /**
     * Example: default "Color" with one entry fr = "Couleur" and default locale fr_FR;
     * closestDefined tries fr_FR, then fr_FR without variant, then fr, so m_locale is fr and
     * m_localized is "Couleur". With no match it returns INVARIANT, and the localized text equals
     * the default.
     */
    public TranslationCache(Translations translations)
    {
        this.m_translations = translations;
        m_fallback = translations.getDefault();
        m_locale = translations.closestDefined(Locale.getDefault());
        m_localized = translations.getTranslation(m_locale);
    }

    /**
     * Works on copy(), whose table is a fresh Translations, so the receiver is untouched. Without
     * a table, the pair is replaced; with one, only the copied table receives the value.
     */
    public TranslationCache copyForModify(Locale locale, String value)
    {
        TranslationCache copy = copy();
        if (copy.m_translations == null)
        {
            copy.m_localized = value;
            copy.m_locale = locale;
        }
        else
        {
            copy.m_translations.setTranslation(locale, value);
        }
        return copy;
    }

    public String getFallBack()
    {
        return m_fallback;
    }

    public Translations getTranslations()
    {
        return m_translations;
    }

    public static TranslationCache read(Command command, int type)
        throws IOException
    {
        TranslationCache tc = new TranslationCache();
        tc.readGuts(command, type);
        return tc;
    }

    private void readGuts(Command command, int type)
        throws IOException
    {
        if (type == TRANSLATIONS_ALL)
        {
            
            Translations translations = readTranslations(command);
            m_translations = translations;
            m_fallback = translations.getDefault();
            m_locale = translations.closestDefined(Locale.getDefault());
            m_localized = translations.getTranslation(m_locale);
            
        } 
        else if (type == TRANSLATIONS_FALLBACK_AND_CLIENT)
        {
            m_fallback = command.readString();
            m_locale = command.readLocale();
            m_localized = command.readString();
            m_translations = null;
        }
        else if (type == TRANSLATIONS_FALLBACK)
        {
            m_fallback = command.readString();
            m_localized = null;
            m_locale = null;
            m_translations = null;
        }
        else if (type == TRANSLATIONS_CLIENT)
        {
            m_locale = command.readLocale();
            m_localized = command.readString();
            m_fallback = null;
            m_translations = null;
        }
        else
            Assert.internalError("TranslationCache.readGuts;flag=" + type);
    }

    /**
     * Stream layout: the default string, an int count, then that many locale and string pairs.
     */
    private static Translations readTranslations(Command command) throws IOException
    {
        Translations translations = new Translations();
        translations.setDefault(command.readString());

        int modifiedCount = command.readInt();
        for (int i = 0; i < modifiedCount; i++)
        {
            Locale locale = command.readLocale();
            String value = command.readString();
            translations.setTranslation(locale, value);
        }
        return translations;
    }

    /**
     * Null-tolerant wrapper, needed because isEqualTo dereferences its argument.
     */
    public static boolean areEqual(TranslationCache tc0, TranslationCache tc1)
    {
        if ((tc0 == null) && (tc1 == null))
        {
            return true;
        }
        else if ((tc0 == null) || (tc1 == null))
        {
            return false;
        }
        else
        {
            return tc0.isEqualTo(tc1);
        }
    }

    /**
     * The no-table branch writes the same layout as saveTranslations: default, removal count,
     * modification entries, addition entries.
     */
    public void write(Command command, TranslationCache original)
        throws IOException
    {
        Translations originalTranslations = (original != null) ? original.getTranslations() : null;
        Translations translations = getTranslations();
        if (translations == null)
        {
            // A cache read with type 1 has no fallback, so its localized text becomes the default
            // sent.
            String fallBack = (m_fallback == null) ? m_localized : m_fallback;
            command.writeString(fallBack);
            command.writeInt(0); // No Removals
            if ((m_locale == null) || m_locale.equals(INVARIANT))
            {
                command.writeInt(0); // No Mods/Adds
                command.writeInt(0); // No Adds
            }
            else if (   (original == null)
                     || (!m_locale.equals(original.m_locale)) )
            {   // no original
                command.writeInt(0); // No Mods
                command.writeInt(1); // One Add
                command.writeLocale(m_locale);
                command.writeString(m_localized);
            }
            else
            {   // Modifying an original
                command.writeInt(1); // One Mod
                command.writeLocale(m_locale);
                command.writeString(m_localized);
                command.writeInt(0); // No Adds
            }
        }
        else
            saveTranslations(command, originalTranslations, translations);
    }

    /**
     * The argument must be non-null. Two caches with tables are equal only if the tables match and
     * the three derived fields match too.
     */
    public boolean isEqualTo(TranslationCache tc)
    {
        if (this == tc)
        {
            return true;
        }
        else if (!((tc.m_translations == null) == (m_translations == null)))
        {
            return false;
        }
        else if (m_translations != null)
        {
            if (!m_translations.isEqualTo(tc.m_translations))
            {
                return false;
            }
            return eq2(tc.m_fallback, m_fallback)
                && eq2(tc.m_localized, m_localized)
                && eq2(tc.m_locale, m_locale);
        }
        else
        {
            return eq2(tc.m_fallback, m_fallback)
                && eq2(tc.m_localized, m_localized)
                && eq2(tc.m_locale, m_locale);
        }
    }

    private boolean eq2(Object a, Object b)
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

    /**
     * The table is duplicated through Translations.copy, so edits to the clone's table do not
     * reach this instance.
     */
    public TranslationCache copy()
    {
        TranslationCache clone = new TranslationCache();
        clone.m_fallback = m_fallback;
        clone.m_locale = m_locale;
        clone.m_localized = m_localized;
        clone.m_translations = (m_translations == null) ? null : m_translations.copy();
        return clone;
    }


    /** Send to server the names that have been added, removed or changed. */
    public static void saveTranslations(Command command,
                                        Translations original,
                                        Translations translations)
        throws IOException
    {
        // Example: original {de:"A", fr:"B"} and new {fr:"C", es:"D"} give removals [de],
        // modifications [fr = "C"] and additions [es = "D"]. A null original makes every locale an
        // addition.
        command.writeString(translations.getDefault());

        Locale[] newLabels = translations.getLocales();
        Locale[] originalLabels = (original == null) ? new Locale[0] : original.getLocales();

        // Write Removal Data
        {
            // Arguments are swapped relative to the addition call: locales in the original but
            // absent from the new table are the removals.
            Locale[] removals = getAdded(originalLabels, newLabels);
            command.writeInt(removals.length);
            for (int i=0; i < removals.length; i++)
            {
                Locale locale = removals[i];
                command.writeLocale(locale);
            }
        }

        // Write Modification Data
        {
            Locale[] modifications = getModified(translations, newLabels, original, originalLabels);
            command.writeInt(modifications.length);
            for (int i=0; i < modifications.length; i++)
            {
                Locale locale = modifications[i];
                String value = translations.getTranslation(locale);
                command.writeLocale(locale);
                command.writeString(value);
            }
        }

        // Write Addition Data
        {
            Locale[] additions = getAdded(newLabels, originalLabels);
            command.writeInt(additions.length);
            for (int i=0; i < additions.length; i++)
            {
                Locale locale = additions[i];
                String value = translations.getTranslation(locale);
                command.writeLocale(locale);
                command.writeString(value);
            }
        }
    }

    /**
     * Localized text wins; the fallback is used only when no localized text was read, as with type
     * 0.
     */
    public String getDisplayName()
    {
        if (m_localized != null)
        {
            return m_localized;
        }
        else
        {
            return m_fallback;
        }
    }

    /**
     * Only the fields already set are overwritten, so a type 0 cache changes its fallback alone.
     * With a table and m_locale INVARIANT, setTranslation replaces the table's default.
     */
    public void setDisplayName(String displayName)
    {
        if (m_localized != null)
        {
            m_localized = displayName;
        }
        if (m_fallback != null)
        {
            m_fallback = displayName;
        }
        if ((m_translations != null) && (m_locale != null))
        {
            m_translations.setTranslation(m_locale, displayName);
        }
    }

    // Find All Using Different Values For Same Locale ------------------------

    private static Locale[] getModified(Translations trans0, Locale[] keys0, Translations trans1, Locale[] keys1)
    {
        // Only locales present in both tables with differing non-null values count; with a null
        // second table nothing is modified.
        Vector results = new Vector();
        for (int i=0; i < keys0.length; i++)
        {
            Locale key = keys0[i];
            String val0 = trans0.getTranslation(key);
            String val1 = (trans1 == null) ? null : trans1.getTranslation(key);
            if ( (val1 != null) && (val0 != null) && (!val0.equals(val1)) )
                results.addElement(key);
        }
        return (Locale[])results.toArray(new Locale[results.size()]);
    }


    // Get Array Of Members Of First Array Not In Second Array ---------------

    private static Locale[] getAdded(Locale[] newLabels, Locale[] originalLabels)
    {
        // Order follows the first array; duplicates in it would be kept.
        Vector v = new Vector();
        for (int i = 0; i< newLabels.length; i++)
        {
            if (!isMember(newLabels[i], originalLabels))
                v.addElement(newLabels[i]);
        }
        return (Locale[])v.toArray(new Locale[v.size()]);
    }


    // Indicate If Element Is Member Of Array --------------------------------

    private static boolean isMember(Locale elem, Locale[] array)
    {
        // Callers in this class never pass null here, since saveTranslations substitutes an empty
        // array for a missing original.
        if (array == null)
        {
            return false;
        }
        for (int i = 0; i< array.length; i++)
        {
            if (elem.equals(array[i]))
                return true;
        }
        return false;
    }
}
