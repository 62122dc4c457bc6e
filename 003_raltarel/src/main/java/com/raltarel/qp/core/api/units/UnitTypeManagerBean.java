/*
 * Manages global unit types and the units attached to equipment profiles, converting entities to
 * DTOs and back. Reads go through the DAOs and BaseEntityToDtoUtil. Creating from a template id
 * only parses the template's XML into a DTO. Saving a DTO goes through saveUnitType, which loads
 * or creates the entity, resolves its template by name, merges parameters, then creates or updates
 * it. A global unit type in use cannot be deleted, and neither can a profile unit that unit
 * parameters still reference. Removing a profile unit also deletes the branch units built from it.
 */
package com.raltarel.qp.core.api.units;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.cfm.api.DtoToEntityUtil;
import com.raltarel.qp.core.aaa.util.UTF8Util;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.domain.util.BaseEntityToDtoUtil;
import com.raltarel.qp.core.domain.util.XmlToDtoUtil;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.DeviceXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class UnitTypeManagerBean implements UnitTypeManager {

    private GlobalUnitDao globalUnitDao;
    private ProfileUnitDao profileUnitDao;
    private UnitTemplateDao unitTemplateDao;
    private EquipmentProfileDao equipmentProfileDao;
    private BranchUnitDao branchUnitDao;
    private XmlUtil xmlUtil;
    /**
     * These three helpers are built here instead of injected. Of them, only utf8Util can be
     * replaced later, through setUtf8Util.
     */
    private DtoToEntityUtil dtoToEntityUtil = new DtoToEntityUtil();
    private UTF8Util utf8Util = new UTF8Util();

    private XmlToDtoUtil xmlToDtoUtil;

    private BaseEntityToDtoUtil jpaToDtoUtil = new BaseEntityToDtoUtil();

    @Override
    public GlobalUnitDTO getUnitType(String unitTypeName) throws QException {
        GlobalUnitJpa unit = globalUnitDao.getGlobalUnit(unitTypeName);
        return jpaToDtoUtil.globalUnitJpaToDto(unit);
    }

    @Override
    public List<GlobalUnitDTO> getUnitTypes() throws QException {
        // Each entity is converted one at a time, keeping the DAO's order. An empty result gives
        // an empty list.
        List<GlobalUnitJpa> unitJpas = globalUnitDao.getAllGlobalUnits();
        List<GlobalUnitDTO> units = new ArrayList<>();
        for (GlobalUnitJpa unit : unitJpas) {
            GlobalUnitDTO utDTO = jpaToDtoUtil.globalUnitJpaToDto(unit);
            units.add(utDTO);
        }
        return units;
    }

    @Override
    public GlobalUnitDTO createUnitType(Integer unitTemplateId) throws QException {
        // The template's stored text is turned into bytes by utf8Util and wrapped in a stream for
        // the XML parser. No DAO write follows, so the returned DTO is not persisted.
        UnitTemplateJpa unitTemplate = unitTemplateDao.findById(unitTemplateId);
        byte[] bytes = utf8Util.getBytes(unitTemplate.getData());
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return createUnit(inputStream, unitTemplate);
    }

    @Override
    public GlobalUnitDTO createUnitType(GlobalUnitDTO globalUnit) throws QException {
        // Persists through saveUnitType, then rebuilds the DTO with its parameters from the entity
        // the DAO returned, so the caller sees the stored state.
        GlobalUnitJpa unitJpa = saveUnitType(globalUnit);
        return jpaToDtoUtil.createUnitDtoWithParameters(unitJpa);
    }

    @Override
    public GlobalUnitDTO getUnitById(Integer id) throws QException {
        GlobalUnitJpa unitJpa = globalUnitDao.findById(id);
        return jpaToDtoUtil.createUnitDtoWithParameters(unitJpa);
    }

    protected GlobalUnitDTO createUnit(InputStream inputStream, UnitTemplateJpa unitTemplate) throws QException {
        // Parsing validates against the unit.xsd schema. The unit DTO takes the template's name,
        // and devices are converted separately and attached afterwards.
        UnitXml unitXml = xmlUtil.xml2Java(inputStream, UnitXml.class, "unit.xsd");
        GlobalUnitDTO utDTO = xmlToDtoUtil.createUnit(unitXml, unitTemplate.getName());

        List<DeviceXml> xmlDevices = unitXml.getDevices();
        List<DeviceDTO> dtoDevices = xmlToDtoUtil.createDevices(xmlDevices, "getGlobal");
        utDTO.setDevices(dtoDevices);
        return utDTO;
    }

    /**
     * Dependencies arrive through these annotated setters, which also lets code set them directly
     * outside a container.
     */
    @EJB
    public void setGlobalUnitDao(GlobalUnitDao globalUnitDao) {
        this.globalUnitDao = globalUnitDao;
    }

    @EJB
    public void setUnitTemplateDao(UnitTemplateDao unitTemplateDao) {
        this.unitTemplateDao = unitTemplateDao;
    }

    @EJB
    public void setProfileUnitDao(ProfileUnitDao profileUnitDao) {
        this.profileUnitDao = profileUnitDao;
    }

    @EJB
    public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
        this.equipmentProfileDao = equipmentProfileDao;
    }

    @EJB
    public void setBranchUnitDao(BranchUnitDao branchUnitDao) {
        this.branchUnitDao = branchUnitDao;
    }

    @Inject
    public void setXmlUtil(XmlUtil xmlUtil) {
        this.xmlUtil = xmlUtil;
    }

    @Inject
    public void setXmlToDtoUtil(XmlToDtoUtil xmlToDtoUtil) {
        this.xmlToDtoUtil = xmlToDtoUtil;
    }

    @Override
    public void saveUnitTypes(List<GlobalUnitDTO> unitTypes, Set<Integer> unitTypeIdsToDelete) throws QException {
        for (Integer id : unitTypeIdsToDelete) {
            deleteUnitType(id);
        }
        for (GlobalUnitDTO unitType : unitTypes) {
            saveUnitType(unitType);
        }
    }

    /**
     * Loads the entity when the DTO has an id, otherwise starts a new one. The same id test at the
     * end picks create or update, and the entity the DAO returns is handed back.
     */
    private GlobalUnitJpa saveUnitType(GlobalUnitDTO unitDto) throws QException {
        GlobalUnitJpa unitJpa;
        if (unitDto.getId() != null) {
            unitJpa = globalUnitDao.findById(unitDto.getId());
        } else {
            validateNameUnique(unitDto.getName());
            unitJpa = new GlobalUnitJpa();
        }
        unitJpa.setName(unitDto.getName());
        unitJpa.setDescription(unitDto.getDescription());
        // A DTO without a template name takes the stored entity's template name. That name is
        // written back into the DTO, so the lookup below uses one path for both cases.
        if (unitDto.getUnitTemplateName() == null) {
            unitDto.setUnitTemplateName(unitJpa.getUnitTemplate().getName());
        }
        UnitTemplateJpa unitTemplateJpa = unitTemplateDao.findByName(unitDto.getUnitTemplateName());
        unitJpa.setUnitTemplate(unitTemplateJpa);
        saveParameters(unitDto, unitJpa);
        if (unitDto.getId() == null) {
            return globalUnitDao.create(unitJpa);
        } else {
            return globalUnitDao.update(unitJpa);
        }
    }

    /**
     * If the entity already has a parameter list, each DTO parameter is matched by identifier.
     * Matches are updated only when writable at global level, while unmatched ones are appended
     * whatever their write level. If there is no list, every DTO parameter becomes a new entity
     * parameter. Entity parameters absent from the DTO are kept.
     */
    private void saveParameters(GlobalUnitDTO unitDto, GlobalUnitJpa jpa) {
        if (jpa.getParameters() != null) {
            for (UnitParamDTO param : unitDto.getParameters()) {
                UnitParameterJpa parameterFromDb = findParameterFromParameterList(jpa, param);
                if (parameterFound(parameterFromDb)) {
                    updateParameterIfWritableOnGlobalLevel(param, parameterFromDb);
                } else {
                    // strToList parses the entity-id string into integers, e.g. "4, 9" gives [4,
                    // 9].
                    jpa.getParameters().add(new UnitParameterJpa(param.getId(), param.getValue() , strToList(dtoToEntityUtil.getEntityId(param)), dtoToEntityUtil.getEntityClass(param)));
                }
            }
        } else {
            List<UnitParameterJpa> jpaParams = new ArrayList<>();
            for (UnitParamDTO param : unitDto.getParameters()) {
                jpaParams.add(new UnitParameterJpa(param.getId(), param.getValue(), strToList(dtoToEntityUtil.getEntityId(param)), dtoToEntityUtil.getEntityClass(param)));
            }
            jpa.setParameters(jpaParams);
        }
    }

    /**
     * Linear search where the first match wins if identifiers repeat. A null result means not
     * found.
     */
    private UnitParameterJpa findParameterFromParameterList(GlobalUnitJpa jpa, UnitParamDTO param) {
        for (UnitParameterJpa jpaParam : jpa.getParameters()) {
            if (isSameParameter(param, jpaParam)) {
                return jpaParam;
            }
        }
        return null;
    }

    private boolean isSameParameter(UnitParamDTO param, UnitParameterJpa jpaParam) {
        // A DTO parameter with a null id throws NullPointerException here.
        return param.getId().equals(jpaParam.getIdentifier());
    }

    private boolean parameterFound(UnitParameterJpa parameterFromDb) {
        return parameterFromDb != null;
    }

    private void updateParameterIfWritableOnGlobalLevel(UnitParamDTO param, UnitParameterJpa jpaParam) {
        if(isWritableOnGlobalLevel(param)) {
            jpaParam.setValue(param.getValue());
            jpaParam.setEntityClass(dtoToEntityUtil.getEntityClass(param));
            jpaParam.parseEntityIds(dtoToEntityUtil.getEntityId(param));
        }
    }

    private boolean isWritableOnGlobalLevel(UnitParamDTO param) {
        // Case-insensitive substring test: "GLOBAL" or "profile,global" match. A null write level
        // never matches, which leaves the stored parameter untouched.
        return param.getWriteLevel() != null && param.getWriteLevel().toLowerCase().contains("global");
    }

    /**
     * Null or blank input gives an empty list, "7" gives [7], and "3, 12" is split on commas and
     * trimmed to [3, 12]. A non-numeric or empty part, as in "1,,2", throws NumberFormatException.
     */
    private List<Integer> strToList(String str) {
        List<Integer> list = new ArrayList<>();
        if (str == null || str.trim().length() == 0) {
            return list;
        }
        if (str.indexOf(",") == -1) {
            list.add(Integer.parseInt(str.trim()));
        } else {
            String[] parts = str.split(",");
            for (String part : parts) {
                list.add(Integer.parseInt(part.trim()));
            }
        }
        return list;
    }

    private void validateNameUnique(String name) throws QException {
        globalUnitDao.unitTypeExists(name);
    }

    @Override
    public void deleteUnitType(Integer unitId) throws QException {
        // A null id does nothing, so a deletion set containing null passes through saveUnitTypes
        // harmlessly.
        if (unitId == null) {
            return;
        }
        GlobalUnitJpa jpa = globalUnitDao.findById(unitId);
        // A unit type still in use is kept, and E2009 is raised instead.
        if (!globalUnitDao.isGlobalUnitInUse(jpa.getId())) {
            globalUnitDao.delete(jpa);
        } else {
            throw new QException(QExceptionCode.E2009);
        }
    }

    /**
     * Refuses with E1034 while any unit parameter references the profile unit, naming the first
     * such parameter's identifier. Otherwise the branch units built from it are deleted first. It
     * is then dropped from the profile's unit list, and the profile is updated.
     */
    public void deleteProfileUnit(Integer equipmentProfileId, Integer profileUnitId) throws QException {
        if (profileUnitId == null) {
            return;
        }
        EquipmentProfileJpa equipmentProfile = equipmentProfileDao.findById(equipmentProfileId);
        ProfileUnitJpa jpa = profileUnitDao.findById(profileUnitId);
        List<UnitParameterJpa> unitParams = profileUnitDao.getUnitParametersReferencingUnit(jpa.getId());
        if (unitParams.size() > 0) {
            throw new QException(QExceptionCode.E1034, new String[] {unitParams.get(0).getIdentifier()});
        } else {
            removeBranchUnitsFromBranchesForThisEquipmentProfile(equipmentProfile, jpa);
            equipmentProfile.getUnits().remove(jpa);
            equipmentProfileDao.update(equipmentProfile);
        }
    }

    /**
     * Walks every branch of the profile and removes units whose profile unit id matches. Removal
     * goes through the iterator, because removing from the list inside a for-each loop would throw
     * ConcurrentModificationException. Each removed unit is also deleted through branchUnitDao.
     */
    private void removeBranchUnitsFromBranchesForThisEquipmentProfile(EquipmentProfileJpa equipmentProfile, ProfileUnitJpa jpa) throws QException {
        for (BranchJpa branch : equipmentProfile.getBranches()) {
            Iterator<BranchUnitJpa> i = branch.getUnits().iterator();
            while (i.hasNext()) {
                BranchUnitJpa branchUnit = i.next();
                if (branchUnit.getProfileUnit().getId().equals(jpa.getId())) {
                    i.remove();
                    branchUnitDao.deleteWithoutFlush(branchUnit);
                }
            }
        }
    }

    @Override
    public List<ProfileUnitDTO> getProfileUnitsOfTypeForProfile(Integer equipmentProfileId, UnitType type) throws QException {
        // Filtering by profile and type is done by the DAO, and the whole list is converted to
        // DTOs in one call.
        List<ProfileUnitJpa> jpaList = profileUnitDao.getProfileUnitsOfType(equipmentProfileId, type);
        return jpaToDtoUtil.jpaUnitsToDto(jpaList);
    }

    @Override
    public void validateCanDeleteProfileUnit(Integer equipmentProfileId, Integer profileUnitId) throws QException {
        if (profileUnitId == null) {
            return;
        }
        ProfileUnitJpa jpa = profileUnitDao.findById(profileUnitId);
        List<UnitParameterJpa> unitParams = profileUnitDao.getUnitParametersReferencingUnit(jpa.getId());
        if (unitParams.size() > 0) {
            throw new QException(QExceptionCode.E1034, new String[] {unitParams.get(0).getIdentifier()});
        } 
    }

    /**
     * This setter has no injection annotation, so the instance created at the field stays in use
     * unless code calls it.
     */
    public void setUtf8Util(UTF8Util utf8Util) {
        this.utf8Util = utf8Util;
    }

}
