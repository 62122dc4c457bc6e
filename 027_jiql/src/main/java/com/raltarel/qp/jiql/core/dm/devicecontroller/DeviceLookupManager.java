/*
 * Resolves the device that an INIT command identifies, before the CometD server registers the
 * connection.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.exception.QException;

public interface DeviceLookupManager {

	public abstract Device getDeviceByInitCommand(Command command) throws QException;

}
