/*
 * Reconciles the stored dimension records for one agent's branch with the configuration that
 * branch publishes. handlePublishEvent takes a PublishEvent and collects three pairs of id sets,
 * for device controllers, units and devices. In each pair one set is already recorded for the
 * branch and one is resolved or created from the event through StatDeviceEventUtil. Ids recorded
 * but missing from the event are closed and, for devices and controllers, given a removed current
 * status. Devices and controllers listed in the event get a configured current status when they
 * have none or are marked removed.
 */
package com.raltarel.qp.stat.monitoring.unitevent;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.device.DeviceControllerInformation;
import com.raltarel.qp.stat.event.device.DeviceInformation;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimBranchAgent;
import com.raltarel.qp.stat.monitoring.agent.repository.DimAgentRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimBranchRepository;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceControllerStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDevice;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceController;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnit;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnitType;
import com.raltarel.qp.stat.monitoring.unitevent.repository.AsfDeviceControllerStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.AsfDeviceStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimUnitRepository;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under this name; every collaborator except dimBranchDAO is injected
 * through the setters below.
 */
@Component("statDevicePublishEventManager")
public class StatDevicePublishEventManagerBean {

	private static final Logger log = LoggerFactory.getLogger(StatDevicePublishEventManagerBean.class);

	/**
	 * Resolves or creates dimension rows (agent, branch, unit, unit type, device, device type,
	 * controller) from event data; every event-side id in this class comes from it.
	 */
	StatDeviceEventUtil deviceEventUtil;

	private DimDeviceRepository dimDeviceRepository;
	private DimUnitRepository dimUnitRepository;
	private DimDeviceControllerRepository dimDeviceControllerRepository;
	private DimAgentRepository dimAgentRepository;
	private DimBranchRepository dimBranchRepository;
	private DimDeviceStatusRepository dimDeviceStatusRepository;
	/**
	 * Holds the current-status rows for devices, read and written by origin id.
	 */
	private AsfDeviceStatusRepository asfDeviceCurrentStatusRepository;
    /**
     * Holds the current-status rows for device controllers, the counterpart of
     * asfDeviceCurrentStatusRepository.
     */
    private AsfDeviceControllerStatusRepository dimDeviceControllerCurrentStatusRepository;
    private DimDeviceControllerStatusRepository dimDeviceControllerStatusRepository;

    @Autowired
	private DimBranchDAO dimBranchDAO;

	@Autowired
	public void setStatDeviceEventUtil(StatDeviceEventUtil deviceEventUtil) {
		this.deviceEventUtil = deviceEventUtil;
	}

	@Autowired
	public void setDimAgentRepository(DimAgentRepository dimAgentRepository) {
		this.dimAgentRepository = dimAgentRepository;
	}

	@Autowired
	public void setDimBranchRepository(DimBranchRepository dimBranchRepository) {
		this.dimBranchRepository = dimBranchRepository;
	}

	@Autowired
	public void setDimDeviceRepository(DimDeviceRepository dimDeviceRepository) {
	   this.dimDeviceRepository = dimDeviceRepository;
	}

	@Autowired
	public void setDimUnitRepository(DimUnitRepository dimUnitRepository) {
		this.dimUnitRepository = dimUnitRepository;
	}

	@Autowired
	public void setDimDeviceStatusRepository(DimDeviceStatusRepository dimDeviceStatusRepository) {
	   this.dimDeviceStatusRepository = dimDeviceStatusRepository;
	}

	@Autowired
	public void setAsfDeviceCurrentStatusRepository(AsfDeviceStatusRepository asfDeviceCurrentStatusRepository) {
	   this.asfDeviceCurrentStatusRepository = asfDeviceCurrentStatusRepository;
    }

	 @Autowired
	 public void setDimDeviceControllerRepository(DimDeviceControllerRepository dimDeviceControllerRepository) {
	     this.dimDeviceControllerRepository = dimDeviceControllerRepository;
	 }

