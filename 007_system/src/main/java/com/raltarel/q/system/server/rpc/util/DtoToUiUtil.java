/*
 * Each public method walks one DTO collection and builds a fresh UI object per element, copying
 * fields one by one; a null collection gives an empty list, never null. Both unit conversions pass
 * each unit's parameters through the same parameter conversion, so profile and branch unit
 * parameters are shaped and ordered alike. Reference conversion works on a single DTO and uses the
 * private overloads to turn empty lists and maps into null.
 */
package com.raltarel.q.system.server.rpc.util;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitParamOptionDTO;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParamFilterUI;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.domain.comparators.ParameterComparator;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Converts server DTOs of units, unit parameters, branch parameters and entity references into the
 * UI objects sent to the GWT client. The access key names the level (branch or profile) the units
 * are edited at; which parameters that level may read or write is decided on the client from the
 * parameters' read and write levels, so every parameter is sent.
 */
public class DtoToUiUtil {

    /**
     * Converts profile units, carrying the temp id along with the id.
     */
    public List<UnitUI> transformUnits(List<ProfileUnitDTO> units, String accessKey) {
        List<UnitUI> uiUnits = new ArrayList<UnitUI>();
        if (units == null) {
            return uiUnits;
        }
        for (ProfileUnitDTO dto : units) {
            UnitUI ui = new UnitUI();
            ui.setId(dto.getId());
            ui.setTempId(dto.getTempId());
            ui.setName(dto.getName());
            ui.setDescription(dto.getDescription());
            ui.setType(dto.getType());
            ui.setUnitTemplateName(dto.getUnitTemplateName());
            ui.setUnitTypeName(dto.getUnitTypeName());
            ui.setUnitTypeDescription(dto.getUnitTypeDescription());
            ui.setParameters(dtoParametersToUiParameters(dto.getParameters(), accessKey));
            uiUnits.add(ui);
        }
        return uiUnits;
    }

    /**
     * Branch units differ from profile units in three ways: the type enum is sent as its name, the
     * branch profile unit id is stored as the profile unit id, and unit identifiers are converted
     * too.
     */
    public List<BranchUnitUI> transformBranchUnits(List<BranchUnitDTO> units, String accessKey) {
        List<BranchUnitUI> uiUnits = new ArrayList<BranchUnitUI>();
        if (units == null) {
            return uiUnits;
        }
        for (BranchUnitDTO dto : units) {
            BranchUnitUI ui = new BranchUnitUI();
            ui.setId(dto.getId());
            ui.setName(dto.getName());
            ui.setDescription(dto.getDescription());
            // A null type stays null instead of failing on name().
            ui.setType(dto.getType() != null ? dto.getType().name() : null);
            ui.setUnitTemplateName(dto.getUnitTemplateName());
            ui.setUnitTypeName(dto.getUnitTypeName());
            ui.setProfileUnitId(dto.getBranchProfileUnitId());
            // A null disabled flag counts as not disabled, so the UI always gets true or false.
            ui.setDisabled(dto.getDisabled() != null && dto.getDisabled());
            ui.setNumberOfUnits(dto.getNumberOfUnits());
            ui.setMaxNoOfUnits(dto.getMaxNoOfUnits());
            ui.setParameters(dtoParametersToUiParameters(dto.getParameters(), accessKey));
            // The identifier list is always set, and is empty when the DTO has none.
            List<UnitIdentifierUI> identifiers = new ArrayList<UnitIdentifierUI>();
            if (dto.getUnitIdentifiers() != null) {
                for (UnitIdentifierDTO identifierDto : dto.getUnitIdentifiers()) {
                    UnitIdentifierUI identifier = new UnitIdentifierUI();
                    identifier.setId(identifierDto.getId());
                    identifier.setName(identifierDto.getName());
                    identifier.setLogicId(identifierDto.getLogicId());
                    identifiers.add(identifier);
                }
            }
            ui.setUnitIdentifiers(identifiers);
            uiUnits.add(ui);
        }
        return uiUnits;
    }

