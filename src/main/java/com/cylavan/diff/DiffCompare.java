package com.cylavan.diff;

/**
 * Decides which elements of two sequences are equal, for CylaVanDiff. Elements that are equal
 * must have the same hash, because the diff compares hashes first and calls equalObjects only
 * when they match.
 */
public abstract class DiffCompare
{
	abstract int hashObject(Object a);

	abstract boolean equalObjects(Object a, Object b);
}
