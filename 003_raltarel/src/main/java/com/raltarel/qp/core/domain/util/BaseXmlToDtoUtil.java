/*
 * Maps template XML objects onto API DTOs: unit headers, and parameter definitions with their
 * options and filters. createUnitParameters passes each XML parameter through xmlParamToDto, which
 * builds the option and filter lists. The two-argument createUnit adds those parameters to a unit
 * DTO. Missing option or filter collections become empty lists, so each parameter DTO gets
 * non-null options and filters.
 */
package com.raltarel.qp.core.domain.util;

import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitParamOptionDTO;
import com.raltarel.qp.core.xml.template.ParameterFilterXml;
import com.raltarel.qp.core.xml.template.ParameterOptionXml;
import com.raltarel.qp.core.xml.template.ParameterOptionsXml;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to create Data Transfer Objects from XML objects
 */
public class BaseXmlToDtoUtil {

    
    /**
     * Builds only the unit header, with no version and no parameters, unlike the two-argument
     * overload; getType() must be non-null.
     */
    public GlobalUnitDTO createUnit(UnitXml unitXml, String unitTemplateName, String unitTemplateDescription) {
        GlobalUnitDTO unitUnitDto = new GlobalUnitDTO();
        unitUnitDto.setName(unitXml.getName());
        unitUnitDto.setType(unitXml.getType().name());
        unitUnitDto.setDescription(unitXml.getDescription());
        unitUnitDto.setUnitTemplateName(unitTemplateName);
        unitUnitDto.setUnitTemplateDescription(unitTemplateDescription);
        return unitUnitDto;
    }
    

    /**
     * Copies the definition only; defaultValue is set, but value is left for callers to fill from
     * stored parameters.
     */
    public UnitParamDTO xmlParamToDto(UnitParameterXml xmlParam) {
        UnitParamDTO dto = new UnitParamDTO();
        dto.setId(xmlParam.getId());
        dto.setDescription(xmlParam.getDescription());
        dto.setLabel(xmlParam.getLabel());
        dto.setParameterType(xmlParam.getType());
        dto.setPrivilege(xmlParam.getPrivilege());
        dto.setReadLevel(xmlParam.getReadLevel());
        dto.setSortOrder(xmlParam.getSortOrder());
        dto.setWriteLevel(xmlParam.getWriteLevel());
        dto.setDefaultValue(xmlParam.getDefaultValue());
        dto.setRegExp(xmlParam.getRegExp());
        dto.setMultiSelect(xmlParam.getMultiSelection());
        dto.setMandatory(xmlParam.getMandatory());
        dto.setSize(xmlParam.getSize());
        dto.setOptions(xmlParamOptionsToDto(xmlParam.getOptions()));
        dto.setFilters(xmlParamFiltersToDto(xmlParam.getFilters()));
        return dto;
    }

    /**
     * A null filter list gives an empty list; each filter's field and value are copied in order.
     */
    private List<UnitParamFilterDTO> xmlParamFiltersToDto(List<ParameterFilterXml> xmlFilters) {
        List<UnitParamFilterDTO> dtoFilters = new ArrayList<UnitParamFilterDTO>();
        if (xmlFilters == null) {
            return dtoFilters;
        }
        
        for (ParameterFilterXml xmlFilter : xmlFilters) {
           UnitParamFilterDTO dtoFilter = new UnitParamFilterDTO();
           dtoFilter.setField(xmlFilter.getField());
           dtoFilter.setValue(xmlFilter.getValue());
           dtoFilters.add(dtoFilter);
        }
        return dtoFilters;
    }

    /**
     * Either a null options wrapper or a null inner list gives an empty list.
     */
    private List<UnitParamOptionDTO> xmlParamOptionsToDto(ParameterOptionsXml options) {
        List<UnitParamOptionDTO> opts = new ArrayList<UnitParamOptionDTO>();
        if (options != null && options.getParameterOptions() != null) {
            for (ParameterOptionXml xmlOption : options.getParameterOptions()) {
                opts.add(xmlOptionToDto(xmlOption));
            }
        }
        return opts;
    }

    private UnitParamOptionDTO xmlOptionToDto(ParameterOptionXml xmlOption) {
        UnitParamOptionDTO dto = new UnitParamOptionDTO();
        dto.setLabel(xmlOption.getLabel());
        dto.setValue(xmlOption.getValue());
        return dto;
    }
    
    /**
     * Sets the unit version and the parameters, but no template description.
     */
    public GlobalUnitDTO createUnit(UnitXml unitXml, String unitTemplateName) {
        GlobalUnitDTO unitUnitDto = new GlobalUnitDTO();
        unitUnitDto.setName(unitXml.getName());
        unitUnitDto.setDescription(unitXml.getDescription());
        unitUnitDto.setUnitTemplateName(unitTemplateName);
        unitUnitDto.setUnitVersion(unitXml.getUnitVersion());
        unitUnitDto.setType(unitXml.getType().name());
        unitUnitDto.setParameters(createUnitParameters(unitXml));
        return unitUnitDto;
    }

    /**
     * Keeps template order; a missing parameter list gives an empty list rather than null.
     */
    public List<UnitParamDTO> createUnitParameters(UnitXml unitXml) {
        List<UnitParamDTO> params = new ArrayList<UnitParamDTO>();
        if (unitXml.getUnitParameters() != null) {
            for (UnitParameterXml xmlParam : unitXml.getUnitParameters()) {
                params.add(xmlParamToDto(xmlParam));
            }
        }
        return params;
    }
  

}