	 @Autowired
     public void setDimDeviceControllerCurrentStatusRepository(AsfDeviceControllerStatusRepository dimDeviceControllerCurrentStatusRepository) {
       this.dimDeviceControllerCurrentStatusRepository = dimDeviceControllerCurrentStatusRepository;
     }

	 @Autowired
	 public void setDimDeviceControllerStatusRepository(DimDeviceControllerStatusRepository dimDeviceControllerStatusRepository) {
	   this.dimDeviceControllerStatusRepository = dimDeviceControllerStatusRepository;
	 }

	/**
	 * Controllers are handled first, and their event-side rows are created there before
	 * setDimDeviceControllerConfiguredStatus looks them up. Likewise getDevicesFromEvent creates
	 * device rows before setDimDeviceConfiguredStatus fetches them by the event's device id.
	 * Closing units and devices comes last, so only ids found neither in the event nor among rows
	 * just created are ended. Exceptions from the util or repositories propagate to the caller.
	 */
	public void handlePublishEvent(PublishEvent event) throws Throwable {

		if (log.isDebugEnabled()) {
			log.debug("Publish event received: " + event.toString());
		}

		String jiqlId = event.getAgent().getJiqlId();
		// The branch id is narrowed with intValue and then widened to a Long, so getBranch can
		// compare it with Long.equals against the Long origin ids; a Long never equals an Integer.
		Long branchId = (long) event.getBranch().getId().intValue();

        handleDeviceControllersInPublishEvent(event, jiqlId, branchId);

		Set<Long> unitsInStat = getUnitsFromStat(jiqlId, branchId);
		Set<Long> devicesInStat = getDevicesFromStat(unitsInStat);

		Set<Long> unitsFromEvent = getUnitsFromEvent(event);
		Set<Long> devicesFromEvent = getDevicesFromEvent(event);

		setDimDeviceControllerConfiguredStatus(jiqlId, event.getBranch(), event);
		setDimDeviceConfiguredStatus(jiqlId, event.getBranch(), event);

        // The unit and device stat-side sets were read before the event-side calls could create
        // rows, but any newly created id sits in the event set too, so it never appears among the
        // removed ids.
        Set<Long> removedUnits = getRemovedIdentifiers(unitsInStat, unitsFromEvent);
		setEndDateForRemovedUnits(removedUnits);

		Set<Long> removedDevices = getRemovedIdentifiers(devicesInStat, devicesFromEvent);
		setEndDateForRemovedDevices(removedDevices);
	}

    /**
     * Only the agent cache is scoped, to the given jiqlId; the device, unit and controller caches
     * are evicted whole.
     */
    public void clearCaches(String jiqlId) {
        dimDeviceRepository.evictCache();
        dimUnitRepository.evictCache();
        dimDeviceControllerRepository.evictCache();
        dimAgentRepository.evictCache(jiqlId);
    }

	/**
	 * If the branch cannot be resolved, the stat-side set is empty, so no controller is closed,
	 * but event controllers are still created.
	 */
	private void handleDeviceControllersInPublishEvent(PublishEvent event, String jiqlId, Long branchId) {
		// get all device controllers on the branch contained in the publishevent
		Set<Long> deviceControllersInStat = getDeviceControllersFromStat(jiqlId, branchId);
		// get all device controllers from device controller event in publish event
		Set<Long> deviceControllersFromEvent = getDeviceControllersFromEvent(event);

		// get ids of device controllers that are in stat but not in the event
		Set<Long> removedDeviceControllers = getRemovedIdentifiers(deviceControllersInStat, deviceControllersFromEvent);

		// set end date for device controllers in stat that are not in the publishevent
		setEndDateForRemovedDeviceControllers(removedDeviceControllers);
	}

