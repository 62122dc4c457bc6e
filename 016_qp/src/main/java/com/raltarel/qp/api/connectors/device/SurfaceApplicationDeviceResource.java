/*
 * Declares a device resource that looks up a surface application by name, by surface id, or by the
 * unit it belongs to.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.SurfaceApplication;
import com.raltarel.qp.exception.QException;

public interface SurfaceApplicationDeviceResource extends DeviceResource {
	
	public SurfaceApplication getSurfaceApplication(String name) throws QException; 
	
	public SurfaceApplication getSurfaceApplication(Integer surfaceId) throws QException; 
	
	/**
	 * Takes the unit id as a String here, while the printer resource takes a Long.
	 */
	public SurfaceApplication getUnitSurfaceApplication(String unitId) throws QException;

}
