/*
 * Contract for an indexed list: count elements, append one, read by position.
 */
package com.cylavan.diff;

public interface Sequence
{
	int getSize();

	boolean add(Object char_seq);
	Object get(int idx);

}