	/**
	 * Set difference on a fresh copy, leaving both arguments untouched. Example: stat {1, 2, 3}
	 * and event {2, 3, 4} give {1}; id 4 is new and is not reported.
	 */
	private Set<Long> getRemovedIdentifiers(Set<Long> identifiersInStat, Set<Long> identifiersFromEvent) {
		Set<Long> removedIdentifiers = new HashSet<Long>();
		removedIdentifiers.addAll(identifiersInStat);
		removedIdentifiers.removeAll(identifiersFromEvent);
		return removedIdentifiers;
	}

	/**
	 * Looks controllers up by the branch agent's own id, while getUnitsFromStat uses its branch
	 * key.
	 */
	private Set<Long> getDeviceControllersFromStat(String jiqlId, Long branchId) {
		Set<Long> deviceControllers = new HashSet<Long>();
		DimBranchAgent branch = getBranch(jiqlId, branchId);

		if (branch == null) {
			log.warn("Unable to resolve branch with id : " + branchId);
			return deviceControllers;
		}

		List<DimDeviceController> listDeviceControllersInStat = dimDeviceControllerRepository
				.getDeviceControllersOnBranch(branch.getId());

		for (DimDeviceController deviceController : listDeviceControllersInStat) {
			deviceControllers.add(deviceController.getId());
		}
		return deviceControllers;
	}

	/**
	 * Returns an empty set when the agent has no branch matching branchId, which later leaves
	 * every unit of that branch open.
	 */
	private Set<Long> getUnitsFromStat(String jiqlId, Long branchId) {
		Set<Long> units = new HashSet<Long>();
		DimBranchAgent branch = getBranch(jiqlId, branchId);

		if (branch == null) {
			log.warn("Unable to resolve branch with id : " + branchId);
			return units;

		}
		List<DimUnit> listUnitsInStat = dimUnitRepository.getUnitsOnBranch(branch.getBranchKey());
		for (DimUnit branchUnit : listUnitsInStat) {
			units.add(branchUnit.getId());
		}
		return units;
	}

	/**
	 * Makes one repository query per unit id, so an empty unit set yields an empty device set
	 * without any query.
	 */
	private Set<Long> getDevicesFromStat(Set<Long> branchUnitIds) {
		Set<Long> devices = new HashSet<Long>();
		for (Long branchUnitId : branchUnitIds) {
			List<DimDevice> unitDevices = dimDeviceRepository.getDevicesOnUnit(branchUnitId);
			for (DimDevice unitDevice : unitDevices) {
				devices.add(unitDevice.getId());
			}
		}
		return devices;
	}

	/**
	 * Scans the agent's branches in list order and makes one origin-id lookup per branch until a
	 * match. It returns the first branch whose origin id equals branchId, or null when none does
	 * or the agent has no branches.
	 */
	private DimBranchAgent getBranch(String jiqlId, Long branchId) {
		List<DimBranchAgent> branches = dimAgentRepository.getAgentBranches(jiqlId);
		for (DimBranchAgent branch : branches) {
			Long branchOriginId = getBranchOriginId(branch.getBranchKey());
			if (branchId.equals(branchOriginId)) {
				return branch;
			}
		}
		return null;
	}

	private Long getBranchOriginId(Long branchKey) {
		return dimBranchRepository.getBranchOriginId(branchKey);
	}

	/**
	 * getOrCreateDimUnit may insert a unit row, so every device entry yields an id. Several
	 * entries on the same unit collapse into one id in the set.
	 */
	private Set<Long> getUnitsFromEvent(PublishEvent event) throws InvalidEventException {
		Set<Long> units = new HashSet<Long>();
		DimBranch branch = deviceEventUtil.getDimBranch(event.getBranch());

		for (DeviceInformation di : event.getDeviceInformationList()) {
			DimUnitType unitType = deviceEventUtil.getDimUnitType(di);
			DimUnit unit = deviceEventUtil.getOrCreateDimUnit(di, unitType, branch);
			units.add(unit.getId());
		}
		return units;
	}

