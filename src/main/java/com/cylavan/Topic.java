/*
 * Models a discussion topic held in the repository, with a title, description text, number,
 * priority, status, recipient list and parent topic, and stores each value through a typed
 * property collection built from server metadata. WebCacheTopic is a proxy that forwards each read
 * and write to the Topic it wraps, calling makeWritable before every change. Status, Priority and
 * TopicType are enumerated values keyed by integer IDs, and the matching properties in Type
 * convert between those constants and the server's own enumerated values. Type maps each metadata
 * name to a property class and builds a PropertyCollection that keeps typed references and adds
 * client-computed properties. Two of those, AmIRecipient and Type, are answered by invoke, which
 * dispatches their method names to amIRecipient and getTopicType.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * Class used to represent a Topic item in the repository.
 */
public
class Topic extends TreeItem
{
    /**
     * Create a new Topic proxy for a Topic resource
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        // The proxy is bound to the caller's context and to this Topic, and every WebCacheTopic
        // getter reads its value back from this object.
        return new WebCacheTopic(context, this);
    }


    /**
     * Each accessor casts m_liveObject to Topic and delegates to it. Each mutator calls
     * makeWritable before it delegates, so those two calls must stay in that order in any new
     * setter.
     */
    public static class WebCacheTopic extends TreeItem.WebCacheTreeItem
    {
        WebCacheTopic(ArtifactCacheManager.Context context, Topic topic)
        {
            super(context, topic);
        }

        public static WebCacheTopic create(ArtifactCacheManager.Context context, Folder.WebCacheFolder folder)
        {
            // The topic type is found on the server by Type.NAME, which is "Topic". The first cast
            // requires the server to have registered that name as a WebCacheTreeItemType, and the
            // second requires the base create to return a WebCacheTopic.
            return (WebCacheTopic)TreeItem.WebCacheTreeItem.create(context, folder,
                                                                   (TreeItem.Type.WebCacheTreeItemType)
                                                                   context.getServer().findType(Topic.Type.NAME)
                                                                  );
        }

        public static WebCacheTopic create(ArtifactCacheManager.Context context, WebCacheTopic topic)
        {
            // Hands the existing proxy to the base create and casts the result back, so the base
            // call must produce a WebCacheTopic for this topic.
            return (WebCacheTopic)TreeItem.WebCacheTreeItem.create(context, topic);
        }


        /**
         * Gets the topic's title.
         * @return A String containing the topic's title.
         */
        public String getTitle()
        {
            // Reads through the wrapped Topic, whose getTitle returns the cached Title value.
            return ((Topic)m_liveObject).getTitle();
        }


        /**
         * Changes the topic's title.
         * @param title The new title for the topic.
         */
        public void setTitle(String title)
        {
            // makeWritable runs before the title is stored on the wrapped Topic.
            makeWritable();
            ((Topic)m_liveObject).setTitle(title);
        }


        /**
         * Gets the topic's description details text.
         * @return A String containing the topic's description.
         */
        public String getText()
        {
            // Returns the wrapped Topic's Description value, which is the text this proxy calls
            // the topic's details.
            return ((Topic)m_liveObject).getText();
        }


        /**
         * Changes the topic's description details text.
         * @param text The new description for the topic.
         */
        public void setText(String text)
        {
            // makeWritable runs before the text is stored on the wrapped Topic's Description
            // property.
            makeWritable();
            ((Topic)m_liveObject).setText(text);
        }


         /**
          * Gets the topic's number.
          * @return An int containing the topic's number.
          */
         public int getNumber()
         {
             // Read-only here, because this proxy defines no setter for the topic number.
             return ((Topic)m_liveObject).getNumber();
         }


         /**
          * Gets the topic's priority.
          * @return A Topic.Priority currently assigned to the topic.
          */
         public Topic.Priority getPriority()
         {
             // Can return null when the wrapped topic has no Priority value.
             return ((Topic)m_liveObject).getPriority();
         }


         /**
          * Changes the topic's priority.
          * @param priority The topic's new priority.
          */
         public void setPriority(Topic.Priority priority)
         {
             // makeWritable runs first. The wrapped setter calls getID on the priority, so a null
             // argument fails there.
             makeWritable();
             ((Topic)m_liveObject).setPriority(priority);
         }


         /**
          * Gets the topic status.
          * @return A Topic.Status currently assigned to the topic.
          */
         public Topic.Status getStatus()
         {
             // Can return null when the wrapped topic has no Status value.
             return ((Topic)m_liveObject).getStatus();
         }


         /**
          * Sets the topic status.
          * @param status The topic's new status.
          */
         public void setStatus(Topic.Status status)
         {
             // makeWritable runs before the status is passed on to the wrapped Topic.
             makeWritable();
             ((Topic)m_liveObject).setStatus(status);
         }
 
 
         /**
          * Gets all of the recipients that the topic is assigned to.
          * @return A User.WebCacheUser[] containing all of the recipients of the topic.
          */
         public User.WebCacheUser[] getRecipients()
         {
             // Gets the plain User objects from the wrapped topic. Each is then turned into its
             // proxy in the same context.
             User[] recipients = ((Topic)m_liveObject).getRecipients();
             // The result has the same length and order as the wrapped topic's list, and an empty
             // list gives an empty array.
             User.WebCacheUser[]  userRecipients = new User.WebCacheUser[recipients.length];
 
             // Each getProxy result is cast to User.WebCacheUser, so User's getProxy must return
             // that proxy class.
             for(int i = 0; i < recipients.length; i++)
                 userRecipients[i] = (User.WebCacheUser)recipients[i].getProxy(m_context);
 
             // Returns a new array on each call, so callers may change it without affecting the
             // topic.
             return userRecipients;
         }
 
 
         /**
          * Adds a recipient to the topic.
          * @param recipient The user that the topic will be assigned to.
          */
         public void addRecipient(User.WebCacheUser recipient)
         {
            // A null recipient is ignored here and makeWritable is not called. The wrapped
            // Topic.addRecipient would instead pass on a user ID of -1.
            if(recipient != null)
            {
                // The recipient's own wrapped User is what gets added, not the proxy.
                makeWritable();
                ((Topic)m_liveObject).addRecipient((User)recipient.m_liveObject);
            }
         }
 
 
         /**
          * Removes the given recipient from the topic if they are a currently
          * assigned recipient.
          * @param recipient The user that will be removed from the topic.
          */
         public void removeRecipient(User.WebCacheUser recipient)
         {
            // A null recipient is ignored here, and the topic is left unchanged and not made
            // writable.
            if(recipient != null)
            {
                // makeWritable runs before the wrapped User is removed from the topic's recipient
                // list.
                makeWritable();
                ((Topic)m_liveObject).removeRecipient((User)recipient.m_liveObject);
            }
         }

   }

