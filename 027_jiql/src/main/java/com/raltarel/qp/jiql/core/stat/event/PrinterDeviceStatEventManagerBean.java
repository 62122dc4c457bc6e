/*
 * Turns printer STATUS events into stat messages for the agent device event manager. The event's
 * integer statusCode is a bit mask. If the network-error bit is set, only a disconnect is sent.
 * Otherwise a connect event is sent if the agent does not yet see the device as connected; this
 * check runs under a lock object kept per controller and per device. The remaining set bits are
 * then mapped to printer event types and sent as one message. A status of zero maps to
 * NO_KNOWN_ISSUES.
 */
package com.raltarel.qp.jiql.core.stat.event;

import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.stat.event.device.PrinterEvent;
import com.raltarel.qp.stat.event.device.PrinterEvent.PrinterEventType;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrinterDeviceStatEventManagerBean {


    /**
     * Only events with exactly this name are handled; events with any other name are logged at
     * debug level and ignored.
     */
    public static final String STATUS_EVENT_NAME = "STATUS";

    private final static Logger log = LoggerFactory.getLogger(PrinterDeviceStatEventManagerBean.class);

    private AgentDeviceEventManagerBean agentDeviceEventManagerBean;

    /**
     * Keyed by device controller id, then by device id, with one monitor object per device.
     * Entries are created on first use and never removed.
     */
    private Map<Long, Map<Long, Object>> deviceLock = new HashMap<Long, Map<Long, Object>>();

    /**
     * Synchronized on the bean, so two threads cannot each create an inner map or lock object for
     * the same pair. If they could, they would end up locking on different objects.
     */
    private synchronized void initLockForDevice(Long deviceControllerId, Long deviceId) {
        if (!deviceLock.containsKey(deviceControllerId)) {
            deviceLock.put(deviceControllerId, new HashMap<Long, Object>());
        }

        if (!deviceLock.get(deviceControllerId).containsKey(deviceId)) {
            deviceLock.get(deviceControllerId).put(deviceId, new Object());
        }
    }

    /**
     * Valid only after initLockForDevice has run for the same pair. Otherwise the outer get
     * returns null and the inner get throws NullPointerException.
     */
    private synchronized Object getLockForDevice(Long deviceControllerId, Long deviceId) {
        return deviceLock.get(deviceControllerId).get(deviceId);
    }

    @Autowired
    public void setAgentDeviceEventManagerBean(AgentDeviceEventManagerBean agentDeviceEventManagerBean) {
        this.agentDeviceEventManagerBean = agentDeviceEventManagerBean;
    }

    /**
     * Only QException is caught and logged. Runtime exceptions, such as a null parameter map in
     * the debug line, reach the caller.
     */
    public void handleDeviceEvent(DeviceJpa device, Event event) {
        try {
            log.debug("Got printer event : {} with parameters : {}", event.toString(), event.getParameters().toString());
            if (isStatusEvent(event)) {
                handleStatusEvent(device, event);
            }

        } catch (QException e) {
            log.error("QException when sending printer event to stat", e);
        }
    }

    protected void handleStatusEvent(DeviceJpa device, Event event) throws QException {
        // Expected to be an Integer bit mask. A missing or non-integer value is logged and the
        // event is dropped with nothing sent.
        Serializable statusCode = event.getParameter("statusCode");

        if (statusCode != null) {

            if (!(statusCode instanceof Integer)) {
                log.warn("Got non-integer statusCode :" + statusCode);
                return;
            }
            Integer statusCodeInt = (Integer) statusCode;

            // The network-error bit takes precedence. A code with both that bit and a paper bit
            // set sends only the disconnect and no printer event.
            if (isNetworkErrorStatus(statusCodeInt)) {
                handleDisconnectEvent(device);
                return;
            } else {
                // Runs before every non-network printer event. The already-connected check inside
                // makes repeated calls send nothing.
                sendConnectEvent(device);
            }

            List<PrinterEventType> printerEventTypes = statusCodeToPrinterEventType(statusCodeInt);

            // An empty list happens when the code is non-zero but none of the six handled bits is
            // fully set.
            if (printerEventTypes.size() == 0) {
                log.debug("Unhandled printerEvent {}", statusCodeInt);
                return;
            }
            PrinterEventMessage eventMessage = getPrinterDeviceEventMessage(device.getId(), printerEventTypes);
            agentDeviceEventManagerBean.sendPrinterEvent(eventMessage);
        } else {
            log.warn("Got printer status event with missing statusCode");
        }
    }

    private void sendConnectEvent(DeviceJpa device) throws QException {
        Long deviceId = device.getId();
        Long deviceControllerId = device.getDeviceController().getId();
        initLockForDevice(deviceControllerId, deviceId);
        // The check and the send run under the device's own lock. Two concurrent status events for
        // one device therefore cannot both see it as disconnected and send two connect events.
        synchronized (getLockForDevice(deviceControllerId, deviceId)) {
            boolean isAlreadyConnected = agentDeviceEventManagerBean.isDeviceAlreadyConnected(deviceControllerId, deviceId);
            if (!isAlreadyConnected) {
                String firmwareVersion = getDeviceFirmwareVersion(device);
                log.debug("Sending connect event (deviceController : {}, deviceId {}, firmwareVersion: {})", deviceControllerId, deviceId, firmwareVersion);
                agentDeviceEventManagerBean.sendConnectEventForDevice(device, firmwareVersion);
            } else {
                log.debug("Device already connected (deviceController : {}, deviceId {})", deviceControllerId, deviceId);
            }
        }
    }

    /**
     * Asks the device for its version with the GV command. The result is converted with toString.
     * Returns null when there is no controller, no result, or a null result value.
     */
    protected String getDeviceFirmwareVersion(DeviceJpa device) throws QException {

        if (device.getDeviceController() == null) {
            return null;
        }
        Result result = device.sendCommand(new DeviceCommand(device.getId(), "GV"));
        if (result != null && result.getResult() != null) {
            return result.getResult().toString();
        } else {
            return null;
        }

    }

    private boolean isEmptyStatus(Integer statusCodeInt) {
        return statusCodeInt.equals(0);
    }

    private PrinterEventMessage getPrinterDeviceEventMessage(Long deviceId, List<PrinterEventType> printerEventTypes) {
        // The last matching type counts as most significant, so the order of handledPrinterEvents
        // sets the priority. With LOW_ON_PAPER and PAPER_JAM both set, PAPER_JAM is chosen. The
        // list cannot be empty here because the caller returns on size zero.
        String mostSignificantEvent = printerEventTypes.get(printerEventTypes.size() - 1).toString();
        return getPrinterDeviceEventMessage(printerEventTypes, mostSignificantEvent, deviceId);
    }

    private PrinterEventMessage getPrinterDeviceEventMessage(List<PrinterEventType> printerEventTypes, String mostSignificantEvent, Long deviceId) {
        String agentId = agentDeviceEventManagerBean.getAgentId();
        List<PrinterEvent> events = new ArrayList<PrinterEvent>();
        for (PrinterEventType printerEventTypeItem : printerEventTypes) {
            // Looked up once per event type, always with the same device id.
            Integer branchId = CommonUtil.getBranchId(deviceId);
            events.add(new PrinterEvent(printerEventTypeItem, agentId, branchId, deviceId));
        }
        return new PrinterEventMessage(events, mostSignificantEvent, agentId);
    }

    private void handleDisconnectEvent(DeviceJpa device) throws QException {
        agentDeviceEventManagerBean.sendDisconnectEventForDevice(device);
    }

    private boolean isNetworkErrorStatus(Integer statusCode) {
        return isBitSet(statusCode, PrinterEventType.NETWORK_ERROR.getStatusCode());
    }

    /**
     * Zero returns NO_KNOWN_ISSUES at once. Otherwise each handled type whose mask bits are all
     * present is added, in array order. NETWORK_ERROR is not in the array because the caller deals
     * with it earlier.
     */
    protected List<PrinterEventType> statusCodeToPrinterEventType(Integer statusCode) {
        List<PrinterEventType> printerEventTypes = new ArrayList<PrinterEventType>();
        if (isEmptyStatus(statusCode)) {
            printerEventTypes.add(PrinterEventType.NO_KNOWN_ISSUES);
            return printerEventTypes;
        }
        PrinterEventType[] handledPrinterEvents = {PrinterEventType.LOW_ON_PAPER,
                PrinterEventType.OUT_OF_PAPER,
                PrinterEventType.PAPER_JAM,
                PrinterEventType.THERMAL_HEAD_RELEASED,
                PrinterEventType.THERMAL_HEAD_TEMPERATURE,
                PrinterEventType.MOTOR_TEMPERATURE};
        for (PrinterEventType eventType : handledPrinterEvents) {
            if (isBitSet(statusCode, eventType.getStatusCode())) {
                printerEventTypes.add(eventType);
            }
        }
        return printerEventTypes;
    }

    private boolean isBitSet(Integer statusCode, Integer bit) {
        // True when every bit of the mask is present. For status 6 and mask 2, 6 & 2 = 2, so the
        // result is true. For mask 3, 6 & 3 = 2 ≠ 3, so the result is false.
        return (statusCode & bit) == bit;
    }

    private boolean isStatusEvent(Event event) {
        return STATUS_EVENT_NAME.equals(event.getEventName());
    }


}