	/**
	 * Resolves the unit again for each entry because getOrCreateDimDevice needs the owning unit;
	 * each entry contributes exactly one device id.
	 */
	private Set<Long> getDevicesFromEvent(PublishEvent event) throws InvalidEventException {
		Set<Long> devices = new HashSet<Long>();
		DimBranch branch = deviceEventUtil.getDimBranch(event.getBranch());

		for (DeviceInformation di : event.getDeviceInformationList()) {
			DimUnitType unitType = deviceEventUtil.getDimUnitType(di);
			DimUnit unit = deviceEventUtil.getOrCreateDimUnit(di, unitType, branch);
			DimDeviceType deviceType = deviceEventUtil.getDimDeviceType(di);
			DimDevice device = deviceEventUtil.getOrCreateDimDevice(di, deviceType, unit);
			devices.add(device.getId());
		}
		return devices;
	}

	/**
	 * Unlike the unit and device variants, this declares no InvalidEventException. It may create
	 * controller rows that the configured-status step later reads.
	 */
	private Set<Long> getDeviceControllersFromEvent(PublishEvent event) {
		Set<Long> deviceControllers = new HashSet<Long>();
		DimBranch branch = deviceEventUtil.getDimBranch(event.getBranch());

		for (DeviceControllerInformation di : event.getDeviceControllerInformationList()) {
			DimDeviceController deviceController = deviceEventUtil.getOrCreateDimDeviceController(di, branch);
			deviceControllers.add(deviceController.getId());
		}
		return deviceControllers;
	}

	/**
	 * Closes the device record before its current status is switched to removed;
	 * setDimDeviceRemovedStatus silently does nothing when the device has no current status row.
	 */
	private void setEndDateForRemovedDevices(Set<Long> removedDevices) {
		for (Long deviceId : removedDevices) {
			dimDeviceRepository.closeDevice(deviceId);
            setDimDeviceRemovedStatus(deviceId);
		}
	}

	/**
	 * Units are only closed; no unit status is kept, so there is no removed-status step here.
	 */
	private void setEndDateForRemovedUnits(Set<Long> removedUnits) {
		for (Long unitId : removedUnits) {
			dimUnitRepository.closeUnit(unitId);
		}
	}

	/**
	 * Mirrors setEndDateForRemovedDevices for controllers: close the record, then mark its current
	 * status removed if one exists.
	 */
	private void setEndDateForRemovedDeviceControllers(Set<Long> removedDeviceControllers) {
		for (Long deviceControllerId : removedDeviceControllers) {
			dimDeviceControllerRepository.closeDeviceController(deviceControllerId);
            setDimDeviceControllerRemovedStatus(deviceControllerId);
		}
	}

	/**
	 * Agent and branch ids are resolved once and reused for every device entry. Each entry's
	 * device id is passed on as the origin id to look up.
	 */
	private void setDimDeviceConfiguredStatus(String jiqlId, Branch branch, PublishEvent event) {
		Long dimAgentId = deviceEventUtil.getDimAgent(jiqlId).getId();
		Long dimBranchId = deviceEventUtil.getDimBranch(branch).getId();
		for (DeviceInformation deviceInformation : event.getDeviceInformationList()) {
			setDimDeviceConfiguredStatus(dimAgentId, dimBranchId, deviceInformation.getDevice().getId());
		}
	}

	/**
	 * The id passed per controller is taken from the entry's unit, which the single-controller
	 * overload treats as the controller's origin id.
	 */
	private void setDimDeviceControllerConfiguredStatus(String jiqlId, Branch branch, PublishEvent event) {
		Long dimAgentId = deviceEventUtil.getDimAgent(jiqlId).getId();
		Long dimBranchId = deviceEventUtil.getDimBranch(branch).getId();
    	for (DeviceControllerInformation deviceInformation : event.getDeviceControllerInformationList()) {
    		setDimDeviceControllerConfiguredStatus(dimAgentId, dimBranchId, deviceInformation.getUnit().getId());
    	}
    }

