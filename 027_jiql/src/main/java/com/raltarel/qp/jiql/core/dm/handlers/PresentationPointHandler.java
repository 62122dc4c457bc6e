/*
 * Relays both unit commands and events to the unit's "WebDisplayPoint" device as a DeviceEvent
 * with the same name and parameters. The caller must be a Unit and every command a QPCommand,
 * since both are cast.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationPointHandler implements CommandHandler, EventHandler{
	private static final Logger log = LoggerFactory.getLogger(PresentationPointHandler.class.getName());

	@Override
	public Result handleCommand(Command command, Object caller)
			throws QException {
		// The device is looked up by name on every call; nothing is cached.
		Device d = ((Unit)caller).getDevice("WebDisplayPoint");
		DeviceEvent e = new DeviceEvent();
		// The target device's id is set as the event's unit id.
		e.setUnitId(d.getId());
		e.setEventName(command.getCommand());
		e.setParameters(((QPCommand)command).getParameters());
		d.sendEvent(e);
		// The reply is always "OK"; it does not reflect what the device did with the event.
		return new QPResult("OK");
	}

	@Override
	public void handleEvent(Event event, Object caller) throws QException {
		Device d = ((Unit)caller).getDevice("WebDisplayPoint");
		DeviceEvent e = new DeviceEvent();
		e.setUnitId(d.getId());
		e.setEventName(event.getEventName());
		e.setParameters(event.getParameters());
		d.sendEvent(e);
		
	}
	

}
