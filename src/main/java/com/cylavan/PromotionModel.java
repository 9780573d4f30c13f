package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.Platform;

import java.io.IOException;

public final class PromotionModel extends LiveObject
{
	public static final class Type extends LiveObject.Type
	{
		/**
		 * The public name of this type.
		 *
		 */

		public static final String NAME = "PromotionModel";

		/**
		 * Initializes a new instance of the type.
		 *
		 * @param server The Server this Type belongs to.
		 * @param metaData The meta-data associated with this Type.
		 */
		protected Type(Server server, com.cylavan.Type.MetaData metaData)
		{
			super(server, metaData);
		}

		protected Property getProperty(Property.MetaData pmd)
		{
			String name = pmd.getInternalName();
			// Maps internal property names to their typed property classes; any other name falls
			// back to the LiveObject.Type mapping.
			if (name.equals("CreatedTime")) {
				return new LiveObject.Type.CreatedTimeProperty(this, pmd);
			}
			if (name.equals("CreatedUserID")) {
				return new LiveObject.Type.CreatedByProperty(this, pmd);
			}
			if (name.equals("DeletedTime")) {
				return new LiveObject.Type.DeletedTimeProperty(this, pmd);
			}
			if (name.equals("DeletedUserID")) {
				return new LiveObject.Type.DeletedByProperty(this, pmd);
			}
			if (name.equals("Description")) {
				return new LiveObject.Type.DescriptionProperty(this, pmd);
			}
			if (name.equals("ID")) {
				return new TypedResource.Type.IDProperty( this, pmd );
			}
			if( name.equals( "Name" ) ) {
				return new LiveObject.Type.NameProperty( this, pmd );
			}
			if (name.equals(NumberOfStatesProperty.NAME)) {
				return new NumberOfStatesProperty(this, pmd);
			}
			if (name.equals(PromotionStatesProperty.NAME)) {
				return new PromotionStatesProperty(this, pmd);
			}
			return super.getProperty(pmd);
		}

		protected com.cylavan.PropertyCollection newPropertyCollection(Property[] allProperties)
		{
			return new PromotionModel.Type.PropertyCollection(this, allProperties);
		}

