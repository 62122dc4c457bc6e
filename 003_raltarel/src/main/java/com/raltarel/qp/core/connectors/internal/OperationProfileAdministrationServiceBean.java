/*
 * Exposes the operation profile administration interface by delegating each call to a manager:
 * BranchProfileManager for the profiles themselves, ServiceGroupManager for service groups,
 * EquipmentProfileManager for equipment profiles and their units, and WorkProfileManager for work
 * profiles. The four managers are injected as EJBs through setters and hold no state of their own
 * here. Service groups are read back after every save by listing all groups of the profile and
 * picking one out, so the returned DTO is always the persisted view. Calling-rule conditions are
 * emptied on work profiles both on the way in and on the way out.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.manager.BranchProfileManager;
import com.raltarel.qp.cfm.manager.EquipmentProfileManager;
import com.raltarel.qp.cfm.manager.QueuingProfileTransformer;
import com.raltarel.qp.cfm.manager.queuing.ServiceGroupManager;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.shiro.util.CollectionUtils;

/**
 * An operation profile is a collection of rules and resources used for e.g. defining a
 * branch setup or a sales zone.
 *
 */
@Stateless
@Local(OperationProfileAdministrationService.class)
public class OperationProfileAdministrationServiceBean implements OperationProfileAdministrationService {
    /**
     * Injected by the container through the setter below; every profile read, create, update and
     * delete goes through this manager.
     */
    private BranchProfileManager branchProfileManager;
    private ServiceGroupManager serviceGroupManager;
    private EquipmentProfileManager equipmentProfileManager;
    private WorkProfileManager workProfileManager;

    @EJB
    public void setBranchProfileManager(BranchProfileManager branchProfileManager) {
        this.branchProfileManager = branchProfileManager;
    }

    @EJB
    public void setServiceGroupManager(ServiceGroupManager serviceGroupManager) {
        this.serviceGroupManager = serviceGroupManager;
    }

    @EJB
    public void setEquipmentProfileManager(EquipmentProfileManager equipmentProfileManager) {
        this.equipmentProfileManager = equipmentProfileManager;
    }
    
