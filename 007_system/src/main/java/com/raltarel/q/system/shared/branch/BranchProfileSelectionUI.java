/*
 * A plain holder sent over GWT RPC. Its equipment list starts empty, so items can be appended
 * through the getter without a null check; the setter replaces the list instance.
 */
package com.raltarel.q.system.shared.branch;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import java.util.ArrayList;
import java.util.List;

/**
 * A branch profile offered for a branch, with the equipment profiles it contains.
 */
public class BranchProfileSelectionUI implements IsSerializable {

    private String name;
    /**
     * Returned by reference: BranchSelectionsUI appends equipment profiles to this list through
     * the getter.
     */
    private List<SelectItemUI> equipmentProfiles = new ArrayList<SelectItemUI>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SelectItemUI> getEquipmentProfiles() {
        return equipmentProfiles;
    }

    public void setEquipmentProfiles(List<SelectItemUI> equipmentProfiles) {
        this.equipmentProfiles = equipmentProfiles;
    }
}
