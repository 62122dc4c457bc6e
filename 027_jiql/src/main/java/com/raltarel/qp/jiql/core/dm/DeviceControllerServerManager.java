/*
 * Starts or stops all device controller servers, returning counts, or a single one, returning
 * whether it changed state.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.DeviceControllerServer;

public interface DeviceControllerServerManager {
    public int start();

    public int stop();

    public boolean start(DeviceControllerServer server);

    public boolean stop(String serverName);
}
