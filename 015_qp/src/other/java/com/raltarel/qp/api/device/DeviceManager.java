/*
 * Declares the operations for finding units and devices by id, name and branch, reading and
 * updating their status, and keeping arbitrary per-device state under string keys. It also covers
 * registering or removing the controller attached to a device, device resources, a branch's
 * configuration version, application lookup and event sending for units, and a branch-blocked
 * check.
 */
package com.raltarel.qp.api.device;

import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface DeviceManager extends CommonManager {
    
    public Unit getUnit(Long unitId) throws QException;

    public Device getDevice(Long deviceId) throws QException;
    
	/**
	 * The getDevice overloads differ only in parameter types, so a call with a single String
	 * resolves here rather than to the Long id lookup.
	 */
	public Device getDevice(String device) throws QException;
	
	public Device getDevice(String unit, Integer branch) throws QException;
	
	public Device getDevice(String device, Integer unit, Integer branch) throws QException;
	
	public List<Device> getDevices(String unit, final DeviceType deviceType) throws QException;
	
	public List<Device> getDevices(String branch) throws QException;
	
	public List<Device> getDevices(Integer branchId, String deviceName) throws QException;
	
	DeviceState getDeviceStatus(Long deviceId);

	void updateDeviceStatus(DeviceState deviceState) throws QException;
	
	public DeviceController registerDeviceController(DeviceController controller, DeviceControllerServer server) throws QException;
	
	public void unRegisterDeviceController(Long deviceId) throws QException;

	/**
	 * Unlike most lookups here, this method and the status and state accessors declare no
	 * QException.
	 */
	public DeviceController getDeviceController(Long deviceId);

    public DeviceResource getResource(Long deviceId, String name) throws QException;

	public Device getDevice(Long deviceId, String deviceName) throws QException;

	public Object getState(Long deviceId, String key);

	public void setState(Long deviceId, String key, Object value);

	public Integer getConfigurationVersion(Integer branchId);

	public UnitState getUnitStatus(Long unitId);
	
	boolean hasApplication(Long unitId, String applicationName);
	
	public void sendApplicationEvent(Integer branchId, Integer unitId, Event event);

	public boolean isBranchBlocked(Integer branch);
}
