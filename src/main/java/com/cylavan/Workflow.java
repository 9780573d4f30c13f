/*
 * Parses workflow XML files into a model of steps and rules, then uses that model to answer and
 * enforce questions about view members of the type the workflow covers. loadFromFile builds a
 * Workflow with one Step per value of its enumerated workflow property. Each Step holds a list of
 * Rule objects: required, hidden and disabled properties, authorized users, next-step lists,
 * initial values and dynamic defaults. The Workflow itself holds workflow-wide resource rules.
 * fromStarFlowExtensions checks workflow files out of a dedicated project's folder tree into temp
 * files and registers the results at server, project or view level. At run time the member's first
 * workflow value selects its Step, whose rules drive transition checks, authorization, user pick
 * lists and default assignments. Assigned values are recorded per member inside the Step until
 * unbind clears them.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances are created only by loadFromFile through the private constructor. The step list always
 * keeps the starting step at index 0, and getStartingStep relies on that.
 */
public final class Workflow {
	////////////////////////////////////////////////////////////////////////////////
	// Nested Classes
	////////////////////////////////////////////////////////////////////////////////
	public static class Step {
		//////////////////////////////////////////////////////////////////////////////
		// Constructor
		//////////////////////////////////////////////////////////////////////////////
		Step(Workflow workflow, EnumeratedValue value) {
			// The owning workflow supplies the member type and the workflow property that every
			// member-facing query below compares against, and the server used to resolve users,
			// groups and the logged-in user.
			m_workflow = workflow;
			m_value = value;
		}

		//////////////////////////////////////////////////////////////////////////////
		// Package Methods
		//////////////////////////////////////////////////////////////////////////////
		void addRule(Rule rule) {
			// Rules are kept in insertion order. Transition lookup returns the first satisfied
			// case in that order, and the dynamic-default lookups keep the last rule whose source
			// property matches.
			m_rules.add(rule);
		}
		
		void addRules(Vector rules) {
			m_rules.addAll(rules);
		}


		//////////////////////////////////////////////////////////////////////////////
		// Public Methods
		//////////////////////////////////////////////////////////////////////////////
		public EnumeratedValue getValue() {
			return m_value;
		}
		
