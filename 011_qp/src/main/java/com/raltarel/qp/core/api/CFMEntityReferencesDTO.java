/*
 * Holds six independent, nullable collections of string identifiers, two lists and four maps from
 * a string key to a list of strings, filled through setters and read back through getters. isEmpty
 * is the one derived value: it reports true only when every collection is either null or has no
 * entries. Setters keep the caller's collection object, so later changes made through that
 * reference show up here.
 */
package com.raltarel.qp.core.api;

import java.util.List;
import java.util.Map;

public class CFMEntityReferencesDTO {

    private List<String> referencedGlobalUnits;
    private Map<String, List<String>> referencedEquipmentProfileUnits;
    private Map<String, List<String>> referencedBranchUnits;
    private Map<String, List<String>> referencedWidgetsInSurface;
    private List<String> referencedServices;
    private List<String> referencedPlaylists;
    
    
    /**
     * Each check needs both the null test and the size test, because a collection left unset
     * counts the same as an empty one. For a map, size counts keys, so a map holding one key
     * mapped to an empty list still makes this return false. With only referencedServices set to
     * ["a"], the fifth check returns false.
     */
    public boolean isEmpty(){
        if(this.referencedGlobalUnits != null && this.referencedGlobalUnits.size() > 0)
                return false;
        if(this.referencedEquipmentProfileUnits != null && this.referencedEquipmentProfileUnits.size() > 0)
            return false;
        if(this.referencedBranchUnits != null && this.referencedBranchUnits.size() > 0)
            return false;
        if(this.referencedWidgetsInSurface != null && this.referencedWidgetsInSurface.size() > 0)
            return false;
        if(this.referencedServices != null && this.referencedServices.size() > 0)
            return false;
        if(this.referencedPlaylists != null && this.referencedPlaylists.size() > 0)
            return false;
        return true;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this object's state.
     */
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

    public Map<String, List<String>> getReferencedBranchUnits() {
        return referencedBranchUnits;
    }

    public void setReferencedBranchUnits(Map<String, List<String>> referencedBranchUnits) {
        this.referencedBranchUnits = referencedBranchUnits;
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
