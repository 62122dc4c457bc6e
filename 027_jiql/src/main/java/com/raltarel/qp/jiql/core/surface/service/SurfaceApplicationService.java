/*
 * Declares the operations for looking up surface applications, units, services, devices, device
 * types and widget instances, and for issuing a ticket for a unit. Several lookups come in pairs,
 * a plain form and a FromCentral form. Device types can be found by name, by id or from a surface
 * application id. Every method declares QException except getDevice, which declares the broader
 * Exception.
 */
package com.raltarel.qp.jiql.core.surface.service;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.SurfaceApplication;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.domain.Unit;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.exception.QException;

import java.util.Map;

public interface SurfaceApplicationService {
    SurfaceApplication getSurfaceApplicationFromCentral(String surfaceApplicationName) throws QException;

    /**
     * Takes a surface application name, while the Integer overload takes a surface application id. The argument
     * type alone picks which id is meant, so a bare null argument will not compile without a cast.
     */
    SurfaceApplication getSurfaceApplication(String name) throws QException;

    SurfaceApplication getSurfaceApplication(Integer surfaceApplicationId) throws QException;

    SurfaceApplication getUnitSurfaceApplication(String unitId) throws QException;

    Configuration getDevice(String deviceId) throws Exception;

    /**
     * The reserve flag is a primitive and cannot be null, unlike the boxed serviceId and the
     * returned Long.
     */
    Long issueTicket(String unitId, Integer serviceId, boolean reserve, Map<String, String> parameters) throws QException;


    Unit fetchUnit(String unitId) throws QException;

    /**
     * Needs the branch id as well as the service id, whereas fetchServiceFromCentral takes only
     * the service id.
     */
    Service fetchService(Integer branchId, Integer serviceId) throws QException;

    WidgetInstanceAdapter getWidgetInstance(String widgetId, Long applicationId, String componentId, String locale, Boolean isPreview) throws QException;

    Service fetchServiceFromCentral(Integer serviceId) throws QException;

    Unit fetchUnitFromCentral(String unitId) throws QException;

    DeviceType getDeviceTypeByName(String name) throws QException;

    DeviceType getDeviceTypeById(Integer deviceTypeId) throws QException;

    DeviceType getDeviceTypeBySurfaceApplicationId(Integer surfaceApplicationId) throws QException;


}
