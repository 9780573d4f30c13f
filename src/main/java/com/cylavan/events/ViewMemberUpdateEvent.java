/*
 * Event for a view member moving from an old state to a new one; either side may be null, and the
 * source is whichever member is present, with the new one preferred. toString hands off to a
 * package-level formatter that other events in this package can reuse.
 */
package com.cylavan.events;

import com.cylavan.Property;
import com.cylavan.Type;
import com.cylavan.ViewMember;

import java.util.EventObject;

public final class ViewMemberUpdateEvent extends EventObject {
    //---------------------------------------------------------------------------------------------------------------------------
    // Instance Data
    //---------------------------------------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 6634792570864460348L;

    /**
     * Transient, like EventObject's own source, so neither member survives serialization and both
     * read back as null.
     */
    private transient ViewMember m_oldViewMember;
    private transient ViewMember m_newViewMember;

    //---------------------------------------------------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------------------------------------------------
    public ViewMemberUpdateEvent(ViewMember oldViewMember, ViewMember newViewMember) {
        // EventObject rejects a null source, so passing null for both members throws
        // IllegalArgumentException.
        super(newViewMember != null ? newViewMember : oldViewMember);
        m_oldViewMember = oldViewMember;
        m_newViewMember = newViewMember;
    }

    //---------------------------------------------------------------------------------------------------------------------------
    // Accessor Methods
    //---------------------------------------------------------------------------------------------------------------------------
    public ViewMember getNewViewMember() {
        return m_newViewMember;
    }

    public ViewMember getOldViewMember() {
        return m_oldViewMember;
    }

    public String toString() {
        ViewMember vmn = getNewViewMember();
        if (vmn == null) {
            vmn = getOldViewMember();
        }
        return toString("ViewMemberUpdateEvent", vmn);
    }

    /**
     * Builds name(typeDisplayName, primary): primary is the quoted display value of the type's
     * primary property, empty when the type has none, and ViewMemberID=<id> when reading it
     * throws. For example, a Task whose primary value is Fix login gives
     * ViewMemberUpdateEvent(Task, "Fix login").
     */
    static String toString(String name, ViewMember vm) {
        //---- Type
        Type type = vm.getType();
        //---- PrimaryValue part of the code: optional
        String vmid = "ViewMemberID=" + vm.getVMID();
        String primaryValue = vmid;
        try {
            try {
                Property primaryProperty = type.getPrimaryDescriptor();
                if (primaryProperty != null)
                    primaryValue = "\"" + vm.getDisplayValue(primaryProperty) + "\"";
                else
                    primaryValue = "";
            } catch (RuntimeException ignoreIfPrimaryValueIsNotPresentForAnyReason) {
            }
        } catch (Exception ignoreIfPrimaryValueIsNotPresentForAnyReason) {
        }
        // getType, getVMID and getDisplayName are called outside the try blocks, so their failures
        // still propagate.
        return name + "(" + type.getDisplayName() + ", " + primaryValue + ")";
    }
}
