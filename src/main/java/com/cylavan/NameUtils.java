/*
 * Maps object types, properties and enumerated property values to localized display text. Most
 * entry points pick a per-type helper by comparing the type's name with the canonical name
 * Type.MetaData gives for a short alias; requirement types are matched by a fixed component GUID
 * instead. Each helper then matches the property name, and for enums the numeric value, to a
 * resource key. getTranslations resolves a key in every supported locale through ResMan, while
 * getLocalizedTypeName returns one String from Res. Unmatched input falls back to the caller's own
 * name, and an enum value is localized only while the caller's name still equals the built-in
 * English label.
 */
package com.cylavan;

import com.cylavan.util.GUID;

/**
 * This class contains utility methods for retrieving localized names for
 * types, properties and enumerated property values.
 */
final class NameUtils extends ResIDs
{
    /**
     * Fixed table of 41 language codes. getTranslations does not read it: it takes its locale list
     * from ResMan.getSupportedLocales() on each call. Editing this array therefore does not change
     * which languages a Translations set built in this class covers.
     */
    static final String[] ALL_LANGUAGES = new String[]{"", "en", "es", "fr", "de", "ja", "th", "zh", "ar", "sv",
                                                       "pt", "sr", "sq", "mk", "pl", "sl", "da", "sk", "sh", "cs",
                                                       "iw", "it", "lv", "is", "lt", "ru", "fi", "ro", "ca", "uk",
                                                       "et", "hu", "hr", "el", "ko", "bg", "no", "tr", "be", "hi",
                                                       "nl"};
    /**
     * Returned by getLocalizedTypeName for a null type, so that method hands back a non-null
     * String in that case. The nested EnumNames class declares its own EMPTY, which hides this one
     * inside that class.
     */
    private static final String EMPTY = "";

    /*
     * This is used to create a set of translation entries for each supported
     * locale.
     */
    public static Translations getTranslations(String ibmID)
    {
        // Holds the locale code for the current pass. The same value selects the bundle in
        // ResMan.getString and becomes the key under which the entry is stored in the result.
        String tempBundle = null;
        // The locale list is fetched fresh on every call, so a Translations built here covers
        // exactly the locales ResMan reports at that moment, whatever the ALL_LANGUAGES table
        // holds.
        String[] languages = ResMan.getSupportedLocales();

        // Built with the no-argument constructor. If no locale yields an entry, the result carries
        // no text at all; it does not fall back to the key or to any caller-supplied name. That is
        // why a matched property whose key is missing from every bundle shows nothing, not its raw
        // name.
        Translations t = new Translations();

        // Walks the locales in the order ResMan returns them. For a zero-length array the body
        // never runs and the empty set is returned.
        for (int ndx = 0; ndx < languages.length; ndx++)
        {
            tempBundle = languages[ndx];
            // The argument is a resource key such as TASK_STATUS_FINISHED, not display text. The
            // same key is looked up once per locale.
            String entry = ResMan.getString(ibmID, tempBundle);

            // Locales whose bundle lacks the key are skipped, so the result may hold fewer
            // languages than ResMan supports. For example, with three supported locales and the
            // key present in two of them, two translations are stored and the third locale is
            // simply absent.
            if (entry != null)
            {
                t.setTranslation(tempBundle, entry);
            }
        }

        return t;
    }

    /*
     * Determines whether the specified Type is the Requirement Type
     */
    private static final String REQUIREMENT_GUID = "3f650429-d29a-4c7e-b086-4a60d853678d"; //$NON-NLS-1$

    /**
     * Built once when the class loads and shared by every call of the outer isRequirement. The
     * text is compared as a GUID object, not as a string.
     */
    private static final GUID s_requirementGUID = new GUID(REQUIREMENT_GUID);

    /**
     * Requirement types are recognised by component GUID, not by type name, so callers test this
     * only after their canonical-name comparisons have failed. A null type answers false before
     * any GUID is read.
     */
    private static boolean isRequirement(Type type)
    {
        if (type == null)
        {
            return false;
        }
        // The fixed GUID is the receiver, so the outcome rests on GUID.equals. A type whose
        // component GUID differs in any way is not treated as a requirement, even when its name
        // looks like one.
        return (s_requirementGUID.equals(type.getComponentGUID()));
    }

    /**
     * Property name shared by the task, file, requirement, change-request and topic property
     * tables, all five of which map it to GENERIC_NEW_REVISION_COMMENT. Changing this value
     * changes the match in all five at once.
     */
    private static final String NEW_REVISION_COMMENT = "NewRevisionComment";

    /*
     * This method retrieves the localized name for an enumerated property.
     */
    public static Translations getLocalizedEnumName(Property property, int enumValue, String enumName)
    {
        // Forwards unchanged to the nested EnumNames class, which does all the type and value
        // matching. Every path through that code builds or returns a Translations object, so the
        // result is not null.
        return EnumNames.getLocalizedEnumName(property, enumValue, enumName);
    }
    
    /**
     * Groups the enumerated-value lookups. Its entry method picks one per-type helper from the
     * property's owning type. Each helper matches the property name, then compares the numeric
     * value with IDs from model constants or literal numbers, and passes every match to enumName.
     * That method decides between keeping the caller's name and a full set of locale translations.
     */
    private static final class EnumNames
    {
        
        /**
         * Hides the outer EMPTY inside this class. It is read only to build the result for a null
         * property.
         */
        private static final String EMPTY = "";
        /**
         * Same GUID text as the outer REQUIREMENT_GUID. The two isRequirement methods agree only
         * while both constants hold the same value, so a change to one has to be made to the other
         * as well.
         */
        private static final String REQUIREMENT_GUID = "3f650429-d29a-4c7e-b086-4a60d853678d";
        private static final GUID s_requirementGUID = new GUID(REQUIREMENT_GUID);

        /**
         * Mirrors the outer isRequirement but reads this class's own GUID constant. Null types
         * answer false here too.
         */
        private static boolean isRequirement(Type type)
        {
            if (type == null)
            {
                return false;
            }
            return (s_requirementGUID.equals(type.getComponentGUID()));
        }

        /**
         * Returns Translations(EMPTY) for a null property, whereas getLocalizedPropertyName
         * returns a Translations built with no argument for the same case. The owning type must be
         * non-null, since its name is read without a check. The property's name and the value are
         * passed on untouched to whichever helper is chosen.
         */
        static Translations getLocalizedEnumName(Property property, int enumValue, String enumName)
        {
            if (property == null)
            {
                return new Translations(EMPTY);
            }

            // The type that owns the property, not the value itself, decides which helper runs.
            Type parentType = property.getType();
            // Each test compares the type name with the canonical name for an alias, and the first
            // match wins. Example: for a Folder-typed property the File, Change, Task, Topic and
            // Audits tests fail, and the sixth test sends it to getFolderEnumName.
            if (parentType.getName().equals(Type.MetaData.getCanonicalName("File")))
            {
                return getFileEnumName(property, enumValue, enumName);
            }

            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Change")))
            {
                // The Change alias leads to the change-request helper, whose values are compared
                // mostly with ChangeRequest constants.
                return getChangeRequestEnumName(property, enumValue, enumName);
            }
            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Task")))
            {
                return getTaskEnumName(property, enumValue, enumName);
            }
            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Topic")))
            {
                return getTopicEnumName(property, enumValue, enumName);
            }

            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Audits")))
            {
                return getAuditEnumName(property, enumValue, enumName);
            }
            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Folder")))
            {
                return getFolderEnumName(property, enumValue, enumName);
            }
            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Dependencies")))
            {
                return getTaskDependencyEnumName(property, enumValue, enumName);
            }
            else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Project")))
            {
                return getProjectEnumName(property, enumValue, enumName);
            }
            else if (isRequirement(parentType))
            {
                // Requirement types are tested last because they are matched by GUID rather than
                // by name. A type that also equals one of the canonical names above is handled by
                // that earlier branch instead.
                return getRequirementEnumName(property, enumValue, enumName);
            }
            // Types with no enum helper, such as View or WorkRecord, keep the caller's name as
            // given, and no locale lookups happen.
            return new Translations(enumName);
        }