    /**
     * Values for status.
     */
    public static final
    class Status extends EnumeratedValue
    {
        /**
         * Serialization version tag for this class.
         */
        private static final long serialVersionUID = -4585261201430027941L;
        /**
         * Private, so instances come only from the constants below and from the fallback in
         * fromValue.
         */
        private
        Status(int id)
        {
            // The ID doubles as the code, because getCode returns getID.
            m_id = id;
        }

        public
        int getID()
        {
            return m_id;
        }

        /**
         * getCode returns the same number as getID, so the switch in get and the comparisons in
         * fromValue both work on the ID.
         */
        public
        int getCode()
        {
            return getID();
        }

        /**
         * Codes are 0 for ACTIVE and 1 for INACTIVE, and get's switch and fromID both depend on
         * these numbers.
         */
        public final static Status ACTIVE            = new Status(0);
        public final static Status INACTIVE          = new Status(1);

        /**
         * fromID and fromValue search this array in order, so every new constant must be listed
         * here.
         */
        public final static Status[] ALL = new Status[] {ACTIVE, INACTIVE};

        /**
         * Maps a raw code to its shared constant. Any code other than 0 or 1 reaches
         * Assert.internalError, and null is returned if that call comes back.
         */
        static
        Status get(EnumeratedValue val)
        {
            switch(val.getCode())
            {
                case 0:
                    return ACTIVE;
                case 1:
                    return INACTIVE;
            }
            Assert.internalError("Status::get");
            return null;
        }

        /**
         * Creates a Status value from an EnumeratedValue.
         * Returns null if the specified EnumeratedValue cannot be represented
         * in this class.
         */
        public static
        Status fromValue(EnumeratedValue val)
        {
            // First pass: val must be non-null, must belong to a StatusProperty, and must match a
            // constant by code, and sameServer must hold for the pair.
            if(val != null && val.getParentProperty() instanceof Topic.Type.StatusProperty)
                for(int i = 0; i < ALL.length; i++)
                    if(ALL[i].getID() == val.getCode() && sameServer(ALL[i], val))
                    {
                        // Copies val's data into the shared constant, so every holder of that
                        // constant sees the copied data.
                        val.copyInto(ALL[i]);
                        return ALL[i];
                    }

           // Fallback when no constant matched. For example, code 1 that fails sameServer yields a
           // new Status(1), which still equals INACTIVE because equals compares only IDs.
           if(val != null && val.getParentProperty() instanceof Topic.Type.StatusProperty)
           {
               // An unknown code such as 5 also arrives here and yields a Status that is outside
               // ALL.
               Status status = new Status(val.getCode());
               val.copyInto(status);
               return status;
           }
           // Reached when val is null or its parent property is not a StatusProperty.
           return null;
        }

        public static
        Status fromID(int value)
        {
            // Linear search of ALL that returns the shared constant, or null for an unlisted ID
            // such as 2.
            for(int i = 0; i < ALL.length; i++)
                if(ALL[i].getID() == value)
                    return ALL[i];
            return null;
        }

        public
        boolean equals(Object obj)
        {
            // Equality depends only on the ID, so a Status built by fromValue equals the constant
            // that has the same ID.
            if (this == obj)
                return true;

            if (obj instanceof Status)
                return m_id == ((Status)obj).m_id;

            return false;
        }

        public
        int hashCode()
        {
            // Hashing on the ID matches equals, so equal Status values hash alike in sets and
            // maps.
            return m_id;
        }

        private final int m_id;
    }

    /**
     * Values for priority.
     */
    public static final
    class Priority extends EnumeratedValue
    {
        /**
         * Serialization version tag for this class.
         */
        private static final long serialVersionUID = 5673520355185488645L;

        /**
         * Private, so instances come only from the constants below and from the fallback in
         * fromValue.
         */
        private
        Priority(int id)
        {
            m_id = id;
        }

        public
        int getID()
        {
            return m_id;
        }

        /**
         * getCode returns the same number as getID, and fromValue compares val.getCode against
         * that ID.
         */
        public
        int getCode()
        {
            return getID();
        }

        /**
         * IDs run 0 for LOW, 1 for NORMAL and 2 for HIGH. Topic.setPriority stores these IDs
         * directly.
         */
        public final static Priority LOW    = new Priority(0);
        public final static Priority NORMAL = new Priority(1);
        public final static Priority HIGH   = new Priority(2);

        /**
         * fromID and fromValue search this array, so every new constant must be listed here.
         */
        public final static Priority[] ALL = new Priority[] {LOW, NORMAL, HIGH};

        /**
         * Creates a Priority value from an EnumeratedValue.
         * Returns null if the specified EnumeratedValue cannot be represented
         * in this class.
         */
        public static
        Priority fromValue(EnumeratedValue val)
        {
            // Returns the shared constant only when val is non-null, belongs to a
            // PriorityProperty, matches by code, and passes sameServer.
            if(val != null && val.getParentProperty() instanceof Topic.Type.PriorityProperty)
                for(int i = 0; i < ALL.length; i++)
                    if(ALL[i].getID() == val.getCode() && sameServer(ALL[i], val))
                    {
                        // Writes val's data into the shared constant before returning it, so all
                        // users of that constant see the copied data.
                        val.copyInto(ALL[i]);
                        return ALL[i];
                    }

           // Fallback: a matched code that fails sameServer, or an unknown code such as 7, yields
           // a new Priority with that code.
           if(val != null && val.getParentProperty() instanceof Topic.Type.PriorityProperty)
           {
               Priority priority = new Priority(val.getCode());
               val.copyInto(priority);
               return priority;
           }
           // Reached when val is null or does not come from a PriorityProperty.
           return null;
        }

