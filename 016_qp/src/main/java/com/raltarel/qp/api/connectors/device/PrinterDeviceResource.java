/*
 * Declares a device resource that creates a visit for a unit. The visit is made either from a
 * single service id or from a parameters object.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

public interface PrinterDeviceResource extends DeviceResource {
	
	Visit createVisit(Long unitId, Integer serviceId) throws QException;
	
	Visit createVisit(Long unitId, VisitParameters params) throws QException;
	
}
