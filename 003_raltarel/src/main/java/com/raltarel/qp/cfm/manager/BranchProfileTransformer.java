/*
 * Maps between branch profile entities and their DTOs, copying only id, name and description in
 * each direction. The protected helpers convert branch lists and equipment profile lists to their
 * DTO types, and each equipment profile's units are converted with an EntityToDtoUtil created in
 * the constructor. BranchProfileManagerBean relies on jpaToDto and dtoToJpa and adds snapshot data
 * itself.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.cfm.api.EntityToDtoUtil;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

public class BranchProfileTransformer {

    private EntityToDtoUtil entityToDtoUtil;

    /**
     * Creates its own EntityToDtoUtil, so it needs no injection of that helper.
     */
    public BranchProfileTransformer() {
        this.entityToDtoUtil = new EntityToDtoUtil();
    }

    public OperationProfileDto jpaToDto(BranchProfileJpa jpa) throws QException {
        OperationProfileDto dto = new OperationProfileDto();
        dto.setId(jpa.getId());
        dto.setName(jpa.getName());
        dto.setDescription(jpa.getDescription());
        return dto;
    }

    /**
     * Builds a new entity instead of loading one. The copied id decides the path in
     * saveBranchProfile: null means create, anything else means update.
     */
    public BranchProfileJpa dtoToJpa(OperationProfileDto dto) {
        BranchProfileJpa jpa = new BranchProfileJpa();
        jpa.setId(dto.getId());
        jpa.setName(dto.getName());
        jpa.setDescription(dto.getDescription());
        return jpa;
    }

    /**
     * Copies id, name and description for each branch into a new list, preserving input order.
     */
    protected List<BranchDTO> jpaBranchToDto(List<BranchJpa> jpas) {
        List<BranchDTO> branches = new ArrayList<BranchDTO>();
        for (BranchJpa branch : jpas) {
            BranchDTO branchDto = new BranchDTO();
            branchDto.setId(branch.getId());
            branchDto.setName(branch.getName());
            branchDto.setDescription(branch.getDescription());

            branches.add(branchDto);
        }

        return branches;
    }

    /**
     * Unlike jpaToDto, this carries descriptions and the converted units for each equipment
     * profile.
     */
    protected List<EquipmentProfileDto> jpaEquipmentProfileToDto(List<EquipmentProfileJpa> jpas) throws QException {
        List<EquipmentProfileDto> equipmentProfiles = new ArrayList<EquipmentProfileDto>();

        for (EquipmentProfileJpa equipmentProfile : jpas) {
            EquipmentProfileDto equipmentProfileDto = new EquipmentProfileDto();
            equipmentProfileDto.setId(equipmentProfile.getId());
            equipmentProfileDto.setName(equipmentProfile.getName());
            equipmentProfileDto.setDescription(equipmentProfile.getDescription());

            equipmentProfileDto.setUnits(entityToDtoUtil.jpaUnitsToDto(equipmentProfile.getUnits()));

            equipmentProfiles.add(equipmentProfileDto);
        }
        return equipmentProfiles;
    }

}
