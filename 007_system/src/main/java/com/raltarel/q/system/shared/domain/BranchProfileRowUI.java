/*
 * Bundles one branch profile's name and description with snapshots of its services, queues and
 * work profiles. It also holds one unit snapshot and one branch snapshot per equipment profile.
 * The equipment profiles arrive as a list of id-and-name entries, while the two maps are keyed by
 * Integer. Nothing here keeps the map keys matched to that list, so callers must expect entries in
 * one without the other.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * One branch profile with snapshots of its queuing profile and of its equipment profiles' units and branches.
 */
public class BranchProfileRowUI implements IsSerializable {

    private Integer id;
    /**
     * These are Bean Validation constraints and only take effect when a validator runs over the
     * object. A null name fails NotNull. Size then rejects "" (below the minimum of 1) and any
     * name of 101 or more characters. Each failure reports the message string given here.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private String description;
    /**
     * The three snapshots start as new empty instances, so a fresh row never returns null from
     * these getters. A setter can still store null.
     */
    private ListSnapshotUI<String> services = new ListSnapshotUI<String>();
    private ListSnapshotUI<String> queues = new ListSnapshotUI<String>();
    private ListSnapshotUI<String> workProfiles = new ListSnapshotUI<String>();
    private List<IdAndNameUI> equipmentProfiles = new ArrayList<IdAndNameUI>();
    /**
     * Both maps start empty. HashMap.get returns null for an equipment profile id with no entry,
     * so lookups need a null check before use.
     */
    private Map<Integer, ListSnapshotUI<String>> unitsByEquipmentProfile = new HashMap<Integer, ListSnapshotUI<String>>();
    private Map<Integer, ListSnapshotUI<String>> branchesByEquipmentProfile = new HashMap<Integer, ListSnapshotUI<String>>();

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

    public ListSnapshotUI<String> getServices() {
        return services;
    }

    public void setServices(ListSnapshotUI<String> services) {
        this.services = services;
    }

    public ListSnapshotUI<String> getQueues() {
        return queues;
    }

    public void setQueues(ListSnapshotUI<String> queues) {
        this.queues = queues;
    }

    public ListSnapshotUI<String> getWorkProfiles() {
        return workProfiles;
    }

    public void setWorkProfiles(ListSnapshotUI<String> workProfiles) {
        this.workProfiles = workProfiles;
    }

    public List<IdAndNameUI> getEquipmentProfiles() {
        return equipmentProfiles;
    }

    public void setEquipmentProfiles(List<IdAndNameUI> equipmentProfiles) {
        this.equipmentProfiles = equipmentProfiles;
    }

    public Map<Integer, ListSnapshotUI<String>> getUnitsByEquipmentProfile() {
        return unitsByEquipmentProfile;
    }

    public void setUnitsByEquipmentProfile(Map<Integer, ListSnapshotUI<String>> unitsByEquipmentProfile) {
        this.unitsByEquipmentProfile = unitsByEquipmentProfile;
    }

    public Map<Integer, ListSnapshotUI<String>> getBranchesByEquipmentProfile() {
        return branchesByEquipmentProfile;
    }

    public void setBranchesByEquipmentProfile(Map<Integer, ListSnapshotUI<String>> branchesByEquipmentProfile) {
        this.branchesByEquipmentProfile = branchesByEquipmentProfile;
    }
}