    /*
     * This method retrieves the localized name for an enumerated task
     * property. Unknown values keep the given name.
     */
    private static Translations getTaskEnumName(Property property,
                                                int enumValue,
                                                String enumName)
    {
        // Starts as the caller's name, so any property name or value not matched below is returned
        // unchanged. Each matching branch replaces it with the result of enumName.
        Translations t = new Translations(enumName);
        // Branches compare this name with equals, which is case-sensitive. A property named
        // sttaskstatus would match nothing and keep its given name.
        String key = property.getName();
        if (key.equals("StTaskIsMyTask"))
        {
            // Flag-like properties use 0 for the No label and 1 for Yes. Any other number, such as
            // 2, falls through both tests and leaves the initial wrapper in place.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "TASK_IS_MY_TASK_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "TASK_IS_MY_TASK_YES");
            }
        }
        else if (key.equals("ShareState"))
        {
            // Share states are compared with ViewMember.ShareState IDs, so the numbers follow that
            // class. If it changes an ID, this branch follows automatically.
            if (enumValue == ViewMember.ShareState.NOT_SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Shared",
                             "SHARE_STATE_NOT_SHARED");
            }
            else if (enumValue == ViewMember.ShareState.ROOT_SHARE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Root Share",
                             "SHARE_STATE_ROOT_SHARE");
            }
            else if (enumValue == 3)
            {
                // The literal 3 is tested directly rather than through a ShareState constant,
                // paired with the default label DerivedShare and a task-specific key. The file,
                // requirement, change-request and topic helpers each test the same literal with
                // their own key, so each type needs its own bundle entry.
                t = enumName(property,
                             enumName,
                             "DerivedShare",
                             "TASK_SHARESTATE_DERIVEDSHARE");
            }
        }
        
        else if (key.equals("StTaskType"))
        {
            // Example: with enumValue equal to Task.TaskType.FIXED_WORK.getID() and enumName
            // 'Fixed Work', the first two tests fail and the third matches. The result then holds
            // every locale's TASK_TYPE_FIXED_WORK entry.
            if (enumValue == Task.TaskType.FIXED_DURATION.getID())
            {
                t = enumName(property,
                             enumName,
                             "Fixed Duration",
                             "TASK_TYPE_FIXED_DURATION");
            }
            else if (enumValue == Task.TaskType.FIXED_UNITS.getID())
            {
                t = enumName(property,
                             enumName,
                             "Fixed Units",
                             "TASK_TYPE_FIXED_UNITS");
            }
            else if (enumValue == Task.TaskType.FIXED_WORK.getID())
            {
                t = enumName(property,
                             enumName,
                             "Fixed Work",
                             "TASK_TYPE_FIXED_WORK");
            }

        }
        else if (key.equals("StTaskConstraintType"))
        {
            // Eight Task.Constraint IDs are tested in turn. The label passed to enumName must
            // match the caller's name exactly, capitals and spaces included. If it does not, the
            // constraint keeps the caller's text unlocalized.
            if (enumValue == Task.Constraint.AS_LATE_AS_POSSIBLE.getID())
            {
                t = enumName(property,
                             enumName,
                             "As Late As Possible",
                             "TASK_CONSTRAINT_TYPE_AS_LATE_AS_POSSIBLE");
            }
            else if (enumValue == Task.Constraint.AS_SOON_AS_POSSIBLE.getID())
            {
                t = enumName(property,
                             enumName,
                             "As Soon As Possible",
                             "TASK_CONSTRAINT_TYPE_AS_SOON_AS_POSSIBLE");
            }
            else if (enumValue == Task.Constraint.FINISH_NO_EARLIER_THAN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Finish No Earlier Than",
                             "TASK_CONSTRAINT_TYPE_FINISH_NO_EARLIER_THAN");
            }
            else if (enumValue == Task.Constraint.FINISH_NO_LATER_THAN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Finish No Later Than",
                             "TASK_CONSTRAINT_TYPE_FINISH_NO_LATER_THAN");
            }
            else if (enumValue == Task.Constraint.MUST_FINISH_ON.getID())
            {
                t = enumName(property,
                             enumName,
                             "Must Finish On",
                             "TASK_CONSTRAINT_TYPE_MUST_FINISH_ON");
            }
            else if (enumValue == Task.Constraint.MUST_START_ON.getID())
            {
                t = enumName(property,
                             enumName,
                             "Must Start On",
                             "TASK_CONSTRAINT_TYPE_MUST_START_ON");
            }
            else if (enumValue == Task.Constraint.START_NO_EARLIER_THAN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Start No Earlier Than",
                             "TASK_CONSTRAINT_TYPE_START_NO_EARLIER_THAN");
            }
            else if (enumValue == Task.Constraint.START_NO_LATER_THAN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Start No Later Than",
                             "TASK_CONSTRAINT_TYPE_START_NO_LATER_THAN");
            }

        }

        else if (key.equals("Bookmark"))
        {
            // Bookmark uses the shared FLAG_NO and FLAG_YES keys. The file, requirement,
            // change-request and topic helpers use those same keys for this property, so one
            // bundle entry serves all five types.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "FLAG_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "FLAG_YES");
            }

        }
        else if (key.equals("StTaskStatus"))
        {
            // Six Task.Status IDs have branches, from PENDING to HOLD. A status ID without a
            // branch here keeps the caller's name. For example, CLOSED with enumName 'Closed'
            // returns the TASK_STATUS_CLOSED translations.
            if (enumValue == Task.Status.PENDING.getID())
            {
                t = enumName(property,
                             enumName,
                             "Pending",
                             "TASK_STATUS_PENDING");
            }
            else if (enumValue == Task.Status.READY_TO_START.getID())
            {
                t = enumName(property,
                             enumName,
                             "Ready To Start",
                             "TASK_STATUS_READY_TO_START");
            }
            else if (enumValue == Task.Status.IN_PROGRESS.getID())
            {
                t = enumName(property,
                             enumName,
                             "In Progress",
                             "TASK_STATUS_IN_PROGRESS");
            }
            else if (enumValue == Task.Status.FINISHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Finished",
                             "TASK_STATUS_FINISHED");
            }
            else if (enumValue == Task.Status.CLOSED.getID())
            {
                t = enumName(property, enumName, "Closed", "TASK_STATUS_CLOSED");
            }
            else if (enumValue == Task.Status.HOLD.getID())
            {
                t = enumName(property, enumName, "Hold", "TASK_STATUS_HOLD");
            }
        }
        else if (key.equals("ReadOnly"))
        {
            // ReadOnly shares the READ_ONLY_NO and READ_ONLY_YES keys with the other type helpers,
            // again with 0 for No and 1 for Yes.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "READ_ONLY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "READ_ONLY_YES");
            }
        }
        else if (key.equals("MyLock"))
        {
            // Lock states come from ViewMember.MyLock, and three of them have branches. Like share
            // state, this block recurs unchanged in the file, requirement, change-request and
            // topic helpers, all using the MY_LOCK_ keys.
            if (enumValue == ViewMember.MyLock.NOT_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Locked By Me",
                             "MY_LOCK_NOT_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Exclusively Locked By Me",
                             "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.NON_EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Non-exclusively Locked By Me",
                             "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME");
            }
        }
        else if (key.equals("StTaskMilestone"))
        {
            // Milestone is another 0/1 property, with its own TASK_MILESTONE_ keys rather than the
            // shared flag keys.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "TASK_MILESTONE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "TASK_MILESTONE_YES");
            }

        }
        else if (key.equals("StTaskNeedsAttention"))
        {
            // Needs-attention follows the same 0 for No and 1 for Yes pattern, with
            // TASK_NEEDS_ATTENTION_ keys.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "TASK_NEEDS_ATTENTION_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "TASK_NEEDS_ATTENTION_YES");
            }

        }
        else if (key.equals("StTaskOrigin"))
        {
            // Two Task.Origin IDs are recognised, each with its own key. The default labels are
            // the exact literals passed here, so a caller name that differs only in case stays as
            // given.
            if (enumValue == Task.Origin.CYLAVAN.getID())
            {
                t = enumName(property,
                             enumName,
                             "CylaVan",
                             "TASK_ORIGIN_CYLAVAN");
            }
            else if (enumValue == Task.Origin.MSPROJECT.getID())
            {
                t = enumName(property,
                             enumName,
                             "MSProject",
                             "TASK_ORIGIN_MSPROJECT");
            }

        }
        else if (key.equals("StTaskPriority"))
        {
            // Ten priority levels are tested from DO_NOT_LEVEL down to LOWEST. Only the first
            // equal ID is used, so if two Priority constants ever shared an ID, the later branch
            // could not be reached.
            if (enumValue == Task.Priority.DO_NOT_LEVEL.getID())
            {
                t = enumName(property,
                             enumName,
                             "Do Not Level",
                             "TASK_PRIORITY_DO_NOT_LEVEL");
            }
            else if (enumValue == Task.Priority.HIGHEST.getID())
            {
                t = enumName(property,
                             enumName,
                             "Highest",
                             "TASK_PRIORITY_HIGHEST");
            }
            else if (enumValue == Task.Priority.VERY_HIGH.getID())
            {
                t = enumName(property,
                             enumName,
                             "Very High",
                             "TASK_PRIORITY_VERY_HIGH");
            }
            else if (enumValue == Task.Priority.HIGHER.getID())
            {
                t = enumName(property,
                             enumName,
                             "Higher",
                             "TASK_PRIORITY_HIGHER");
            }
            else if (enumValue == Task.Priority.HIGH.getID())
            {
                t = enumName(property, enumName, "High", "TASK_PRIORITY_HIGH");
            }
            else if (enumValue == Task.Priority.MEDIUM.getID())
            {
                t = enumName(property,
                             enumName,
                             "Medium",
                             "TASK_PRIORITY_MEDIUM");
            }
            else if (enumValue == Task.Priority.LOW.getID())
            {
                t = enumName(property, enumName, "Low", "TASK_PRIORITY_LOW");
            }
            else if (enumValue == Task.Priority.LOWER.getID())
            {
                t = enumName(property, enumName, "Lower", "TASK_PRIORITY_LOWER");
            }
            else if (enumValue == Task.Priority.VERY_LOW.getID())
            {
                t = enumName(property,
                             enumName,
                             "Very Low",
                             "TASK_PRIORITY_VERY_LOW");
            }
            else if (enumValue == Task.Priority.LOWEST.getID())
            {
                t = enumName(property,
                             enumName,
                             "Lowest",
                             "TASK_PRIORITY_LOWEST");
            }
        }

        else if (key.equals("ReadStatus"))
        {
            // Here 0 carries the Read label and 1 Unread. The requirement, change-request and
            // topic helpers map this property the same way, using the READ_STATUS_ keys.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "Read", "READ_STATUS_READ");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Unread", "READ_STATUS_UNREAD");
            }
        }

        // The initial wrapper of the caller's name is still in place whenever no
        // property-and-value pair matched.
        return t;
    }

    // Localizes the name only when it still is the default English name.
    private static Translations enumName(Property property,
                                         String enumName,
                                         String enumValue,
                                         String lmssID)
    {
        Translations t;
        // The comparison is exact and case-sensitive, and the null check keeps a null name on the
        // else path instead of throwing. Example: a caller name of 'Yes' with the default 'Yes'
        // matches and is localized; a name of 'Accepted' for the same value is returned as
        // 'Accepted'.
        if (enumName != null && enumName.equals(enumValue))
        {
            // The key is resolved in every supported locale. If no bundle holds it, the result is
            // empty rather than the English default.
            t = getTranslations(lmssID);
        }
        else
        {
            // A custom or null name is wrapped as it is, so a caller passing null gets
            // Translations(null) back.
            t = new Translations(enumName);
        }
        return t;
    }

    private static Translations getAuditEnumName(Property property,
                                                 int enumValue,
                                                 String enumName)
    {
        // Audits localize only the EventID property. Any other audit property returns the caller's
        // name unchanged.
        Translations t = new Translations(enumName);
        String key = property.getName(); // The name property tells us the
                                         // property name
        if (key.equals("EventID"))
        {
            // IDs defined in Audit.EventID are tested first, in declaration order. The literal
            // numbers further down are checked only after all sixteen of these constants have
            // failed to match.
            if (enumValue == Audit.EventID.CREATED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Created",
                             "AUDIT_EVENT_ID_CREATED");
            }
            else if (enumValue == Audit.EventID.MODIFIED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Modified",
                             "AUDIT_EVENT_ID_MODIFIED");
            }
            else if (enumValue == Audit.EventID.BRANCHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Branched",
                             "AUDIT_EVENT_ID_BRANCHED");
            }

            else if (enumValue == Audit.EventID.DELETED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Deleted",
                             "AUDIT_EVENT_ID_DELETED");
            }

            else if (enumValue == Audit.EventID.MOVED_FROM.getID())
            {
                t = enumName(property,
                             enumName,
                             "Moved From",
                             "AUDIT_EVENT_ID_MOVED_FROM");
            }

            else if (enumValue == Audit.EventID.MOVED_TO.getID())
            {
                t = enumName(property,
                             enumName,
                             "Moved To",
                             "AUDIT_EVENT_ID_MOVED_TO");
            }

            else if (enumValue == Audit.EventID.SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Shared",
                             "AUDIT_EVENT_ID_SHARED");
            }

            else if (enumValue == Audit.EventID.ADDED.getID())
            {
                t = enumName(property, enumName, "Added", "AUDIT_EVENT_ID_ADDED");
            }

            else if (enumValue == Audit.EventID.CHECKED_IN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Checked In",
                             "AUDIT_EVENT_ID_CHECKED_IN");
            }

            else if (enumValue == Audit.EventID.CHECKED_OUT.getID())
            {
                t = enumName(property,
                             enumName,
                             "Checked Out",
                             "AUDIT_EVENT_ID_CHECKED_OUT");
            }

            else if (enumValue == Audit.EventID.LOCKED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Locked",
                             "AUDIT_EVENT_ID_LOCKED");
            }

            else if (enumValue == Audit.EventID.UNLOCKED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Unlocked",
                             "AUDIT_EVENT_ID_UNLOCKED");
            }

            else if (enumValue == Audit.EventID.LOCK_BROKEN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Lock Broken",
                             "AUDIT_EVENT_ID_LOCK_BROKEN");
            }

            else if (enumValue == Audit.EventID.VAULT_CONVERTED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Vault Converted",
                             "AUDIT_EVENT_ID_VAULT_CONVERTED");
            }

            else if (enumValue == Audit.EventID.ITEM_OVERWRITTEN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Item Overwritten",
                             "AUDIT_EVENT_ID_ITEM_OVERWRITTEN");
            }

            else if (enumValue == Audit.EventID.COMMENT_EDITED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Comment Edited",
                             "AUDIT_EVENT_ID_COMMENT_EDITED");
            }

            else if (enumValue == 23)
            {
                // From 23 through 31 the event IDs are literal numbers, each paired with a label
                // and key. The same labels and keys recur for 49 through 56 and for 80. So 23 and
                // 49 both localize through AUDIT_EVENTID_LABEL_CREATED, and an edit to one block
                // usually needs the matching edit in the other.
                t = enumName(property,
                             enumName,
                             "Label Created",
                             "AUDIT_EVENTID_LABEL_CREATED");
            }

            else if (enumValue == 24)
            {
                t = enumName(property,
                             enumName,
                             "Label Modified",
                             "AUDIT_EVENTID_LABEL_MODIFIED");
            }

            else if (enumValue == 25)
            {
                t = enumName(property,
                             enumName,
                             "Label Deleted",
                             "AUDIT_EVENTID_LABEL_DELETED");
            }

            else if (enumValue == 26)
            {
                t = enumName(property,
                             enumName,
                             "Label Frozen",
                             "AUDIT_EVENTID_LABEL_FROZEN");
            }

            else if (enumValue == 27)
            {
                t = enumName(property,
                             enumName,
                             "Label Unfrozen",
                             "AUDIT_EVENTID_LABEL_UNFROZEN");
            }

            else if (enumValue == 28)
            {
                t = enumName(property,
                             enumName,
                             "Label Attached",
                             "AUDIT_EVENTID_LABEL_ATTACHED");
            }

            else if (enumValue == 29)
            {
                t = enumName(property,
                             enumName,
                             "Label Moved",
                             "AUDIT_EVENTID_LABEL_MOVED");
            }

            else if (enumValue == 30)
            {
                t = enumName(property,
                             enumName,
                             "Label Detached",
                             "AUDIT_EVENTID_LABEL_DETACHED");
            }

            else if (enumValue == 31)
            {
                // 31 and 80 both carry the 'Promotion Model Modified' label and key, while 81
                // carries 'Promotion Status Modified'.
                t = enumName(property,
                             enumName,
                             "Promotion Model Modified",
                             "AUDIT_EVENTID_PROMOTION_MODEL_MODIFIED");
            }
            else if (enumValue == 81)
            {
                // 81 is tested before 49 through 56. This has no effect on the result because all
                // of these literals are distinct.
                t = enumName(property,
                             enumName,
                             "Promotion Status Modified",
                             "AUDIT_EVENTID_PROMOTION_STATUS_MODIFIED");
            }
            else if (enumValue == 49)
            {
                // Second range of label events. Example: enumValue 49 with enumName 'Label
                // Created' returns the AUDIT_EVENTID_LABEL_CREATED translations, exactly as 23
                // does.
                t = enumName(property,
                             enumName,
                             "Label Created",
                             "AUDIT_EVENTID_LABEL_CREATED");
            }
            else if (enumValue == 50)
            {
                t = enumName(property,
                             enumName,
                             "Label Modified",
                             "AUDIT_EVENTID_LABEL_MODIFIED");
            }
            else if (enumValue == 51)
            {
                t = enumName(property,
                             enumName,
                             "Label Deleted",
                             "AUDIT_EVENTID_LABEL_DELETED");
            }
            else if (enumValue == 52)
            {
                t = enumName(property,
                             enumName,
                             "Label Frozen",
                             "AUDIT_EVENTID_LABEL_FROZEN");
            }
            else if (enumValue == 53)
            {
                t = enumName(property,
                             enumName,
                             "Label Unfrozen",
                             "AUDIT_EVENTID_LABEL_UNFROZEN");
            }
            else if (enumValue == 54)
            {
                t = enumName(property,
                             enumName,
                             "Label Attached",
                             "AUDIT_EVENTID_LABEL_ATTACHED");
            }
            else if (enumValue == 55)
            {
                t = enumName(property,
                             enumName,
                             "Label Moved",
                             "AUDIT_EVENTID_LABEL_MOVED");
            }
            else if (enumValue == 56)
            {
                t = enumName(property,
                             enumName,
                             "Label Detached",
                             "AUDIT_EVENTID_LABEL_DETACHED");
            }
            else if (enumValue == 80)
            {
                // 80 is the last branch. An unlisted event ID, such as 90, keeps the caller's
                // name.
                t = enumName(property,
                             enumName,
                             "Promotion Model Modified",
                             "AUDIT_EVENTID_PROMOTION_MODEL_MODIFIED");
            }

        }
        return t;
    }

    private static Translations getFileEnumName(Property property,
                                               int enumValue,
                                               String enumName)
    {
        // File properties have more enumerated keys here, sixteen, than any other type's helper.
        // As elsewhere, anything unmatched returns the caller's name.
        Translations t = new Translations(enumName);
        String key = property.getName();
        // WorkingFileExecutable and Executable are separate properties with separate keys,
        // FILE_WORKINGFILEEXECUTABLE_ and FILE_EXECUTABLE_. A label change for one leaves the
        // other as it was.
        if (key.equals("WorkingFileExecutable"))
        {
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "FILE_WORKINGFILEEXECUTABLE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "FILE_WORKINGFILEEXECUTABLE_YES");
            }
        }
        else if (key.equals("Status"))
        {
            // Seven File.Status IDs are matched in order, from CURRENT through MISSING.
            if (enumValue == File.Status.CURRENT.getID())
            {
                t = enumName(property,
                             enumName,
                             "Current",
                             "FILE_STATUS_CURRENT");
            }
            else if (enumValue == File.Status.MODIFIED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Modified",
                             "FILE_STATUS_MODIFIED");
            }
            else if (enumValue == File.Status.OUT_OF_DATE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Out of Date",
                             "FILE_STATUS_OUT_OF_DATE");
            }
            else if (enumValue == File.Status.MERGE.getID())
            {
                t = enumName(property, enumName, "Merge", "FILE_STATUS_MERGE");
            }
            else if (enumValue == File.Status.UNKNOWN.getID())
            {
                t = enumName(property,
                             enumName,
                             "Unknown",
                             "FILE_STATUS_UNKNOWN");
            }
            else if (enumValue == File.Status.NEW.getID())
            {
                // The NEW constant is paired with the label 'Not in View' and the key
                // FILE_STATUS_NOT_IN_VIEW. The caller's name must be 'Not in View', not 'New', for
                // this value to be localized.
                t = enumName(property,
                             enumName,
                             "Not in View",
                             "FILE_STATUS_NOT_IN_VIEW");
            }
            else if (enumValue == File.Status.MISSING.getID())
            {
                t = enumName(property,
                             enumName,
                             "Missing",
                             "FILE_STATUS_MISSING");
            }

        }

        else if (key.equals("BranchState"))
        {
            // Branch states use TypedResource.BranchState IDs and the BRANCH_STATE_ keys, which
            // the change-request helper shares.
            if (enumValue == TypedResource.BranchState.NOT_BRANCHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Branched",
                             "BRANCH_STATE_NOT_BRANCHED");
            }
            else if (enumValue == TypedResource.BranchState.BRANCHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Branched",
                             "BRANCH_STATE_BRANCHED");
            }
            else if (enumValue == TypedResource.BranchState.ROOT.getID())
            {
                t = enumName(property, enumName, "Root", "BRANCH_STATE_ROOT");
            }
        }

        else if (key.equals("Compression"))
        {
            // Compression labels do not echo the constant names. FAST pairs with 'Maximize Speed'
            // and SMALL with 'Maximize Compression', so a caller passing 'Fast' keeps its own
            // text.
            if (enumValue == File.Compression.NONE.getID())
            {
                t = enumName(property,
                             enumName,
                             "None",
                             "FILE_COMPRESSION_LEVEL_NONE");
            }
            else if (enumValue == File.Compression.FAST.getID())
            {
                t = enumName(property,
                             enumName,
                             "Maximize Speed",
                             "FILE_COMPRESSION_LEVEL_MAXIMIZE_SPEED");
            }
            else if (enumValue == File.Compression.DEFAULT.getID())
            {
                t = enumName(property,
                             enumName,
                             "Default",
                             "FILE_COMPRESSION_LEVEL_DEFAULT");
            }
            else if (enumValue == File.Compression.SMALL.getID())
            {
                t = enumName(property,
                             enumName,
                             "Maximize Compression",
                             "FILE_COMPRESSION_LEVEL_MAXIMIZE_COMPRESSION");
            }
        }

        else if (key.equals("StorageType"))
        {
            // Two storage types are recognised, FULL_VERSIONS and DELTA. Other IDs keep the
            // caller's name.
            if (enumValue == File.StorageType.FULL_VERSIONS.getID())
            {
                t = enumName(property,
                             enumName,
                             "Full Versions",
                             "FILE_STORAGE_TYPE_FULL_VERSIONS");
            }
            else if (enumValue == File.StorageType.DELTA.getID())
            {
                t = enumName(property, enumName, "Delta", "FILE_STORAGE_TYPE_DELTA");
            }

        }
        else if (key.equals("BranchOnChange"))
        {
            // BranchOnChange uses the BRANCH_ON_CHANGE_ keys, which the change-request helper
            // shares, with 0 for No and 1 for Yes.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "BRANCH_ON_CHANGE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "BRANCH_ON_CHANGE_YES");
            }
        }
        else if (key.equals("ShareState"))
        {
            if (enumValue == ViewMember.ShareState.NOT_SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Shared",
                             "SHARE_STATE_NOT_SHARED");
            }
            else if (enumValue == ViewMember.ShareState.ROOT_SHARE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Root Share",
                             "SHARE_STATE_ROOT_SHARE");
            }
            else if (enumValue == 3)
            {
                // Same literal 3 as in the other share-state blocks, but resolved through
                // FILE_SHARESTATE_DERIVEDSHARE.
                t = enumName(property,
                             enumName,
                             "DerivedShare",
                             "FILE_SHARESTATE_DERIVEDSHARE");
            }
        }

        else if (key.equals("Executable"))
        {
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "FILE_EXECUTABLE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "FILE_EXECUTABLE_YES");
            }

        }
        else if (key.equals("Bookmark"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "FLAG_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "FLAG_YES");
            }

        }

        else if (key.equals("ReadOnly"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "READ_ONLY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "READ_ONLY_YES");
            }
        }
        else if (key.equals("MyLock"))
        {
            if (enumValue == ViewMember.MyLock.NOT_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Locked By Me",
                             "MY_LOCK_NOT_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Exclusively Locked By Me",
                             "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.NON_EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Non-exclusively Locked By Me",
                             "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME");
            }
        }

        else if (key.equals("SyncOnPathToRoot"))
        {
            // The keys are spelled FILE_SYNC_ON_ROOT_PATH_, with a word order that differs from
            // the property name SyncOnPathToRoot. Use the key spelling when editing the bundles.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "FILE_SYNC_ON_ROOT_PATH_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "FILE_SYNC_ON_ROOT_PATH_YES");
            }

        }

        else if (key.equals("Charset"))
        {
            // Charset recognises three File.CharacterSet IDs, BINARY, ASCII and UNICODE. The
            // caller's name must be 'Binary', 'ASCII' or 'Unicode' exactly for localization.
            if (enumValue == File.CharacterSet.BINARY.getID())
            {
                t = enumName(property,
                             enumName,
                             "Binary",
                             "FILE_ENCODING_BINARY");
            }
            else if (enumValue == File.CharacterSet.ASCII.getID())
            {
                t = enumName(property,
                             enumName,
                             "ASCII",
                             "FILE_ENCODING_ASCII");
            }
            else if (enumValue == File.CharacterSet.UNICODE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Unicode",
                             "FILE_ENCODING_UNICODE");
            }
        }

        else if (key.equals("LocalFileExists"))
        {
            // LocalFileExists follows the 0 for No, 1 for Yes pattern with FILE_LOCAL_FILE_EXISTS_
            // keys.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "FILE_LOCAL_FILE_EXISTS_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "FILE_LOCAL_FILE_EXISTS_YES");
            }
        }

        else if (key.equals("Type"))
        {
            // No value test here: every enumValue goes to enumName with the label 'Native'. The
            // result is localized only when the caller's name is 'Native'; otherwise it is the
            // caller's name.
            t = enumName(property,
                         enumName,
                         "Native",
                         "FILE_ARCHIVE_TYPE_NATIVE");
        }

        else if (key.equals("SyncKnown"))
        {
            // SyncKnown is a 0/1 property with its own FILE_SYNC_KNOWN_ keys.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "FILE_SYNC_KNOWN_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "FILE_SYNC_KNOWN_YES");
            }
        }

        return t;
    }

    private static Translations getRequirementEnumName(Property property,
                                                       int enumValue,
                                                       String enumName)
    {
        // Reached only for types that isRequirement accepts. Requirement values are compared with
        // literal numbers rather than model constants, so the whole value-to-label mapping lives
        // in this method.
        Translations t = new Translations(enumName);
        String key = property.getName();
        if (key.equals("Status"))
        {
            // Status values 0 through 9 each map to one label. Example: 7 with enumName
            // 'ReadyForCCB' localizes through REQUIREMENT_STATUS_READYFORCCB, while 10 keeps its
            // given name.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "Submitted",
                             "REQUIREMENT_STATUS_SUBMITTED");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Pending",
                             "REQUIREMENT_STATUS_PENDING");
            }
            else if (enumValue == 2)
            {
                t = enumName(property,
                             enumName,
                             "Accepted",
                             "REQUIREMENT_STATUS_ACCEPTED");
            }
            else if (enumValue == 3)
            {
                t = enumName(property,
                             enumName,
                             "Draft",
                             "REQUIREMENT_STATUS_DRAFT");
            }
            else if (enumValue == 4)
            {
                t = enumName(property,
                             enumName,
                             "Deferred",
                             "REQUIREMENT_STATUS_DEFERRED");
            }
            else if (enumValue == 5)
            {
                t = enumName(property,
                             enumName,
                             "Review",
                             "REQUIREMENT_STATUS_REVIEW");
            }
            else if (enumValue == 6)
            {
                t = enumName(property,
                             enumName,
                             "Complete",
                             "REQUIREMENT_STATUS_COMPLETE");
            }
            else if (enumValue == 7)
            {
                t = enumName(property,
                             enumName,
                             "ReadyForCCB",
                             "REQUIREMENT_STATUS_READYFORCCB");
            }
            else if (enumValue == 8)
            {
                t = enumName(property,
                             enumName,
                             "Rejected",
                             "REQUIREMENT_STATUS_REJECTED");
            }
            else if (enumValue == 9)
            {
                t = enumName(property,
                             enumName,
                             "Approved",
                             "REQUIREMENT_STATUS_APPROVED");
            }
        }

        else if (key.equals("Disabled"))
        {
            // Disabled tests 1 before 0. The order has no effect because the two values differ.
            if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "REQUIREMENT_DISABLED_YES");
            }
            else if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "REQUIREMENT_DISABLED_NO");
            }

        }
        else if (key.equals("ShareState"))
        {
            if (enumValue == ViewMember.ShareState.NOT_SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Shared",
                             "SHARE_STATE_NOT_SHARED");
            }
            else if (enumValue == ViewMember.ShareState.ROOT_SHARE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Root Share",
                             "SHARE_STATE_ROOT_SHARE");
            }
            else if (enumValue == 3)
            {
                // Literal 3 again, resolved here through REQUIREMENT_SHARESTATE_DERIVEDSHARE.
                t = enumName(property,
                             enumName,
                             "DerivedShare",
                             "REQUIREMENT_SHARESTATE_DERIVEDSHARE");
            }
        }

        else if (key.equals("Bookmark"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "FLAG_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "FLAG_YES");
            }

        }
        else if (key.equals("ReadOnly"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "READ_ONLY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "READ_ONLY_YES");
            }
        }
        else if (key.equals("MyLock"))
        {
            if (enumValue == ViewMember.MyLock.NOT_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Locked By Me",
                             "MY_LOCK_NOT_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Exclusively Locked By Me",
                             "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.NON_EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Non-exclusively Locked By Me",
                             "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME");
            }
        }

        else if (key.equals("AmIResponsible"))
        {
            // AmIResponsible uses 0 for No and 1 for Yes with REQUIREMENT_AMIRESPONSIBLE_ keys.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "REQUIREMENT_AMIRESPONSIBLE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "REQUIREMENT_AMIRESPONSIBLE_YES");
            }
        }

        else if (key.equals("Type"))
        {
            // Values 0 through 7 are recognised. This 'Type' is the requirement's own property,
            // separate from the file 'Type' property, which is mapped with a single label
            // regardless of value.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "Business Requirement",
                             "REQUIREMENT_TYPE_BUSINESS_REQUIREMENT");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Business Specification",
                             "REQUIREMENT_TYPE_BUSINESS_SPECIFICATION");
            }
            else if (enumValue == 2)
            {
                t = enumName(property,
                             enumName,
                             "Hardware Requirement",
                             "REQUIREMENT_TYPE_HARDWARE_REQUIREMENT");
            }
            else if (enumValue == 3)
            {
                t = enumName(property,
                             enumName,
                             "Hardware Specification",
                             "REQUIREMENT_TYPE_HARDWARE_SPECIFICATION");
            }
            else if (enumValue == 4)
            {
                t = enumName(property,
                             enumName,
                             "Human Resources",
                             "REQUIREMENT_TYPE_HUMAN_RESOURCES");
            }
            else if (enumValue == 5)
            {
                t = enumName(property,
                             enumName,
                             "Information Technology",
                             "REQUIREMENT_TYPE_INFORMATION_TECHNOLOGY");
            }
            else if (enumValue == 6)
            {
                t = enumName(property,
                             enumName,
                             "Software Requirement",
                             "REQUIREMENT_TYPE_SOFTWARE_REQUIREMENT");
            }
            else if (enumValue == 7)
            {
                t = enumName(property,
                             enumName,
                             "Software Specification",
                             "REQUIREMENT_TYPE_SOFTWARE_SPECIFICATION");
            }
        }

        else if (key.equals("Priority"))
        {
            // Four levels, 0 through 3, with 0 labelled 'Unassigned'. Change-request priority
            // reuses the property name but has only two values.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "Unassigned",
                             "REQUIREMENT_PRIORITY_UNASSIGNED");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Essential",
                             "REQUIREMENT_PRIORITY_ESSENTIAL");
            }
            else if (enumValue == 2)
            {
                t = enumName(property,
                             enumName,
                             "Useful",
                             "REQUIREMENT_PRIORITY_USEFUL");
            }
            else if (enumValue == 3)
            {
                t = enumName(property,
                             enumName,
                             "Desirable",
                             "REQUIREMENT_PRIORITY_DESIRABLE");
            }
        }

        else if (key.equals("ChildType"))
        {
            // ChildType distinguishes 0 'Requirement' from 1 'Child Requirement'.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "Requirement",
                             "REQUIREMENT_CHILD_TYPE_REQUIREMENT");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Child Requirement",
                             "REQUIREMENT_CHILD_TYPE_CHILD_REQUIREMENT");
            }
        }

        else if (key.equals("ReadStatus"))
        {
            // Same Read/Unread mapping and keys as the task helper.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "Read", "READ_STATUS_READ");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Unread", "READ_STATUS_UNREAD");
            }
        }

        return t;
    }

    private static Translations getChangeRequestEnumName(Property property,
                                                         int enumValue,
                                                         String enumName)
    {
        // Change-request status is matched against 21 ChangeRequest.Status IDs. The other
        // properties here mostly reuse the shared flag, lock, share and branch blocks.
        Translations t = new Translations(enumName);
        String key = property.getName(); // The name property tells us the
                                         // property name
        if (key.equals("Status"))
        {
            // After NEW, OPEN and IN_PROGRESS, six resolutions appear plain, then with a VERIFIED_
            // prefix, then with a CLOSED_ prefix, and each variant has its own key.
            if (enumValue == ChangeRequest.Status.NEW.getID())
            {
                t = enumName(property, enumName, "New", "CR_STATUS_NEW");
            }
            else if (enumValue == ChangeRequest.Status.OPEN.getID())
            {
                t = enumName(property, enumName, "Open", "CR_STATUS_OPEN");
            }
            else if (enumValue == ChangeRequest.Status.IN_PROGRESS.getID())
            {
                t = enumName(property,
                             enumName,
                             "In Progress",
                             "CR_STATUS_IN_PROGRESS");
            }
            else if (enumValue == ChangeRequest.Status.CANNOT_REPRODUCE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Cannot Reproduce",
                             "CR_STATUS_CANNOT_REPRODUCE");
            }
            else if (enumValue == ChangeRequest.Status.AS_DESIGNED.getID())
            {
                t = enumName(property,
                             enumName,
                             "As Designed",
                             "CR_STATUS_AS_DESIGNED");
            }
            else if (enumValue == ChangeRequest.Status.FIXED.getID())
            {
                t = enumName(property, enumName, "Fixed", "CR_STATUS_FIXED");
            }
            else if (enumValue == ChangeRequest.Status.DOCUMENTED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Documented",
                             "CR_STATUS_DOCUMENTED");
            }
            else if (enumValue == ChangeRequest.Status.IS_DUPLICATE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Is Duplicate",
                             "CR_STATUS_IS_DUPLICATE");
            }
            else if (enumValue == ChangeRequest.Status.DEFERRED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Deferred",
                             "CR_STATUS_DEFERRED");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_CANNOT_REPRODUCE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified Cannot Reproduce",
                             "CR_STATUS_VERIFIED_CANNOT_REPRODUCE");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_AS_DESIGNED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified As Designed",
                             "CR_STATUS_VERIFIED_AS_DESIGNED");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_FIXED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified Fixed",
                             "CR_STATUS_VERIFIED_FIXED");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_DOCUMENTED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified Documented",
                             "CR_STATUS_VERIFIED_DOCUMENTED");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_IS_DUPLICATE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified Is Duplicate",
                             "CR_STATUS_VERIFIED_IS_DUPLICATE");
            }
            else if (enumValue == ChangeRequest.Status.VERIFIED_DEFERRED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Verified Deferred",
                             "CR_STATUS_VERIFIED_DEFERRED");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_CANNOT_REPRODUCE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Closed Cannot Reproduce",
                             "CR_STATUS_CLOSED_CANNOT_REPRODUCE");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_AS_DESIGNED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Closed As Designed",
                             "CR_STATUS_CLOSED_AS_DESIGNED");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_FIXED.getID())
            {
                // Example: CLOSED_FIXED with enumName 'Closed Fixed' returns the
                // CR_STATUS_CLOSED_FIXED translations. Passing 'Fixed' for this value keeps
                // 'Fixed' unlocalized.
                t = enumName(property,
                             enumName,
                             "Closed Fixed",
                             "CR_STATUS_CLOSED_FIXED");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_DOCUMENTED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Closed Documented",
                             "CR_STATUS_CLOSED_DOCUMENTED");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_IS_DUPLICATE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Closed Is Duplicate",
                             "CR_STATUS_CLOSED_IS_DUPLICATE");
            }
            else if (enumValue == ChangeRequest.Status.CLOSED_DEFERRED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Closed Deferred",
                             "CR_STATUS_CLOSED_DEFERRED");
            }
        }

        else if (key.equals("BranchState"))
        {
            // Same TypedResource.BranchState IDs and BRANCH_STATE_ keys as the file helper.
            if (enumValue == TypedResource.BranchState.NOT_BRANCHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Branched",
                             "BRANCH_STATE_NOT_BRANCHED");
            }
            else if (enumValue == TypedResource.BranchState.BRANCHED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Branched",
                             "BRANCH_STATE_BRANCHED");
            }
            else if (enumValue == TypedResource.BranchState.ROOT.getID())
            {
                t = enumName(property, enumName, "Root", "BRANCH_STATE_ROOT");
            }

        }

        else if (key.equals("BranchOnChange"))
        {
            // Same BRANCH_ON_CHANGE_ keys as the file helper.
            if (enumValue == 0)
            {
                t = enumName(property,
                             enumName,
                             "No",
                             "BRANCH_ON_CHANGE_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Yes",
                             "BRANCH_ON_CHANGE_YES");
            }
        }

        else if (key.equals("ShareState"))
        {
            if (enumValue == ViewMember.ShareState.NOT_SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Shared",
                             "SHARE_STATE_NOT_SHARED");
            }
            else if (enumValue == ViewMember.ShareState.ROOT_SHARE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Root Share",
                             "SHARE_STATE_ROOT_SHARE");
            }
            else if (enumValue == 3)
            {
                // Literal 3 resolved through CHANGEREQUEST_SHARESTATE_DERIVEDSHARE.
                t = enumName(property,
                             enumName,
                             "DerivedShare",
                             "CHANGEREQUEST_SHARESTATE_DERIVEDSHARE");
            }
        }

        else if (key.equals("Bookmark"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "FLAG_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "FLAG_YES");
            }
        }
        else if (key.equals("Platform"))
        {
            // Platform mixes ChangeRequest.Platform constants with the literals 1, 2, 7 and 8. The
            // literal branches use CHANGEREQUEST_PLATFORM_ keys and the constant branches use
            // CR_PLATFORM_ keys, so the bundles need both prefixes.
            if (enumValue == ChangeRequest.Platform.ALL_PLATFORMS.getID())
            {
                t = enumName(property, enumName, "All", "CR_PLATFORM_ALL");
            }
            else if (enumValue == 1)
            {
                t = enumName(property,
                             enumName,
                             "Windows 95",
                             "CHANGEREQUEST_PLATFORM_WINDOWS_95");
            }
            else if (enumValue == 2)
            {
                t = enumName(property,
                             enumName,
                             "Windows 98",
                             "CHANGEREQUEST_PLATFORM_WINDOWS_98");
            }
            else if (enumValue == ChangeRequest.Platform.WINDOWS_NT.getID())
            {
                t = enumName(property,
                             enumName,
                             "Windows NT",
                             "CR_PLATFORM_WINDOWS_NT");
            }
            else if (enumValue == ChangeRequest.Platform.MAC_OS.getID())
            {
                t = enumName(property, enumName, "MacOS", "CR_PLATFORM_MACOS");
            }
            else if (enumValue == ChangeRequest.Platform.UNIX.getID())
            {
                t = enumName(property, enumName, "Unix", "CR_PLATFORM_UNIX");
            }
            else if (enumValue == ChangeRequest.Platform.OTHER.getID())
            {
                t = enumName(property, enumName, "Other", "CR_PLATFORM_OTHER");
            }
            else if (enumValue == 7)
            {
                // 7 and 8 are tested after OTHER. If a Platform constant tested earlier had the
                // same ID, that earlier branch would take the value.
                t = enumName(property,
                             enumName,
                             "Windows 2000",
                             "CHANGEREQUEST_PLATFORM_WINDOWS_2000");
            }
            else if (enumValue == 8)
            {
                t = enumName(property,
                             enumName,
                             "Windows XP",
                             "CHANGEREQUEST_PLATFORM_WINDOWS_XP");
            }

        }
        else if (key.equals("Severity"))
        {
            // Three ChangeRequest.Severity IDs are recognised, LOW, MEDIUM and HIGH.
            if (enumValue == ChangeRequest.Severity.LOW.getID())
            {
                t = enumName(property, enumName, "Low", "CR_SEVERITY_LOW");
            }
            else if (enumValue == ChangeRequest.Severity.MEDIUM.getID())
            {
                t = enumName(property, enumName, "Medium", "CR_SEVERITY_MEDIUM");
            }
            else if (enumValue == ChangeRequest.Severity.HIGH.getID())
            {
                t = enumName(property, enumName, "High", "CR_SEVERITY_HIGH");
            }
        }

        else if (key.equals("ReadOnly"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "READ_ONLY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "READ_ONLY_YES");
            }
        }
        else if (key.equals("MyLock"))
        {
            if (enumValue == ViewMember.MyLock.NOT_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Locked By Me",
                             "MY_LOCK_NOT_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Exclusively Locked By Me",
                             "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.NON_EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Non-exclusively Locked By Me",
                             "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME");
            }
        }

        else if (key.equals("Type"))
        {
            // Two ChangeRequestType IDs are recognised, DEFECT and SUGGESTION.
            if (enumValue == ChangeRequest.ChangeRequestType.DEFECT.getID())
            {
                t = enumName(property, enumName, "Defect", "CR_TYPE_DEFECT");
            }
            else if (enumValue == ChangeRequest.ChangeRequestType.SUGGESTION.getID())
            {
                t = enumName(property,
                             enumName,
                             "Suggestion",
                             "CR_TYPE_SUGGESTION");
            }

        }

        else if (key.equals("Priority"))
        {
            // Priority here has two values: 0 and 1 map to No and Yes through CR_PRIORITY_ keys.
            // This differs from the multi-level priorities of tasks, requirements and topics.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "CR_PRIORITY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "CR_PRIORITY_YES");
            }

        }

        else if (key.equals("ReadStatus"))
        {
            // Same Read/Unread mapping and keys as the task helper.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "Read", "READ_STATUS_READ");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Unread", "READ_STATUS_UNREAD");
            }
        }

        return t;
    }

    private static Translations getTopicEnumName(Property property,
                                                 int enumValue,
                                                 String enumName)
    {
        // Topic lookups compare status, type and priority with Topic constants, and the flag-like
        // properties with 0/1 literals.
        Translations t = new Translations(enumName);
        String key = property.getName();
        if (key.equals("Status"))
        {
            // Two Topic.Status IDs are recognised, ACTIVE and INACTIVE.
            if (enumValue == Topic.Status.ACTIVE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Active",
                             "TOPIC_STATUS_ACTIVE");
            }
            else if (enumValue == Topic.Status.INACTIVE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Inactive",
                             "TOPIC_STATUS_INACTIVE");
            }
        }

        else if (key.equals("ShareState"))
        {
            if (enumValue == ViewMember.ShareState.NOT_SHARED.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Shared",
                             "SHARE_STATE_NOT_SHARED");
            }
            else if (enumValue == ViewMember.ShareState.ROOT_SHARE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Root Share",
                             "SHARE_STATE_ROOT_SHARE");
            }
            else if (enumValue == 3)
            {
                // Literal 3 resolved through TOPIC_SHARESTATE_DERIVEDSHARE.
                t = enumName(property,
                             enumName,
                             "DerivedShare",
                             "TOPIC_SHARESTATE_DERIVEDSHARE");
            }
        }

        else if (key.equals("Bookmark"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "FLAG_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "FLAG_YES");
            }

        }

        else if (key.equals("ReadOnly"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "READ_ONLY_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "READ_ONLY_YES");
            }
        }
        else if (key.equals("MyLock"))
        {
            if (enumValue == ViewMember.MyLock.NOT_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Not Locked By Me",
                             "MY_LOCK_NOT_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Exclusively Locked By Me",
                             "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME");
            }
            else if (enumValue == ViewMember.MyLock.NON_EXCLUSIVELY_LOCKED_BY_ME.getID())
            {
                t = enumName(property,
                             enumName,
                             "Non-exclusively Locked By Me",
                             "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME");
            }
        }

        else if (key.equals("AmIRecipient"))
        {
            // AmIRecipient uses 0 for No and 1 for Yes with AM_I_RECIPIENT_ keys.
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "No", "AM_I_RECIPIENT_NO");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Yes", "AM_I_RECIPIENT_YES");
            }

        }

        else if (key.equals("Type"))
        {
            // TopicType distinguishes TOPIC from RESPONSE.
            if (enumValue == Topic.TopicType.TOPIC.getID())
            {
                t = enumName(property, enumName, "Topic", "TOPIC_TYPE_TOPIC");
            }
            else if (enumValue == Topic.TopicType.RESPONSE.getID())
            {
                t = enumName(property,
                             enumName,
                             "Response",
                             "TOPIC_TYPE_RESPONSE");
            }

        }

        else if (key.equals("Priority"))
        {
            // Three Topic.Priority levels are recognised: LOW, NORMAL and HIGH.
            if (enumValue == Topic.Priority.LOW.getID())
            {
                t = enumName(property, enumName, "Low", "TOPIC_PRIORITY_LOW");
            }
            else if (enumValue == Topic.Priority.NORMAL.getID())
            {
                t = enumName(property,
                             enumName,
                             "Normal",
                             "TOPIC_PRIORITY_NORMAL");
            }
            else if (enumValue == Topic.Priority.HIGH.getID())
            {
                t = enumName(property, enumName, "High", "TOPIC_PRIORITY_HIGH");
            }

        }

        else if (key.equals("ReadStatus"))
        {
            if (enumValue == 0)
            {
                t = enumName(property, enumName, "Read", "READ_STATUS_READ");
            }
            else if (enumValue == 1)
            {
                t = enumName(property, enumName, "Unread", "READ_STATUS_UNREAD");
            }
        }

        return t;
    }

    private static Translations getFolderEnumName(Property property,
                                                  int enumValue,
                                                  String enumName)
    {
        // Folders localize one enumerated property, ExcludeFlags. Every other folder property
        // keeps the caller's name.
        Translations t = new Translations(enumName);
        String key = property.getName();
        if (key.equals("ExcludeFlags"))
        {
            // INHERIT pairs with the label 'Inherit and Local Exclude List', so the caller's name
            // must be that full text for it to be localized.
            if (enumValue == Folder.ExcludeFlags.NONE.getID())
            {
                t = enumName(property,
                             enumName,
                             "No Exclude List",
                             "FOLDER_EXCLUDE_FLAGS_NO_EXCLUDE_LIST");
            }
            else if (enumValue == Folder.ExcludeFlags.LOCAL.getID())
            {
                t = enumName(property,
                             enumName,
                             "Local Exclude List",
                             "FOLDER_EXCLUDE_FLAGS_LOCAL_EXCLUDE_LIST");
            }
            else if (enumValue == Folder.ExcludeFlags.INHERIT.getID())
            {
                t = enumName(property,
                             enumName,
                             "Inherit and Local Exclude List",
                             "FOLDER_EXCLUDE_FLAGS_INHERIT_AND_LOCAL_EXCLUDE_LIST");
            }
        }

        return t;
    }

    private static Translations getTaskDependencyEnumName(Property property,
                                                          int enumValue,
                                                          String enumName)
    {
        // Only StDependencyType is enumerated for task dependencies.
        Translations t = new Translations(enumName);
        String key = property.getName();
        if (key.equals("StDependencyType"))
        {
            // The labels are two-letter abbreviations: FINISH_START 'FS', START_START 'SS',
            // FINISH_FINISH 'FF' and START_FINISH 'SF'. A caller passing 'FS' gets
            // TASKDEPENDENCY_TYPE_FS in every locale.
            if (enumValue == TaskDependency.PredecessorType.FINISH_START.getID())
            {
                t = enumName(property, enumName, "FS", "TASKDEPENDENCY_TYPE_FS");
            }
            else if (enumValue == TaskDependency.PredecessorType.START_START.getID())
            {
                t = enumName(property, enumName, "SS", "TASKDEPENDENCY_TYPE_SS");
            }
            else if (enumValue == TaskDependency.PredecessorType.FINISH_FINISH.getID())
            {
                t = enumName(property, enumName, "FF", "TASKDEPENDENCY_TYPE_FF");
            }
            else if (enumValue == TaskDependency.PredecessorType.START_FINISH.getID())
            {
                t = enumName(property, enumName, "SF", "TASKDEPENDENCY_TYPE_SF");
            }
        }

        return t;
    }
    
    private static Translations getProjectEnumName(Property property, int enumValue, String enumName)
    {
        // Projects have two enumerated properties here, Encryption and ProjectType.
        Translations t = new Translations(enumName);
        String key = property.getName();
        if (key.equals("Encryption"))
        {
            // Encryption compares the value with Server.EncryptionAlgorithm IDs. Most labels are
            // long descriptive strings that the caller's name must equal exactly, parentheses
            // included. The NULL algorithm pairs with the short label 'None'.
            if(enumValue == Server.EncryptionAlgorithm.NULL.getID())
            {
                t = enumName(property,
                             enumName,
                             "None",
                             "PROJECT_ENCRYPTION_NONE");
            }
            else if(enumValue == Server.EncryptionAlgorithm.RC4.getID())
            {
                t = enumName(property,
                             enumName,
                             "RSA R4 Stream Cipher (Fast)",
                             "PROJECT_ENCRYPTION_RC4");
            }
            else if(enumValue == Server.EncryptionAlgorithm.RC2_ECB.getID())
            {
                t = enumName(property,
                             enumName,
                             "RSA R2 Block Cipher (Electronic Codebook)",
                             "PROJECT_ENCRYPTION_RC2_ECB");
            }
            else if(enumValue == Server.EncryptionAlgorithm.RC2_CBC.getID())
            {
                t = enumName(property,
                             enumName,
                             "RSA R2 Block Cipher (Cipher Block Chaining)",
                             "PROJECT_ENCRYPTION_RC2_CBC");
            }
            else if(enumValue == Server.EncryptionAlgorithm.RC2_CFB.getID())
            {
                t = enumName(property,
                             enumName,
                             "RSA R2 Block Cipher (Cipher Feedback)",
                             "PROJECT_ENCRYPTION_RC2_CFB");
            }
        }
        else if (key.equals("ProjectType"))
        {
            // every value is treated as the CylaVan project type
            t = enumName(property,
                         enumName,
                         "CylaVan",
                         "PROJECT_TYPE_CYLAVAN");
        }
        return t;
    }
    }

    /*
     * This method retrieves the localized name for an object type.
     */
    public static String getLocalizedTypeName(Type type, String typeName)
    {
        // Returns the outer EMPTY for a null type, never null. Unlike the Translations methods, it
        // yields a single String from Res rather than a set across locales.
        if (type == null)
        {
            return EMPTY;
        }
        // Type names are checked in a fixed order, and the first equal canonical name decides the
        // key. Example: a View type fails the six earlier tests and returns TYPE_NAME_VIEW.
        if (type.getName().equals(Type.MetaData.getCanonicalName("File")))
        {
            return Res.getString("TYPE_NAME_FILE");
        }

        else if (type.getName().equals(Type.MetaData.getCanonicalName("Change")))
        {
            return Res.getString("TYPE_NAME_CHANGEREQUEST");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Task")))
        {
            return Res.getString("TYPE_NAME_TASK");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Topic")))
        {
            return Res.getString("TYPE_NAME_TOPIC");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Audits")))
        {
            return Res.getString("TYPE_NAME_AUDIT");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Project")))
        {
            return Res.getString("TYPE_NAME_PROJECT");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("View")))
        {
            return Res.getString("TYPE_NAME_VIEW");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Folder")))
        {
            return Res.getString("TYPE_NAME_FOLDER");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("PromotionState")))
        {
            return Res.getString("TYPE_NAME_PROMOTION_STATE");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("WorkRecord")))
        {
            return Res.getString("TYPE_NAME_WORKRECORD");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("UserObject")))
        {
            return Res.getString("TYPE_NAME_USER");
        }
        else if (type.getName().equals("ProfileData"))
        {
            // ProfileData is compared as a literal name, not through
            // Type.MetaData.getCanonicalName, so it matches only when the type's name is exactly
            // that text.
            return Res.getString("TYPE_NAME_PROFILEDATA");
        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("ItemReference")))
        {
            return Res.getString("TYPE_NAME_ITEMREFERENCE");

        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("PromotionModel")))
        {
            return Res.getString("TYPE_NAME_PROMOTIONMODEL");

        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("ConfigLabel")))
        {
            return Res.getString("TYPE_NAME_LABEL");

        }
        else if (type.getName().equals(Type.MetaData.getCanonicalName("Dependencies")))
        {
            return Res.getString("TYPE_NAME_TASKDEPENDENCY");

        }
        else if (type.getName().equals("ProfileType"))
        {
            // ProfileType is also a literal comparison, like ProfileData.
            return Res.getString("TYPE_NAME_PROFILETYPE");

        }
        else if (isRequirement(type))
        {
            // Requirements come last because they are matched by GUID. Any type caught by a name
            // test above never reaches this check.
            return Res.getString("TYPE_NAME_REQUIREMENT");
        }

        // Unmatched types return typeName exactly as passed, null included.
        return typeName;

    }

    /*
     * This method retrieves the localized name for a property.
     */
    public static Translations getLocalizedPropertyName(Property property,
                                                        String name)
    {
        // A null property gives a Translations built with no argument, which differs from the
        // Translations(EMPTY) that the enum path returns for the same case.
        if (property == null)
        {
            return new Translations();
        }

        // Splits the property into owning type and name so that the public per-type method below
        // can also serve callers that hold only a type and a name.
        Type parentType = property.getType();
        String propName = property.getName();
        return getLocalizedPropertyNameForType(parentType, propName, name);
    }

    /**
     * Chooses one per-type property table by the owning type's name, with requirements matched by
     * GUID partway through. parentType and propName must be non-null, since getName and equals are
     * called on them without checks. Each table returns getTranslations for a matched name or
     * Translations(name) otherwise.
     */
    public static Translations getLocalizedPropertyNameForType(Type parentType,
                                                              String propName,
                                                              String name)
    {
        // The order differs from the enum dispatch: Project is tested before Folder. Nine types
        // that have no enum helper, from WorkRecord to ItemReference, are covered only here.
        if (parentType.getName().equals(Type.MetaData.getCanonicalName("File")))
        {
            return getLocalizedFilePropertyName(parentType, propName, name);
        }

        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Change")))
        {
            return getLocalizedChangeRequestPropertyName(parentType,
                                                         propName,
                                                         name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Task")))
        {
            return getLocalizedTaskPropertyName(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Topic")))
        {
            return getLocalizedTopicPropertyName(parentType, propName, name);
        }

        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Audits")))
        {
            return getLocalizedAuditPropertyName(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Project")))
        {
            return getLocalizedProjectPropertyName(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Folder")))
        {
            return getLocalizedFolderPropertyName(parentType, propName, name);
        }
        else if (isRequirement(parentType))
        {
            // Requirement types are matched here, ahead of the remaining name tests. A type with
            // the requirement GUID never reaches the WorkRecord through ItemReference branches.
            return getLocalizedRequirementPropertyName(parentType,
                                                       propName,
                                                       name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("WorkRecord")))
        {
            return getWorkRecord(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("UserObject")))
        {
            return getUser(parentType, propName, name);
        }
        else if (parentType.getName().equals("ProfileData"))
        {
            // Literal name comparison, as in getLocalizedTypeName.
            return getProfileData(parentType, propName, name);
        }

        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("PromotionModel")))
        {
            return getPromotionModel(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("PromotionState")))
        {
            return getPromotionState(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("ConfigLabel")))
        {
            return getLabel(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("View")))
        {
            return getView(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("Dependencies")))
        {
            return getTaskDependency(parentType, propName, name);
        }
        else if (parentType.getName().equals("ProfileType"))
        {
            // Literal name comparison, as for ProfileData.
            return getProfileType(parentType, propName, name);
        }
        else if (parentType.getName().equals(Type.MetaData.getCanonicalName("ItemReference")))
        {
            return getItemReference(parentType, propName, name);
        }
        // Types with no table keep the caller's name, and no locale lookups happen.
        return new Translations(name);

    }

    /**
     * Maps a task property name to a resource key. Names shared by many types, such as
     * CreatedTime, use GENERIC_ keys. Task-specific names mostly carry the St prefix and use TASK_
     * keys. Every matched name returns the full per-locale result of getTranslations.
     */
    private static Translations getLocalizedTaskPropertyName(Type parentType,
                                                            String propName,
                                                            String name)
    {

        // Names are compared exactly, so 'Folder Path' and 'Is Replicated' must keep their
        // embedded spaces. Example: 'StTaskDuration' returns the TASK_TASK_DURATION translations.
        if (propName.equals("StTaskWBSCode"))
            return getTranslations("TASK_MS_WBS_CODE");
        else if (propName.equals("StTaskAttentionNotes"))
            return getTranslations("TASK_ATTENTION_NOTES");
        else if (propName.equals("StTaskEstimatedStart"))
            return getTranslations("TASK_ESTIMATED_START");
        else if (propName.equals("MyLock"))
            return getTranslations("GENERIC_MY_LOCK");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("StTaskEstimatedHoursVariance"))
            return getTranslations("TASK_ESTIMATED_HOURS_VARIANCE");
        else if (propName.equals("StTaskDuration"))
            return getTranslations("TASK_TASK_DURATION");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("StTaskResourceIDs"))
            return getTranslations("TASK_RESOURCE_IDS");
        else if (propName.equals("Bookmark"))
            return getTranslations("GENERIC_FLAG");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("StTaskResponsibility"))
            return getTranslations("TASK_RESPONSIBILITY");
        else if (propName.equals("StTaskConstraintDate"))
            return getTranslations("TASK_CONSTRAINT_DATE");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("ShareState"))
            return getTranslations("GENERIC_SHARE_STATE");
        else if (propName.equals("ExclusiveLocker"))
            return getTranslations("GENERIC_LOCKED_BY");
        else if (propName.equals("StTaskPriority"))
            return getTranslations("TASK_PRIORITY");
        else if (propName.equals("StTaskResourceCount"))
            return getTranslations("TASK_RESOURCE_COUNT");
        else if (propName.equals("StTaskEstimatedFinish"))
            return getTranslations("TASK_ESTIMATED_FINISH");
        else if (propName.equals("StTaskActualStart"))
            return getTranslations("TASK_ACTUAL_START");
        else if (propName.equals("StTaskActualFinish"))
            return getTranslations("TASK_ACTUAL_FINISH");
        else if (propName.equals("StTaskEstimatedHours"))
            return getTranslations("TASK_ESTIMATED_HOURS");
        else if (propName.equals("StTaskIsMyTask"))
            return getTranslations("TASK_IS_MY_TASK");
        else if (propName.equals("AttachmentIDs"))
            return getTranslations("TASK_ATTACHMENT_IDS");
        else if (propName.equals("StTaskEstimatedStartVariance"))
            return getTranslations("TASK_ESTIMATED_START_VARIANCE");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("StTaskParentID"))
            return getTranslations("TASK_PARENT_TASK_ID");
        else if (propName.equals("StTaskUniqueID"))
            return getTranslations("TASK_MS_TASK_UNIQUE_ID");
        else if (propName.equals("StTaskStatus"))
            return getTranslations("TASK_STATUS");
        else if (propName.equals("StTaskNotes"))
            return getTranslations("TASK_NOTES");
        else if (propName.equals("ReadStatus"))
            return getTranslations("TASK_READ_STATUS");
        else if (propName.equals("ChildrenCount"))
            return getTranslations("TASK_CHILDREN_COUNT");
        else if (propName.equals("StTaskConstraintType"))
            return getTranslations("TASK_CONSTRAINT_TYPE");
        else if (propName.equals("StWorkDependencyLastUpdate"))
            return getTranslations("TASK_LAST_WORK_DEPENDENCY_UPDATE");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals(NEW_REVISION_COMMENT))
            return getTranslations("GENERIC_NEW_REVISION_COMMENT");
        else if (propName.equals("NonExclusiveLockers"))
            return getTranslations("GENERIC_NON_EXCLUSIVE_LOCKERS");
        else if (propName.equals("StTaskResourceNames"))
            return getTranslations("TASK_RESOURCE_NAMES");
        else if (propName.equals("ReadStatusUserList"))
            return getTranslations("TASK_READ_STATUS_USER_LIST");
        else if (propName.equals("StTaskType"))
            return getTranslations("TASK_TASK_TYPE");
        else if (propName.equals("StTaskEstimatedFinishVariance"))
            return getTranslations("TASK_ESTIMATED_FINISH_VARIANCE");
        else if (propName.equals("StTaskActualHours"))
            return getTranslations("TASK_ACTUAL_HOURS");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("StTaskPercentComplete"))
            return getTranslations("TASK_PERCENT_COMPLETE");
        else if (propName.equals("StTaskName"))
            return getTranslations("TASK_TASK_NAME");
        else if (propName.equals("AttachmentCount"))
            return getTranslations("TASK_ATTACHMENT_COUNT");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("Is Replicated"))
            return getTranslations("TASK_IS_REPLICATED");
        else if (propName.equals("FlagUserList"))
            return getTranslations("GENERIC_FLAG_USER_LIST");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("StTaskOrigin"))
            return getTranslations("TASK_TASK_ORIGIN");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("StTaskMSProjectFileName"))
            return getTranslations("TASK_MS_PROJECT_FILE_NAME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("StTaskMilestone"))
            return getTranslations("TASK_MILESTONE");
        else if (propName.equals("WorkRecCount"))
            return getTranslations("TASK_WORK_RECORD_COUNT");
        else if (propName.equals("ConfigurationTime"))
            return getTranslations("GENERIC_CONFIGURATION_TIME");
        else if (propName.equals("StTaskMSProjectLastUpdate"))
            return getTranslations("TASK_LAST_MS_PROJECT_UPDATE");
        else if (propName.equals("StTaskGUID"))
            return getTranslations("TASK_MS_TASK_GUID");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("StTaskNumber"))
            return getTranslations("TASK_TASK_NUMBER");
        else if (propName.equals("StTaskNeedsAttention"))
            return getTranslations("TASK_NEEDS_ATTENTION");
        else if (propName.equals("AttachmentNames"))
            return getTranslations("TASK_ATTACHMENT_NAMES");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("ReadOnly"))
            return getTranslations("GENERIC_READ_ONLY");

        // Fallback for unmatched names. A matched name whose key is missing from every bundle
        // returns an empty set, not this fallback.
        return new Translations(name);
    }

    /**
     * Audit records can name up to three targets. Unsuffixed names map to the _1 keys, and names
     * ending in 2 or 3 map to the matching _2 or _3 keys.
     */
    private static Translations getLocalizedAuditPropertyName(Type parentType,
                                                             String propName,
                                                             String name)
    {
        // Examples: 'Info' maps to AUDIT_ITEM_1_INFO and 'Info3' to AUDIT_ITEM_3_INFO. 'Class
        // Name', with a space, maps to AUDIT_CLASS_NAME_1, while 'ClassID' maps to
        // AUDIT_TARGET_1_CLASS_ID.
        if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("Info"))
            return getTranslations("AUDIT_ITEM_1_INFO");
        else if (propName.equals("Item"))
            return getTranslations("AUDIT_ITEM_1");
        else if (propName.equals("RevisionTime"))
            return getTranslations("AUDIT_TARGET_1_REVISION_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ObjectID3"))
            return getTranslations("AUDIT_TARGET_3_OBJECT_ID");
        else if (propName.equals("ObjectID2"))
            return getTranslations("AUDIT_TARGET_2_OBJECT_ID");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("ProjectID"))
            return getTranslations("AUDIT_PROJECT");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Class Name 3"))
            return getTranslations("AUDIT_CLASS_NAME_3");
        else if (propName.equals("Item 3"))
            return getTranslations("AUDIT_ITEM_3");
        else if (propName.equals("Class Name"))
            return getTranslations("AUDIT_CLASS_NAME_1");
        else if (propName.equals("ViewID"))
            return getTranslations("AUDIT_VIEW");
        else if (propName.equals("Class Name 2"))
            return getTranslations("AUDIT_CLASS_NAME_2");
        else if (propName.equals("Item 2"))
            return getTranslations("AUDIT_ITEM_2");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("Info3"))
            return getTranslations("AUDIT_ITEM_3_INFO");
        else if (propName.equals("RevisionTime3"))
            return getTranslations("AUDIT_TARGET_3_REVISION_TIME");
        else if (propName.equals("Info2"))
            return getTranslations("AUDIT_ITEM_2_INFO");
        else if (propName.equals("RevisionTime2"))
            return getTranslations("AUDIT_TARGET_2_REVISION_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("ObjectID"))
            return getTranslations("AUDIT_TARGET_1_OBJECT_ID");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("UserID"))
            return getTranslations("AUDIT_USER");
        else if (propName.equals("Folder"))
            return getTranslations("AUDIT_FOLDER");
        else if (propName.equals("EventID"))
            return getTranslations("AUDIT_EVENT");
        else if (propName.equals("ClassID3"))
            return getTranslations("AUDIT_TARGET_3_CLASS_ID");
        else if (propName.equals("ClassID2"))
            return getTranslations("AUDIT_TARGET_2_CLASS_ID");
        else if (propName.equals("ClassID"))
            return getTranslations("AUDIT_TARGET_1_CLASS_ID");
        else if (propName.equals("FolderVMID"))
            return getTranslations("AUDIT_FOLDER_VMID");

        // Unlisted audit names, such as a name with a different suffix, keep the caller's text.
        return new Translations(name);
    }

    /**
     * File property names often differ from the wording of their keys. Charset maps to
     * FILE_FILE_TYPE, Modified to FILE_FILE_TIME_STAMP_AT_CHECK_IN, SyncPathVersion to
     * FILE_REVISION_ON_DISK and ViewVersion to FILE_REVISION. Look a key up by the property name,
     * not by its wording.
     */
    private static Translations getLocalizedFilePropertyName(Type parentType,
                                                            String propName,
                                                            String name)
    {
        // The chain is in no particular order. Every test is exact equality, so at most one branch
        // can match and a new name can go at any position.
        if (propName.equals("MyLock"))
            return getTranslations("GENERIC_MY_LOCK");
        else if (propName.equals("LocalSize"))
            return getTranslations("FILE_WORKING_FILE_SIZE");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("PVCSRev"))
            return getTranslations("FILE_PVCS_REVISION");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("RootObjectID"))
            return getTranslations("FILE_ROOT_OBJECT_ID");
        else if (propName.equals("DotNotationID"))
            return getTranslations("FILE_DOT_NOTATION_ID");
        else if (propName.equals("ProjectID"))
            return getTranslations("FILE_PROJECT_ID");
        else if (propName.equals("BranchOnChange"))
            return getTranslations("FILE_BRANCH_ON_CHANGE");
        else if (propName.equals("Bookmark"))
            return getTranslations("GENERIC_FLAG");
        else if (propName.equals("ArchivePath"))
            return getTranslations("FILE_ARCHIVE_PATH");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("SyncSize"))
            return getTranslations("FILE_SYNC_LOCAL_SIZE");
        else if (propName.equals("SyncMD5"))
            return getTranslations("FILE_SYNC_MD5");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("MD5"))
            return getTranslations("FILE_MD5_CHECKSUM");
        else if (propName.equals("ShareState"))
            return getTranslations("GENERIC_SHARE_STATE");
        else if (propName.equals("ParentObjectID"))
            return getTranslations("FILE_PARENT_ID");
        else if (propName.equals("ExclusiveLocker"))
            return getTranslations("GENERIC_LOCKED_BY");
        else if (propName.equals("ViewID"))
            return getTranslations("FILE_VIEW");
        else if (propName.equals("FileSize"))
            return getTranslations("FILE_SIZE");
        else if (propName.equals("Charset"))
            return getTranslations("FILE_FILE_TYPE");
        else if (propName.equals("LocalTimeStamp"))
            return getTranslations("FILE_WORKING_FILE_TIME_STAMP");
        else if (propName.equals("ContentVersion"))
            return getTranslations("FILE_CONTENT_REVISION");
        else if (propName.equals("Status"))
            return getTranslations("FILE_STATUS");
        else if (propName.equals("SyncTime"))
            return getTranslations("FILE_SYNC_LOCAL_TIME_STAMP");
        else if (propName.equals("Compression"))
            return getTranslations("FILE_COMPRESSION_LEVEL");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("SyncContentVersion"))
            return getTranslations("FILE_SYNC_CONTENT_VERSION");
        else if (propName.equals("SyncOnPathToRoot"))
            return getTranslations("FILE_SYNC_ON_PATH_TO_ROOT");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("Modified"))
            return getTranslations("FILE_FILE_TIME_STAMP_AT_CHECK_IN");
        else if (propName.equals("ViewVersion"))
            return getTranslations("FILE_REVISION");
        else if (propName.equals("LocalFileExists"))
            return getTranslations("FILE_WORKING_FILE_EXISTS");
        else if (propName.equals("PathRevision"))
            return getTranslations("FILE_PARENT_REVISION");
        else if (propName.equals("Description"))
            return getTranslations("FILE_DESCRIPTION");
        else if (propName.equals("SyncObjectVersion"))
            return getTranslations("FILE_SYNC_BRANCH_VERSION");
        else if (propName.equals("SyncKnown"))
            return getTranslations("FILE_SYNC_KNOWN");
        else if (propName.equals("VaultVersion"))
            return getTranslations("FILE_VAULT_BRANCH_VERSION");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals(NEW_REVISION_COMMENT))
            return getTranslations("GENERIC_NEW_REVISION_COMMENT");
        else if (propName.equals("NonExclusiveLockers"))
            return getTranslations("GENERIC_NON_EXCLUSIVE_LOCKERS");
        else if (propName.equals("ParentRevision"))
            return getTranslations("FILE_PARENT_BRANCH_REVISION");
        else if (propName.equals("EOL"))
            return getTranslations("FILE_EOL_CHARACTER");
        else if (propName.equals("Path"))
            return getTranslations("FILE_PATH");
        else if (propName.equals("BranchState"))
            return getTranslations("FILE_BRANCH_STATE");
        else if (propName.equals("Type"))
            return getTranslations("FILE_ARCHIVE_TYPE");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("FlagUserList"))
            return getTranslations("GENERIC_FLAG_USER_LIST");
        else if (propName.equals("StorageType"))
            return getTranslations("FILE_STORAGE_TYPE");
        else if (propName.equals("Folder"))
            return getTranslations("FILE_FOLDER");
        else if (propName.equals("Name"))
            return getTranslations("FILE_NAME");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Extension"))
            return getTranslations("FILE_EXTENSION");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ConfigurationTime"))
            return getTranslations("GENERIC_CONFIGURATION_TIME");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("Executable"))
            return getTranslations("FILE_EXECUTABLE");
        else if (propName.equals("SyncPathVersion"))
            return getTranslations("FILE_REVISION_ON_DISK");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("ReadOnly"))
            return getTranslations("GENERIC_READ_ONLY");
        else if (propName.equals("WorkingFileExecutable"))
            return getTranslations("FILE_LOCAL_EXECUTABLE");
        else if (propName.equals("LocalName"))
            return getTranslations("FILE_LOCAL_NAME");
        else if (propName.equals("LocalPath"))
            return getTranslations("FILE_LOCAL_PATH");

        // Unlisted file names return the caller's name.
        return new Translations(name);
    }

    /**
     * Requirement names include both 'Comment', mapped to GENERIC_COMMENT, and 'Comments', mapped
     * to REQUIREMENT_COMMENTS. The tests are exact, so neither name catches the other.
     */
    private static Translations getLocalizedRequirementPropertyName(Type parentType,
                                                                    String propName,
                                                                    String name)
    {
        // Effort estimates come as three names, LowEffort, ExpectedEffort and HighEffort, each
        // with its own REQUIREMENT_ key.
        if (propName.equals("RevisedDescription"))
            return getTranslations("REQUIREMENT_REVISED_DESCRIPTION");
        else if (propName.equals("ChildType"))
            return getTranslations("REQUIREMENT_CHILD_TYPE");
        else if (propName.equals("ResponsibleCount"))
            return getTranslations("REQUIREMENT_RESPONSIBLECOUNT");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("FlagUserList"))
            return getTranslations("GENERIC_FLAG_USER_LIST");
        else if (propName.equals("Status"))
            return getTranslations("REQUIREMENT_STATUS");
        else if (propName.equals("Disabled"))
            return getTranslations("REQUIREMENT_DISABLED");
        else if (propName.equals("ReadStatusUserList"))
            return getTranslations("REQUIREMENT_READ_STATUS_USER_LIST");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("Name"))
            return getTranslations("REQUIREMENT_NAME");
        else if (propName.equals("ResponsibleNames"))
            return getTranslations("REQUIREMENT_RESPONSIBLE_NAMES");
        else if (propName.equals("ReviewedByIDs"))
            return getTranslations("REQUIREMENT_REVIEWED_BY");
        else if (propName.equals("AttachmentIDs"))
            return getTranslations("REQUIREMENT_ATTACHMENT_IDS");
        else if (propName.equals("ResponsibleIDs"))
            return getTranslations("REQUIREMENT_RESPONSIBLEIDS");
        else if (propName.equals("HighEffort"))
            return getTranslations("REQUIREMENT_HIGH_EFFORT");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("Description"))
            return getTranslations("REQUIREMENT_DESCRIPTION");
        else if (propName.equals("RequirementNumber"))
            return getTranslations("REQUIREMENT_NUMBER");
        else if (propName.equals("ShareState"))
            return getTranslations("GENERIC_SHARE_STATE");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("ExpectedEffort"))
            return getTranslations("REQUIREMENT_EXPECTED_EFFORT");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("Owner"))
            return getTranslations("REQUIREMENT_OWNER");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ChildrenCount"))
            return getTranslations("REQUIREMENT_CHILDREN_COUNT");
        else if (propName.equals("NonExclusiveLockers"))
            return getTranslations("GENERIC_NON_EXCLUSIVE_LOCKERS");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("ExclusiveLocker"))
            return getTranslations("GENERIC_LOCKED_BY");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Bookmark"))
            return getTranslations("GENERIC_FLAG");
        else if (propName.equals("ReadOnly"))
            return getTranslations("GENERIC_READ_ONLY");
        else if (propName.equals("MyLock"))
            return getTranslations("GENERIC_MY_LOCK");
        else if (propName.equals("ConfigurationTime"))
            return getTranslations("GENERIC_CONFIGURATION_TIME");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("Comments"))
            return getTranslations("REQUIREMENT_COMMENTS");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("Notes"))
            return getTranslations("REQUIREMENT_NOTES");
        else if (propName.equals("LowEffort"))
            return getTranslations("REQUIREMENT_LOW_EFFORT");
        else if (propName.equals("ExternalReference"))
            return getTranslations("REQUIREMENT_EXTERNAL_REFERENCE");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("AmIResponsible"))
            return getTranslations("REQUIREMENT_AM_I_RESPONSIBLE");
        else if (propName.equals("ParentRequirementID"))
            return getTranslations("REQUIREMENT_PARENT_REQUIREMENT_ID");
        else if (propName.equals(NEW_REVISION_COMMENT))
            return getTranslations("GENERIC_NEW_REVISION_COMMENT");
        else if (propName.equals("AmbiguitiesFound"))
            return getTranslations("REQUIREMENT_AMBIGUITIES_FOUND");
        else if (propName.equals("AttachmentCount"))
            return getTranslations("REQUIREMENT_ATTACHMENT_COUNT");
        else if (propName.equals("Type"))
            return getTranslations("REQUIREMENT_TYPE");
        else if (propName.equals("Priority"))
            return getTranslations("REQUIREMENT_PRIORITY");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("AttachmentNames"))
            return getTranslations("REQUIREMENT_ATTACHMENT_NAMES");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("ReadStatus"))
            return getTranslations("REQUIREMENT_READ_STATUS");

        // Unlisted requirement names return the caller's name.
        return new Translations(name);
    }

    /**
     * Change-request names use CHANGEREQUEST_ keys alongside the GENERIC_ keys shared with other
     * types. For example, ChangeNumber maps to CHANGEREQUEST_CR_NUMBER and ParentObjectID to
     * CHANGEREQUEST_PARENT_ID.
     */
    private static Translations getLocalizedChangeRequestPropertyName(Type parentType,
                                                              String propName,
                                                              String name)
    {
        // AddressedIn and AddressedInView are separate names with separate keys, and exact
        // comparison keeps them apart.
        if (propName.equals("Category"))
            return getTranslations("CHANGEREQUEST_CATEGORY");
        else if (propName.equals("MyLock"))
            return getTranslations("GENERIC_MY_LOCK");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("Synopsis"))
            return getTranslations("CHANGEREQUEST_SYNOPSIS");
        else if (propName.equals("RootObjectID"))
            return getTranslations("CHANGEREQUEST_ROOT_OBJECT_ID");
        else if (propName.equals("Fix"))
            return getTranslations("CHANGEREQUEST_FIX");
        else if (propName.equals("DotNotationID"))
            return getTranslations("CHANGEREQUEST_DOT_NOTATION_ID");
        else if (propName.equals("BranchOnChange"))
            return getTranslations("CHANGEREQUEST_BRANCH_ON_CHANGE");
        else if (propName.equals("Bookmark"))
            return getTranslations("GENERIC_FLAG");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("LastBuildTested"))
            return getTranslations("CHANGEREQUEST_LAST_BUILD_TESTED");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ResolvedOn"))
            return getTranslations("CHANGEREQUEST_RESOLVED_ON");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("ShareState"))
            return getTranslations("GENERIC_SHARE_STATE");
        else if (propName.equals("ParentObjectID"))
            return getTranslations("CHANGEREQUEST_PARENT_ID");
        else if (propName.equals("ExclusiveLocker"))
            return getTranslations("GENERIC_LOCKED_BY");
        else if (propName.equals("ViewID"))
            return getTranslations("CHANGEREQUEST_VIEW");
        else if (propName.equals("Severity"))
            return getTranslations("CHANGEREQUEST_SEVERITY");
        else if (propName.equals("EnteredOn"))
            return getTranslations("CHANGEREQUEST_ENTERED_ON");
        else if (propName.equals("AttachmentIDs"))
            return getTranslations("CHANGEREQUEST_ATTACHMENT_IDS");
        else if (propName.equals("Status"))
            return getTranslations("CHANGEREQUEST_STATUS");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("EnteredBy"))
            return getTranslations("CHANGEREQUEST_ENTERED_BY");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("PathRevision"))
            return getTranslations("CHANGEREQUEST_PARENT_REVISION");
        else if (propName.equals("Platform"))
            return getTranslations("CHANGEREQUEST_PLATFORM");
        else if (propName.equals("Description"))
            return getTranslations("CHANGEREQUEST_DESCRIPTION");
        else if (propName.equals("VerifiedOn"))
            return getTranslations("CHANGEREQUEST_VERIFIED_ON");
        else if (propName.equals("Component"))
            return getTranslations("CHANGEREQUEST_COMPONENT");
        else if (propName.equals("ReadStatus"))
            return getTranslations("CHANGEREQUEST_READ_STATUS");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals(NEW_REVISION_COMMENT))
            return getTranslations("GENERIC_NEW_REVISION_COMMENT");
        else if (propName.equals("NonExclusiveLockers"))
            return getTranslations("GENERIC_NON_EXCLUSIVE_LOCKERS");
        else if (propName.equals("ReadStatusUserList"))
            return getTranslations("CHANGEREQUEST_READ_STATUS_USER_LIST");
        else if (propName.equals("ParentRevision"))
            return getTranslations("CHANGEREQUEST_PARENT_BRANCH_REVISION");
        else if (propName.equals("WorkAround"))
            return getTranslations("CHANGEREQUEST_WORK_AROUND");
        else if (propName.equals("AddressedInView"))
            return getTranslations("CHANGEREQUEST_ADDRESSED_IN_VIEW");
        else if (propName.equals("Priority"))
            return getTranslations("CHANGEREQUEST_PRIORITY");
        else if (propName.equals("ExternalReference"))
            return getTranslations("CHANGEREQUEST_EXTERNAL_REFERENCE");
        else if (propName.equals("BranchState"))
            return getTranslations("CHANGEREQUEST_BRANCH_STATE");
        else if (propName.equals("Type"))
            return getTranslations("CHANGEREQUEST_TYPE");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("AttachmentCount"))
            return getTranslations("CHANGEREQUEST_ATTACHMENT_COUNT");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("Responsibility"))
            return getTranslations("CHANGEREQUEST_RESPONSIBILITY");
        else if (propName.equals("ClosedOn"))
            return getTranslations("CHANGEREQUEST_CLOSED_ON");
        else if (propName.equals("FlagUserList"))
            return getTranslations("GENERIC_FLAG_USER_LIST");
        else if (propName.equals("Folder"))
            return getTranslations("CHANGEREQUEST_FOLDER");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("TestCommand"))
            return getTranslations("CHANGEREQUEST_TEST_COMMAND");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("AddressedIn"))
            return getTranslations("CHANGEREQUEST_ADDRESSED_IN");
        else if (propName.equals("ConfigurationTime"))
            return getTranslations("GENERIC_CONFIGURATION_TIME");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("ChangeNumber"))
            return getTranslations("CHANGEREQUEST_CR_NUMBER");
        else if (propName.equals("AddressedBy"))
            return getTranslations("CHANGEREQUEST_ADDRESSED_BY");
        else if (propName.equals("AttachmentNames"))
            return getTranslations("CHANGEREQUEST_ATTACHMENT_NAMES");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("ReadOnly"))
            return getTranslations("GENERIC_READ_ONLY");

        // Unlisted change-request names return the caller's name.
        return new Translations(name);
    }

    /**
     * Project names are mostly settings. For example, Compaction maps to PROJECT_COMPACT_DATA and
     * KWFileExt to PROJECT_KEYWORDS_FILE_EXTENSIONS.
     */
    private static Translations getLocalizedProjectPropertyName(Type parentType,
                                                               String propName,
                                                               String name)
    {
        // Each Process name, such as ProcessSelectCR or ProcessShowTaskReady, has its own
        // PROJECT_PROCESS_ key.
        if (propName.equals("Compaction"))
            return getTranslations("PROJECT_COMPACT_DATA");
        else if (propName.equals("ProcessRequired"))
            return getTranslations("PROJECT_PROCESS_REQUIRED");
        else if (propName.equals("ProcessShowCRInProgress"))
            return getTranslations("PROJECT_PROCESS_CR_INPROGRESS");
        else if (propName.equals("Encryption"))
            return getTranslations("PROJECT_ENCRYPTION_METHOD");
        else if (propName.equals("MarkUnlockedFilesReadOnly"))
            return getTranslations("PROJECT_MARK_UNLOCKED_FILES_READONLY");
        else if (propName.equals("DefaultViewID"))
            return getTranslations("PROJECT_DEFAULT_VIEW_ID");
        else if (propName.equals("Name"))
            return getTranslations("PROJECT_NAME");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("Description"))
            return getTranslations("PROJECT_DESCRIPTION");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("ForceCheckinReason"))
            return getTranslations("PROJECT_FORCE_CHECKIN_REASON");
        else if (propName.equals("ProcessSelectCR"))
            return getTranslations("PROJECT_PROCESS_SELECTCR");
        else if (propName.equals("RequireLockForCheckin"))
            return getTranslations("PROJECT_REQUIRE_CHECKIN_LOCK");
        else if (propName.equals("UseKeywords"))
            return getTranslations("PROJECT_USE_KEYWORDS");
        else if (propName.equals("ProcessSelectTask"))
            return getTranslations("PROJECT_PROCESS_SELECT_TASK");
        else if (propName.equals("KWFileExt"))
            return getTranslations("PROJECT_KEYWORDS_FILE_EXTENSIONS");
        else if (propName.equals("ProjectType"))
            return getTranslations("PROJECT_PROJECT_TYPE");
        else if (propName.equals("ProcessShowTaskInProgress"))
            return getTranslations("PROJECT_PROCESS_TASK_INPROGRESS");
        else if (propName.equals("ProcessShowCROpen"))
            return getTranslations("PROJECT_PROCESS_CR_OPEN");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("Mail"))
            return getTranslations("PROJECT_ENABLE_MAIL");
        else if (propName.equals("ProcessShowTaskReady"))
            return getTranslations("PROJECT_PROCESS_TASK_READY");

        // Unlisted project names return the caller's name.
        return new Translations(name);
    }

    /**
     * For topics, Description maps to TOPIC_CONTENT rather than to a description key, and Title to
     * TOPIC_TITLE.
     */
    private static Translations getLocalizedTopicPropertyName(Type parentType,
                                                             String propName,
                                                             String name)
    {

        // Each recipient name, RecipientIDs, RecipientNames, RecipientCount and AmIRecipient, has
        // its own TOPIC_ key.
        if (propName.equals("FlagUserList"))
            return getTranslations("GENERIC_FLAG_USER_LIST");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("Status"))
            return getTranslations("TOPIC_STATUS");
        else if (propName.equals("ReadStatusUserList"))
            return getTranslations("TOPIC_READ_STATUS_USER_LIST");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("AttachmentIDs"))
            return getTranslations("TOPIC_ATTACHMENT_IDS");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("Description"))
            return getTranslations("TOPIC_CONTENT");
        else if (propName.equals("ShareState"))
            return getTranslations("GENERIC_SHARE_STATE");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ChildrenCount"))
            return getTranslations("TOPIC_CHILDREN_COUNT");
        else if (propName.equals("Title"))
            return getTranslations("TOPIC_TITLE");
        else if (propName.equals("NonExclusiveLockers"))
            return getTranslations("GENERIC_NON_EXCLUSIVE_LOCKERS");
        else if (propName.equals("TopicNumber"))
            return getTranslations("TOPIC_TOPIC_NUMBER");
        else if (propName.equals("RecipientIDs"))
            return getTranslations("TOPIC_RECIPIENT_IDS");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("RecipientCount"))
            return getTranslations("TOPIC_RECIPIENT_COUNT");
        else if (propName.equals("ExclusiveLocker"))
            return getTranslations("GENERIC_LOCKED_BY");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Bookmark"))
            return getTranslations("GENERIC_FLAG");
        else if (propName.equals("RecipientNames"))
            return getTranslations("TOPIC_RECIPIENT_NAMES");
        else if (propName.equals("ReadOnly"))
            return getTranslations("GENERIC_READ_ONLY");
        else if (propName.equals("MyLock"))
            return getTranslations("GENERIC_MY_LOCK");
        else if (propName.equals("ConfigurationTime"))
            return getTranslations("GENERIC_CONFIGURATION_TIME");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("AmIRecipient"))
            return getTranslations("TOPIC_AM_I_RECIPIENT");
        else if (propName.equals(NEW_REVISION_COMMENT))
            return getTranslations("GENERIC_NEW_REVISION_COMMENT");
        else if (propName.equals("AttachmentCount"))
            return getTranslations("TOPIC_ATTACHMENT_COUNT");
        else if (propName.equals("Type"))
            return getTranslations("TOPIC_TYPE");
        else if (propName.equals("Priority"))
            return getTranslations("TOPIC_PRIORITY");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("AttachmentNames"))
            return getTranslations("TOPIC_ATTACHMENT_NAMES");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("ReadStatus"))
            return getTranslations("TOPIC_READ_STATUS");
        else if (propName.equals("ParentTopicID"))
            return getTranslations("TOPIC_PARENT_TOPIC_ID");

        // Unlisted topic names return the caller's name.
        return new Translations(name);
    }

    /**
     * Folder names use GENERIC_ keys for the common fields and FOLDER_ keys for the rest. For
     * example, CreateProjectID maps to FOLDER_CREATING_PROJECT.
     */
    private static Translations getLocalizedFolderPropertyName(Type parentType,
                                                              String propName,
                                                              String name)
    {

        // ExcludeFlags and ExcludeSpec are separate names: the first labels the enum that
        // getFolderEnumName localizes, and the second has its own FOLDER_EXCLUDE_SPEC key.
        if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("DotNotation"))
            return getTranslations("GENERIC_DOT_NOTATION");
        else if (propName.equals("Comment"))
            return getTranslations("GENERIC_COMMENT");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("ParentRevision"))
            return getTranslations("FOLDER_PARENT_BRANCH_REVISION");
        else if (propName.equals("DotNotationID"))
            return getTranslations("FOLDER_DOT_NOTATION_ID");
        else if (propName.equals("Name"))
            return getTranslations("FOLDER_NAME");
        else if (propName.equals("ExcludeFlags"))
            return getTranslations("FOLDER_EXCLUDE_FLAGS");
        else if (propName.equals("RootObjectID"))
            return getTranslations("FOLDER_ROOT_OBJECT_ID");
        else if (propName.equals("PathRevision"))
            return getTranslations("FOLDER_PARENT_REVISION");
        else if (propName.equals("ViewID"))
            return getTranslations("FOLDER_VIEW");
        else if (propName.equals("WorkingFolder"))
            return getTranslations("FOLDER_WORKING_FOLDER");
        else if (propName.equals("CreateProjectID"))
            return getTranslations("FOLDER_CREATING_PROJECT");
        else if (propName.equals("ExcludeSpec"))
            return getTranslations("FOLDER_EXCLUDE_SPEC");
        else if (propName.equals("ParentObjectID"))
            return getTranslations("FOLDER_PARENT_ID");
        else if (propName.equals("Description"))
            return getTranslations("FOLDER_DESCRIPTION");

        // Unlisted folder names return the caller's name.
        return new Translations(name);
    }

    /**
     * Work records: names with the StWork prefix use WORKRECORD_ keys. For example,
     * StWorkRemainingHours maps to WORKRECORD_REMAINING_HOURS.
     */
    private static Translations getWorkRecord(Type parentType,
                                             String propName,
                                             String name)
    {
        // The twelve names before StWorkHours all use GENERIC_ keys shared with other types.
        if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("StWorkHours"))
            return getTranslations("WORKRECORD_HOURS");
        else if (propName.equals("StWorkDate"))
            return getTranslations("WORKRECORD_WORK_DATE");
        else if (propName.equals("StWorkTaskID"))
            return getTranslations("WORKRECORD_TASK_ID");
        else if (propName.equals("StWorkComment"))
            return getTranslations("WORKRECORD_COMMENT");
        else if (propName.equals("StWorkUserID"))
            return getTranslations("WORKRECORD_USER_ID");
        else if (propName.equals("StWorkRemainingHours"))
            return getTranslations("WORKRECORD_REMAINING_HOURS");

        // Unlisted work-record names return the caller's name.
        return new Translations(name);
    }

    /**
     * User names include contact fields. Address and Email_Address both resolve to
     * USER_E_MAIL_ADDRESS, so the two properties show the same label.
     */
    private static Translations getUser(Type parentType,
                                       String propName,
                                       String name)
    {
        // Full_Name and Email_Address contain underscores, and the comparison needs that exact
        // spelling.
        if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Pager"))
            return getTranslations("USER_PAGER");
        else if (propName.equals("Fax"))
            return getTranslations("USER_FAX");
        else if (propName.equals("Full_Name"))
            return getTranslations("USER_FULL_NAME");
        else if (propName.equals("Phone"))
            return getTranslations("USER_PHONE");
        else if (propName.equals("Address"))
            return getTranslations("USER_E_MAIL_ADDRESS");
        else if (propName.equals("VoiceMail"))
            return getTranslations("USER_VOICEMAIL");
        else if (propName.equals("Email_Address"))
            return getTranslations("USER_E_MAIL_ADDRESS");

        // Unlisted user names return the caller's name.
        return new Translations(name);
    }
    
    /**
     * Reached only when the type's literal name is ProfileData. Its ID-style names, such as
     * ProfileTypeID, map to PROFILEDATA_ keys.
     */
    private static Translations getProfileData(Type parentType,
            String propName,
            String name)
	{
		// The first seven names use GENERIC_ keys; the remaining ones use PROFILEDATA_ keys.
		if (propName.equals("ModifiedTime"))
			return getTranslations("GENERIC_MODIFIED_TIME");
		else if (propName.equals("DeletedTime"))
			return getTranslations("GENERIC_DELETED_TIME");
		else if (propName.equals("ModifiedUserID"))
			return getTranslations("GENERIC_MODIFIED_BY");
		else if (propName.equals("DeletedUserID"))
			return getTranslations("GENERIC_DELETED_BY");
		else if (propName.equals("CreatedTime"))
			return getTranslations("GENERIC_CREATED_TIME");
		else if (propName.equals("CreatedUserID"))
			return getTranslations("GENERIC_CREATED_BY");
		else if (propName.equals("ID"))
			return getTranslations("GENERIC_OBJECT_ID");
		else if (propName.equals("ViewID"))
			return getTranslations("PROFILEDATA_VIEW_ID");
		else if (propName.equals("ProjectID"))
			return getTranslations("PROFILEDATA_PROJECT_ID");
		else if (propName.equals("UserID"))
			return getTranslations("PROFILEDATA_USER_ID");
		else if (propName.equals("GroupID"))
			return getTranslations("PROFILEDATA_GROUP_ID");
		else if (propName.equals("ProfileClass"))
			return getTranslations("PROFILEDATA_PROFILE_CLASS");
		else if (propName.equals("Priority"))
			return getTranslations("PROFILEDATA_PRIORITY");
		else if (propName.equals("ProfileTypeID"))
			return getTranslations("PROFILEDATA_PROFILE_TYPE_ID");
		else if (propName.equals("FolderItemID"))
			return getTranslations("PROFILEDATA_FOLDER_ITEM_ID");

		// Unlisted profile-data names return the caller's name.
		return new Translations(name);
	}

    /**
     * Promotion models use PROMOTIONMODEL_ keys for Description, StateCount, Name and StateIDs.
     */
    private static Translations getPromotionModel(Type parentType,
                                                 String propName,
                                                 String name)
    {
        // Name matching here is exact, like every other table.
        if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Description"))
            return getTranslations("PROMOTIONMODEL_DESCRIPTION");
        else if (propName.equals("StateCount"))
            return getTranslations("PROMOTIONMODEL_STATE_COUNT");
        else if (propName.equals("Name"))
            return getTranslations("PROMOTIONMODEL_NAME");
        else if (propName.equals("StateIDs"))
            return getTranslations("PROMOTIONMODEL_STATE_IDS");

        // Unlisted promotion-model names return the caller's name.
        return new Translations(name);
    }

    /**
     * Labels use LABEL_ keys for their own fields. ViewID, for instance, maps to LABEL_VIEW, while
     * the file table maps ViewID to FILE_VIEW.
     */
    private static Translations getLabel(Type parentType,
                                        String propName,
                                        String name)
    {
        // The same property name can map to different keys depending on the owning type, so each
        // table has to be edited on its own.
        if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Description"))
            return getTranslations("LABEL_DESCRIPTION");
        else if (propName.equals("ProjectID"))
            return getTranslations("LABEL_PROJECT");
        else if (propName.equals("Name"))
            return getTranslations("LABEL_NAME");
        else if (propName.equals("ViewID"))
            return getTranslations("LABEL_VIEW");
        else if (propName.equals("LabelTime"))
            return getTranslations("LABEL_LABEL_TIME");
        else if (propName.equals("MemberID"))
            return getTranslations("LABEL_MEMBER_ID");
        else if (propName.equals("Flags"))
            return getTranslations("LABEL_FLAGS");

        // Unlisted label names return the caller's name.
        return new Translations(name);
    }

    /**
     * Views use VIEW_ keys. For example, DeleteComplete maps to VIEW_DELETECOMPLETE and
     * PromotionID to VIEW_PROMOTIONID.
     */
    private static Translations getView(Type parentType,
                                       String propName,
                                       String name)
    {
        // BaseConfigType and BaseConfigData are distinct names with distinct keys.
        if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Description"))
            return getTranslations("VIEW_DESCRIPTION");
        else if (propName.equals("ProjectID"))
            return getTranslations("VIEW_PROJECT_ID");
        else if (propName.equals("RootMemberID"))
            return getTranslations("VIEW_ROOT_MEMBER_ID");
        else if (propName.equals("BaseConfigType"))
            return getTranslations("VIEW_BASE_CONFIG_TYPE");
        else if (propName.equals("DeleteComplete"))
            return getTranslations("VIEW_DELETECOMPLETE");
        else if (propName.equals("Name"))
            return getTranslations("VIEW_NAME");
        else if (propName.equals("ParentViewID"))
            return getTranslations("VIEW_PARENT_VIEW_ID");
        else if (propName.equals("ShareFlags"))
            return getTranslations("VIEW_SHARE_FLAGS");
        else if (propName.equals("PromotionID"))
            return getTranslations("VIEW_PROMOTIONID");
        else if (propName.equals("WorkingFolder"))
            return getTranslations("VIEW_WORKING_FOLDER");
        else if (propName.equals("BaseConfigData"))
            return getTranslations("VIEW_BASE_CONFIG_DATA");
        else if (propName.equals("Flags"))
            return getTranslations("VIEW_FLAGS");

        // Unlisted view names return the caller's name.
        return new Translations(name);
    }

    /**
     * Besides the StDependency names, this table maps Description, StateCount, Name and StateIDs
     * to the PROMOTIONMODEL_ keys, the same keys getPromotionModel returns for those names.
     */
    private static Translations getTaskDependency(Type parentType,
                                                 String propName,
                                                 String name)
    {
        // StDependencyType maps to TASKDEPENDENCY_PREDECESSOR_TYPE, which labels the property
        // whose values getTaskDependencyEnumName localizes.
        if (propName.equals("CommentID"))
            return getTranslations("GENERIC_COMMENTID");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("ShortComment"))
            return getTranslations("GENERIC_SHORT_COMMENT");
        else if (propName.equals("RevisionNumber"))
            return getTranslations("GENERIC_VERSION");
        else if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("RevisionFlags"))
            return getTranslations("GENERIC_REVISION_FLAGS");
        else if (propName.equals("Description"))
            return getTranslations("PROMOTIONMODEL_DESCRIPTION");
        else if (propName.equals("StateCount"))
            return getTranslations("PROMOTIONMODEL_STATE_COUNT");
        else if (propName.equals("Name"))
            return getTranslations("PROMOTIONMODEL_NAME");
        else if (propName.equals("StateIDs"))
            return getTranslations("PROMOTIONMODEL_STATE_IDS");
        else if (propName.equals("StDependencyLagTime"))
            return getTranslations("TASKDEPENDENCY_LAG_TIME");
        else if (propName.equals("StDependencyType"))
            return getTranslations("TASKDEPENDENCY_PREDECESSOR_TYPE");
        else if (propName.equals("StDependencyTaskID"))
            return getTranslations("TASKDEPENDENCY_TASK_ID");
        else if (propName.equals("StDependencyPredecessorID"))
            return getTranslations("TASKDEPENDENCY_PREDECESSOR_ID");

        // Unlisted dependency names return the caller's name.
        return new Translations(name);
    }

    /**
     * Promotion states map Name, LabelID and Description to PROMOTIONSTATE_ keys, and the rest to
     * GENERIC_ keys.
     */
    private static Translations getPromotionState(Type parentType,
                                                 String propName,
                                                 String name)
    {
        // ID is tested first here, but with exact matching the position of a test does not change
        // the result.
        if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("Name"))
            return getTranslations("PROMOTIONSTATE_NAME");
        else if (propName.equals("LabelID"))
            return getTranslations("PROMOTIONSTATE_LABEL_ID");
        else if (propName.equals("Description"))
            return getTranslations("PROMOTIONSTATE_DESCRIPTION");

        // Unlisted promotion-state names return the caller's name.
        return new Translations(name);
    }
    
    /**
     * Reached only for the literal type name ProfileType. Four names are recognised: ID, Name,
     * Description and Security.
     */
    private static Translations getProfileType(Type parentType,
            String propName,
            String name)
    {
        // Security maps to PROFILETYPE_SECURITY; the other three names share their key pattern
        // with other tables.
        if (propName.equals("ID"))
            return getTranslations("GENERIC_OBJECT_ID");
        else if (propName.equals("Name"))
            return getTranslations("PROFILETYPE_NAME");
        else if (propName.equals("Description"))
            return getTranslations("PROFILETYPE_DESCRIPTION");
        else if (propName.equals("Security"))
            return getTranslations("PROFILETYPE_SECURITY");
        // Unlisted profile-type names return the caller's name.
        return new Translations(name);
    }

    /**
     * Item-reference names contain spaces, such as 'Item ID', 'View Path' and 'Project Name'. They
     * must be matched with those spaces exactly.
     */
    private static Translations getItemReference(Type parentType,
                                                String propName,
                                                String name)
    {
        // 'Project ID' and 'View ID' here, with spaces, are different strings from the ProjectID
        // and ViewID names other tables use. A property spelled without the space falls through to
        // the fallback.
        if (propName.equals("CreatedTime"))
            return getTranslations("GENERIC_CREATED_TIME");
        else if (propName.equals("DeletedTime"))
            return getTranslations("GENERIC_DELETED_TIME");
        else if (propName.equals("EndModifiedTime"))
            return getTranslations("GENERIC_END_MODIFIED_TIME");
        else if (propName.equals("ModifiedTime"))
            return getTranslations("GENERIC_MODIFIED_TIME");
        else if (propName.equals("Folder Path"))
            return getTranslations("GENERIC_FOLDER_PATH");
        else if (propName.equals("ModifiedUserID"))
            return getTranslations("GENERIC_MODIFIED_BY");
        else if (propName.equals("DeletedUserID"))
            return getTranslations("GENERIC_DELETED_BY");
        else if (propName.equals("CreatedUserID"))
            return getTranslations("GENERIC_CREATED_BY");
        else if (propName.equals("Item ID"))
            return getTranslations("ITEMREFERENCE_ITEM_ID");
        else if (propName.equals("Folder Item ID"))
            return getTranslations("ITEMREFERENCE_FOLDER_ITEM_ID");
        else if (propName.equals("View Path"))
            return getTranslations("ITEMREFERENCE_VIEW_PATH");
        else if (propName.equals("Flags"))
            return getTranslations("ITEMREFERENCE_FLAGS");
        else if (propName.equals("Derived Count"))
            return getTranslations("ITEMREFERENCE_DERIVED_COUNT");
        else if (propName.equals("Item Revision"))
            return getTranslations("ITEMREFERENCE_ITEM_REVISION");
        else if (propName.equals("Project Name"))
            return getTranslations("ITEMREFERENCE_PROJECT_NAME");
        else if (propName.equals("Project ID"))
            return getTranslations("ITEMREFERENCE_PROJECT_ID");
        else if (propName.equals("View ID"))
            return getTranslations("ITEMREFERENCE_VIEW_ID");
        else if (propName.equals("Item Object ID"))
            return getTranslations("ITEMREFERENCE_ITEM_OBJECT_ID");

        // Unlisted item-reference names return the caller's name.
        return new Translations(name);
    }

}
