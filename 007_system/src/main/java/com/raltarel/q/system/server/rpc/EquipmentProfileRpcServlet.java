/*
 * Serves equipment-profile GWT RPC calls by converting between client UI objects and server DTOs
 * and passing the work to container-injected EJB managers. Profile reads, saves and deletes go
 * through EquipmentProfileManager, while unit types, select lists and ticket templates come from
 * the other managers and the select-item factory. Units built by createUnitFromUnitType are kept
 * in a per-session list so that getUnitOfType can offer them, by a temp id that is zero or
 * negative, before the profile is saved. Every profile fetch, save or delete empties that list.
 * Most public methods turn a QException into a QGwtException with a message key and the error
 * code, and any other exception into a generic key with code -1.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.client.rpc.EquipmentProfileRpc;
import com.raltarel.q.system.server.rpc.util.DtoToUiUtil;
import com.raltarel.q.system.server.rpc.util.UIToDtoUtil;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.cfm.manager.EquipmentProfileManager;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParamFilterUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.units.SelectItemUIFactory;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSession;

/**
 * Session-scoped state: unsaved units are held in the HTTP session, so each user's requests see
 * only that user's list.
 */
@SuppressWarnings("unused")
@WebServlet(name = "equipmentProfileService", urlPatterns = { "/System/equipmentProfiles" })
public class EquipmentProfileRpcServlet extends RemoteServiceServlet implements EquipmentProfileRpc {
	private static final long serialVersionUID = 1L;
	// Access key passed to both conversion utilities whenever unit parameters are converted, in
	// either direction.
	private final static String EQUIPMENT_PROFILE_ACCESS_KEY = "profile";

	private SurfaceApplicationManager surfaceApplicationManager;
	private EquipmentProfileManager equipmentProfileManager;
	private UnitTypeManager unitTypeManager;
	private SelectItemUIFactory selectItemUIFactory;
	
