package com.cylavan.viewcomparemerge;

/**
 * The MergeType describes the type of merge to perform: <em>Replicate</em>,
 * <em>Rebase</em>, <em>Promote</em>, or <em>Compare</em>.
 */
public final class MergeType {

	public String getName()
	{
		switch( m_mergeType )
		{
			case REPLICATE_VALUE:
				return Res.getString( "REPLICATE" );

			case REBASE_VALUE:
				return Res.getString( "REBASE" );

			case PROMOTE_VALUE:
				return Res.getString( "PROMOTE" );

			case COMPARE_VALUE:
				return Res.getString( "COMPARE" );
		}
		// This is reached only when m_mergeType is outside 0 to 3.
		throw new IllegalStateException();
	}

	public String toString()
	{
		return getName();
	}

	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( o instanceof MergeType )
		{
			// Equality is by number because fromInt returns new instances, not the constants, so
			// compare with equals rather than ==.
			return( (MergeType)o ).toInt() == toInt();
		}
		return false;
	}

	public int hashCode()
	{
		// This is consistent with equals: equal numbers give equal hashes.
		return toInt();
	}

	/**
	 * Returns a stable integer representation of a MergeType.<br>
	 * See also {@link #fromInt}
	 * @return a stable internal encoding of this type of merge
	 */
	public int toInt()
	{
		// fromInt depends on this number, so changing a constant's value breaks any value already
		// stored.
		return m_mergeType;
	}

    public final static MergeType REPLICATE = new MergeType(MergeType.REPLICATE_VALUE);
    public final static MergeType REBASE = new MergeType(MergeType.REBASE_VALUE);
    public final static MergeType PROMOTE = new MergeType(MergeType.PROMOTE_VALUE);
    public final static MergeType COMPARE = new MergeType( MergeType.COMPARE_VALUE );


	/**
	 * @see #REPLICATE
	 * @see #REBASE
	 * @see #PROMOTE
	 * @see #COMPARE
	 * @return all the merge types, indexed by their numbers
	 */
	public MergeType[] getAllMergeTypes()
	{
		return s_mergeTypes;
	}

	/**
	 * This must come after the constants, or static initialization would fill it with nulls. The
	 * order 0 to 3 makes the array index equal to toInt().
	 */
	private static final MergeType[] s_mergeTypes =
	{
		REPLICATE, REBASE, PROMOTE, COMPARE
	};

	private MergeType( int mergeTypeIn )
	{
		m_mergeType = mergeTypeIn;
	}

	/**
	 * Recall a MergeType from a stable integer representation.
	 * @param mergeTypeIn the stable MergeType encoded
	 * @return the MergeType it represents
	 * @throws IllegalStateException
	 */
	static MergeType fromInt( int mergeTypeIn )
	{
		// Only 0 to 3 are accepted; anything else throws IllegalStateException.
		if( mergeTypeIn < 0 || mergeTypeIn > 3 )
		{
			throw new IllegalStateException();
		}
		return new MergeType( mergeTypeIn );
	}

	//--------------------------------------------------------------------
	private static final int REPLICATE_VALUE = 0;
	private static final int REBASE_VALUE = 1;
	private static final int PROMOTE_VALUE = 2;
	private static final int COMPARE_VALUE = 3;

	int m_mergeType;

}
