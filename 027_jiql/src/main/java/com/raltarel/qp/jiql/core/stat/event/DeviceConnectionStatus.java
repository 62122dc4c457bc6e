package com.raltarel.qp.jiql.core.stat.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of connected devices per device controller
 */
public class DeviceConnectionStatus {

    /**
     * Maps a device controller id to the ids of its connected devices. Sets are created lazily and
     * are never removed, even when empty.
     */
    private Map<Long, Set<Long>> connectionStatus = new HashMap<>();

    /**
     * Registers a device as connected for the given device controller.
     *
     * @param deviceControllerId the deviceControllerId that established a connection
     * @param deviceId the deviceId on which the connection was established
     */
    public synchronized void setConnectedDevice(Long deviceControllerId, Long deviceId) {
        initMapForDeviceController(deviceControllerId);
        // Adding an already connected device leaves the set unchanged.
        connectionStatus.get(deviceControllerId).add(deviceId);
    }

    /**
     * Synchronized, so concurrent first calls for one controller create a single set. The add and
     * the lookups run under the same lock.
     */
    private synchronized void initMapForDeviceController(Long deviceControllerId) {
        if (!connectionStatus.containsKey(deviceControllerId)) {
            connectionStatus.put(deviceControllerId, new HashSet<Long>());
        }
    }

    /**
     * Removes a device from the connected devices of the given device controller.
     *
     * @param deviceControllerId deviceControllerId
     * @param deviceId deviceId
     */
    public synchronized void resetConnectionStatusForDeviceController(Long deviceControllerId, Long deviceId) {
        // An unknown controller has nothing to remove, and no set is created for it.
        if (!connectionStatus.containsKey(deviceControllerId)) {
            return;
        }
        connectionStatus.get(deviceControllerId).remove(deviceId);
    }

    /**
     * @param deviceControllerId deviceControllerId
     * @param deviceId deviceId
     * @return true if the given device is registered as connected for the device controller
     */
    public synchronized boolean isDeviceAlreadyConnected(Long deviceControllerId, Long deviceId) {
        if (!connectionStatus.containsKey(deviceControllerId)) {
            return false;
        }
        return connectionStatus.get(deviceControllerId).contains(deviceId);
    }

}
