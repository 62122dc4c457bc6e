/*
 * Serves the device management REST interface by passing each call to one of two collaborators.
 * The branch list and the system information come from the branch info semaphore bean. Unit and
 * device lookups, and unit, device and system events and commands, go to the transformer with
 * their arguments unchanged. Spring injects both collaborators through the setters, and both must
 * be set before any method is called.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.Device;
import com.raltarel.qp.api.connectors.dto.Event;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.Unit;
import com.raltarel.qp.api.connectors.rest.DeviceManagementService;
import com.raltarel.qp.core.connectors.transformers.DeviceManagementServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;

import java.util.List;

import javax.ws.rs.PathParam;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service bean for device management service, using a transformer.
 */
public class AgentDeviceManagementServiceBean implements DeviceManagementService {

  /**
   * Handles every unit and device call and every event and command; it is set by
   * setDeviceManagementServiceTransformer.
   */
  private DeviceManagementServiceTransformer deviceManagementServiceTransformer;
  /**
   * Serves only getBranches and getSystemInformation.
   */
  private BranchInfoBranchSemaphore branchInfoBranchSemaphore;

  @Override
  public List<TinyBranch> getBranches() throws QException {
    return branchInfoBranchSemaphore.getBranches();
  }

  @Override
  public List<TinyUnit> getUnits(@PathParam("branch") Integer branchId) throws QException {
    // The branch id comes from the branch path parameter and is passed on as it is.
    return deviceManagementServiceTransformer.getUnits(branchId);
  }

  @Override
  public Unit getUnit(@PathParam("branch") Integer branchId,
    @PathParam("unitId") Long unitId)
      throws QException {
    return deviceManagementServiceTransformer.getUnit(branchId, unitId);
  }

  @Override
  public List<TinyDevice> getDevices(
    @PathParam("branch") Integer branchId,
    @PathParam("unitId") Long unitId) throws QException {
    return deviceManagementServiceTransformer.getDevices(branchId, unitId);
  }

  @Override
  public Device getDevice(@PathParam("branch") Integer branchId,
    @PathParam("unitId") Long unitId,
    @PathParam("deviceId") Long deviceId)
      throws QException {
    return deviceManagementServiceTransformer.getDevice(branchId, unitId, deviceId);
  }

  @Override
  public void handleUnitEvent(@PathParam("unitId") Long unitId, Event event)
      throws QException {
    // The event handlers return nothing, while the command handlers return the Result produced by
    // the transformer.
    deviceManagementServiceTransformer.handleUnitEvent(unitId, event);
  }

  @Override
  public Result handleUnitCommand(Long unitId, Command command)
      throws QException {
    return deviceManagementServiceTransformer.handleUnitCommand(unitId, command);
  }

  @Override
  public void handleDeviceEvent(@PathParam("deviceId") Long deviceId, Event event)
      throws QException {
    deviceManagementServiceTransformer.handleDeviceEvent(deviceId, event);
  }

  @Override
  public Result handleDeviceCommand(@PathParam("deviceId") Long deviceId, Command command)
      throws QException {
    return deviceManagementServiceTransformer.handleDeviceCommand(deviceId, command);
  }

  @Override
  public void handleSystemEvent(@PathParam("branch") Integer branchId, Event event)
      throws QException {
    deviceManagementServiceTransformer.handleSystemEvent(branchId, event);
  }

  @Override
  public SystemInformation getSystemInformation() throws QException {
    return branchInfoBranchSemaphore.getSystemInformation();
  }

  /**
   * Both collaborators arrive only through these setters, so each field stays null until its
   * setter is called.
   */
  @Autowired
  public void setDeviceManagementServiceTransformer(
      DeviceManagementServiceTransformer deviceManagementServiceTransformer) {
    this.deviceManagementServiceTransformer = deviceManagementServiceTransformer;
  }

  @Autowired
  public void setBranchInfoBranchSemaphore(
      BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
    this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
  }
}