        public
        static Priority fromID(int value)
        {
            // Returns the shared constant for IDs 0 to 2 and null for any other ID, for example 3.
            for(int i = 0; i < ALL.length; i++)
                if(ALL[i].getID() == value)
                    return ALL[i];
            return null;
        }

        public
        boolean equals(Object obj)
        {
            // Equality depends only on the ID, so a Priority made by fromValue still equals the
            // constant that has the same ID.
            if (this == obj)
                return true;

            if (obj instanceof Priority)
                return m_id == ((Priority)obj).m_id;

            return false;
        }

        public
        int hashCode()
        {
            // Hashing on the ID keeps hashCode consistent with equals.
            return m_id;
        }

        private final int m_id;
    }

    public static final
    class TopicType
        extends EnumeratedValue
    {
        /**
         * Serialization version tag for this class.
         */
        private static final long serialVersionUID = -6922365828214658636L;

        private
        TopicType(int id)
        {
            m_id = id;
        }

        public
        int getID()
        {
            return m_id;
        }

        public
        int getCode()
        {
            return getID();
        }

        /**
         * Code 0 is a top-level topic and code 1 is a response, and Topic.getTopicType returns one
         * of these two codes.
         */
        public final static TopicType TOPIC                = new TopicType(0);
        public final static TopicType RESPONSE             = new TopicType(1);

        /**
         * fromID and fromValue search this array in order.
         */
        public final static TopicType[] ALL = new TopicType[] {TOPIC, RESPONSE};

        public static
        TopicType fromID(int id)
        {
            // Returns the shared constant, or null for an ID outside 0 and 1.
            for(int i = 0; i < ALL.length; i++)
                if(ALL[i].getID() == id)
                    return ALL[i];
            return null;
        }

        public static
        TopicType fromValue(EnumeratedValue val)
        {
            // Reuses the shared constant only when val belongs to a TopicTypeProperty, matches by
            // code, and passes sameServer, and it copies val's data into that constant.
            if(val != null && val.getParentProperty() instanceof Topic.Type.TopicTypeProperty)
                for(int i = 0; i < ALL.length; i++)
                    if(ALL[i].getID() == val.getCode() && sameServer(ALL[i], val))
                    {
                        val.copyInto(ALL[i]);
                        return ALL[i];
                    }

           // A matched code that fails sameServer, or an unknown code, yields a new TopicType with
           // val's code.
           if(val != null && val.getParentProperty() instanceof Topic.Type.TopicTypeProperty)
           {
               TopicType type = new TopicType(val.getCode());
               val.copyInto(type);
               return type;
           }
           else
               return null;
        }

        public
        boolean equals(Object obj)
        {
            // Equality and hashCode both use only the ID, as in Status and Priority.
            if (this == obj)
                return true;

            if (obj instanceof TopicType)
                return m_id == ((TopicType)obj).m_id;

            return false;
        }

        public
        int hashCode()
        {
            return m_id;
        }

        private final int m_id;
    }

    public static
    class Type extends TreeItem.Type
    {
        /**
         * The Topic constructors and WebCacheTopic.create use this name to find the Topic type.
         */
        public final static String NAME = "Topic";

        /**
         * Creates a type representing items of the Topic type.
         */
        protected
        Type(Server server, MetaData data)
        {
            super(server, data);
        }

