package com.cylavan.util;

/**
 * Holds a reference to an object but enables that object to be garbage collected.
 * <p>
 * This implementation uses Java's WeakReference.
 * </p>
 */
public class WeakReference
{
	/**
	 * Java implementation of a weak reference.
	 */
	java.lang.ref.WeakReference m_impl = null;
	
	/**
	 * Creates a "weak Reference" to the specified instance.
	 * 
	 * @param instance
	 *            to hold a weak reference to.
	 */
	public WeakReference(Object instance)
	{
		// The wrapper does not keep the instance reachable; once only weak references remain, it
		// may be collected.
		m_impl = new java.lang.ref.WeakReference(instance);
	}
	
	/**
	 * Returns the underlying instance, if still available.
	 * 
	 * @return the object that was wrapped by the weak reference. If the object has been reclaimed by the garbage collector, null will be returned.
	 */
	public Object get()
	{
		// May return null even after an earlier call returned the instance, so keep the result in
		// a local before use.
		return m_impl.get();
	}
}
