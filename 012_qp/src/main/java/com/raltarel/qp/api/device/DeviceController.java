/*
 * Extends a device with the devices attached to it and its controller server.
 */
package com.raltarel.qp.api.device;

import java.util.List;

/**
 * A device that other devices are connected through.
 */
public interface DeviceController extends Device {

    List<Device> getDevices();

    DeviceControllerServer getDeviceControllerServer();
}