        protected
        Property getProperty(Property.MetaData pmd)
        {
           // Matches the metadata's internal name against each known name in turn, and the first
           // match decides the property class. Names not listed here fall through to
           // super.getProperty.
           String name = pmd.getInternalName();
           if(name.equals("CreatedTime"))
                return new LiveObject.Type.CreatedTimeProperty(this, pmd);
           if(name.equals("CreatedUserID"))
                return new LiveObject.Type.CreatedByProperty(this, pmd);
           if(name.equals("DeletedTime"))
                return new LiveObject.Type.DeletedTimeProperty(this, pmd);
           if(name.equals("DeletedUserID"))
                return new LiveObject.Type.DeletedByProperty(this, pmd);
           if(name.equals("EndModifiedTime"))
                return new TrackedObject.Type.EndModifiedTimeProperty(this, pmd);
           if(name.equals("RevisionNumber"))
                return new VersionedObject.Type.RevisionNumberProperty(this, pmd);
           if(name.equals("RevisionFlags"))
                return new VersionedObject.Type.RevisionFlagsProperty(this, pmd);
           if(name.equals("ShortComment"))
                return new VersionedObject.Type.ShortCommentProperty(this, pmd);
           if(name.equals("CommentID"))
                return new VersionedObject.Type.CommentIDProperty(this, pmd);
           if(name.equals("AttachmentCount"))
                return new ViewMember.Type.AttachmentCountProperty(this, pmd);
           if(name.equals("AttachmentIDs"))
                return new ViewMember.Type.AttachmentIDsProperty(this, pmd);
           if(name.equals("AttachmentNames"))
                return new ViewMember.Type.AttachmentNamesProperty(this, pmd);
           if(name.equals("DotNotation"))
                return new ViewMember.Type.DotNotationProperty(this, pmd);
           if(name.equals("Comment"))
                return new ViewMember.Type.CommentProperty(this, pmd);
           if(name.equals("ConfigurationTime"))
                return new ViewMember.Type.ConfigurationTimeProperty(this, pmd);
           if(name.equals("ReadOnly"))
                return new ViewMember.Type.IsReadOnlyProperty(this, pmd);
           if(name.equals("ExclusiveLocker"))
                return new ViewMember.Type.ExclusiveLockerProperty(this, pmd);
           if(name.equals("NonExclusiveLockers"))
                return new ViewMember.Type.NonExclusiveLockersProperty(this, pmd);
           if(name.equals("ShareState"))
                return new ViewMember.Type.ShareStateProperty(this, pmd);
           if(name.equals("ItemDeletedTime"))
                return new ViewMember.Type.ItemDeletedTimeProperty(this, pmd);
           if(name.equals("ItemDeletedUserID"))
                return new ViewMember.Type.ItemDeletedByProperty(this, pmd);
           if(name.equals("FlagUserList"))
                return new ViewMember.Type.FlaggedByUsersProperty(this, pmd);
           if(name.equals("ReadStatusUserList"))
               return new ViewMember.Type.UnreadByUsersProperty(this, pmd);
           // Status, Title, TopicNumber, RecipientIDs, RecipientCount, RecipientNames, Priority
           // and ParentTopicID map to the classes nested in this Type. The PropertyCollection
           // casts later rely on these mappings.
           if(name.equals(StatusProperty.NAME))
                return new StatusProperty(this, pmd);
           if(name.equals("ID"))
                return new TypedResource.Type.IDProperty(this, pmd);
           if(name.equals("ModifiedTime"))
                return new TrackedObject.Type.ModifiedTimeProperty(this, pmd);
           if(name.equals("ModifiedUserID"))
                return new TrackedObject.Type.ModifiedByProperty(this, pmd);
           if(name.equals("Description"))
                return new LiveObject.Type.DescriptionProperty(this, pmd);
           if(name.equals(TitleProperty.NAME))
                return new TitleProperty(this, pmd);
           if(name.equals(TopicNumberProperty.NAME))
                return new TopicNumberProperty(this, pmd);
           if(name.equals(RecipientsProperty.NAME))
                return new RecipientsProperty(this, pmd);
           if(name.equals(RecipientCountProperty.NAME))
                return new RecipientCountProperty(this, pmd);
           if(name.equals(RecipientNamesProperty.NAME))
                return new RecipientNamesProperty(this, pmd);
           if(name.equals(PriorityProperty.NAME))
                return new PriorityProperty(this, pmd);
           if(name.equals(ParentTopicIDProperty.NAME))
                return new ParentTopicIDProperty(this, pmd);
            // Names such as ReadStatus and Bookmark are not matched in this chain, so
            // PropertyCollection gets whatever super.getProperty produced for them.
            return super.getProperty(pmd);
        }


        protected
        com.cylavan.PropertyCollection newPropertyCollection(Property[] props)
        {
            // Returns this file's PropertyCollection, and the cast in Topic.getProperties depends
            // on this override.
            return new PropertyCollection(this, props);
        }


        /**
         * Status enumerated property.
         */
        public final static
        class StatusProperty
                extends EnumeratedProperty
        {
            /**
             * Internal metadata name that getProperty matches to create this class.
             */
            public final static String NAME = "Status";

            StatusProperty(Type t, MetaData pmd)
            {
                super(t, pmd);
            }

            protected
            EnumeratedValue createInstance(int id)
            {
                // Maps a stored ID to the shared Status constant, and gives null for any ID other
                // than 0 or 1.
                return Status.fromID(id);
            }

            public
            EnumeratedValue fromValue(Status val)
            {
                // A null Status maps to null. Any other Status is replaced by this property's own
                // enumerated value with the same ID, as found by findValue.
                if(val == null)
                    return null;
                return findValue(val.getID());
            }

            protected
            EnumeratedValue[] toEnumeratedValues(Object val)
            {
                // A Status is replaced by this property's matching value before delegating, and
                // any other object is passed on unchanged.
                if(val instanceof Status)
                    val = fromValue((Status)val);
                return super.toEnumeratedValues(val);
            }
        }

        /**
         * Topic number property.
         */
         public final static
         class TopicNumberProperty
                 extends IntegerProperty
         {
             /**
              * Metadata name of the integer topic number that Topic.getNumber reads.
              */
             public final static String NAME = "TopicNumber";

             TopicNumberProperty(Type t, MetaData pmd)
             {
                 super(t, pmd);
             }
         }

         /**
          * Recipients array property.
          */
          public final static
          class RecipientsProperty
                  extends ObjectArrayProperty
          {
              /**
               * Metadata name of the recipient ID array. Topic reads and edits it alongside
               * RecipientCount.
               */
              public final static String NAME = "RecipientIDs";

              RecipientsProperty(Type t, MetaData pmd)
              {
                  super(t, pmd);
              }
          }

          /**
           * Recipient names text property.
           */
           public final static
           class RecipientNamesProperty
                   extends TextProperty
           {
               /**
                * Metadata name of the recipient names text property, which is kept in
                * PropertyCollection as RECIPIENT_NAMES.
                */
               public final static String NAME = "RecipientNames";

               RecipientNamesProperty(Type t, MetaData pmd)
               {
                   super(t, pmd);
               }
           }

  
         /**
          * Recipient count property.
          */
          public final static
          class RecipientCountProperty
                  extends IntegerProperty
          {
              /**
               * Metadata name of the recipient count that goes with the RecipientIDs array in each
               * integer-array call in Topic.
               */
              public final static String NAME = "RecipientCount";

              RecipientCountProperty(Type t, MetaData pmd)
              {
                  super(t, pmd);
              }
          }


          /**
           * Parent topic ID property.
           */
           public final static
           class ParentTopicIDProperty
                   extends IntegerProperty
           {
               /**
                * Metadata name of the parent topic ID, which Topic.getObjectIDProperty returns as
                * the object-ID property.
                */
               public final static String NAME = "ParentTopicID";

               ParentTopicIDProperty(Type t, MetaData pmd)
               {
                   super(t, pmd);
               }
           }


