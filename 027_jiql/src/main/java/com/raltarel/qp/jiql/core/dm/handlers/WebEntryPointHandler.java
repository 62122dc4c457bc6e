/*
 * Reacts to unit events: when a staff user session ends, it sends a copy of the event to the
 * device held in the event's "device" parameter. The copy is addressed to that device and tagged
 * with the unit's logic id as entryPointId. Other events, and events without a device, are
 * ignored.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.exception.QException;

public class WebEntryPointHandler extends AbstractDeviceCommandEventHandler {

	@Override
	public void handleUnitEvent(Event event, Unit unit) throws QException {
		if (event.getEventName().equals(StaffEventType.USER_SESSION_END.name())) {
			handleUserSessionEndEvent(event, unit);
		}
	}

	private void handleUserSessionEndEvent(Event event, Unit unit) throws QException {
		Device device = (Device) event.getParameter("device");
		if (device != null) {
			DeviceEvent endUserSessionEvent = new DeviceEvent(event);
			endUserSessionEvent.setUnitId(device.getId());
			endUserSessionEvent.setParameter("entryPointId", unit.getLogicId());
			device.sendEvent(endUserSessionEvent);
		}
	}

}
