/*
 * Turns the agent, branch, unit type, unit, device type, device and device controller parts of an
 * incoming device event into dimension rows: each method fills a fresh row object from the event
 * and hands it to a repository or DAO, returning the stored row so its id can be used as a key.
 * The methods feed each other's keys, so callers resolve in order: branch and unit type before the
 * unit, device type and unit before the device, and a device controller before any unit that
 * should link to it. Apart from the injected repositories and the DAO it holds no state, and the
 * loader methods at the end only read rows by key or origin id.
 */
package com.raltarel.qp.stat.monitoring.unitevent;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.event.Agent;
import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.event.device.Device;
import com.raltarel.qp.stat.event.device.DeviceControllerInformation;
import com.raltarel.qp.stat.event.device.DeviceInformation;
import com.raltarel.qp.stat.event.device.Unit;
import com.raltarel.qp.stat.json.SmallBranch;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlVersion;
import com.raltarel.qp.stat.monitoring.agent.repository.DimAgentRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimBranchRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimJiqlVersionRepository;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDevice;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceController;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnit;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnitType;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceTypeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimUnitRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimUnitTypeRepository;
import com.raltarel.qp.stat.shared.util.DimEventUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Resolves the agent, branch, unit, device and device controller dimensions that device events
 * refer to, creating or versioning the rows from the event data where needed.
 */
@Component
public class StatDeviceEventUtil {

    @Autowired
    private DimAgentRepository dimAgentRepository;
    @Autowired
    private DimJiqlVersionRepository dimJiqlVersionRepository;
    /**
     * Two branch accessors are injected: dimBranchDAO is used here to find or create branch rows
     * from event data, and dimBranchRepository only to load a branch by key.
     */
    @Autowired
    private DimBranchDAO dimBranchDAO;
    @Autowired
    private DimBranchRepository dimBranchRepository;
    @Autowired
    private DimUnitTypeRepository dimUnitTypeRepository;
    @Autowired
    private DimUnitRepository dimUnitRepository;
    @Autowired
    private DimDeviceTypeRepository dimDeviceTypeRepository;
    @Autowired
    private DimDeviceRepository dimDeviceRepository;
    @Autowired
    private DimDeviceControllerRepository dimDeviceControllerRepository;

    /**
     * The current agent row with this JIQL (origin) id, or null when stat does not know the agent.
     */
    public DimAgent getDimAgent(String agentOriginId) {
        return dimAgentRepository.getAgent(agentOriginId);
    }

    public DimAgent getDimAgent(DeviceInformation deviceInformation) {
        return getDimAgent(deviceInformation.getAgent());
    }

    /**
     * Creates or updates the agent row from the agent data of the event (JIQL id, name, host and
     * JIQL version).
     */
    public DimAgent getDimAgent(Agent agent) {
        DimAgent dimAgent = new DimAgent();
        dimAgent.setOriginId(agent.getJiqlId());
        dimAgent.setName(agent.getName());
        dimAgent.setHost(agent.getHost());
        // Without a version the agent keeps a null JIQL version key, and no version row is looked
        // up or created.
        if (agent.getVersion() != null) {
            DimJiqlVersion jiqlVersion = new DimJiqlVersion();
            jiqlVersion.setVersion(agent.getVersion());
            // The version row is resolved before the agent is saved, because the agent row stores
            // only that row's id.
            dimAgent.setJiqlVersionKey(dimJiqlVersionRepository.getOrCreateVersion(jiqlVersion).getId());
        }
        // Returns the repository's row rather than the local dimAgent, so the caller gets the id
        // the repository assigns or finds.
        return dimAgentRepository.getCreateOrUpdateAgent(dimAgent);
    }

    public DimBranch getDimBranch(Branch branch) {
        SmallBranch smallBranch = new SmallBranch();
        // Calls longValue() on the event's branch id, so a null id fails here with a
        // NullPointerException.
        smallBranch.setId(branch.getId().longValue());
        smallBranch.setName(branch.getName());
        // The first argument is always the constant DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID
        // rather than anything from the event, and SmallBranch carries only id and name, so the
        // lookup can vary only with those two values.
        return dimBranchDAO.findOrCreateDimension(DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID, smallBranch);
    }

    public DimUnitType getDimUnitType(DeviceInformation deviceInformation) {
        DimUnitType unitType = new DimUnitType();
        // Only the unit type name from the event goes into the lookup; the row's id comes back
        // from the repository.
        unitType.setName(deviceInformation.getUnit().getUnitType());
        return dimUnitTypeRepository.getOrCreateUnitType(unitType);
    }

