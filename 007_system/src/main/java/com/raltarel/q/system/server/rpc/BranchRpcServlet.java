/*
 * Serves the branch administration screens over GWT RPC. It loads, saves and deletes branches,
 * branch groups and their hierarchy, and builds the drop-down data the client needs: profiles,
 * agents, units, queues, services, ticket templates and time zones. Each public method forwards to
 * an injected manager and converts the returned DTOs into UI objects, through the mappers or the
 * private converters at the bottom of the class. Server failures are turned into QGwtException
 * carrying a message key and an error code; methods that catch any Exception send -1 as the code.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.q.system.client.rpc.BranchRpc;
import com.raltarel.q.system.server.mapper.BranchMapper;
import com.raltarel.q.system.server.rpc.util.DtoToUiUtil;
import com.raltarel.q.system.shared.branch.BranchProfileSelectionUI;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.q.system.shared.domain.QAgentUI;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.cfm.manager.BranchProfileManager;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParamFilterUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.units.SelectItemUIFactory;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a servlet at /System/branches; the GWT client's BranchRpc proxy posts its calls to
 * this URL.
 */
@WebServlet(name = "branchService", urlPatterns = "/System/branches")
public class BranchRpcServlet extends RemoteServiceServlet implements BranchRpc {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(BranchRpcServlet.class);

    private BranchManager branchManager;
    private BranchGroupManager branchGroupManager;
    /**
     * Created once per servlet instance and shared by all requests. The same goes for dtoToUiUtil
     * below.
     */
    private BranchMapper branchMapper = new BranchMapper();
    private BranchProfileManager branchProfileManager;
    private AgentManager queueEngineManager;
    private SelectItemUIFactory selectItemUIFactory;
    private PublishConfigurationManager publishConfigurationManager;
    private LicenseManager licenseManager;
    private SurfaceApplicationManager surfaceApplicationManager;
    private DtoToUiUtil dtoToUiUtil = new DtoToUiUtil();