    /**
     * Writes only when the controller has no current status or its status is the removed one; any
     * other existing status, for example one reported later, is left as it is. The new row points
     * at the configured status, the controller's key and origin id, the branch, the agent and the
     * current time.
     */
    private void setDimDeviceControllerConfiguredStatus(Long dimAgentId, Long dimBranchId, Long deviceControllerOrigId) {
      DimDeviceController deviceController = dimDeviceControllerRepository.getDeviceController(deviceControllerOrigId);
      AsfDeviceControllerStatus currentStatus = dimDeviceControllerCurrentStatusRepository
          .getCurrentDeviceControllerStatusByOriginId(deviceController.getOriginId());

      // A controller that was marked removed and reappears in a publish event is brought back to
      // configured here.
      if (currentStatus == null || isRemovedDeviceControllerStatus(currentStatus)) {

        AsfDeviceControllerStatus currentDeviceControllerStatus = new AsfDeviceControllerStatus();
        currentDeviceControllerStatus.setDeviceControllerStatusKey(getConfiguredDimDeviceControllerStatusId());
        currentDeviceControllerStatus.setDeviceControllerKey(deviceController.getId());
        currentDeviceControllerStatus.setOriginId(deviceController.getOriginId());
        currentDeviceControllerStatus.setBranchKey(dimBranchId);
        currentDeviceControllerStatus.setAgentKey(dimAgentId);
        setCurrentTimeStamp(currentDeviceControllerStatus);
          dimDeviceControllerCurrentStatusRepository.updateDeviceControllerCurrentStatus(deviceController,
              currentDeviceControllerStatus);
      }
    }

	/**
	 * Same rule as the controller overload: only a missing or removed current status is replaced.
	 * The row also records the device's unit key, which controller statuses do not carry.
	 */
	private void setDimDeviceConfiguredStatus(Long dimAgentId, Long dimBranchId, Long deviceOrigId) {
	   DimDevice dimDevice = dimDeviceRepository.getDevice(deviceOrigId);
	   AsfDeviceStatus currentDeviceStatus = asfDeviceCurrentStatusRepository.getCurrentDeviceStatusByOriginId(dimDevice.getOriginId());

	   if (currentDeviceStatus == null || isRemovedDeviceControllerStatus(currentDeviceStatus)) {

         currentDeviceStatus = new AsfDeviceStatus();
         currentDeviceStatus.setDeviceStatusKey(getConfiguredDimDeviceStatusId());
         currentDeviceStatus.setDeviceKey(dimDevice.getId());
         currentDeviceStatus.setOriginId(dimDevice.getOriginId());
         currentDeviceStatus.setUnitKey(dimDevice.getUnitKey());
         currentDeviceStatus.setBranchKey(dimBranchId);
         currentDeviceStatus.setAgentKey(dimAgentId);
         setCurrentTimeStamp(currentDeviceStatus);
         asfDeviceCurrentStatusRepository.updateDeviceCurrentStatus(dimDevice, currentDeviceStatus);
      }
	}

    /**
     * Resolves the configured status through getOrCreate, so the status row is inserted the first
     * time it is needed and its id is reused afterwards.
     */
    private Long getConfiguredDimDeviceStatusId() {
      return getDimDeviceStatusId(dimDeviceStatusRepository.getConfiguredStatusName());
    }

    /**
     * Called when a device is removed, which guarantees the removed status row exists from the
     * first removal on.
     */
    private Long  getRemovedDimDeviceStatusId() {
      return getDimDeviceStatusId(dimDeviceStatusRepository.getRemovedStatusName());
    }

    /**
     * Builds a probe object carrying only the name; getOrCreateDeviceStatus returns the stored
     * row, whose id is the key written into current-status records.
     */
    private Long getDimDeviceStatusId(String statusName) {
      DimDeviceStatus status = new DimDeviceStatus();
      status.setStatus(statusName);
      status = dimDeviceStatusRepository.getOrCreateDeviceStatus(status);
      return status.getId();
    }

    private Long getConfiguredDimDeviceControllerStatusId() {
      return getDimDeviceControllerStatusId(dimDeviceControllerStatusRepository.getConfiguredStatusName());
    }