		public static final class NumberOfStatesProperty
			extends IntegerProperty
		{
			/**
			 * The public name of this property.
			 *
			 */
			public static final String NAME = "StateCount";

			/**
			 * Initializes a new instance of the property
			 * and adds it to the type.
			 *
			 * @param type The Type to receive the property.
			 * @param metaData The meta-data associated with this property.
			 */
			NumberOfStatesProperty(PromotionModel.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		public static final class PromotionStatesProperty
			extends ObjectArrayProperty
		{
			/**
			 * The public name of this property.
			 *
			 */
			public static final String NAME = "StateIDs";

			/**
			 * Initializes a new instance of the property
			 * and adds it to the type.
			 *
			 * @param type The Type to receive the property.
			 * @param metaData The meta-data associated with this property.
			 */
			PromotionStatesProperty(PromotionModel.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		/**
		 * The PropertyCollection type for PromotionModel objects.
		 *
		 */
		public static final class PropertyCollection
			extends com.cylavan.PropertyCollection
		{
			/**
			 * These casts succeed only because Type.getProperty creates these classes for these
			 * internal names. Field initializers run after super(type, allProperties) returns, so
			 * find is called on a fully constructed collection.
			 */
			public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
			public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
			public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
			public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
			public final LiveObject.Type.DescriptionProperty DESCRIPTION = (LiveObject.Type.DescriptionProperty) find("Description");
			public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");
			public final LiveObject.Type.NameProperty NAME = (LiveObject.Type.NameProperty) find("Name");

			public final NumberOfStatesProperty NUMBER_OF_STATES = (NumberOfStatesProperty) find(NumberOfStatesProperty.NAME);
			public final PromotionStatesProperty PROMOTION_STATES = (PromotionStatesProperty) find(PromotionStatesProperty.NAME);

			/// <summary>
			/// Initializes a new instance of the
			/// <see cref="PromotionModel.Type.PropertyCollection"/> class.
			/// </summary>
			/// <param name="type">The Type associated with this collection.</param>
			/// <param name="allProperties">An array of all properties associated with the type.</param>
			protected PropertyCollection(PromotionModel.Type type, Property[] allProperties)
			{
				super(type, allProperties);
			}
		}
	}

	public PromotionModel.Type.PropertyCollection getProperties()
	{
		return (PromotionModel.Type.PropertyCollection) getType().getProperties();
	}

	/**
	 * Never null: it starts empty and setPromotionStates replaces null with an empty array, so
	 * callers can loop without a null check.
	 */
	private PromotionState[] m_states = new PromotionState[0];

	// The view assoicated with this object.
	private View m_view;

	/// <summary>
	/// Initializes a new instance of the PromotionModel class.
	/// </summary>
	/// <param name="view">The view associated with this object.</param>
	PromotionModel(View view)
	{
		super(view.getServer().getTypes().PROMOTION_MODEL);

		initNew();
		m_view = view;
	}

	/// <summary>
	/// Gets the view associated with this object.
	/// </summary>
	public View getView()
	{
		return m_view;
	}

	/// <summary>
	/// Gets the id of this object.
	/// </summary>
	public int getObjectID()
	{
		return getIntegerValue(getProperties().ID);
	}

	/**
	 * Returns the same value as getObjectID, read from the ID property.
	 */
	public int getID()
	{
		return getObjectID();
	}

	/// <summary>
	/// Gets the name of this object.
	/// </summary>
	public String getName()
	{
		return getStringValue(((PromotionModel.Type.PropertyCollection) getType().getProperties()).NAME);
	}

	/// <summary>
	/// Sets the name of this object.
	/// </summary>
	public void setName(String value)
	{
		setValue(((PromotionModel.Type.PropertyCollection) getType().getProperties()).NAME, value);
	}

	/// <summary>
	/// Gets the description of this object.
	/// </summary>
	public String getDescription()
	{
		return getStringValue(((PromotionModel.Type.PropertyCollection) getType().getProperties()).DESCRIPTION);
	}

	/// <summary>
	/// Sets the description of this object.
	/// </summary>
	public void setDescription(String value)
	{
		setValue(((PromotionModel.Type.PropertyCollection) getType().getProperties()).DESCRIPTION, value);
	}

	/// <summary>
	/// Gets the date and time the object was created.
	/// </summary>
	public DateTime getCreatedOn()
	{
		return getDateTimeValue(getProperties().CREATED_TIME);
	}

	/// <summary>
	/// Gets the user that created the object.
	/// </summary>
	public User getCreatedBy()
	{
		return (User) getValue(getProperties().CREATED_BY);
	}

	public PromotionState[] getPromotionStates()
	{
		// Returns the internal array itself, so changes to its elements affect the model.
		return m_states;
	}

	public PromotionState findPromotionState(int id)
	{
		for (int i = 0; i < m_states.length; i++) {
			// Linear search by id; returns null when no state matches.
			if (m_states[i].getID() == id) {
				return m_states[i];
			}
		}
		return null;
	}

	public void setPromotionStates(PromotionState[] promotionStates)
	{
		if (promotionStates == null) {
			m_states = new PromotionState[0];
		}
		else {
			// Stores the caller's array as given.
			m_states = promotionStates;
		}
	}

	void addPromotionState(PromotionState state)
	{
		PromotionState[] arr;
		// Grows by copying into an array one element longer. For example, with 2 states the new
		// one lands at index 2 of a 3-element array.
		if (m_states.length == 0) {
			arr = new PromotionState[1];
		}
		else {
			arr = new PromotionState[m_states.length + 1];
			System.arraycopy(m_states, 0, arr, 0, m_states.length);
		}
		arr[arr.length - 1] = state;
		m_states = arr;
	}

	public void update()
	{
		Server server = getServer();
		GUID session = server.getSession().getID();
		int viewSID = server.getViewSession(getView()).getID();
		int itemType = server.getComponentID(ServerComponentInfo.PROJECT);

		// Load the active labels of the view.
		m_view.getActiveLabels();

		// The update is sent first and the model is then read back, so the model and its states
		// take the server's values afterwards. Both commands use the view's session id and the
		// project component id.
		CmdUpdatePromotionModel cmdUpdate = new CmdUpdatePromotionModel(this);
		cmdUpdate.execute(server.useConnection(), session, viewSID, itemType);

		CmdRefreshPromotionModel cmdRefresh = new CmdRefreshPromotionModel(this);
		cmdRefresh.execute(server.useConnection(), session, viewSID, itemType);
	}

	void resetCache()
	{
		// Pending new data becomes the cached object and is marked clean. This commits the values
		// that setByPropertyID stored during a refresh.
		setCachedObject(getNewData());
		this.m_newData = null;
		this.getCachedObject().setDirty(false);
	}

	static final class CmdRefreshPromotionModel extends CommandMacro
	{
		private PromotionModel m_model;

		public CmdRefreshPromotionModel(PromotionModel model)
		{
			m_model = model;
		}

		public boolean isRetrySupported()
		{
			return true; // not modifing anything - can be retried
		}

		public void push(Command cmd) throws IOException
		{
			// NOP
		}

		/**
		 * The response holds a model property count and that many (property id, Variant) pairs.
		 * Then comes a state count and, for each state, a property count followed by its pairs.
		 */
		public void pop(Command cmd) throws IOException
		{
			// Get the number of model properties
			final int countProperties = cmd.readInt();
			// Get the model properties
			for (int iProperty = 0; iProperty < countProperties; ++iProperty) {
				// Get the property id
				final int propId = cmd.readInt();
				// Get the property value
				Variant v = Variant.read(cmd);
				// set the property on the model
				m_model.setByPropertyID(propId, v.getData());
			}

			// Retrieve the number of states
			final int stateCount = cmd.readInt();
			PromotionState[] states = null;
			// When the server's state count matches the model's, the existing PromotionState
			// objects are updated in place, matched by position rather than by id. Otherwise new
			// states are created into a fresh array.
			if (stateCount != m_model.getPromotionStates().length) {
				states = new PromotionState[stateCount];
			}
			else {
				states = m_model.getPromotionStates();
			}
			PromotionState state = null;
			for (int iState = 0; iState < stateCount; ++iState) {
				state = null;
				if (states[iState] == null) {
					state = new PromotionState(m_model);
					states[iState] = state;
				}
				else {
					state = states[iState];
				}

				// Retrieve the number of properties for this state
				int countStateProperties = cmd.readInt();
				for (int iStateProperty = 0; iStateProperty < countStateProperties; ++iStateProperty) {
					// Get the property id
					final int propId = cmd.readInt();
					// Get the property value
					Variant v = Variant.read(cmd);
					state.setByPropertyID(propId, v.getData());
				}
				// Each state commits its values as soon as its properties are read; the model
				// commits last, after all states.
				state.resetCache();
			}
			m_model.setPromotionStates(states);
			// commit cached properties
			m_model.resetCache();
		}

		private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10400, "PROJ_CMD_PROMOTION_GET");
		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	/**
	 * Updates the PromotionModel
	 *
	 */
	private static final class CmdUpdatePromotionModel
		extends CommandMacro
	{
		private PromotionModel m_model;

		com.cylavan.PropertyCollection m_pcPM;

		com.cylavan.PropertyCollection m_pcPS;

		/**
		 * Initializes a new instance of the CmdUpdatePromotionModel class.
		 *
		 */
		public CmdUpdatePromotionModel(PromotionModel model)
		{
			m_model = model;
			m_pcPM = this.m_model.getType().getProperties();
			m_pcPS = this.m_model.getServer().getTypes().PROMOTION_STATE.getProperties();
		}

		/**
		 * Gets a value indicating whether retries of this command are supported.
		 *
		 */
		public boolean isRetrySupported()
		{
			return true;
		}

		/**
		 * Pushes the arguments for the command.
		 * Each property is written as its id, a value type code and the value.
		 *
		 * @param cmd The command to receive the arguments.
		 */
		public void push(Command cmd) throws IOException
		{
			// Number of model properties that follow
			final int countPMProperties = 3;
			// countPMProperties must equal the number of (id, type code, value) triples written
			// below. Adding a property without raising it leaves the count out of step with the
			// data.
			cmd.writeInt(countPMProperties);

			// Push the model id.
			cmd.writeInt(getPID(m_pcPM, "ID"));
			// Type code 1 precedes integer values and 4 precedes strings, in both the model and
			// the state records.
			cmd.writeInt(1);
			cmd.writeInt(m_model.getObjectID());

			// push name
			cmd.writeInt(getPID(m_pcPM, "Name"));
			cmd.writeInt(4);
			cmd.writeString(m_model.getName());

			// push description
			cmd.writeInt(getPID(m_pcPM, "Description"));
			cmd.writeInt(4);
			cmd.writeString(m_model.getDescription());

			PromotionState[] states = m_model.getPromotionStates();
			int n = states.length;
			// The number of states comes first. Each state is then sent as its own property count
			// followed by its triples.
			cmd.writeInt(n);
			for (int i = 0; i < n; i++) {
				final int countPSProperties = 4;
				// Must match the four triples written for each state.
				cmd.writeInt(countPSProperties);

				PromotionState state = states[i];

				// Push the state id.
				cmd.writeInt(getPID(m_pcPS, "ID"));
				cmd.writeInt(1);
				cmd.writeInt(state.getObjectID());

				// push name
				cmd.writeInt(getPID(m_pcPS, "Name"));
				cmd.writeInt(4);
				cmd.writeString(state.getName());

				// push description
				cmd.writeInt(getPID(m_pcPS, "Description"));
				cmd.writeInt(4);
				cmd.writeString(state.getDescription());

				// push label id
				cmd.writeInt(getPID(m_pcPS, "LabelID"));
				cmd.writeInt(1);
				// The label is read from the cached value as an Integer id. A state with no label
				// is sent as -1.
				Object value = state.getCachedValue(state.getProperties().LABEL);
				cmd.writeInt((value != null) ? ((Integer) value).intValue() : -1);
			}
		}

		/**
		 * Gets the numeric identifier of a property in a PropertyCollection.
		 *
		 * @param p The PropertyCollection.
		 * @param s The name of the property.
		 * @return The numeric identifier of the property.
		 */
		private int getPID(com.cylavan.PropertyCollection p, String s)
		{
			return p.find(s).getID();
		}

		/**
		 * Pops the response data from the command.
		 *
		 * @param cmd The command to receive the arguments.
		 */
		public void pop(Command cmd) throws IOException
		{
			// NOP --- This command expects no response data.
		}

		private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10401, "PROJ_CMD_PROMOTION_SET");
		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	public String getDebugString()
	{
		StringBuffer sb = new StringBuffer();
		String eol = Platform.getEOL();
		sb.append("*PROMOTION MODEL*" + eol);
		sb.append("ID: " + getObjectID() + eol);
		sb.append("Name: " + getName() + eol);
		sb.append("Description: " + getDescription() + eol);
		sb.append("Created by: " + getCreatedBy() + eol);
		sb.append("Created On: " + getCreatedOn() + eol);

		sb.append("States:" + eol);
		PromotionState[] states = getPromotionStates();
		for (int i = 0; i < states.length; i++) {
			// A missing label is shown as -1, the same value update sends for a state without a
			// label.
			int labelID = (states[i].getLabel() != null) ? states[i].getLabel().getID() : -1;
			sb.append("   ["
				+ states[i].getObjectID() + "] "
				+ states[i].getName() + " "
				+ "(" + states[i].getDescription() + ") "
				+ " label id: " + labelID + " "
				+ "by: " + states[i].getCreatedBy() + " "
				+ "on: " + states[i].getCreatedOn()
				+ eol);
		}

		return sb.toString();
	}

	public String toString()
	{
		return getName();
	}
}
