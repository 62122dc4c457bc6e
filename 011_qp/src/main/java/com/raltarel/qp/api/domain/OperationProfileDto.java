/*
 * Carries an operation profile's id, name and description. Its services, queues and work profiles
 * are ListSnapshotDto string lists, and it holds a list of EquipmentProfileDto. Units and branches
 * are maps from Integer keys to ListSnapshotDto string lists. Getters hand out the live
 * containers, so callers can fill the profile by mutating them or replace them through the
 * setters.
 */
package com.raltarel.qp.api.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationProfileDto {

    private Integer id;
    private String name;
    private String description;
    private ListSnapshotDto<String> services;
    private ListSnapshotDto<String> queues;
    private ListSnapshotDto<String> workProfiles;
    private List<EquipmentProfileDto> equipmentProfiles;
    /**
     * Both maps key a ListSnapshotDto by Integer. With the HashMap built in the constructor,
     * putting an existing key replaces the earlier snapshot.
     */
    private Map<Integer, ListSnapshotDto<String>> units;
    private Map<Integer, ListSnapshotDto<String>> branches;

    /**
     * Every container is created here, so each collection getter on a new instance returns an
     * empty snapshot, list or map, not null. Only a setter given null can bring null back.
     */
    public OperationProfileDto() {
        super();
        services = new ListSnapshotDto<>();
        queues = new ListSnapshotDto<>();
        workProfiles = new ListSnapshotDto<>();
        equipmentProfiles = new ArrayList<>();
        units = new HashMap<>();
        branches = new HashMap<>();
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

    public ListSnapshotDto<String> getServices() {
        return services;
    }

    public void setServices(ListSnapshotDto<String> services) {
        this.services = services;
    }

    public ListSnapshotDto<String> getQueues() {
        return queues;
    }

    public void setQueues(ListSnapshotDto<String> queues) {
        this.queues = queues;
    }

    public ListSnapshotDto<String> getWorkProfiles() {
        return workProfiles;
    }

    public void setWorkProfiles(ListSnapshotDto<String> workProfiles) {
        this.workProfiles = workProfiles;
    }

    public List<EquipmentProfileDto> getEquipmentProfiles() {
        return equipmentProfiles;
    }

    public void setEquipmentProfiles(List<EquipmentProfileDto> equipmentProfiles) {
        this.equipmentProfiles = equipmentProfiles;
    }

    public Map<Integer, ListSnapshotDto<String>> getUnits() {
        return units;
    }

    public void setUnits(Map<Integer, ListSnapshotDto<String>> units) {
        this.units = units;
    }

    public Map<Integer, ListSnapshotDto<String>> getBranches() {
        return branches;
    }

    public void setBranches(Map<Integer, ListSnapshotDto<String>> branches) {
        this.branches = branches;
    }
}
