/*
 * Answers a DEVICE-typed init command from a device controller with its id, the configuration
 * version for its branch, its configuration and fully loaded copies of its devices. Any other
 * command type, or a caller that is not a DeviceControllerJpa, is rejected with an exception.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseInitCommandHandler implements CommandHandler {

  @Override
  public Result handleCommand(Command command, Object caller) throws QException {
    if (CommandType.DEVICE.equals(command.getCommandType())) {
      if (caller instanceof DeviceControllerJpa) {
        DeviceControllerJpa dc = (DeviceControllerJpa) caller;

        Integer branchId = dc.getBranchId();
        // The version is read per branch, so controllers in the same branch get the same version
        // number.
        Integer currentVersion =
            dc.getDeviceManager().getConfigurationVersion(branchId);

        List<Device> smallDevices = dc.getDevices();
        // A null device list is treated as empty, which still yields a valid init response with no
        // devices.
        if (smallDevices == null) {
          smallDevices = Collections.emptyList();
        }
        List<Device> devices = new ArrayList<Device>(smallDevices.size());
        // The controller's list may hold partial device objects, so each one is fetched again by
        // id through the device manager; null entries are skipped, so the result can be shorter
        // than the input list.
        for (Device smallDevice : smallDevices) {
          if (smallDevice != null) {
            devices.add(dc.getDeviceManager().getDevice(smallDevice.getId()));
          }
        }

        return ResultBuilder.buildInitResponse(dc.getId(), currentVersion,
            dc.getConfiguration(), devices);
      }
      // Reached only for DEVICE commands whose caller is not a DeviceControllerJpa.
      throw new QException(QExceptionCode.E1202, new String[] {"DeviceController",
          caller.getClass().toString(), command.toString()});

    }
    // Reached for every command whose type is not DEVICE, whatever the caller is.
    throw new QException(QExceptionCode.E1206, new String[] {
        BaseInitCommandHandler.class.toString(), command.getCommand(),
        command.getCommandType().name()});
  }

}
