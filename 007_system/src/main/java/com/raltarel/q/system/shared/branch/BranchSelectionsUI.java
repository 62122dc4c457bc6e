/*
 * Collects branch profiles keyed by id, then attaches equipment profiles to them by branch profile
 * id, so a branch profile must be added before its equipment profiles.
 */
package com.raltarel.q.system.shared.branch;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.QAgentUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The choices offered on the branch screen: branch profiles by id with their equipment profiles, and queue agents.
 */
public class BranchSelectionsUI implements IsSerializable {

    /**
     * LinkedHashMap keeps the branch profiles in the order they were added.
     */
    private Map<Integer, BranchProfileSelectionUI> branchProfiles = new LinkedHashMap<Integer, BranchProfileSelectionUI>();
    private List<QAgentUI> qAgents = new ArrayList<QAgentUI>();

    public void addBranchProfile(Integer id, BranchProfileSelectionUI branchProfile) {
        branchProfiles.put(id, branchProfile);
    }

    public void addEquipmentProfile(Integer id, String name, Integer branchProfileId) {
        // An unknown branch profile id makes get return null and the call throw
        // NullPointerException. Otherwise id 7 named "A" becomes a select item with label "A" and
        // value "7".
        branchProfiles.get(branchProfileId).getEquipmentProfiles().add(new SelectItemUI(name, String.valueOf(id)));
    }

    public Map<Integer, BranchProfileSelectionUI> getBranchProfiles() {
        return branchProfiles;
    }

    public void setBranchProfiles(Map<Integer, BranchProfileSelectionUI> branchProfiles) {
        this.branchProfiles = branchProfiles;
    }

    public List<QAgentUI> getQAgents() {
        return qAgents;
    }

    public void setQAgents(List<QAgentUI> qAgents) {
        this.qAgents = qAgents;
    }
}
