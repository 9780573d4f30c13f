/*
 * Models a requirement item stored on a server, with typed getters and setters that read and write
 * its named server properties. Four nested enumerations (Priority, RequirementType, StreamState,
 * Status) convert between integer codes and the property's EnumeratedValue objects. Type maps each
 * server property's internal name to a property class, then adds five client-side properties;
 * ChildType and AmIResponsible name a method that invoke routes to hasParent or amIResponsible,
 * and ChildrenCount computes its value itself. WebCacheRequirement is a proxy whose setters call
 * makeWritable before delegating to the live Requirement, and which converts User arrays to and
 * from their proxies.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * Represents an item in the Requirements folder.
 */
public class Requirement extends TreeItem
{
	/**
	 * An object which acts as a proxy for the actual object, handling
	 * the details of caching the data required to access the artifact
	 * in a cached fashion.
 	 *
	 */
	public static class WebCacheRequirement extends WebCacheTreeItem
	{
		/**
		 * Create a new instance of this WebCacheArtifact.
		 * 
		 * @param context The Context that this object will use to acquire 
		 * references to other object references
		 * 
		 * @param requirement The object for which this WebCache object is
		 * a proxy.
		 */
		WebCacheRequirement(ArtifactCacheManager.Context context, Requirement requirement)
		{
			// The superclass keeps the context and the live object as m_context and m_liveObject.
			// Every accessor below casts m_liveObject back to Requirement and goes through it, so
			// the proxy stores no property values of its own.
			super( context, requirement );
		}
		
		/**
		 * Create a new WebCacheRequirement which will manage access to
		 * a new Requirement added to the specified parent Folder.
		 * 
		 * @param context The Context that this object will use to acquire 
		 * references to other object references
		 * 
		 * @param parent The WebCacheFolder object representing the parent folder 
		 * of the artifact.
		 * 
		 * @return A new WebCacheRequirement object representing
		 * the created object.
		 */
		public static WebCacheRequirement create( ArtifactCacheManager.Context context, Folder.WebCacheFolder parent )
		{
			// Looks up the server type registered as "Requirement" and lets the generic tree-item
			// factory build the new item under the parent folder. The cast relies on that factory
			// returning a WebCacheRequirement for this type.
			return (WebCacheRequirement) WebCacheTreeItem.create( context, parent, 
					(TreeItem.Type.WebCacheTreeItemType) context.getServer().findType("Requirement") );
		}
		
		/**
		 * Create a new WebCacheRequirement which will involve a copy
		 * of the specified source record.
		 * 
		 * @param context The Context that this object will use to acquire 
		 * references to other object references
		 * 
		 * @param srcRecord The WebCacheRequirement to be copied.
		 * 
		 * @return A new WebCacheRequirement object representing the copy.
		 */
		public static WebCacheRequirement create( ArtifactCacheManager.Context context, WebCacheRequirement srcRecord )
		{
			// Copying goes through the generic tree-item factory, which takes its type from the
			// source record. The cast back to WebCacheRequirement relies on the source being a
			// requirement proxy.
			return (WebCacheRequirement) WebCacheTreeItem.create( context, srcRecord );
		}

		public void setNotes( String value )
		{
			// Every setter in this proxy calls makeWritable before the live setter runs, so the
			// live object is prepared for change before any value is written. Keep that order when
			// adding setters.
			makeWritable();
			((Requirement)m_liveObject).setNotes( value );
		}
		
		public String getNotes()
		{
			// The getters read straight through to the live object on each call and return
			// whatever it currently holds.
			return ((Requirement)m_liveObject).getNotes();
		}
		
		public User.WebCacheUser[] getResponsibleUsers()
		{
			// Each live User is wrapped by its own getProxy with this proxy's context. The result
			// has the same length and order as the live array, so an item with no responsible
			// users gives an empty array, not null.
			User[] liveUsers = ((Requirement)m_liveObject).getResponsibleUsers();
			
			User.WebCacheUser[] newRecs = new User.WebCacheUser[liveUsers.length];
			
			// Allocate cache objects for all the IDs
			
			for ( int scan = 0; scan < liveUsers.length; scan++ )
				newRecs[scan] = (User.WebCacheUser) liveUsers[scan].getProxy( m_context );

			return newRecs;
		}
		
		public void setResponsibleUsers( User.WebCacheUser[] value )
		{
			// A null array is ignored entirely: makeWritable is not called and nothing changes. An
			// empty array is passed on and clears the list, and the live setter then records a
			// count of 0.
			if ( value != null )
			{
				makeWritable();

				// Unwraps each proxy to the live User it stands for, keeping the order, because
				// the live setter takes User objects and reads their IDs.
				User[] liveUsers = new User[value.length];
				
				// Collect the live objects behind the cache objects
				
				for ( int scan = 0; scan < liveUsers.length; scan++ )
					liveUsers[scan] = (User) value[scan].m_liveObject;
				
				((Requirement)m_liveObject).setResponsibleUsers( liveUsers );
			}
		}
		
		public int getAmbiguitiesCount()
		{
			return ((Requirement)m_liveObject).getAmbiguitiesCount();
		}
		
		/**
		 * The proxy checks neither range nor order among LowEffort, ExpectedEffort and HighEffort.
		 * Each int goes straight to its own property.
		 */
		public void setAmbiguitiesCount( int value )
		{
			makeWritable();
			((Requirement)m_liveObject).setAmbiguitiesCount( value );
		}
		
		public int getExpectedEffort()
		{
			return ((Requirement)m_liveObject).getExpectedEffort();
		}
		
		public void setExpectedEffort( int value )
		{
			makeWritable();
			((Requirement)m_liveObject).setExpectedEffort( value );
		}
		
		public int getHighEffort()
		{
			return ((Requirement)m_liveObject).getHighEffort();
		}
		
		public void setHighEffort( int value )
		{
			makeWritable();
			((Requirement)m_liveObject).setHighEffort( value );
		}
		
		public int getLowEffort()
		{
			return ((Requirement)m_liveObject).getLowEffort();
		}
		
		public void setLowEffort( int value )
		{
			makeWritable();
			((Requirement)m_liveObject).setLowEffort( value );
		}

		public String getName()
		{
			return ((Requirement)m_liveObject).getName();
		}

		public void setName( String value )
		{
			makeWritable();
			((Requirement)m_liveObject).setName( value );
		}
		
		public String getComments()
		{
			return ((Requirement)m_liveObject).getComments();
		}
		
		public void setComments( String value )
		{
			makeWritable();
			((Requirement)m_liveObject).setComments( value );
		}
		
		public User.WebCacheUser getOwner()
		{
			User owner = ((Requirement)m_liveObject).getOwner();
			// A missing owner returns null without creating a proxy. Otherwise the owner is
			// wrapped with this proxy's context, as the user arrays are.
			return owner == null ? null : (User.WebCacheUser) owner.getProxy( m_context );
		}
		
		public void setOwner( User.WebCacheUser value )
		{
			// A null owner is ignored and leaves the current owner in place, because the live
			// setter reads the owner's ID. Other setters here, such as setName, pass null through.
			if ( value != null )
			{
				makeWritable();
				((Requirement)m_liveObject).setOwner( (User)value.m_liveObject );
			}
		}
		
		public Priority getPriority()
		{
			// The returned Priority may be one of the shared constants or a fresh instance built
			// from a value from another server; Priority.fromValue makes that choice.
			return ((Requirement)m_liveObject).getPriority();
		}
		
		public void setPriority( Priority value )
		{
			makeWritable();
			((Requirement)m_liveObject).setPriority( value );
		}
		
		public int getRequirementNumber()
		{
			// The proxy has no setter for the requirement number; it is only read.
			return ((Requirement)m_liveObject).getRequirementNumber();
		}
		
