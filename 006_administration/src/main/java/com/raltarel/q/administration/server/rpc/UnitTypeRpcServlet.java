/*
 * Serves the administration client's unit type calls over GWT RPC by converting between backend
 * unit type DTOs and client-side UI objects. Reads go through dtoToUi, which copies the scalar
 * fields, converts each parameter through getUnitParameterUIFromDTO, sorts the parameters and
 * hands identifiers to BranchDtoUiConvertUtil. Saves go the other way through uiToDto, followed by
 * one batch call to the unit type manager. Select-list lookups turn backend items into label/value
 * pairs. Backend QExceptions become QGwtExceptions that carry a message key and the backend error
 * code. Other failures are logged and reported as a generic QGwtException with code -1, except in
 * getTicketTemplates, which throws UnknownUiException.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.UnitTypeRpc;
import com.raltarel.q.administration.server.rpc.util.BranchDtoUiConvertUtil;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.q.administration.shared.domain.util.ParameterComparator;
import com.raltarel.q.administration.shared.domain.util.UnitTypeComparator;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitParamOptionDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParamFilterUI;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.units.SelectItemUIFactory;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "unittypeService", urlPatterns = { "/Administration/unittypes" })
public class UnitTypeRpcServlet extends RemoteServiceServlet implements UnitTypeRpc {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(UnitTypeRpcServlet.class);

	@EJB
	private UnitTypeManager unitTypeManager;

	@EJB
	private SelectItemUIFactory selectItemUIFactory;
	@EJB
    private SurfaceApplicationManager surfaceApplicationManager;

	// Used in both directions for unit identifier lists, by dtoToUi on reads and by uiToDto on
	// saves.
	private BranchDtoUiConvertUtil branchDtoUiConvertUtil = new BranchDtoUiConvertUtil();

	@Override
	public List<UnitTypeUI> getUnitTypes() throws QGwtException {
		try {
			List<GlobalUnitDTO> unitTypeDtos = unitTypeManager.getUnitTypes();
			List<UnitTypeUI> uis = new ArrayList<UnitTypeUI>();
			for (GlobalUnitDTO dto : unitTypeDtos) {
				UnitTypeUI ui = dtoToUi(dto);
				uis.add(ui);
			}
			// Sorting runs after every DTO is converted, so the client gets the list in
			// UnitTypeComparator order whatever order the manager returned.
			Collections.sort(uis, new UnitTypeComparator());
			return uis;
		} catch (QException error) {
			// The backend error code is kept here. Any other exception reaches the next clause,
			// which only logs the message and reports a generic key with code -1. That includes a
			// parameter type name with no UI counterpart in getUnitParameterUIFromDTO.
			throw new QGwtException("error.failedToFetch.unitTypes", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error", -1);
		}
	}

	@Override
	public UnitTypeUI createUnitType(Integer unitTemplateId) throws QGwtException {
		try {
			GlobalUnitDTO dto = unitTypeManager.createUnitType(unitTemplateId);
			return dtoToUi(dto);
		} catch (QException error) {
			// The template id is concatenated into the message parameter, so a null id appears as
			// the text "null".
			throw new QGwtException("error.failedToCreate.unitTypeFromUnitTemplate", error.getErrorCode(), new String[] { "" + unitTemplateId }) ;
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	private UnitTypeUI dtoToUi(GlobalUnitDTO dto) {
		UnitTypeUI ui = new UnitTypeUI();
		ui.setId(dto.getId());
		ui.setName(dto.getName());
		ui.setDescription(dto.getDescription());
		ui.setTemplateName(dto.getUnitTemplateName());
		ui.setTemplateDescription(dto.getUnitTemplateDescription());
		ui.setTemplateVersion(dto.getUnitTemplateVersion());
		ui.setType(dto.getType());
        // Parameters are sorted with ParameterComparator before being attached, so the UI sees
        // that order rather than the DTO order.
        List<UnitParameterUI> uiParams = dtoParametersToUiParameters(dto);
        ui.setParameters(uiParams);
        List<UnitIdentifierUI> uiIdentifiers = branchDtoUiConvertUtil.dtoIdentifiersToUi(dto.getIdentifiers());
        ui.setUnitIdentifiers(uiIdentifiers);
		return ui;
	}

    private List<UnitParameterUI> dtoParametersToUiParameters(GlobalUnitDTO dto) {
        List<UnitParameterUI> uiParams = new ArrayList<UnitParameterUI>();

        for (UnitParamDTO dtoParam : dto.getParameters()) {
            UnitParameterUI uiParam = getUnitParameterUIFromDTO(dtoParam);
            uiParams.add(uiParam);
        }

        Collections.sort(uiParams, new ParameterComparator());
        return uiParams;
    }

	// Copies one parameter into a new UI object. Options and filters are appended to the lists the
	// new UI object returns, in DTO order.
	public UnitParameterUI getUnitParameterUIFromDTO(UnitParamDTO dtoParam) {
		UnitParameterUI uiParam = new UnitParameterUI();
		uiParam.setId(dtoParam.getId());
		uiParam.setDefaultValue(dtoParam.getDefaultValue());
		uiParam.setDescription(dtoParam.getDescription());
		uiParam.setLabel(dtoParam.getLabel());
		// The enum is matched by constant name, so a backend type is mapped to the UI constant
		// with the same name. A null type defaults to String. A name with no UI constant makes
		// valueOf throw IllegalArgumentException.
		uiParam.setParameterType(dtoParam.getParameterType() != null ? UnitParameterType.valueOf(dtoParam.getParameterType().name()) : UnitParameterType.String);
		uiParam.setPrivilege(dtoParam.getPrivilege());
		uiParam.setReadLevel(dtoParam.getReadLevel());
		uiParam.setRegexp(dtoParam.getRegExp());
		uiParam.setSortOrder(dtoParam.getSortOrder());
		// A missing value falls back to the default. For example, value null and default "5" give
		// the UI value "5", while the default itself is still copied on its own.
		uiParam.setValue(dtoParam.getValue() != null ? dtoParam.getValue() : dtoParam.getDefaultValue());
		uiParam.setWriteLevel(dtoParam.getWriteLevel());
        uiParam.setMultiSelect(dtoParam.isMultiSelect());
        uiParam.setMandatory(dtoParam.isMandatory());
        uiParam.setSize(dtoParam.getSize());
		for (UnitParamOptionDTO optDto : dtoParam.getOptions()) {
			uiParam.getOptions().add(new UnitParamOptionUI(optDto.getLabel(), optDto.getValue()));
		}
		for(UnitParamFilterDTO filterDto : dtoParam.getFilters()){
			uiParam.getFilters().add(new UnitParamFilterUI(filterDto.getField(), filterDto.getValue()));
		}
		return uiParam;
	}

	@Override
	public void saveUnitTypes(List<UnitTypeUI> unitTypes, Set<Integer> deletedUnitTypes) throws QGwtException {
		// Every UI unit type is converted before the manager is called once with the whole list
		// and the ids to delete, so a conversion failure sends nothing to the backend.
		try {
			List<GlobalUnitDTO> dtos = new ArrayList<GlobalUnitDTO>();
			for (UnitTypeUI unitTypeUI : unitTypes) {
				GlobalUnitDTO dto = uiToDto(unitTypeUI);
				dtos.add(dto);
			}
			unitTypeManager.saveUnitTypes(dtos, deletedUnitTypes);
		} catch (QException error) {
			// Known backend codes get their own message keys. E1033 keeps the exception's
			// parameters, E2012 and E2009 drop them, and any other code passes its parameters as a
			// string array. A QGwtException thrown here is not caught by the Exception clause
			// below, because sibling catch clauses only cover the try block.
			if(error.getQExceptionCode() == QExceptionCode.E1033){
				throw new QGwtException("error.unitType.save.nameNotUnique", 1033, error.getParameters());
			}
			else if (error.getQExceptionCode() == QExceptionCode.E2012) {
				throw new QGwtException("error.unitType.save.nameNotUnique.2012", 2012);
			} else if (error.getQExceptionCode() == QExceptionCode.E2009) {
				throw new QGwtException("error.couldNotDeleteUnitType", error.getErrorCode()) ;
			} else {
				throw new QGwtException("error.unit.type.saveFailed", error.getErrorCode(), error.getParameters().toArray(new String[0]));
			}
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error", -1);
		}
	}

	private GlobalUnitDTO uiToDto(UnitTypeUI unitTypeUI) {
		GlobalUnitDTO dto = new GlobalUnitDTO();
		dto.setId(unitTypeUI.getId());
		dto.setName(unitTypeUI.getName());
		dto.setType(unitTypeUI.getType());
		dto.setDescription(unitTypeUI.getDescription());
		dto.setUnitTemplateName(unitTypeUI.getTemplateName());
		dto.setUnitTemplateDescription(unitTypeUI.getTemplateDescription());
		List<UnitParamDTO> dtoParams = new ArrayList<UnitParamDTO>();
		for (UnitParameterUI uiParam : unitTypeUI.getParameters()) {
			UnitParamDTO dtoParam = new UnitParamDTO();
			dtoParam.setId(uiParam.getId());
			dtoParam.setDefaultValue(uiParam.getDefaultValue());
			dtoParam.setDescription(uiParam.getDescription());
			dtoParam.setLabel(uiParam.getLabel());
			// This is the same name-based enum mapping as the read path, in reverse, with a null
			// UI type defaulting to ParameterType.String. A UI type with no matching ParameterType
			// constant throws and ends in the generic error.
			dtoParam.setParameterType(uiParam.getParameterType() != null ? ParameterType.valueOf(uiParam.getParameterType().name()) : ParameterType.String);
			dtoParam.setPrivilege(uiParam.getPrivilege());
			dtoParam.setReadLevel(uiParam.getReadLevel());
			dtoParam.setSortOrder(uiParam.getSortOrder());
			dtoParam.setValue(uiParam.getValue());
			dtoParam.setWriteLevel(uiParam.getWriteLevel());
            dtoParam.setMandatory(uiParam.isMandatory());
            dtoParam.setMultiSelect(uiParam.isMultiSelect());
			dtoParams.add(dtoParam);
		}
		dto.setParameters(dtoParams);
        List<UnitIdentifierDTO> dtoIdentifiers = branchDtoUiConvertUtil.identifierUiListToDto(unitTypeUI.getUnitIdentifiers());
        dto.setIdentifiers(dtoIdentifiers);
		return dto;
	}

    @Override
    public List<SelectItemUI> getServices(UnitParameterUI param) throws QGwtException {
        return new ArrayList<>();
    }

    @Override
    public List<SelectItemUI> getQueues() throws QGwtException {
        return new ArrayList<>();
    }

    @Override
    public List<SelectItemUI> getSurfaceApplications() throws QGwtException {
        return new ArrayList<>();
	}

	@Override
	public List<SelectItemUI> getWorkProfiles() {
		return new ArrayList<>();
	}
	
	@Override
	public List<SelectItemUI> getTicketTemplates() throws QGwtException{
	    // The list is created before the try so that the loop fills it and the method returns it
	    // after the try.
	    List<SelectItemUI> retList = new ArrayList<>(); 
		try {
			List<SurfaceDto> ticketTemplates = surfaceApplicationManager.getTicketTemplates();
			for(SurfaceDto dto : ticketTemplates) {
				// Each ticket template becomes a select item with its name as label and its id as
				// a string value; for example, id 7 becomes "7".
				retList.add(new SelectItemUI(dto.getName(), ""+dto.getId()));
			}
		} catch (QException e) {
			 throw new QGwtException("error.failedToFetch.ticketTemplates", e.getErrorCode());
		}catch (Exception e) {
			log.error(e.getMessage());
	    	throw new UnknownUiException();
	    }
		return retList;
	}

	@Override
	public List<SelectItemUI> getUnitsOfType(String type, UnitParameterUI param) throws QGwtException{
		try{
			// The filters come from the parameter. A null filter list becomes an empty list in
			// toDtoFilters, but a null param fails with a NullPointerException and ends in the
			// generic catch.
			return convert(selectItemUIFactory.getUnitOfType(type, toDtoFilters(param.getFilters())));
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.unitTypes", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	// Keeps the DTO order and creates one UI item for each DTO item.
	private List<SelectItemUI> convert(List<SelectItemDto> dtoList) {
		List<SelectItemUI> uiList = new ArrayList<SelectItemUI>();
		for (SelectItemDto dto : dtoList) {
			uiList.add(new SelectItemUI(dto.getLabel(), dto.getValue()));			
		}
		return uiList;
	}

	// Returns an empty list for null input, so the factory call always receives a list.
	private List<UnitParamFilterDTO> toDtoFilters(List<UnitParamFilterUI> filters) {
		List<UnitParamFilterDTO> dtoList = new ArrayList<UnitParamFilterDTO>();
		if(filters == null){
			return dtoList;
		}
		for (UnitParamFilterUI ui : filters) {
			dtoList.add(new UnitParamFilterDTO(ui.getField(), ui.getValue()));			
		}
		return dtoList;
	}
}
