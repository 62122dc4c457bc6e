/*
 * Keeps a name-keyed registry of device controller servers that can be filled and read from
 * several threads. Registration keeps the first server seen for a name and silently ignores later
 * ones with the same name. A lookup returns null for a name that was never registered.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.DeviceControllerServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class used to store multiple device controller servers.
 * 
 */
@Component
public class DeviceControllerServers {

    private final static Logger log = LoggerFactory.getLogger(DeviceControllerServers.class);

    private Map<String, DeviceControllerServer> deviceControllerServerMap = new ConcurrentHashMap<>();

    public void registerDeviceControllerServer(DeviceControllerServer deviceControllerServer)
    {
        String deviceControllerServerName = deviceControllerServer.getName();
        // Locking the map makes the check and the put one step for concurrent register calls, so
        // two threads cannot both pass the check for the same name.
        synchronized (deviceControllerServerMap) {
            if (isNotRegistered(deviceControllerServerName)) {
                log.debug("Registring new DeviceController server [{}]", deviceControllerServerName);
                deviceControllerServerMap.put(deviceControllerServerName, deviceControllerServer);
            }
        }
    }
    
    public boolean isNotRegistered(String deviceControllerServerName) {
        return !deviceControllerServerMap.containsKey(deviceControllerServerName);
    }

    public DeviceControllerServer getDeviceControllerServer(String deviceControllerServerId)
    {
        return deviceControllerServerMap.get(deviceControllerServerId);
    }
}
