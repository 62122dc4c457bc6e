/*
 * Handles commands and events for a unit's device stored under the key "GW1745". The "GV" command
 * is sent to that device as a device command and its result is returned. A unit RESET event is
 * passed on to the device, and a unit UPLOAD_LOGS event runs two device commands in a row and
 * publishes the fetched bytes as a FILE_EVENT through the device manager. Device events are
 * accepted and do nothing.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class GW1745 implements CommandHandler, EventHandler {

	@Override
	public Result handleCommand(Command command, Object caller) throws QException {
		// The command type is not checked; any command with a Unit caller is handled, and only
		// "GV" avoids the E1210 error.
		Unit unit = (Unit) caller;

		Device gw1745 = unit.getDevice("GW1745");

		switch(command.getCommand()) {
			case "GV":
				return this.getVersionCommand(gw1745);
			default:
				throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
		}
	}

	@Override
	public void handleEvent(Event event, Object caller) throws QException {
		// The event type decides how the caller is cast, so a UNIT event needs a Unit caller and a
		// DEVICE event needs a Device caller.
		switch(event.getEventType()) {
		case UNIT:
			Unit unit = (Unit) caller;
			this.handleUnitEvent(event, unit);
			break;
		case DEVICE:
			Device device = (Device)caller;
			this.handleDeviceEvent(event, device);
			break;
		default:
			throw new QException(QExceptionCode.E1210, new String[] {event.getEventName()});
		}

	}

	private void handleUnitEvent(Event event, Unit unit) throws QException {
		Device gw1745 = unit.getDevice("GW1745");
		// Unit events with other names are ignored without an error.
		switch(event.getEventName()) {
		case "RESET":
			this.handleResetEvent(gw1745);
			break;
		case "UPLOAD_LOGS":
			this.handleUnitUploadLogsEvent(gw1745);
			break;
		default:
			break;
		}
	}

	private void handleDeviceEvent(Event event, Device device) {
	}

	/**
	 * Failures are logged as warnings on the device and never thrown, so an upload that does not
	 * work leaves the event handling successful.
	 */
	private void handleUnitUploadLogsEvent(Device gw1745) {

		QPCommand prepLogsCmd = new QPCommand("PREPARE_LOGS", CommandType.DEVICE);
		prepLogsCmd.setUnitId(gw1745.getId());

        QPCommand getLogsCmd = new QPCommand("GET_FILE", CommandType.DEVICE);
        getLogsCmd.setUnitId(gw1745.getId());

		// Stays null if PREPARE_LOGS fails or returns no path, which skips the fetch step below.
		String path = null;
		try {
	        Result res = gw1745.sendCommand(prepLogsCmd);
	        // The PREPARE_LOGS result is taken as the path of the prepared file, which becomes the
	        // "name" parameter of GET_FILE.
	        path = (String) res.getResult();
		} catch (QException e) {
			gw1745.log("WARN", "Could not execute command PREPARE_LOGS : " + e.getMessage());
		}

        if (path != null) {
        	try {
    	        //do get_file command from the device.
    	        getLogsCmd.setParameter("name", path);
    	        Result zipResult = gw1745.sendCommand(getLogsCmd);
    	        byte[] zippedFile = (byte[]) zipResult.getResult();
    	        //send file event

    	        String fileName = gw1745.getUnit().getUnitId().replace(':', '-') + ".zip";

    	        DeviceEvent fileEvent = new DeviceEvent(gw1745.getId(), "FILE_EVENT");
    	        fileEvent.setParameter("file", zippedFile);
    	        fileEvent.setParameter("filePath", fileName);
        		// The event goes to the device manager rather than to the device, so other
        		// handlers registered there can receive the file.
        		gw1745.getDeviceManager().handleEvent(fileEvent);

        	} catch (QException e) {
    			gw1745.log("WARN", "Could not execute command PREPARE_LOGS : " + e.getMessage());
    		}
        }
	}

	private void handleResetEvent(Device gw1745) throws QException {
		// The device gets a new RESET event built with its own id; nothing from the unit event is
		// copied.
		gw1745.sendEvent(new DeviceEvent(gw1745.getId(), "RESET"));
	}

	private Result getVersionCommand(Device gw1745) throws QException {
   	  	DeviceCommand deviceCommand = new DeviceCommand(gw1745.getId(), "GV");
   	  	return gw1745.sendCommand(deviceCommand);
	}
}