    @EJB
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }
    
    @Override
    public List<OperationProfileDto> getOperationProfiles(String name) throws QException {
        // A null, empty or whitespace-only name, for example "  ", returns every branch profile;
        // any other value goes to the name-based lookup unchanged, untrimmed.
        if (name==null || name.trim().equals("")) {
            return branchProfileManager.getBranchProfiles();
        } else {
            return branchProfileManager.getBranchProfilesByName(name);
        }
    }

    @Override
    public OperationProfileDto getOperationProfile(Integer id) throws QException {
        return branchProfileManager.getBranchProfile(id);
    }

    @Override
    public OperationProfileDto createOperationProfile(OperationProfileDto branchProfileDto) throws QException {
        return branchProfileManager.saveBranchProfile(branchProfileDto);
    }

    @Override
    public OperationProfileDto updateOperationProfile(Integer operationProfileId, OperationProfileDto operationProfileDto)
            throws QException {

        // The loaded profile is discarded; the lookup runs before the id check and the save, so
        // any QException it raises for the given id stops the update first.
        branchProfileManager.getBranchProfile(operationProfileId);
        // The body id must be present and equal to the path id. For example, path 5 with body id 7
        // fails with the arguments "7" and "5", and a body with no id fails with "" and "5"; the
        // save below is reached only when both agree.
        if (operationProfileDto.getId() == null || (!operationProfileDto.getId().equals(operationProfileId))) {
            String objectId = operationProfileDto.getId() == null ? "" : operationProfileDto.getId().toString();
            throw new QValidationException().addError("operationProfile",
                    QExceptionCode.E5703, new Object[] { objectId, operationProfileId.toString() });
        }
        return branchProfileManager.saveBranchProfile(operationProfileDto);
    }

    @Override
    public void deleteOperationProfile(Integer id) throws QException {
        branchProfileManager.deleteBranchProfile(id);
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.core.connectors.internal.OperationProfileAdministrationService#getServiceGroups(Integer)
     */
    @Override
    public List<ServiceGroupDto> getServiceGroups(Integer profileId) throws QException {
        // A new transformer is made on every call; the manager returns JPA entities and the
        // transformer turns them into DTOs for the caller.
        QueuingProfileTransformer transformer = new QueuingProfileTransformer();
        List<ServiceGroupJpa> serviceGroups = serviceGroupManager.getServiceGroupsForBranchProfile(profileId);
        return transformer.serviceGroupsJpaToDto(serviceGroups);
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.core.connectors.internal.OperationProfileAdministrationService#createServiceGroup(Integer,
     * com.raltarel.qp.api.domain.ServiceGroupDto)
     */
    @Override
    public ServiceGroupDto createServiceGroup(Integer profileId, ServiceGroupDto serviceGroup) throws QException {
        // Segmentations sent by the client are always replaced by an empty list before saving, so
        // they are never stored through this method.
        serviceGroup.setSegmentations(new ArrayList<>());
        serviceGroupManager.saveServiceGroup(serviceGroup, profileId);
        // The new group's id is not returned by saveServiceGroup, so the group is found again by
        // its default queue name; the DTO must therefore carry a default queue, and null is
        // returned if no group of the profile has that name.
        return getServiceGroup(profileId, serviceGroup.getDefaultQueue().getName());
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.core.connectors.internal.OperationProfileAdministrationService#updateServiceGroup(Integer,
     * Integer, com.raltarel.qp.api.domain.ServiceGroupDto)
     */
    @Override
    public ServiceGroupDto updateServiceGroup(Integer profileId, Integer groupId, ServiceGroupDto serviceGroup)
        throws QException {
        // The path id overrides any id in the body, so the save updates group groupId.
        serviceGroup.setId(groupId);
        serviceGroup.setSegmentations(new ArrayList<>());
        serviceGroupManager.saveServiceGroup(serviceGroup, profileId);
        // Re-reads the saved group from the profile's list by id, returning null if it is not
        // found there.
        return getServiceGroup(profileId, groupId);
    }
    
    @Override
    public EquipmentProfileDto createEquipmentProfile(Integer operationProfileId, EquipmentProfileDto equipmentProfileDTO)
            throws QException {
        return equipmentProfileManager.createEquipmentProfile(operationProfileId, equipmentProfileDTO);
    }
    
    @Override
    public List<EquipmentProfileDto> getEquipmentProfiles(Integer operationProfileId) throws QException {
        // Lists the reduced profiles from getSmallEquipmentProfiles; getEquipmentProfileUnits
        // instead loads a full profile to reach its units.
        return equipmentProfileManager.getSmallEquipmentProfiles(operationProfileId);
    }
    
    @Override
    public void deleteEquipmentProfile(Integer operationProfileId, Integer equipmentProfileId) throws QException {
        equipmentProfileManager.deleteEquipmentProfile(equipmentProfileId);
    }
    
    @Override
    public List<ProfileUnitDTO> getEquipmentProfileUnits(Integer operationProfileId, Integer equipmentProfileId)
            throws QException {
        // The full equipment profile is loaded by its own id and only its unit list is returned.
        return equipmentProfileManager.getEquipmentProfile(equipmentProfileId).getUnits();
    }
    
    @Override
    public ProfileUnitDTO addEquipmentProfileUnit(Integer operationProfileId, Integer equipmentProfileId,
            ProfileUnitDTO profileUnitDTO) throws QException {
        return equipmentProfileManager.addEquipmentProfileUnit(operationProfileId, equipmentProfileId, profileUnitDTO);
    }

    @Override
    public List<WorkProfileDto> getWorkProfiles(Integer operationProfileId) throws QException {
        List<WorkProfileDto> workProfiles = workProfileManager.getWorkProfileDtosForBranchProfile(operationProfileId);
        // Conditions are emptied in place on the DTOs the manager returned, before they reach the
        // caller.
        resetCallingRuleConditionsForWorkProfilesSinceNotYetInUse(workProfiles);
        return workProfiles;
    }

    @Override
    public WorkProfileDto createWorkProfile(Integer operationProfileId, WorkProfileDto workProfile) throws QException {
        // Conditions on the incoming rules are emptied before the save, so none are ever handed to
        // the manager from here.
        resetCallingRuleConditionsSinceNotYetInUse(workProfile.getRules());
        return workProfileManager.saveWorkProfile(workProfile, operationProfileId);
    }

    @Override
    public void deleteWorkProfile(Integer operationProfileId, Integer workProfileId) throws QException {
        workProfileManager.deleteWorkProfile(operationProfileId, workProfileId);
    }

    @Override
    public WorkProfileDto updateWorkProfile(Integer operationProfileId, Integer workProfileId, WorkProfileDto workProfile)
            throws QException {
        // As with service groups, the path id overrides any id carried in the body before the
        // save.
        workProfile.setId(workProfileId);
        resetCallingRuleConditionsSinceNotYetInUse(workProfile.getRules());
        return workProfileManager.saveWorkProfile(workProfile, operationProfileId);
    }       
    
    @Override
    public void deleteServiceGroup(Integer profileId, Integer groupId) throws QException {
        serviceGroupManager.deleteServiceGroup(profileId, groupId);
    }

    /*
     * Get a service group by id.
     *
     * @param profileId
     * @param groupId
     * @return
     */
    private ServiceGroupDto getServiceGroup(Integer profileId, Integer groupId) throws QException {
        ServiceGroupDto serviceGroup = null;
        List<ServiceGroupDto> serviceGroups = getServiceGroups(profileId);
        for (ServiceGroupDto dto : serviceGroups) {
            // Every listed group must have a non-null id. If several groups matched, the last one
            // would win; null is returned when none match.
            if (dto.getId().equals(groupId)) {
                serviceGroup = dto;
            }
        }
        return serviceGroup;
    }

    /*
     * Get a service group by default queue name when id is unknown.
     *
     * @param profileId
     * @param defaultQueueName
     * @return
     * @throws QException
     */
    private ServiceGroupDto getServiceGroup(Integer profileId, String defaultQueueName) throws QException {
        ServiceGroupDto serviceGroup = null;
        List<ServiceGroupDto> serviceGroups = getServiceGroups(profileId);
        for (ServiceGroupDto dto : serviceGroups) {
            // Each listed group must have a default queue; as above, the last match wins and null
            // means no group uses that queue name.
            if (dto.getDefaultQueue().getName().equals(defaultQueueName)) {
                serviceGroup = dto;
            }
        }
        return serviceGroup;
    }
    
    private void resetCallingRuleConditionsForWorkProfilesSinceNotYetInUse(List<WorkProfileDto> workProfiles) {
        // A null list from the manager is skipped; each profile's rule list is then handled by the
        // method below.
        if (workProfiles != null) {
            for (WorkProfileDto profile : workProfiles) {
                resetCallingRuleConditionsSinceNotYetInUse(profile.getRules());
            }
        }
    }

    private void resetCallingRuleConditionsSinceNotYetInUse(List<CallingRuleDto> callingRules) {
        // CollectionUtils.isEmpty treats both null and empty as nothing to do, so a work profile
        // without rules passes through unchanged.
        if (!CollectionUtils.isEmpty(callingRules)) {
            for (CallingRuleDto rule : callingRules) {
                rule.setConditions(new ArrayList<>());
            }
        }
    }    
}
