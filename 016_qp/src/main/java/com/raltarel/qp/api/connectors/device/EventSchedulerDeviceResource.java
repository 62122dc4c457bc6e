/*
 * Declares a device resource that schedules an event to run after a given number of seconds, and
 * removes a scheduled event by its int id.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

public interface EventSchedulerDeviceResource extends DeviceResource {
	
	public int scheduleEvent(Integer seconds, Event event) throws QException;
	
	public boolean remove(int id);

}
