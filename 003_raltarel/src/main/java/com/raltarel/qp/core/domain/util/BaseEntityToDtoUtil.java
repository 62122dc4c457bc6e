/*
 * Builds API DTOs from stored unit entities, and fills each DTO's parameter list by parsing the
 * unit template's XML and then laying stored values over it. Template text becomes bytes through
 * the UTF8Util field and is parsed by XmlUtil into a UnitXml. A BaseXmlToDtoUtil instance turns
 * that UnitXml into parameter DTOs, and entity values are then matched to them by identifier. For
 * a profile unit a value comes from its own parameter, then from the global unit's parameter, then
 * from the template default. globalUnitJpaToDto instead copies stored values directly, with no
 * fallback.
 */
package com.raltarel.qp.core.domain.util;

import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.core.aaa.util.UTF8Util;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Util class to create Data Transfer Objects from Entities
 */
public class BaseEntityToDtoUtil {

    /**
     * Converts parsed template parameters into DTOs for jpaUnitParametersToDtoList;
     * globalUnitJpaToDto calls its own createUnitParameters.
     */
    private BaseXmlToDtoUtil xmlToDtoUtil = new BaseXmlToDtoUtil();
    private UTF8Util utf8Util = new UTF8Util();

    /**
     * Lets a subclass replace the byte converter used on template XML; it must run before any
     * conversion so that every path uses the new converter.
     */
    protected void setUtf8Util(UTF8Util utf8Util) {
        this.utf8Util = utf8Util;
    }

    /**
     * Copies the profile unit's own fields plus unit type data read from its global unit and that
     * unit's template; parameters are left unset. A null global unit or template throws
     * NullPointerException here.
     */
    public ProfileUnitDTO createProfileUnitDto(ProfileUnitJpa profileUnit) {
        ProfileUnitDTO branchProfileUnitDto = new ProfileUnitDTO();
        branchProfileUnitDto.setId(profileUnit.getId());
        branchProfileUnitDto.setTempId(null);
        branchProfileUnitDto.setName(profileUnit.getName());
        branchProfileUnitDto.setDescription(profileUnit.getDescription());
        branchProfileUnitDto.setUnitTypeId(profileUnit.getGlobalUnit().getId());
        branchProfileUnitDto.setUnitTypeName(profileUnit.getGlobalUnit().getName());
        branchProfileUnitDto.setUnitTypeDescription(profileUnit.getGlobalUnit().getDescription());
        branchProfileUnitDto.setUnitTemplateName(profileUnit.getGlobalUnit().getUnitTemplate().getName());
        branchProfileUnitDto.setType(profileUnit.getGlobalUnit().getUnitTemplate().getUnitType().name());
        branchProfileUnitDto.setMaxNoOfUnits(profileUnit.getGlobalUnit().getUnitTemplate().getMaxNoOfUnits());
        branchProfileUnitDto.setDefaultNoUnits(profileUnit.getGlobalUnit().getUnitTemplate().getDefaultNoOfUnits());
        return branchProfileUnitDto;
    }
    
    /**
     * Starts a new, unsaved profile unit from a global unit: the global unit's name fills both
     * name and unit type name, while id, description and parameters stay unset.
     */
    public ProfileUnitDTO createProfileUnitDtoFromGlobalUnit(GlobalUnitJpa unit) {
        ProfileUnitDTO profileUnitDTO = new ProfileUnitDTO();
        profileUnitDTO.setName(unit.getName());
        profileUnitDTO.setUnitTypeId(unit.getId());
        profileUnitDTO.setUnitTypeName(unit.getName());
        profileUnitDTO.setType(unit.getUnitTemplate().getUnitType().name());
        profileUnitDTO.setMaxNoOfUnits(unit.getUnitTemplate().getMaxNoOfUnits());
        profileUnitDTO.setDefaultNoUnits(unit.getUnitTemplate().getDefaultNoOfUnits());
        return profileUnitDTO;
    
    }

    /**
     * The unit is passed as both the owner and the parent of its own parameters, so the fallback
     * finds the same record. A stored value that is blank but not null stays blank. A null stored
     * value, or a missing parameter, gives the template default.
     */
    public GlobalUnitDTO createUnitDtoWithParameters(GlobalUnitJpa unitJpa) throws QException {
        
        // A null unit gives null rather than an exception, unlike globalUnitJpaToDto.
        if (unitJpa == null) {
            return null;
        }
        
        GlobalUnitDTO unitUnitDto = new GlobalUnitDTO();
        unitUnitDto.setDescription(unitJpa.getDescription());
        unitUnitDto.setId(unitJpa.getId());
        unitUnitDto.setName(unitJpa.getName());
        unitUnitDto.setType(unitJpa.getUnitTemplate().getUnitType().name());
        unitUnitDto.setUnitTemplateName(unitJpa.getUnitTemplate().getName());
        unitUnitDto.setUnitTemplateDescription(unitJpa.getUnitTemplate().getDescription());
        unitUnitDto.setUnitVersion(unitJpa.getUnitTemplate().getUnitVersion());
        List<UnitParamDTO> unitParameters = jpaUnitParametersToDtoList(unitJpa.getParameters(), unitJpa, unitJpa
                .getUnitTemplate().getData());
        unitUnitDto.setParameters(unitParameters);        
        
        
        return unitUnitDto;
    }

    /**
     * Convert JPA Units to Unit DTOs
     */
    public List<ProfileUnitDTO> jpaUnitsToDto(List<ProfileUnitJpa> units) throws QException {
        // The list is created before the null check, so a null input gives an empty list, never
        // null, and the output keeps input order.
        List<ProfileUnitDTO> dtoUnits = new ArrayList<ProfileUnitDTO>();

        if (units == null) {
            return dtoUnits;
        }
        for (ProfileUnitJpa jpa : units) {
            ProfileUnitDTO dto = jpaUnitToDto(jpa);
            dtoUnits.add(dto);
        }
        return dtoUnits;
    }

