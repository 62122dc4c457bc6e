/*
 * Turns a display unit id into the SurfaceApplication configured for it, loads units, previews,
 * vertical messages and widget instances, and routes widget log calls to loggers. Resolution runs
 * loadApplicationByUnitId, then fetchSurfaceApplication, which reads the unit and derives a device
 * type and device id from the unit id's connection string. getSurfaceApplicationId then checks the
 * device parameter before falling back to the unit parameter. Subclasses supply the service, the
 * customer journey resource and the logger through the three abstract hooks.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

import com.raltarel.qp.api.connectors.device.CustomerJourneyDeviceResource;
import com.raltarel.qp.api.connectors.dto.SurfaceApplication;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.api.domain.DeviceParamDTO;
import com.raltarel.qp.api.domain.DeviceParamTypeDTO;
import com.raltarel.qp.api.domain.Unit;
import com.raltarel.qp.core.util.UnitUtil;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.surface.service.SurfaceApplicationService;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SurfaceDisplay {

    /**
     * QExceptions pass through unchanged after a warning, and any other exception is logged and
     * rethrown as E1022. fetchSurfaceApplication returns null rather than throwing when no
     * configuration or application id is found, so callers can receive null here.
     */
    public SurfaceApplication loadApplicationByUnitId(String unitId) throws QException {
        try {
            return fetchSurfaceApplication(unitId);
        } catch (QException qe) {
            // An E1022 code gets the warning about a missing unit; every other code gets the
            // generic warning.
            if (qe.getErrorCode() == QExceptionCode.E1022.getCode()) {
                getLogger()
                    .warn("Could not find unit {}. This state can be due to a branch RESET. Investigate if a branch RESET did not take place.",
                        unitId);
            } else {
                getLogger().warn("Could not load surface application for unit {}", unitId);
            }
            throw qe;
        } catch (Exception e) {
            getLogger().error("Could not load surface application for unit " + unitId, QException.getQPStackTrace(e));
            throw new QException(QExceptionCode.E1022, new String[] { "Could not load application for unit id " + unitId });
        }
    }

    /**
     * Logging method used by the widgets.
     * 
     * @param severity The severity (log level) message (INFO, WARN, ERROR, DEBUG)
     * @param widgetId The name of the widget
     * @param message The message to log
     */
    public void log(String severity, String widgetId, String message) {
        // Each widget logs under "com.raltarel.widget." plus its id, so levels can be set per
        // widget.
        Logger wlog = LoggerFactory.getLogger("com.raltarel.widget." + widgetId);
        log(severity, message, wlog);
    }

    /**
     * Logging method used by base widget.
     * 
     * @param severity The severity (log level) message (INFO, WARN, ERROR, DEBUG)
     * @param message The message to log
     */
    public void log(String severity, String message) {
        Logger logger = getLogger();
        log(severity, message, logger);
    }

    /**
     * Severity matches case-insensitively, so "warn" and "WARN" both log at warn level. A null or
     * unrecognised severity such as "FATAL" logs nothing.
     */
    private void log(String severity, String message, Logger logger) {
        if ("INFO".equalsIgnoreCase(severity)) {
            logger.info(message);
        } else if ("WARN".equalsIgnoreCase(severity)) {
            logger.warn(message);
        } else if ("ERROR".equalsIgnoreCase(severity)) {
            logger.error(message);
        } else if ("DEBUG".equalsIgnoreCase(severity)) {
            logger.debug(message);
        }
    }

    /**
     * Any failure reading the file from central is logged and reported as E5325 carrying the file
     * name, whatever its cause.
     */
    public SurfaceApplication loadApplicationForPreview(String filename) throws QException {
        try {
            return getSurfaceApplicationService().getSurfaceApplicationFromCentral(filename);
        } catch (Exception e) {
            getLogger().error("File not found for fileName " + filename, QException.getQPStackTrace(e));
            throw new QException(QExceptionCode.E5325, new String[] { filename });
        }
    }

    /**
     * Services are tried in list order, and only the first one with non-empty journey content is
     * kept, so the list holds at most one bean. For ids [3, 7, 9], if 3 has empty content and 7
     * throws, 7 is logged and skipped and the result holds only 9. With no content anywhere the
     * list is empty, and a null serviceIds throws because the loop sits outside the try.
     */
    public List<VerticalMessageDataBean> loadVerticalMessages(List<Integer> serviceIds, Integer branchId,
        Integer unitId) {
        List<VerticalMessageDataBean> vms = new ArrayList<VerticalMessageDataBean>();

        for (Integer serviceId : serviceIds) {
            try {
                String content = getCustomerJourneyDeviceResource().findCurrentJourneyContent(serviceId, branchId,
                    unitId);
                if (!StringUtils.isEmpty(content)) {
                    VerticalMessageDataBean dataBean = new VerticalMessageDataBean();
                    dataBean.setServiceId(serviceId);
                    dataBean.setContent(content);
                    vms.add(dataBean);
                    // Stopping here keeps later services from adding a second message.
                    break;
                }
            } catch (Exception e) {
                getLogger().error("Could not load vertical message, id: " + unitId + ", serviceId: " + serviceId,
                    QException.getQPStackTrace(e));
                continue;
            }
        }
        return vms;
    }

    /**
     * Preview units come from central and others from the local service. Any failure, including a
     * null isPreview failing to unbox, is logged by message only and rethrown as E1022 with the
     * unit id.
     */
    public Unit getUnit(String unitId, Boolean isPreview) throws QException {
        try {
            Unit unit;
            if (isPreview) {
                unit = getSurfaceApplicationService().fetchUnitFromCentral(unitId);
            } else {
                unit = getSurfaceApplicationService().fetchUnit(unitId);
            }
            return unit;
        } catch (Exception e) {
            getLogger().error(e.getMessage());
            throw new QException(QExceptionCode.E1022, new String[] { unitId });
        }
    }

    /**
     * Constructs a widget instance for the given widget id.
     * 
     * @param widgetId The widgetId
     * @param applicationId The widget's surface application id (Template reference).
     * @param componentId The widget's component id
     * @param locale The locale
     * @param isPreview If a preview is applied
     * @return The widget instance.
     */
    public WidgetInstanceAdapter getWidgetInstance(String widgetId, Long applicationId, String componentId,
        String locale, Boolean isPreview) {
        // A null or empty widget id skips the service call, and a failed lookup is logged. Both
        // cases return null, so callers must handle a missing instance.
        WidgetInstanceAdapter ins = null;
        if (widgetId == null || widgetId.length() == 0) {
        } else {
            try {
                ins = getSurfaceApplicationService().getWidgetInstance(widgetId, applicationId, componentId,
                    locale, isPreview);
            } catch (Exception e) {
                getLogger().error("Could not load widget instance, widgetId: " + widgetId, QException.getQPStackTrace(e));
            }
        }

        return ins;
    }

    /**
     * QExceptions from reading the unit or the device type propagate. A missing configuration, no
     * application id or a failed application fetch is logged and gives null.
     */
    protected SurfaceApplication fetchSurfaceApplication(String unitId) throws QException {
        Unit unit = getSurfaceApplicationService().fetchUnit(unitId);
        // A device id is parsed only when the device type name resolves, so a unit id without a
        // known device type leaves deviceId null and forces the unit-parameter lookup.
        String deviceTypeName = getDeviceTypeName(unitId);
        Integer deviceId = null;

        if (deviceTypeName != null) {
            deviceId = UnitUtil.parseDeviceIdFromUnitConnectionString(unitId);
        }
        // Both the configuration and its parameter name list must be present, because
        // getApplicationIdFromUnitParameter iterates the names without checking them.
        boolean isValidUnit = unit.getConfiguration() != null && unit.getConfiguration().getParameterNames() != null;

        if (!isValidUnit) {
            getLogger().error("Could not find configuration for the unit. Unit ID: " + unit.getId());
            return null;
        }
        Integer surfaceApplicationId = getSurfaceApplicationId(unit, deviceId, deviceTypeName);

        if (surfaceApplicationId != null) {
            try {
                return getSurfaceApplicationService().getSurfaceApplication(
                    surfaceApplicationId);
            } catch (QException q) {
                getLogger().error(
                    "Could not fetch surface application for display unit with id " + unit.getId(),
                    QException.getQPStackTrace(q));
                return null;
            }

        } else {
            getLogger().error(
                "Could not find 'surfaceapplication' parameter in the unit configuration. Unit ID: "
                    + unit.getId().toString());
            return null;
        }

    }

    /**
     * A device parameter wins over the unit parameter. If the matching device has
     * surfaceapplication 12 and the unit's own parameter is 5, the result is 12. If the device has
     * no usable parameter, or the device type or id is missing, the result is 5.
     */
    protected Integer getSurfaceApplicationId(Unit unit, Integer deviceId, String deviceType) {
        Integer surfaceApplicationId = null;
        boolean isUnitIdValidDeviceIdentifier = deviceId != null && deviceType != null;

        if (isUnitIdValidDeviceIdentifier) {
            surfaceApplicationId = getSurfaceApplicationIdFromDeviceParameter(unit, deviceType, deviceId);
        }

        if (surfaceApplicationId == null) {
            surfaceApplicationId = getApplicationIdFromUnitParameter(unit);
        }
        return surfaceApplicationId;
    }

    /**
     * Parameter names match the SurfaceApplication constant's name, ignoring case. The first
     * matching value that parses as an integer is returned. A non-numeric value is logged and the
     * search moves on, ending with null if none parse.
     */
    protected Integer getApplicationIdFromUnitParameter(Unit unit) {
        for (String parameterName : unit.getConfiguration().getParameterNames()) {
            boolean isSurfaceApplicationParameter = parameterName.equalsIgnoreCase(ParameterType.SurfaceApplication
                .name());

            if (isSurfaceApplicationParameter) {
                String parameterValue = unit.getConfiguration().get(parameterName).toString();
                try {
                    return Integer.parseInt(parameterValue);
                } catch (NumberFormatException nfe) {
                    getLogger().error("Found invalid value for unit parameter surface application : {}", parameterValue);
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * A lookup happens only for a positive type id parsed from the connection string. Zero or
     * negative ids, and ids the service does not know, give null.
     */
    protected String getDeviceTypeName(String unitId) throws QException {
        String deviceTypeName = null;
        Integer deviceTypeId = UnitUtil.parseDeviceTypeFromUnitConnectionString(unitId);
        if (deviceTypeId > 0) {
            DeviceType deviceType = getSurfaceApplicationService().getDeviceTypeById(deviceTypeId);
            deviceTypeName = deviceType == null ? null : deviceType.getName();
        }
        return deviceTypeName;
    }

    /**
     * Returns the logic id of the first device that has an id set and whose type, rendered as a
     * string, equals the given name ignoring case; returns null when no device matches.
     */
    protected Integer getIdOfFirstDeviceType(Unit unitUnit, String deviceTypeName) {
        for (DeviceDTO deviceItem : unitUnit.getDevices()) {
            if (deviceItem.getDeviceType() != null && deviceItem.getId() != null
                && deviceItem.getDeviceType().toString().equalsIgnoreCase(deviceTypeName)) {
                try {
                    return getDeviceLogicId(deviceItem.getId());
                } catch (NumberFormatException nfe) {
                    getLogger().error("Attempted to load device with invalid device id for unit : " + unitUnit.getName());
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Only the first device whose type equals the given type and whose logic id equals deviceId is
     * consulted, and its parameter result, possibly null, is returned without trying other
     * devices. Devices whose ids do not parse get a null logic id and never match.
     */
    protected Integer getSurfaceApplicationIdFromDeviceParameter(Unit unit, String deviceType, Integer deviceId) {
        for (DeviceDTO deviceItem : unit.getDevices()) {
            Integer deviceItemLogicId = getDeviceLogicId(deviceItem.getId());
            if (deviceItem.getDeviceType() != null && deviceItemLogicId != null
                && deviceItem.getDeviceType().equals(deviceType) && deviceItemLogicId.equals(deviceId)) {
                return getSurfaceApplicationIdFromDeviceParameter(deviceItem);
            }
        }
        return null;
    }

    /**
     * A null or non-numeric id raises NumberFormatException when it is converted to a Long for
     * CommonUtil; this is logged and turned into null.
     */
    protected Integer getDeviceLogicId(String deviceId) {
        try {
            return CommonUtil.getDeviceLogicId(new Long(deviceId));
        } catch (NumberFormatException nfe) {
            getLogger().error("Invalid number format found for device : " + deviceId);
            return null;
        }
    }

    /**
     * Looks for a parameter with a non-null value whose name matches the SurfaceApplication
     * constant, ignoring case. If two such parameters hold "abc" then "12", the first is logged as
     * invalid and 12 is returned.
     */
    protected Integer getSurfaceApplicationIdFromDeviceParameter(DeviceDTO deviceItem) {
        for (DeviceParamDTO parameterItem : deviceItem.getParams()) {
            if (parameterItem.getName() != null && parameterItem.getValue() != null
                && DeviceParamTypeDTO.SurfaceApplication.toString().equalsIgnoreCase(parameterItem.getName())) {
                try {
                    return Integer.parseInt(parameterItem.getValue());
                } catch (NumberFormatException nfe) {
                    getLogger().error("Found invalid value '{}' for device parameter '{}' of type surface application",
                        parameterItem.getValue(), parameterItem.getName());
                    continue;
                }
            }
        }
        return null;
    }

    protected abstract SurfaceApplicationService getSurfaceApplicationService();

    protected abstract CustomerJourneyDeviceResource getCustomerJourneyDeviceResource();

    protected abstract Logger getLogger();
}
