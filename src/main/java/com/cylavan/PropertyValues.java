/*
 * PropertyValues keeps named values in a Hashtable, each wrapped in a Variant, and get, put and
 * remove hand callers the unwrapped data. readGuts and writeGuts move the table to and from a
 * Command as a count followed by key and Variant pairs. readGuts replaces any current contents.
 * copy, copyInto and isEqualTo duplicate or compare the stored entries, and toString lists them.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Hashtable;

/**
 * PropertyValues is an object container for property values, each of which is
 * identified by a key name.
 *
 */

final class PropertyValues {
    public PropertyValues() {
    }

    public String[] getPropertyNames() {
        if (m_keyedValueTable == null)
            Assert.internalError("PropertyValues.getPropertyNames(), m_keyedValueTable=null");
        // Key order follows Hashtable iteration, not the order in which keys were put.
        return (String[]) m_keyedValueTable.keySet().toArray(new String[0]);
    }

    /**
     * Returns the object to which this object maps the specified property key,
     * or null if this object contains no object for the key.
     */
    public Object get(String key) {
        // An absent key gives null; a present one has its Variant unwrapped. A null key makes
        // Hashtable throw NullPointerException.
        Variant val = (Variant) m_keyedValueTable.get(key);
        return (val == null ? null : val.getData());
    }

    public Object put(String key, Object value) {
        // The value is wrapped by Variant.createVariant before storing; the previous entry's data
        // is returned, or null if the key is new.
        Variant val = (Variant) m_keyedValueTable.put(key, Variant.createVariant(value));
        return (val == null ? null : val.getData());
    }

    /**
     * Removes the indicated property key value.
     *
     * @param key Key value to be removed.
     * @return Old value for the key.
     */
    public Object remove(String key) {
        Variant val = (Variant) m_keyedValueTable.remove(key);
        return (val == null ? null : val.getData());
    }


    /////////////////////////
    // SERIALIZATION SECTION
    /////////////////////////

    public void readGuts(Command cqr)
            throws IOException {
        // Clearing first makes the read replace the contents rather than merge into them.
        m_keyedValueTable.clear();

        // Wire layout is an int count, then that many pairs of string key and Variant, matching
        // writeGuts.
        int numProperties = cqr.readInt();
        for (int i = 0; i < numProperties; i++) {
            String key = cqr.readString();
            Variant valVar = Variant.read(cqr);
            m_keyedValueTable.put(key, valVar);
        }
    }

    public void writeGuts(Command cqr)
            throws IOException {
        // Keys are taken into an array first, so the count written equals the number of pairs that
        // follow.
        Object keys[] = m_keyedValueTable.keySet().toArray();
        cqr.writeInt(keys.length);
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            cqr.writeString(key);
            Variant valVar = (Variant) m_keyedValueTable.get(key);
            valVar.writeGuts(cqr);
        }
    }

    public PropertyValues copy() {
        PropertyValues pv = new PropertyValues();
        this.copyInto(pv);
        return pv;
    }

    public void copyInto(PropertyValues pv) {
        Object keys[] = m_keyedValueTable.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            // Keys already in pv are overwritten and keys found only in pv are kept.
            pv.put(key, m_keyedValueTable.get(key));
        }
    }

    public boolean isEqualTo(PropertyValues pv) {
        Object theO, thatO;

        if (this == pv)
            return true;

        // Unequal sizes settle the answer without comparing entries.
        if ((pv == null) || (m_keyedValueTable.size() != pv.m_keyedValueTable.size()))
            return false;

        Object keys[] = m_keyedValueTable.keySet().toArray();
        // Stored Variants are compared with equals, and a key missing on one side reads as null
        // there.
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            theO = m_keyedValueTable.get(key);
            thatO = pv.m_keyedValueTable.get(key);

            if (theO != null) {
                if (!theO.equals(thatO))
                    return false;
            } else if (thatO != null)
                return false;
        }

        // The second pass starts from pv's keys, so a key present only in pv also makes the result
        // false.
        keys = pv.m_keyedValueTable.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];

            theO = m_keyedValueTable.get(key);
            thatO = pv.m_keyedValueTable.get(key);

            if (theO != null) {
                if (!theO.equals(thatO))
                    return false;
            } else if (thatO != null)
                return false;
        }

        return true;
    }

    public String toString() {
        // Each entry adds a line that begins with a newline, so an empty table gives an empty
        // string.
        String tmpStr = "";
        Object keys[] = m_keyedValueTable.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];

            tmpStr += "\n Key: \"" + key + "\"";
            tmpStr += ", Value: " + m_keyedValueTable.get(key).toString();
        }

        return tmpStr;
    }

    /**
     * Package-visible so that isEqualTo can read another instance's table directly.
     */
    Hashtable m_keyedValueTable = new Hashtable();

}
