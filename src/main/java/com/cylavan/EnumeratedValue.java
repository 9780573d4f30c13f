/*
 * Holds one choice of an enumerated property: a numeric code, an internal name, translatable
 * display names, a sort order and enabled, selectable, closed and true/false flags. Values can
 * form a parent/child tree through m_parent, m_parentCode and the m_children map, which is keyed
 * by child code. The public setters first make a bound web-cache container writable and re-read
 * its property. They then push the changed value back with EnumeratedProperty.setValue so the
 * owning property's stored copy stays in step. writeGuts and readGuts move the same field sequence
 * through a Command, packing the booleans into one flags word.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.Platform;
import com.cylavan.util.QuickSort;

import java.io.IOException;
import java.io.Serializable;

/**
 * An EnumeratedValue is a part of an Enumerated Property.
 *
 * Each property supports 0 or more EnumeratedValues. Each value belongs to
 * one property. Values may be arranged in a parent/child hierarchy.
 */
public class EnumeratedValue implements Serializable
{
  private static final long serialVersionUID = 7083200303463476198L;


  /*------------------------------------------------------------------
   * Private static final flag constants.
   *------------------------------------------------------------------*/
  
  /** non-client visible flags: */
  private static final int
    Inactive = 0x00010000;

  /**
   * Flag bits used only in the serialized flags word. Like Inactive, each lies above the low 16
   * bits covered by ORDER_MASK, so they never collide with the bits Command objects use.
   */
  private static final int IsNotSelectable = 0x00020000;
  private static final int IsFalseValue = 0x00100000;
  private static final int IsTrueValue = 0x00200000;
  private static final int IsClosedState = 0x01000000;
  /**
   * Low 16 bits of the flags word. writeGuts and readGuts both raise an internal error if any of
   * these bits is set.
   */
  private static final int ORDER_MASK = 0x0000FFFF;


  /*------------------------------------------------------------------
   * Private data members.
   *------------------------------------------------------------------*/
  private int m_recordID = -1;
  
  /**
   *  Each enumerated value includes a valueID unique to the value
   *  within the Property it belongs to.  To find an enumerated value by
   *  its numeric ID, use the findValue() method on the Property that
   *  contains it.
   */
  private int m_code;

  private String m_internalName = ""; // never null
  /**
   * Package-visible, as are m_sortOrder and m_myProperty. Code elsewhere in the package can change
   * it without the setter, and so without the push to the owning property.
   */
  boolean       m_isEnabled = true;
  private boolean m_isSelectable = true;
  /**
   * Constructors start this equal to the code. setAfter renumbers the property's sorted values
   * 0..n-1 after a move.
   */
  int m_sortOrder = 0;
  private boolean m_isFalseValue = false;
  /**
   * setFalseValue and setPreferredTrueValue each clear the other flag, so those two calls never
   * leave both set; setTrueValue clears only the false flag.
   */
  private boolean m_isPreferredTrueValue = false;
  
  private boolean m_isClosedState;

  /**
   * When m_myPropertyContainer is set, each setter calls makeWritable and then takes the
   * container's current m_property. This refreshes this field before setValue is called.
   */
  EnumeratedProperty      m_myProperty = null;
  EnumeratedProperty.WebCacheEnumeratedProperty m_myPropertyContainer = null;

  /**
   * m_tcache holds the live translations. m_defaulttcache is a snapshot copy taken by
   * getDisplayNameTranslations and dropped by writeGuts, so one write can be sent relative to the
   * translations as they were before editing.
   */
  private TranslationCache m_tcache = null;
  private TranslationCache m_defaulttcache = null;

  /**
   * Child map keyed by the Integer form of each child's code. It stays null until the first child
   * is added, and it is never reset to null once created.
   */
  private int m_parentCode = -1; // -1 indicates no parent value
  private EnumeratedValue m_parent = null;
  private Variant.TSHashMap m_children = null;
  
  /**
   * Set only by setSelectable; copyInto and readGuts leave it false on the target.
   */
  private boolean m_selectableSet = false;


  /*------------------------------------------------------------------
   * Public API
   *------------------------------------------------------------------*/

  protected EnumeratedValue() 
  {
    // Used by copy(); the code stays 0 and m_tcache stays null, so getDisplayName throws until
    // copyInto or readGuts fills the fields.
    m_myPropertyContainer= null;
  }
  