    @Override
    public List<BranchListRowUI> getBranches() throws QGwtException {
        // The QException handler keeps the server's error code, while any other failure reaches
        // the client only as a generic key with code -1.
        try {
            List<BranchListBranch> foundBranches = branchManager.findBranchListBranches();
            List<BranchListRowUI> listBranches = new ArrayList<>();
            // Each list entry is converted on its own, so the result keeps the manager's order and
            // size.
            for (BranchListBranch branchDto : foundBranches) {
                BranchListRowUI branchUi = branchMapper.convertBranchListBranch(branchDto);
                listBranches.add(branchUi);
            }
            return listBranches;
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch.branches", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public BranchUI saveBranch(BranchUI branch) throws QGwtException {
        // An exception thrown inside one catch clause is not caught by a later sibling catch. So
        // the QGwtExceptions raised in the QException branch reach the client unchanged and are
        // not replaced by the generic handler below.
        try {
            BranchDTO branchToSave = branchMapper.toBranchDto(branch);
            BranchDTO savedBranch = branchManager.saveBranch(branchToSave);
            return branchMapper.fromBranchDto(savedBranch);
        } catch (QException error) {
            // E5001 is reported as a validation failure. E2008 is told apart by its first
            // parameter.
            if (error.getQExceptionCode().equals(QExceptionCode.E5001)) {
                throw new QGwtException("error.validation.failed", error.getErrorCode());
            } else if (error.getQExceptionCode().equals(QExceptionCode.E2008)) {
                // Reads parameter 0 without checking the size, so the E2008 path expects the
                // exception to carry at least one parameter. For example, a parameter "name"
                // selects the duplicate-name key.
                if (error.getParameters().get(0).equals("branchprefix")) {
                    throw new QGwtException("error.failedToSave.duplicate.prefix", error.getErrorCode());
                } else if (error.getParameters().get(0).equals("name")) {
                    throw new QGwtException("error.failedToSave.duplicate.name", error.getErrorCode());
                } else {
                    throw new QGwtException("error.failedToSave", error.getErrorCode());
                }

            } else {
                throw new QGwtException("error.failedToSave.branch", error.getErrorCode());
            }
        } catch (Exception error) {
            throw new QGwtException("error.failedToSave.branch", -1);
        }
    }

    @Override
    public BranchUI getBranch(Integer branchId) throws QGwtException {
        try {
            // The branch id is passed through as given. Both failure paths log at info level
            // before wrapping.
            return branchMapper.fromBranchDto(branchManager.getBranch(branchId));
        } catch (QException error) {
            log.info("QException: " + error.getMessage());
            throw new QGwtException("error.failedToFetch.branch", error.getErrorCode());
        } catch (Exception error) {
            log.info("Exception: " + error.getMessage());
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public List<BranchParameterUI> getBranchParameters() throws QGwtException {
        // Only QException is caught here. Any other runtime failure leaves the method unwrapped.
        try {
            List<BranchParameterDTO> branchParameterDtos = branchManager.getBranchParameters();
            return branchMapper.fromBranchParameterDto(branchParameterDtos);

        } catch (QException qe) {
            log.info("QException: " + qe.getMessage());
            throw new QGwtException("error.failedToFetch.branchParameters", qe.getErrorCode());
        }
    }

    @Override
    public void deleteBranch(Integer branchId, boolean removeAssignedUsers) throws QGwtException {
        // Publish data is removed before the branch itself. If that removal fails, the method
        // throws and the branch delete is never attempted.
        try {
            publishConfigurationManager.removeBranchPublish(branchId);
        } catch (QException e) {
            throw new QGwtException("error.failedToDelete.branchconfig.depends", e.getErrorCode());
        }

        try {
            // The flag picks between two manager calls. One also detaches the branch from its
            // assigned users; the other fails when dependants exist.
            if (removeAssignedUsers) {
                branchManager.deleteBranchAndRemoveFromAssignedUsers(branchId);
            } else {
                branchManager.deleteBranch(branchId);
            }
        } catch (QException error) {
            log.info("Delete branch failed " + error.getMessage() + " " + error.getErrorCode());
            // For E5003, a first parameter "users" means users are still assigned. Any other
            // parameter is reported as a generic dependency.
            if (error.getQExceptionCode().equals(QExceptionCode.E5003)) {
                if (error.getParameters().get(0).equals("users")) {
                    throw new QGwtException("error.failedToDelete.branch.usersAssigned", error.getErrorCode());
                } else {
                    throw new QGwtException("error.failedToDelete.branch.depends", error.getErrorCode());
                }
            } else
                throw new QGwtException("error.failedToDelete.branch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public List<String> getTimeZones() {
        // String.matches needs the whole ID to match. "Europe/Paris" and "Etc/GMT+5" are kept,
        // while "US/Eastern" and "UTC" are dropped.
        String TIMEZONE_ID_PREFIXES = "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*";
        String TIMEZONE_GMT_PREFIXES = "^Etc/GMT.*";
        String[] tz = TimeZone.getAvailableIDs();
        List<String> timezones = new ArrayList<>();
        for (String timezone : tz) {
            if (timezone.matches(TIMEZONE_ID_PREFIXES) || timezone.matches(TIMEZONE_GMT_PREFIXES)) {
                timezones.add(timezone);
            }
        }
        // Only the filtered IDs are sorted, alphabetically.
        Collections.sort(timezones);
        String systemDefaultTimeZone = TimeZone.getDefault().getID();
        // The JVM default zone is added after sorting, so it is always the last entry. It is added
        // without checking the list, so a default such as "Europe/Paris" also appears in its
        // sorted place.
        timezones.add(systemDefaultTimeZone);
        return timezones;
    }

    @Override
    public List<BranchUnitUI> getBranchUnits(Integer branchId, Integer branchProfileId, Integer equipmentProfileId) throws QGwtException {
        try {
            // Both profile ids narrow the units the manager returns. The "branch" string is passed
            // on to the transform unchanged.
            List<BranchUnitDTO> branchDtos = branchManager.getBranchUnits(branchId, branchProfileId, equipmentProfileId);
            return dtoToUiUtil.transformBranchUnits(branchDtos, "branch");
        } catch (QException error) {
            // E1020 is reported as a branch profile fetch failure. Every other QException code
            // counts as a unit fetch failure.
            if (error.getQExceptionCode().equals(QExceptionCode.E1020)) {
                throw new QGwtException("error.failedToFetch.branchProfile", error.getErrorCode());
            } else {
                throw new QGwtException("error.failedToFetch.branchUnits", error.getErrorCode());
            }
        } catch (Exception error) {
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public BranchSelectionsUI getSelections() throws QGwtException {
        try {
            // Branch profiles are loaded and added before the agents. A QException from either
            // call drops the partly built selections.
            BranchSelectionsUI selections = new BranchSelectionsUI();
            List<OperationProfileDto> branchProfiles = branchProfileManager.getBranchProfiles();
            populateBranchProfileSelections(selections, branchProfiles);
            List<QAgentDTO> queueEngines = queueEngineManager.getAgents();
            populateQueueEngineSelections(selections, queueEngines);
            return selections;
        } catch (QException e) {

            // The original error code is not passed on here; the client always receives -1.
            throw new QGwtException("error.failedToFetch.branchSelections", -1);
        }
    }

    @Override
    public List<BranchListRowUI> getBranchesForBranchProfile(Integer branchProfileId) throws QGwtException {
        try {
            // Same conversion as getBranches, but limited to branches that use the given branch
            // profile.
            List<BranchListBranch> branches = branchManager.findBranchListBranchesByBranchProfile(branchProfileId);
            List<BranchListRowUI> listBranches = new ArrayList<>();
            for (BranchListBranch branch : branches) {
                BranchListRowUI branchUi = branchMapper.convertBranchListBranch(branch);
                listBranches.add(branchUi);
            }

            return listBranches;
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch.branchesForBranchProfile", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public void publishConfiguration(Integer branchId) throws QGwtException {
        try {
            // getBranch is called first to check the enabled flag. A disabled branch is only
            // logged: the method returns normally and the client gets no error.
            if (!branchManager.getBranch(branchId).isEnabled()) {
                log.error("Branch publish error: Branch {} is not active and cannot be published", branchId);
            } else {
                publishConfigurationManager.publishBranch(branchId);
            }
        } catch (QException error) {
            log.error("Branch publish error: " + error.getMessage());
            // The error code becomes part of the message key. For example, code 42 gives
            // "error.gui.failed.to.publish.42", and the exception's parameters are passed along
            // for the message.
            throw new QGwtException("error.gui.failed.to.publish." + error.getErrorCode(), error.getErrorCode(), error.getParameters());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<BranchGroupUI> getBranchGroups() throws QGwtException {
        try {
            List<BranchGroupDTO> branchGroupDtos = branchGroupManager.getBranchGroupDtos();
            // A null list from the manager is reported as a missing hierarchy rather than
            // converted. An empty list converts to an empty result.
            if (branchGroupDtos == null) {
                throw new QGwtException("gui.failure.no.branch.hierarchy", -1);
            } else {
                return convertBranchGroupDtoToUi(branchGroupDtos);
            }
        } catch (QException e) {
            // The manager's error code is dropped, and the client gets -1 with a generic key.
            throw new QGwtException("some.message.key", -1);
        }
    }

    @Override
    public void deleteBranchGroup(Integer branchGroupId) throws QGwtException {
        try {
            branchGroupManager.deleteBranchGroup(branchGroupId);
        } catch (QException e) {
            throw new QGwtException("error.gui.failed.to.delete.branchgroup", e.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<BranchGroupUI> saveBranchHierarchy(List<BranchGroupUI> branchGroups) throws QGwtException {
        try {
            // A null list skips both the save and the event, and null is returned.
            if (branchGroups != null) {
                List<BranchGroupDTO> branchGroupDtos = convertBranchGroupUiToDto(branchGroups);
                // The save returns the names of the users it affected. Only after it succeeds are
                // those users sent the hierarchy update event.
                Set<String> affectedUsers = branchGroupManager.saveBranchHierarchy(branchGroupDtos);
                branchGroupManager.sendEventBranchHierarchyUpdate(affectedUsers);
            }
            // Returns the client's own list as received, not a reloaded copy, so ids assigned
            // during the save are not reflected.
            return branchGroups;
        } catch (QException e) {
            log.error(e.getMessage());
            throw new QGwtException("error.gui.failedToUpdate.branchHierarchy", e.getErrorCode());
        }
    }

    private void populateBranchProfileSelections(BranchSelectionsUI selections, List<OperationProfileDto> branchProfiles) {
        // Each branch profile is registered under its id. Its equipment profiles are then added
        // with that id, which links every equipment profile to its owning branch profile.
        // getEquipmentProfiles must return a non-null list.
        for (OperationProfileDto branchProfile : branchProfiles) {
            BranchProfileSelectionUI branchProfileSelection = new BranchProfileSelectionUI();
            branchProfileSelection.setName(branchProfile.getName());
            selections.addBranchProfile(branchProfile.getId(), branchProfileSelection);
            for (EquipmentProfileDto equipmentProfile : branchProfile.getEquipmentProfiles()) {
                selections.addEquipmentProfile(equipmentProfile.getId(), equipmentProfile.getName(), branchProfile.getId());
            }
        }
    }

    /**
     * Copies each agent's id and name into a new QAgentUI. The status is chosen from
     * isJiqlConnected.
     */
    private void populateQueueEngineSelections(BranchSelectionsUI selections, List<QAgentDTO> queueEngines) {
        for (QAgentDTO queueEngine : queueEngines) {
            QAgentUI agent = new QAgentUI();
            agent.setHostId(queueEngine.getId());
            agent.setName(queueEngine.getName());

            if (queueEngine.isJiqlConnected()) {
                agent.setStatus(QAgentUI.Status.CONNECTED);
            } else {
                agent.setStatus(QAgentUI.Status.DISCONNECTED);
            }

            // Adds to the list held by selections, so that list must already exist when the object
            // is created.
            selections.getQAgents().add(agent);
        }
    }

    @EJB
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @EJB
    public void setBranchGroupManager(BranchGroupManager branchGroupManager) {
        this.branchGroupManager = branchGroupManager;
    }

    @EJB
    public void setBranchProfileManager(BranchProfileManager branchProfileManager) {
        this.branchProfileManager = branchProfileManager;
    }

    @EJB
    public void setQueueEngineManager(AgentManager queueEngineManager) {
        this.queueEngineManager = queueEngineManager;
    }

    @EJB
    public void setSelectItemUIFactory(SelectItemUIFactory selectItemUIFactory) {
        this.selectItemUIFactory = selectItemUIFactory;
    }

    @EJB
    public void setPublishConfigurationManager(PublishConfigurationManager publishConfigurationManager) {
        this.publishConfigurationManager = publishConfigurationManager;
    }

    @EJB
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @EJB
    public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }

    @Override
    public List<SelectItemUI> getSurfaceApplications(Integer branchProfileId, UnitParameterUI param) throws QGwtException {
        try {

            // Client filters are converted to DTOs before the call. A null param causes a
            // NullPointerException, which the generic handler below turns into code -1.
            return convert(selectItemUIFactory.getSurfaceApplications(branchProfileId, toDtoFilters(param.getFilters())));
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch.surfaceApplications", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
    }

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

    @Override
    public List<SelectItemUI> getWorkProfiles(Integer branchProfileId, UnitParameterUI param) throws QGwtException {
        try {
            // The branch profile id alone selects the work profiles; param is not read.
            return convert(selectItemUIFactory.getWorkProfiles(branchProfileId));
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch.workProfiles", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
    public List<SelectItemUI> getUnitOfType(String typeAsString, Integer equipmentProfileId, UnitParameterUI param) throws QGwtException {
        try {
            // The type string is passed through unparsed, along with the equipment profile id and
            // the converted filters.
            return convert(selectItemUIFactory.getUnitOfType(typeAsString, equipmentProfileId, toDtoFilters(param.getFilters())));
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch.unitOfType", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
    public List<SelectItemUI> getTicketTemplates() throws QGwtException {
        // The result list is created before the try, but if the fetch fails nothing partly filled
        // is returned.
        List<SelectItemUI> retList = new ArrayList<>();
        try {

            List<SurfaceDto> ticketTemplates = surfaceApplicationManager.getTicketTemplates();
            for (SurfaceDto dto : ticketTemplates) {
                // The label is the template name and the value is the id as a string, so id 7
                // becomes "7".
                retList.add(new SelectItemUI(dto.getName(), dto.getId() + ""));
            }
            return retList;
        } catch (QException e) {
            throw new QGwtException("error.gui.service.failed.to.retrieve.ticket.layouts", e.getErrorCode());
        } catch (Exception e) {
            throw new UnknownUiException();
        }
    }

    @Override
    public List<SelectItemUI> getUnitIdentifiers(String typeAsString, Integer branchId, Integer equipmentProfileId) throws QGwtException {
        try {
            // Only "SERVICE_POINT" returns identifiers; any other type returns an empty list.
            // Switching on a null string throws NullPointerException, which this method does not
            // catch.
            switch (typeAsString) {
            case "SERVICE_POINT":
                List<UnitIdentifierDTO> branchUnitIdentifiers = branchManager.getBranchUnitIdentifiers(branchId, equipmentProfileId,
                        UnitType.SERVICE_POINT);
                return getSelectItems(branchUnitIdentifiers);
            default:
                return new ArrayList<SelectItemUI>();
            }

        } catch (QException error) {
            // The type and branch id become message parameters, with a null id spelled "null". For
            // example: {"SERVICE_POINT", "null"}.
            String[] params = { typeAsString, branchId == null ? "null" : branchId.toString() };
            throw new QGwtException("error.failedToFetch.branchUnitIdentifiers", error.getErrorCode(), params);
        }
    }

    private List<SelectItemUI> getSelectItems(List<UnitIdentifierDTO> identifiers) {
        List<SelectItemUI> selectItems = new ArrayList<>();
        for (UnitIdentifierDTO identifierItem : identifiers) {
            // The value is the identifier's id as text, so every identifier must have a non-null
            // id.
            SelectItemUI selectItem = new SelectItemUI(identifierItem.getName(), identifierItem.getId().toString());
            selectItems.add(selectItem);
        }
        return selectItems;
    }

    /**
     * Maps each label and value pair one to one and keeps the input order.
     */
    private List<SelectItemUI> convert(List<SelectItemDto> dtoList) {
        List<SelectItemUI> uiList = new ArrayList<>();
        for (SelectItemDto dto : dtoList) {
            uiList.add(new SelectItemUI(dto.getLabel(), dto.getValue()));
        }
        return uiList;
    }

    private List<UnitParamFilterDTO> toDtoFilters(List<UnitParamFilterUI> filters) {
        List<UnitParamFilterDTO> dtoList = new ArrayList<>();
        // A null filter list gives an empty list, so callers always pass a non-null list to the
        // factory.
        if (filters == null) {
            return dtoList;
        }
        for (UnitParamFilterUI ui : filters) {
            dtoList.add(new UnitParamFilterDTO(ui.getField(), ui.getValue()));
        }
        return dtoList;
    }

    /**
     * Top-level entry: each root group is converted with no grouping unit and no parent, so each
     * root becomes its own grouping unit.
     */
    private List<BranchGroupUI> convertBranchGroupDtoToUi(List<BranchGroupDTO> branchGroupDtos) {
        List<BranchGroupUI> result = new ArrayList<>();
        for (BranchGroupDTO branchGroupDto : branchGroupDtos) {
            result.add(convertBranchGroupDtoToUi(branchGroupDto, null, null));
        }
        return result;
    }

    private BranchGroupUI convertBranchGroupDtoToUi(BranchGroupDTO branchGroupDto, BranchGroupUI groupingUnit, BranchGroupUI parent) {
        BranchGroupUI branchGroupUi = new BranchGroupUI();
        branchGroupUi.setId(branchGroupDto.getId());
        branchGroupUi.setName(branchGroupDto.getName());
        // A null description becomes an empty string, so the client never receives null here.
        if (branchGroupDto.getDescription() == null) {
            branchGroupUi.setDescription("");
        } else {
            branchGroupUi.setDescription(branchGroupDto.getDescription());
        }
        // The grouping unit is the root of the tree. For root A with child B and grandchild C, all
        // three get A as grouping unit, while the parents are null, A and B.
        if (groupingUnit == null) {
            branchGroupUi.setGroupingUnit(branchGroupUi);
        } else {
            branchGroupUi.setGroupingUnit(groupingUnit);
        }
        branchGroupUi.setParent(parent);
        // The user list is always set, and is empty when the DTO has no user names. Subgroups and
        // branches below stay unset when the DTO's lists are null.
        List<String> branchGroupUsers = new ArrayList<>();
        if (branchGroupDto.getUserNames() != null) {
            for (String userName : branchGroupDto.getUserNames()) {
                branchGroupUsers.add(userName);
            }
        }
        branchGroupUi.setAssignedUsers(branchGroupUsers);

        if (branchGroupDto.getSubGroups() != null) {
            List<BranchGroupUI> subGroupUis = new ArrayList<>();
            for (BranchGroupDTO subGroupDto : branchGroupDto.getSubGroups()) {
                // Recursion passes this node's grouping unit down unchanged and this node as the
                // parent, which builds the two-way links shown in the example above.
                subGroupUis.add(convertBranchGroupDtoToUi(subGroupDto, branchGroupUi.getGroupingUnit(), branchGroupUi));
            }
            branchGroupUi.setSubGroups(subGroupUis);
        }

        if (branchGroupDto.getBranches() != null) {
            List<BranchListRowUI> branchUis = new ArrayList<>();
            for (Branch branchDto : branchGroupDto.getBranches()) {
                // Each branch is cast to BranchDTO, so the group must contain only BranchDTO
                // instances or a ClassCastException results.
                branchUis.add(branchMapper.dtoToRowUi((BranchDTO) branchDto));
            }
            branchGroupUi.setBranches(branchUis);
        }

        return branchGroupUi;
    }

    /**
     * Unlike the DTO-to-UI direction, a null input list here gives an empty list.
     */
    private List<BranchGroupDTO> convertBranchGroupUiToDto(List<BranchGroupUI> branchGroupUis) {
        List<BranchGroupDTO> branchGroupDtos = new ArrayList<>();
        if (branchGroupUis != null) {
            for (BranchGroupUI branchGroupUi : branchGroupUis) {
                branchGroupDtos.add(convertBranchGroupUiToDto(branchGroupUi));
            }
        }
        return branchGroupDtos;
    }

    /**
     * The inverse of the DTO-to-UI converter. Object links to the grouping unit and parent become
     * ids, and nested subgroups are converted recursively.
     */
    private BranchGroupDTO convertBranchGroupUiToDto(BranchGroupUI branchGroupUi) {
        BranchGroupDTO branchGroupDto = new BranchGroupDTO();
        log.debug("Coverting branch group " + branchGroupUi.getId() + " " + branchGroupUi.getName());
        branchGroupDto.setId(branchGroupUi.getId());
        branchGroupDto.setName(branchGroupUi.getName());
        branchGroupDto.setDescription(branchGroupUi.getDescription());
        // Only the ids are copied. A group with no grouping unit or parent leaves those ids unset.
        if (branchGroupUi.getGroupingUnit() != null) {
            branchGroupDto.setGroupingUnitId(branchGroupUi.getGroupingUnit().getId());
        }
        if (branchGroupUi.getParent() != null) {
            branchGroupDto.setParentId(branchGroupUi.getParent().getId());
        }
        List<Branch> branchDtos = new ArrayList<>();
        if (branchGroupUi.getBranches() != null) {
            // Branches are reduced to id and name. No other branch field is sent with the
            // hierarchy save.
            for (BranchListRowUI branchUi : branchGroupUi.getBranches()) {
                BranchDTO branchDto = new BranchDTO();
                branchDto.setId(branchUi.getId());
                branchDto.setName(branchUi.getName());
                branchDtos.add(branchDto);
            }
        }
        // The branch and subgroup lists are always set, and are empty rather than null when the UI
        // has none.
        branchGroupDto.setBranches(branchDtos);
        List<BranchGroupDTO> subGroupDtos = new ArrayList<>();
        if (branchGroupUi.getSubGroups() != null) {
            for (BranchGroupUI subGroupUi : branchGroupUi.getSubGroups()) {
                subGroupDtos.add(convertBranchGroupUiToDto(subGroupUi));
            }
        }
        branchGroupDto.setSubGroups(subGroupDtos);
        return branchGroupDto;
    }

    @Override
    public boolean checkLicense() {
        try {
            // Any QException from the license check gives false. Other exceptions are not caught
            // and propagate to the caller.
            licenseManager.checkLicense();
            return true;
        } catch (QException e) {
            return false;
        }
    }

}
