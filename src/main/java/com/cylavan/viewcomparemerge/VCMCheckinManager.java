/*
 * Stands in for a normal checkin manager on a merge-preview view: checked-in files do not commit
 * anything but become the merged content of the file's ItemDifference in the session. Each checkin
 * sends a start event, stores the new content, clears the manually-merged flag where a difference
 * exists, and then sends a done event. The stream variant writes the stream to a temporary file
 * through the session's repository and deletes that file once it is set as the merged content.
 * remove and moveTo throw UnsupportedOperationException and commit does nothing.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.CheckinManager;
import com.cylavan.CheckinOptions;
import com.cylavan.File;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.View;
import com.cylavan.events.CheckinEvent;
import com.cylavan.events.CheckinListener;
import com.cylavan.exceptions.PropertyMergeException;

import java.io.InputStream;
import java.util.Hashtable;

final class VCMCheckinManager extends CheckinManager {
    /**
     * Working file recorded per checked-in File; onStartFile can overwrite the entry with the
     * event's current working file.
     */
    private final Hashtable m_workingFiles = new Hashtable();

    VCMCheckinManager(View v) {
        super(v);
    }

    VCMCheckinManager(View v, CheckinOptions coptions) {
        super(v, coptions);
    }

    @Override
    public Object clone() {
        return new VCMCheckinManager(this.getView(), this.getOptions());
    }
    
    /**
     * Uses each file's full name as the local working file path.
     */
    public void checkin(File[] files) {
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            this.checkinFrom(f, new java.io.File(f.getFullName()));
        }
    }

    public void checkinFrom(File file, java.io.File workingFile) {
        // Turning keyword expansion off changes the shared options object, and nothing here turns
        // it back on for later files.
        if (file.isBinary() || file.isUnicode()) {
            this.getOptions().setKeywordExpansionEnabled(false);
        }
        if (file.isDisembodied()) {
            ((MergePreview)this.getView()).getSession().thrwDE(Res.getString("DISEMBODIED_ITEM_OPERATION"), file);
        }
        // The entry is stored before the start event so onStartFile may replace it, and the merged
        // content is read back from this table rather than from the argument.
        this.m_workingFiles.put(file, workingFile);
        CheckinEvent start_event = this.sendCheckinEvent(file, workingFile, false);
        this.onCheckinStart(start_event);
        ItemDifference difference = ((MergePreview)this.getView()).getSession().getDifferencesForMergedItem(file);
        if (difference != null && difference.getTargetItem() != null) {
            difference.setMergedFileContent((java.io.File)this.m_workingFiles.get(file));
        }
        if (difference != null) {
            // Content that comes from a checkin here counts as not merged by hand.
            difference.getMergeData().setContentManuallyMerged(false);
        }
        CheckinEvent done_event = this.sendCheckinEvent(file, workingFile, true);
        this.onNotifyProgress(done_event);
    }

    /**
     * Same sequence as the file variant, except the stream is first checked in to the view's peer
     * of the file, with a session temp file as the working path.
     */
    public void checkinFrom(File file, InputStream stream) {
        if (file.isBinary() || file.isUnicode()) {
            this.getOptions().setKeywordExpansionEnabled(false);
        }
        if (file.isDisembodied()) {
            ((MergePreview)this.getView()).getSession().thrwDE(Res.getString("DISEMBODIED_ITEM_OPERATION"), file);
        }
        CheckinEvent start_event = this.sendCheckinEvent(file, null, false);
        this.onCheckinStart(start_event);
        java.io.File tmp_file = ((MergePreview)this.getView()).getSession().getTempFile(file.getName());
        ((MergePreview)this.getView()).getSession().getRepository().checkinFrom((File)((MergePreview)this.getView()).findPeer(file), tmp_file.getAbsolutePath(), stream);
        ItemDifference difference = ((MergePreview)this.getView()).getSession().getDifferencesForMergedItem(file);
        if (difference != null && difference.getTargetItem() != null) {
            difference.setMergedFileContent(tmp_file);
        }
        // The file is deleted right after it is handed to setMergedFileContent, so that call must
        // take what it needs from the file at once.
        tmp_file.delete();
        CheckinEvent done_event = this.sendCheckinEvent(file, null, true);
        this.onNotifyProgress(done_event);
    }

    /**
     * Always true, because commit has no work to do.
     */
    public boolean canCommit() {
        return true;
    }

    public void commit() {
    }

    @Override
    public void remove(Item item, boolean option) {
        throw new UnsupportedOperationException();
    }

    public void remove(Folder folder, boolean option) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveTo(Item item, Folder folder, boolean option) {
        throw new UnsupportedOperationException();
    }

    /**
     * A PropertyMergeException from a listener does not stop the checkin, and the working file is
     * still recorded afterwards.
     */
    @Override
    protected void onStartFile(CheckinListener listener, CheckinEvent event) {
        try {
            listener.startFile(event);
        }
        catch (PropertyMergeException propertyMergeException) {
            // property merge conflicts are ignored here
        }
        this.m_workingFiles.put(event.getCurrentFile(), event.getCurrentWorkingFile());
    }

    /**
     * perform_merge fills two event flags, false for the start event and true for the done event.
     */
    private CheckinEvent sendCheckinEvent(File file, java.io.File workingFile, boolean perform_merge) {
        return ((MergePreview)this.getView()).getSession().nwChknE(this, this.getOptions(), workingFile, file, perform_merge, perform_merge, false, null, null);
    }
}
