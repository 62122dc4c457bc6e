/*
 * Holds one mark's id, name, optional code and deleted flag. The flag is what
 * MarkTypeUI.getNotDeletedMarks filters on.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A mark of a mark type. A mark deleted on the client stays in the list, flagged, until the type is saved.
 */
public class MarkUI implements IsSerializable {

    private Integer id;
    /**
     * Checked only when a validator runs. A null name, an empty name, or one over 100 characters
     * fails with the given message.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    /**
     * A nullable Integer. Nothing here ties its presence to the useCode flag of MarkTypeUI.
     */
    private Integer code;
    private boolean deleted;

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

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
