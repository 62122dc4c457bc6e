/*
 * Copies a unit event into a DeviceEvent for each of the unit's devices that has the "SURFACE"
 * application and sends it to that device's controller. Callers of other Unit types are ignored.
 * Devices are handled in list order, and a missing controller stops the loop with an exception
 * after earlier devices have already been sent their copies.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of handler for forwarding events from unit to device with SURFACE application installed.
 */
public class BaseSurfaceApplicationEventHandler implements EventHandler {

    private static final Logger log = LoggerFactory.getLogger(BaseSurfaceApplicationEventHandler.class);

    @Override
    public void handleEvent(Event event, Object caller) throws QException {
        // The caller is cast to Unit before the type check, so a non-Unit caller throws a
        // ClassCastException instead of being skipped.
        Unit unit = (Unit) caller;
        if (!(unit instanceof UnitJpa)) {
            return;
        }
        for (Device device : unit.getDevices()) {
            if (device.getDeviceManager().hasApplication(device.getId(), "SURFACE")) {
                // The copy carries the device id as its unit id, plus the source event's name and
                // parameters, so the device controller can target the single device.
                DeviceEvent e = new DeviceEvent();
                e.setUnitId(device.getId());
                e.setEventName(event.getEventName());
                e.setParameters(event.getParameters());
                Long deviceControllerId = device.getDeviceController().getId();
                // The controller is fetched again by id through the unit's device manager rather
                // than taken straight from the device, so only a controller known to that manager
                // is used.
                DeviceController dc = ((UnitJpa)unit).getDeviceManager().getDeviceController(deviceControllerId);
                if (dc != null) {
                    dc.getDeviceControllerServer().sendEvent(dc.getId(), e);
                    if (log.isDebugEnabled()) {
                        log.debug("Sent event [" + event.getEventName() +"] for device [" + device.getName() +"]");
                    }
                } else {
                    // E3125 carries the device id and name; devices later in the list are not
                    // processed.
                    throw new QException(QExceptionCode.E3125, new String[]{device.getId().toString(), device.getName()});
                }
            }
        }
    }
}