    /**
     * Convert JPA UnitJpa to Unit DTO
     */
    public ProfileUnitDTO jpaUnitToDto(ProfileUnitJpa jpa) throws QException {
        ProfileUnitDTO dto = createProfileUnitDto(jpa);

        List<UnitParameterJpa> parameterList = jpa.getParameters();
        GlobalUnitJpa globalUnit =  jpa.getGlobalUnit();
        // Parameter definitions come from the global unit's template, because the profile unit has
        // no template of its own.
        String template = jpa.getGlobalUnit().getUnitTemplate().getData();     
        List<UnitParamDTO> unitParams = jpaUnitParametersToDtoList(parameterList, globalUnit, template);
        dto.setParameters(unitParams);
        return dto;
    }

    /**
     * Template parameters set the order and membership of the result; stored parameters whose
     * identifiers are not in the template are dropped. parameterList and
     * globalUnit.getParameters() must both be non-null, because both are iterated without a check.
     * Example: if the template defines A with default 1, the profile stores A as blank and the
     * global unit stores A as 5, the result for A is 5.
     */
    public List<UnitParamDTO> jpaUnitParametersToDtoList(List<UnitParameterJpa> parameterList, GlobalUnitJpa globalUnit, String template) throws QException  {
        XmlUtil parser = new XmlUtil();
        byte[] bytes = utf8Util.getBytes(template);
        UnitXml unitXml = parser.xml2Java(new ByteArrayInputStream(bytes), UnitXml.class);
        List<UnitParamDTO> unitParams = createUnitParameters(unitXml);
        for (UnitParamDTO unitParam : unitParams) {
            boolean valueSet = false;
            for (UnitParameterJpa jpaParam : parameterList) {
                // Only the first stored parameter with a matching identifier is used; later
                // duplicates are ignored.
                if (unitParam.getId().equals(jpaParam.getIdentifier())) {
                    setParameterValue(unitParam, jpaParam, globalUnit);
                    valueSet = true;
                    break;
                }
            }
            // No own value: use the global unit's value, else the template default
            if (valueSet == false) { 
                unitParam.setValue(getValueFromParentList(unitParam, globalUnit.getParameters(), unitParam.getDefaultValue()));

            } 
        }
        return unitParams;
    }

    /**
     * A value that is null or only whitespace counts as unset. For example, "  " falls through to
     * the global unit's value, or to the template default if the global unit has none.
     */
    private void setParameterValue(UnitParamDTO unitParam, UnitParameterJpa jpaParam, GlobalUnitJpa globalUnit) {
        String value = unitParam.getDefaultValue();
        if (jpaParam.getValue() != null && jpaParam.getValue().trim().length() > 0) {
            value = jpaParam.getValue();
        } else {
            value = getValueFromParentList(unitParam, globalUnit.getParameters(), value);
        }
        unitParam.setValue(value); 
       
    }

    /**
     * Only the first parameter with the same identifier is checked, and the search stops there. If
     * its value is null the given default is kept. An empty string is returned as it is, because
     * only null is tested here.
     */
    private String getValueFromParentList(UnitParamDTO unitParam, List<UnitParameterJpa> parameters, String defaultValue) {
        String value = defaultValue;
        for (UnitParameterJpa globalParamJpa : parameters) {
            
            if (unitParam.getId().equals(globalParamJpa.getIdentifier())) {
                if (globalParamJpa.getValue() != null) {
                    value = globalParamJpa.getValue();
                }
                break;
            }
        }
        return value;
    }

    /**
     * Keeps the template's parameter order; a template without a parameter list gives an empty
     * list.
     */
    public List<UnitParamDTO> createUnitParameters(UnitXml unitXml) {
        List<UnitParamDTO> params = new ArrayList<UnitParamDTO>();
        if (unitXml.getUnitParameters() != null) {
            for (UnitParameterXml xmlParam : unitXml.getUnitParameters()) {
                params.add(xmlToDtoUtil.xmlParamToDto(xmlParam));
            }
        }        
        return params;
    }

    /**
     * Stored values replace the template value as they are, null and blank included. Parameters
     * with no stored match keep the value left by xmlParamToDto, which fills only defaultValue.
     * unit.getParameters() must be non-null.
     */
    public GlobalUnitDTO globalUnitJpaToDto(GlobalUnitJpa unit) throws QException  {
        GlobalUnitDTO utDTO = new GlobalUnitDTO();
        utDTO.setDescription(unit.getDescription());
        utDTO.setId(unit.getId());
        utDTO.setName(unit.getName());
        utDTO.setType(unit.getUnitTemplate().getUnitType().name());
        utDTO.setUnitTemplateName(unit.getUnitTemplate().getName());
        utDTO.setUnitTemplateDescription(unit.getUnitTemplate().getDescription());
        utDTO.setUnitVersion(unit.getUnitTemplate().getUnitVersion());
    
        XmlUtil parser = new XmlUtil();
        byte[] xml = utf8Util.getBytes(unit.getUnitTemplate().getData());
        UnitXml unitXml = parser.xml2Java(new ByteArrayInputStream(xml), UnitXml.class);
        List<UnitParamDTO> unitParams = xmlToDtoUtil.createUnitParameters(unitXml);
        for (UnitParamDTO unitParam : unitParams) {
            for (UnitParameterJpa jpaParam : unit.getParameters()) {
                if (unitParam.getId().equals(jpaParam.getIdentifier())) {
                    unitParam.setValue(jpaParam.getValue());
                    break;
                }
            }
        } 
        utDTO.setParameters(unitParams);
        return utDTO;
    }

}