    /**
     * Parameters come back ordered by sort order, then label. A null value is shown as the default
     * value. A null type becomes String.
     */
    public List<UnitParameterUI> dtoParametersToUiParameters(List<UnitParamDTO> parameters, String accessKey) {
        List<UnitParameterUI> uiParams = new ArrayList<UnitParameterUI>();
        if (parameters == null) {
            return uiParams;
        }
        for (UnitParamDTO dtoParam : parameters) {
            UnitParameterUI uiParam = new UnitParameterUI();
            uiParam.setId(dtoParam.getId());
            uiParam.setLabel(dtoParam.getLabel());
            uiParam.setDescription(dtoParam.getDescription());
            // Enums convert by constant name, so every server parameter type needs a UI constant
            // with the same name, or valueOf throws IllegalArgumentException.
            uiParam.setParameterType(dtoParam.getParameterType() != null ? UnitParameterType.valueOf(dtoParam.getParameterType().name())
                    : UnitParameterType.String);
            uiParam.setDefaultValue(dtoParam.getDefaultValue());
            // For example, value null and default "10" give value "10" while the default stays
            // "10"; the UI cannot tell this from an explicit value of "10".
            uiParam.setValue(dtoParam.getValue() != null ? dtoParam.getValue() : dtoParam.getDefaultValue());
            uiParam.setPrivilege(dtoParam.getPrivilege());
            uiParam.setReadLevel(dtoParam.getReadLevel());
            uiParam.setWriteLevel(dtoParam.getWriteLevel());
            uiParam.setRegexp(dtoParam.getRegExp());
            uiParam.setSortOrder(dtoParam.getSortOrder());
            uiParam.setSize(dtoParam.getSize());
            uiParam.setMultiSelect(dtoParam.isMultiSelect());
            uiParam.setMandatory(dtoParam.isMandatory());
            // Missing option or filter lists are skipped, leaving the UI parameter's own lists as
            // they are.
            if (dtoParam.getOptions() != null) {
                for (UnitParamOptionDTO option : dtoParam.getOptions()) {
                    uiParam.getOptions().add(new UnitParamOptionUI(option.getLabel(), option.getValue()));
                }
            }
            if (dtoParam.getFilters() != null) {
                for (UnitParamFilterDTO filter : dtoParam.getFilters()) {
                    uiParam.getFilters().add(new UnitParamFilterUI(filter.getField(), filter.getValue()));
                }
            }
            uiParams.add(uiParam);
        }
        // Sorting runs after every parameter is built, so the DTO order does not matter.
        Collections.sort(uiParams, new ParameterComparator());
        return uiParams;
    }

    public List<BranchParameterUI> transformBranchParameters(Collection<BranchParameterDTO> parameters) {
        List<BranchParameterUI> uiParams = new ArrayList<BranchParameterUI>();
        if (parameters == null) {
            return uiParams;
        }
        for (BranchParameterDTO dto : parameters) {
            BranchParameterUI ui = new BranchParameterUI();
            ui.setKey(dto.getKey());
            ui.setValue(dto.getValue());
            ui.setValidationPattern(dto.getValidationPattern());
            ui.setViewIndex(dto.getViewIndex());
            uiParams.add(ui);
        }
        // BranchParameterUI must implement Comparable for this call; its ordering decides the list
        // order.
        Collections.sort(uiParams);
        return uiParams;
    }

    /**
     * Empty lists and maps become null, so the client can tell "no references" by a null check.
     */
    public CFMEntityReferencesUI transformReferences(CFMEntityReferencesDTO dto) {
        CFMEntityReferencesUI ui = new CFMEntityReferencesUI();
        ui.setReferencedGlobalUnits(nullIfEmpty(dto.getReferencedGlobalUnits()));
        ui.setReferencedEquipmentProfileUnits(nullIfEmpty(dto.getReferencedEquipmentProfileUnits()));
        // The DTO's branch units fill the UI's branch profile units field.
        ui.setReferencedBranchProfileUnits(nullIfEmpty(dto.getReferencedBranchUnits()));
        ui.setReferencedWidgetsInSurface(nullIfEmpty(dto.getReferencedWidgetsInSurface()));
        ui.setReferencedServices(nullIfEmpty(dto.getReferencedServices()));
        ui.setReferencedPlaylists(nullIfEmpty(dto.getReferencedPlaylists()));
        return ui;
    }

    /**
     * A list with entries is passed through as the same instance, so ["A"] comes back uncopied; an
     * empty or null list gives null.
     */
    private List<String> nullIfEmpty(List<String> list) {
        return list == null || list.isEmpty() ? null : list;
    }

    private Map<String, List<String>> nullIfEmpty(Map<String, List<String>> map) {
        return map == null || map.isEmpty() ? null : map;
    }
}