  /**
   * Rebinds this value and its direct children only; grandchildren keep whatever property
   * reference they had.
   */
  protected void setParentProperty( EnumeratedProperty parent )
  {
    m_myProperty = parent;
    
    if ( m_children != null )
    {
      EnumeratedValue[] children = (EnumeratedValue[]) m_children.values( new EnumeratedValue[ 0 ] );
      for ( int i = 0; i < children.length; i++ )
        children[ i ].m_myProperty = parent;
    }
  }
  //-------------------------------------------------------------------
  void setFalseValue()
  {
  	// Marking a value false also drops the preferred-true mark, so the two flags are not set
  	// together by this call.
  	m_isFalseValue = true;
  	m_isPreferredTrueValue = false;
  }

  //-------------------------------------------------------------------
  Property getParentProperty()
  {
  	return m_myProperty;
  }

  //-------------------------------------------------------------------
  boolean isFalseValue()
  {
  	return m_isFalseValue;
  }

  //-------------------------------------------------------------------
  Boolean getBooleanValue()
  {
  	// Any value not marked false reads as TRUE, including one never marked either way.
  	return m_isFalseValue ? Boolean.FALSE : Boolean.TRUE;
  }

  //-------------------------------------------------------------------
  void setTrueValue()
  {
  	// Leaves m_isPreferredTrueValue as it was; setPreferredTrueValue both marks it preferred and
  	// clears the false flag.
  	m_isFalseValue = false;
  }
  
  protected void setParentCode(int parentCode)
  {
  	m_parentCode = parentCode;
  }
  //-------------------------------------------------------------------
  protected int getParentCode()
  {
  	return m_parentCode;
  }

  //-------------------------------------------------------------------
  void setPreferredTrueValue()
  {
  	m_isPreferredTrueValue = true;
  	m_isFalseValue = false;
  }

  //-------------------------------------------------------------------
  void removePreferredTrueValue()
  {
  	m_isPreferredTrueValue = false;
  }

  //-------------------------------------------------------------------
  boolean isPreferredTrueValue()
  {
  	return m_isPreferredTrueValue;
  }

  //-------------------------------------------------------------------------
  public EnumeratedValue getParentValue()
  {
  	return m_parent;
  }
  
  //-------------------------------------------------------------------------
  void setParentValue( EnumeratedValue parentValue )
  {
  	// Only this value's link and code change; the parent's m_children map is not touched. Passing
  	// null clears m_parent but keeps the old m_parentCode.
  	m_parent = parentValue;
  	if ( parentValue != null )
  		m_parentCode = parentValue.getCode();
  }
  
  //-------------------------------------------------------------------------
  public boolean isRootValue()
  {
  	return m_parent == null;
  }
  
  //-------------------------------------------------------------------------
  public boolean hasChildValues()
  {
  	// True once the map exists, even after every child has been removed from it by addChild or
  	// assignParent.
  	return m_children != null; // may or may not be empty
  }
  
  //-------------------------------------------------------------------------
  public boolean isLeafValue()
  {
  	return m_children == null;
  }
    
  /**
   * Returns 0 if the node has no parent.
   */
  public int getDepthInHierarchy()
  {
  	// Counts links up to the root, e.g. a root gives 0, its child 1 and that child's child 2.
  	int depth = 0;
  	
  	EnumeratedValue parent = m_parent;
  	while ( parent != null )
  	{
  		depth++;
  		parent = parent.m_parent;
  	}
  	
  	return depth;
  }

  //-------------------------------------------------------------------------
  static final EnumeratedValue[] NO_CHILDREN = new EnumeratedValue[ 0 ];
  
  public EnumeratedValue[] getChildValues()
  {
		// A value with no child map returns the shared empty array rather than allocating one.
		if ( m_children == null )
			return NO_CHILDREN;
		
		EnumeratedValue[] vals = (EnumeratedValue[]) m_children.values( new EnumeratedValue[ 0 ] );
		
		// The map's order is not used; each call sorts the array with
		// EnumeratedProperty.SortableImpl before returning it.
		QuickSort.sort( new EnumeratedProperty.SortableImpl( vals ) );
		
		return vals;
  }
  
