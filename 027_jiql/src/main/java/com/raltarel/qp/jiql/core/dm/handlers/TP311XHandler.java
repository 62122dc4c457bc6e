/*
 * Handles print commands and device events for TP311X printers. handleCommand first picks the
 * target device. For CFM commands the caller is a unit, and the handler searches that unit's
 * devices for a TP311X. For DEVICE commands the caller is itself the device. Only "PRINT" is acted
 * on: createTicketCommand adds logo, date and time to the parameters, renders them into bitmap
 * tickets through the device's TP311X resource, and handlePrintCommand sends each ticket as its
 * own DEVICE PRINT command. DEVICE events are dispatched by name, and a button press creates a
 * visit through the printer resource.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.device.PrinterDeviceResource;
import com.raltarel.qp.api.connectors.device.TP311XDeviceResource;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class TP311XHandler implements CommandHandler, EventHandler {

	public static final String BUTTON = "BUTTON";
	public static final String NEW_ROLL = "NEW_ROLL";
	public static final String CARD_INSERTED = "CARD_DATA";
	public static final String STATUS = "STATUS";
	public static final String GET_VERSION = "GV";

	public static final String CARD_ACCEPT = "CARD_ACCEPT";
	public static final String CARD_REJECT = "CARD_REJECT";

	public static final String GET_TICKET_COUNTER = "GET_TICKET_COUNTER";

	public static final String PRINT_PRM_TYPE = "type";
	public static final String PRINT_PRM_IMAGE = "img";

	public static final int NET_ERROR = 1;
	public static final int LOW_TICKETS = 2;
	public static final int OUT_OF_PAPER = 4;
	public static final int PAPER_JAM = 8;

	public static final int THERMAL_HEAD_RELEASED = 16;
	public static final int THERMAL_HEAD_TEMP = 32;
	public static final int MOTOR_TEMP = 64;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raltarel.qp.api.handlers.CommandHandler#handleCommand(com.raltarel.qp.api.command.Command,
	 * java.lang.Object)
	 */
	@Override
	public Result handleCommand(Command command, Object caller) throws QException {
		DeviceJpa device = null;
		if (CommandType.CFM.equals(command.getCommandType())) {
			UnitJpa unitJpa = (UnitJpa) caller;
			device = getPrinterDevice(unitJpa);
		}

		// getPrinterDevice throws rather than returning null, so this rejects only command types
		// other than CFM and DEVICE.
		if (!CommandType.DEVICE.equals(command.getCommandType()) && (device == null)) {
			throw new QException(QExceptionCode.E1206, new String[] { this.getClass().toString(),
					command.getCommand(), command.getCommandType().toString() });
		}
		// For DEVICE commands the caller must be a DeviceJpa, or the cast fails.
		device = device != null ? device : (DeviceJpa) caller;
		Result result = null;
		String name = command.getCommand();
		// Any other command name leaves the result null.
		if ("PRINT".equals(name)) {
			result = handlePrintCommand(command, device);
		}
		return result;
	}

	/**
	 * Returns the first device whose type id matches TP311X, so the order of getDevices decides
	 * the pick when several match. It throws E1021 when none match.
	 */
	private DeviceJpa getPrinterDevice(UnitJpa unitJpa) throws QException {
		for (Device unitDevice : unitJpa.getDevices()) {
			Integer deviceType = CommonUtil.getDeviceTypeId(unitDevice.getId());
			if (deviceType.equals(DefaultDeviceType.TP311X.code)) {
				return (DeviceJpa) unitDevice;
			}
		}
		throw new QException(QExceptionCode.E1021, new String[] { unitJpa.getUnitId(), "{TP3110, TP3115}" });
	}

	/**
	 * Tickets are sent in list order and only the last send's result is returned. The result is
	 * null when the command is not a QPCommand or rendering yields no tickets.
	 */
	private Result handlePrintCommand(Command command, Device device) throws QException {
		Result latestResult = null;
		if (command instanceof QPCommand) {
			List<Command> commands = createTicketCommand(device,
					((QPCommand) command).getParameters());
			for (Command ticketCommand : commands) {
				latestResult = device.sendCommand(ticketCommand);
			}
		}
		return latestResult;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raltarel.qp.api.handlers.EventHandler#handleEvent(com.raltarel.qp.api.event.Event, java.lang.Object)
	 */
	@Override
	public void handleEvent(Event event, Object caller) throws QException {
		// Non-DEVICE events and unrecognised names are ignored, and the caller must be a
		// DeviceJpa.
		if (EventType.DEVICE.equals(event.getEventType())) {
			String name = event.getEventName();
			DeviceJpa device = (DeviceJpa) caller;
			if (BUTTON.equals(name)) {
				handleButtonEvent(event, device);
				return;
			} else if (STATUS.equals(name)) {
				handleStatusEvent(event, device);
				return;
			} else if (NEW_ROLL.equals(name)) {
				handleNewRollEvent(event, device);
				return;
			} else if (CARD_INSERTED.equals(name)) {
				handleCardInsertEvent(event, device);
				return;
			}
		}
	}

	protected void handleButtonEvent(Event event, DeviceJpa device) throws QException {
		Configuration config = device.getConfiguration();
		// The key is "button" joined to the event's id parameter, so id 2 reads "button2". A
		// missing key passes a null service id on to createVisit.
		Integer serviceId = (Integer) config.get("button" + event.getParameter("id"));
		Long unitId = device.getUnit().getId();
		PrinterDeviceResource resource = (PrinterDeviceResource) device.getResource("PRINTER");
		resource.createVisit(unitId, serviceId);
	}

	protected List<Command> createTicketCommand(Device device, Map<String, Serializable> parameters)
			throws QException {
		// Puts entries into the caller's map itself, so LOGO, date and time stay in it afterwards.
		parameters.put("LOGO", PropertiesUtil.getProperty("device.tp311x.logo.url", "http://203.0.113.78/filerepo/media/ticketimages/logo.bmp"));
		// "eventTime" must hold a Calendar; if it is absent, the getTime calls below throw
		// NullPointerException.
		Calendar eventTime = (Calendar) parameters.get("eventTime");
		// Only the instant is formatted, so the JVM default time zone applies: date as
		// "2024-03-01" style, time as "14:05:09 +0100".
		parameters.put("date", new SimpleDateFormat("yyyy-MM-dd").format(eventTime.getTime()));
		parameters.put("time", new SimpleDateFormat("HH:mm:ss Z").format(eventTime.getTime()));
		TP311XDeviceResource tp3111xDeviceResource = (TP311XDeviceResource) device
				.getResource("TP311X");
		// "service" must be an Integer. Each returned byte array becomes one print command.
		List<byte[]> tickets = tp3111xDeviceResource.renderTicket((Integer) parameters.get("service"), parameters);
		List<Command> commands = new ArrayList<Command>();
		for (byte[] ticket : tickets) {
			QPCommand printCommand = new QPCommand();
			printCommand.setCommand("PRINT");
			// The device's own id is the unit id, so each command addresses this printer.
			printCommand.setUnitId(device.getId());
			printCommand.setCommandType(CommandType.DEVICE);
			printCommand.setParameter(PRINT_PRM_TYPE, "BMP");
			printCommand.setParameter(PRINT_PRM_IMAGE, ticket);
			commands.add(printCommand);
		}
		return commands;
	}

	protected void handleStatusEvent(Event event, DeviceJpa device) throws QException {
	}

	/**
	 * Maps one flag value at a time. A combined state such as 6 (LOW_TICKETS plus OUT_OF_PAPER)
	 * matches no case and gives "UNDEFINED".
	 */
	protected String getPrinterError(int state) {
		switch (state) {

		case NET_ERROR:
			return "NET_ERROR";
		case LOW_TICKETS:
			return "LOW_TICKETS";
		case OUT_OF_PAPER:
			return "OUT_OF_PAPER";
		case PAPER_JAM:
			return "PAPER_JAM";
		case THERMAL_HEAD_TEMP:
			return "THERMAL_HEAD_TEMP";
		case MOTOR_TEMP:
			return "MOTOR_TEMP";
		case THERMAL_HEAD_RELEASED:
			return "";
		default:
			return "UNDEFINED";
		}
	}

	protected void handleNewRollEvent(Event event, DeviceJpa device) {
	}

	protected void handleCardInsertEvent(Event event, DeviceJpa device) {
	}
}
