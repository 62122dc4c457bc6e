/*
 * Holds a mark type and all of its marks, including those flagged deleted. getMarks returns
 * everything, while getNotDeletedMarks filters the flagged ones out each time it is called. The
 * modified flag has its own setter, setModifiedTo. No method here sets it when fields or marks
 * change, so callers must set it themselves.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mark type with its marks.
 */
public class MarkTypeUI implements IsSerializable {

    private Integer id;
    private String name;
    private String description;
    private Boolean useCode = false;
    private Boolean visible = true;
    private List<MarkUI> marks = new ArrayList<MarkUI>();
    private boolean modified;

    /**
     * Appends to the live list, so the mark shows through any reference from an earlier getMarks
     * call. Duplicates are not checked. If setMarks stored null, this throws NullPointerException.
     */
    public void addMark(MarkUI mark) {
        marks.add(mark);
    }

    public boolean isModified() {
        return modified;
    }

    public void setModifiedTo(boolean modified) {
        this.modified = modified;
    }

    /**
     * Builds a new list on every call and keeps the original order, so marks A, B (deleted), C
     * give [A, C]. Removing from the result leaves marks untouched. The entries are the same
     * MarkUI objects, though, so editing one edits the stored mark.
     */
    public List<MarkUI> getNotDeletedMarks() {
        List<MarkUI> notDeleted = new ArrayList<MarkUI>();
        for (MarkUI mark : marks) {
            if (!mark.isDeleted()) {
                notDeleted.add(mark);
            }
        }
        return notDeleted;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getUseCode() {
        return useCode;
    }

    public void setUseCode(Boolean useCode) {
        this.useCode = useCode;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<MarkUI> getMarks() {
        return marks;
    }

    public void setMarks(List<MarkUI> marks) {
        this.marks = marks;
    }
}