         /**
         * Priority enumerated property.
         */
         public final static
         class PriorityProperty
                 extends EnumeratedProperty
         {
             /**
              * Internal metadata name that getProperty matches to create this class.
              */
             public final static String NAME = "Priority";

             PriorityProperty(Type t, MetaData pmd)
             {
                 super(t, pmd);
             }

             protected
             EnumeratedValue createInstance(int id)
             {
                 // Maps a stored ID to the shared Priority constant, and gives null for any ID
                 // outside 0 to 2.
                 return Priority.fromID(id);
             }

             public
             EnumeratedValue fromValue(Priority val)
             {
                 // A null Priority maps to null. Any other Priority is replaced by this property's
                 // own enumerated value with the same ID.
                 if(val == null)
                     return null;
                 return findValue(val.getID());
             }

             protected
             EnumeratedValue[] toEnumeratedValues(Object val)
             {
                 // A Priority is replaced by this property's matching value before delegating, and
                 // any other object is passed on unchanged.
                 if(val instanceof Priority)
                     val = fromValue((Priority)val);
                 return super.toEnumeratedValues(val);
             }
         }



         /**
          * Topic title text property.
          */
          public final static
          class TitleProperty
                  extends TextProperty
          {
              /**
               * Metadata name of the title text property that Topic.getTitle reads by name.
               */
              public final static String NAME = "Title";

              TitleProperty(Type t, MetaData pmd)
              {
                  super(t, pmd);
              }
          }

          /**
          * Number of child topics, computed on the client.
          */
          public final static
          class ChildrenCountProperty
                  extends IntegerProperty
          {
              /**
               * This property is built on the client, not by getProperty, and PropertyCollection
               * adds it itself.
               */
              public final static String NAME = "ChildrenCount";
              /**
               * Fixed property ID given to the IntegerProperty constructor below.
               */
              private final static int    ID   = 0x30F005;

              ChildrenCountProperty(Type t)
              {
                  super(t, ID, 0, NAME,
                          NameUtils.getTranslations("TOPIC_CHILDREN_COUNT"),
                          1, -1, new Variant(0) );

                  // Declares ParentTopicID and ID as the properties this count depends on, and
                  // both are looked up through t.getProperties().
                  setDependentProperties(new Property[] {
                      t.getProperties().find(Topic.Type.ParentTopicIDProperty.NAME),
                      t.getProperties().find("ID") });
              }
              protected
              Object calculate(TypedResource ref)
              {
                  // The count is the length of the array returned by the topic's getChildren. The
                  // cast requires ref to be a Topic.
                  return toValue(new Integer(((Topic)ref).getChildren().length));
              }
          }

          /**
          * Whether the current user is a recipient of the topic.
          */
          public final static
          class AmIRecipientProperty
                  extends BooleanProperty
          {
              /**
               * Fixed property ID given to the BooleanProperty constructor below.
               */
              private final static int    ID   = 0x300002;
              /**
               * This method name must match the string that Topic.invoke compares against, or the
               * property gets no answer from amIRecipient.
               */
              private final static String TOPIC_AM_I_RECIPIENT_method = "amIRecipient";

              public final static String NAME = "AmIRecipient";

              AmIRecipientProperty(Type t)
              {
                  // Declares two enumerated values, 0 labelled no and 1 labelled yes, each with
                  // translated labels.
                  super(t, ID, 0, NAME, NameUtils.getTranslations("TOPIC_AM_I_RECIPIENT"), 12, -1, new Variant(0), new EnumeratedValue[] {
                          new EnumeratedValue(0, NameUtils.getTranslations("AM_I_RECIPIENT_NO")),
                          new EnumeratedValue(1,  NameUtils.getTranslations("AM_I_RECIPIENT_YES")) });
                  // Ties the property to the method name that Topic.invoke dispatches to
                  // amIRecipient.
                  setMethod(TOPIC_AM_I_RECIPIENT_method);

                  // Depends on RecipientCount and RecipientIDs, the two properties amIRecipient
                  // reads through getRecipients.
                  setDependentProperties(new Property[] {
                      t.getProperties().find(Topic.Type.RecipientCountProperty.NAME),
                      t.getProperties().find(Topic.Type.RecipientsProperty.NAME) });
              }
          }


        public final static
        class TopicTypeProperty
                extends EnumeratedProperty
        {
            /**
             * Method name that Topic.invoke dispatches to getTopicType, which answers with an
             * Integer code.
             */
            private final static String TOPIC_TYPE_method = "getTopicType";
            public final static String NAME = "Type";
            /**
             * Fixed property ID given to the EnumeratedProperty constructor.
             */
            private final static int ID = 0x300001;

            protected
            EnumeratedValue createInstance(int id)
            {
                // Maps a stored ID to the shared TopicType constant, and gives null for IDs other
                // than 0 and 1.
                return TopicType.fromID(id);
            }

            TopicTypeProperty(Type t)
            {
                // The enumerated values take their IDs from TopicType.TOPIC and
                // TopicType.RESPONSE, so they stay in step with getTopicType's codes.
                super(t, ID, 0, NAME, NameUtils.getTranslations("TOPIC_TYPE"), 2, -1, new Variant(0), new EnumeratedValue[] {
                        new EnumeratedValue(TopicType.TOPIC.getID(), NameUtils.getTranslations("TOPIC_TYPE_TOPIC")),
                        new EnumeratedValue(TopicType.RESPONSE.getID(), NameUtils.getTranslations("TOPIC_TYPE_RESPONSE"))});

                setMethod(TOPIC_TYPE_method);
                // Depends only on ParentTopicID, since getTopicType decides from the parent ID
                // alone.
                setDependentProperties(new Property[] {
                        t.getProperties().find(Topic.Type.ParentTopicIDProperty.NAME),
                });
            }

            public
            EnumeratedValue fromValue(TopicType val)
            {
                // A null TopicType maps to null. Any other TopicType is replaced by this
                // property's own value with the same ID.
                if(val == null)
                    return null;
                return findValue(val.getID());
            }

            protected
            EnumeratedValue[] toEnumeratedValues(Object val)
            {
                // A TopicType is converted to this property's value before delegating, and any
                // other object is passed on unchanged.
                if(val instanceof TopicType)
                    val = fromValue((TopicType)val);
                return super.toEnumeratedValues(val);
            }
        }