    /**
     * The unit's origin id is the unit id of the event; it is linked to the current row of its
     * device controller when stat knows that controller.
     */
    public DimUnit getOrCreateDimUnit(DeviceInformation deviceInformation, DimUnitType unitType, DimBranch branch) {
        Unit unit = deviceInformation.getUnit();
        DimUnit dimUnit = new DimUnit();
        dimUnit.setOriginId(unit.getId());
        dimUnit.setLogicId(unit.getLogicId());
        dimUnit.setUnitId(unit.getUnitId());
        dimUnit.setName(unit.getName());
        dimUnit.setTemplate(unit.getTemplate());
        // Only the ids of branch and unitType are copied, so both must already be stored rows; a
        // null branch or unitType throws here.
        dimUnit.setBranchKey(branch.getId());
        dimUnit.setUnitTypeKey(unitType.getId());
        // When the event names no controller this is skipped and deviceControllerKey stays null.
        if (unit.getDeviceControllerId() != null) {
            DimDeviceController deviceController = dimDeviceControllerRepository.getDeviceController(unit.getDeviceControllerId());
            // An unknown controller is not created here: the unit is saved without the link, so
            // the controller must be stored first by getOrCreateDimDeviceController for the key to
            // be set.
            if (deviceController != null) {
                dimUnit.setDeviceControllerKey(deviceController.getId());
            }
        }
        // The returned row's id is what getOrCreateDimDevice stores as the device's unit key.
        return dimUnitRepository.getOrCreateUnit(dimUnit);
    }

    public DimDeviceType getDimDeviceType(DeviceInformation deviceInformation) {
        DimDeviceType deviceType = new DimDeviceType();
        deviceType.setName(deviceInformation.getDevice().getDeviceType());
        return dimDeviceTypeRepository.getOrCreateDeviceType(deviceType);
    }

    public DimDevice getOrCreateDimDevice(DeviceInformation deviceInformation, DimDeviceType deviceType, DimUnit unit) {
        Device device = deviceInformation.getDevice();
        DimDevice dimDevice = new DimDevice();
        // The event's device id becomes the origin id, the value loadExistingDimDevice takes to
        // find a device.
        dimDevice.setOriginId(device.getId());
        dimDevice.setLogicId(device.getLogicId());
        dimDevice.setName(device.getName());
        dimDevice.setIp(device.getIp());
        dimDevice.setFirmwareVersion(device.getFirmwareVersion());
        // Both keys come from rows resolved beforehand, e.g. by getDimDeviceType and
        // getOrCreateDimUnit; a null deviceType or unit throws.
        dimDevice.setDeviceTypeKey(deviceType.getId());
        dimDevice.setUnitKey(unit.getId());
        return dimDeviceRepository.getOrCreateDevice(dimDevice);
    }

    /**
     * A device controller is identified by the id of its unit.
     */
    public DimDeviceController getOrCreateDimDeviceController(DeviceControllerInformation deviceControllerInformation, DimBranch branch) {
        Unit unit = deviceControllerInformation.getUnit();
        DimDeviceController deviceController = new DimDeviceController();
        // The controller's origin id is its own unit's id; getOrCreateDimUnit looks controllers up
        // by a unit's deviceControllerId.
        deviceController.setOriginId(unit.getId());
        deviceController.setUnitId(unit.getUnitId());
        deviceController.setName(unit.getName());
        deviceController.setTemplate(unit.getTemplate());
        // Only the branch's id is stored, so the branch must be resolved first, e.g. by
        // getDimBranch.
        deviceController.setBranchKey(branch.getId());
        return dimDeviceControllerRepository.getOrCreateDeviceController(deviceController);
    }

    /**
     * Takes an origin id, whereas loadExistingDimUnit and loadExistingDimBranch take row keys.
     */
    public DimDevice loadExistingDimDevice(Long deviceOriginId) {
        return dimDeviceRepository.getDevice(deviceOriginId);
    }

    /**
     * The unit row with this key, or null when there is none.
     */
    public DimUnit loadExistingDimUnit(Long unitKey) {
        // Catches only EmptyResultDataAccessException, which Spring's data access layer throws
        // when a query expecting one row finds none, and maps it to null; any other exception
        // still propagates.
        try {
            return dimUnitRepository.getById(unitKey);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Loads through dimBranchRepository by key, not through the dimBranchDAO that getDimBranch
     * uses.
     */
    public DimBranch loadExistingDimBranch(Long branchKey) {
        return dimBranchRepository.getExistingBranch(branchKey);
    }
}