		public RequirementType getRequirementType()
		{
			return ((Requirement)m_liveObject).getRequirementType();
		}
		
		public void setRequirementType( RequirementType value )
		{
			makeWritable();
			((Requirement)m_liveObject).setRequirementType( value );
		}
		
		public User.WebCacheUser[] getReviewedBy()
		{
			// Wrapped the same way as getResponsibleUsers, this time reading the ReviewedByIDs
			// property.
			User[] liveUsers = ((Requirement)m_liveObject).getReviewedBy();
			
			User.WebCacheUser[] newRecs = new User.WebCacheUser[liveUsers.length];
			
			// Allocate cache objects for all the IDs
			
			for ( int scan = 0; scan < liveUsers.length; scan++ )
				newRecs[scan] = (User.WebCacheUser) liveUsers[scan].getProxy( m_context );

			return newRecs;
		}
		
		public void setReviewedBy( User.WebCacheUser[] value )
		{
			// A null array is ignored without calling makeWritable. Unlike the responsible-users
			// path, the live setter stores only the IDs and writes no count property.
			if ( value != null )
			{
				makeWritable();

				User[] liveUsers = new User[value.length];
				
				// Collect the live objects behind the cache objects
				
				for ( int scan = 0; scan < liveUsers.length; scan++ )
					liveUsers[scan] = (User) value[scan].m_liveObject;
				
				((Requirement)m_liveObject).setReviewedBy( liveUsers );
			}
		}
		
		public String getRevisedDescription()
		{
			return ((Requirement)m_liveObject).getRevisedDescription();
		}
		
		public void setRevisedDescription( String value )
		{
			makeWritable();
			((Requirement)m_liveObject).setRevisedDescription( value );
		}
		
		public Status getStatus()
		{
			return ((Requirement)m_liveObject).getStatus();
		}
		
		public void setStatus( Status value )
		{
			makeWritable();
			((Requirement)m_liveObject).setStatus( value );
		}

		public StreamState getStreamState()
		{
			return ((Requirement)m_liveObject).getStreamState();
		}

		public void setStreamState( StreamState value )
		{
			// makeWritable runs before the live setter, and the live setter then checks server
			// support before it writes the stream state.
			makeWritable();
			((Requirement)m_liveObject).setStreamState( value );
		}
 	}
	
	public static Requirement create( Folder parent )
	{
		// Creation goes through the server's registered REQUIREMENT type, which builds the item
		// under the given folder. The cast relies on that type producing Requirement objects.
		return (Requirement) parent.getServer().getTypes().REQUIREMENT
		.createItem(parent);
	}

	/**
	 * An enumerated value for the Priority property, identified only by its integer id. Instances
	 * are made only here: the four shared constants, plus the copies fromValue builds for values
	 * from another server.
	 */
	public static final class Priority extends EnumeratedValue
	{
		private static final long serialVersionUID = -1162190063027715017L;

		/**
		 * m_id is the code used everywhere: getID, getCode, equals and hashCode all use it, and
		 * the two are never different.
		 */
		private final int m_id;

		private Priority( int id )
		{
			m_id = id;
		}

		public int getID() { return m_id; }
		/**
		 * @return the numeric code value associated with this enumerated value
		 */
		public int getCode() { return getID(); }

		/**
		 * Ids run 0 to 3, and ALL lists them in id order, so ALL[i] has id i. fromID scans the
		 * array and does not rely on that order.
		 */
		public static final Priority UNASSIGNED = new Priority(0);
		public static final Priority ESSENTIAL = new Priority(1);
		public static final Priority USEFUL = new Priority(2);
		public static final Priority DESIRABLE = new Priority(3);

		public static final Priority[] ALL = { UNASSIGNED, ESSENTIAL, USEFUL, DESIRABLE };

		/**
		 * A linear scan over ALL by id. For example, fromID(3) returns DESIRABLE and fromID(4)
		 * returns null. PriorityProperty.createInstance uses this, so unknown codes become null
		 * there too.
		 */
		public static Priority fromID( int id )
		{
			for( int i=0; i < ALL.length; i++ )
			{
				if( ALL[i].getID() == id )
				{
					return ALL[i];
				}
			}

			return null;
		}

		/**
		 * Maps an EnumeratedValue's code to the shared constant. A code outside 0 to 3 goes to
		 * Assert.internalError, and null is returned after that call.
		 */
		static Priority get( EnumeratedValue value )
		{
			switch( value.getCode() )
			{
				case 0:  return UNASSIGNED;
				case 1:  return ESSENTIAL;
				case 2:  return USEFUL;
				case 3:  return DESIRABLE;
				default: Assert.internalError( "Priority::get" ); return null;
			}
		}

		/**
		 * Gets an instance of Priority that represents the same value as the
		 * value parameter.  This will return null if the value is null, or
		 * if the value does not belong to a Priority property.
		 * 
		 * @param  value         The EnumeratedValue to convert to a Priority
		 * @return a Priority representing the EnumerateValue, or null.
		 */
		public static Priority fromValue( EnumeratedValue value )
		{
			// Looks for the shared constant with the same code, but only if the value belongs to a
			// PriorityProperty and comes from the same server. On a match, the value's data is
			// copied into that shared constant before it is returned, so every holder of the
			// constant sees the data last copied in. For example, code 2 on the same server
			// updates and returns USEFUL.
			if((value != null) && (value.getParentProperty() instanceof Type.PriorityProperty))
				for (int i = 0; i < ALL.length; i++)
					if (ALL[i].getID() == value.getCode())
						if (EnumeratedValue.sameServer(ALL[i], value))
						{
							value.copyInto(ALL[i]);
							return ALL[i];
						}

			// Reached when no constant matches, for example when the value comes from another
			// server. A fresh Priority with the value's code gets the copied data, so the shared
			// constants are left untouched. Values from other properties, and null, give null.
			if((value != null) && (value.getParentProperty() instanceof Type.PriorityProperty))
			{
				Priority temp = new Priority(value.getCode());
				value.copyInto(temp);
				return temp;
			}

			return null;
		}
		
		/**
		 * Equality depends only on the id, so a fresh instance made by fromValue equals the
		 * constant with the same code. hashCode returns the same id, which keeps the two
		 * consistent in hash collections.
		 */
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}

