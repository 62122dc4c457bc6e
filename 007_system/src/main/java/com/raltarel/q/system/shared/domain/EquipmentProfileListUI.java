/*
 * Pairs one equipment profile's name and description with the id of its branch profile and its
 * units, for GWT RPC transfer. The units are typed as the base UnitUI, so fields of a subclass
 * such as BranchUnitUI can be read only after a cast.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * An equipment profile of a branch profile with its units.
 */
public class EquipmentProfileListUI implements IsSerializable {

    private Integer id;
    /**
     * Checked only when a validator runs. Null fails NotNull, and "" or a name over 100 characters
     * fails Size.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private String description;
    private Integer branchProfileId;
    /**
     * Starts empty so the getter never returns null at first. setUnits stores the caller's list
     * itself.
     */
    private List<UnitUI> units = new ArrayList<UnitUI>();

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

    public Integer getBranchProfileId() {
        return branchProfileId;
    }

    public void setBranchProfileId(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    public List<UnitUI> getUnits() {
        return units;
    }

    public void setUnits(List<UnitUI> units) {
        this.units = units;
    }
}
