/*
 * Converts branch-related JPA entities into API DTOs: full branch details, a lighter list view
 * with a publish flag and status text, publish records, branch units with their template
 * parameters, and nested branch groups. createBranchDto calls createBranchUnitDto for each unit,
 * which calls getUnitParameters and getUnitIdentifiers. getUnitParameters parses the unit template
 * XML into parameter DTOs and then fills their values by walking the unit's parent chain. Branch
 * parameters are built by merging the system-wide parameter list with the values assigned to one
 * branch. The utf8Util field is the only instance state; it is used when turning templates into
 * bytes.
 */
package com.raltarel.qp.cfm.api;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.BranchPublishBranch;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.core.aaa.util.UTF8Util;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.Unit;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.domain.util.BaseEntityToDtoUtil;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityToDtoUtil extends BaseEntityToDtoUtil {

    /**
     * Used by getUnitParameters to turn the template string into bytes; setUtf8Util can replace
     * it, and the new instance applies to later calls.
     */
    private UTF8Util utf8Util = new UTF8Util();

    /**
     * A null branch raises the unchecked QRuntimeException, not the declared QException. Optional
     * associations are copied only when present, and each unit is converted through
     * createBranchUnitDto. Branch parameters are left unset here; the two-argument overload adds
     * them.
     */
    public BranchDTO createBranchDto(BranchJpa branch) throws QException {

        if (branch == null) {
            throw new QRuntimeException("Could not create BranchDTO from BranchJpa, BranchJpa was null");
        }

        BranchDTO dto = new BranchDTO();
        dto.setId(branch.getId());
        dto.setName(branch.getName());
        dto.setDescription(branch.getDescription());
        dto.setEnabled(branch.getEnabled());
        dto.setTimeZone(branch.getTimeZone());
        dto.setMobileEnabled(branch.getMobileEnabled());
        dto.setOpeningHour(branch.getOpeningHour());
        dto.setClosingHour(branch.getClosingHour());

        if (branch.getQueueAgent() != null) {
            dto.setQueueEngineId(branch.getQueueAgent().getId());
        }

        if (branch.getBranchProfile() != null) {
            dto.setBranchProfileName(branch.getBranchProfile().getName());
            dto.setBranchProfileId(branch.getBranchProfile().getId());
        }

        if (branch.getEquipmentProfile() != null) {
            dto.setEquipmentProfileId(branch.getEquipmentProfile().getId());
            dto.setEquipmentProfileName(branch.getEquipmentProfile().getName());
        }

        if (branch.getQueueAgent() != null) {
            dto.setQueueEngineId(branch.getQueueAgent().getId());
        }

        // A null unit collection leaves the DTO's branch unit list as BranchDTO created it.
        if (branch.getUnits() != null) {
            for (BranchUnitJpa jpa : branch.getUnits()) {
                BranchUnitDTO branchUnitDto = createBranchUnitDto(jpa);
                dto.getBranchUnits().add(branchUnitDto);
            }
        }
        dto.setBranchPrefix(branch.getBranchPrefix());
        dto.setSavedDate(branch.getSavedDate());
        dto.setSavedByUser(branch.getSaveUser());

        // If you need Branch parameters, use
        // createBranchDto(BranchJpa branch, List<BranchParameterJpa> branchParameterJpas)

        return dto;
    }

    /**
     * Unlike createBranchDto, this has no null check on the branch, and it reads the branch and
     * equipment profile names directly. Both profiles must therefore be set before calling. Units
     * are not converted; only the fields a list row needs are filled, plus the publish flag, a
     * status description and the merged parameters.
     */
    public BranchDTO createBranchDtoForList(BranchJpa branch, List<BranchParameterJpa> branchParameterJpas,
            List<WorkProfileJpa> workProfiles) throws QException {

        BranchDTO dto = new BranchDTO();
        dto.setId(branch.getId());
        dto.setName(branch.getName());
        dto.setEnabled(branch.getEnabled());

        dto.setBranchProfileName(branch.getBranchProfile().getName());
        dto.setEquipmentProfileName(branch.getEquipmentProfile().getName());

        if (branch.getQueueAgent() != null) {
            dto.setQueueEngineId(branch.getQueueAgent().getId());
        }

        dto.setBranchPrefix(branch.getBranchPrefix());
        dto.setSavedDate(branch.getSavedDate());
        dto.setSavedByUser(branch.getSaveUser());
        // canPublish is the negation of hasConfigurationErrors. The description is built from the
        // same inputs, so its text shows which check blocks publishing.
        dto.setCanPublish(!hasConfigurationErrors(branch, workProfiles));
        dto.setDescription(createBranchConfigDescription(branch, workProfiles));

        Set<BranchParameterDTO> params = populateBranchParameters(branch, branchParameterJpas);
        dto.setBranchParameters(params);

        return dto;
    }

    /**
     * Changes the given object in place and returns that same object. Publishing is blocked when
     * either profile name is null, when hasWorkProfile is not TRUE, or when the profile has
     * changed since the last save.
     */
    public BranchPublishBranch convertBranchPublishBranch(BranchPublishBranch branch) {
        Boolean canPublish = true;
        if (branch.getBranchProfileName() == null || branch.getEquipmentProfileName() == null) {
            canPublish = false;
        }

        // Boolean.TRUE.equals treats a null result the same as false, so an unknown work profile
        // state also blocks publishing.
        if (!Boolean.TRUE.equals(branch.hasWorkProfile())) {
            canPublish = false;
        }

        if (branch.getProfileChanged()) {
            canPublish = false;
        }
        branch.setCanPublish(canPublish);
        branch.setDescription(createBranchPublishDescription(branch));
        return branch;
    }

    /**
     * Example: branch profile "A", equipment profile "B", no work profile, unchanged gives "A
     * (Work profile missing!) :B". With a work profile and a changed profile it gives "A:B(Branch
     * profile modified. Save branch before publish)". A null name is printed as "null".
     */
    private String createBranchPublishDescription(BranchPublishBranch branch) {
        String workProfileWarning = "";
        String branchUnitWarning = "";
        // The null test must come first: comparing a null Boolean with false would unbox it and
        // throw a NullPointerException.
        if (branch.hasWorkProfile() == null || branch.hasWorkProfile() == false) {
            workProfileWarning = " (Work profile missing!) ";
        }
        if (branch.getProfileChanged()) {
            branchUnitWarning = "(Branch profile modified. Save branch before publish)";
        }
        return branch.getBranchProfileName() + workProfileWarning + ":" + branch.getEquipmentProfileName() + branchUnitWarning;
    }

    /**
     * Each check only ever sets the flag to true, so any single failing condition is enough. The
     * conditions are: a missing branch or equipment profile, no units, no work profiles, or an
     * unsaved profile change.
     */
    private Boolean hasConfigurationErrors(BranchJpa branch, List<WorkProfileJpa> workProfiles) {
        Boolean configErrors = false;
        if (branch.getBranchProfile() == null || branch.getEquipmentProfile() == null || branch.getUnits() == null || branch.getUnits().size() == 0) {
            configErrors = true;
        }
        if (workProfiles == null || workProfiles.size() == 0) {
            configErrors = true;
        }
        if (branch.getProfileChanged()) {
            configErrors = true;
        }
        return configErrors;
    }

    /**
     * Missing profiles show as "<NONE>". Example: profile "Std", no equipment profile, an empty
     * work profile list, no units, unchanged gives "Std (Work profile missing!) :<NONE> (Branch
     * units missing!)".
     */
    private String createBranchConfigDescription(BranchJpa branch, List<WorkProfileJpa> workProfiles) {
        BranchProfileJpa branchProfile = branch.getBranchProfile();
        String operationProfile = branchProfile != null ? branchProfile.getName() : "<NONE>";
        String equipmentProfile = branch.getEquipmentProfile() != null ? branch.getEquipmentProfile().getName()
                : "<NONE>";
        String workProfileWarning = "";
        if (workProfiles == null || workProfiles.size() == 0) {
            workProfileWarning = " (Work profile missing!) ";
        }
        String branchUnitWarning = "";
        if (branch.getUnits() == null || branch.getUnits().size() == 0) {
            branchUnitWarning = " (Branch units missing!)";
        }
        // This assignment comes after the units check, so when the profile has changed its message
        // replaces the missing-units warning.
        if (branch.getProfileChanged()) {
            branchUnitWarning = "(Branch profile modified. Save branch before publish)";
        }
        return operationProfile + workProfileWarning + ":" + equipmentProfile + branchUnitWarning;
    }

    /**
     * Builds the full DTO first, so the null check and unit conversion apply, then attaches the
     * merged branch parameters.
     */
    public BranchDTO createBranchDto(BranchJpa branch, List<BranchParameterJpa> branchParameterJpas)
            throws QException {

        BranchDTO dto = createBranchDto(branch);

        Set<BranchParameterDTO> params = populateBranchParameters(branch, branchParameterJpas);
        dto.setBranchParameters(params);

        return dto;
    }

    /**
     * Makes one DTO for each parameter defined in the system, not for each value the branch has.
     * Parameters the branch never assigned keep no value. Both the list and the branch's parameter
     * values must be non-null. The inner search restarts for every parameter, so the cost grows
     * with the product of the two sizes.
     */
    private Set<BranchParameterDTO> populateBranchParameters(BranchJpa branch,
            List<BranchParameterJpa> branchParameterJpas) {
        Set<BranchParameterDTO> dtos = new HashSet<BranchParameterDTO>();

        // Loop through all branch parameters in system
        for (BranchParameterJpa branchParameterJpa : branchParameterJpas) {
            BranchParameterDTO branchParameterDto = new BranchParameterDTO();

            branchParameterDto.setKey(branchParameterJpa.getParameterKey());
            branchParameterDto.setViewIndex(branchParameterJpa.getViewIndex());
            branchParameterDto.setValidationPattern(branchParameterJpa.getValidationPattern());

            // Fill in the assigned values for the current branch
            for (BranchParameterValueJpa assignedParameterValue : branch.getBranchParameters()) {
                // Matching is by parameter key, and the break means the first assigned value with
                // that key wins. The assigned parameter's key must be non-null, because equals is
                // called on it.
                if (assignedParameterValue.getBranchParameter().getParameterKey().equals(branchParameterDto.getKey())) {
                    branchParameterDto.setValue(assignedParameterValue.getValue());
                    break;
                }
            }
            dtos.add(branchParameterDto);
        }
        return dtos;

    }

    /**
     * Returns DTOs in the same order as the input. Each branch goes through the null check of the
     * single-branch method.
     */
    public List<BranchDTO> createBranchDto(List<BranchJpa> branches) throws QException {
        List<BranchDTO> dtos = new ArrayList<BranchDTO>();
        for (BranchJpa branch : branches) {
            dtos.add(createBranchDto(branch));
        }
        return dtos;
    }

    /**
     * Walks profile unit, then global unit, then unit template; each link must be non-null. The
     * description comes from the profile unit, not the branch unit. Parameter values are resolved
     * starting from the branch unit itself, with the unit template's data as the XML.
     */
    public BranchUnitDTO createBranchUnitDto(BranchUnitJpa branchUnit) throws QException {
        BranchUnitDTO dto = new BranchUnitDTO();
        dto.setBranchProfileUnitId(branchUnit.getProfileUnit().getId());
        dto.setId(branchUnit.getId());
        dto.setName(branchUnit.getName());
        dto.setDescription(branchUnit.getProfileUnit().getDescription());
        dto.setType(branchUnit.getProfileUnit().getGlobalUnit().getUnitTemplate().getUnitType());
        dto.setUnitTypeId(branchUnit.getProfileUnit().getGlobalUnit().getId());
        dto.setUnitTypeName(branchUnit.getProfileUnit().getGlobalUnit().getName());
        dto.setUnitTemplateName(branchUnit.getProfileUnit().getGlobalUnit().getUnitTemplate().getName());
        dto.setMaxNoOfUnits(branchUnit.getProfileUnit().getGlobalUnit().getUnitTemplate().getMaxNoOfUnits());
        dto.setNumberOfUnits(branchUnit.getNumberOfUnits());
        dto.setDisabled(branchUnit.getDisabled());

        List<UnitParamDTO> unitParameters = getUnitParameters(branchUnit,
                branchUnit.getProfileUnit().getGlobalUnit().getUnitTemplate().getData());
        dto.setParameters(unitParameters);

        dto.setUnitIdentifiers(getUnitIdentifiers(branchUnit.getIdentifiers()));

        return dto;
    }

    /**
     * Maps one-to-one and keeps the input order. The list must be non-null.
     */
    public List<UnitIdentifierDTO> getUnitIdentifiers(List<BranchUnitIdentifierJpa> identifiers) {
        List<UnitIdentifierDTO> dtoIdentifiers = new ArrayList<UnitIdentifierDTO>();
        for (BranchUnitIdentifierJpa identifierJpa : identifiers) {
            UnitIdentifierDTO dtoItem = getIdentifierJpa(identifierJpa);
            dtoIdentifiers.add(dtoItem);
        }
        return dtoIdentifiers;

    }

    /**
     * Copies only id, name and logic id into a new UnitIdentifierDTO.
     */
    private UnitIdentifierDTO getIdentifierJpa(BranchUnitIdentifierJpa identifierJpa) {
        UnitIdentifierDTO dtoItem = new UnitIdentifierDTO();
        dtoItem.setId(identifierJpa.getId());
        dtoItem.setName(identifierJpa.getName());
        dtoItem.setLogicId(identifierJpa.getLogicId());
        return dtoItem;
    }

    /**
     * The pipeline runs template string, then UTF-8 bytes through utf8Util, then a UnitXml via
     * XmlUtil, then parameter DTOs via createUnitParameters, and finally values from the unit
     * chain via fill. A null unit leaves the parsed values untouched.
     */
    public List<UnitParamDTO> getUnitParameters(Unit jpaUnit, String template) throws QException {

        XmlUtil parser = new XmlUtil();
        byte[] bytes = utf8Util.getBytes(template);
        UnitXml unitXml = parser.xml2Java(new ByteArrayInputStream(bytes), UnitXml.class);
        List<UnitParamDTO> dtoList = createUnitParameters(unitXml);

        // Fill with jpa values
        fill(dtoList, jpaUnit);

        return dtoList;
    }

    /**
     * Recurses from the given unit up through getParent until it reaches null, so the parent chain
     * must end. At each level only parameters that are still blank are looked up, so the unit
     * nearest the start of the chain wins. Example: a branch unit lacking "volume" with a parent
     * holding "5": the first pass finds no match and applies no default, because a parent exists;
     * the second pass sets "5".
     */
    private void fill(List<UnitParamDTO> dtoList, Unit unit) {
        if (unit == null) {
            return;
        }

        // Fill with jpa values
        if (unit.getParameters() != null) {
            for (UnitParamDTO dtoParam : dtoList) {
                // A value of only whitespace counts as empty, so a higher level or the default can
                // still overwrite it.
                if (dtoParam.getValue() != null && dtoParam.getValue().trim().length() > 0) {
                    continue;
                }
                boolean found = false;
                for (UnitParameterJpa jpaParam : unit.getParameters()) {
                    // Parameters are matched by identifier, and the DTO's id must be non-null. A
                    // matched value that is itself blank is still copied, and the next level up
                    // may then replace it.
                    if (dtoParam.getId().equals(jpaParam.getIdentifier())) {
                        dtoParam.setValue(jpaParam.getValue());
                        found = true;
                        break;
                    }
                }
                // Defaults are applied only at the top of the chain, once no ancestor is left to
                // supply a value. If that top unit's parameter collection is null, no defaults are
                // applied at all.
                if (!found && unit.getParent() == null) {
                    dtoParam.setValue(dtoParam.getDefaultValue());
                }
            }
        }

        // Parent (recursive)
        fill(dtoList, unit.getParent());
    }

    /**
     * A null input returns null, not an empty list. Each entry is treated as a top-level group,
     * with no grouping unit and no parent.
     */
    public List<BranchGroupDTO> createBranchGroupDto(List<BranchGroupJpa> branchGroupJpas) throws QException {

        List<BranchGroupDTO> branchGroupDtos = null;
        if (branchGroupJpas != null) {
            branchGroupDtos = new ArrayList<BranchGroupDTO>();
            for (BranchGroupJpa branchGroupJpa : branchGroupJpas) {
                branchGroupDtos.add(createBranchGroupDto(branchGroupJpa, null, null));
            }
        }
        return branchGroupDtos;
    }

    /**
     * Creates a branch group dto from a branch group jpa.
     * 
     * @param branchGroupJpa a branch group jpa
     * @param groupingUnit not null if the branchGroupJpa in param is a subgroup.
     * @param parent not null if the branchGroupJpa in param is a subgroup.
     * @return a branch group dto.
     * @throws QException
     */
    public BranchGroupDTO createBranchGroupDto(BranchGroupJpa branchGroupJpa, BranchGroupDTO groupingUnit,
            BranchGroupDTO parent)
            throws QException {

        BranchGroupDTO branchGroupDto = new BranchGroupDTO();
        branchGroupDto.setId(branchGroupJpa.getId());
        branchGroupDto.setName(branchGroupJpa.getName());
        branchGroupDto.setDescription(branchGroupJpa.getDescription());
        // The grouping unit is the top of the tree, and subgroups inherit it. Example: G1
        // containing G2, which contains G3, gives all three the grouping unit G1, and G3's parent
        // is G2. The self reference and the parent and subgroup links make the DTO graph cyclic.
        if (groupingUnit == null) {
            // A top-level group is its own grouping unit
            branchGroupDto.setGroupingUnit(branchGroupDto);
            branchGroupDto.setGroupingUnitId(branchGroupDto.getId());
        } else {
            branchGroupDto.setGroupingUnit(groupingUnit);
            branchGroupDto.setGroupingUnitId(groupingUnit.getId());
        }
        branchGroupDto.setParent(parent);
        if (branchGroupJpa.getSubGroups() != null) {
            List<BranchGroupDTO> subGroupDtos = new ArrayList<BranchGroupDTO>();
            for (BranchGroupJpa subGroupJpa : branchGroupJpa.getSubGroups()) {
                // Passes this DTO as the parent, so each subgroup links back to the object being
                // built.
                subGroupDtos.add(createBranchGroupDto(subGroupJpa, branchGroupDto.getGroupingUnit(), branchGroupDto));
            }
            branchGroupDto.setSubGroups(subGroupDtos);
        }
        // Branches in a group are reduced to id and name.
        if (branchGroupJpa.getBranches() != null) {
            List<Branch> branchDtos = new ArrayList<Branch>();
            for (Branch branch : branchGroupJpa.getBranches()) {
                BranchDTO dto = new BranchDTO();
                dto.setId(branch.getId());
                dto.setName(branch.getName());
                branchDtos.add(dto);
            }
            branchGroupDto.setBranches(branchDtos);
        }

        // userNames is always a list, never null; it is empty when the group has no users.
        List<String> userNames = createSmallUserDTOs(branchGroupJpa.getUsers());
        branchGroupDto.setUserNames(userNames);
        return branchGroupDto;
    }

    /**
     * A null or empty user list gives an empty list. Only usernames are kept.
     */
    private List<String> createSmallUserDTOs(List<SystemUserJpa> userJpas) {
        List<String> userNames = new ArrayList<String>();
        if (userJpas != null && userJpas.size() > 0) {
            for (SystemUserJpa userJpa : userJpas) {
                userNames.add(userJpa.getUsername());
            }
        }
        return userNames;
    }

    @Override
    public void setUtf8Util(UTF8Util utf8Util) {
        this.utf8Util = utf8Util;
    }

}
