package com.cylavan;

import com.cylavan.util.QuickSort;
import com.cylavan.util.SortCompare;

import java.util.Hashtable;

/**
 * Each member is held twice: m_members decides membership and size, and m_membersToo keeps the
 * order. Every modifying method must update both, or size() and toArray() drift apart.
 */
abstract public class CylaVanCollection implements java.util.Collection
{

    /**
     * Iterator over the members of a CylaVanCollection; supports removal through the owning collection.
     */
    private final static class IteratorEx implements java.util.Iterator
    {
        private final java.util.Enumeration enumeration; // next-ed object enumeration
        private final CylaVanCollection m_collection; // the corresponding CylaVanCollection
        /**
         * Last element returned by next(). remove() clears it, so a second remove() without an
         * intervening next() throws IllegalStateException.
         */
        java.lang.Object next = null;

        /**
         *
         * @param e enumeration to be iterated on
         * @param owner CylaVan collection corresponding to enumeration e
         */
        private IteratorEx(CylaVanCollection owner, java.util.Enumeration e)
        {
            enumeration = e;
            m_collection = owner;
        }

        public boolean hasNext()
        {
            return enumeration.hasMoreElements();
        }

        public java.lang.Object next()
        {
            return next = enumeration.nextElement();
        }

        public void remove()
        {
            // A read-only owner refuses removal with the same IllegalStateException as a missing
            // next().
            if (!m_collection.isReadOnly())
                if (next != null)
                {
                    // Removal goes through the owning collection so the key and the vector slot
                    // are dropped together.
                    m_collection.removeAt(m_collection.positionOf(next));
                    next = null;
                }
                else throw new java.lang.IllegalStateException();
            else throw new java.lang.IllegalStateException();
        }
    }


    /**
     * Wrapped to expose the internal elementData.
     */
    private final static class STCVector extends java.util.Vector
    {
        private static final long serialVersionUID = 4865898819671642945L;

        public STCVector()
        {
            super();
        }

        public STCVector(int size)
        {
            super(size);
        }

        /**
         * @return Returns the elementData.
         */
        public java.lang.Object[] getElementData()
        {
            // Returns the backing array itself, not a copy. Its length is the capacity, and slots
            // past size() are null, so it must not be taken as the element count.
            return elementData;
        }
    }

    /**
     * Holds the object identities.
     */
    private java.util.Hashtable m_members = new java.util.Hashtable();

    /**
     * Holds the objects and their order. The same objects are keyed by identity in m_members.
     */
    private STCVector m_membersToo = new STCVector();

    /**
     * When set, modifying operations throw IllegalStateException.
     */
    private boolean m_isReadOnly = false;

    /**
     * Set when the collection is modified; cleared when an iterator is obtained or the capacity is reset.
     */
    private boolean m_isModified = false;

    /**
     * Element type required by add, set and insert when type checking is on.
     */
    private Class m_class;

    /**
     * Adds the specified element to this collection if it is not already present. Membership is decided by object
     * identity. If this collection already contains the specified element, or the element is <tt>null</tt>, the call
     * leaves the collection unchanged and returns <tt>false</tt>.
     *
     * @return true if this collection changed as a result of the call.
     * @throws java.lang.IllegalStateException
     *          throw for read-only modes.
     * @throws java.lang.IllegalArgumentException
     *          throws if the element to be added is not of a class this collection was initialized with.
     */

    public boolean add(java.lang.Object o) throws java.lang.IllegalStateException
    {
        // Read-only is checked first, so even null or duplicate arguments throw in read-only mode.
        if (!m_isReadOnly)
            return add(o, true);
        else
            throw new java.lang.IllegalStateException(Res.getString("ERROR_READ_ONLY_COLLECTION"));
    }

    /**
     * Same as add(Object). Returns this for convenient code strings.
     *
     * @param o
     * @return
     */
    public CylaVanCollection addTo(java.lang.Object o)
    {
        add(o);
        return this;
    }

