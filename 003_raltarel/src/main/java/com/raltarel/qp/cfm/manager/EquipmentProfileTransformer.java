/*
 * Copies the id, name and description of an equipment profile between the persistence entity and
 * the API object. Each direction builds a fresh target object that shares nothing with its source
 * but these field values.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;

/**
 * Maps between EquipmentProfileJpa and EquipmentProfileDto. Only id, name and description cross in
 * either direction; units and the branch profile are left for the caller.
 */
public class EquipmentProfileTransformer {

    /**
     * A null jpa throws NullPointerException at the first getter; every field not copied keeps the
     * default of a new dto.
     */
    public EquipmentProfileDto jpaToDto(EquipmentProfileJpa jpa) {
        EquipmentProfileDto dto = new EquipmentProfileDto();
        dto.setId(jpa.getId());
        dto.setName(jpa.getName());
        dto.setDescription(jpa.getDescription());
        return dto;
    }

    /**
     * Always builds a new entity, carrying the dto's id over, so a non-null id saves as an update.
     */
    public EquipmentProfileJpa dtoToJpa(EquipmentProfileDto dto) {
        EquipmentProfileJpa jpa = new EquipmentProfileJpa();
        jpa.setId(dto.getId());
        jpa.setName(dto.getName());
        jpa.setDescription(dto.getDescription());
        return jpa;
    }
}