  //-------------------------------------------------------------------------
  public void setChildValues( EnumeratedValue[] children )
  {
  	// Each child goes through addChild, so existing children are kept and new ones are added
  	// alongside. A null array does nothing.
  	if ( children != null )
  	{
	  	for ( int i = 0; i < children.length; i++ )
	  		addChild( children[ i ] );
  	}
  }

  //-------------------------------------------------------------------------
  void setChild( EnumeratedValue childValue )
  {
  	if ( childValue == null )
  		return;
  	
  	// let's not use addChild() here, as that causes searching of the m_myProperty to update its guys
  	if ( m_children == null )
  		m_children = new Variant.TSHashMap();
  	
  	// A child whose code is already in the map replaces the earlier entry. Any previous parent's
  	// map still holds the child, because setChild does not remove it there.
  	m_children.put( Variant.toInteger( childValue.getCode() ), childValue );
  	childValue.m_parentCode = m_code;
  	childValue.m_parent = this;
  }
  
  //-------------------------------------------------------------------------
  public EnumeratedValue findChild( String internalName )
  {
		// Scans the sorted child list and returns the first exact internal-name match, or null
		// when there is no match or no child map.
		if ( hasChildValues() )
		{
			EnumeratedValue[] children = getChildValues();
			for ( int i = 0; i < children.length; i++ )
			{
				if ( internalName.equals( children[ i ].getInternalName() ) )
					return children[ i ];
			}
		}

		return null;
	} 
  
