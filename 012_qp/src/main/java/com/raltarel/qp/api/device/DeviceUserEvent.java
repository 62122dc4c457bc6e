/*
 * Adds a target user name to a device event. The three-argument constructor passes the device id
 * and event name to DeviceEvent and keeps the user name here.
 */
package com.raltarel.qp.api.device;

/**
 * A device event meant for one user's channel only.
 */
public class DeviceUserEvent extends DeviceEvent {

	private static final long serialVersionUID = 1L;

	private String userName;

	public DeviceUserEvent() {
	}

	public DeviceUserEvent(Long deviceId, String eventName, String userName) {
		super(deviceId, eventName);
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
