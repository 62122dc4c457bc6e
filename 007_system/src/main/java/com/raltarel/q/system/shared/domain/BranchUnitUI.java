/*
 * Extends UnitUI with what a unit needs once placed on a branch: the id of the profile unit it
 * comes from, a disabled flag, the current and maximum counts, and a list of identifiers. The
 * identifier list starts empty and is returned live, so edits through the getter change this
 * object.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import java.util.ArrayList;
import java.util.List;

/**
 * A unit of a branch: the profile unit it comes from, how many there are and their identifiers.
 */
public class BranchUnitUI extends UnitUI {

    private Integer profileUnitId;
    /**
     * A Boolean wrapper defaulting to false. setDisabled can store null, which throws
     * NullPointerException when unboxed.
     */
    private Boolean disabled = false;
    /**
     * numberOfUnits and maxNoOfUnits are independent nullable Integers. Nothing here checks that
     * the count stays within the maximum, or that the identifier list size matches the count.
     */
    private Integer numberOfUnits;
    private Integer maxNoOfUnits;
    private List<UnitIdentifierUI> unitIdentifiers = new ArrayList<UnitIdentifierUI>();

    public Integer getProfileUnitId() {
        return profileUnitId;
    }

    public void setProfileUnitId(Integer profileUnitId) {
        this.profileUnitId = profileUnitId;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Integer getNumberOfUnits() {
        return numberOfUnits;
    }

    public void setNumberOfUnits(Integer numberOfUnits) {
        this.numberOfUnits = numberOfUnits;
    }

    public Integer getMaxNoOfUnits() {
        return maxNoOfUnits;
    }

    public void setMaxNoOfUnits(Integer maxNoOfUnits) {
        this.maxNoOfUnits = maxNoOfUnits;
    }

    public List<UnitIdentifierUI> getUnitIdentifiers() {
        return unitIdentifiers;
    }

    public void setUnitIdentifiers(List<UnitIdentifierUI> unitIdentifiers) {
        this.unitIdentifiers = unitIdentifiers;
    }
}
