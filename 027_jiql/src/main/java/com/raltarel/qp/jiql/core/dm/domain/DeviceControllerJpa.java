/*
 * JPA entity for a device controller, stored in the DeviceJpa hierarchy under discriminator "DC".
 * Its device list is loaded through the deviceController field of DeviceJpa. The server reference
 * is transient, so it is never persisted and must be set again after each load.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceControllerServer;

import java.io.Serializable;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

/**
 * A device controller entity, holding its devices and a transient reference
 * to the device controller server it communicates through.
 *
 *	@see com.raltarel.qp.api.device.DeviceController
 */
@Entity
@DiscriminatorValue (value = "DC")
public class DeviceControllerJpa extends DeviceJpa implements DeviceController, Serializable {

	// This field is not persisted, so it stays null after loading until setDeviceControllerServer
	// is called.
	@Transient protected DeviceControllerServer deviceControllerServer;
	// mappedBy makes this the inverse side, so only DeviceJpa.deviceController decides which
	// devices are stored as linked.
	@OneToMany(targetEntity=DeviceJpa.class, mappedBy="deviceController")
	protected List<Device> devices;


	@Override
	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	@Override
	public DeviceControllerServer getDeviceControllerServer() {
		return deviceControllerServer;
	}

	public void setDeviceControllerServer(
			DeviceControllerServer deviceControllerServer) {
		this.deviceControllerServer = deviceControllerServer;
	}

	
	
}
