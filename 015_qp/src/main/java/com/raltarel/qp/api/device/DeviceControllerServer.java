package com.raltarel.qp.api.device;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

/**
 * DeviceController server interface. Supported by device controller server.
 */
public interface DeviceControllerServer {
	
	/**
	 * Gets name.
	 * @return controller name
	 */
	public String getName();
	
	/**
	 * Get current device manager used for events handling
	 * @return device manager
	 */
	public DeviceManager getDeviceManager();
	
	/**
	 * Sets new device manager to the controller.
	 * @param deviceManager new device manager
	 */
	public void setDeviceManager(DeviceManager deviceManager);

	/**
	 * Starts the server with the device manager that handles its events.
	 */
	void start(DeviceManager deviceManager);

	void stop();

	/**
	 * Sends command to the device
	 * @param deviceControllerId id of the device controller to send through
	 * @param message device command
	 * @return command result
	 */
	Result sendCommand(Long deviceControllerId, Command message) throws QException;
	
	/**
	 * Sends event to the device
	 * @param deviceControllerId id of the device controller to send through
	 * @param message event to send
	 */
	void sendEvent(Long deviceControllerId, Event message) throws QException;
}
