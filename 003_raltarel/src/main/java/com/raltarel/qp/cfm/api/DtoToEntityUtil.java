/*
 * Converts DTOs into JPA entities for branches, branch units, unit parameters and unit
 * identifiers. List conversions merge by id: matching entities are updated in place, unmatched
 * DTOs are appended, and existing entries are kept unless removeDeleteItemsFromJpa is called.
 * Parameters whose type points at another entity also get that entity's class name and id string
 * through getEntityClass and getEntityId. An EntityToDtoUtil instance is held for the reverse step
 * of building a BranchUnitDTO from a profile unit.
 */
package com.raltarel.qp.cfm.api;

import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DtoToEntityUtil {

	/**
	 * Used only by createBranchUnitDtoFromProfileUnit to build the parameter list.
	 */
	private EntityToDtoUtil entityToDtoUtil = new EntityToDtoUtil();

	/**
	 * Copies the DTO's scalar fields, including its id as is, and links the profile, equipment
	 * profile and queue agent given by the caller; savedDate is set to the current time on every
	 * call.
	 */
	public BranchJpa createBranch(BranchDTO branchDTO, BranchProfileJpa branchProfile, EquipmentProfileJpa equipmentProfile, 
			QueueAgentJpa queueAgent) {
		BranchJpa branch = new BranchJpa();
		branch.setId(branchDTO.getId());
		branch.setName(branchDTO.getName());
		branch.setDescription(branchDTO.getDescription());
		branch.setEnabled(branchDTO.isEnabled());
		branch.setTimeZone(branchDTO.getTimeZone());
		branch.setMobileEnabled(branchDTO.isMobileEnabled());
		branch.setOpeningHour(branchDTO.getOpeningHour());
		branch.setClosingHour(branchDTO.getClosingHour());
		branch.setSavedDate(Calendar.getInstance());
		branch.setBranchProfile(branchProfile);
		branch.setEquipmentProfile(equipmentProfile);
		branch.setQueueAgent(queueAgent);
		branch.setBranchPrefix(branchDTO.getBranchPrefix());
		
		return branch;
	}

	public BranchUnitJpa createBranchUnit(BranchUnitDTO branchUnitDTO, BranchJpa branch,
			ProfileUnitJpa profileUnit, GlobalUnitJpa unit) {
		BranchUnitJpa branchUnit = new BranchUnitJpa();
		branchUnit.setId(branchUnitDTO.getId());
		branchUnit.setNumberOfUnits(branchUnitDTO.getNumberOfUnits());
		branchUnit.setDisabled(branchUnitDTO.getDisabled());
		branchUnit.setProfileUnit(profileUnit);
		return branchUnit;
	}

	/**
	 * Each DTO parameter is matched by id against the entity's identifiers; the first match is
	 * updated in place and the search stops. Unmatched ones are appended, and none are removed.
	 * Example: existing [a, b], DTOs [b, c] gives [a, b updated, c]. A null list is replaced by a
	 * fresh one built from the DTOs.
	 */
	public void dtoParametersToJpa(List<UnitParamDTO> parameters, ProfileUnitJpa jpa) {
		if (jpa.getParameters() != null) {
			for (UnitParamDTO param : parameters) {
				boolean found = false;
				for (UnitParameterJpa jpaParam : jpa.getParameters()) {
					if (param.getId().equals(jpaParam.getIdentifier())) {
						found = true;
						jpaParam.setValue(param.getValue());
						jpaParam.setEntityClass(getEntityClass(param));
						jpaParam.parseEntityIds(getEntityId(param));
						break;
					}
				}
				if (!found) {
					UnitParameterJpa jpaParam = new UnitParameterJpa(param.getId(), param.getValue(), getEntityClass(param));
					jpaParam.parseEntityIds(getEntityId(param));
					jpa.getParameters().add(jpaParam);
				}
			}
		} else {
			List<UnitParameterJpa> jpaParams = new ArrayList<>();
			for (UnitParamDTO param : parameters) {
				createAndAddJpaParameterToList(jpaParams, param);
			}
			jpa.setParameters(jpaParams);
		}
	}

	/**
	 * Same merge on a bare list; when the input is null a new list is built and returned, so
	 * callers must use the return value.
	 */
	public List<UnitParameterJpa> dtoParametersToJpa(List<UnitParamDTO> parameters, List<UnitParameterJpa> jpaParameters) {
		List<UnitParameterJpa> jpaParams;
		if (jpaParameters != null) {
			for (UnitParamDTO param : parameters) {
				boolean found = false;
				for (UnitParameterJpa jpaParam : jpaParameters) {
					if (param.getId().equals(jpaParam.getIdentifier())) {
						found = true;
						jpaParam.setValue(param.getValue());
						jpaParam.setEntityClass(getEntityClass(param));
						jpaParam.parseEntityIds(getEntityId(param));
						break;
					}
				}
				if (!found) {
					createAndAddJpaParameterToList(jpaParameters, param);
				}
			}
			jpaParams = jpaParameters;
		} else {
			jpaParams = new ArrayList<>();
			for (UnitParamDTO param : parameters) {
				createAndAddJpaParameterToList(jpaParams, param);
			}
		}
		
		return jpaParams;
	}

	private void createAndAddJpaParameterToList(List<UnitParameterJpa> jpaParams, UnitParamDTO param) {
		UnitParameterJpa jpaParam = new UnitParameterJpa(param.getId(), param.getValue(), getEntityClass(param));
		jpaParam.parseEntityIds(getEntityId(param));
		jpaParams.add(jpaParam);
	}

	/**
	 * Builds a DTO for a unit that has no branch unit yet: no id, unit count from the template
	 * default, and not disabled. The profile unit's global unit and template must be non-null, or
	 * this throws a NullPointerException.
	 */
	public BranchUnitDTO createBranchUnitDtoFromProfileUnit(ProfileUnitJpa profileUnit) throws QException {
		UnitTemplateJpa unitTemplate = profileUnit.getGlobalUnit().getUnitTemplate();
		
		BranchUnitDTO dto = new BranchUnitDTO();
		dto.setBranchProfileUnitId(profileUnit.getId());
		dto.setName(profileUnit.getName());
		dto.setDescription(profileUnit.getDescription());
		dto.setType(unitTemplate.getUnitType());
		dto.setUnitTypeId(profileUnit.getGlobalUnit().getId());
		dto.setUnitTypeName(profileUnit.getGlobalUnit().getName());
		dto.setUnitTemplateName(unitTemplate.getName());
		dto.setMaxNoOfUnits(unitTemplate.getMaxNoOfUnits());
		dto.setNumberOfUnits(unitTemplate.getDefaultNoOfUnits());
		dto.setDisabled(false);
		dto.setParameters(entityToDtoUtil.getUnitParameters(profileUnit, unitTemplate.getData()));
		
		return dto;
	}

	/**
	 * Reuses the branch unit's identifier list, or makes a new one that is not set back on the
	 * unit, so the caller must use the result. A DTO with no id always creates a new entity; a
	 * matched id updates only name and logicId.
	 */
	public List<BranchUnitIdentifierJpa> dtoIdentifiersToJpa(List<UnitIdentifierDTO> unitIdentifers, BranchUnitJpa branchUnit) {
		List<BranchUnitIdentifierJpa> jpaIdentifiers = branchUnit.getIdentifiers();
		if (jpaIdentifiers == null) {
			jpaIdentifiers = new ArrayList<>();
		}
		for (UnitIdentifierDTO dtoItem : unitIdentifers) {
			BranchUnitIdentifierJpa identifierJpa = getIdentifierJpa(dtoItem, jpaIdentifiers);
			if (identifierJpa == null) {
				BranchUnitIdentifierJpa jpaItem = dtoIdentifierItemToJpa(dtoItem, branchUnit);
				jpaIdentifiers.add(jpaItem);
			} else {
				updateIdentifierJpa(dtoItem, identifierJpa);
			}
		}
		return jpaIdentifiers;
	}
	
	/**
	 * Removes only entities whose id is non-null and absent from the DTOs. Example: entity ids {1,
	 * 2, null} and DTO ids {2} removes 1 and keeps 2 and the unsaved one. The iterator's remove
	 * avoids a ConcurrentModificationException.
	 */
	public void removeDeleteItemsFromJpa(List<UnitIdentifierDTO> unitIdentifers, List<BranchUnitIdentifierJpa> jpaIdentifiers) {
		Set<Integer> dtoIdValues = getIdentifiersIdsFromDto(unitIdentifers);
		Iterator<BranchUnitIdentifierJpa> jpaIter = jpaIdentifiers.iterator();
		while (jpaIter.hasNext()) {
			BranchUnitIdentifierJpa jpaItem = jpaIter.next();
			if (jpaItem.getId() != null && !dtoIdValues.contains(jpaItem.getId())) {
				jpaIter.remove();
			}
		}
	}
	
	private Set<Integer> getIdentifiersIdsFromDto(List<UnitIdentifierDTO> unitIdentifers) {
		Set<Integer> ids = new HashSet<>();
		for (UnitIdentifierDTO dtoItem : unitIdentifers) {
			if (dtoItem.getId() != null) {
				ids.add(dtoItem.getId());
			}
		}
		return ids;
	}
	
	private BranchUnitIdentifierJpa getIdentifierJpa(UnitIdentifierDTO dtoItem, List<BranchUnitIdentifierJpa> jpaIdentifiers) {
		// A DTO with no id can match nothing, so the caller treats it as new.
		if (dtoItem.getId() == null) {
			return null;
		}
		for (BranchUnitIdentifierJpa jpaItem : jpaIdentifiers) {
			if (dtoItem.getId().equals(jpaItem.getId())) {
				return jpaItem;
			}
		}
		return null;
	}

	private void updateIdentifierJpa(UnitIdentifierDTO dto, BranchUnitIdentifierJpa jpa) {
		jpa.setName(dto.getName());
		jpa.setLogicId(dto.getLogicId());
	}

	private BranchUnitIdentifierJpa dtoIdentifierItemToJpa(UnitIdentifierDTO dtoItem, BranchUnitJpa branchUnit) {
		BranchUnitIdentifierJpa identifierJpa = new BranchUnitIdentifierJpa();
		// The DTO id is copied even though no existing entity carried it.
		identifierJpa.setId(dtoItem.getId());
		identifierJpa.setName(dtoItem.getName());
		identifierJpa.setLogicId(dtoItem.getLogicId());
		identifierJpa.setBranchUnit(branchUnit);
		return identifierJpa;
	}
	
	/**
	 * Returns the raw, untrimmed value only for entity-referencing types whose value is not blank;
	 * blank or non-referencing values give null.
	 */
	public String getEntityId(UnitParamDTO unitParamDTO) {
		if (isReferencingEntity(unitParamDTO)) {
			if (unitParamDTO.getValue() != null && unitParamDTO.getValue().trim().length() > 0) {
				return unitParamDTO.getValue();
			}
		}
		return null;
	}
		
	/**
	 * Ten parameter types count as references to other entities; a null type counts as none.
	 */
	private boolean isReferencingEntity(UnitParamDTO unitParamDTO) {
		ParameterType type = unitParamDTO.getParameterType();
		if (type == null) {
			return false;
		}
		
		switch (type) {
		case DeviceController:
		case EntryPoint:
		case PresentationPoint:
		case Queue:
		case Service:
		case ServicePoint:
		case ServicePointIdentifier:
		case SurfaceApplication:
		case WorkProfile:
		case TicketTemplate:
			return true;
		default:
			return false;
		}
	}

	/**
	 * For the four unit-like types the class depends on the write level: global, profile or branch
	 * unit, and null for any other level. The rest map to one fixed class each, e.g. Queue gives
	 * QueueJpa's name whatever the level.
	 */
	public String getEntityClass(UnitParamDTO unitParamDTO) {
		if (!isReferencingEntity(unitParamDTO)) {
			return null;
		}
		
		switch (unitParamDTO.getParameterType()) {
		case DeviceController:
		case EntryPoint:
		case PresentationPoint:
		case ServicePoint:
			if (unitParamDTO.getWriteLevel().equals("global")) {
				return GlobalUnitJpa.class.getName();
			} else if (unitParamDTO.getWriteLevel().equals("profile")) {
				return ProfileUnitJpa.class.getName();
			} else if (unitParamDTO.getWriteLevel().equals("branch")) {
				return BranchUnitJpa.class.getName();
			} else {
				return null;
			}
		case Queue:
			return QueueJpa.class.getName();
		case Service:
			return ServiceJpa.class.getName();
		case ServicePointIdentifier:
			return BranchUnitIdentifierJpa.class.getName();
		case SurfaceApplication:
			return SurfaceApplication.class.getName();
		case WorkProfile:
			return WorkProfileJpa.class.getName();
		case TicketTemplate:
			return SurfaceTicket.class.getName();
		default:
			return null;
		}
		
	}
}