        public
        static class PropertyCollection
                extends Item.Type.PropertyCollection
        {
            protected
            PropertyCollection(Type t, Property[] properties)
            {
                // The superclass builds the collection first. Then each typed field is looked up
                // by name, and every cast relies on getProperty having produced that class for
                // that name.
                super(t, properties);

                REVISION_NUMBER  = (VersionedObject.Type.RevisionNumberProperty)          find("RevisionNumber");
                SHORT_COMMENT    = (VersionedObject.Type.ShortCommentProperty)            find("ShortComment");
                COMMENT_ID       = (VersionedObject.Type.CommentIDProperty)               find("CommentID");
                ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty)              find("AttachmentCount");
                ATTACHMENT_IDS   = (ViewMember.Type.AttachmentIDsProperty)                find("AttachmentIDs");
                ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty)              find("AttachmentNames");
                DOT_NOTATION     = (ViewMember.Type.DotNotationProperty)                  find("DotNotation");
                COMMENT          = (ViewMember.Type.CommentProperty)                      find("Comment");
                CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty)          find("ConfigurationTime");
                IS_READ_ONLY     = (ViewMember.Type.IsReadOnlyProperty)                   find("ReadOnly");
                EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty)              find("ExclusiveLocker");
                NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty)     find("NonExclusiveLockers");
                SHARE_STATE      = (ViewMember.Type.ShareStateProperty)                   find("ShareState");
                ITEM_DELETED_TIME  = (ViewMember.Type.ItemDeletedTimeProperty)            find("ItemDeletedTime");
                ITEM_DELETED_BY    = (ViewMember.Type.ItemDeletedByProperty)              find("ItemDeletedUserID");
                FLAGGED_BY_USERS   = (ViewMember.Type.FlaggedByUsersProperty)             find("FlagUserList");
                STATUS           = (StatusProperty)                         find(StatusProperty.NAME);
                ID               = (TypedResource.Type.IDProperty)                        find("ID");
                MODIFIED_TIME    = (TrackedObject.Type.ModifiedTimeProperty)              find("ModifiedTime");
                MODIFIED_USER_ID = (TrackedObject.Type.ModifiedByProperty)                find("ModifiedUserID");
                UNREAD_BY_USERS  = (ViewMember.Type.UnreadByUsersProperty)                find("ReadStatusUserList");
                DESCRIPTION        = (LiveObject.Type.DescriptionProperty)                   find("Description");
                TITLE              = (TitleProperty)            find(TitleProperty.NAME);
                TOPIC_NUMBER       = (TopicNumberProperty)               find(TopicNumberProperty.NAME);
                RECIPIENTS         = (RecipientsProperty)                   find(RecipientsProperty.NAME);
                RECIPIENT_COUNT    = (RecipientCountProperty)            find(RecipientCountProperty.NAME);
                RECIPIENT_NAMES    = (RecipientNamesProperty)               find(RecipientNamesProperty.NAME);
                PRIORITY           = (PriorityProperty)                     find(PriorityProperty.NAME);
                PARENT_TOPIC_ID   = (ParentTopicIDProperty)              find(ParentTopicIDProperty.NAME);


                // ReadStatus and Bookmark are not mapped in Type.getProperty, so these two fields
                // hold whatever the superclass mapping produced for them.
                IS_UNREAD   = (ViewMember.Type.IsUnreadProperty)              find("ReadStatus");
                IS_BOOKMARKED = (ViewMember.Type.IsBookmarkedProperty)        find("Bookmark");


                // Add the client-side computed properties

                setReadOnly(false);
                // The collection is opened for the five client-computed additions, and the finally
                // block makes it read-only again even when a constructor throws.
                try
                {
                    // Each add also assigns the final field in the same expression, which is how
                    // these blank finals get their values.
                    add(FOLDER_PATH    = new TrackedObject.Type.FolderPathProperty(t),  false);
                    add(CHILDREN_COUNT = new ChildrenCountProperty(t),            false);
                    add(AM_I_RECIPIENT = new AmIRecipientProperty(t),           false);
                    add(TOPIC_TYPE = new TopicTypeProperty(t),           false);
                    add(NEW_REVISION_COMMENT = new Item.Type.NewRevisionCommentProperty(t),   false);
                }
                finally
                {
                    setReadOnly(true);
                }
            }

            /**
             * Assigned in the constructor by the add calls, not by find, because these properties
             * are not in the server metadata.
             */
            public final ChildrenCountProperty  CHILDREN_COUNT;
            public final TopicTypeProperty  TOPIC_TYPE;
            public final AmIRecipientProperty  AM_I_RECIPIENT;
            /**
             * These initializers run after super(t, properties) returns and before the rest of the
             * constructor body, so find already sees the server properties.
             */
            public final LiveObject.Type.CreatedTimeProperty           CREATED_TIME        = (LiveObject.Type.CreatedTimeProperty)        find("CreatedTime");
            public final LiveObject.Type.CreatedByProperty             CREATED_BY          = (LiveObject.Type.CreatedByProperty)          find("CreatedUserID");
            public final LiveObject.Type.DeletedTimeProperty           DELETED_TIME        = (LiveObject.Type.DeletedTimeProperty)        find("DeletedTime");
            public final LiveObject.Type.DeletedByProperty             DELETED_BY          = (LiveObject.Type.DeletedByProperty)          find("DeletedUserID");
            public final TrackedObject.Type.EndModifiedTimeProperty    END_MODIFIED_TIME   = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
            /**
             * Blank final fields such as this one are assigned by find in the constructor.
             */
            public final VersionedObject.Type.RevisionNumberProperty   REVISION_NUMBER;
            public final VersionedObject.Type.RevisionFlagsProperty    REVISION_FLAGS      = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");
            public final VersionedObject.Type.ShortCommentProperty     SHORT_COMMENT;
            public final VersionedObject.Type.CommentIDProperty        COMMENT_ID;
            public final ViewMember.Type.AttachmentCountProperty          ATTACHMENT_COUNT;
            public final ViewMember.Type.AttachmentIDsProperty            ATTACHMENT_IDS;
            public final ViewMember.Type.AttachmentNamesProperty          ATTACHMENT_NAMES;
            public final ViewMember.Type.DotNotationProperty              DOT_NOTATION;
            public final ViewMember.Type.CommentProperty                  COMMENT;
            public final ViewMember.Type.ConfigurationTimeProperty        CONFIGURATION_TIME;
            public final ViewMember.Type.IsReadOnlyProperty               IS_READ_ONLY;
            public final ViewMember.Type.ExclusiveLockerProperty          EXCLUSIVE_LOCKER;
            public final ViewMember.Type.NonExclusiveLockersProperty      NON_EXCLUSIVE_LOCKERS;
            public final ViewMember.Type.ShareStateProperty               SHARE_STATE;
            public final ViewMember.Type.ItemDeletedTimeProperty          ITEM_DELETED_TIME;
            public final ViewMember.Type.ItemDeletedByProperty            ITEM_DELETED_BY;
            public final ViewMember.Type.FlaggedByUsersProperty           FLAGGED_BY_USERS;
            public final StatusProperty                            STATUS;
            public final TypedResource.Type.IDProperty           ID;
            public final TrackedObject.Type.ModifiedTimeProperty         MODIFIED_TIME;
            public final TrackedObject.Type.ModifiedByProperty           MODIFIED_USER_ID;
            public final TrackedObject.Type.FolderPathProperty           FOLDER_PATH;
            public final Item.Type.NewRevisionCommentProperty              NEW_REVISION_COMMENT;
            public final ViewMember.Type.UnreadByUsersProperty            UNREAD_BY_USERS;
            public final LiveObject.Type.DescriptionProperty              DESCRIPTION;
            public final TitleProperty                               TITLE;
            public final TopicNumberProperty                         TOPIC_NUMBER;
            public final RecipientsProperty                          RECIPIENTS;
            public final RecipientCountProperty                      RECIPIENT_COUNT;
            public final RecipientNamesProperty                      RECIPIENT_NAMES;
            public final PriorityProperty                            PRIORITY;
            public final ParentTopicIDProperty                       PARENT_TOPIC_ID;

            public final ViewMember.Type.IsUnreadProperty                 IS_UNREAD;
            public final ViewMember.Type.IsBookmarkedProperty             IS_BOOKMARKED;
        }

        com.cylavan.PropertyCollection getDefaultDisplayableProperties()
        {
            // Starts from the superclass's displayable properties and picks eleven of them by
            // name, in the order shown.
            com.cylavan.PropertyCollection props = super.getDefaultDisplayableProperties();
            // A new collection is built, so the superclass's collection is left unchanged.
            com.cylavan.PropertyCollection defaults = new com.cylavan.PropertyCollection();

            defaults.add(props.find(Topic.Type.TitleProperty.NAME));
            defaults.add(props.find("CreatedUserID"));
            defaults.add(props.find("CreatedTime"));
            defaults.add(props.find("AttachmentCount"));
            defaults.add(props.find("ModifiedUserID"));
            defaults.add(props.find("ModifiedTime"));
            defaults.add(props.find("Description"));
            defaults.add(props.find(Topic.Type.PriorityProperty.NAME));
            defaults.add(props.find(Topic.Type.StatusProperty.NAME));
            defaults.add(props.find(Topic.Type.RecipientsProperty.NAME));
            defaults.add(props.find("Comment"));

            // The returned collection is read-only, so callers cannot add columns to it.
            defaults.setReadOnly(true);
            return defaults;
        }

        public
        Property getAssignableProperty()
        {
            // Callers must handle null, because topics expose no assignable property.
            return null; // No assignment properties are defined
        }
    }

    public Type.PropertyCollection getProperties()
    {
        // The cast holds because Type.newPropertyCollection builds this type's collection as
        // Type.PropertyCollection.
        return (Type.PropertyCollection)getType().getProperties();
    }

    Topic(Server server, View view)
    {
        // Both constructors register under Type.NAME, and this one takes no object ID.
        super(Type.NAME, server, view);
    }
    Topic(Server server, View view, int objectId)
    {
        super(Type.NAME, server, view, objectId);
    }

    /**
     * Turns user IDs into the users the server has cached, keeping the same length and order.
     */
    private
    User[] toUserObjectArray(int[] users)
    {
        User[] userList = new User[users.length];
        // Each ID is looked up with the server's findCachedUser, so a user is found only if that
        // cache holds it.
        for(int i = 0; i < users.length; i++)
            userList[i] = (getProject().getServer()).findCachedUser(users[i]);
        return userList;
    }

    Topic(Folder parent)
    {
        // Uses the server and view of the parent folder's project.
        super(Type.NAME, parent.getProject().getServer(), parent.getView());
        setParentFolder(parent);
        // Parent ID -1 means no parent topic, so getTopicType reports a topic made this way as
        // TOPIC.
        setParentID(-1);
    }

    public static Topic create(Folder parent)
    {
        // Creates the item through the server's registered TOPIC type, and the cast needs that
        // type to produce a Topic.
        return (Topic)parent.getServer().getTypes().TOPIC.createItem(parent);
    }

    public Topic(Topic other)
    {
        super(other);
    }


    protected
    Object invoke(String method)
        throws IOException
    {
        // Dispatches by method name. For example, "amIRecipient" returns a boxed Boolean,
        // "getTopicType" returns a boxed Integer 0 or 1, and any other name goes to super.invoke.
        if(Topic.Type.AmIRecipientProperty.TOPIC_AM_I_RECIPIENT_method.equals(method))
            return (new Boolean(amIRecipient()));
        else if(Topic.Type.TopicTypeProperty.TOPIC_TYPE_method.equals(method))
            return (new Integer(getTopicType()));
        else
            return super.invoke(method);
    }

    /**
     * Gets the parent topic's ID.
     * @return An int representing the topic's parent's ID.
     */
    public int getParentTopic()
    {
        // Returns the generic parent ID, which is -1 for a topic made with the folder constructor.
        return super.getParentID();
    }

    Property getObjectIDProperty()
    {
        // The parent topic ID serves as this item's object-ID property.
        return getProperties().PARENT_TOPIC_ID;
    }

    /**
     * Gets the topic's title.
     * @return A String containing the topic's title.
     */
    public String getTitle()
    {
        // Reads the cached value by property name and casts it to String.
        return (String)getCachedValue(Topic.Type.TitleProperty.NAME);
    }


    /**
     * Changes the topic's title.
     * @param title The new title for the topic.
     */
    public void setTitle(String title)
    {
        // Writes through the typed TITLE field of this type's property collection.
        setValue(getProperties().TITLE, title);
    }


    /**
     * Gets the topic's description details text.
     * @return A String containing the topic's description.
     */
    public String getText()
    {
        // The topic's text is stored in the shared Description property.
        return (String)getCachedValue("Description");
    }


    /**
     * Changes the topic's description details text.
     * @param text The new description for the topic.
     */
    public void setText(String text)
    {
        setValue(getProperties().DESCRIPTION, text);
    }


     /**
      * Gets the topic's number.
      * @return An int containing the topic's number.
      */
     public int getNumber()
     {
         // Read through the TopicNumber property. Topic has no setter for it.
         return getIntegerValue(getProperties().TOPIC_NUMBER);
     }


     /**
      * Gets the topic's priority.
      * @return A Topic.Priority currently assigned to the topic.
      */
     public Topic.Priority getPriority()
     {
         // Only the first enumerated value is used. No values passes null to fromValue, which then
         // returns null.
         EnumeratedValue[] vals = getEnumeratedValues(getProperties().PRIORITY);
         return Topic.Priority.fromValue(vals.length == 0 ? null : vals[0]);
     }


     /**
      * Changes the topic's priority.
      * @param priority The topic's new priority.
      */
     public void setPriority(Topic.Priority priority)
     {
         // Stores the bare integer ID, for example 2 for HIGH. priority must be non-null because
         // getID is called on it.
         setValue(getProperties().PRIORITY, new Integer(priority.getID()));
     }


     /**
      * Gets the topic status.
      * @return A Topic.Status currently assigned to the topic.
      */
     public Topic.Status getStatus()
     {
         // Same lookup as getPriority. The first enumerated value is used, and an empty result
         // returns null.
         EnumeratedValue[] vals = getEnumeratedValues(getProperties().STATUS);
         return Topic.Status.fromValue(vals.length == 0 ? null : vals[0]);
     }


     /**
      * Sets the topic status.
      * @param status The topic's new status.
      */
     public void setStatus(Topic.Status status)
     {
         // Passes the Status object itself. StatusProperty.toEnumeratedValues swaps a Status for
         // the property's matching value when it is given one.
         setValue(getProperties().STATUS, status);
     }


     /**
      * Gets the number of recipients the topic is currently assigned to.
      * @return An int containing the number of recipients.
      */
     public int getRecipientCount()
     {
         // Reads the RecipientCount property as an integer.
         return getIntegerValue(getProperties().RECIPIENT_COUNT);
     }


     /**
      * Gets all of the recipients that the topic is assigned to.
      * @return A User[] containing all of the recipients of the topic.
      */
     public User[] getRecipients()
     {
         // The count and the ID array are read as a pair, and the IDs are then mapped to cached
         // users in the same order.
         return toUserObjectArray(getIntegerArrayValue(getProperties().RECIPIENT_COUNT, getProperties().RECIPIENTS));
     }


     /**
      * Adds a recipient to the topic.
      * @param recipient The user that the topic will be assigned to.
      */
     public void addRecipient(User recipient)
     {
        // A null recipient becomes ID -1, which is still passed to addToIntegerArray along with
        // the count and array properties.
        int userID = (recipient == null) ? -1 : recipient.getID();
        addToIntegerArray(getProperties().RECIPIENT_COUNT, getProperties().RECIPIENTS, userID);
     }


     /**
      * Removes the given recipient from the topic if they are a currently
      * assigned recipient.
      * @param recipient The user that will be removed from the topic.
      */
     public void removeRecipient(User recipient)
     {
        // A null recipient becomes ID -1, which is then passed on for removal like any other ID.
        int userID = (recipient == null) ? -1 : recipient.getID();
        removeFromIntegerArray(getProperties().RECIPIENT_COUNT, getProperties().RECIPIENTS, userID);
     }

    /**
     * The code comes from the parent ID alone. For example, a parent of -1 gives 0 (TOPIC) and a
     * parent of 42 gives 1 (RESPONSE).
     */
    int getTopicType()
    {
        // A topic without a parent topic is a top-level topic, otherwise a response
        return (getParentTopic() == -1) ? TopicType.TOPIC.getCode() : TopicType.RESPONSE.getCode();
    }

    public boolean amIRecipient()
    {
        // A topic without recipients is addressed to everyone
        User[] recipients = getRecipients();
        // Returns true at once when the recipient list is empty, without looking at the session
        // user.
        if( recipients.length == 0 ) {
            return true;
        }
        // The current user is the one on the server's session for this topic's project.
        int uid = ((getProject().getServer()).getSession()).getUserID();
        // Compares IDs one by one. For example, with recipients 3 and 7, session user 7 gives true
        // and user 5 gives false.
        for(int i = 0; i < recipients.length; i++) {
            if(recipients[i].getID() == uid) {
                return true;
            }
        }
        return false;
    }

    public
    String toString()
    {
        // A topic shows as its title, taken from the cached Title value.
        return getTitle();
    }
}
