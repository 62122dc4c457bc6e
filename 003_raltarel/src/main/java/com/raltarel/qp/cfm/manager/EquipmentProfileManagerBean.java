/*
 * Stateless EJB service that reads, creates, saves and deletes equipment profiles and their
 * profile units, converting between JPA entities and DTOs through an injected transformer and two
 * helper utilities. Saving runs in a fixed order. First, units the caller wants removed are
 * detached from every branch of the profile. Next, the DTO units are converted and persisted, new
 * ones before references are resolved, so temporary negative ids in parameter values can be
 * swapped for real ids. Then the profile is created or updated, and finally each branch of the
 * profile gains a branch unit for any profile unit it lacks. New branch units take a logic id from
 * a shared LogicIdServerManager, which is reset and refilled from the branch's current identifiers
 * before each allocation.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.cfm.api.DtoToEntityUtil;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.util.BaseEntityToDtoUtil;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EquipmentProfileManagerBean implements EquipmentProfileManager {

    private static final Logger log = LoggerFactory.getLogger(EquipmentProfileManagerBean.class);

    private EquipmentProfileDao equipmentProfileDao;
    private BranchProfileDao branchProfileDao;
    private GlobalUnitDao globalUnitDao;
    private ProfileUnitDao profileUnitDao;
    /**
     * Unlike the other DAOs, this one is injected directly into the field.
     */
    @EJB
    private BranchUnitDao branchUnitDao;
    private EquipmentProfileTransformer transformer;
    /**
     * Both helpers are created with new, not injected, so they carry no container-managed
     * dependencies of their own.
     */
    private BaseEntityToDtoUtil entityToDtoUtil = new BaseEntityToDtoUtil();
    private DtoToEntityUtil dtoToEntityUtil = new DtoToEntityUtil();
    /**
     * Instance state shared across calls on this bean; resetAndSetupLogicIdManager clears it
     * before every use, so ids counted for one branch never leak into another.
     */
    private LogicIdServerManager logicIdServerManager = new LogicIdServerManager();

    @Override
    public List<EquipmentProfileDto> getEquipmentProfiles(Integer branchProfileId) throws QException {
        List<EquipmentProfileJpa> equipmentProfileJpas = equipmentProfileDao.findForBranchProfile(branchProfileId);
        List<EquipmentProfileDto> equipmentProfileDtos = new ArrayList<EquipmentProfileDto>();
        for (EquipmentProfileJpa equipmentProfileJpa : equipmentProfileJpas) {
            EquipmentProfileDto equipmentProfileDto = transformer.jpaToDto(equipmentProfileJpa);
            // Units are filled in here through entityToDtoUtil; getSmallEquipmentProfiles runs the
            // same query but skips this step, so its DTOs come back lighter.
            equipmentProfileDto.setUnits(entityToDtoUtil.jpaUnitsToDto(equipmentProfileJpa.getUnits()));
            equipmentProfileDtos.add(equipmentProfileDto);
        }
        return equipmentProfileDtos;
    }

    @Override
    public List<EquipmentProfileDto> getSmallEquipmentProfiles(Integer branchProfileId) throws QException {
        List<EquipmentProfileJpa> equipmentProfileJpas = equipmentProfileDao.findForBranchProfile(branchProfileId);
        List<EquipmentProfileDto> equipmentProfileDtos = new ArrayList<EquipmentProfileDto>();
        for (EquipmentProfileJpa equipmentProfileJpa : equipmentProfileJpas) {
            EquipmentProfileDto equipmentProfileDto = transformer.jpaToDto(equipmentProfileJpa);
            equipmentProfileDtos.add(equipmentProfileDto);
        }
        return equipmentProfileDtos;
    }

    @Override
    public EquipmentProfileDto saveEquipmentProfile(EquipmentProfileDto equipmentProfile, Integer branchProfileId, List<Integer> unitsToDelete)
        throws QException {
        // delete units from equipment profile
        for (Integer unitId : unitsToDelete) {
            // Each requested unit id is removed together with the profile's current id;
            // deleteProfileUnit returns early for a null unit id.
            deleteProfileUnit(equipmentProfile.getId(), unitId);
        }

        EquipmentProfileJpa equipmentProfileJpa = transformer.dtoToJpa(equipmentProfile);
        // dtoListToJpaList also writes the generated ids of new units back into the DTOs, so the
        // returned DTO carries them.
        equipmentProfileJpa.setUnits(dtoListToJpaList(equipmentProfile.getUnits()));

        BranchProfileJpa branchJpa = (BranchProfileJpa) branchProfileDao.findById(branchProfileId);
        equipmentProfileJpa.setBranchProfile(branchJpa);

        // A null id marks a new profile: create returns the saved entity, and its generated id is
        // copied into the DTO.
        if (equipmentProfile.getId() == null) {
            EquipmentProfileJpa savedEquipmentProfileJpa = equipmentProfileDao.create(equipmentProfileJpa);
            equipmentProfile.setId(savedEquipmentProfileJpa.getId());
            // The saved entity is kept so the branch update below queries by a real id.
            equipmentProfileJpa = savedEquipmentProfileJpa;
        } else {
            equipmentProfileJpa = equipmentProfileDao.update(equipmentProfileJpa);
        }
        // Runs only after the save, so the profile has an id and its final unit list; if no branch
        // uses the profile, nothing changes.
        updateBranchhUnitsOnBranchesBelongingToEquipmentProfile(equipmentProfileJpa);
        // The caller's DTO is returned, updated with the new ids, rather than being re-read from
        // the database.
        return equipmentProfile;
    }

    @Override
    public EquipmentProfileDto createEquipmentProfile(Integer operationProfileId, EquipmentProfileDto equipmentProfileDto)
        throws QException {
        // The operation profile id is looked up through branchProfileDao. Only the fields the
        // transformer maps are saved here, and units are not converted.
        BranchProfileJpa branchProfileJpa = (BranchProfileJpa) branchProfileDao.findById(operationProfileId);
        EquipmentProfileJpa newEquipmentProfileJpa = transformer.dtoToJpa(equipmentProfileDto);
        newEquipmentProfileJpa.setBranchProfile(branchProfileJpa);

        EquipmentProfileJpa savedEquipmentProfileJpa = equipmentProfileDao.create(newEquipmentProfileJpa);
        return transformer.jpaToDto(savedEquipmentProfileJpa);
    }

    /**
     * Removes the BranchUnits of the given ProfileUnit from the Branches of the EquipmentProfile.
     */
    public void deleteProfileUnit(Integer equipmentProfileId, Integer profileUnitId) throws QException {
        // A null unit id has nothing to detach from the branches.
        if (profileUnitId == null) {
            return;
        }
        EquipmentProfileJpa equipmentProfile = (EquipmentProfileJpa) equipmentProfileDao.findById(equipmentProfileId);
        ProfileUnitJpa puJpa = (ProfileUnitJpa) profileUnitDao.findById(profileUnitId);

        // Only branch units are removed here; the profile's own unit list is left alone, because
        // saveEquipmentProfile replaces it afterward with the DTO's units.
        removeBranchUnitsFromBranchesForThisEquipmentProfile(equipmentProfile, profileUnitId);

        equipmentProfileDao.update(equipmentProfile);
    }

    /**
     * Iterator.remove is used so each matching unit can be dropped while its branch's list is
     * being walked, which a for-each loop with list removal would not allow. Every matching unit
     * is also deleted through the DAO without a flush.
     */
    private void removeBranchUnitsFromBranchesForThisEquipmentProfile(EquipmentProfileJpa equipmentProfile, int profileUnitId) throws QException {
        List<BranchJpa> operationProfileJpaBranches = equipmentProfile.getBranches();
        for (BranchJpa branch : operationProfileJpaBranches) {
            Iterator<BranchUnitJpa> i = branch.getUnits().iterator();
            while (i.hasNext()) {
                BranchUnitJpa branchUnit = i.next();
                if (branchUnit.getProfileUnit().getId().equals(profileUnitId)) {
                    i.remove();
                    branchUnitDao.deleteWithoutFlush(branchUnit);
                }
            }
        }
    }

    /**
     * Each profile unit is checked against each branch; a branch that has no unit whose parent is
     * that profile unit gets a new one. Example: profile units A and B with a branch holding only
     * A's unit adds one unit for B.
     */
    private void updateBranchhUnitsOnBranchesBelongingToEquipmentProfile(EquipmentProfileJpa equipmentProfile) throws QException {
        // Branches come from a DAO query by profile id, not from the entity's own branch list.
        List<BranchJpa> branchesBelongingToThisEquipmentProfile = equipmentProfileDao.getBranchesForEquipmentProfile(equipmentProfile.getId());
        if (branchesBelongingToThisEquipmentProfile == null || branchesBelongingToThisEquipmentProfile.size() == 0) {
            return;
        }
        List<ProfileUnitJpa> pUlistFromEquipmentProfile = equipmentProfile.getUnits();
        for (ProfileUnitJpa puJpa : pUlistFromEquipmentProfile) {
            for (BranchJpa branch : branchesBelongingToThisEquipmentProfile) {
                boolean branchHasBranchUnitOfProfileUnit = false;
                for (BranchUnitJpa buJpa : branch.getUnits()) {
                    // The match is made on the branch unit's parent id against the profile unit
                    // id.
                    if (buJpa.getParent().getId().equals(puJpa.getId())) {
                        branchHasBranchUnitOfProfileUnit = true;
                        break;
                    }
                }
                if (!branchHasBranchUnitOfProfileUnit) {
                    // add BranchUnit of that ProfileUnit into Branch
                    BranchUnitDTO newBranchUnitDto = dtoToEntityUtil.createBranchUnitDtoFromProfileUnit(puJpa);
                    BranchUnitJpa newBranchUnitJpa = dtoToEntityUtil.createBranchUnit(newBranchUnitDto, branch, puJpa, puJpa.getGlobalUnit());
                    // The used ids are recounted from branch.getUnits(), which by now also holds
                    // units added earlier in this same loop.
                    resetAndSetupLogicIdManager(branch);
                    // This type string is the key of the logic id pool that the new identifier is
                    // allocated from.
                    String unitType = newBranchUnitDto.getType().toString();
                    newBranchUnitJpa.setIdentifiers(getDefaultBranchUnitJpaIdentifiers(newBranchUnitJpa.getName(), branch, newBranchUnitJpa, unitType));

                    branch.getUnits().add(newBranchUnitJpa);
                }
                // Set for every branch on every pass of the outer loop, whether or not a unit was
                // added. So a branch is flagged whenever the profile has at least one unit.
                branch.setProfileChanged(Boolean.TRUE);
            }
        }
    }

    /**
     * Clears every pool, then records each identifier's logic id under its unit's template type.
     * Example: a branch with two type-X units holding ids 1 and 3 gives pool X = {1, 3}, so the
     * next id is 2.
     */
    private void resetAndSetupLogicIdManager(BranchJpa branch) {
        logicIdServerManager.reset();
        for (BranchUnitJpa unitItem : branch.getUnits()) {
            for (BranchUnitIdentifierJpa identifierItem : unitItem.getIdentifiers()) {
                String type = unitItem.getProfileUnit().getGlobalUnit().getUnitTemplate().getUnitType().toString();
                logicIdServerManager.addUsedId(type, identifierItem.getLogicId());
            }
        }
    }

    /**
     * Builds a single identifier named after the unit and gives it the lowest free logic id of the
     * type. That id is marked used at once, because getNextId itself does not reserve it.
     */
    private List<BranchUnitIdentifierJpa> getDefaultBranchUnitJpaIdentifiers(String name, BranchJpa branch, BranchUnitJpa branchUnit, String type) {
        List<BranchUnitIdentifierJpa> identifiers = new ArrayList<BranchUnitIdentifierJpa>();
        BranchUnitIdentifierJpa identifierItem = new BranchUnitIdentifierJpa();
        int logicId = logicIdServerManager.getNextId(type);
        logicIdServerManager.addUsedId(type, logicId);
        identifierItem.setName(name);
        identifierItem.setLogicId(logicId);
        identifierItem.setBranchUnit(branchUnit);
        identifiers.add(identifierItem);
        return identifiers;
    }

    /**
     * IMPORTANT: creates LIST of units which is added to EquipmentProfileJpa -> units!
     *
     * @param units the profile units to convert; new ones are saved and get their real ids
     * @return the persisted profile units
     */
    public List<ProfileUnitJpa> dtoListToJpaList(List<ProfileUnitDTO> units) throws QException {
        // Maps each client temporary id (negative, as replaceValuesOfTempIdsWithRealIds assumes)
        // to the id the database assigned.
        Map<Integer, Integer> tempIdToJpaIDMapping = new HashMap<Integer, Integer>();
        List<ProfileUnitJpa> jpaList = new ArrayList<ProfileUnitJpa>();
        // First pass: units that already exist are loaded and overwritten with the DTO's name,
        // description and the global unit found by unit type name.
        for (ProfileUnitDTO dto : units) {
            if (dto.getId() != null) {
                ProfileUnitJpa jpa = null;
                if (dto.getId() != null) {
                    jpa = (ProfileUnitJpa) profileUnitDao.findById(dto.getId());
                }
                jpa.setName(dto.getName());
                jpa.setDescription(dto.getDescription());
                jpa.setGlobalUnit(globalUnitDao.getGlobalUnit(dto.getUnitTypeName()));
                jpaList.add(jpa);
            }
        }

        // we need to save UnitProfiles with id=null first so we will be able to find the equivalent between the temp ids and real ids
        for (ProfileUnitDTO dto : units) {
            if (dto.getId() == null) {
                ProfileUnitJpa jpa = new ProfileUnitJpa();
                jpa.setName(dto.getName());
                jpa.setDescription(dto.getDescription());
                jpa.setGlobalUnit(globalUnitDao.getGlobalUnit(dto.getUnitTypeName()));
                // update is called on a new entity to insert it, and it returns the instance
                // carrying the generated id.
                jpa = profileUnitDao.update(jpa); // create in DB
                tempIdToJpaIDMapping.put(dto.getTempId(), jpa.getId());
                // Every DTO has an id after this pass, which the matching loop below depends on.
                dto.setId(jpa.getId());
                jpaList.add(jpa);
            }
        }

        //before adding dto params we replace the ParameterType.ServicePoint/PresentationPoint/EntryPoint/DeviceController parameter value temp ids if there are any
        for (ProfileUnitDTO dto : units) {
            // Runs over all DTOs, so a parameter on any unit can point to a unit created in this
            // same call.
            replaceValuesOfTempIdsWithRealIds(dto.getParameters(), tempIdToJpaIDMapping);
        }
        // init jpa with dto parameters
        for (ProfileUnitDTO dto : units) {
            for (ProfileUnitJpa jpa : jpaList) {
                // Each DTO is paired with its entity by id, and its parameters are copied onto
                // that entity.
                if (dto.getId().equals(jpa.getId())) {
                    dtoToEntityUtil.dtoParametersToJpa(dto.getParameters(), jpa);
                }
            }
        }
        // Existing units come first in the list, followed by new ones, each group in DTO order.
        return jpaList;
    }

    /**
     * Only the four reference parameter types are rewritten; their values are comma-separated unit
     * ids. Example: value "-1, 5" with mapping -1→42 becomes "42,5", because parts are trimmed and
     * rejoined without spaces.
     */
    protected void replaceValuesOfTempIdsWithRealIds(List<UnitParamDTO> parameters, Map<Integer, Integer> tempIdToJpaIDMapping) {
        for (UnitParamDTO paramDto : parameters) {
            if ((paramDto.getParameterType() == ParameterType.DeviceController) || (paramDto.getParameterType() == ParameterType.EntryPoint)
            || (paramDto.getParameterType() == ParameterType.PresentationPoint) || (paramDto.getParameterType() == ParameterType.ServicePoint)) {
                // Null or empty values are left as they are.
                if (paramDto.getValue() != null && !paramDto.getValue().isEmpty()) {
                    String[] ids = paramDto.getValue().split(",");
                    String updatedValue = "";
                    for (String id : ids) {
                        int nextIdToAdd = Integer.parseInt(id.trim());
                        if (nextIdToAdd < 0) {
                            // if id is less than 0 then it is temporary one
                            nextIdToAdd = tempIdToJpaIDMapping.get(nextIdToAdd);
                        }
                        updatedValue += nextIdToAdd + ",";
                    }
                    // Drops the trailing comma left by the loop.
                    updatedValue = updatedValue.substring(0, updatedValue.length() - 1);
                    paramDto.setValue(updatedValue);
                }
            }
        }
    }

    @Override
    public EquipmentProfileDto getEquipmentProfile(Integer equipmentProfileId) throws QException {
        EquipmentProfileJpa equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(equipmentProfileId);
        EquipmentProfileDto equipmentProfileDto = transformer.jpaToDto(equipmentProfileJpa);
        equipmentProfileDto.setUnits(entityToDtoUtil.jpaUnitsToDto(equipmentProfileJpa.getUnits()));
        return equipmentProfileDto;
    }

    @Override
    public void deleteEquipmentProfile(Integer equipmentProfileId) throws QException {
        EquipmentProfileJpa equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(equipmentProfileId);
        // The unit collection is emptied on the loaded entity before the profile itself is
        // deleted.
        equipmentProfileJpa.getUnits().clear();
        equipmentProfileDao.delete(equipmentProfileJpa);
    }

    @Override
    public ProfileUnitDTO addEquipmentProfileUnit(Integer operationProfileId, Integer equipmentProfileId, ProfileUnitDTO profileUnitDTO)
        throws QException {
        //we check if this operationProfile has the equipmentProfileId
        EquipmentProfileJpa equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(equipmentProfileId);
        // The profile must belong to the given operation profile; if not, error E5703 reports the
        // actual and the requested ids.
        if (!equipmentProfileJpa.getBranchProfile().getId().equals(operationProfileId)) {
            throw new QValidationException().addError("equipmentProfile", QExceptionCode.E5703,
                                                      new Object[] {equipmentProfileJpa.getBranchProfile().getId(), operationProfileId});
        }

        // The unit is first added to the profile's list and then persisted; unlike
        // saveEquipmentProfile, no branch units are created for it here.
        ProfileUnitJpa profileUnitJpa = createProfileUnitJpa(profileUnitDTO);
        // add unit to equipment profile
        equipmentProfileJpa.getUnits().add(profileUnitJpa);

        profileUnitJpa = profileUnitDao.create(profileUnitJpa);
        return entityToDtoUtil.jpaUnitToDto(profileUnitJpa);

    }

    /**
     * Returns an unsaved entity with its parameters copied and its global unit looked up by unit
     * type name.
     */
    private ProfileUnitJpa createProfileUnitJpa(ProfileUnitDTO profileUnitDTO) throws QException {
        ProfileUnitJpa profileUnitJpa = new ProfileUnitJpa();
        profileUnitJpa.setName(profileUnitDTO.getName());
        profileUnitJpa.setDescription(profileUnitDTO.getDescription());
        profileUnitJpa.setGlobalUnit(globalUnitDao.getGlobalUnit(profileUnitDTO.getUnitTypeName()));
        //Set parameters
        dtoToEntityUtil.dtoParametersToJpa(profileUnitDTO.getParameters(), profileUnitJpa);
        return profileUnitJpa;
    }

    @EJB
    public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
        this.equipmentProfileDao = equipmentProfileDao;
    }

    @EJB
    public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
        this.branchProfileDao = branchProfileDao;
    }

    @EJB
    public void setProfileUnitDao(ProfileUnitDao profileUnitDao){
        this.profileUnitDao = profileUnitDao;
    }

    @EJB
    public void setGlobalUnitDao(GlobalUnitDao globalUnitDao){
        this.globalUnitDao = globalUnitDao;
    }

    @Inject
    public void setTransformer(EquipmentProfileTransformer transformer) {
        this.transformer = transformer;
    }
}