		/**
		 * Returns the properties this step requires that the member has not filled in yet. A null
		 * member, a member of another type, or a member whose workflow value belongs to a
		 * different step gets an empty collection that is not marked read-only.
		 */
		public PropertyCollection getRequiredProperties(ViewMember member) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType()) ) {
				return new PropertyCollection();
			}
			// Only the first element of the workflow property's value array is treated as the
			// member's current step.
			if (!m_value.equals(((EnumeratedValue[])member.getValue(m_workflow.getWorkflowProperty()))[0])) {
				return new PropertyCollection();
			}
			// Keying the Hashtable by property collapses duplicates, so a property listed twice
			// under ValidateFields appears once in the result.
			Hashtable list = new Hashtable();
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof RequiredProperty) {
					RequiredProperty a = (RequiredProperty)r;
					// isRequired is true while the member's value is still unset, so a required
					// property drops out of the result as soon as it is filled in.
					if (a.isRequired(member)) {
						list.put(a.getProperty(), a.getProperty());
					}
				}
			}
			
			// create a collection to return
			PropertyCollection req = new PropertyCollection();
			// add properties to the collection stored in the returned hashtable
			// don't need the values; use key instead
			req.addAll(list.keySet(), false);
			// make the collection read-only
			req.setReadOnly(true);
			return req;
		}
		
		/**
		 * Unlike the member overload, this lists every RequiredProperty of the step, whether or
		 * not any member has filled it in, and needs no type or step check.
		 */
		public PropertyCollection getRequiredProperties() {
			Hashtable list = new Hashtable();
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof RequiredProperty) {
					RequiredProperty a = (RequiredProperty)r;
					list.put(a.getProperty(), a.getProperty());
				}
			}		
			// create a collection to return
			PropertyCollection req = new PropertyCollection();
			// add properties to the collection stored in the returned hashtable
			// don't need the values; use key instead
			req.addAll(list.keySet(), false);
			// make the collection read-only
			req.setReadOnly(true);
			return req;
		}	
		
		/**
		 * Compares each value that the initializers recorded for this member against the member's
		 * current value and reports true on the first difference. A member with nothing recorded
		 * in this step reports false.
		 */
		boolean haveInitializationLimitsChanged(TypedResource member) {
			if (m_assignedProperties.containsKey(member)) {
				Hashtable props = (Hashtable)m_assignedProperties.get(member);
				Object[] ks = props.keySet().toArray();
				for (int i = 0; i < ks.length; i++) {
					Property p = (Property)ks[i];
					Object v;
					// Enumerated properties hold arrays, so their first element is compared. This
					// matches the single EnumeratedValue that PossiblePropertyAssignment records
					// for them.
					if ( p instanceof EnumeratedProperty ) {
						v = ((EnumeratedValue[])member.getValue(p))[0];
					} else {
						v = member.getDefaultValue(p);
					}
					if (!v.equals(props.get(p))) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Drops everything recorded for the resource. Afterwards getInitializedProperties returns
		 * an empty collection for it and haveInitializationLimitsChanged reports false.
		 */
		void unbind(TypedResource resource) {
			m_assignedProperties.remove(resource);
		}
		
		/**
		 * Collects the properties listed under DisableControls for this step. It uses the same
		 * type and current-step guards as getRequiredProperties but applies no per-member filter.
		 */
		public PropertyCollection getAccessGrantedProperties(ViewMember member) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType()) ) {
				return new PropertyCollection();
			}
			if (!m_value.equals(((EnumeratedValue[])member.getValue(m_workflow.getWorkflowProperty()))[0])) {
				return new PropertyCollection();
			}
			Hashtable list = new Hashtable();
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof AccessGrantedProperty) {
					AccessGrantedProperty a = (AccessGrantedProperty)r;
					list.put(a.getProperty(), a.getProperty());
				}
			}
			
			// create a collection to return
			PropertyCollection prop = new PropertyCollection();
			// add properties to the collection stored in the returned hashtable
			// don't need the values; use key instead
			prop.addAll(list.keySet(), false);
			// make the collection read-only
			prop.setReadOnly(true);
			return prop;
		}
		
		/**
		 * Collects the properties listed under HideControls for this step.
		 * verifyCanSetPropertyValue rejects writes to any property returned here.
		 */
		public PropertyCollection getAccessDeniedProperties(ViewMember member) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType()) ) {
				return new PropertyCollection();
			}
			if (!m_value.equals(((EnumeratedValue[])member.getValue(m_workflow.getWorkflowProperty()))[0])) {
				return new PropertyCollection();
			}
			Hashtable list = new Hashtable();
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof AccessDeniedProperty) {
					AccessDeniedProperty a = (AccessDeniedProperty)r;
					list.put(a.getProperty(), a.getProperty());
				}
			}		
			// create a collection to return
			PropertyCollection prop = new PropertyCollection();
			// add properties to the collection stored in the returned hashtable
			// don't need the values; use key instead
			prop.addAll(list.keySet(), false);
			// make the collection read-only
			prop.setReadOnly(true);
			return prop;					
		}
		
		/**
		 * A member that has not been saved yet may only move out of the starting step. From any
		 * other step it gets no transitions at all.
		 */
		public EnumeratedValue[] getPermittedStateTransitions(ViewMember member) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType()) ) {
				return new EnumeratedValue[0];
			}
			if ( member.isNew() && !this.equals(m_workflow.getStartingStep()) ) {
				return new EnumeratedValue[0];
			}
			return getPermittedStateTransitionsEx(member);
		}
		
		// Same as getPermittedStateTransitions except doesn't check the member's type
		// or whether it is new
		EnumeratedValue[] getPermittedStateTransitionsEx(ViewMember member) {
			// Conditional lists take priority and are tried in the order the CaseN elements were
			// read. The first satisfied case decides: with Case1 and Case2 both satisfied, only
			// Case1's list is returned.
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof ConditionalPossibleEnumeratedValues) {
					ConditionalPossibleEnumeratedValues c = (ConditionalPossibleEnumeratedValues)r;
					if (c.isSatisfied(member)) {
						return c.getValues();
					}
				}
			}
			// The instanceof exclusion is needed because ConditionalPossibleEnumeratedValues
			// extends PossibleEnumeratedValues. Without it, an unsatisfied case list could be
			// returned as if it were the unconditional NextStep list.
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if ( (r instanceof PossibleEnumeratedValues) &&
					!(r instanceof ConditionalPossibleEnumeratedValues) ) {
					PossibleEnumeratedValues list = (PossibleEnumeratedValues)r;
					return list.getValues();
				}
			}
			// When no case is satisfied and there is no NextStep list, the step permits no
			// transitions.
			return new EnumeratedValue[0];		
		}
		
		/**
		 * Maps the permitted values to Step objects by comparing enum codes as ints. Steps are
		 * collected once through the Hashtable, and the returned array follows the Hashtable's key
		 * order, not the NextStep order in the XML.
		 */
		public Step[] getNextSteps(ViewMember member) {
			EnumeratedValue[] vals = getPermittedStateTransitions(member);
			Hashtable ht = new Hashtable();
			Step[] steps = (Step[])m_workflow.m_steps.toArray(new Step[0]);
			for (int i = 0; i < vals.length; i++) {
				// note: setting steps that match
				for (int j = 0; j < steps.length; j++) {
					if (vals[i].getCode() == steps[j].getValue().getCode()) {
						ht.put(steps[j], steps[j]);
					}
				}
			}		
			return (Step[])ht.keySet().toArray(new Step[0]);
		}
		
		/**
		 * Returns the properties whose values the initializers recorded for this member in this
		 * step, looked up by the resource passed to initialize. The recorded values themselves are
		 * not exposed.
		 */
		public PropertyCollection getInitializedProperties(ViewMember member) {
			if (!m_assignedProperties.containsKey(member)) {
				return new PropertyCollection();
			}
			Hashtable list = (Hashtable)m_assignedProperties.get(member);
			
			// create a collection to return
			PropertyCollection prop = new PropertyCollection();
			// add properties to the collection stored in the returned hashtable
			// don't need the values; use key instead
			prop.addAll(list.keySet(), false);
			// make the collection read-only
			prop.setReadOnly(true);
			return prop;
		}
		
		/**
		 * Builds the pick list of users for a user-valued property. A null member or property, or
		 * a property whose value type is not the user type, gets an empty list.
		 */
		public User[] getPermittedUsers(ViewMember member, ObjectProperty p) {
			if ( (member == null) || (p == null) ) {
				return new User[0];
			}
			if ( !(p.getTypeOfValue() instanceof User.Type )) {
				return new User[0];
			}
			Hashtable users = new Hashtable();
			// Step-level resource rules, read from StepContextLimit, are consulted first. Each
			// rule contributes users only when its property matches p and its view and project
			// context fit the member.
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof PossibleResourceValue) {
					PossibleResourceValue val = (PossibleResourceValue)r;
					fill(val.getResources(member, p), users);
				}	
			}
			// Workflow-wide rules are a fallback, used only when the step's rules produced no user
			// at all. A step whose rules yield even one user fully replaces the workflow-level
			// list.
			if (users.size() == 0) {
				for (int i = 0; i < m_workflow.m_rules.size(); i++) {
					Rule r = (Rule)m_workflow.m_rules.get(i);
					if (r instanceof PossibleResourceValue) {
						PossibleResourceValue val = (PossibleResourceValue)r;
						fill(val.getResources(member, p), users);
					}	
				}				
			}
			// Users reached through several rules, for example named directly and also through a
			// group, collapse into one Hashtable key. verifyIsAuthorized treats an empty result as
			// no restriction.
			return (User[])users.keySet().toArray(new User[0]);
		}
		
		/**
		 * Adds each user as both key and value, so the key set becomes the de-duplicated union of
		 * all rule results.
		 */
		private void fill(User[] users, Hashtable users2) {
			for (int i = 0; i < users.length; i++) {
				users2.put(users[i], users[i]);
			}
		}
		
		/**
		 * Returns true when the member is outside this workflow's type, when the step has no
		 * Authorized entries, or when any Authorized entry matches the logged-in user.
		 */
		public boolean isAuthorized(ViewMember member) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType())) {
				return true;
			}
			boolean val = false;
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof PermittedResource) {
					// val records that at least one Authorized entry exists. Once it is set, a
					// step whose entries all fail returns false instead of true.
					val = true;
					PermittedResource a = (PermittedResource)r;
					if (a.isAuthorized(member)) {
						return true;
					}
				}
			}
			// Example: a step with no PermittedResource rules leaves val false and returns true. A
			// step with two entries that both fail leaves val true and returns false.
			return (val==false);
		}
		
		/**
		 * Applies the step's static initialization defaults without force, so properties the
		 * member already has a value for keep it. It then runs the dynamic defaults keyed on p.
		 */
		void initialize(TypedResource member, Property p) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType())) {
				return;
			}
			for (int i = 0; i < m_rules.size(); i++) {
				Rule r = (Rule)m_rules.get(i);
				if (r instanceof PossiblePropertyAssignment) {
					PossiblePropertyAssignment a = (PossiblePropertyAssignment)r;
					// The shared m_assignedProperties map receives each value the assignment
					// writes, keyed by member and then by property.
					a.initialize(member, false, m_assignedProperties);
				}	
			}
		    dynamicDefaults(member, p);
		}
		
		/**
		 * Runs only the dynamic-default rules whose source property has the same ID as p, and
		 * forces their assignments over existing values.
		 */
		void dynamicDefaults(TypedResource member, Property p) {
			if ( (member == null) || !member.getType().equals(m_workflow.getType())) {
				return;
			}

	    	// must do foreach existing dynamic defaults properties
	    	for (int i = 0; i < m_rules.size(); i++) {
	    		Rule r = (Rule)m_rules.get(i);
				if (r instanceof PossibleDefaultPropertyAssignments) {
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
				    // Several sourceproperty blocks naming the same property each run here, in
				    // rule order, so a later block can overwrite what an earlier one set.
				    if ( a.m_propertyContext.getID() == p.getID() ) {
				    	a.initialize(member, m_assignedProperties);
				    }
				}
			}
		}

	    // List all the possible controlling properties (i.e. (Status, Resolution)) for a particular step
		public PropertyCollection getSourceProperties(){
			PropertyCollection pc = new PropertyCollection();
	    	for (int i = 0; i < m_rules.size(); i++) {
	    		Rule r = (Rule)m_rules.get(i);
				if (r instanceof PossibleDefaultPropertyAssignments) {
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
					pc.add(a.m_propertyContext);
				}	
			} 
	    	// make the collection read-only
	    	pc.setReadOnly(true);	
	    	return pc;
		}

		// List all the possible affected properties (i.e. (Severity, Build) for a particular source property) for a particular step
		public PropertyCollection getTargetProperties(Property target, Object controlValueObj){
			PropertyCollection pc = new PropertyCollection();
			if (target == null) {
		    	pc.setReadOnly(true);	
		    	return pc;
			}
			PossibleDefaultPropertyAssignments ppd = null;
	    	// The loop does not stop at the first match, so when two sourceproperty blocks name
	    	// the same property, the later one is used.
	    	for (int i = 0; i < m_rules.size(); i++) {
	    		Rule r = (Rule)m_rules.get(i); 
					
				if (r instanceof PossibleDefaultPropertyAssignments) {
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
	    			if ( a.m_propertyContext.getID() == target.getID() ) {
	    				ppd = a;
					}	
				}
			}
        
			// get the name of the enum value in the string since m_assignments is a key-value hash.
			String controlValueString = Rule.OTHERWISE;
			if (controlValueObj != null && controlValueObj instanceof EnumeratedValue) {
				controlValueString = ((EnumeratedValue)controlValueObj).getDisplayNameTranslations().getDefault();
			}

			// get the vector for the control value from the property collection
			Vector resultConstraints = (Vector)ppd.m_assignments.get(controlValueString);
			Hashtable ht = new Hashtable();
			// A control value with no block leaves the Hashtable empty, which yields an empty
			// read-only collection.
			if (resultConstraints != null){
				// goes through the vector and finds the properties affected
				Constraint[] cons = (Constraint[])resultConstraints.toArray(new Constraint[0]);
				for (int ii=0; ii<cons.length; ii++){					
			        // Properties are gathered as Hashtable keys, so a property that is both set
			        // and enumeration-limited in the same block appears once.
			        ht.put(cons[ii].m_propertyContext,java.lang.Boolean.TRUE);					    	
				}
			}			
	        pc = new PropertyCollection( (Property[])ht.keySet().toArray(new Property[0]) );
	    	pc.setReadOnly(true);	
	    	return pc;
		}
		
		/**
		 * Reports the include-selected flag of the enumLimitation for enumPropertyContext in the
		 * block chosen by the control value. Returns false when either property argument is null
		 * or no such limitation exists in that block.
		 */
		public boolean includeSelectedValue(Property target, Object controlValueObj, EnumeratedProperty enumPropertyContext)
		{
			// target or enum property cannot be null
			if (target == null || enumPropertyContext == null) return false;
			
			PossibleDefaultPropertyAssignments ppd = null;
			for(int i = 0; i < m_rules.size(); ++i)
			{
				Rule r = (Rule)m_rules.get(i);
				if ((r instanceof PossibleDefaultPropertyAssignments))
				{
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
					if (a.m_propertyContext.getID() == target.getID())
					{
						ppd = a;
					}
				}
			}
			
			// get the name of the enum value in the string since m_assignments is a key-value hash.
			String controlValueString = Rule.OTHERWISE;
			// The control value is turned into the string used as the whenequals value attribute
			// in the XML. Enumerated values map to their default display name, numbers to
			// toString, and users and labels to their name. Example: Integer 5 maps to the key "5"
			// and Double 2.5 to "2.5".
			if (controlValueObj != null)
			{
				if (controlValueObj instanceof EnumeratedValue)
				{
					controlValueString = ((EnumeratedValue)controlValueObj).getDisplayNameTranslations().getDefault();
				}
				else if (controlValueObj instanceof String)
				{
					controlValueString = (String)controlValueObj;
				}
				else if (controlValueObj instanceof Integer)
				{
					controlValueString = ((Integer)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Long)
				{
					controlValueString = ((Long)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Double)
				{
					controlValueString = ((Double)controlValueObj).toString();
				}
				else if (controlValueObj instanceof com.cylavan.User)
				{
					User u = (User)controlValueObj;
					controlValueString = u.getName();
				}
				else if (controlValueObj instanceof com.cylavan.Label)
				{
					Label l = (Label)controlValueObj;
					// The next-build label is keyed by its numeric ID written as text, not by its
					// label name.
					if (l.getID() == Label.NEXT_BUILD.getID()) // check to see if it's the fake Next Build object
					{
						controlValueString = Integer.toString(Label.NEXT_BUILD.getID());
					}
					else
					{
						controlValueString = l.getName();
					}
				}
			}

			// get the vector for the control value from the property collection
			Vector resultConstraints = (Vector)ppd.m_assignments.get(controlValueString);
			if (resultConstraints != null)
			{
				// goes through the vector and finds the properties affected
				Constraint[] cons = (Constraint[])resultConstraints.toArray(new Constraint[0]);
				// Each enumvalue of an enumLimitation becomes its own EnumerationLimit carrying
				// the same flag, so returning the first match for the property is enough.
				for (int i = 0; i < cons.length; ++i)
				{
					if (cons[i] instanceof EnumerationLimit)
					{
						EnumerationLimit el = (EnumerationLimit)cons[i];
						if (el.m_propertyContext.getID() == enumPropertyContext.getID())
						{
							return el.m_includeSelected;
						}
					}
				}
			}			

			return false;
		}

		/**
		 * Returns the values of enumPropertyContext allowed by the enumLimitation entries of the
		 * block chosen by the control value. Returns an empty array when either property argument
		 * is null or the block has no limits for that property.
		 */
		public EnumeratedValue[] getSelectableValues(Property target, Object controlValueObj, EnumeratedProperty enumPropertyContext)
		{
			// target or enum property cannot be null, otherwise we return an empty list
			if (target == null || enumPropertyContext == null) return new EnumeratedValue[]{};

			PossibleDefaultPropertyAssignments ppd = null;
			for(int i = 0; i < m_rules.size(); ++i)
			{
				Rule r = (Rule)m_rules.get(i);
				if ((r instanceof PossibleDefaultPropertyAssignments))
				{
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
					if (a.m_propertyContext.getID() == target.getID())
					{
						ppd = a;
					}
				}
			}

			// get the name of the enum value in the string since m_assignments is a key-value hash.
			String controlValueString = Rule.OTHERWISE;
			if (controlValueObj != null)
			{
				if (controlValueObj instanceof EnumeratedValue)
				{
					controlValueString = ((EnumeratedValue)controlValueObj).getDisplayNameTranslations().getDefault();
				}
				else if (controlValueObj instanceof String)
				{
					controlValueString = (String)controlValueObj;
				}
				else if (controlValueObj instanceof Integer)
				{
					controlValueString = ((Integer)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Long)
				{
					controlValueString = ((Long)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Double)
				{
					controlValueString = ((Double)controlValueObj).toString();
				}
				else if (controlValueObj instanceof com.cylavan.User)
				{
					User u = (User)controlValueObj;
					controlValueString = u.getName();
				}
				else if (controlValueObj instanceof com.cylavan.Label)
				{
					Label l = (Label)controlValueObj;
					if (l.getID() == Label.NEXT_BUILD.getID()) // check to see if it's the fake Next Build object
					{
						controlValueString = Integer.toString(Label.NEXT_BUILD.getID());
					}
					else
					{
						controlValueString = l.getName();
					}
				}
			}

			// get the vector for the control value from the property collection
			Vector resultConstraints = (Vector)ppd.m_assignments.get(controlValueString);
			Hashtable ht = new Hashtable();
			if (resultConstraints != null)
			{
				// goes through the vector and finds the properties affected
				Constraint[] cons = (Constraint[])resultConstraints.toArray(new Constraint[0]);
				for (int i = 0; i < cons.length; ++i)
				{
					if (cons[i] instanceof EnumerationLimit)
					{
						EnumerationLimit el = (EnumerationLimit)cons[i];
						if (el.m_propertyContext.getID() == enumPropertyContext.getID())
						{
							// create a key from the enum value id and put into hashtable
							Integer code = new Integer(el.m_value.getCode());
							ht.put(code, java.lang.Boolean.TRUE);
						}
					}
				}
			}			

			// sort the values in the enum property, then go thru each value, 
			// seeing if it's in the hashtable, and if so, add to enum vector to return
			EnumeratedValue[] allValues = enumPropertyContext.getSortedValues();
			Vector enums = new Vector();
			// The result follows the property's sorted order, not the order of the enumvalue
			// elements in the XML. Example: limits listing codes 3 then 1 come back in whatever
			// order getSortedValues puts 1 and 3.
			for (int i = 0; i < allValues.length; ++i)
			{
				Integer code = new Integer(allValues[i].getCode());
				if (ht.containsKey(code))
				{
					enums.add(allValues[i]);
				}
			}

			return (EnumeratedValue[])enums.toArray(new EnumeratedValue[0]);
		}

		/**
		 * Looks up the set value for propertyToAssign in the block chosen by the control value.
		 * When bResolveToObject is true it turns the text into a typed object; otherwise it mostly
		 * returns the raw text. Returns null when either property argument is null or nothing
		 * matches.
		 */
		public Object getAssignableValue(Property target, Object controlValueObj, Property propertyToAssign, boolean bResolveToObject)
		{
			// target or property to assign cannot be null, otherwise we return null
			if (target == null || propertyToAssign == null) return null;

			PossibleDefaultPropertyAssignments ppd = null;
			for(int i = 0; i < m_rules.size(); ++i)
			{
				Rule r = (Rule)m_rules.get(i);
				if ((r instanceof PossibleDefaultPropertyAssignments))
				{
					PossibleDefaultPropertyAssignments a = (PossibleDefaultPropertyAssignments)r;
					if (a.m_propertyContext.getID() == target.getID())
					{
						ppd = a;
					}
				}
			}

			// get the name of the enum value in the string since m_assignments is a key-value hash.
			String controlValueString = Rule.OTHERWISE;
			if (controlValueObj != null)
			{
				if (controlValueObj instanceof EnumeratedValue)
				{
					controlValueString = ((EnumeratedValue)controlValueObj).getDisplayNameTranslations().getDefault();
				}
				else if (controlValueObj instanceof String)
				{
					controlValueString = (String)controlValueObj;
				}
				else if (controlValueObj instanceof Integer)
				{
					controlValueString = ((Integer)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Long)
				{
					controlValueString = ((Long)controlValueObj).toString();
				}
				else if (controlValueObj instanceof Double)
				{
					controlValueString = ((Double)controlValueObj).toString();
				}
				else if (controlValueObj instanceof com.cylavan.User)
				{
					User u = (User)controlValueObj;
					controlValueString = u.getName();
				}
				else if (controlValueObj instanceof com.cylavan.Label)
				{
					Label l = (Label)controlValueObj;
					if (l.getID() == Label.NEXT_BUILD.getID()) // check to see if it's the fake Next Build object
					{
						controlValueString = Integer.toString(Label.NEXT_BUILD.getID());
					}
					else
					{
						controlValueString = l.getName();
					}
				}
			}

			// loop thru rules to get to the possible property assignments
			Vector resultConstraints = (Vector)ppd.m_assignments.get(controlValueString);
			if (resultConstraints != null)
			{
				// goes through the vector and finds the properties affected
				Constraint[] cons = (Constraint[])resultConstraints.toArray(new Constraint[0]);
				for (int i = 0; i < cons.length; ++i)
				{
					if (cons[i] instanceof PossiblePropertyAssignment)
					{
						PossiblePropertyAssignment a = (PossiblePropertyAssignment)cons[i];
						if (a.m_propertyContext.getID() == propertyToAssign.getID())
						{
							String val = a.m_value;

							// return the property to directly assign the value; e.g. " if Responsibility is unassigned, assign to Severity"
							// if flag to resolve is on, we return the actual object of the property assignment
							if (val.equals("{{ResponsibilityResolved}}") || (val.startsWith("{{") && val.endsWith("}}")) || val.equals(Rule.ORIGINATOR) || val.equals(Rule.OLD_ORIGINATOR))
							{
								return val;
							}
							else if (val.equals(Rule.CURRENT_TIME))
							{
								if (bResolveToObject)
								{
									return new Date();
								}
								else
								{
									return val;
								}
							}
							else if (val.equals(Rule.CURRENT_USER))
							{
								// Resolution returns the logged-in User object here, whereas
								// PossiblePropertyAssignment.initialize stores that user's integer
								// ID.
								if (bResolveToObject)
								{
									return m_workflow.getType().getServer().getLoggedInUser();
								}
								else
								{
									return val;
								}
							}
							else if (propertyToAssign instanceof IntegerProperty)
							{
								// Numeric properties are parsed in both modes. Text that is not a
								// number makes the constructor throw NumberFormatException.
								return new Integer(val);
							}
							else if (propertyToAssign instanceof LongIntegerProperty)
							{
								return new Long(val);
							}
							else if (propertyToAssign instanceof DoubleProperty)
							{
								return new Double(val);
							}
							else if (propertyToAssign instanceof EnumeratedProperty)
							{
								// Enumerated text is matched to a value by its default display
								// name. If no value matches, control falls through to the raw-text
								// return after the chain.
								if (bResolveToObject)
								{
									EnumeratedProperty em = (EnumeratedProperty)propertyToAssign;
									EnumeratedValue[] values = em.getAllValues();
									for (int j = 0; j < values.length; ++j)
									{
										EnumeratedValue ev = values[j];
										String mtStr = ev.getDisplayNameTranslations().getDefault();
										if (mtStr.equals(val))
										{
											return ev;
										}
									}
								}
								else
								{
									return val;
								}
							}
							else if (propertyToAssign instanceof ObjectProperty)
							{
								if (bResolveToObject)
								{
									ObjectProperty p = (ObjectProperty)propertyToAssign;
									Type t = p.getTypeOfValue();
									// User names match ignoring case. For labels, only the literal
									// Next Build resolves to an object; other label names fall
									// back to the raw text.
									if (t instanceof User.Type)
									{
										User[] users = m_workflow.getType().getServer().getUsers();
										for (int j = 0; j < users.length; ++j)
										{
											if (users[j].getName().equalsIgnoreCase(val))
											{
												return users[j];
											}
										}		
									}
									else if (t instanceof Label.Type)
									{
										if (val.equalsIgnoreCase("Next Build"))
										{
											return Label.NEXT_BUILD;
										}
									}
								}
								else
								{
									return val;
								}
							}
							else
							{
								return val;
							}
							// nothing could be resolved; fall back to the raw value
							return val;
						}
					}
				}
			}

			// Also reached when the block exists but contains no set element for propertyToAssign.
			return null;
		}
		
		/**
		 * Back reference used for the member type, the workflow property and the server.
		 */
		private Workflow m_workflow;
		/**
		 * The workflow property value this step stands for. Members whose first workflow value
		 * equals it are in this step.
		 */
		private EnumeratedValue m_value;
		/**
		 * Rules of every kind for this step; each query picks out the kinds it needs with
		 * instanceof.
		 */
		private Vector m_rules = new Vector();
		/**
		 * Maps each initialized resource to a Hashtable from Property to the value written. It is
		 * filled by PossiblePropertyAssignment.initialize and emptied per resource by unbind.
		 */
		private Hashtable m_assignedProperties = new Hashtable();
	} // end Step class
	
	/**
	 * Base for all rule kinds. It carries only the workflow back reference and the special tokens
	 * that XML texts may contain.
	 */
	private static abstract class Rule
	{
	    Rule(Workflow workflow) {
	        m_workflow = workflow;
	    }
	    
	    protected final static String END_USER				= "<all>";
	    protected final static String ORIGINATOR		= "<Entered By>";
	    protected final static String OLD_ORIGINATOR	= "<originator>";
	    protected final static String CURRENT_USER		= "<current user>";
	    protected final static String CURRENT_TIME		= "<current time>";
	    protected final static String NONE				= "<none>";
	    protected final static String OTHERWISE			= "<otherwise>";
	    /**
	     * In the initializers and the conditional next-step check, this token is tested before the
	     * generic {{name}} pattern. It also fits that pattern but resolves to the Responsibility
	     * property.
	     */
	    protected final static String RESPONSIBILITY_RESOLVED = "{{ResponsibilityResolved}}";
	    
		protected Workflow m_workflow;
	}

	/**
	 * Adds the property a rule applies to. Every concrete rule sets it except PermittedResource
	 * and the unconditional PossibleEnumeratedValues.
	 */
	private static abstract class Constraint extends Rule {
		Constraint(Workflow workflow) {
		    super(workflow);
		}
		
		protected Property m_propertyContext;
	}

	/**
	 * A property listed under HideControls for a step.
	 */
	private static final class AccessDeniedProperty extends Constraint {
		AccessDeniedProperty(Workflow workflow, Property p) {
		    super(workflow);
			m_propertyContext = p;
		}
		
		Property getProperty() {
			return m_propertyContext;
		}
		
	}

	/**
	 * A property listed under DisableControls for a step.
	 */
	private static final class AccessGrantedProperty extends Constraint {
		AccessGrantedProperty(Workflow workflow, Property p) {
		    super(workflow);
			m_propertyContext = p;
		}
		
		Property getProperty() {
			return m_propertyContext;
		}
		
	}

	/**
	 * One Authorized entry of a step: a user name, a group name, a {{property}} reference, or one
	 * of the <all> and originator tokens.
	 */
	private final static class PermittedResource extends Constraint {
		PermittedResource(Workflow workflow, String resource) {
		    super(workflow);
			m_value = resource;
		}
		
		/**
		 * Tries matches in order. First <all> or the logged-in user's exact name. Then membership
		 * in an active group whose name matches ignoring case. Then member properties that hold
		 * the logged-in user.
		 */
		boolean isAuthorized(TypedResource member) {
			Server svr = m_workflow.getType().getServer();
			User u = svr.getLoggedInUser();
			if (m_value.equals(END_USER) || u.getName().equals(m_value)) {
				return true;
			}
			Group[] groups = svr.getActiveGroups();
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].getName().equalsIgnoreCase(m_value)) {
					if (u.isMemberOf(groups[i])) {
						return true;
					}
				}
			}
			// For {{name}}, the member's named property must hold the logged-in user. When no
			// property is named ResponsibilityResolved, the following check looks at the
			// Responsibility property instead.
			if (m_value.startsWith("{{") && m_value.endsWith("}}")) {
				String name = m_value.substring(2, m_value.length()-2);
				Property p = m_workflow.getType().getProperties().find(name);
				if (p != null ) {
				    if (member.getValue(p).equals(u)) {
						return true;
					}
				}
				if (name.equals("ResponsibilityResolved")) {
					p = m_workflow.getType().getProperties().find("Responsibility");
					if (p != null ) {
					    if (member.getValue(p).equals(u)) {
						    return true;
					    }
					}
				}
			} else if (m_value.equals(ORIGINATOR) || m_value.equals(OLD_ORIGINATOR)) {
				// The originator tokens authorize the user stored in the member's CreatedUserID
				// property.
				Property p = m_workflow.getType().getProperties().find("CreatedUserID");
				if (p != null ) {
				    if (member.getValue(p).equals(u)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * These have the same texts as the Rule constants they hide, so comparisons behave the
		 * same either way.
		 */
		private final static String END_USER		= "<all>";
		private final static String ORIGINATOR		= "<Entered By>";
		private final static String OLD_ORIGINATOR	= "<originator>";
		private String m_value;
	}

	/**
	 * A property listed under ValidateFields. While it is unset, the member's current step reports
	 * it as required and canUpdate returns false.
	 */
	private final static class RequiredProperty extends Constraint {
		RequiredProperty(Workflow workflow, Property p) {
		    super(workflow);
			m_propertyContext = p;
		}
		
		Property getProperty() {
			return m_propertyContext;
		}
		
		/**
		 * Treats as missing: null, an empty string, Integer -1 for an object-valued property, and
		 * the not-set markers of Date and DateTime. Example: an object property whose default
		 * value is Integer -1 is reported as required, while 0 is not.
		 */
		boolean isRequired(TypedResource member) {
			Object v = member.getDefaultValue(m_propertyContext);
			return ( (v == null) || (v instanceof String && ((String)v).length()==0) ||
				     (m_propertyContext instanceof ObjectProperty && v instanceof Integer && ((Integer)v).intValue() == -1) ||
                     (v instanceof Date && ((Date)v).equals(Date.VALUE_NOT_SET)) ||
                     (v instanceof DateTime && ((DateTime)v).equals(DateTime.VALUE_NOT_SET)) );
		}
		
	}
	
	/**
	 * One allowed value for a user-valued property, taken from a context-limit list and optionally
	 * tied to a project or view.
	 */
	private final static class PossibleResourceValue extends Constraint {
		PossibleResourceValue(Workflow workflow, Property p, String value) {
		    super(workflow);
			m_propertyContext = p;
			m_value = value;
		}
		
		/**
		 * Set by getContextLimits for ProjectContextLimit entries. Null means the rule applies in
		 * any project.
		 */
		void setContext(Project project) {
			m_projectContext = project;
		}
		
		/**
		 * Set for ViewContextLimit entries. Null means the rule applies in any view.
		 */
		void setContext(View view) {
			m_viewContext = view;
		}
		
		/**
		 * Returns the users this entry allows for property p on the member. Returns an empty array
		 * when the entry is for another property or its view or project context does not match.
		 */
		User[] getResources(TypedResource member, Property p) {
			if (!p.equals(m_propertyContext)) {
				return new User[0];
			}
			// The view and project filters apply only to view members; other resources pass them.
			if ( (m_viewContext != null) && (member instanceof ViewMember) &&
			     (!m_viewContext.equals(((ViewMember)member).getView())) ) {
				return new User[0];
			}
			if ( (m_projectContext != null) && (member instanceof ViewMember) &&
			     (!m_projectContext.equals(((ViewMember)member).getView().getProject())) ) {
				return new User[0];
			}
			Server svr = m_workflow.getType().getServer();
			User[] users = svr.getActiveUsers();
			// shortcut: see if we got lucky and ran across a user before a group
			for (int i = 0; i < users.length; i++) {
				if (users[i].getName().equalsIgnoreCase(m_value)) {
					return new User[] {users[i]};
				}
			}
			// A user whose name matches wins over a group with the same name. A matching group
			// returns its whole membership.
			Group[] groups = svr.getActiveGroups();
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].getName().equalsIgnoreCase(m_value)) {
					return groups[i].getUsers();
				}
			}
			// A {{name}} reference yields the user held in that member property, or nobody if the
			// property holds something else.
			if (m_value.startsWith("{{") && m_value.endsWith("}}")) {
				String name = m_value.substring(2, m_value.length()-2);
				Property prop = m_workflow.getType().getProperties().find(name);
				if (prop != null ) {
				    if (member.getValue(prop) instanceof User) {
						return new User[] {(User)member.getValue(prop)};
					}
					return new User[0];
				}
			    // code used to support "{{ResponsibilityResolved}}"
			    if ( !name.equals("ResponsibilityResolved")) {
            	    // An unknown property name other than ResponsibilityResolved is treated as a
            	    // corrupt workflow file and throws.
            	    throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
			                                Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {name}));
			    }
				prop = m_workflow.getType().getProperties().find("Responsibility");
				if (prop != null ) {
				    if (member.getValue(prop) instanceof User) {
					    return new User[] {(User)member.getValue(prop)};
				    }
			    }
			} else if (m_value.equals(END_USER)) {
				// <all> expands to every active user on the server.
				return svr.getActiveUsers();
			} else if (m_value.equals(ORIGINATOR) || m_value.equals(OLD_ORIGINATOR)) {
				Property prop = m_workflow.getType().getProperties().find("CreatedUserID");
				if (prop != null ) {
				    if (member.getValue(prop) instanceof User) {
						return new User[] {(User)member.getValue(prop)};
					}
				}
			}
			// Names that match no active user or group and no token allow nobody.
			return new User[0];
		}
		
		private final static String END_USER		= "<all>";
		private final static String ORIGINATOR		= "<Entered By>";
		private final static String OLD_ORIGINATOR	= "<originator>";
		private String m_value;
		private Project m_projectContext;
		private View m_viewContext;
	}
	
	/**
	 * One allowed enumerated value for an enumLimitation inside a dynamic-default block.
	 * m_includeSelected is shared by all values read from the same enumLimitation element.
	 */
	private final static class EnumerationLimit extends Constraint {
	    EnumerationLimit(Workflow workflow, Property p, EnumeratedValue value, boolean includeSelected)
	    {
	        super(workflow);
			m_value = value;
			m_propertyContext = p;
			m_includeSelected = includeSelected;
	    }

	    private EnumeratedValue m_value;
		private boolean m_includeSelected;
	}

	/**
	 * A property assignment whose value is still the text from the XML. It serves both
	 * initialization_defaults entries and set elements inside dynamic defaults.
	 */
	private final static class PossiblePropertyAssignment extends Constraint {
		PossiblePropertyAssignment(Workflow workflow, Property p, String value) {
		    super(workflow);
			m_value = value;
			m_propertyContext = p;
		}
		
		/**
		 * Resolves the text to a value for the resource, writes it with setValueEx and records it
		 * in assignedProperties. Without force, a resource that already has a value for the
		 * property is left alone and nothing is recorded.
		 */
		void initialize(TypedResource resource, boolean force, Hashtable assignedProperties) {
			if ( !force ) {
				if ( resource.hasValue(m_propertyContext.getName()) ) {
					return;
				}
			}
			Object val = m_value;
			// Tested before the generic {{name}} case, because that case would look up a property
			// literally named ResponsibilityResolved.
			if (m_value.equals(RESPONSIBILITY_RESOLVED)) {
				Property prop = m_workflow.getType().getProperties().find("Responsibility");
				if (prop != null) {
					val = resource.getValue(prop);
				} else {
				    // code used to support "{{ResponsibilityResolved}}"
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
				}
			} else if (m_value.startsWith("{{") && m_value.endsWith("}}")) {
				// {{name}} copies the current value of the named property. A name with no matching
				// property is reported as a corrupt file.
				String name = m_value.substring(2, m_value.length()-2);
				Property prop = m_workflow.getType().getProperties().find(name);
				if (prop != null) {
					val = resource.getValue(prop);
				} else {       	
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {name}));
				}
			} else if (m_value.equals(ORIGINATOR) || m_value.equals(OLD_ORIGINATOR)) {
				Property prop = m_workflow.getType().getProperties().find("CreatedUserID");
				if (prop != null) {
					val = resource.getValue(prop);
				} else {
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                          Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
				}
			} else if (m_value.equals(CURRENT_TIME)) {
				val = new Date();
			} else if (m_value.equals(CURRENT_USER)) {
				// The user is stored by integer ID, as named users are below, not as a User
				// object.
				val = m_workflow.getType().getServer().getLoggedInUser();
				val = new Integer(((User)val).getID());
			} else if (m_propertyContext instanceof IntegerProperty) {
				val = new Integer(m_value);
			} else if (m_propertyContext instanceof LongIntegerProperty) {
				val = new Long(m_value);
			} else if (m_propertyContext instanceof DoubleProperty) {
				val = new Double(m_value);
			} else if (m_propertyContext instanceof EnumeratedProperty) {
				// Display names are compared through the default translation. The loop does not
				// stop, so with duplicate names the last value wins; no match throws.
				boolean found = false;
				EnumeratedValue[] values2 = ((EnumeratedProperty)m_propertyContext).getAllValues();
				for (int j = 0; j < values2.length; j++) {
					if (values2[j].getDisplayNameTranslations().getDefault().equals(m_value)) {
						found = true;
						val = values2[j];
					}
				}
				if ( !found ) {
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
								                             Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
				}
			} else if (m_propertyContext instanceof ObjectProperty) {
				ObjectProperty p = (ObjectProperty)m_propertyContext;
				Type t = p.getTypeOfValue();
				if (t instanceof User.Type) {
					boolean found = false;
					User[] users = m_workflow.getType().getServer().getUsers();
					for (int j = 0; j < users.length; j++) {
						if (users[j].getName().equalsIgnoreCase(m_value)) {
							found = true;
							val = new Integer (users[j].getID());
						}
					}
					if ( !found ) {
                		throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                 Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
					}
				} else if (t instanceof Label.Type) {
					// Labels are resolved only for view members, because they come from the
					// member's view. For other resources val stays the raw text.
					if (resource instanceof ViewMember) {
						if (m_value.equalsIgnoreCase("Next Build")) {
							val = new Integer(Label.NEXT_BUILD.getID());							
						} else {
							View v = ((ViewMember)resource).getView();
							boolean found = false;
							Label[] labels = v.getLabels();
							for (int j = 0; j < labels.length; j++) {
								if (labels[j].getName().equalsIgnoreCase(m_value)) {
									found = true;
									val = new Integer(labels[j].getID());
								}
							}
							if ( !found ) {
                                throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
                                                            Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
							}
						}
					}
				}
			}
			// The force flag is passed on to setValueEx. The value is recorded even when it equals
			// what the resource already held, and later feeds haveInitializationLimitsChanged and
			// getInitializedProperties.
			resource.setValueEx(m_propertyContext, val, force);
			if (!assignedProperties.containsKey(resource)) {
				assignedProperties.put(resource, new Hashtable());
			}
			((Hashtable)assignedProperties.get(resource)).put(m_propertyContext, val);
		}
		
		private String m_value;
	}

	/**
	 * The dynamicdefaults rule for one source property. Each whenequals value, or <otherwise>,
	 * maps to the set and enumLimitation constraints that apply when the source property has that
	 * value.
	 */
	private final static class PossibleDefaultPropertyAssignments extends Constraint {
		PossibleDefaultPropertyAssignments(Workflow workflow, Property p) {
		    super(workflow);
			m_propertyContext = p;
		}
		
		/**
		 * A second block with the same condition text replaces the first.
		 */
		void assign(String condition, Vector assignments) {
			m_assignments.put(condition, assignments);
		}
		
		/**
		 * Tries every condition key against the resource and applies each match with force. The
		 * <otherwise> block runs only when nothing matched. Hashtable keys come back in no fixed
		 * order, so when two matching blocks set the same property, XML order does not decide the
		 * winner.
		 */
		void initialize(TypedResource resource, Hashtable assignedProperties) {
        	Property pResponsibility = m_workflow.getType().getProperties().find("Responsibility");
        	Property pComplete       = m_workflow.getType().getProperties().find("CreatedUserID");
        	
        	
			Object[] c = m_assignments.keySet().toArray();
			boolean oneActualMatch = false;
			for (int i = 0; i < c.length; i++) {
				String s = (String)c[i];
				
				// Example for a text source property with keys {abc, <otherwise>}: value abc
				// applies abc's block and skips <otherwise>, while value xyz matches nothing and
				// applies <otherwise>.
				if (s.equals(OTHERWISE)) {
					// save the otherwises for later
					continue;
					
				} else if (s.equals(NONE) && !resource.hasValue(m_propertyContext.getName())) {
					// check for <none> if property for the particular type is empty or the default value
					oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
				
				} else if (s.equals(RESPONSIBILITY_RESOLVED) && resource.getValue(m_propertyContext).equals(resource.getValue(pResponsibility))) {
					// check for {{ResponsibilityResolved}} if Responsibility property is the same as the property checking for assignment value
					oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
				
				} else if (s.startsWith("{{") && s.endsWith("}}") &&
						resource.getValue(m_workflow.getType().getProperties().find(s.substring(2, s.length() - 2))).equals(resource.getValue(m_propertyContext))) {
					// check for {{ABC}} if ABC property is the same as the property checking for assignment value
					oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					
				} else if ((s.equals(ORIGINATOR) || s.equals(OLD_ORIGINATOR)) &&
						resource.getValue(pComplete).equals(resource.getValue(m_propertyContext))) {
			    	oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					
				} else if (!s.equals(NONE) && !s.equals(RESPONSIBILITY_RESOLVED) && !(s.startsWith("{{") && s.endsWith("}}")) &&
						!s.equals(ORIGINATOR) && !s.equals(OLD_ORIGINATOR)) {
					// check for a specific value in a particular type with query property	
					
					if (m_propertyContext instanceof EnumeratedProperty) {
						EnumeratedProperty p = (EnumeratedProperty)m_propertyContext;
						EnumeratedValue[] values2 = p.getAllValues();
						for (int j = 0; j < values2.length; j++) {
							if (values2[j].getDisplayNameTranslations().getDefault().equals(s)) {
								oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
							}
						}					
					} else if (m_propertyContext instanceof TextProperty &&
							resource.getValue(m_propertyContext).equals(s)) {
						oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					} else if (m_propertyContext instanceof IntegerProperty &&
							resource.getValue(m_propertyContext).equals(new Integer(s))) {
						// Reached when the key parsed as an Integer equals the member's value, for
						// example key "7" against 7. A non-numeric key for a numeric property
						// throws NumberFormatException from the parse.
						oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					} else if (m_propertyContext instanceof LongIntegerProperty &&
							resource.getValue(m_propertyContext).equals(new Long(s))) {
						oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					} else if (m_propertyContext instanceof DoubleProperty &&
							resource.getValue(m_propertyContext).equals(new Double(s))) {
						oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
					} else if (m_propertyContext instanceof ObjectProperty) {
						ObjectProperty p = (ObjectProperty)m_propertyContext;
						Type t = p.getTypeOfValue();
						if (t instanceof User.Type) {
							User[] users = m_workflow.getType().getServer().getUsers();
							for (int j = 0; j < users.length; j++) {
								if (users[j].getName().equalsIgnoreCase(s)) {
									oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
								}
							}						
						} else if (t instanceof Label.Type) {
							if (resource instanceof ViewMember) {
								if (s.equalsIgnoreCase("Next Build")) {
									oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);	
								} else {
									View v = ((ViewMember)resource).getView();
									Label[] labels = v.getLabels();
									for (int j = 0; j < labels.length; j++) {
										if (labels[j].getName().equalsIgnoreCase(s)) {
											oneActualMatch = assign(resource, (Vector)m_assignments.get(s), assignedProperties);
										}
									}
								}
							}
						}
					}
				}
				
			} // end of for loop
			
			// assign to "<otherwise>" if no patterns matched.
			if (!oneActualMatch && m_assignments.containsKey(OTHERWISE)) {
				// The otherwise block is applied at most once, after all keys have been tried,
				// whatever order the Hashtable returned them in.
				assign(resource, (Vector)m_assignments.get(OTHERWISE), assignedProperties);
			}
		}
		
		/**
		 * Forces every set in the block and always reports a match. enumLimitation entries are
		 * skipped here; only includeSelectedValue and getSelectableValues read them.
		 */
		private boolean assign(TypedResource resource, Vector assignments, Hashtable assignedProperties) {
			for (int i = 0; i < assignments.size(); i++) {
				Constraint a = (Constraint)assignments.get(i);
				if (a instanceof PossiblePropertyAssignment) {
					((PossiblePropertyAssignment)a).initialize(resource, true, assignedProperties);
				}
			}
			return true;
		}
		
		/**
		 * Keys are the whenequals value texts or <otherwise>. Values are Vectors of
		 * PossiblePropertyAssignment and EnumerationLimit.
		 */
		private Hashtable m_assignments = new Hashtable(); // key = condition, value = Vector;		
	}
	
	/**
	 * An unconditional NextStep list. Its values are copied into an array once, at construction.
	 */
	private static class PossibleEnumeratedValues extends Constraint {
		PossibleEnumeratedValues(Workflow workflow, Vector vals) {
		    super(workflow);
			m_values = (EnumeratedValue[])vals.toArray(new EnumeratedValue[0]);
		}
		
		EnumeratedValue[] getValues() {
			return m_values;
		}
		
		private EnumeratedValue[] m_values;
	}

	/**
	 * A CaseNCondition and CaseNNextStep pair. The list applies when the case field,
	 * m_propertyContext, has the value described by m_value.
	 */
	private final static class ConditionalPossibleEnumeratedValues extends PossibleEnumeratedValues {
		ConditionalPossibleEnumeratedValues(Workflow workflow, Vector vals, Property p, String value) {
		    super(workflow, vals);
			m_propertyContext = p;
			m_value = value;
		}

		boolean isSatisfied(TypedResource resource) {
			Object val = m_value;
			if (m_value.equals(RESPONSIBILITY_RESOLVED)) {
				val = m_workflow.getType().getProperties().find("Responsibility");
			} else if (m_value.startsWith("{{") && m_value.endsWith("}}")) {
				String name = m_value.substring(2, m_value.length()-2);
				val = m_workflow.getType().getProperties().find(name);
			} else if (m_value.equals(ORIGINATOR) || m_value.equals(OLD_ORIGINATOR)) {
				val = m_workflow.getType().getProperties().find("CreatedUserID");
			} else if (m_value.equals(NONE)) {
				val = null;
			} else if (m_propertyContext instanceof IntegerProperty) {
				val = new Integer(m_value);
			} else if (m_propertyContext instanceof LongIntegerProperty) {
				val = new Long(m_value);
			} else if (m_propertyContext instanceof DoubleProperty) {
				val = new Double(m_value);
			} else if (m_propertyContext instanceof EnumeratedProperty) {
				boolean found = false;
				EnumeratedValue[] values2 = ((EnumeratedProperty)m_propertyContext).getAllValues();
				for (int j = 0; j < values2.length; j++) {
					if (values2[j].getDisplayNameTranslations().getDefault().equals(m_value)) {
						found = true;
						val = values2[j];
					}
				}
				if ( !found ) {
	            	 throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
				}
			} else if (m_propertyContext instanceof ObjectProperty) {
				ObjectProperty p = (ObjectProperty)m_propertyContext;
				Type t = p.getTypeOfValue();
				if (t instanceof User.Type) {
					boolean found = false;
					User[] users = m_workflow.getType().getServer().getUsers();
					for (int j = 0; j < users.length; j++) {
						// Unlike the initializers, user and label names must match case exactly
						// here.
						if (users[j].getName().equals(m_value)) {
							found = true;
							val = users[j];
						}
					}
					if ( !found ) {
						throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT",
						                                Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
					}
				} else if (t instanceof Label.Type) {
					if (resource instanceof ViewMember) {
						View v = ((ViewMember)resource).getView();
						boolean found = false;
						Label[] labels = v.getLabels();
						for (int j = 0; j < labels.length; j++) {
							if (labels[j].getName().equals(m_value)) {
								found = true;
								val = labels[j];
							}
						}
						if ( !found ) {
							throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT",
							                                Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {m_value}));
						}
					}
				}
			}
			
			if (!resource.hasValue(m_propertyContext.getName()) && (val == null)) {
				return true;
			}
			// Direct equality covers numbers, users, labels and text held as single values.
			if ((val != null) && val.equals(resource.getValue(m_propertyContext))) {
				return true;
			}
			// Enumerated fields hold arrays, so their first element is compared as well.
			if ( (m_propertyContext instanceof EnumeratedProperty) &&
				 (val != null) &&
				 val.equals(((EnumeratedValue[])resource.getValue(m_propertyContext))[0]) ) {
				return true;
			}
			// For property references, the condition holds when both properties hold equal values.
			// Example: {{Owner}} is satisfied when Owner and the case field contain the same user.
			if (val instanceof Property) {
				if (resource.getValue((Property)val).equals(resource.getValue(m_propertyContext))) {
					return true;
				}
			}
			return false;
		}
		
		private String m_value;
	}

	
	////////////////////////////////////////////////////////////////////////////////
	// Static Methods
	////////////////////////////////////////////////////////////////////////////////
	public static void fromStarFlowExtensions(View view)
	{
		// Loads workflow files from a dedicated project's Projects folder. Files at that level are
		// registered per server type, files in the subfolder named after the view's project are
		// registered for that project, and deeper folders named after views are handled by
		// checkoutFrom.
		if (view == null)
		{
			Assert.nullArgument("View");
		}
		Server server = view.getServer();
		// Without that project, or without a Projects folder in its root, the method returns
		// without loading anything.
		Project project = server.findProject("StarFlow Extensions");	
		if (project == null)
		{
			return;
		}
		Folder root = project.getDefaultView().getRootFolder();
		// Folder items are refreshed before findFolder looks at subfolders, and file items before
		// the checkouts list files.
		root.refreshItems(server.getTypes().FOLDER, null, -1);
		Folder folder = findFolder(project.getDefaultView().getRootFolder(), "Projects");
		if (folder == null)
		{
			return;
		}
		root.refreshItems(server.getTypes().FILE, null, -1);
		// Files are loaded from broad to narrow: server level, then project level, then view
		// levels.
		java.io.File [] files = checkout(folder, folder.getView().createCheckoutManager());
		for (int i = 0; i < files.length; i++)
		{
			fromFile(server, files[i]);
			// Each temp copy is deleted as soon as it has been parsed.
			files[i].delete();
		}
		folder = findFolder(folder, view.getProject().getName());
		if (folder == null)
		{
			return;
		}
		files = checkout(folder, folder.getView().createCheckoutManager());
		for (int i = 0; i < files.length; i++)
		{
			fromFile(view.getProject(), files[i]);
			files[i].delete();
		}
		// Descends into view folders only when the view's ID differs from its project's ID.
		if (view.getID() != view.getProject().getID())
		{
			checkoutFrom(folder, view);
		}
	}
	
	private static void checkoutFrom(Folder folder, View view)
	{
		// Collects the view and its ancestors, stopping before the topmost view, then reverses
		// them so folders are entered from the outermost view inward. Example: for C under B under
		// root A, the list becomes [B, C], and files are read from the project folder's B, then
		// B/C.
		Vector v = new Vector();
		while (view.getParentView() != null)
		{
			v.add(view);
			view = view.getParentView();
		}
		View[] ancestors = (View[])v.toArray(new View[0]);
		View[] list = new View[ancestors.length];
		int j = list.length - 1;
		View view1;
		for (int i = 0; i < ancestors.length; i++)
		{
			view1 = ancestors[i];
			list[j] = view1;
			j--;
		}
		for (int i = 0; i < list.length; i++)
		{
			view1 = list[i];
			// Once a view's folder is missing, folder stays null and all deeper views are skipped.
			if (folder != null)
			{
				folder = findFolder(folder, view1.getName());
				if (folder != null)
				{
					java.io.File [] files = checkout(folder, folder.getView().createCheckoutManager());
					for (int k = 0; k < files.length; k++)
					{
						fromFile(view1, files[k]);
						files[k].delete();
					}
				}
			}
		}
	}
	
	private static java.io.File checkout(Folder folder, CheckoutManager coman, Type type)
	{
		// Looks directly in this folder for a file named after the type plus .Workflow.xml and
		// checks it out to a new temp file. Returns null when the type has no such file.
		ViewMemberCollection c = folder.getItems(folder.getServer().getTypes().FILE);
		File f = (File)c.find(type.getName() + ".Workflow.xml", true);
		if (f != null)
		{
			java.io.File out = null;
			try
			{
				out = java.io.File.createTempFile(type.getName(), ".Workflow.xml");
				// Force checkout is set on the options before checking out, and commit runs before
				// the temp file is returned.
				coman.getOptions().setForceCheckout(true);
				coman.checkoutTo(f, out);
				coman.commit();
			}
			catch (IOException e)
			{
				// On an IOException the temp file is removed and the error is rethrown as a
				// command exception carrying the cause.
				if (out != null)
				{
					out.delete();
				}
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
			}
			return out;
		}
		return null;
	}
	
	private static java.io.File [] checkout(Folder folder, CheckoutManager coman)
	{
		// Tries every server type in turn, so the result holds at most one file per type, in the
		// type collection's order.
		Vector v = new Vector();
		Server server = folder.getServer();
		TypeCollection types = server.getTypes();
		java.io.File file;
		for (int i = 0; i < types.size(); i++)
		{
			file = checkout(folder, coman, (Type)types.get(i));
			if (file != null)
			{
				v.add(file);
			}
		}
		return (java.io.File[])v.toArray(new java.io.File[0]);
	}
	
	private static Folder findFolder(Folder folder, String name)
	{
		// Searches only immediate subfolders, matching names ignoring case; returns null if none
		// matches.
		Folder[] folders = folder.getSubFolders();
		for (int i = 0; i < folders.length; i++)
		{
			if (folders[i].getName().equalsIgnoreCase(name))
			{
				return folders[i];
			}
		}
		return null;
	}
	
	static Workflow fromFile(Server server, java.io.File file)
	{
		if (server == null)
		{
			Assert.nullArgument("Server");
		}
		if (file == null)
		{
			Assert.nullArgument("java.io.File");
		}
		// Disabled workflows are parsed and returned but not registered with the type.
		Workflow w = Workflow.loadFromFile(server, file);
		if (!w.isDisabled())
		{
			w.getType().setWorkflow(w); 
		}
		return w;
	}
	
	static Workflow fromFile(Project project, java.io.File file)
	{
		if (project == null)
		{
			Assert.nullArgument("Project");
		}
		if (file == null)
		{
			Assert.nullArgument("java.io.File");
		}
		// Registered on the project for the workflow's type.
		Workflow w = Workflow.loadFromFile(project.getServer(), file);
		if (!w.isDisabled())
		{
			project.setWorkflow(w.getType(), w); 
		}
		return w;
	}
	
	static Workflow fromFile(View view, java.io.File file)
	{
		if (view == null)
		{
			Assert.nullArgument("View");
		}
		if (file == null)
		{
			Assert.nullArgument("java.io.File");
		}
		// Registered on the view for the workflow's type.
		Workflow w = Workflow.loadFromFile(view.getServer(), file);
		if (!w.isDisabled())
		{
			view.setWorkflow(w.getType(), w); 
		}
		return w;
	}
	
	private static Workflow loadFromFile(Server server, java.io.File file)
	{
		// Builds a Workflow from one XML file in a fixed order: setup info (item type, workflow
		// property, starting step), then each step element, then the workflow-wide context limits.
		// It finally registers the workflow with its type. Unknown item types, step codes, step
		// properties, projects and views throw a CORRUPT_WORKFLOW_XML_FMT command exception naming
		// the element.
		XMLDocument doc = null;
		try 
		{
			doc = XMLDocument.build(file, false);
		} catch (Exception e) {
            		// Parse failures of any kind are rethrown as a command exception carrying the
            		// cause.
            		throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
		}
		XMLElement wElem = doc.getRootElement();
		Workflow w = new Workflow();
		w.m_version = wElem.getAttributeValue("version");
		if (w.m_version == null) {
			// A file without a version attribute reports 0.0.
			w.m_version = "0.0";
		}
		// A root element named disabled, in any case, yields a Workflow with no type, property or
		// steps, which the fromFile methods do not register.
		w.m_isDisabled = "disabled".equalsIgnoreCase(wElem.getName());
		if (w.m_isDisabled) {
			return w;
		}

		XMLElement setupInfo = wElem.getChild("SetupInfo");
		XMLElement type = setupInfo.getChild("ItemType");
		w.m_type = (ViewMember.Type)server.getTypes().find(type.getText().trim());
		if (w.m_type == null)
		{
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"ItemType"}));
		}
		XMLElement prop = setupInfo.getChild("WorkflowProperty");
		w.m_property = (EnumeratedProperty)w.m_type.getProperties().find(prop.getText().trim());
		if (w.m_property == null)
		{
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"WorkflowProperty"}));
		}
		// The starting step's code must be one of the workflow property's values.
		XMLElement val = setupInfo.getChild("StartingStep").getChild("enumvalue").getChild("code");
		if (w.m_property.findValue(new Integer(val.getText().trim()).intValue()) == null)
		{
                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"enumvalue::code::" + val.getText()}));
		}
		Step starter = new Step(w, w.m_property.findValue(new Integer(val.getText().trim()).intValue()));
		// The starting step is added first and stays at index 0.
		w.m_steps.add(starter);
		XMLElement[] steps = wElem.getChildren("step");
		if (steps != null)
		{
			for (int i = 0; i < steps.length; i++)
			{
				XMLElement step = steps[i];
				// Step codes are read from the code attribute and must also be values of the
				// workflow property.
				EnumeratedValue eval = w.m_property.findValue(new Integer(step.getAttributeValue("code").trim()).intValue());
				if (eval == null)
				{
                                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"step::code::" + step.getAttributeValue("code")}));
				}
				// A step element for the starting value enriches the existing step 0 instead of
				// adding a step. Other codes each create a new step, so a code listed twice
				// produces two steps, and getCorrespondingStep only ever finds the first.
				boolean flag = eval.equals(starter.getValue());
				Step s = (flag) ? (Step)w.m_steps.get(0) : new Step(w, eval);
				// Step-level context limits become PossibleResourceValue rules used by
				// getPermittedUsers.
				s.addRules(Workflow.getContextLimits(step.getChild("StepContextLimit"), w));
				XMLElement defaults = step.getChild("initialization_defaults");
				if (defaults != null)
				{
					XMLElement[] initializations = defaults.getChildren("initialization");
					if (initializations != null)
					{
						for (int q = 0; q < initializations.length; q++)
						{
							XMLElement initialization = initializations[q];
							String pn = initialization.getAttributeValue("property").trim();
							String pv = initialization.getText().trim();
							Property p = w.getType().getProperties().find(pn);
							if (p == null)
							{
                                                        	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
											                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"initialization::property::" + initialization.getText()}));
							}
							// initialization entries keep their text and are resolved only when
							// the step initializes a member.
							s.addRule(new PossiblePropertyAssignment(w, p, pv));
						}
					}
				}
				if (!flag)
				{
					w.m_steps.add(s);
				}
				XMLElement exception = step.getChild("Authorized");
				XMLElement[] listvalues = (exception == null) ? null : exception.getChildren("listvalue");
				if (listvalues != null)
				{
					for (int q = 0; q < listvalues.length; q++)
					{
						// Each Authorized listvalue becomes one PermittedResource; any single
						// match authorizes the user.
						s.addRule(new PermittedResource(w, listvalues[q].getText().trim()));
					}
				}
                
				XMLElement possibleControlProperties = step.getChild("ValidateFields");
				XMLElement[] values = possibleControlProperties.getChildren("listvalue");
				if (values != null)
				{
					for (int q = 0; q < values.length; q++)
					{
						XMLElement value = values[q];
						Property p = w.getType().getProperties().find(value.getText().trim());
						if (p == null)
						{
                                                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"ValidateFields::listvalue::" + value.getText()}));
						}
						// ValidateFields entries become RequiredProperty rules, checked by
						// getRequiredProperties and canUpdate.
						s.addRule(new RequiredProperty(w, p));
					}
				}
                
				possibleControlProperties = step.getChild("DisableControls");
				values = possibleControlProperties.getChildren("listvalue");
				if (values != null)
				{
					for (int q = 0; q < values.length; q++)
					{
						XMLElement value = values[q];
						Property p = w.getType().getProperties().find(value.getText().trim());
						if (p == null)
						{
                                                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"DisableControls::listvalue::" + value.getText()}));
						}
						// DisableControls entries become AccessGrantedProperty rules, and
						// verifyCanSetPropertyValue rejects writes to those properties.
						s.addRule(new AccessGrantedProperty(w, p));
					}
				}
                
				possibleControlProperties = step.getChild("HideControls");
				values = possibleControlProperties.getChildren("listvalue");
				if (values != null)
				{
					for (int q = 0; q < values.length; q++)
					{
						XMLElement value = values[q];
						Property p = w.getType().getProperties().find(value.getText().trim());
						if (p == null)
						{
                                                	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
									                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"HideControls::listvalue::" + value.getText()}));
						}
						// HideControls entries become AccessDeniedProperty rules.
						s.addRule(new AccessDeniedProperty(w, p));
					}
				}
                
				exception = step.getChild("CaseField");
				if (exception != null)
				{
					Property p = w.getType().getProperties().find(exception.getText().trim());
					if (p == null)
					{
                                        	throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
							                                        Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"CaseField::" + exception.getText()}));
					}
					XMLElement[] caseInfo;
					String condition;
					// Cases are numbered from 1 and read until the first missing CaseNCondition or
					// CaseNNextStep. With Case1, Case2 and Case4 present, Case4 is never read.
					int j = 1;
					while (true)
					{
						XMLElement c = step.getChild("Case" + j + "Condition");
						if (c == null)
                        {
                            break;
                        }
						condition = c.getText().trim();
						XMLElement caseNextStep = step.getChild("Case" + j + "NextStep");
						if (caseNextStep == null)
                        {
                            break;
                        }
						if (caseNextStep != null)
						{
							caseInfo = caseNextStep.getChildren("listvalue");
							Vector list = new Vector();
							for (int n = 0; n < caseInfo.length; n++)
							{
								XMLElement temp = caseInfo[n].getChild("enumvalue");
								temp = temp.getChild("code");
								list.add(w.m_property.findValue(new Integer(temp.getText().trim()).intValue()));
							}
							// Each case rule uses the CaseField property as its case field and the
							// condition text as the value to compare against.
							s.addRule(new ConditionalPossibleEnumeratedValues(w, list, p, condition));
						}
						j++;
					}
				}
				exception = step.getChild("NextStep");
				if (exception != null)
				{
					XMLElement[] nextStep = exception.getChildren("listvalue");
					if (nextStep != null)
					{
						Vector list = new Vector();
						for (int n = 0; n < nextStep.length; n++)
						{
							XMLElement temp = nextStep[n].getChild("enumvalue");
							temp = temp.getChild("code");
							list.add(w.m_property.findValue(new Integer(temp.getText().trim()).intValue()));
						}
						// A NextStep element without listvalue children adds no rule, leaving only
						// the case rules.
						s.addRule(new PossibleEnumeratedValues(w, list));
					}
				}
				XMLElement dynamicDefaults = step.getChild("dynamicdefaults");
				if (dynamicDefaults != null)
				{
					XMLElement[] sourceProperty = dynamicDefaults.getChildren("sourceproperty");
					if (sourceProperty != null)
					{
						// Each sourceproperty element becomes one
						// PossibleDefaultPropertyAssignments rule on the step.
						for (int target = 0; target < sourceProperty.length; target++)
						{
							XMLElement wfProperty = sourceProperty[target];
							// match up the property in the hashtable with the target element
							String wfPropertyName = wfProperty.getAttributeValue("name");

							// match up the property in the property collection to the property name
							Property p = w.getType().getProperties().find(wfPropertyName.trim());
							if (p == null)
							{
								throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
															Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"dynamicdefaults::sourceproperty::name::" + wfPropertyName}));
							}

							PossibleDefaultPropertyAssignments a = new PossibleDefaultPropertyAssignments(w, p);
							XMLElement[] whenequalsElements = wfProperty.getChildren("whenequals");
							if (whenequalsElements != null)
							{
								for (int property = 0; property < whenequalsElements.length; property++)
								{
									XMLElement XMLWhenEquals = whenequalsElements[property];
									String id = XMLWhenEquals.getAttributeValue("value");
									// whenequals elements without a value attribute are ignored.
									if (id != null)
									{
										Vector assignments = new Vector();
										XMLElement[] XMLSet = XMLWhenEquals.getChildren("set");
										if (XMLSet != null)
										{
											// set the property (type-value pair)
											for (int cp = 0; cp < XMLSet.length; cp++)
											{
												XMLElement XMLSetProp = XMLSet[cp];

												// get the type connected to the property from the property collection
												Property tempProp = w.getType().getProperties().find(XMLSetProp.getAttributeValue("property").trim());
												if (tempProp == null)
												{
													throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
																								Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"whenequals::set::property::" + XMLSetProp.getAttributeValue("property")}));
												}

												// get the value connected to the property
												String value = XMLSetProp.getText().trim();
												PossiblePropertyAssignment ppa = new PossiblePropertyAssignment(w, tempProp, value);
												assignments.add(ppa);
											}
										}

										// set the enum limitation
										XMLElement[] XMLEnumLmt = XMLWhenEquals.getChildren("enumLimitation");
										if (XMLEnumLmt != null)
										{
											for (int x = 0; x < XMLEnumLmt.length; x++)
											{
												XMLElement xle = XMLEnumLmt[x];
												if (xle != null)
												{
													// get the type connected to the property from the property collection
													Property tempProp = w.getType().getProperties().find(xle.getAttributeValue("property").trim());
													if (tempProp == null)
													{
														throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
																									Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"whenequals::enumLimitation::property::" + xle.getAttributeValue("property")}));
													}
													EnumeratedProperty enumProp = (EnumeratedProperty)tempProp;

													// the include-selected attribute needs to default to true if it is null
													String includeSelected = xle.getAttributeValue("include-selected");
													// new Boolean gives true only for the text true in
													// any case. So include-selected="yes" means false,
													// while a missing attribute means true.
													boolean selected = (includeSelected == null) ? true : (new Boolean(includeSelected)).booleanValue();
													
													// for each of the enum values, store it for this rule
													XMLElement[] enumXMLs = xle.getChildren("enumvalue");
													for (int y = 0; y < enumXMLs.length; ++y)
													{
														XMLElement enumXML = enumXMLs[y];
														XMLElement enumValue = enumXML.getChild("code");
														int enumInt = Integer.parseInt(enumValue.getText().trim());
														// Each enumvalue code adds its own EnumerationLimit
														// carrying the shared include-selected flag.
														assignments.add(new EnumerationLimit(w, enumProp, enumProp.findValue(enumInt), selected));
													}
												}
											}
										}
										// The block is stored even when it has no set or
										// enumLimitation children. Its condition then still counts
										// as a match and suppresses <otherwise>.
										a.assign(id, assignments);
									}
								}
							}

							// save the otherwise block
							XMLElement XMLOtherwise = wfProperty.getChild("otherwise");
							if (XMLOtherwise != null)
							{
								Vector assignments = new Vector();
								XMLElement[] XMLSet = XMLOtherwise.getChildren("set");
								if (XMLSet != null)
								{
									// set the property (type-value pair)
									for (int cp = 0; cp < XMLSet.length; cp++)
									{
										XMLElement XMLSetProp = XMLSet[cp];

										// get the type connected to the property from the property collection
										Property tempProp = w.getType().getProperties().find(XMLSetProp.getAttributeValue("property").trim());
										if (tempProp == null)
										{
											throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
																						Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"otherwise::set::property::" + XMLSetProp.getAttributeValue("property")}));
										}

										// get the value connected to the property
										String value = XMLSetProp.getText().trim();
										PossiblePropertyAssignment ppa = new PossiblePropertyAssignment(w, tempProp, value);
										assignments.add(ppa);
									}
								}

								// set the enum limitation
								XMLElement[] XMLEnumLmt = XMLOtherwise.getChildren("enumLimitation");
								if (XMLEnumLmt != null)
								{
									for (int x = 0; x < XMLEnumLmt.length; x++)
									{
										XMLElement xle = XMLEnumLmt[x];
										if (xle != null)
										{
											// get the type connected to the property from the property collection
											Property tempProp = w.getType().getProperties().find(xle.getAttributeValue("property").trim());
											if (tempProp == null)
											{
												throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
																							Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"whenequals::enumLimitation::property::" + xle.getAttributeValue("property")}));
											}
											EnumeratedProperty enumProp = (EnumeratedProperty)tempProp;

											// the include-selected attribute needs to default to true if it is null
											String includeSelected = xle.getAttributeValue("include-selected");
											boolean selected = (includeSelected == null) ? true : (new Boolean(includeSelected)).booleanValue();

											// for each of the enum values, store it for this rule
											XMLElement[] enumXMLs = xle.getChildren("enumvalue");
											for (int y = 0; y < enumXMLs.length; ++y)
											{
												XMLElement enumXML = enumXMLs[y];
												XMLElement enumValue = enumXML.getChild("code");
												int enumInt = Integer.parseInt(enumValue.getText());
												assignments.add(new EnumerationLimit(w, enumProp, enumProp.findValue(enumInt), selected));
											}
										}
									}
								}

								// The otherwise block is stored under the same token that
								// initialize and the lookups fall back to.
								a.assign(Rule.OTHERWISE, assignments);
							}

							// add the rule to the step
							s.addRule(a);
						}
					}
				} // end of dynamic default statements
			}
		}
		// Workflow-wide context limits are read from SetupInfo. getPermittedUsers uses them when a
		// step's own rules yield no users.
		w.m_rules.addAll(Workflow.getContextLimits(setupInfo.getChild("WorkflowContextLimit"), w));
		// Every enabled workflow is registered with its type here, before the fromFile caller
		// registers it at its own level.
		w.getType().setWorkflow(w); 
		return w;
	}

	private static Vector getContextLimits(XMLElement workflowContextLimitNode, Workflow w)
	{
		// Turns a context-limit element into PossibleResourceValue rules. Server-level rules carry
		// no context, project-level rules get their project, and view-level rules get their view,
		// so getResources applies them only to members there.
		Vector vector = new Vector();
		if (workflowContextLimitNode != null)
		{
			XMLElement serverContext = workflowContextLimitNode.getChild("ServerContextLimit");
			if (serverContext != null)
			{
				XMLElement guidElement = serverContext.getChild("ServerGUID");
				// A server context limit must carry a ServerGUID equal to this server's repository
				// ID; otherwise the whole file is rejected.
				if ((guidElement == null) || !w.getType().getServer().getRepositoryID().equals(new GUID(guidElement.getText().trim())))
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
												Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"ServerGUID"}));
				}
				vector.addAll(getContextRules(serverContext, w));
			}
			XMLElement projectContexts = workflowContextLimitNode.getChild("ProjectContextLimitList");
			if (projectContexts != null)
			{
				XMLElement[] projectContextList = projectContexts.getChildren("ProjectContextLimit");
				if (projectContextList != null)
				{
					for (int i = 0; i < projectContextList.length; ++i)
					{
						XMLElement projectContext = projectContextList[i];
						XMLElement projectIdNode = projectContext.getChild("ProjectID");
						// Project IDs are parsed as integers, and an unknown project rejects the
						// file.
						Project project = w.getType().getServer().findProject(new Integer(projectIdNode.getText().trim()).intValue());
						if (project == null)
						{
							throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
														Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"ProjectContextLimit::ProjectID::" + projectIdNode.getText()}));
						}
						XMLElement viewContexts = projectContext.getChild("ViewContextLimitList");
						if (viewContexts != null)
						{
							XMLElement[] viewContextList = viewContexts.getChildren("ViewContextLimit");
							if (viewContextList != null)
							{
								for (int j = 0; j < viewContextList.length; ++j)
								{
									XMLElement viewContext = viewContextList[j];
									XMLElement viewIdNode = viewContext.getChild("ViewID");
									View view = project.findView(new Integer(viewIdNode.getText().trim()).intValue());
									if (view == null)
									 {
										throw new ProtocolException.CommandExceptionEx().nwSDKRE("CORRUPT_WORKFLOW_XML_FMT", 
																	Res.formatKey("CORRUPT_WORKFLOW_XML_FMT", new String[] {"ViewContextLimit::ViewID::" + viewIdNode.getText()}));
									 }
									Vector viewContextVector = getContextRules(viewContext, w);
									for (int k = 0; k < viewContextVector.size(); ++k)
									{
										PossibleResourceValue prv = (PossibleResourceValue)viewContextVector.get(k);
										prv.setContext(view);
									}
									// View rules are added before the rules of the project that
									// contains them.
									vector.addAll(viewContextVector);
								}
							}
						}
						Vector p = getContextRules(projectContext, w);
						for (int x = 0; x < p.size(); ++x)
						{
							PossibleResourceValue prv = (PossibleResourceValue)p.get(x);
							prv.setContext(project);
						}
						vector.addAll(p);
					}
				}
			}
		}
		return vector;
	}
	
	private static Vector getContextRules(XMLElement node, Workflow w)
	{
		// Creates one PossibleResourceValue per listvalue of each PropertyContextLimit. A property
		// name the type does not know, or a limit without listvalue children, is skipped without
		// error.
		Vector vector = new Vector();
		if (node != null)
		{
			XMLElement propertyList = node.getChild("PropertyContextLimitList");
			if (propertyList != null)
			{
				XMLElement[] pcList = propertyList.getChildren("PropertyContextLimit");
				if (pcList != null)
				{
					for (int i = 0; i < pcList.length; ++i)
					{
						XMLElement pcNode = pcList[i];
						XMLElement propertyNode = pcNode.getChild("sourceproperty"); // actually, the referenced property
						XMLElement listNode = pcNode.getChild("AuthorizedContextLimit");
						XMLElement[] listvalues =  listNode.getChildren("listvalue"); // actually, the allowed values
						Property p = w.getType().getProperties().find(propertyNode.getText().trim());
						if ((p != null) && (listvalues != null))
						{
							for (int j = 0; j < listvalues.length; ++j)
							{
								PossibleResourceValue prv = new PossibleResourceValue(w, p, listvalues[j].getText().trim());
								vector.add(prv);
							}
						}
					}
				}
			}
		}
		return vector;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Instance Members
	////////////////////////////////////////////////////////////////////////////////
	private String m_version;
	/**
	 * True when the root element was named disabled; such a workflow has no type.
	 */
	private boolean m_isDisabled;
	/**
	 * Null for a disabled workflow; otherwise the item type whose members this workflow governs.
	 */
	private ViewMember.Type m_type = null;
	/**
	 * The enumerated property whose first value selects the member's step.
	 */
	private EnumeratedProperty m_property;
    /**
     * Steps in load order, with the starting step first.
     */
    private Vector m_steps = new Vector();
    /**
     * Workflow-wide PossibleResourceValue rules, consulted by Step.getPermittedUsers as a
     * fallback.
     */
    private Vector m_rules = new Vector();
	
	/**
	 * Only loadFromFile creates instances.
	 */
	private Workflow() {}
	
	////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////////
	public String getVersion() {
		return m_version;
	}
		
	public boolean isDisabled() {
		return m_isDisabled;
	}	
	
	public ViewMember.Type getType() {
		return m_type;
	}
	
	public EnumeratedProperty getWorkflowProperty() {
		return m_property;
	}
	
	public Step getStartingStep() {
		// Index 0 is the starting step because loadFromFile adds it before reading any step
		// element.
		return getSteps()[0];
	}
	
	public Step[] getSteps() {
		// Returns a new array on each call, so changing it does not change the step list.
		return (Step[])m_steps.toArray(new Step[0]);
	}
	
	public boolean canUpdate(ViewMember member) {
		// Returns false when the member's current step still has unfilled required properties.
		// Example: a step with ValidateFields Severity and an empty Severity blocks the update;
		// filling it in makes this return true.
		Step[] steps = getSteps();
		EnumeratedValue val = ((EnumeratedValue[])member.getValue(getWorkflowProperty()))[0];
		for (int i = 0; i < steps.length; i++) {
			if (val.equals(steps[i].getValue()) && (steps[i].getRequiredProperties(member).size() > 0)) {				
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Returns null when the member's value has no step in this workflow.
	 */
	public Step getCurrentStep(ViewMember member) {
		Step[] steps = getSteps();
		EnumeratedValue val = ((EnumeratedValue[])member.getValue(getWorkflowProperty()))[0];
		for (int i = 0; i < steps.length; i++) {
			if ( val.equals(steps[i].getValue()) ) {
				return steps[i];
			}
		}
		return null;
	}	
	
	void initialize(TypedResource member, Property p) {

		// A change of the workflow property runs the new step's static defaults without force,
		// plus its dynamic defaults keyed on the workflow property. A change of any other property
		// runs only the dynamic defaults keyed on that property.
		if (p.equals(getWorkflowProperty())) {
			//workflow is being changed and must initialize step values, too
			Step[] steps = getSteps();
			EnumeratedValue[] val = (EnumeratedValue[])member.getValue(getWorkflowProperty());
			for (int i = 0; i < steps.length; i++) {
                            if (val[0].equals(steps[i].getValue())) {
                                steps[i].initialize(member,p);
                            }
			}			
		} else {
			Step[] steps = getSteps();
			// we want to get the replica workflow to apply Workflow defaults (dynamicdefaults) based on the last saved values
			EnumeratedValue[] val = (member.getID() < 0) ? (EnumeratedValue[])member.getValue(getWorkflowProperty()):(EnumeratedValue[])member.getReplicaValue(getWorkflowProperty());
			// check the length based on the replica values
			EnumeratedValue eval = ((val.length == 0) ? null : val[0]);
			// A saved member (ID not below 0) is placed in the step of its last saved workflow
			// value, a new member in the step of its current value. An empty value array selects
			// no step.
			for (int i = 0; i < steps.length; i++) {
                            if (eval != null && eval.equals(steps[i].getValue())) {
                                steps[i].dynamicDefaults(member,p);
                            }
			}
		}
	}

	/**
	 * Removes the member's recorded initial values from every step.
	 */
	void unbind(TypedResource member) {
		Step[] steps = getSteps();
		for (int i = 0; i < steps.length; i++) {
			steps[i].unbind(member);
		}
	}
	
	void verifyIsAuthorized(ViewMember member, Property p, Object value) {
		// Throws CANNOT_MODIFY_ITEM when setting p to value is not allowed from the member's
		// current step, and returns normally otherwise.
		Step[] steps = getSteps();
		EnumeratedValue[] current = ((EnumeratedValue[])member.getValue(getWorkflowProperty()));
		EnumeratedValue val = ((current.length > 0) ? current[0] : null);
		EnumeratedValue[] val2;        
		EnumeratedValue eval;        

		if ( p.getID() == getWorkflowProperty().getID() ) {
			val2 = ((EnumeratedValue[])member.getValue(getWorkflowProperty()));
			eval = ((val2.length == 0) ? null : val2[0]);
			//special check for changing the workflow property,2 possibilities:
			// 1. we are changing to the same state
			// 2. we are changing to a listed state
			if (( eval != null ) && eval.equals(value)) {
				// Setting the same state again only needs the current step's Authorized check.
				for (int i = 0; i < steps.length; i++) {
					if (steps[i].getValue().equals(eval)) {
						if (!steps[i].isAuthorized(member)) {
                                                   throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
						                                                     Res.getString("CANNOT_MODIFY_ITEM"));
						}
					}
				}
			} else if (eval != null) {
				// ct records whether value is one of the permitted transitions, and the target
				// step must also authorize the user. Example: from a step whose NextStep lists
				// codes 2 and 3, setting 3 passes if the step for 3 authorizes the user, while
				// setting 4 throws.
				int ct = 0;
				Step curStep = getCorrespondingStep(eval);
				if ( member.isNew() ) {
					// specialness: new item has no past states, so begin with starting step
					curStep = getStartingStep(); 
				}
				EnumeratedValue[] vals = curStep.getPermittedStateTransitions(member);
				for (int j = 0; j < vals.length; j++) {
					if (vals[j].equals(value)) {
						ct = 1;
						Step future = getCorrespondingStep((EnumeratedValue)value);
						if ((future != null) && !future.isAuthorized(member)) {
							throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
							                                         Res.getString("CANNOT_MODIFY_ITEM"));
						}
					}
				}
				if (ct == 0) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
				                                     Res.getString("CANNOT_MODIFY_ITEM"));
                }
			}
		} else {
  			// For other properties only the current step is checked: its Authorized list and, for
  			// object properties, its permitted-user list.
  			for (int i = 0; i < steps.length; i++) {
				if (steps[i].getValue().equals(val)) {
					if (!steps[i].isAuthorized(member)) {
						// throw exception
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
                                                 Res.getString("CANNOT_MODIFY_ITEM"));
					}
					if (p instanceof ObjectProperty) {
						User[] users = steps[i].getPermittedUsers(member, (ObjectProperty)p);
						boolean flag = false;
						for (int j = 0; j < users.length; j++) {
							// value is taken to be the chosen user's integer ID.
							if (((Integer)value).intValue() == users[j].getID()) {
								flag = true;
							}
						}
						// An empty permitted list means no restriction; otherwise the ID must be
						// in the list.
						if (!(users.length == 0) && !flag) {
							throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
							                                         Res.getString("CANNOT_MODIFY_ITEM"));
						}
					}
				}
			}
		}
	}
	
	void verifyCanSetPropertyValue(ViewMember member, Property p, Object value) {
		// Rejects a write to p when the member's current step lists p under HideControls or
		// DisableControls. It also rejects changing the workflow property of an unsaved member
		// that is not in the starting step.
		Step[] steps = getSteps();
		// for each step
		for (int i = 0; i < steps.length; i++) {
			//  if the currentstep
			EnumeratedValue[] val = ((EnumeratedValue[])member.getValue(getWorkflowProperty()));
			if ((val.length != 0) && val[0].equals(steps[i].getValue())) {
				// if AccessDeniedProperties has restrictedProperty
				Object[] resources = steps[i].getAccessDeniedProperties(member).toArray();
				for (int j = 0; j < resources.length; j++) {
					if (resources[j].equals(p)) {
						throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
						                                         Res.getString("CANNOT_MODIFY_ITEM"));
					}
				}
				// if AccessGrantedProperties has restrictedProperty
				resources = steps[i].getAccessGrantedProperties(member).toArray();
				for (int j = 0; j < resources.length; j++) {
					if (resources[j].equals(p)) {
						throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
						                                         Res.getString("CANNOT_MODIFY_ITEM"));
					}
				}
				if ( member.isNew() && !getCurrentStep(member).equals(getStartingStep()) && p.equals(getWorkflowProperty()) ) {
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_MODIFY_ITEM", 
					                                         Res.getString("CANNOT_MODIFY_ITEM"));
				}
			}
		}
	}
	
	/**
	 * Returns the first step whose value equals the given one, or null. The transition check in
	 * verifyIsAuthorized treats null as needing no extra authorization.
	 */
	private Step getCorrespondingStep(EnumeratedValue value) {
		Step[] steps = getSteps();
		for (int i = 0; i < steps.length; i++) {
			if ( steps[i].getValue().equals(value) ) {
				return steps[i];
			}
		}
		return null;
	}        
        
}