  //-------------------------------------------------------------------------
  public void addChild( EnumeratedValue childValue )
  {
  	// Attaching a value to itself is rejected through Assert before any link changes.
  	if ( this == childValue )
  		Assert.argIsTrue( false, "this == child" );

  	// the old parent, the child and the new parent all have to be
  	// updated in m_myProperty as well.
  	
  	EnumeratedValue parentValue = null;
  	// Null children and children already under this parent are ignored, so repeating the call does
  	// nothing.
  	if ( childValue == null || childValue.m_parent == this )
  		return;
  	
  	if ( m_children == null )
  		m_children = new Variant.TSHashMap();

  	// The old parent is kept so it can be pushed to the property after its map loses the child; it
  	// is null when the child was a root.
  	parentValue = childValue.m_parent;
  	if ( childValue.m_parent != null )
  		childValue.m_parent.m_children.remove( Variant.toInteger( childValue.getCode() ) );
  	
  	childValue.m_parent = this;
  	childValue.m_parentCode = this.getCode();
  	m_children.put( Variant.toInteger( childValue.getCode() ), childValue );
  	
  	// With a container, the child is bound to the same container and property. The identity test
  	// below then holds, and all three values are pushed.
  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  		childValue.m_myPropertyContainer = m_myPropertyContainer;
  		childValue.m_myProperty = m_myProperty;
  	}
  	// Without a shared property, only the in-memory links and maps change, and nothing is pushed.
  	if ( m_myProperty != null && m_myProperty == childValue.m_myProperty )
  	{
    	// adding this child to that parent
    	m_myProperty.setValue( parentValue );
    	m_myProperty.setValue( childValue );
    	m_myProperty.setValue( this );
    }
  }
  
  //-------------------------------------------------------------------------
  public void assignParent( EnumeratedValue parentValue )
  {
  	// the idea here is to facilitate the re-assignment of an enumerated
  	// value from one hierarchy to another; supply null if you want it
  	// to be 'free standing' (no parent).
  	
  	EnumeratedValue oldParent = null;
  	// A non-null parent is handled entirely by addChild, which also detaches this value from its
  	// old parent.
  	if ( parentValue != null )
  	{
  		parentValue.addChild( this );
  	}
  	else
  	{
  		// Detaching makes this a root: it leaves the old parent's map, its parent code returns to
  		// -1, and both the old parent and this value are pushed.
  		oldParent = m_parent;
  		if ( m_parent != null )
  			m_parent.m_children.remove( Variant.toInteger( getCode() ) );
	  	m_parent = null;
	  	m_parentCode = -1;
	  	if ( m_myPropertyContainer != null )
	  	{
	  		m_myPropertyContainer.makeWritable();
	  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
	  	}
	  	if ( m_myProperty != null )
	  	{
		  	m_myProperty.setValue( oldParent );
		  	m_myProperty.setValue( this );
	  	}
  	}
  }

  //=========================================================================
  public void setAfter( EnumeratedValue predecessor )
  {
    // A null predecessor leaves the order unchanged; self-placement and predecessors with a
    // different parent are rejected through Assert.
    if (predecessor == null) return;

    if (this == predecessor)
    	Assert.argIsTrue( false, "this == predecessor" );
    if (m_parent != predecessor.m_parent)
    	Assert.argIsTrue( false, "this.m_parent != predecessor.m_parent" );

  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  	}
  	// On a shared property, both sort orders are first refreshed from the property's stored
  	// copies. Example with sorted values A0 B1 C2 D3 and D placed after A: the first loop gives D
  	// 1. The second loop gives B 2 and C 3, skipping D. The final sort and renumber yields A0 D1
  	// B2 C3.
  	if ( m_myProperty != null && m_myProperty == predecessor.m_myProperty )
  	{
    	// re-sequence everybody
    	m_sortOrder = m_myProperty.findValue(getCode()).m_sortOrder;
    	predecessor.m_sortOrder = m_myProperty.findValue(predecessor.getCode()).m_sortOrder;
	
    	// The array holds the property's values as returned by getSortedValues, and each one
    	// changed in it is pushed back with setValue.
    	EnumeratedValue[] sibs = m_myProperty.getSortedValues();
    	boolean         setThis = false;
	
    	// place this value right after the predecessor:
    	int seq = -1;
    	for (int i = 0; i < sibs.length; i++)
    	{
      	if (sibs[i].getCode() ==  getCode())
      	{
        	sibs[i].m_sortOrder = predecessor.getSortOrder() + 1;
        	seq = sibs[i].m_sortOrder;

    			m_myProperty.setValue( sibs[i] );
      	}
    	}
    	// reset all the guys after the new sequence nbr
    	for (int i = 0; i < sibs.length; i++)
    	{
      	// Values are renumbered only after the predecessor has been passed, counting on from the
      	// moved value's new order.
      	if (setThis && sibs[i].getCode() != getCode())
      	{
        	sibs[i].m_sortOrder = ++seq;

    			m_myProperty.setValue( sibs[i] );
      	}
      	if (sibs[i].getCode() ==  predecessor.getCode())
      	{
        	setThis = true;
      	}
    	}
    	// ...and re-sort everybody
    	sibs = m_myProperty.getSortedValues();
    	// The property's values are fetched and sorted again, then numbered from 0 so no gaps or
    	// ties are left.
    	QuickSort.sort( new EnumeratedProperty.SortableImpl(sibs));
    	for (int i = 0; i < sibs.length; i++)
    	{
      	sibs[i].m_sortOrder = i;

    		m_myProperty.setValue( sibs[i] );
    	}
    }
    else
    {
    	// Without a shared property, only this value moves to one past the predecessor, and
    	// siblings keep their orders.
    	m_sortOrder = predecessor.getSortOrder() + 1;
    }
  }

  
  /**
   *  Constructor.
   */
  public EnumeratedValue(int id, Translations dispNames)
  {
    this();
    
    // Null translations are reported through Assert.nullArgument before any field is set.
    if (dispNames == null)
      Assert.nullArgument("Translations", "translations");
    
    m_code = id;
    m_tcache = new TranslationCache(dispNames);
    // The sort order starts equal to the id, so values sorted by order also come out in code
    // order. The internal name stays empty in this constructor.
    m_sortOrder = m_code;
  }

  /**
   *  Constructor.
   */
  public EnumeratedValue(int id, String dispName)
  {
    this();
    
    m_code = id;
    m_tcache = new TranslationCache(dispName);
    m_sortOrder = m_code;
    // Here the internal name is taken from the display name, so both start out the same.
    m_internalName = dispName;
  }

  /**
   *  Returns this enumerated value's valueID, unique to the property 
   *  which it belongs to. To find an enumerated value by its numeric ID, 
   *  use the findValue() method on the Property that contains it.
   */
  public int getCode()
  {
    return m_code;
  }

  /**
   *  gets the internal name associated with this enumerated value.
   */
  public String getInternalName()
  {
  	return m_internalName;
  }
  
  //----------------------------------------------------------------------------
  public void setInternalName( String name )
  {
  	m_internalName = name;

  	// Same sync step as the other setters: make the container writable, re-read its property, then
  	// push this value so the property's stored copy matches.
  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  	}
  	if ( m_myProperty != null )
  	{
	  	m_myProperty.setValue( this );
  	}
  }

  //============================================================================
  /**
   *  is this enumerated value enabled?
   */
  public boolean isEnabled()
  {
    return m_isEnabled;
  }

  //============================================================================
  /**
   *  is this enumerated value disabled?
   */
  public boolean isDisabled()
  {
    return !isEnabled();
  }


  //============================================================================
    
  public boolean isClosedState()
  {
    return m_isClosedState;
  }


  //============================================================================   

  public void setClosedState( boolean isClosed )
  {
    // The closed flag is stored and pushed at once, but writeGuts sends it only to servers that
    // report the newer feature set.
    m_isClosedState = isClosed;
    
    if ( m_myPropertyContainer != null )
    {
      m_myPropertyContainer.makeWritable();
      m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
    }
    
    if ( m_myProperty != null )
    {
      m_myProperty.setValue( this );
    }
  }
  
  //----------------------------------------------------------------------------  
  public void setEnabled( boolean enabled )
  {
  	m_isEnabled = enabled;

  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  	}
  	if ( m_myProperty != null )
  	{
	  	m_myProperty.setValue( this );
  	}
  }  

  //----------------------------------------------------------------------------  
  public void disable()
  {
    setEnabled(false);
  }

  //----------------------------------------------------------------------------  
  public void enable()
  {
    setEnabled(true);
  }

  //----------------------------------------------------------------------------  
  public boolean isSelectable()
  {
    return m_isSelectable;
  }

  //----------------------------------------------------------------------------  
  public void setSelectable( boolean bSelectable )
  {
  	m_isSelectable = bSelectable;
  	m_selectableSet = true;							// remembers that the client has set this flag

  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  	}
  	if ( m_myProperty != null )
  	{
	  	m_myProperty.setValue( this );
  	}
  }  

  //============================================================================
  /**
   *  Returns the user-visible Translations for this enumerated value, or NULL.
   * @return may be null
   */
  public Translations getDisplayNameTranslations()
  {
    // Translations are loaded from a connected server first. The snapshot is taken only the first
    // time it is missing, and it lasts until writeGuts clears it. Calling this before editing lets
    // the next write diff against the pre-edit text.
    if (m_myProperty != null && m_myProperty.getServer().isConnected())
      m_myProperty.cacheTranslationsIfNeeded();
    
    // keep a copy of the translations as they were before any change
    if ( m_defaulttcache == null && m_tcache != null && m_tcache.getTranslations()!=null)
    {
      m_defaulttcache= new TranslationCache(m_tcache.getTranslations().copy());
    }
    // The snapshot check runs before this null check, so a value with no cache still throws here.
    if ( m_tcache == null )
    {
      throw new IllegalStateException(Res.getString("ILLEGAL_STATE_ENUMERATED_VALUE"));//$NON-NLS-1$
    }
    return m_tcache.getTranslations();
  }


  /**
   *  Modify this Enumerated Value's Translations
   */
  public void setDisplayNameTranslations(Translations dispNames)
  {
    if (dispNames == null)
      Assert.nullArgument("Translations", "translations");
    
    // Replacing the translations requires an existing cache that already holds translations;
    // otherwise an IllegalStateException is thrown.
    if ( m_tcache == null )
    {
      throw new IllegalStateException(Res.getString("ILLEGAL_STATE_ENUMERATED_VALUE"));//$NON-NLS-1$
    }
    if ( m_tcache.getTranslations()== null )
    {
        throw new IllegalStateException(Res.getString("ENUMERATED_VALUE_NO_TRANSLATIONS"));//$NON-NLS-1$
    }
    // The cache object is replaced, not edited; any snapshot in m_defaulttcache is left as it was.
    m_tcache = new TranslationCache(dispNames);

    if ( m_myPropertyContainer != null )
    {
      m_myPropertyContainer.makeWritable();
      m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
    }
    if ( m_myProperty != null )
    {
      m_myProperty.setValue( this );
    }
  }


  //============================================================================
  /**
   *  Returns the user-visible name for this enumerated value.
   */
  public String getDisplayName()
  {
    if ( m_tcache == null )
    {
      throw new IllegalStateException(Res.getString("ILLEGAL_STATE_ENUMERATED_VALUE"));//$NON-NLS-1$
    }
    return m_tcache.getDisplayName();
  }


  //============================================================================
  /**
   *  Modify this Enumerated Value's display name.
   *
   *   @throws IllegalStateException  if this value has no translation cache.
   */
  public void setDisplayName(String name)
  {
    if (m_tcache == null)
    {
      throw new IllegalStateException(Res.getString("ILLEGAL_STATE_ENUMERATED_VALUE"));//$NON-NLS-1$
    }
    // Unlike setDisplayNameTranslations, this edits the existing cache in place, so a caller
    // holding it from getTranslationCache sees the new name.
    m_tcache.setDisplayName(name);

    if ( m_myPropertyContainer != null )
    {
      m_myPropertyContainer.makeWritable();
      m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
    }
    if ( m_myProperty != null )
    {
      m_myProperty.setValue( this );
    }
  }

  //----------------------------------------------------------------------------
  protected TranslationCache getTranslationCache()
  {
    return m_tcache;
  }


  //----------------------------------------------------------------------------
  void setTranslationCache( TranslationCache tc )
  {
    // null tc is okay

    m_tcache = tc;
  }


  //----------------------------------------------------------------------------
  public int getSortOrder()
  {
    return m_sortOrder;
  }
  
  //----------------------------------------------------------------------------
  public void setSortOrder( int sortOrder )
  {
  	m_sortOrder = sortOrder;

  	if ( m_myPropertyContainer != null )
  	{
  		m_myPropertyContainer.makeWritable();
  		m_myProperty = (EnumeratedProperty) m_myPropertyContainer.m_property;
  	}
  	if ( m_myProperty != null )
  	{
	  	m_myProperty.setValue( this );
  	}
  }


  /*------------------------------------------------------------------
   * Overrides
   *------------------------------------------------------------------*/

  //----------------------------------------------------------------------------
  public String toString()
  {
    // Throws IllegalStateException, as getDisplayName does, when the value has no translation
    // cache.
    return getDisplayName();
  }
  

  //----------------------------------------------------------------------------
  /**
   *  Subclasses must override this method if they add new data members.
   */
  public EnumeratedValue copy()
  {
    // Built with the no-arg constructor, so the copy has no property or container binding;
    // subclasses get a plain EnumeratedValue unless they override.
    EnumeratedValue value = new EnumeratedValue();
    copyInto(value);
    return value;
  }


  //----------------------------------------------------------------------------
  /**
   *  Called from copy().  Subclasses must call up.
   */
  protected void copyInto(EnumeratedValue value)
  {
    // The translation cache is copied. The parent object and the child objects are shared with the
    // original; only the child map is new. m_selectableSet, m_defaulttcache and the property links
    // are not carried over.
    value.m_recordID= m_recordID;
    value.m_code = m_code;
    value.m_isEnabled = m_isEnabled;
    value.m_isClosedState = m_isClosedState;
    value.m_isSelectable = m_isSelectable;
    value.m_internalName = m_internalName;
    value.m_tcache = (m_tcache != null ? m_tcache.copy() : null);
    value.m_parent = m_parent;
    value.m_parentCode = m_parentCode;
    value.m_sortOrder = m_sortOrder;
    value.m_isFalseValue = m_isFalseValue;
    value.m_isPreferredTrueValue = m_isPreferredTrueValue;
    
    if ( m_children != null )
    {
    	value.m_children = new Variant.TSHashMap();
    	EnumeratedValue[] children = getChildValues();
    	for ( int i = 0; i < children.length; i++ )
    		value.m_children.put( Variant.toInteger( children[ i ].getCode() ), children[ i ] );
    }
  }


  //----------------------------------------------------------------------------
  /**
   *  Overrides Object.equals().  equality checks all data.
   */
  public boolean equals(Object that)
  {
    if (this == that)
      return true;
    
    if (that == null)
      return false;
    
    if (!(that instanceof EnumeratedValue))
      return false;
    
    return isEqualTo((EnumeratedValue) that);
  }


  //----------------------------------------------------------------------------
  /**
   *  Overrides Object.hashCode().
   */
  public int hashCode()
  {
    // Based on the code alone; isEqualTo requires equal codes, so values it finds equal hash
    // alike.
    return m_code;
  }


  //----------------------------------------------------------------------------
  /**
   *  Implemented for use by equals().
   *  Subclasses must override this method if they add new data members.
   */
  public boolean isEqualTo(EnumeratedValue that)
  {
    if (this == that)
      return true;
    
    if (that == null)
      return false;
    
    // Compares record id, code, sort order, the enabled, selectable, false and preferred-true
    // flags, parent code, internal name and translations. Closed state, the parent object, the
    // children and the property are not compared.
    if (this.m_recordID != that.m_recordID)
      return false;
    
    if (this.m_code != that.m_code)
      return false;

    if (this.m_sortOrder != that.m_sortOrder)
      return false;
    
    if (this.m_isEnabled != that.m_isEnabled)
      return false;
    
    if (this.m_isSelectable != that.m_isSelectable)
      return false;
    
    if (this.m_isFalseValue != that.m_isFalseValue)
      return false;
    
    if (this.m_isPreferredTrueValue != that.m_isPreferredTrueValue)
      return false;
    
    if (this.m_parentCode != that.m_parentCode)
      return false;

    if (! this.m_internalName.equals(that.m_internalName))
        return false;
    
    /*
     *  Compare guts...
     */

    if (!TranslationCache.areEqual(this.m_tcache, that.m_tcache))
        return false;

    return true;
  }


  /*------------------------------------------------------------------
   * Static helpers
   *------------------------------------------------------------------*/


  /**
   *  Returns NULL if not found.
   */
  static EnumeratedValue findValue(int valueID, EnumeratedValue[] sortedValues)
  {
    // A linear scan, so the array need not really be sorted; the first value with the code wins,
    // and a null array gives null.
    if (sortedValues == null)
      return null;

    // linear scan:
    for (EnumeratedValue ev : sortedValues)
    {
      if (ev.getCode() == valueID)
        return ev;
    }
    return null;
  }


  /**
   *  Returns NULL if not found.
   */
  static EnumeratedValue findValue(String internalName, EnumeratedValue[] sortedValues)
  {
    if (sortedValues == null)
      return null;

    // linear scan:
    for (EnumeratedValue ev : sortedValues)
    {
      // A null internalName matches nothing, so the method returns null.
      if (ev.getInternalName().equals(internalName))
        return ev;
    }
    return null;
  }


  //----------------------------------------------------------------------------
  public String getDebugString()
  {
    StringBuffer result = new StringBuffer();
    // The header reads "Property:". getDisplayName throws here when the value has no translation
    // cache.
    String      sep = Platform.getEOL();

    result.append("Property:");

    result.append(sep + "   id: " + m_recordID);

    result.append(sep + "   code: " + getCode());
    result.append(sep + "   internal name: " + getInternalName());
    result.append(sep + "   display name: " + getDisplayName());
    result.append(sep + "   sort order: " + m_sortOrder);
    result.append(sep);

    return result.toString();
  }


  //----------------------------------------------------------------------------
  boolean isSelectableSetByClient()
  {
  	return m_selectableSet;
  }
  
  
  /*-----------------------------------------------------------------------
   ** SERIALIZATION
   */


  protected void writeGuts( Command cmd, EnumeratedValue cached ) throws IOException
  {
    // Field order is record id, code, internal name, translations, sort order, flags, then parent
    // code; readGuts reads them back in the same order.
    cmd.writeInt( m_recordID );

    cmd.writeInt( m_code );

    cmd.writeString( m_internalName );

    // With no cached value, the translations are written against a null cache.
    TranslationCache cachedCache = cached == null ? null : cached.m_tcache;

    //
    // When the cached value shares our translation cache, send the copy of the
    // translations taken before the change, so the server can tell what changed.
    //
    if ( (cachedCache == m_tcache)
      && (m_defaulttcache != null)
      )
    {
      cachedCache = m_defaulttcache;
    }
    m_tcache.write( cmd, cachedCache );
    // The snapshot is used for one write only. Later writes diff against the cached value's cache
    // until getDisplayNameTranslations takes a new snapshot.
    m_defaulttcache=null;

    cmd.writeInt( getSortOrder() );

    // Starts empty, and each boolean sets its own bit. For example, a disabled, non-selectable
    // false value gives Inactive | IsNotSelectable | IsFalseValue, which is 0x00130000.
    int flags = 0;

    if (m_isEnabled)
      flags &= ~ Inactive;  // clear it
    else
      flags |= Inactive;

    if (!m_isSelectable)
      flags |= IsNotSelectable;
    else
      flags &= ~ IsNotSelectable;

    if (m_isPreferredTrueValue)
    	flags |= IsTrueValue;
    else
    	flags &= ~IsTrueValue;

    if (m_isFalseValue)
      flags |= IsFalseValue;
    else
    	flags &= ~IsFalseValue;
    
    // The closed bit is added only for servers with the newer feature set; otherwise it stays
    // clear.
    if (cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
    {
      
      if ( m_isClosedState )
        flags |= IsClosedState;
      else
        flags &= ~IsClosedState;
    }

    // all calling Command-class-derived objects MUST clear the lower flags.
    // Commands use them where EV's do not. EV will just serialize what is used.
    if ((flags & ORDER_MASK) != 0)
    {
      Assert.internalError("EnumeratedValue.write(), flags=" + Integer.toHexString(flags));
    }

    cmd.writeInt( flags );

    // Older servers get 0 in the parent-code slot. readGuts reads the slot anyway and turns it
    // into -1 for them.
    if (cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
      cmd.writeInt(m_parentCode);
    else
      cmd.writeInt(0);
  }
  

  //-----------------------------------------------------------------------
  /**
   *  Subclasses must override this method if they add new data members,
   *  calling up at the appropriate point.
   */

  protected void readGuts(Command cmd, int version) throws IOException
  {
    // version is passed on only to TranslationCache.read; every other field uses plain Command
    // reads.
    int record_id, code, sort_order, flags, parentCode;
    String internalName;
    TranslationCache tcache;

  	record_id = cmd.readInt();
  	code = cmd.readInt();
    internalName = cmd.readString();
    tcache = TranslationCache.read(cmd, version);
    sort_order = 0;
    sort_order = cmd.readInt();
    flags = cmd.readInt();

    // Any low bit set in the incoming flags word is reported as an internal error, but reading
    // still continues.
    if ((flags & ORDER_MASK) != 0)
    {
      Assert.internalError("Enum.read(), flags=" + Integer.toHexString(flags));
    }

    parentCode = -1;
    parentCode = cmd.readInt();
    // The parent-code field is always consumed to keep the stream aligned, then discarded as -1
    // when the server lacks the newer features.
    if (!cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
      parentCode = -1;

    // all at once, so we remain stable.
    m_recordID = record_id;
    m_code = code;
    m_tcache = tcache;
    m_sortOrder = sort_order;
    m_parentCode = parentCode;
    // Each flag is decoded from its bit; a clear Inactive or IsNotSelectable bit means enabled or
    // selectable. m_parent and m_children are not touched, so only the code link is restored.
    m_isEnabled = (flags & Inactive) == 0;
    m_isSelectable = (flags & IsNotSelectable) == 0;
    m_isPreferredTrueValue = (flags & IsTrueValue) !=0;
    m_isFalseValue = ( flags & IsFalseValue ) != 0;
    // Servers without the newer features never send the closed bit, so the flag is forced false
    // for them.
    if (cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
      m_isClosedState = (flags & IsClosedState) != 0; 
    else
      m_isClosedState = false;
    
    m_internalName = internalName;
  }


  //-------------------------------------------------------------------------------------------------------
  static boolean sameServer(com.cylavan.EnumeratedValue value1, com.cylavan.EnumeratedValue value2)
  {
    // values are only reported as different when both come from connected
    // servers with known, different repository IDs

    if (value1.m_myProperty == null || value2.m_myProperty == null)
      return true;

    // A value with no property, or a property with no server, counts as coming from the same
    // server.
    Server server1 = value1.m_myProperty.getServer();
    Server server2 = value2.m_myProperty.getServer();

    if (server1 == null || server2 == null)
      return true;

    // If either server is disconnected, or either repository ID is null, the values also count as
    // the same.
    if (server1.isConnected() && server2.isConnected())
    {
      GUID rid1 = server1.getRepositoryID();
      GUID rid2 = server2.getRepositoryID();
      
      if (rid1 == null || rid2 == null) 
      	return true;
      
      return rid1.equals(rid2);
    }
    else
      return true;
  }
}
