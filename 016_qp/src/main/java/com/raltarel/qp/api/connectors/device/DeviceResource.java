package com.raltarel.qp.api.connectors.device;

public interface DeviceResource {
	
	static final String PRINTER = "PRINTER";
	
	static final String CMS = "CMS";
	
	static final String CUSTOMER = "CUSTOMER";
	
	static final String TOUCH = "TOUCH";
	
	static final String TP311X = "TP311X";
	
	static final String EVENT_SCHEDULER = "EVENT_SCHEDULER";
	
	static final String SERVICE_POINT = "SERVICE_POINT";
	
	static final String SURFACE = "SURFACE";
	
	/**
	 * Name that identifies this resource. The constants above are the names defined here.
	 */
	public String getResourceName();

	/**
	 * True when each device is served by its own copy of this resource; one shared instance
	 * serves every device otherwise.
	 */
	default boolean isDeviceRequired() {
		return false;
	}
}