			if( o instanceof Priority )
			{
				Priority p = (Priority)o;
				return m_id == p.m_id;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return m_id;
		}
	}

	/**
	 * The enumerated value for the requirement's "Type" property. It follows the same pattern as
	 * Priority: private construction, id-based equality, and conversion helpers over ALL.
	 */
	public static final class RequirementType extends EnumeratedValue
	{
		private static final long serialVersionUID = 8541190450994275554L;

		private final int m_id;

		private RequirementType( int id )
		{
			m_id = id;
		}

		public int getID() { return m_id; }
		/**
		 * @return the numeric code value associated with this enumerated value
		 */
		public int getCode() { return getID(); }

		/**
		 * Ids run 0 to 7 in declaration order, and ALL below holds them in that same order.
		 */
		public static final RequirementType BUSINESS_REQUIREMENT = new RequirementType(0);
		public static final RequirementType BUSINESS_SPECIFICATION = new RequirementType(1);
		public static final RequirementType HARDWARE_REQUIREMENT = new RequirementType(2);
		public static final RequirementType HARDWARE_SPECIFICATION = new RequirementType(3);
		public static final RequirementType HUMAN_RESOURCES = new RequirementType(4);
		public static final RequirementType INFORMATION_TECHNOLOGY = new RequirementType(5);
		public static final RequirementType SOFTWARE_REQUIREMENT = new RequirementType(6);
		public static final RequirementType SOFTWARE_SPECIFICATION = new RequirementType(7);

		public static final RequirementType[] ALL = new RequirementType[]
		{
			BUSINESS_REQUIREMENT, BUSINESS_SPECIFICATION, HARDWARE_REQUIREMENT,
			HARDWARE_SPECIFICATION, HUMAN_RESOURCES, INFORMATION_TECHNOLOGY,
			SOFTWARE_REQUIREMENT, SOFTWARE_SPECIFICATION
		};

		/**
		 * Switch from code to constant for codes 0 to 7. Any other code goes to
		 * Assert.internalError and yields null.
		 */
		static RequirementType get( EnumeratedValue value )
		{
			switch( value.getCode() )
			{
				case 0:  return BUSINESS_REQUIREMENT;
				case 1:  return BUSINESS_SPECIFICATION;
				case 2:  return HARDWARE_REQUIREMENT;
				case 3:  return HARDWARE_SPECIFICATION;
				case 4:  return HUMAN_RESOURCES;
				case 5:  return INFORMATION_TECHNOLOGY;
				case 6:  return SOFTWARE_REQUIREMENT;
				case 7:  return SOFTWARE_SPECIFICATION;
				default: Assert.internalError( "RequirementType::get" ); return null;
			}
		}

		/**
		 * Gets an instance of RequirementType that represents the same value as the
		 * value parameter.  This will return null if the value is null, or
		 * if the value does not belong to a RequirementType property.
		 * 
		 * @param  value         The EnumeratedValue to convert to a RequirementType
		 * @return a RequirementType representing the EnumerateValue, or null.
		 */
		public static RequirementType fromValue( EnumeratedValue value )
		{
			// Uses the same two-step lookup as Priority.fromValue, gated on
			// RequirementTypeProperty. A same-server match has its data copied into the shared
			// constant; otherwise a new instance gets the copy.
			if((value != null) && (value.getParentProperty() instanceof Type.RequirementTypeProperty))
				for (int i = 0; i < ALL.length; i++)
					if (ALL[i].getID() == value.getCode())
						if (EnumeratedValue.sameServer(ALL[i], value))
						{
							value.copyInto(ALL[i]);
							return ALL[i];
						}

			if((value != null) && (value.getParentProperty() instanceof Type.RequirementTypeProperty))
			{
				RequirementType temp = new RequirementType(value.getCode());
				value.copyInto(temp);
				return temp;
			}

			return null;
		}

		/**
		 * Linear lookup by id. fromID(7) gives SOFTWARE_SPECIFICATION, and any id outside 0 to 7
		 * gives null.
		 */
		public static RequirementType fromID( int id )
		{
			for( int i=0; i < ALL.length; i++ )
			{
				if( ALL[i].getID() == id )
				{
					return ALL[i];
				}
			}

			return null;
		}
		
		/**
		 * Compares ids only, matching hashCode, so instances built by fromValue and the constants
		 * compare equal when their codes match.
		 */
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}

			if( o instanceof RequirementType )
			{
				return m_id == ((RequirementType)o).m_id;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return m_id;
		}
	}

	/**
	 * The enumerated value for the StreamState property, with three codes: PENDING 0, ACCEPTED 1,
	 * REJECTED 2. It has no switch-based get method; the getters here reach its constants through
	 * fromID.
	 */
	public static final class StreamState extends EnumeratedValue
	{
		private static final long serialVersionUID = 4724689875534300589L;

		private final int m_id;

		private StreamState( int id )
		{
			m_id = id;
		}

		public int getID() { return m_id; }
		/**
		 * @return the numeric code value associated with this enumerated value
		 */
		public int getCode() { return getID(); }

		public static final StreamState PENDING = new StreamState(0);
		public static final StreamState ACCEPTED = new StreamState(1);
		public static final StreamState REJECTED = new StreamState(2);

		public static final StreamState[] ALL = { PENDING, ACCEPTED, REJECTED };


		public static StreamState fromID( int id )
		{
			for( int i=0; i < ALL.length; i++ )
			{
				if( ALL[i].getID() == id )
				{
					return ALL[i];
				}
			}

			return null;
		}

		/**
		 * Gets an instance of StreamState that represents the same value as the
		 * value parameter.  This will return null if the value is null, or
		 * if the value does not belong to a StreamState property.
		 * 
		 * @param  value         The EnumeratedValue to convert to a StreamState
		 * @return a StreamState representing the EnumerateValue, or null.
		 */
		public static StreamState fromValue( EnumeratedValue value )
		{
			// Uses the same two-step lookup as the other fromValue methods, gated on
			// StreamStateProperty. Requirement.getStreamState does not call this; it maps the
			// first code through fromID.
			if((value != null) && (value.getParentProperty() instanceof Type.StreamStateProperty))
				for (int i = 0; i < ALL.length; i++)
					if (ALL[i].getID() == value.getCode())
						if (EnumeratedValue.sameServer(ALL[i], value))
						{
							value.copyInto(ALL[i]);
							return ALL[i];
						}

			if((value != null) && (value.getParentProperty() instanceof Type.StreamStateProperty))
			{
				StreamState temp = new StreamState(value.getCode());
				value.copyInto(temp);
				return temp;
			}

			return null;
		}
		
		/**
		 * Equality and hashing both use m_id alone, so two instances with equal codes are
		 * interchangeable in sets and maps.
		 */
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}

			if( o instanceof StreamState )
			{
				return m_id == ((StreamState)o).m_id;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return m_id;
		}

	}

	/**
	 * The enumerated value for the Status property, with ten codes from SUBMITTED 0 to APPROVED 9.
	 * It also overrides isClosedState for servers without release-twelve-zero features.
	 */
	public static final class Status extends EnumeratedValue
	{
		private static final long serialVersionUID = 748345494187902398L;

		private final int m_id;

		private Status( int id )
		{
			m_id = id;
		}

		public int getID() { return m_id; }
		
		/**
		 * When this value is attached to a property and that property's server lacks
		 * release-twelve-zero features, COMPLETE (id 6) counts as closed. In every other case,
		 * including when there is no parent property, the answer comes from the superclass.
		 */
		public boolean isClosedState()
		{
		    if(  ( getParentProperty() != null ) && 
		         !getParentProperty().getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures() &&
		            m_id == COMPLETE.m_id )
		        return true;

	        return super.isClosedState();		    
		}
		/**
		 * @return the numeric code value associated with this enumerated value
		 */
		public int getCode() { return getID(); }

		/**
		 * The ids match the positions in ALL, which lists the constants in declaration order from
		 * 0 to 9.
		 */
		public static final Status SUBMITTED = new Status(0);
		public static final Status PENDING = new Status(1);
		public static final Status ACCEPTED = new Status(2);
		public static final Status DRAFT = new Status(3);
		public static final Status DEFERRED = new Status(4);
		public static final Status REVIEW = new Status(5);
		public static final Status COMPLETE = new Status(6);
		public static final Status READY = new Status(7);
		public static final Status REJECTED = new Status(8);
		public static final Status APPROVED = new Status(9);

		public static final Status[] ALL = new Status[]
		{
			SUBMITTED, PENDING, ACCEPTED, DRAFT, DEFERRED, REVIEW,
			 COMPLETE, READY, REJECTED, APPROVED
		};

		/**
		 * Maps codes 0 to 9 to constants. For example, a value with code 6 gives COMPLETE, and
		 * code 10 goes to Assert.internalError and returns null.
		 */
		static Status get( EnumeratedValue e )
		{
			switch( e.getCode() )
			{
				case 0: return SUBMITTED;
				case 1: return PENDING;
				case 2: return ACCEPTED;
				case 3: return DRAFT;
				case 4: return DEFERRED;
				case 5: return REVIEW;
				case 6: return COMPLETE;
				case 7: return READY;
				case 8: return REJECTED;
				case 9: return APPROVED;
				default: Assert.internalError( "Status::get" ); return null;
			}

		}

		/**
		 * Gets an instance of Status that represents the same value as the
		 * value parameter.  This will return null if the value is null, or
		 * if the value does not belong to a Status property.
		 * 
		 * @param  value         The EnumeratedValue to convert to a Status
		 * @return a Status representing the EnumerateValue, or null.
		 */
		public static Status fromValue( EnumeratedValue value )
		{
			// Uses the same lookup as the other fromValue methods, gated on StatusProperty. A
			// same-server match has the value's data copied into the shared constant before it is
			// returned.
			if((value != null) && (value.getParentProperty() instanceof Type.StatusProperty))
				for (int i = 0; i < ALL.length; i++)
					if (ALL[i].getID() == value.getCode())
						if (EnumeratedValue.sameServer(ALL[i], value))
						{
							value.copyInto(ALL[i]);
							return ALL[i];
						}

			if((value != null) && (value.getParentProperty() instanceof Type.StatusProperty))
			{
				Status temp = new Status(value.getCode());
				value.copyInto(temp);
				return temp;
			}

			return null;
		}

		/**
		 * Used by StatusProperty.createInstance, so a code outside 0 to 9 gives a null instance
		 * there.
		 */
		public static Status fromID( int id )
		{
			for( int i=0; i < ALL.length; i++ )
			{
				if( ALL[i].getID() == id )
				{
					return ALL[i];
				}
			}

			return null;
		}

		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}

			if( o instanceof Status )
			{
				Status s = (Status)o;
				return m_id == s.m_id;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return m_id;
		}
	}

	/**
	 * Describes the Requirement type for one server. It builds a property object for each server
	 * property by internal name, gathers them into a PropertyCollection with typed fields, and
	 * chooses which properties serve as status, owner, priority and subtype.
	 */
	public static class Type extends TreeItem.Type
	{
		/**
		 * Requirement's constructors pass this name to the superclass to select the type.
		 */
		public final static String NAME = "Requirement";
		
		public static class PropertyCollection extends Item.Type.PropertyCollection
		{
			public final LiveObject.Type.CreatedTimeProperty CREATED_TIME;
			public final LiveObject.Type.CreatedByProperty CREATED_BY;
			public final LiveObject.Type.DeletedTimeProperty DELETED_TIME;
			public final LiveObject.Type.DeletedByProperty DELETED_BY;
			public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME;
			public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER;
			public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS;
			public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT;
			public final VersionedObject.Type.CommentIDProperty COMMENT_ID;
			public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT;
			public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS;
			public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES;
			public final ViewMember.Type.DotNotationProperty DOT_NOTATION;
			public final ViewMember.Type.CommentProperty COMMENT;
			public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME;
			public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY;
			public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER;
			public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;
			public final ViewMember.Type.ShareStateProperty SHARE_STATE;
			public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME;
			public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY;
			public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS;
			public final StatusProperty STATUS;
			public final LiveObject.Type.NameProperty NAME;
			public final TypedResource.Type.IDProperty ID;
			public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;
			public final TrackedObject.Type.ModifiedByProperty MODIFIED_USER_ID;
			public final TrackedObject.Type.FolderPathProperty FOLDER_PATH;
			public final Item.Type.NewRevisionCommentProperty NEW_REVISION_COMMENT;
			public final ViewMember.Type.IsBookmarkedProperty IS_BOOKMARKED;
			public final ViewMember.Type.IsUnreadProperty IS_UNREAD;
			public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS;
			public final LiveObject.Type.DescriptionProperty DESCRIPTION;
			public final RevisedDescriptionProperty REVISED_DESCRIPTION;
			public final ResponsibleCountProperty RESPONSIBLE_COUNT;
			public final IsDisabledProperty IS_DISABLED;
			public final ResponsibleNamesProperty RESPONSIBLE_NAMES;
			public final ReviewedByProperty REVIEWED_BY;
			public final ResponsibleUsersProperty RESPONSIBLE_USERS;
			public final HighEffortProperty HIGH_EFFORT;
			public final ExpectedEffortProperty EXPECTED_EFFORT;
			public final LowEffortProperty LOW_EFFORT;
			public final RequirementNumberProperty REQUIREMENT_NUMBER;
			public final OwnerProperty OWNER;
			public final CommentsProperty COMMENTS;
			public final NotesProperty NOTES;
			public final Item.Type.ExternalReferenceProperty EXTERNAL_REFERENCE;
			public final ParentRequirementIDProperty PARENT_REQUIREMENT_ID;
			public final AmbiguitiesCountProperty AMBIGUITIES_COUNT;
			public final RequirementTypeProperty REQUIREMENT_TYPE;
			public final PriorityProperty PRIORITY;
			public final StreamStateProperty STREAM_STATE;
			public final ChildTypeProperty CHILD_TYPE;
			public final ChildrenCountProperty CHILDREN_COUNT;
			public final AmIResponsibleProperty AM_I_RESPONSIBLE;

			/**
			 * The superclass receives the full property array first; each typed field below is
			 * then resolved from it by internal name and cast to the class that getProperty built
			 * for that name. The final fields hold references into this collection, so the
			 * accessors can skip name lookups.
			 */
			protected PropertyCollection( Type type, Property[] properties )
			{
				super( type, properties );

				CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
				CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
				DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
				DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
				END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
				REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");
				REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");
				SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find("ShortComment");
				COMMENT_ID = (VersionedObject.Type.CommentIDProperty) find("CommentID");
				ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");
				ATTACHMENT_IDS = (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");
				ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");
				DOT_NOTATION = (ViewMember.Type.DotNotationProperty) find("DotNotation");
				COMMENT = (ViewMember.Type.CommentProperty) find("Comment");
				CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");
				IS_READ_ONLY = (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");
				EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");
				NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");
				SHARE_STATE = (ViewMember.Type.ShareStateProperty) find("ShareState");
				ITEM_DELETED_TIME = (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");
				ITEM_DELETED_BY = (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");
				FLAGGED_BY_USERS = (ViewMember.Type.FlaggedByUsersProperty) find("FlagUserList");
				// Several fields use the NAME constants of the nested property classes, so the
				// lookup key and the factory key in getProperty stay the same string.
				STATUS = (StatusProperty) find(StatusProperty.NAME);
				NAME = (LiveObject.Type.NameProperty) find("Name");
				ID = (TypedResource.Type.IDProperty) find("ID");
				MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
				MODIFIED_USER_ID = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");
				UNREAD_BY_USERS = (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");
				DESCRIPTION = (LiveObject.Type.DescriptionProperty) find("Description");
				REVISED_DESCRIPTION = (RevisedDescriptionProperty) find(RevisedDescriptionProperty.NAME);
				RESPONSIBLE_COUNT = (ResponsibleCountProperty) find(ResponsibleCountProperty.NAME);
				IS_DISABLED = (IsDisabledProperty) find(IsDisabledProperty.NAME);
				RESPONSIBLE_NAMES = (ResponsibleNamesProperty) find(ResponsibleNamesProperty.NAME);
				REVIEWED_BY = (ReviewedByProperty) find(ReviewedByProperty.NAME);
				RESPONSIBLE_USERS = (ResponsibleUsersProperty) find(ResponsibleUsersProperty.NAME);
				HIGH_EFFORT = (HighEffortProperty) find(HighEffortProperty.NAME);
				EXPECTED_EFFORT = (ExpectedEffortProperty) find(ExpectedEffortProperty.NAME);
				LOW_EFFORT = (LowEffortProperty) find(LowEffortProperty.NAME);
				REQUIREMENT_NUMBER = (RequirementNumberProperty) find(RequirementNumberProperty.NAME);
				OWNER = (OwnerProperty) find(OwnerProperty.NAME);
				COMMENTS = (CommentsProperty) find(CommentsProperty.NAME);
				NOTES = (NotesProperty) find(NotesProperty.NAME);
				EXTERNAL_REFERENCE = (Item.Type.ExternalReferenceProperty) find("ExternalReference");
				PARENT_REQUIREMENT_ID = (ParentRequirementIDProperty) find(ParentRequirementIDProperty.NAME);
				AMBIGUITIES_COUNT = (AmbiguitiesCountProperty) find(AmbiguitiesCountProperty.NAME);
				REQUIREMENT_TYPE = (RequirementTypeProperty) find(RequirementTypeProperty.NAME);
				PRIORITY = (PriorityProperty) find(PriorityProperty.NAME);
				IS_UNREAD = (ViewMember.Type.IsUnreadProperty) find("ReadStatus");
				IS_BOOKMARKED = (ViewMember.Type.IsBookmarkedProperty) find("Bookmark");
				STREAM_STATE = (StreamStateProperty) find(StreamStateProperty.NAME);

				// The collection is unlocked only to add the five client-side properties below.
				// The finally block locks it again even if a constructor throws, so it is never
				// left writable.
				setReadOnly( false );
				try
				{
					FOLDER_PATH = new TrackedObject.Type.FolderPathProperty( type );
					add( FOLDER_PATH, false );
					NEW_REVISION_COMMENT = new Item.Type.NewRevisionCommentProperty( type );
					add( NEW_REVISION_COMMENT, false );
					// ChildTypeProperty and ChildrenCountProperty look up ParentRequirementID, and
					// ChildrenCount also looks up ID, through type.getProperties() in their
					// constructors. They are created after the server properties have been
					// resolved above.
					CHILD_TYPE = new ChildTypeProperty( type );
					add( CHILD_TYPE, false );
					CHILDREN_COUNT = new ChildrenCountProperty( type );
					add( CHILDREN_COUNT, false );
					// AmIResponsible declares ResponsibleCount and ResponsibleIDs as its
					// dependencies. Both are server properties resolved earlier in this
					// constructor.
					AM_I_RESPONSIBLE = new AmIResponsibleProperty( type );
					add( AM_I_RESPONSIBLE, false );
				}
				finally
				{
					setReadOnly( true );
				}
			}
		}

		public Property getAssignableProperty()
		{
			// For requirements, the Owner property is the one used to assign an item to a user.
			return super.getProperties().find(OwnerProperty.NAME);
		}

		public Property getPriorityProperty()
		{
			return super.getProperties().find(PriorityProperty.NAME);
		}
	    /**
	     * The subtype is the RequirementType property, whose internal name is "Type".
	     */
	    public Property getSubTypeProperty()
	    {
	        return super.getProperties().find(RequirementTypeProperty.NAME);
	    }

	    public TextProperty getDescriptionProperty()
	    {
	    	return (TextProperty)super.getProperties().find("Description");
	    }

		/**
		 * The Name property serves as the summary text for requirements.
		 */
		public TextProperty getSummaryProperty()
		{
			return (TextProperty)super.getProperties().find("Name");
		}

		/**
		 * Servers without release-twelve-zero features use the "Status" property as the status
		 * property. Newer servers defer to the superclass's choice.
		 * StatusProperty.isStatusProperty and Status.isClosedState follow the same rule.
		 */
		public EnumeratedProperty getStatusProperty()
		{
		    if( !getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
		    {
		        return (EnumeratedProperty)super.getProperties().find(StatusProperty.NAME);
		    }

		    return super.getStatusProperty();
		}

		/**
		 * Builds a new collection from the superclass's displayable properties, picking each one
		 * by internal name in this fixed order: general item fields first, then the requirement
		 * fields. It is locked before it is returned.
		 */
		com.cylavan.PropertyCollection getDefaultDisplayableProperties()
		{
			com.cylavan.PropertyCollection baseSource = super.getDefaultDisplayableProperties();
			com.cylavan.PropertyCollection properties = new com.cylavan.PropertyCollection();

			properties.add(baseSource.find("Name"));
			properties.add(baseSource.find("CreatedUserID"));
			properties.add(baseSource.find("CreatedTime"));
			properties.add(baseSource.find("AttachmentCount"));
			properties.add(baseSource.find("ModifiedUserID"));
			properties.add(baseSource.find("ModifiedTime"));

			properties.add(baseSource.find(RequirementTypeProperty.NAME));
			properties.add(baseSource.find(OwnerProperty.NAME));
			properties.add(baseSource.find(PriorityProperty.NAME));
			properties.add(baseSource.find(StatusProperty.NAME));
			properties.add(baseSource.find("ExternalReference"));
			properties.add(baseSource.find("Description"));
			properties.add(baseSource.find(ResponsibleUsersProperty.NAME));
			properties.add(baseSource.find(AmbiguitiesCountProperty.NAME));
			properties.add(baseSource.find(RevisedDescriptionProperty.NAME));
			properties.add(baseSource.find(CommentsProperty.NAME));
			properties.add(baseSource.find(ExpectedEffortProperty.NAME));
			properties.add(baseSource.find(HighEffortProperty.NAME));
			properties.add(baseSource.find(LowEffortProperty.NAME));
			properties.add(baseSource.find(NotesProperty.NAME));
			properties.add(baseSource.find("Comment"));

			properties.setReadOnly(true);
			return properties;
		}

		/**
		 * An enumerated property whose instances are Priority objects. It converts Priority
		 * arguments to the property's own values, so Requirement.setPriority can pass a Priority
		 * straight to setValue.
		 */
		public static final class PriorityProperty extends EnumeratedProperty
		{
			public final static String NAME = "Priority";

			PriorityProperty( Type type, MetaData metaData )
			{
				super( type, metaData );
			}

			/**
			 * Maps a server code to the shared Priority constant for that id, or to null if the
			 * code has no constant.
			 */
			protected EnumeratedValue createInstance( int code )
			{
				return Priority.fromID( code );
			}

			/**
			 * Turns a client Priority into this property's own EnumeratedValue by id through
			 * findValue. A null Priority gives null.
			 */
			public EnumeratedValue fromValue(Priority p)
			{
				if( p == null )
					return null;
				else
					return findValue(p.getID());
			}

			/**
			 * Before the superclass handles the value, a Priority is swapped for the property's
			 * matching EnumeratedValue. Any other argument is passed on unchanged.
			 */
			protected EnumeratedValue[] toEnumeratedValues( Object newValue )
			{
				if( newValue instanceof Priority )
				{
					newValue = fromValue( (Priority)newValue );
				}

				return super.toEnumeratedValues( newValue );
			}
		}


		public static final class RequirementTypeProperty extends EnumeratedProperty
		{
			/**
			 * On the server the requirement-type property is called "Type", not "RequirementType".
			 * getProperty and PropertyCollection both use this constant.
			 */
			public final static String NAME = "Type";

			RequirementTypeProperty( Type type, MetaData metaData )
			{
				super( type, metaData );
			}

			protected EnumeratedValue createInstance( int code )
			{
				return RequirementType.fromID( code );
			}

			public EnumeratedValue fromValue(RequirementType p)
			{
				if( p == null )
					return null;
				else
					return findValue(p.getID());
			}

			protected EnumeratedValue[] toEnumeratedValues( Object newValue )
			{
				if( newValue instanceof RequirementType )
				{
					newValue = fromValue( (RequirementType)newValue );
				}

				return super.toEnumeratedValues( newValue );
			}
		}


		public static final class StatusProperty extends EnumeratedProperty
		{
			/**
			 * The internal name "Status", shared by the factory, the typed field,
			 * getStatusProperty and getDefaultDisplayableProperties.
			 */
			public final static String NAME = "Status";

			StatusProperty( Type type, MetaData metaData )
			{
				super( type, metaData );
			}

			protected EnumeratedValue createInstance( int code )
			{
				return Status.fromID( code );
			}

			public EnumeratedValue fromValue(Status s)
			{
				if( s == null )
					return null;
				else
					return findValue(s.getID());
			}

			protected EnumeratedValue[] toEnumeratedValues( Object newValue )
			{
				if( newValue instanceof Status )
				{
					newValue = fromValue( (Status)newValue );
				}

				return super.toEnumeratedValues( newValue );
			}

			/**
			 * On servers without release-twelve-zero features this property always counts as the
			 * status property. On newer servers the superclass decides, in line with
			 * Type.getStatusProperty.
			 */
			@Override
			public boolean isStatusProperty()
			{
				Server server = getType().getServer();
				if(  !server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
				{
					return true;
				}

				return super.isStatusProperty();
			}
		}


		public static final class OwnerProperty extends ObjectProperty
		{
			/**
			 * Stores the owner. Requirement.setOwner writes the user's integer ID to it, and
			 * getOwner reads it back through getValue and casts the result to User.
			 */
			public final static String NAME = "Owner";

			OwnerProperty( Type type, MetaData metaData )
			{
				super( type, metaData );
			}
		}

		/**
		 * A client-side property whose value is computed, not read from the server.
		 */
		public static final class ChildrenCountProperty extends IntegerProperty
		{

			ChildrenCountProperty(Type type)
			{
				super(type, ID, 0, NAME,
						NameUtils.getTranslations("REQUIREMENT_CHILDREN_COUNT"), 1,
						-1, new Variant(0));
				// Declares ParentRequirementID and ID as the properties this count depends on,
				// both looked up by name from the type's collection.
				this.setDependentProperties(new Property[]{
					type.getProperties().find(ParentRequirementIDProperty.NAME), type.getProperties().find("ID")
				});
			}

			private static final int ID = 3207173;

			public static final String NAME = "ChildrenCount";

			/**
			 * The value is the length of the requirement's children array, so a requirement with
			 * no children gives 0. The cast assumes this property is only evaluated on Requirement
			 * objects.
			 */
			protected Object calculate(TypedResource itemOrField)
			{
				return toValue(new Integer(
					((Requirement) itemOrField).getChildren().length));

			}
		}

		public static final class ChildTypeProperty extends IntegerProperty
		{

			ChildTypeProperty(Type type)
			{
				super(type, ID, 0, NAME,
					NameUtils.getTranslations("REQUIREMENT_CHILD_TYPE"), 1,
					-1, new Variant(0));
				// The method name "hasParent" is what Requirement.invoke matches, so the value
				// comes from hasParent: true when ParentRequirementID is not -1.
				setMethod(CHILD_TYPE_method);
				setDependentProperties(new Property[]{type.getProperties().find(ParentRequirementIDProperty.NAME)});
			}

			/**
			 * This string must stay equal to the name checked in Requirement.invoke, or the call
			 * falls through to the superclass's invoke.
			 */
			private static final String CHILD_TYPE_method = "hasParent";

			private static final int ID = 3145729;

			public static final String NAME = "ChildType";

		}

		public static final class AmIResponsibleProperty extends BooleanProperty
		{

			private static final String AM_I_RESPONSIBLE_method = "amIResponsible";

			private static final int ID = 3145730;

			public static final String NAME = "AmIResponsible";

			AmIResponsibleProperty(Type type)
			{
				// The two enumerated values 0 and 1 carry the translated no and yes labels for
				// this computed boolean.
				super(type,
					AmIResponsibleProperty.ID, 0, AmIResponsibleProperty.NAME,
					NameUtils.getTranslations("REQUIREMENT_AM_I_RESPONSIBLE"), 12,
					-1, new Variant(0),
					new EnumeratedValue[]{
					new EnumeratedValue(0, NameUtils
							.getTranslations("REQUIREMENT_AMIRESPONSIBLE_NO")),
					new EnumeratedValue(1, NameUtils
							.getTranslations("REQUIREMENT_AMIRESPONSIBLE_YES"))});

				// Routed through Requirement.invoke to amIResponsible. It depends on the
				// responsible count and IDs, the same two properties that method reads.
				setMethod(AM_I_RESPONSIBLE_method);
				setDependentProperties(new Property[]{
					type.getProperties().find(ResponsibleCountProperty.NAME),
					type.getProperties().find(ResponsibleUsersProperty.NAME)
				});

			}
		}

		public static final class CommentsProperty extends TextProperty
        {
        	public final static String NAME = "Comments";

            CommentsProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

		public static final class NotesProperty extends TextProperty
        {
        	public final static String NAME = "Notes";

            NotesProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

		public static final class ParentRequirementIDProperty extends IntegerProperty
        {
        	public final static String NAME = "ParentRequirementID";

            ParentRequirementIDProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class RequirementNumberProperty extends IntegerProperty
        {
        	public final static String NAME = "RequirementNumber";

            RequirementNumberProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class LowEffortProperty extends IntegerProperty
        {
        	public final static String NAME = "LowEffort";

            LowEffortProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class ExpectedEffortProperty extends IntegerProperty
        {
        	public final static String NAME = "ExpectedEffort";

            ExpectedEffortProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class HighEffortProperty extends IntegerProperty
        {
        	public final static String NAME = "HighEffort";

            HighEffortProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class ResponsibleUsersProperty extends ObjectArrayProperty
        {
        	/**
        	 * On the server the responsible users are held as integer IDs under "ResponsibleIDs".
        	 * Requirement reads and writes this property together with ResponsibleCount.
        	 */
        	public final static String NAME = "ResponsibleIDs";

            ResponsibleUsersProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class ReviewedByProperty extends ObjectArrayProperty
        {
        	/**
        	 * Holds the reviewers' user IDs. Requirement.setReviewedBy writes this property
        	 * without writing any count.
        	 */
        	public final static String NAME = "ReviewedByIDs";

            ReviewedByProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class ResponsibleNamesProperty extends TextProperty
        {
        	public final static String NAME = "ResponsibleNames";

            ResponsibleNamesProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class IsDisabledProperty extends BooleanProperty
        {
        	public final static String NAME = "Disabled";

            IsDisabledProperty( Type type, MetaData metaData )
            {
            	// The metadata goes through BooleanProperty.fixup before the superclass sees it;
            	// no other property here does this.
            	super( type, BooleanProperty.fixup( metaData ) );
            }
        }

        public static final class ResponsibleCountProperty extends IntegerProperty
        {
        	public final static String NAME = "ResponsibleCount";

            ResponsibleCountProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

        public static final class RevisedDescriptionProperty extends TextProperty
        {
        	public final static String NAME = "RevisedDescription";

            RevisedDescriptionProperty( Type type, MetaData metaData )
            {
            	super( type, metaData );
            }
        }

	    public static final class AmbiguitiesCountProperty extends IntegerProperty
	    {
	    	/**
	    	 * The server's internal name "AmbiguitiesFound" is the key; the field and accessors
	    	 * call it the ambiguities count.
	    	 */
	    	public final static String NAME = "AmbiguitiesFound";

	        AmbiguitiesCountProperty( Type type, MetaData metaData )
	        {
	        	super( type, metaData );
	        }
	    }
	    
        /**
         * An enumerated property over StreamState values. Requirement.setStreamState passes an
         * Integer, not a StreamState, so the StreamState branch of toEnumeratedValues is skipped
         * on that path.
         */
        public static final class StreamStateProperty extends EnumeratedProperty
        {
        	public final static String NAME = "StreamState";

        	StreamStateProperty( Type type, MetaData metaData )
			{
				super( type, metaData );
			}

        	protected EnumeratedValue createInstance( int code )
			{
				return StreamState.fromID( code );
			}

			public EnumeratedValue fromValue(StreamState s)
			{
				if( s == null )
					return null;
				else
					return findValue(s.getID());
			}

			protected EnumeratedValue[] toEnumeratedValues( Object newValue )
			{
				if( newValue instanceof StreamState )
				{
					newValue = fromValue( (StreamState)newValue );
				}

				return super.toEnumeratedValues( newValue );
			}
        }

		protected Type( Server server, MetaData metaData )
		{
			super(server, metaData );
		}

		protected Property getProperty(Property.MetaData metaData)
		{
			// Chooses the property class by internal name. Each name maps to exactly one class, so
			// the order of the checks does not matter. Any name not listed here goes to the
			// superclass; for example, "Type" gives RequirementTypeProperty and an unknown "Foo"
			// is handled by super.getProperty.
			final String propName = metaData.getInternalName();

			// Every name handled here must also be resolved by the PropertyCollection constructor,
			// whose casts expect exactly these classes.
			if (propName.equals("CreatedTime"))
				return new LiveObject.Type.CreatedTimeProperty(this, metaData);
			else if (propName.equals("CreatedUserID"))
				return new LiveObject.Type.CreatedByProperty(this, metaData);
			else if (propName.equals("DeletedTime"))
				return new LiveObject.Type.DeletedTimeProperty(this, metaData);
			else if (propName.equals("DeletedUserID"))
				return new LiveObject.Type.DeletedByProperty(this, metaData);
			else if (propName.equals("EndModifiedTime"))
				return new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);
			else if (propName.equals("RevisionNumber"))
				return new VersionedObject.Type.RevisionNumberProperty(this, metaData);
			else if (propName.equals("RevisionFlags"))
				return new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
			else if (propName.equals("ShortComment"))
				return new VersionedObject.Type.ShortCommentProperty(this, metaData);
			else if (propName.equals("CommentID"))
				return new VersionedObject.Type.CommentIDProperty(this, metaData);
			else if (propName.equals("AttachmentCount"))
				return new ViewMember.Type.AttachmentCountProperty(this, metaData);
			else if (propName.equals("AttachmentIDs"))
				return new ViewMember.Type.AttachmentIDsProperty(this, metaData);
			else if (propName.equals("AttachmentNames"))
				return new ViewMember.Type.AttachmentNamesProperty(this, metaData);
			else if (propName.equals("DotNotation"))
				return new ViewMember.Type.DotNotationProperty(this, metaData);
			else if (propName.equals("Comment"))
				return new ViewMember.Type.CommentProperty(this, metaData);
			else if (propName.equals("ConfigurationTime"))
				return new ViewMember.Type.ConfigurationTimeProperty(this, metaData);
			else if (propName.equals("ReadOnly"))
				return new ViewMember.Type.IsReadOnlyProperty(this, metaData);
			else if (propName.equals("ExclusiveLocker"))
				return new ViewMember.Type.ExclusiveLockerProperty(this, metaData);
			else if (propName.equals("NonExclusiveLockers"))
				return new ViewMember.Type.NonExclusiveLockersProperty(this, metaData);
			else if (propName.equals("ShareState"))
				return new ViewMember.Type.ShareStateProperty(this, metaData);
			else if (propName.equals("ItemDeletedTime"))
				return new ViewMember.Type.ItemDeletedTimeProperty(this, metaData);
			else if (propName.equals("ItemDeletedUserID"))
				return new ViewMember.Type.ItemDeletedByProperty(this, metaData);
			else if (propName.equals("FlagUserList"))
				return new ViewMember.Type.FlaggedByUsersProperty(this, metaData);
			else if (propName.equals("ReadStatusUserList"))
				return new ViewMember.Type.UnreadByUsersProperty(this, metaData);

			else if (propName.equals(StatusProperty.NAME))
				return new StatusProperty(this, metaData);


			else if (propName.equals("Name"))
				return new LiveObject.Type.NameProperty(this, metaData);
			else if (propName.equals("ID"))
				return new TypedResource.Type.IDProperty(this, metaData);
			else if (propName.equals("ModifiedTime"))
				return new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
			else if (propName.equals("ModifiedUserID"))
				return new TrackedObject.Type.ModifiedByProperty(this, metaData);
			else if (propName.equals("Description"))
				return new LiveObject.Type.DescriptionProperty(this, metaData);

			else if (propName.equals(RevisedDescriptionProperty.NAME))
				return new RevisedDescriptionProperty(this, metaData);
			else if (propName.equals(ResponsibleCountProperty.NAME))
				return new ResponsibleCountProperty(this, metaData);
			else if (propName.equals(IsDisabledProperty.NAME))
				return new IsDisabledProperty(this, metaData);
			else if (propName.equals(ResponsibleNamesProperty.NAME))
				return new ResponsibleNamesProperty(this, metaData);
			else if (propName.equals(ReviewedByProperty.NAME))
				return new ReviewedByProperty(this, metaData);
			else if (propName.equals(ResponsibleUsersProperty.NAME))
				return new ResponsibleUsersProperty(this, metaData);
			else if (propName.equals( HighEffortProperty.NAME))
				return new HighEffortProperty(this, metaData);
			else if (propName.equals( ExpectedEffortProperty.NAME))
				return new ExpectedEffortProperty(this, metaData);
			else if (propName.equals( LowEffortProperty.NAME))
				return new LowEffortProperty(this, metaData);
			else if (propName.equals( RequirementNumberProperty.NAME))
				return new RequirementNumberProperty(this, metaData);

			else if (propName.equals(OwnerProperty.NAME))
				return new OwnerProperty(this, metaData);
			else if (propName.equals(CommentsProperty.NAME))
				return new CommentsProperty(this, metaData);
			else if (propName.equals(NotesProperty.NAME))
				return new NotesProperty(this, metaData);
			else if (propName.equals("ExternalReference"))
				return new Item.Type.ExternalReferenceProperty(this, metaData);
			else if (propName.equals( ParentRequirementIDProperty.NAME))
				return new ParentRequirementIDProperty(this, metaData);
			else if (propName.equals( AmbiguitiesCountProperty.NAME))
				return new AmbiguitiesCountProperty(this, metaData);
			else if (propName.equals( RequirementTypeProperty.NAME))
				return new RequirementTypeProperty(this, metaData);
			else if (propName.equals( PriorityProperty.NAME))
				return new PriorityProperty(this, metaData);
			else if (propName.equals( StreamStateProperty.NAME))
				return new StreamStateProperty(this, metaData);
			
			else return super.getProperty(metaData);
		}
		/**
		 * The superclass builds its collection through this hook. Returning the typed
		 * PropertyCollection is what lets Requirement.getProperties cast the result safely.
		 */
		protected com.cylavan.PropertyCollection newPropertyCollection( Property[] list )
		{
			return new PropertyCollection( this, list );
		}
	}

	public Type.PropertyCollection getProperties()
	{
		// Works because Type.newPropertyCollection supplies the typed collection; every accessor
		// in this class reaches its property fields through this call.
		return (Type.PropertyCollection) getType().getProperties();
	}

	Requirement( Server server, View view )
	{
		// Used when the item is loaded for a server and view; the type is chosen by Type.NAME.
		super( Type.NAME, server, view );
	}
	
	/**
	 * The computed properties name methods that reach the item through this method. The two names
	 * handled here return their boolean as a Variant, and all other names go to the superclass.
	 */
	protected Object invoke( String methodName ) throws IOException
	{
		if ( Type.ChildTypeProperty.CHILD_TYPE_method.equals( methodName ) )
			return Variant.toBoolean( hasParent() );

		if ( Type.AmIResponsibleProperty.AM_I_RESPONSIBLE_method.equals( methodName ) )
			return Variant.toBoolean( amIResponsible() );

		return super.invoke( methodName );
	}

	Requirement( Folder parent )
	{
		// Server and view both come from the parent folder, and the folder is recorded as the
		// parent once the superclass is set up.
		super( Type.NAME, parent.getProject().getServer(), parent.getView() );
		setParentFolder( parent );
	}

    public Requirement( Requirement source )
	{
		super( source );
	}

    Property getObjectIDProperty()
    {
        // For requirements, the object-ID property is the parent requirement's ID, not the item's
        // own ID.
        return getProperties().PARENT_REQUIREMENT_ID;
    }

    public User[] getResponsibleUsers()
	{
		// Reads the responsible IDs using both the count and the array, then resolves each ID to a
		// cached User.
		return toUserObjectArray( getResponsible() );
	}

    public void setResponsibleUsers( User[] user )
    {
    	// Writes the ID array and then the count, so both always describe the same list. For
    	// example, users with IDs 5 and 9 give ResponsibleIDs [5, 9] and ResponsibleCount 2. The
    	// array and its elements must be non-null.
    	setIntegerArrayValue( getProperties().RESPONSIBLE_USERS, tointArray(user) );
    	setIntegerValue( getProperties().RESPONSIBLE_COUNT, user.length );
    }

    /**
     * Builds the parallel ID array in the same order as the users.
     */
    private int[] tointArray( User[] user )
    {
    	int[] ids = new int[user.length];
    	for( int i=0; i<user.length; i++ )
    	{
    		ids[i] = user[i].getID();
    	}
    	return ids;
    }

	public boolean amIResponsible()
	{
		// Compares each responsible ID with the session's user ID. For example, responsible [5, 9]
		// with session user 9 gives true; an empty list gives false.
		int[] responsibleIDs = this.getResponsible();
		int me = getProject().getServer().getSession().getUserID();
		for (int i=0; i<responsibleIDs.length; i++)
			if (responsibleIDs[i] == me) return true;
		return false;
	}

	public boolean hasParent()
	{
		// -1 in ParentRequirementID means the requirement has no parent; any other value means it
		// has one.
		return getIntegerValue( getProperties().PARENT_REQUIREMENT_ID ) != -1;
	}

    public int getAmbiguitiesCount()
	{
		return getIntegerValue( getProperties().AMBIGUITIES_COUNT );
	}

    public void setAmbiguitiesCount( int value )
	{
		setIntegerValue( getProperties().AMBIGUITIES_COUNT, value );
	}

    public int getExpectedEffort()
	{
		return getIntegerValue( getProperties().EXPECTED_EFFORT );
	}

    public void setExpectedEffort( int value )
	{
		setIntegerValue( getProperties().EXPECTED_EFFORT, value );
	}

    public int getHighEffort()
	{
		return getIntegerValue( getProperties().HIGH_EFFORT );
	}

    public void setHighEffort( int value )
	{
		setIntegerValue( getProperties().HIGH_EFFORT, value );
	}

    public int getLowEffort()
	{
		return getIntegerValue( getProperties().LOW_EFFORT );
	}

    public void setLowEffort( int value )
	{
		setIntegerValue( getProperties().LOW_EFFORT, value );
	}


    public String getNotes()
	{
		return getStringValue( getProperties().NOTES );
	}
    public String getComments()
   	{
   		return getStringValue(getProperties().COMMENTS);
   	}

    public void setNotes( String value )
	{
		setStringValue( getProperties().NOTES, value );
	}

    public void setComments( String value )
	{
		setStringValue( getProperties().COMMENTS, value );
	}

    public String getName()
    {
        return getStringValue(getProperties().NAME);
    }
    
    public void setName(String name)
    {
        setStringValue(getProperties().NAME, name);
    }
    public User getOwner()
    {
    	// Reads the Owner property as an object and casts it to User. WebCacheRequirement.getOwner
    	// expects null when no owner is set.
    	return (User)getValue(getProperties().OWNER);
    }
    public void setOwner(User owner)
    {
    	// Stores only the owner's ID, so the owner must be non-null.
    	setIntegerValue(getProperties().OWNER, owner.getID());
    }
    public Priority getPriority()
    {
    	// Only the first enumerated value is used. When there are none, null goes to fromValue,
    	// which returns null, so an unset priority reads as null.
    	EnumeratedValue[] values = this.getEnumeratedValues(getProperties().PRIORITY);
		return Priority.fromValue(values.length == 0 ? null : values[0]);

    }
    public void setPriority( Priority priority)
    {    	
    	// Passes the Priority object directly; PriorityProperty.toEnumeratedValues converts it to
    	// the property's own value.
    	setValue(getProperties().PRIORITY, priority);
    }
    public int getRequirementNumber()
    {
    	return getIntegerValue(getProperties().REQUIREMENT_NUMBER);
    }
    public RequirementType getRequirementType()
    {
    	EnumeratedValue[] values = this.getEnumeratedValues(getProperties().REQUIREMENT_TYPE);
		// Takes the first value as getPriority does; an empty set of values gives null.
		return RequirementType.fromValue(values.length == 0 ? null : values[0]);
    }

    public void setRequirementType( RequirementType requirementType )
    {
    	setValue(getProperties().REQUIREMENT_TYPE, requirementType);
    }
    public User[] getReviewedBy()
	{
		return toUserObjectArray( getReviewed() );
	}

    public void setReviewedBy( User[] User )
    {
    	// Only the IDs are written. No count property is kept alongside ReviewedByIDs, unlike the
    	// responsible users.
    	setIntegerArrayValue(getProperties().REVIEWED_BY, tointArray(User));

    }
    public String getRevisedDescription()
    {
    	return getStringValue( getProperties().REVISED_DESCRIPTION );
    }
    public void setRevisedDescription( String revised )
    {
    	setStringValue( getProperties().REVISED_DESCRIPTION, revised);
    }
    public Status getStatus()
    {
    	// Status.fromValue may return the shared constant updated with this value's data, or a
    	// fresh copy when the value comes from another server.
    	EnumeratedValue[] values = this.getEnumeratedValues(getProperties().STATUS);
		return Status.fromValue(values.length == 0 ? null : values[0]);
    }
    public void setStatus( Status s )
    {
    	setValue(getProperties().STATUS,s);
    }

    public StreamState getStreamState()
	{
    	EnumeratedValue[] values = this.getEnumeratedValues(getProperties().STREAM_STATE);
		// Maps the first code to the shared constant through fromID without copying any value
		// data. No values, or a code outside 0 to 2, gives null.
		return values.length == 0 ? null : StreamState.fromID(values[0].getCode());
	}

    public void setStreamState( StreamState s )
	{
		// The server-support check runs before the value is written. The value is stored as an
		// Integer id, so s must be non-null.
		getProject().getServer().getSupportedFeatures().verifyIsRelease130Server();
		setValue(getProperties().STREAM_STATE,new Integer(s.getID()));
	}
    
	private int[] getReviewed()
	{
		return getIntegerArrayValue(getProperties().REVIEWED_BY);
	}

	private User[] toUserObjectArray( int[] userIDs )
	{
		// Each ID is resolved through the server's user cache, keeping the order of the IDs.
		User[] users = new User[userIDs.length];
		for( int i=0; i<userIDs.length; i++ )
		{
			users[i] = getProject().getServer().findCachedUser(userIDs[i]);
		}
		return users;
	}

	private int[] getResponsible()
	{
		// This overload takes the count property as well as the array property. getResponsible
		// depends on both staying consistent, which setResponsibleUsers ensures.
		return getIntegerArrayValue(getProperties().RESPONSIBLE_COUNT, getProperties().RESPONSIBLE_USERS);
	}

	public String toString()
    {
        // The text form of a requirement is its Notes value, not its name.
        return getNotes();
    }

	LiveObject.WebCacheLiveObject getProxy( ArtifactCacheManager.Context context )
	{
		// Each call makes a new proxy bound to the given context; proxies are not reused here.
		return new WebCacheRequirement( context, this );
	}
}
