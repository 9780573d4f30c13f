package com.cylavan.events;

import com.cylavan.Project;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a project.
 */
public final class ProjectEvent extends EventObject
{
    private static final long serialVersionUID = 2403939605122443256L;

    /**
     * Only this package creates project events; the project must be non-null, as EventObject
     * rejects a null source.
     */
    ProjectEvent(Project project)
    {
        super(project);
    }

    /**
     * The project in this event.
     *
     * @return The project in this event.
     */
    public Project getProject()
    {
        // Null after deserialization, since the EventObject source is transient.
        return (Project)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        Project project = getProject();
        return "ProjectEvent(\"" + project.getName() + "\")";
    }
}
