/*
 * Serializable branch entry with an id and name, a selection state, an enabled flag, a link to its
 * UserBranchGroupUI parent and a checkbox index.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UserBranchUI implements IsSerializable {

    private Integer id;
    private String name;
    /**
     * Starts false, while enabled starts null; unboxing enabled before it is set throws
     * NullPointerException.
     */
    private Boolean selected = false;
    private Boolean enabled;
    /**
     * Link from the branch up to its group, held by reference.
     */
    private UserBranchGroupUI parent;
    /**
     * Null until set.
     */
    private Integer checkBoxIndex;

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

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public UserBranchGroupUI getParent() {
        return parent;
    }

    public void setParent(UserBranchGroupUI parent) {
        this.parent = parent;
    }

    public Integer getCheckBoxIndex() {
        return checkBoxIndex;
    }

    public void setCheckBoxIndex(Integer checkBoxIndex) {
        this.checkBoxIndex = checkBoxIndex;
    }
}