	// Converters shared by every request this servlet instance handles: dtoToUiUtil turns DTO
	// units and parameters into UI form, and uiToDtoUtil turns UI parameters back into DTOs.
	private DtoToUiUtil dtoToUiUtil = new DtoToUiUtil();
	private UIToDtoUtil uiToDtoUtil = new UIToDtoUtil();
	
	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getEquipmentProfiles(Integer)
	 */
	@Override
	public List<EquipmentProfileListUI> getEquipmentProfiles(Integer branchProfileId) throws QGwtException {
		try {
			List<EquipmentProfileDto> profileDTOs = equipmentProfileManager.getEquipmentProfiles(branchProfileId);
			List<EquipmentProfileListUI> transformedResult = transform(profileDTOs);

			return transformedResult;
		} catch (QException error) {
			// Manager failures keep their error code so the client can pick a specific message.
			// Anything else, including a null list reaching transform, is reported with the
			// generic key and -1.
			throw new QGwtException("error.failedToFetch.equipmentProfiles", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.message.key", -1);
		} finally {
			// Runs whether the call succeeds or throws, so even a failed fetch discards this
			// session's unsaved units.
			currentUnsavedUnits().clear();
		}
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#saveEquipmentProfile(EquipmentProfileListUI, List)
	 */
	@Override
	public EquipmentProfileListUI saveEquipmentProfile(EquipmentProfileListUI equipmentProfileUI,
			List<Integer> unitsToDelete) throws QGwtException {
		try {
			// Runs before any conversion. A duplicate name throws QException E1032, which the
			// catch below turns into the failed-to-save key carrying that code, and the manager is
			// never called.
			validateUnitNamesUnique(equipmentProfileUI.getUnits());
			EquipmentProfileDto profileDto = new EquipmentProfileDto();
			profileDto.setId(equipmentProfileUI.getId());
			profileDto.setName(equipmentProfileUI.getName());
			profileDto.setDescription(equipmentProfileUI.getDescription());

			// Each unit carries both its id and the tempId it was given by createUnitFromUnitType,
			// so the manager receives both values for every unit in one list.
			profileDto.setUnits(transformUIUnits(equipmentProfileUI.getUnits()));

			EquipmentProfileDto savedProfile = equipmentProfileManager.saveEquipmentProfile(profileDto,
					equipmentProfileUI.getBranchProfileId(), unitsToDelete);
			// Only the id is copied back from the saved profile. The returned object is otherwise
			// exactly what the client sent, unit ids included.
			equipmentProfileUI.setId(savedProfile.getId());
			return equipmentProfileUI;
		} catch (QException error) {
			// Error code 2009 gets its own message key with the profile name as argument. Every
			// other manager code falls through to the generic save-failure key.
			if (error.getErrorCode()==2009){
				throw new QGwtException("error.2009.equipmentProfile", error.getErrorCode(),new String[]{equipmentProfileUI.getName()});
			}
			throw new QGwtException("error.failedToSave.equipmentProfile", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.message.key", -1);
		} finally {
			currentUnsavedUnits().clear();
		}
	}

	// Walks the list once and remembers names in a set. For names A, B, A it throws on the third
	// entry with argument A. Two null names also count as a duplicate, because HashSet holds a
	// null like any other value.
	private void validateUnitNamesUnique(List<UnitUI> list) throws QException {
		Set<String> nameSet = new HashSet<String>();
		for (UnitUI ui : list) {
			if (!nameSet.contains(ui.getName())) {
				nameSet.add(ui.getName());
			} else{
				throw new QException(QExceptionCode.E1032, new String[]{ui.getName()});
			}
		}
	}

	private List<ProfileUnitDTO> transformUIUnits(List<UnitUI> units) {
		List<ProfileUnitDTO> uiUnits = new ArrayList<ProfileUnitDTO>();
		// A null unit list becomes an empty one, so the profile DTO gets an empty unit list rather
		// than null.
		if (units == null) {
			return uiUnits;
		}
		for (UnitUI unit : units) {
			ProfileUnitDTO dtoUnit = new ProfileUnitDTO();
			dtoUnit.setId(unit.getId());
			dtoUnit.setTempId(unit.getTempId());
			dtoUnit.setName(unit.getName());
			dtoUnit.setDescription(unit.getDescription());
			dtoUnit.setUnitTemplateName(unit.getUnitTemplateName());
			dtoUnit.setUnitTypeDescription(unit.getUnitTypeDescription());
			dtoUnit.setUnitTypeName(unit.getUnitTypeName());
			dtoUnit.setType(unit.getType());

			// Parameters go through the same access key that the read path uses in dtoToUiUtil.
			dtoUnit.setParameters(uiToDtoUtil.uiParametersToDtoParameters(unit.getParameters(), EQUIPMENT_PROFILE_ACCESS_KEY));
			uiUnits.add(dtoUnit);
		}
		return uiUnits;
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getEquipmentProfile(Integer)
	 */
	@Override
	public EquipmentProfileListUI getEquipmentProfile(Integer id) throws QGwtException {
		try {
			EquipmentProfileDto profileDto = equipmentProfileManager.getEquipmentProfile(id);
			EquipmentProfileListUI profile = new EquipmentProfileListUI();
			profile.setId(profileDto.getId());
			profile.setName(profileDto.getName());
			profile.setDescription(profileDto.getDescription());
			// Units are converted with the same helper and key as in transform, so single and list
			// fetches return units in the same shape.
			profile.setUnits(dtoToUiUtil.transformUnits(profileDto.getUnits(), EQUIPMENT_PROFILE_ACCESS_KEY));
			return profile;
		} catch (QException e) {
			throw new QGwtException("error.failedToFetch.equipmentProfile", e.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.message.key", -1);
		} finally {
			currentUnsavedUnits().clear();
		}
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#deleteEquipmentProfile(Integer)
	 */
	@Override
	public void deleteEquipmentProfile(Integer equipmentProfileId) throws QGwtException {
		try {
			equipmentProfileManager.deleteEquipmentProfile(equipmentProfileId);
		} catch (QException error) {
			throw new QGwtException("error.failedToDelete.equipmentProfile", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.message.key", -1);
		} finally {
			currentUnsavedUnits().clear();
		}
	}

	// Builds one list entry per DTO, in the manager's order. An empty input gives an empty list.
	private List<EquipmentProfileListUI> transform(List<EquipmentProfileDto> profileDTOs) {
		List<EquipmentProfileListUI> transformedResult = new ArrayList<EquipmentProfileListUI>();
		for (EquipmentProfileDto profileDTO : profileDTOs) {
			EquipmentProfileListUI profileUI = new EquipmentProfileListUI();
			profileUI.setId(profileDTO.getId());
			profileUI.setName(profileDTO.getName());
			profileUI.setDescription(profileDTO.getDescription());
			profileUI.setUnits(dtoToUiUtil.transformUnits(profileDTO.getUnits(), EQUIPMENT_PROFILE_ACCESS_KEY));
			transformedResult.add(profileUI);
		}
		return transformedResult;
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getUnitTypes()
	 */
	@Override
	public List<BasicUnitTypeUI> getUnitTypes() throws QGwtException {
		try {
			List<GlobalUnitDTO> unitTypes = unitTypeManager.getUnitTypes();
			List<BasicUnitTypeUI> uiUnits = new ArrayList<BasicUnitTypeUI>();
			// Copies the name, template name, template version and description of each global unit
			// type. This method neither reads nor clears the unsaved-unit list.
			for (GlobalUnitDTO unit : unitTypes) {
				BasicUnitTypeUI uiUnit = new BasicUnitTypeUI();
				uiUnit.setName(unit.getName());
				uiUnit.setTemplateName(unit.getUnitTemplateName());
				uiUnit.setTemplateVersion(unit.getUnitTemplateVersion());
				uiUnit.setDescription(unit.getDescription());
				uiUnits.add(uiUnit);
			}
			return uiUnits;
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.unitTypes", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	private static final String UNSAVED_UNITS_ATTRIBUTE = "equipmentProfile.unsavedUnits";

	// Holds units created by createUnitFromUnitType so getUnitOfType can offer them before they
	// are saved. Cleared in the finally block of each profile fetch, save and delete. Returns the
	// calling user's synchronized list, creating it on first use.
	private List<UnitUI> currentUnsavedUnits() {
		// getSession() creates a session if none exists, so the first unsaved-unit access by a new
		// client starts one.
		HttpSession session = getThreadLocalRequest().getSession();
		// Locking on the servlet makes check-then-create atomic. Without it, two concurrent
		// requests in one session could each store a new list, and a unit added to the overwritten
		// list would be lost.
		synchronized (this) {
			@SuppressWarnings("unchecked")
			List<UnitUI> units = (List<UnitUI>) session.getAttribute(UNSAVED_UNITS_ATTRIBUTE);
			if (units == null) {
				// The synchronized wrapper lets add and clear run from concurrent requests.
				// Iteration still needs a lock on the list itself, which getUnitOfType takes.
				units = Collections.synchronizedList(new ArrayList<UnitUI>());
				session.setAttribute(UNSAVED_UNITS_ATTRIBUTE, units);
			}
			return units;
		}
	}
	
	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#createUnitFromUnitType(String)
	 */
	@Override
	public UnitUI createUnitFromUnitType(String unitTypeName) throws QGwtException {
		try {
			Random generator = new Random();
			int tempId = generator.nextInt(); 
			GlobalUnitDTO unitType = unitTypeManager.getUnitType(unitTypeName);
			UnitUI uiUnit = new UnitUI();
			// Math.abs followed by negation makes the temp id zero or negative: 17 becomes -17 and
			// -5 stays -5. Integer.MIN_VALUE, whose abs is itself, stays MIN_VALUE after the
			// overflowing multiply.
			uiUnit.setTempId(Math.abs(tempId) * -1);
			// The new unit starts with the type's name and description as its own, and the same
			// values are stored again as its type name and type description.
			uiUnit.setName(unitType.getName());
			uiUnit.setDescription(unitType.getDescription());
			uiUnit.setUnitTemplateName(unitType.getUnitTemplateName());
			uiUnit.setUnitTypeDescription(unitType.getDescription());
			uiUnit.setUnitTypeName(unitType.getName());
			uiUnit.setType(unitType.getType());
			uiUnit.setParameters(dtoToUiUtil.dtoParametersToUiParameters(unitType.getParameters(), EQUIPMENT_PROFILE_ACCESS_KEY));

			// The unit is added only after every conversion has succeeded, so a failed creation
			// leaves nothing in the session list.
			currentUnsavedUnits().add(uiUnit);
			
			return uiUnit;
		} catch (QException error) {
			throw new QGwtException("error.failedToCreateProfileUnitFromUnitType", error.getErrorCode(), new String[]{unitTypeName});
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	private void deleteProfileUnit(Integer equipmentProfileId, Integer unitId) throws QGwtException {
		try {
			unitTypeManager.deleteProfileUnit(equipmentProfileId, unitId);
		} catch (QException error) {
			throw new QGwtException("error.failedToDelete.unitFromProfile", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}
	}
	
	

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#validateCanDeleteProfileUnit(Integer, Integer)
	 */
	@Override
	public void validateCanDeleteProfileUnit(Integer equipmentProfileId, Integer unitId) throws QGwtException {
		try
		{
			unitTypeManager.validateCanDeleteProfileUnit(equipmentProfileId, unitId);
		}
		catch (QException e)
		{	
			// This catch forwards the QException's own message instead of a fixed key, so the
			// client receives whatever the manager put there.
			throw new QGwtException(e.getMessage(), e.getErrorCode());
		}
		catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getSurfaceApplications(Integer, UnitParameterUI)
	 */
	@Override
	public List<SelectItemUI> getSurfaceApplications(Integer branchProfileId, UnitParameterUI param)
			throws QGwtException {
		try {
			// If param.getFilters() is null, toDtoFilters sends an empty filter list. A null param
			// goes to the generic catch.
			return convert(selectItemUIFactory.getSurfaceApplications(branchProfileId, toDtoFilters(param.getFilters())));
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.surfaceApplications", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getQueues(Integer)
	 */
	@Override
	public List<SelectItemUI> getQueues(Integer branchProfileId) throws QGwtException {
		try {
			return convert(selectItemUIFactory.getQueues(branchProfileId));
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.queues", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}		
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getServices(Integer)
	 */
	@Override
	public List<SelectItemUI> getServices(Integer branchProfileId) throws QGwtException {
		try {
			return convert(selectItemUIFactory.getServices(branchProfileId));
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.services", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}	
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getUnitOfType(String, Integer, UnitParameterUI)
	 */
	@Override
	public List<SelectItemUI> getUnitOfType(String typeAsString, Integer equipmentProfileId, UnitParameterUI param)
			throws QGwtException {
		try {
			// Saved units come from the factory first. Unsaved units of the same type follow,
			// labelled by name with the temp id as the value string; for example, temp id -17
			// gives value "-17".
			List<SelectItemUI> selectItemList = convert(selectItemUIFactory.getUnitOfType(typeAsString, equipmentProfileId, toDtoFilters(param.getFilters())));
			List<UnitUI> unsavedList = currentUnsavedUnits();
			// Iterating a synchronized list requires holding its lock. Otherwise a concurrent add
			// or clear from another request in this session could throw
			// ConcurrentModificationException.
			synchronized (unsavedList) {
				for(UnitUI unsaved : unsavedList) {
					if(unsaved.getType().equals(typeAsString)) {
						selectItemList.add(new SelectItemUI(unsaved.getName(),""+unsaved.getTempId()));
					}
				}
			}
			return selectItemList;
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.unitOfType", error.getErrorCode(),new String[]{typeAsString});
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}		
	}

	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getWorkProfiles(Integer, UnitParameterUI)
	 */
	@Override
	public List<SelectItemUI> getWorkProfiles(Integer branchProfileId, UnitParameterUI param) throws QGwtException {
		try {
			return convert(selectItemUIFactory.getWorkProfiles(branchProfileId));
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.workProfiles", error.getErrorCode());
		} catch (Exception error) {
			throw new QGwtException("some.general.error.key", -1);
		}			
	}

	// Keeps label and value pairs in factory order. The result is a mutable ArrayList, which
	// getUnitOfType relies on when it appends unsaved units.
	private List<SelectItemUI> convert(List<SelectItemDto> dtoList) {
		List<SelectItemUI> uiList = new ArrayList<SelectItemUI>();
		for(SelectItemDto dto : dtoList) {
			uiList.add(new SelectItemUI(dto.getLabel(), dto.getValue()));
		}
		return uiList;
	}
	// Null filters give an empty list. Each filter keeps its field and value.
	private List<UnitParamFilterDTO> toDtoFilters(List<UnitParamFilterUI> filters) {
    	List<UnitParamFilterDTO> dtoList = new ArrayList<UnitParamFilterDTO>();
    	if(filters == null) {
    		return dtoList;
    	}
    	for(UnitParamFilterUI ui : filters) {
    		dtoList.add(new UnitParamFilterDTO(ui.getField(), ui.getValue()));
    	}    	
    	return dtoList;
    }
	
	/**
	 * @see com.raltarel.q.system.client.rpc.EquipmentProfileRpc#getTicketTemplates()
	 */
	@Override
	public List<SelectItemUI> getTicketTemplates() throws QGwtException {
		List<SelectItemUI> retList = new ArrayList<SelectItemUI>();
		try {
			List<SurfaceDto> ticketTemplates = surfaceApplicationManager.getTicketTemplates();
			for (SurfaceDto dto: ticketTemplates) {
	    		// The template id becomes the option value as a decimal string.
	    		retList.add(new SelectItemUI(dto.getName(), ""+dto.getId()));
			}
			return retList;
		} catch (QException e) {
            throw new QGwtException("error.gui.service.failed.to.retrieve.ticket.layouts", e.getErrorCode());
		}
		catch (Exception e) {
			// Non-QException failures here surface as UnknownUiException rather than as a
			// QGwtException with -1.
			throw new UnknownUiException();
		}
	}
	
	// The container calls these setters to inject the EJB references, and the fields stay null
	// until it does.
	@EJB
	public void setEquipmentProfileManager(EquipmentProfileManager equipmentProfileManager) {
		this.equipmentProfileManager = equipmentProfileManager;
	}
	@EJB
	public void setUnitTypeManager(UnitTypeManager unitTypeManager) {
		this.unitTypeManager = unitTypeManager;
	}
	@EJB
	public void setSelectItemUIFactory(SelectItemUIFactory selectItemUIFactory) {
		this.selectItemUIFactory = selectItemUIFactory;
	}
	@EJB
	public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
		this.surfaceApplicationManager = surfaceApplicationManager;
	}

}
