/*
 * Serves the device management connector API by passing branch-scoped calls to processRequest,
 * inherited from ProxyUtil, and converting the Serializable it returns into connector DTOs with
 * JsonUtil. Unit and device calls first turn the unit or device id into a branch id with
 * CommonIdUtil.getBranchId. The branch list and system information come straight from
 * BranchServiceManager, without processRequest.
 */
package com.raltarel.qp.core.connectors;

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
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.connectors.managers.BranchServiceManager;
import com.raltarel.qp.core.util.CommonIdUtil;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(DeviceManagementService.class)
public class CentralDeviceManagementServiceBean extends ProxyUtil implements DeviceManagementService {

    @EJB
    private BranchServiceManager branchServiceManager;

    @Override
    public List<TinyBranch> getBranches() throws QException {
        return branchServiceManager.getBranches();
    }

    /**
     * Only branchId is passed to processRequest. The shape of the result is fixed by the array
     * type given to convertArrayResult.
     */
    @Override
    public List<TinyUnit> getUnits(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyUnit[].class, TinyUnit.class);
    }

    @Override
    public Unit getUnit(Integer branchId, Long unitId) throws QException {
        // unitId is not passed on here; whatever processRequest returns is converted into a single
        // Unit.
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Unit.class);
    }

    @Override
    public List<TinyDevice> getDevices(Integer branchId, Long unitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyDevice[].class, TinyDevice.class);
    }

    @Override
    public Device getDevice(Integer branchId, Long unitId, Long deviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Device.class);
    }

    @Override
    public void handleUnitEvent(Long unitId, Event event) throws QException {
        // The branch is taken from the unit id itself, so the caller does not supply a branch.
        Integer branchId = CommonIdUtil.getBranchId(unitId);
        // The result of processRequest is ignored; an event call returns nothing, and only a
        // thrown QException reports failure.
        processRequest(branchId);
    }

    @Override
    public Result handleUnitCommand(Long unitId, Command command) throws QException {
        Integer branchId = CommonIdUtil.getBranchId(unitId);
        // Commands differ from events only in that the result is converted into a Result for the
        // caller.
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Result.class);
    }

    @Override
    public void handleDeviceEvent(Long deviceId, Event event) throws QException {
        // Uses the same id-to-branch lookup as the unit methods, applied to the device id.
        Integer branchId = CommonIdUtil.getBranchId(deviceId);
        processRequest(branchId);
    }

    @Override
    public Result handleDeviceCommand(Long deviceId, Command command) throws QException {
        Integer branchId = CommonIdUtil.getBranchId(deviceId);
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Result.class);
    }

    @Override
    public void handleSystemEvent(Integer branchId, Event event) throws QException {
        // The only method here that serializes its argument: the event becomes a JSON string and
        // goes to the two-argument processRequest overload.
        String jsonPayload = JsonUtil.convert(event);
        processRequest(branchId, jsonPayload);
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        return branchServiceManager.getSystemInformation();
    }

}