    /**
     * The same as add(Object) except checkValidType parameter is passed.
     *
     * @param o
     * @param checkValidType
     * @return
     * @throws java.lang.IllegalArgumentException
     *
     */
    protected boolean add(java.lang.Object o, boolean checkValidType)
    {
        if (o != null)
        {
            // Callers passing false skip the type test. addAll(Object[]) does this after checking
            // the array's component type once.
            if (!checkValidType || m_class.isAssignableFrom(o.getClass()))
            {
                IdentityKey identityKey = new IdentityKey(o);
                // put both registers and tests. A non-null result means the key was already
                // mapped, so the vector is not appended and no duplicate enters the order.
                java.lang.Object ret = m_members.put(identityKey, identityKey);
                if (ret == null)
                {
                    m_membersToo.add(o);
                    m_isModified = true;
                    return true;
                }
                else return false;
            }
            else throw new IllegalArgumentException(m_class.getName() + " " + o.getClass().getName());
        }
        else return false;
    }

    /**
     * Adds all of the elements in the specified collection to this collection if they're not already present (optional
     * operation). If the specified collection is modified while the operation is in progress, the resulting behavior is
     * undefined.
     *
     * @param c collection whose elements are to be added to this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     * @throws java.lang.IllegalStateException
     *          throws if this collection is read-only.
     */
    public boolean addAll(java.util.Collection c) throws java.lang.IllegalStateException
    {
        if (c == null)
            return false;
        if (!m_isReadOnly)
            return addAll(c, true);
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * The same as addAll(java.util.Collection) except checkValidType parameter is passed.
     *
     * @param c
     * @param checkValidType
     * @return
     * @throws java.lang.IllegalArgumentException
     *
     */
    boolean addAll(java.util.Collection c, boolean checkValidType)
    {
        // When empty, both containers are replaced, sized for c. An iterator obtained before this
        // keeps enumerating the old, empty vector.
        if (m_members.isEmpty())
        {
            m_members = new java.util.Hashtable(c.size());
            m_membersToo = new STCVector(c.size());
        }
        boolean ret = false;
        // Works on a snapshot of c. With c == this, every element is a duplicate and the call
        // returns false.
        java.lang.Object[] array = c.toArray();
        // A type mismatch throws IllegalArgumentException midway, with the earlier elements
        // already added.
        for (int i = 0; i < array.length; i++)
        {
            if (add(array[i], checkValidType))
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Adds all of the elements in the specified Object array to this collection if they're not already present
     * (optional operation). If the specified array is modified while the operation is in progress, the resulting
     * behavior is undefined.
     *
     * @param c array whose elements are to be added to this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     * @throws java.lang.IllegalStateException throws if this collection is read-only.
     */
    public boolean addAll(java.lang.Object[] c) throws java.lang.IllegalStateException
    {
        if (c == null)
            return false;
        if (!m_isReadOnly)
            return addAll(c, true);
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * The same as addAll(java.lang.Object[]) except checkValidType parameter is passed.
     *
     * @param c
     * @param checkValidType
     * @return
     * @throws java.lang.IllegalArgumentException
     */
    boolean addAll(java.lang.Object[] c, boolean checkValidType)
    {
        if (m_members.isEmpty())
        {
            m_members = new java.util.Hashtable(c.length);
            m_membersToo = new STCVector(c.length);
        }
        boolean ret = false;
        // Every non-null entry of an array whose component type is assignable to m_class is itself
        // assignable, so the per-element check is skipped. For example, a String[] goes into a
        // collection of Object this way.
        if (m_class.isAssignableFrom(c.getClass().getComponentType()))
        {
            for (int i = 0; i < c.length; i++)
            {
                if (add(c[i], false))
                {
                    ret = true;
                }
            }
        }
        else
        {
            // Here each element is checked. The first mismatch throws IllegalArgumentException
            // after the earlier elements were already added.
            for (int i = 0; i < c.length; i++)
            {
                if (add(c[i], checkValidType))
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Removes all of the elements from this collection (optional operation). This collection will be empty after this
     * method returns unless it throws an exception.
     *
     * @throws java.lang.IllegalStateException
     *          is read only.
     */
    public void clear()
    {
        if (!m_isReadOnly)
        {
            //regardless if empty, the (potential) clearing counts
            m_members.clear();
            m_membersToo.clear();
            m_isModified = true;
        }
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * Returns <tt>true</tt> if this collection contains the specified element. Membership is decided by object
     * identity; <tt>null</tt> is never contained.
     *
     * @return <tt>true</tt> if this collection contains the specified element.
     */
    public boolean contains(java.lang.Object o)
    {
        if (o != null)
        {
            return m_members.containsKey(new IdentityKey(o));
        }
        else
            return false;
    }

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements in the specified collection.
     *
     * @param c collection to be checked for containment in this collection.
     * @return <tt>true</tt> if this collection contains all of the elements in the specified collection.
     */
    public boolean containsAll(java.util.Collection c)
    {
        if (c != null)
        {
            // An empty c yields true; a null c yields false.
            java.lang.Object[] array = c.toArray();
            for (int i = 0; i < array.length; i++)
            {
                java.lang.Object element = array[i];
                if (!m_members.containsKey(new IdentityKey(element)))
                {
                    return false;
                }
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Returns <tt>true</tt> if this collection contains no elements.
     *
     * @return <tt>true</tt> if this collection contains no elements.
     */
    public boolean isEmpty()
    {
        return m_members.isEmpty();
    }

    /**
     * The modified flag of this object is reset when an iterator is obtained.
     */
    public java.util.Iterator iterator()
    {
        // Taking an iterator clears the modified flag, so isModified() reports only later changes.
        m_isModified = false;
        // The enumeration reads a copy of the current vector, so removal through the iterator does
        // not shift the elements still to come.
        return new IteratorEx(this, new java.util.Vector(m_membersToo).elements());
    }

    /**
     * Removes the specified element from this collection if it is present (optional operation). Membership is decided
     * by object identity. Returns <tt>true</tt> if the collection contained the specified element (or equivalently, if
     * the collection changed as a result of the call).
     *
     * @return <tt>true</tt> if the collection changed as a result of the call.
     */
    public boolean remove(java.lang.Object o)
    {
        if (!m_isReadOnly)
        {
            if (o != null)
            {
                IdentityKey identityKey = new IdentityKey(o);
                // Membership is tested first by key. positionOf then locates the slot by ==, so an
                // equal but distinct object in the vector is left alone.
                if (m_members.containsKey(identityKey))
                {
                    removeAt(positionOf(o));
                    return true;
                }
            }
            return false;
        }
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * Removes all this collection's elements that are also contained in the specified collection (optional operation).
     * After this call returns, this collection will contain no elements in common with the specified collection.
     *
     * @param c elements to be removed from this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean removeAll(java.util.Collection c)
    {
        if (!m_isReadOnly)
        {
            if (c == null)
                return false;
            boolean ret = false;
            // Snapshot of c, so the loop is not disturbed when c == this. Each element goes
            // through remove(), so nulls and non-members are simply skipped.
            java.lang.Object[] arr = c.toArray();
            for (int i = 0; i < arr.length; i++)
            {
                if (remove(arr[i]))
                {
                    ret = true;
                }
            }
            return ret;
        }
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * Retains only the elements in this collection that are contained in the specified collection (optional operation).
     * In other words, removes from this collection all the elements that are not contained in the specified collection.
     *
     * @param c elements to be retained in this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     */
    public boolean retainAll(java.util.Collection c)
    {
        if (!m_isReadOnly)
        {
            if (c == null)
                return false;
            boolean ret = false;
            // Iterates a copy because remove() shifts the vector. c.contains applies c's own rule,
            // usually equals, not this collection's identity rule.
            java.lang.Object[] arr = toArray();
            for (int i = 0; i < arr.length; i++)
            {
                java.lang.Object o = arr[i];
                if (!c.contains(o))
                {
                    ret = remove(o);
                }
            }
            return ret;
        }
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * Returns the number of elements in this collection.
     *
     * @return the number of elements in this collection.
     */
    public int size()
    {
        // Counted from the hash table, which equals the vector size while both stay in step.
        return m_members.size();
    }

    /**
     * Returns an array containing all of the elements in this collection. If this collection makes any guarantees as to
     * what order its elements are returned by its iterator, this method must return the elements in the same order.
     * The returned array will be "safe" in that no references to it are maintained by this collection. (In other words,
     * this method must allocate a new array even if this collection is backed by an array). The caller is thus free to
     * modify the returned array.
     * <p/>
     * This method acts as bridge between array-based and collection-based APIs.
     *
     * @return an array containing all of the elements in this collection.
     */
    public java.lang.Object[] toArray()
    {
        // Order is that of the vector: insertion order, as rearranged by insert, reverse or sort.
        return m_membersToo.toArray();
    }

    /**
     * Returns an array containing all of the elements in this collection whose runtime type is that of the specified
     * array. If the collection fits in the specified array, it is returned therein. Otherwise, a new array is allocated
     * with the runtime type of the specified array and the size of this collection.
     * <p/>
     * If this collection fits in the specified array with room to spare (i.e., the array has more elements than this
     * collection), the element in the array immediately following the end of the collection is set to <tt>null</tt>.
     * (This is useful in determining the length of this collection <i>only</i> if the caller knows that this collection
     * does not contain any <tt>null</tt> elements.)
     *
     * @param a the array into which the elements of this collection are to be stored, if it is big enough; otherwise, a
     *          new array of the same runtime type is allocated for this purpose.
     * @return an array containing the elements of this collection.
     * @throws java.lang.ArrayStoreException
     *          the runtime type of the specified array is not a supertype of the runtime
     *          type of every element in this collection.
     */
    public java.lang.Object[] toArray(java.lang.Object[] a)
    {
        return m_membersToo.toArray(a);
    }

    /////////////////////////////////////////////////////////////
    // SyncInfo

    /**
     * Gets a value indicating whether access to the
     * <paramref
     * name="CylaVanCollection"/>
     * is synchronized (thread-safe).
     *
     * @return true if access to the
     * <paramref
     * name="CylaVanCollection"/>
     * is synchronized (thread-safe);
     * otherwise, false.
     */
    public boolean isSynchronized()
    {
        return false;
    }

    /**
     * Gets an object that can be used to synchronize access to the
     * <paramref
     * name="CylaVanCollection"/>
     * .
     *
     * @return An object that can be used to synchronize access to the <b>CylaVanCollection</b>.
     */
    public java.lang.Object getSyncRoot()
    {
        // None of the methods synchronize. Callers that share the collection across threads must
        // lock on it themselves.
        return this;
    }

    /////////////////////////////////////////////////////////////
    // Interface: ICollection

    /**
     * Always false.
     *
     * @return always false
     * @hide
     */
    public boolean isFixedSize()
    {
        return false;
    }

    /////////////////////////////////////////////////////////////
    // JavaAPI

    /**
     * @return whether this collection is read-only.
     */
    public boolean isReadOnly()
    {
        return m_isReadOnly;
    }

    /**
     * Detaches an object from the collection. @see remove(Object)
     *
     * @param obj an object to detach
     */
    public void detach(java.lang.Object obj)
    {
        remove(obj);
    }

    /**
     * Attaches the param object to the collection. An object may or may not be added to the collection.
     *
     * @param obj object to attach
     * @return New count for success, -1 for failure
     */
    public int attach(java.lang.Object obj)
    {
        // Returns -1 both for null and for an object already present. It still throws in read-only
        // mode or for a wrong type.
        if (add(obj)) // success: the object changed the collection.
            return size();
        else
            return -1;
    }

    /////////////////////////////////////////////////////////////
    // Java Collection / CylaVanCollection

    /**
     * Returns the element at the specified <paramref name="index"/>
     * parameter.
     *
     * @param index A zero-based index of the element to get or set.
     * @return The element at the specified <paramref name="index"/>
     *         .
     */
    public java.lang.Object get(int index)
    {
        if (index >= 0 && index < m_membersToo.size())
            return m_membersToo.elementAt(index);
        else
            throw new java.lang.IllegalArgumentException();
    }

    /**
     * Replaces the element at the specified <paramref name="index"/>
     * parameter. Nothing happens if the value is <b>null</b> or already contained in this collection.
     *
     * @param index A zero-based index of the element to get or set.
     * @param value element to replace the item at the specified position.
     * @throws java.lang.IllegalArgumentException if value it of an incompatible type.
     */
    public void set(int index, java.lang.Object value)
    {
        if (value == null) return;
        if (!m_isReadOnly)
        {
            if (index >= 0 && index < m_membersToo.size())
            {
                if (m_class.isAssignableFrom(value.getClass()))
                {
                    // check if the object we are "setting" is already in the collection, if so return.
                    IdentityKey identifiableObject = new IdentityKey(value);
                    // put doubles as the membership test. A non-null result means value is already
                    // a member and nothing changes. Otherwise its key is in place before the old
                    // slot's key is dropped, so size() is unchanged.
                    java.lang.Object ret = m_members.put(identifiableObject, identifiableObject);
                    if (ret != null) return;

                    java.lang.Object old = m_membersToo.elementAt(index);
                    m_membersToo.setElementAt(value, index);
                    m_members.remove(new IdentityKey(old));
                    m_isModified = true;
                }
                else throw new java.lang.IllegalArgumentException();
            }
            else throw new java.lang.IllegalArgumentException();
        }
        else throw new java.lang.IllegalStateException();
    }

    /**
     * Determines the index of a specific item in the
     * <paramref
     * name="CylaVanCollection"/>
     * .
     *
     * @param o The object to locate in the <b>CylaVanCollection</b>.
     * @return If 'obj' is found  then its zero-based index in the collection is returned. Otherwise,  -1 is returned.
     */
    public int indexOf(java.lang.Object o)
    {
        if (o == null) return -1;
        // Vector.indexOf compares with equals, so this can return the slot of an equal but
        // distinct object. positionOf is the identity-based counterpart.
        return m_membersToo.indexOf(o);
    }

    /**
     * Like indexOf, but compares by object identity instead of equals.
     *
     * @param o to find the position of.
     * @return position of the object
     */
    public int positionOf(java.lang.Object o)
    {
        if (o == null) return -1;
        // Scans the raw backing array, including unused null slots past size(). o is non-null, so
        // those slots never match. The first slot holding this exact reference wins.
        java.lang.Object[] arr = m_membersToo.getElementData();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] == o) return i;
        }
        return -1;
    }

    /**
     * Inserts an element into the
     * <see cref="CylaVanCollection"/>
     * at the specified index.
     *
     * @param index The zero-based index at which <paramref name="value"/>
     *              must be inserted.
     * @param value The object to insert into the <b>CylaVanCollection</b>.
     * @throws java.lang.IllegalArgumentException bad type or/and index.
     */
    public void insert(int index, java.lang.Object value)
    {
        if (value == null) return;
        if (!m_isReadOnly)
        {
            if (index >= 0 && index <= m_membersToo.size())
            {
                if (m_class.isAssignableFrom(value.getClass()))
                {
                    IdentityKey identifiableObject = new IdentityKey(value);
                    // A new value is registered. An existing member is moved instead, so the key
                    // set and size stay the same.
                    if (!m_members.containsKey(identifiableObject))
                        m_members.put(identifiableObject, identifiableObject);
                    else
                    {
                        // already a member: move it to the new position
                        m_membersToo.removeElementAt(positionOf(value));
                    }
                    // An index equal to size() appends at the end.
                    m_membersToo.insertElementAt(value, Math.min(index, m_membersToo.size()));
                    m_isModified = true;
                }
                else throw new java.lang.IllegalArgumentException();
            }
            else throw new java.lang.IllegalArgumentException();
        }
        else throw new java.lang.IllegalStateException();
    }

    /**
     * Removes the element at the specified <paramref name="index"/>
     * parameter.
     *
     * @param index The zero-based index of the item to remove.
     */
    public void removeAt(int index)
    {
        removeElementAt(index);
    }

    /**
     * Attempts to remove the element at parameter <paramref name="idx"/>
     */
    protected java.lang.Object removeElementAt(int idx)
    {
        if (!m_isReadOnly)
        {
            if (idx >= 0 && idx < m_membersToo.size())
            {
                // The object is read before removal so its key can be dropped and it can be
                // returned to subclass callers.
                java.lang.Object obj = m_membersToo.elementAt(idx);
                m_members.remove(new IdentityKey(obj));
                m_membersToo.removeElementAt(idx);
                m_isModified = true;
                return obj;
            }
            else throw new java.lang.IllegalArgumentException();
        }
        else throw new java.lang.IllegalStateException();
    }

    /**
     * @return true if this collection was modified since an iterator was last obtained or the capacity was reset.
     */
    public boolean isModified()
    {
        return m_isModified;
    }

    /**
     * Reverse the direction of the array, so that first item is last and last is first.
     *
     * @param newCollection a valid collection initialized for receiving the elements of this collection in reverse
     *                      order, or null. If null (or this), this collection itself is reversed, otherwise the
     *                      elements are copied in reverse order into the freshly reset collection.
     * @return this, if newCollection is null or this; otherwise newCollection.
     */
    protected CylaVanCollection reverse(CylaVanCollection newCollection)
    {
        java.lang.Object[] fresh = toArray();
        if ((newCollection == null) || (newCollection == this))
        {
            m_membersToo.clear(); // retain the references and order in the Hashtable, because Hashtable is indifferent to order.
            // Walks from the end. For [a, b, c], indices 2, 1, 0 give [c, b, a]. The hash table
            // needs no change.
            for (int i = fresh.length; i > 0; i--)
                m_membersToo.add(fresh[i - 1]);

            return this;
        }
        else
        {
            // The target's previous contents are discarded. Elements go through its add(), so its
            // read-only flag and element type apply and duplicates are dropped.
            newCollection.m_members = new Hashtable(size());
            newCollection.m_membersToo = new STCVector(size());
            for (int i = fresh.length; i > 0; i--)
                newCollection.add(fresh[i - 1]);

            return newCollection;
        }
    }

    /**
     * Sort the elements in this collection.
     *
     * @param newCollection null, or an object-initialized collection to receive the elements in sorted order.
     * @param sorter        the comparison used for sorting. (See SortCompare.)
     * @return an array of objects in the collection in the desired sorted order.
     */
    protected java.lang.Object[] sort(SortCompare sorter, CylaVanCollection newCollection)
    {
        java.lang.Object[] fresh = toArray();
        // The snapshot is sorted in place. Membership does not depend on order, so only the vector
        // is rebuilt.
        QuickSort.sortArray(fresh, sorter);
        if ((newCollection == null) || (newCollection == this))
        {
            m_membersToo.clear(); // retain the references and order in the Hashtable, because Hashtable is indifferent to order.
            for (int i = 0; i < fresh.length; i++)
            {
                m_membersToo.add(fresh[i]);
            }
            // The returned array is the sorted snapshot and is not held by the collection.
            return fresh;
        }
        else
        {
            // Same as in reverse: the target is reset, then filled through its own add().
            newCollection.m_members = new Hashtable(size());
            newCollection.m_membersToo = new STCVector(size());
            for (int i = 0; i < fresh.length; i++)
            {
                newCollection.add(fresh[i]);
            }
            return fresh;
        }
    }

    /////////////////////////////////////////////////////////////
    // Allow Initialization

    /**
     * Sets whether this collection is read-only.
     *
     * @param isReadOnly true if this collection is declared read-only.
     */
    public void setReadOnly(boolean isReadOnly)
    {
        m_isReadOnly = isReadOnly;
    }

    /////////////////////////////////////////////////////////////
    // Constructor

    /**
     * Constructor
     */
    protected CylaVanCollection(Class kind)
    {
        // Used with isAssignableFrom, so instances of subclasses of kind are accepted too.
        m_class = kind;
    }

    /**
     * Recreates collection with different capacity
     */
    public void resetCapacity(int size)
    {
        if (!m_isReadOnly)
        {
            // Replaces both containers, so all members are discarded. size is only the initial
            // capacity, not a count.
            m_members = new Hashtable(size);
            m_membersToo = new STCVector(size);
            m_isModified = false;
        }
        else throw new java.lang.IllegalStateException();
    }
}