    private Long getDimDeviceControllerStatusRemovedId() {
      return getDimDeviceControllerStatusId(dimDeviceControllerStatusRepository.getRemovedStatusName());
    }

    /**
     * Same get-or-create lookup as getDimDeviceStatusId, against the controller status table.
     */
    private Long getDimDeviceControllerStatusId(String statusName) {
      DimDeviceControllerStatus status = new DimDeviceControllerStatus();
      status.setStatus(statusName);
      status = dimDeviceControllerStatusRepository.getOrCreateDeviceControllerStatus(status);
      return status.getId();
    }

    /**
     * This overload takes a device status and checks it against device statuses. It only reads, so
     * when the removed status row has never been created it returns false, since no record can
     * hold that key yet.
     */
    private Boolean isRemovedDeviceControllerStatus(AsfDeviceStatus status) {
      String removedName = dimDeviceStatusRepository.getRemovedStatusName();
      DimDeviceStatus removedStatus = dimDeviceStatusRepository.getDeviceStatus(removedName);
      if (removedStatus != null) {
        // Compares with equals on the boxed ids, so a null status key on the current row yields
        // false rather than an exception.
        return removedStatus.getId().equals(status.getDeviceStatusKey());
      }
      return false;
    }

    /**
     * Controller counterpart of the check above, reading the removed status by name without
     * creating it.
     */
    private Boolean isRemovedDeviceControllerStatus(AsfDeviceControllerStatus status) {
      String removedName = dimDeviceControllerStatusRepository.getRemovedStatusName();
      DimDeviceControllerStatus removedStatus = dimDeviceControllerStatusRepository.getDeviceControllerStatus(removedName);
      if (removedStatus != null) {
        return removedStatus.getId().equals(status.getDeviceControllerStatusKey());
      }
      return false;
    }

    /**
     * Overwrites the existing current-status row in place with the removed key and a new
     * timestamp. It returns the repository's update result, or null when the device has no current
     * status; the caller ignores the value.
     */
    private Long setDimDeviceRemovedStatus(Long deviceId) {
      DimDevice device = dimDeviceRepository.getDeviceById(deviceId);
      AsfDeviceStatus currentStatus = asfDeviceCurrentStatusRepository.getCurrentDeviceStatusByOriginId(device.getOriginId());
      if (currentStatus != null) {
        currentStatus.setDeviceStatusKey(getRemovedDimDeviceStatusId());
        setCurrentTimeStamp(currentStatus);
        return asfDeviceCurrentStatusRepository.updateDeviceCurrentStatus(device, currentStatus);
      }
      return null;
    }

    /**
     * Uses the wall clock in milliseconds, so statuses written within one publish event carry
     * slightly different times.
     */
    private void setCurrentTimeStamp(AsfDeviceStatus status) {
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      status.setDeviceStatusTime(timestamp);
    }

    private void setCurrentTimeStamp(AsfDeviceControllerStatus status) {
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      status.setLastStatusTime(timestamp);
    }

    /**
     * Same flow as setDimDeviceRemovedStatus for controllers, except the timestamp is set inline
     * instead of through setCurrentTimeStamp.
     */
    private Long setDimDeviceControllerRemovedStatus(Long deviceControllerId) {
      DimDeviceController deviceController = dimDeviceControllerRepository.getDeviceControllerById(deviceControllerId);
      AsfDeviceControllerStatus currentStatus = dimDeviceControllerCurrentStatusRepository.getCurrentDeviceControllerStatusByOriginId(deviceController.getOriginId());
      if (currentStatus == null) {
        return null;
      }
      currentStatus.setDeviceControllerStatusKey(getDimDeviceControllerStatusRemovedId());
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      currentStatus.setLastStatusTime(timestamp);
      return dimDeviceControllerCurrentStatusRepository.updateDeviceControllerCurrentStatus(deviceController,
          currentStatus);
    }
}
