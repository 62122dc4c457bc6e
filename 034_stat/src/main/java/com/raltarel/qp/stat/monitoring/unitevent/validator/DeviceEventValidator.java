/*
 * Checks incoming device, publish, connection and printer events and their message envelopes for
 * required fields and a well-formed timestamp, throwing InvalidEventFormatException on the first
 * problem found. Each public validate method first runs a common check (validateDeviceEvent or
 * validateBasicDeviceEvent). Then, where the event carries device information, it applies the
 * invalidDevice, invalidBranch and invalidUnit predicates, which log a warning and return true
 * rather than throw. All timestamp checks go through isValidTimeStamp. The only state shared
 * between calls is the single date formatter, guarded by a lock.
 */
package com.raltarel.qp.stat.monitoring.unitevent.validator;

import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.device.BasicDeviceEvent;
import com.raltarel.qp.stat.event.device.BasicDeviceEventMessage;
import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.Device;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceEvent;
import com.raltarel.qp.stat.event.device.DeviceInformation;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEvent;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.event.device.Unit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DeviceEventValidator {

    private static final Logger log = LoggerFactory.getLogger(DeviceEventValidator.class);
    /**
     * Used both to parse timestamps and to quote the expected shape in error messages; a string
     * matching it is 28 characters long, which isValidTimeStamp relies on.
     */
    public static final String EVENT_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Shared by every isValidTimeStamp call on this instance; Locale.ENGLISH makes parsing
     * independent of the JVM default locale.
     */
    private DateFormat dateFormatter = new SimpleDateFormat(EVENT_TIMESTAMP_FORMAT, Locale.ENGLISH);

    /**
     * Each DeviceInformation entry must have a valid device, branch and unit. The || chain stops
     * at the first failing predicate, so only that one's warning is logged. An empty list passes.
     */
    public void validatePublishEvent(PublishEvent event) throws InvalidEventFormatException {
        for (DeviceInformation di: event.getDeviceInformationList()) {
            if (invalidDevice(di.getDevice())
                    || invalidBranch(di.getBranch())
                    || invalidUnit(di.getUnit())) {
                throw new InvalidEventFormatException("Publish event contains invalid field : " + event);
            }
        }
    }

    public void validateEndOfDayEvent(EndOfDayEvent event) throws InvalidEventFormatException {
        validateDeviceEvent(event);
    }

    /**
     * The common timestamp check runs before the type branch, so a bad timestamp is reported even
     * when the type is unknown. Calling equals on the enum constant means a null event type
     * reaches the else branch and is rejected instead of raising NullPointerException.
     */
    public void validateConnectionEvent(ConnectionEvent event) throws InvalidEventFormatException {
        validateDeviceEvent(event);
        if (ConnectionEvent.ConnectionEventType.DISCONNECT.equals(event.getEventType())) {
            validateDisconnectEvent(event);
        } else if (ConnectionEvent.ConnectionEventType.CONNECT.equals(event.getEventType())) {
            validateConnectEvent(event);
        } else {
            throw new InvalidEventFormatException("Invalid connection event : " + event);
        }
    }

    /**
     * Same flow as validateConnectionEvent, but the overloads picked for this type check the
     * device with invalidDeviceController and do not check a unit.
     */
    public void validateDeviceControllerConnectionEvent(DeviceControllerConnectionEvent event)
            throws InvalidEventFormatException {
        validateDeviceEvent(event);
        if (DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.DISCONNECT.equals(event.getEventType())) {
            validateDisconnectEvent(event);
        } else if (DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.CONNECT.equals(event.getEventType())) {
            validateConnectEvent(event);
        } else {
            throw new InvalidEventFormatException("Invalid connection event : " + event);
        }
    }

    /**
     * The type name must match a PrinterEventType constant exactly, case included.
     * validateBasicDeviceEvent runs first and rejects a null or empty name. An unknown name makes
     * valueOf throw IllegalArgumentException, which is turned into null and then into
     * InvalidEventFormatException.
     */
    public void validatePrinterEvent(PrinterEvent printerEvent) throws InvalidEventFormatException {
        validateBasicDeviceEvent(printerEvent);
        PrinterEvent.PrinterEventType printerEventType;
        try {
            printerEventType = PrinterEvent.PrinterEventType.valueOf(printerEvent.getEventTypeName());
        } catch (IllegalArgumentException e) {
            printerEventType = null;
        }
        if (printerEventType == null) {
            throw new InvalidEventFormatException("Invalid printer event type : " + printerEvent);
        }
    }

    /**
     * Checks run in a fixed order (null event, missing timestamp, unparsable timestamp, empty type
     * name, missing device id), so each later check can assume the earlier fields exist. Only the
     * first failure is reported.
     */
    private void validateBasicDeviceEvent(BasicDeviceEvent event) throws InvalidEventFormatException {
        if (event == null) {
            throw new InvalidEventFormatException("Event is null");
        } else if (event.getTimestamp() == null) {
            throw new InvalidEventFormatException("Event missing timestamp : " + event);
        } else if (! isValidTimeStamp(event.getTimestamp())) {
            throw new InvalidEventFormatException("Event timestamp is invalid : "
                    + event + ". Valid format: " + EVENT_TIMESTAMP_FORMAT);
        } else if (StringUtils.isEmpty(event.getEventTypeName())) {
            throw new InvalidEventFormatException("Event missing event type name : " + event);
        } else if (event.getDeviceOriginId() == null) {
            throw new InvalidEventFormatException("Event missing device id : " + event);
        }
    }

    /**
     * Validates the envelope only, not the contained events; an empty events list is rejected
     * before the timestamp is looked at.
     */
    public void validateBasicMessage(BasicDeviceEventMessage eventMessage) throws InvalidEventFormatException {
        if (eventMessage == null) {
            throw new InvalidEventFormatException("EventMessage is null");
        } else if (eventMessage.getEvents().size() == 0) {
            throw new InvalidEventFormatException("EventMessage contains no events");
        } else if (eventMessage.getTimestamp() == null) {
            throw new InvalidEventFormatException("EventMessage missing timestamp : " + eventMessage);
        } else if (! isValidTimeStamp(eventMessage.getTimestamp())) {
            throw new InvalidEventFormatException("EventMessage timestamp is invalid : "
                    + eventMessage + ". Valid format: " + EVENT_TIMESTAMP_FORMAT);
        }
    }

    /**
     * Shared first step for end-of-day and both kinds of connection events; it checks only that
     * the timestamp is present and well formed.
     */
    protected void validateDeviceEvent(DeviceEvent deviceEvent) throws InvalidEventFormatException {

        if (deviceEvent == null) {
            throw new InvalidEventFormatException("Device event is null");
        }
        if (deviceEvent.getTimestamp() == null) {
            throw new InvalidEventFormatException("Missing timestamp in message : " + deviceEvent);
        }
        if (!isValidTimeStamp(deviceEvent.getTimestamp())) {
            throw new InvalidEventFormatException("Timestamp is invalid in message : " + deviceEvent);
        }
    }

    private boolean isValidTimeStamp(String timestamp) {
        // The pattern gives 23 characters up to the milliseconds, plus a 5-character offset such
        // as +0100, 28 in all. The length test rejects other shapes, including text that parse
        // would accept after reading only a leading part.
        if (timestamp.length() != 28) {
            return false;
        } else {
            try {
                //Date format is not thread safe, must be synchronized
                synchronized (dateFormatter) {
                    dateFormatter.parse(timestamp);
                }
                return true;
            } catch (Exception e) {
                log.error("Invalid timestamp : \"{}\"", timestamp);
                return false;
            }
        }
    }

    /**
     * Connect and disconnect checks for these connection events apply the same three predicates;
     * only the exception message differs.
     */
    private void validateConnectEvent(ConnectionEvent connectionEvent) throws InvalidEventFormatException {
        if (invalidDevice(connectionEvent.getDeviceInformation().getDevice())
                || invalidBranch(connectionEvent.getDeviceInformation().getBranch())
                || invalidUnit(connectionEvent.getDeviceInformation().getUnit())) {
            throw new InvalidEventFormatException("Agent connect event contains invalid field : " + connectionEvent);
        }
    }

    private void validateDisconnectEvent(ConnectionEvent connectionEvent) throws InvalidEventFormatException {
        if (invalidDevice(connectionEvent.getDeviceInformation().getDevice())
                || invalidBranch(connectionEvent.getDeviceInformation().getBranch())
                || invalidUnit(connectionEvent.getDeviceInformation().getUnit())) {
            throw new InvalidEventFormatException("Agent disconnect event contains invalid field : " + connectionEvent);
        }
    }

    /**
     * Device controller events need no unit and use the looser device check.
     */
    private void validateDisconnectEvent(DeviceControllerConnectionEvent connectionEvent)
            throws InvalidEventFormatException {
        if (invalidDeviceController(connectionEvent.getDeviceInformation().getDevice())
                || invalidBranch(connectionEvent.getDeviceInformation().getBranch())) {
            throw new InvalidEventFormatException(
                    "Device Controller disconnect event contains invalid field : " + connectionEvent);
        }
    }

    private void validateConnectEvent(DeviceControllerConnectionEvent connectionEvent)
            throws InvalidEventFormatException {
        if (invalidDeviceController(connectionEvent.getDeviceInformation().getDevice())
                || invalidBranch(connectionEvent.getDeviceInformation().getBranch())) {
            throw new InvalidEventFormatException(
                    "Device Controller connect event contains invalid field : " + connectionEvent);
        }
    }

    /**
     * Unlike invalidDevice, no device type is required; id, logic id and a non-empty name are.
     */
    private boolean invalidDeviceController(Device device) throws InvalidEventFormatException {
        if (device == null || device.getId() == null || device.getLogicId() == null
                || org.apache.commons.lang.StringUtils.isEmpty(device.getName())) {
            log.warn("Invalid device found in device event.");
            return true;
        }
        return false;
    }

    /**
     * Requires id, logic id, a non-empty device type and a non-empty name. It returns true for
     * invalid input so callers can chain checks with ||.
     */
    private boolean invalidDevice(Device device) throws InvalidEventFormatException {
        if (device == null || device.getId() == null || org.apache.commons.lang.StringUtils.isEmpty(device.getDeviceType())
                || device.getLogicId() == null || org.apache.commons.lang.StringUtils.isEmpty(device.getName())) {
            log.warn("Invalid device found in device event.");
            return true;
        }
        return false;
    }

    /**
     * A unit needs a non-null id and logic id, plus a non-empty unit type and unit id.
     */
    private boolean invalidUnit(Unit unit) {
        if (unit == null || org.apache.commons.lang.StringUtils.isEmpty(unit.getUnitType()) || unit.getId() == null || unit.getLogicId() == null
                || org.apache.commons.lang.StringUtils.isEmpty(unit.getUnitId())) {
            log.warn("Invalid unit found in device event.");
            return true;
        }
        return false;
    }

    private boolean invalidBranch(Branch branch) {
        // The branch name only has to be non-null; an empty name passes.
        if (branch == null || branch.getId() == null || branch.getName() == null) {
            log.warn("Invalid branch found in device event.");
            return true;
        }
        return false;
    }

}
