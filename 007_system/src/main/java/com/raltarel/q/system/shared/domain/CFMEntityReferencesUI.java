/*
 * Gathers every place an entity is referenced. Global units, services and playlists come as plain
 * name lists. Equipment profile units, branch profile units and widgets in a surface come as maps
 * from a String key to a list of names. No field is initialized and there is no logic, so every
 * getter can return null. Readers must check for null before iterating, and must treat an empty
 * collection and null as separate states.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;
import java.util.Map;

/**
 * Where a queuing profile entity is referenced. Each collection may be null.
 */
public class CFMEntityReferencesUI implements IsSerializable {

    private List<String> referencedGlobalUnits;
    /**
     * Each map value is a list, so one key can group several names. Nothing here stops a key from
     * mapping to an empty list or to null.
     */
    private Map<String, List<String>> referencedEquipmentProfileUnits;
    private Map<String, List<String>> referencedBranchProfileUnits;
    private Map<String, List<String>> referencedWidgetsInSurface;
    private List<String> referencedServices;
    private List<String> referencedPlaylists;

    public List<String> getReferencedGlobalUnits() {
        return referencedGlobalUnits;
    }

    public void setReferencedGlobalUnits(List<String> referencedGlobalUnits) {
        this.referencedGlobalUnits = referencedGlobalUnits;
    }

    public Map<String, List<String>> getReferencedEquipmentProfileUnits() {
        return referencedEquipmentProfileUnits;
    }

    public void setReferencedEquipmentProfileUnits(Map<String, List<String>> referencedEquipmentProfileUnits) {
        this.referencedEquipmentProfileUnits = referencedEquipmentProfileUnits;
    }

    public Map<String, List<String>> getReferencedBranchProfileUnits() {
        return referencedBranchProfileUnits;
    }

    public void setReferencedBranchProfileUnits(Map<String, List<String>> referencedBranchProfileUnits) {
        this.referencedBranchProfileUnits = referencedBranchProfileUnits;
    }

    public Map<String, List<String>> getReferencedWidgetsInSurface() {
        return referencedWidgetsInSurface;
    }

    public void setReferencedWidgetsInSurface(Map<String, List<String>> referencedWidgetsInSurface) {
        this.referencedWidgetsInSurface = referencedWidgetsInSurface;
    }

    public List<String> getReferencedServices() {
        return referencedServices;
    }

    public void setReferencedServices(List<String> referencedServices) {
        this.referencedServices = referencedServices;
    }

    public List<String> getReferencedPlaylists() {
        return referencedPlaylists;
    }

    public void setReferencedPlaylists(List<String> referencedPlaylists) {
        this.referencedPlaylists = referencedPlaylists;
    }
}
