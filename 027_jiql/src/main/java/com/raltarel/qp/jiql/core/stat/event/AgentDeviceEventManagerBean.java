/*
 * Builds statistics events about device connections, printer messages, publishes and end of day,
 * turns each into JSON and queues it for the stat system when stats are enabled. Connect and
 * disconnect entry points first filter on the device type name: GW1745 for controllers, TP311X for
 * devices. They then gather device, unit, branch and agent details, stamp server time, serialize,
 * and pass a map of eventType and payload to the agent stat event manager under
 * "agentDeviceEventQueue". An in-memory DeviceConnectionStatus tracks TP311X devices per
 * controller: connect sets an entry, disconnect resets it, and isDeviceAlreadyConnected reads it.
 * The five collaborators come in through setters and must be set before any event is sent.
 */
package com.raltarel.qp.jiql.core.stat.event;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.About;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.stat.event.Agent;
import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerInformation;
import com.raltarel.qp.stat.event.device.DeviceEvent;
import com.raltarel.qp.stat.event.device.DeviceInformation;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.event.device.Unit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AgentDeviceEventManagerBean {

    private static final Logger log = LoggerFactory.getLogger(AgentDeviceEventManagerBean.class);

    /**
     * Source of the server time that getTime formats into every event timestamp it produces.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Connection state lives only in this instance, keyed by controller id and device id, and is
     * not persisted.
     */
    private DeviceConnectionStatus deviceConnectionStatus = new DeviceConnectionStatus();

    private BranchManager branchManager;

    private DeviceManager deviceManager;

    private SystemManager systemManager;

    private UnitManager unitManager;

    private AgentStatEventManagerBean agentStatEventManagerBean;


    /**
     * Sends the controller DISCONNECT event first, then one disconnect per attached device.
     * Attached devices that are not TP311X are skipped inside sendDisconnectEventForDevice, so a
     * GW1745 with mixed devices reports only its TP311X ones.
     */
    public void sendDisconnectEventForDeviceController(Device device, String ip) throws QException {

        if(!(device instanceof DeviceController)) {
            log.debug("Not a device controller, will not send stat events for connected devices", device.getDeviceType().getName());
            return;
        }
        if(!isHandledDeviceController(device.getDeviceType())) {
            log.debug("Unhandled device controller {}, will not send stat events for connected devices",  device.getDeviceType().getName());
            return;
        }

        // Disconnects carry no firmware version, so null goes into the event's device information.
        sendConnectionEventForDeviceController(device, ip, DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.DISCONNECT, null);

        //get devices connected to controller
        for (Device deviceItem : ((DeviceController) device).getDevices()) {
            sendDisconnectEventForDevice(deviceItem);
        }
    }

    /**
     * For TP311X devices this needs a non-null device controller, because the status reset below
     * dereferences it.
     */
    public void sendDisconnectEventForDevice(Device device) throws QException {

        if(!isHandledDeviceType(device.getDeviceType())) {
            log.debug("Unhandled device type : {}", device.getDeviceType().getName());
            return;
        }

        // The IP comes from the unit parameter "ipAddress" and is null when the parameter is
        // missing or not a String.
        String ipAddress = getIpAddressForUnit(device);
        sendConnectionEventForDevice(device, ipAddress, ConnectionEvent.ConnectionEventType.DISCONNECT, null);

        // The reset runs only after the event is queued; if building or sending throws QException,
        // the stored connection state stays as it was.
        if(isConnectionStatusHandledByAgent(device.getDeviceType())) {
            deviceConnectionStatus.resetConnectionStatusForDeviceController(device.getDeviceController().getId(), device.getId());
        }
    }

    /**
     * Answers from the in-memory state only, so it is true only after a connect that was not
     * followed by a disconnect on this instance.
     */
    public boolean isDeviceAlreadyConnected(Long deviceControllerId, Long deviceId) {
        return deviceConnectionStatus.isDeviceAlreadyConnected(deviceControllerId, deviceId);
    }

    /**
     * Unlike the disconnect path, there is no instanceof DeviceController check here; the type
     * name alone decides.
     */
    public void sendConnectEventForDeviceController(Device device, String ip) throws QException {

        if(!isHandledDeviceController(device.getDeviceType())) {
            log.debug("Not a device controller or unhandled device controller {}, will not send stat events for connected devices", device.getDeviceType().getName());
            return;
        }

        sendConnectionEventForDeviceController(device, ip, DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.CONNECT, null);
    }

    /**
     * The firmware version given here ends up on the event's device record. The connection state
     * is set only after the event is queued without an exception.
     */
    public void sendConnectEventForDevice(Device device, String deviceFirmwareVersion) throws QException {

        if(!isHandledDeviceType(device.getDeviceType())) {
            log.debug("Unhandled device type : {}", device.getDeviceType().getName());
            return;
        }

        String ipAddress = getIpAddressForUnit(device);
        sendConnectionEventForDevice(device, ipAddress, ConnectionEvent.ConnectionEventType.CONNECT, deviceFirmwareVersion);

        if(isConnectionStatusHandledByAgent(device.getDeviceType())) {
            deviceConnectionStatus.setConnectedDevice(device.getDeviceController().getId(), device.getId());
        }
    }

    /**
     * Assumes device.getUnit() is non-null.
     */
    private String getIpAddressForUnit(Device device) {

        String ipAddress = null;

        Serializable serializable = device.getUnit().getParameter("ipAddress");
        if (serializable instanceof String) {
            ipAddress = (String) serializable;
        }

        return ipAddress;
    }

    /**
     * One timestamp is taken and copied to the message and every printer event it holds, so they
     * all match exactly. No device-type filter applies to printer events.
     */
    public void sendPrinterEvent(PrinterEventMessage eventMessage) throws QException {
        String eventTime = getTime();
        eventMessage.setTimestamp(eventTime);
        for (PrinterEvent deviceEvent : eventMessage.getEvents()) {
            deviceEvent.setTimestamp(eventTime);
        }
        String json = getJson(eventMessage);

        sendEventToStatIfStatIsEnabled(json, eventMessage);
    }

    /**
     * Repeats the type check so this method ignores non-TP311X devices whatever the caller
     * checked.
     */
    private void sendConnectionEventForDevice(Device device, String ip, ConnectionEvent.ConnectionEventType type, String deviceFirmwareVersion) throws QException {

        if(!isHandledDeviceType(device.getDeviceType())) {
            return;
        }
        ConnectionEvent event = new ConnectionEvent(type);
        // Fills the event's own DeviceInformation object in place; nothing is returned.
        getPublishEventForConnectEvent(event, device, ip, deviceFirmwareVersion);
        event.setTimestamp(getTime());
        String json = getJson(event);

        sendEventToStatIfStatIsEnabled(json, event);
    }

    private void sendConnectionEventForDeviceController(Device device, String ip, DeviceControllerConnectionEvent.DeviceControllerConnectionEventType type, String deviceFirmwareVersion) throws QException {

        if(!isHandledDeviceController(device.getDeviceType())) {
            return;
        }

        DeviceControllerConnectionEvent event = new DeviceControllerConnectionEvent(type);
        getPublishEventForConnectEvent(event, device, ip, deviceFirmwareVersion);
        event.setTimestamp(getTime());
        String json = getJson(event);

        sendEventToStatIfStatIsEnabled(json, event);
    }

    /**
     * Matching is exact and case-sensitive against the enum's name. The publish filters further
     * down compare literal strings ignoring case, so the two checks can disagree for the same
     * device.
     */
    public boolean isHandledDeviceController(DeviceType deviceType) {
        return matchesDefaultDeviceTypeName(deviceType, DefaultDeviceType.GW1745);
    }

    public boolean isHandledDeviceType(DeviceType deviceType) {
        return matchesDefaultDeviceTypeName(deviceType, DefaultDeviceType.TP311X);
    }

    private boolean isConnectionStatusHandledByAgent(DeviceType deviceType) {
        return matchesDefaultDeviceTypeName(deviceType, DefaultDeviceType.TP311X);
    }

    /**
     * A null deviceType causes a NullPointerException. A deviceType whose name is null just gives
     * false.
     */
    public boolean matchesDefaultDeviceTypeName(DeviceType deviceType, DefaultDeviceType defaultDeviceType) {
        return defaultDeviceType.getName().equals(deviceType.getName());
    }

    /**
     * The agent id is set only in this overload.
     */
    public void sendEndOfDayEvent() throws QException {
        EndOfDayEvent event = new EndOfDayEvent();
        event.setAgentId(getAgentId());
        event.setTimestamp(getTime());
        String json = getJson(event);
        sendEventToStatIfStatIsEnabled(json, event);
    }

    /**
     * Uses the caller's timestamp string as given and leaves the agent id unset.
     */
    public void sendEndOfDayEvent(String timeStamp) throws QException {
        EndOfDayEvent event = new EndOfDayEvent();
        event.setTimestamp(timeStamp);
        String json = getJson(event);
        sendEventToStatIfStatIsEnabled(json, event);
    }

    /**
     * The timestamp set here overwrites the one already set while building the event, so the event
     * carries the later time.
     */
    public void sendPublishEvent(Integer branchId) throws QException {
        PublishEvent event = getPublishEventForConnectEvent(branchId);
        event.setTimestamp(getTime());
        String json = getJson(event);

        sendEventToStatIfStatIsEnabled(json, event);
    }

    /**
     * When stats are disabled, the event has already been built and serialized but is dropped.
     * eventType is the event's simple class name, for example ConnectionEvent or
     * PrinterEventMessage, so a consumer can tell what the payload holds.
     */
    private void sendEventToStatIfStatIsEnabled(String msg, DeviceEvent event) throws QException {
        if(systemManager.isStatEnabled()) {
            Map<String, String> content = new HashMap<>();
            content.put("eventType", event.getClass().getSimpleName());
            content.put("payload", msg);
            agentStatEventManagerBean.addMessageToQueue(content, "agentDeviceEventQueue");
        }
    }

    /**
     * Adds every unit of the branch and, through addUnitInformationToEvent, every device of each
     * unit that passes the publish type filters.
     */
    private PublishEvent getPublishEventForConnectEvent(Integer branchId) throws QException {
        Agent agent = getAgent();
        Branch branch = getBranch(branchId);

        PublishEvent event = new PublishEvent(agent, branch);

        for (UnitJpa unitJpa : unitManager.getUnits(branchId)) {
            addUnitInformationToEvent(event, unitJpa);
        }
        event.setTimestamp(getTime());
        return event;
    }

    /**
     * The id comes from the argument and the name from the stored branch, which must exist, or
     * getName fails.
     */
    private Branch getBranch(Integer branchId) throws QException {
        Branch branch = new Branch();
        BranchJpa branchJpa = branchManager.getBranch(branchId);
        branch.setId(branchId);
        branch.setName(branchJpa.getName());
        return branch;
    }

    /**
     * Devices are looked up by the unit's unitId field, not its id.
     */
    private void addUnitInformationToEvent(PublishEvent event, UnitJpa unitJpa) throws QException {
        Unit unit = getUnit(unitJpa);

        for (Device deviceJpa : deviceManager.getDevices(unit.getUnitId())) {
            addDeviceInformationToEvent(event, unitJpa, unit, deviceJpa);
        }
    }

    /**
     * deviceControllerId holds the unit id of the controller's unit, not the controller's device
     * id.
     */
    private Unit getUnit(UnitJpa unitJpa) {
        Unit unit = new Unit();
        unit.setId(unitJpa.getId());
        unit.setName(unitJpa.getName());
        unit.setLogicId(unitJpa.getLogicId());
        unit.setTemplate(unitJpa.getTemplate());
        unit.setUnitId(unitJpa.getUnitId());
        unit.setUnitType(unitJpa.getUnitType().toString());
        unit.setDeviceControllerId(getUnitIdOfFirstDeviceControllerInUnite(unitJpa));
        return unit;
    }

    /**
     * Returns the unit id of the controller of the first device that has a controller other than
     * itself. Example: devices A (no controller) and B (controller C) lead to a lookup of C's
     * unit. A failed lookup returns null rather than trying later devices.
     */
    private Long getUnitIdOfFirstDeviceControllerInUnite(UnitJpa unitJpa) {
        for (Device deviceItem : unitJpa.getDevices()) {
            if(deviceItem.getDeviceController() != null) {

                Long deviceControllerDeviceId = deviceItem.getDeviceController().getId();

                if(!deviceControllerDeviceId.equals(deviceItem.getId()))
                    return getUnitIdFromDeviceId(deviceControllerDeviceId);
            }
        }
        return null;
    }

    /**
     * A QException is logged and turned into null, so one bad controller never stops the publish.
     * The device found must have a unit.
     */
    private Long getUnitIdFromDeviceId(Long deviceControllerDeviceId) {
        try {
            Device device = deviceManager.getDevice(deviceControllerDeviceId);
            return device.getUnit().getId();

        } catch (QException e) {
            log.error("Unable to resolve unit id for device controller unit with device id {}", deviceControllerDeviceId);
            return null;
        }
    }

    /**
     * These publish records carry no IP or firmware version; only connection events set those.
     */
    private void addDeviceInformationToEvent(PublishEvent event, UnitJpa unitJpa, Unit unit, Device deviceJpa) {
        com.raltarel.qp.stat.event.device.Device device = new com.raltarel.qp.stat.event.device.Device();
        device.setId(deviceJpa.getId());
        device.setDeviceType(deviceJpa.getDeviceType().getName());
        device.setName(deviceJpa.getName());
        device.setLogicId(deviceJpa.getLogicId());

        // The unit's type decides the bucket. Devices in a DEVICE_CONTROLLER unit are listed only
        // if GW1745, devices in other units only if TP311X, and any other combination is left out.
        boolean isDeviceController = UnitType.DEVICE_CONTROLLER.equals(unitJpa.getUnitType());
        if(isDeviceController) {
            if (isOkToIncludeDeviceControllerWithPublishInformation(device.getDeviceType())) {
                event.addDeviceControllerInformation(unit, device);
            }
        } else {
            if (isOkToIncludeDeviceWithPublishInformation(device.getDeviceType())) {
                event.addDeviceInformation(unit, device);
            }
        }
    }

    private boolean isOkToIncludeDeviceControllerWithPublishInformation(String deviceType) {
        return deviceType.equalsIgnoreCase("GW1745");
    }

    private boolean isOkToIncludeDeviceWithPublishInformation(String deviceType) {
        return deviceType.equalsIgnoreCase("TP311X");
    }

    /**
     * Same filling as the controller overload below; only the information class differs.
     */
    private void getPublishEventForConnectEvent(ConnectionEvent event, Device device, String ip, String firmwareVersion) throws QException {
        DeviceInformation deviceInformation = event.getDeviceInformation();
        deviceInformation.setDevice(getDevice(device, ip, firmwareVersion));
        deviceInformation.setUnit(getUnit(device));
        deviceInformation.setBranch(getBranch(device));
        deviceInformation.setAgent(getAgent());
    }

    private void getPublishEventForConnectEvent(DeviceControllerConnectionEvent event, Device device, String ip, String firmwareVersion) throws QException {
        DeviceControllerInformation deviceControllerInformation = event.getDeviceInformation();
        deviceControllerInformation.setDevice(getDevice(device, ip, firmwareVersion));
        deviceControllerInformation.setUnit(getUnit(device));
        deviceControllerInformation.setBranch(getBranch(device));
        deviceControllerInformation.setAgent(getAgent());
    }

    /**
     * Agent details come from the properties, the build version and the JVM system property
     * agent.ipAddress, which is null if that property is not set.
     */
    private Agent getAgent() {
        Agent agent = new Agent();
        agent.setName(PropertiesUtil.getAgentName());
        agent.setJiqlId(PropertiesUtil.getAgentId());
        agent.setVersion(About.getBuildVersion());
        agent.setHost(System.getProperty("agent.ipAddress"));
        return agent;
    }

    /**
     * This variant names the unit type with name(), while the UnitJpa variant uses toString().
     */
    private Unit getUnit(Device device) throws QException {
        Unit unit = new Unit();
        unit.setId(device.getUnit().getId());
        unit.setLogicId(device.getUnit().getLogicId());
        unit.setTemplate(device.getUnit().getTemplate());
        unit.setUnitId(device.getUnit().getUnitId());
        unit.setName(device.getUnit().getName());
        unit.setUnitType(device.getUnit().getUnitType().name());
        unit.setDeviceControllerId(getUnitIdOfDeviceController(device));
        return unit;
    }

    /**
     * Prefers the id of the controller's unit. It falls back to the unitId field when the
     * controller is a DeviceJpa without a unit, and returns null when there is no controller.
     */
    private Long getUnitIdOfDeviceController(Device device) {
        Long deviceControllerUnitId = null;

        if(device.getDeviceController() != null) {
            if( device.getDeviceController().getUnit() != null) {
                deviceControllerUnitId = device.getDeviceController().getUnit().getId();
            } else
            if(device.getDeviceController() instanceof DeviceJpa) {
                DeviceJpa deviceController = (DeviceJpa) device.getDeviceController();
                if(deviceController.getUnitId() != null) {
                    deviceControllerUnitId = deviceController.getUnitId();
                }
            }
        }
        return deviceControllerUnitId;
    }

    /**
     * Assumes device.getBranch() is non-null.
     */
    private Branch getBranch(Device device) throws QException {
        Branch branch = new Branch();
        branch.setId(device.getBranch().getId());
        branch.setName(device.getBranch().getName());
        return branch;
    }

    /**
     * ip and firmwareVersion may be null and are stored as given.
     */
    private com.raltarel.qp.stat.event.device.Device getDevice(Device device, String ip, String firmwareVersion) throws QException {
        com.raltarel.qp.stat.event.device.Device evtDevice = new com.raltarel.qp.stat.event.device.Device();
        evtDevice.setId(device.getId());
        evtDevice.setName(device.getName());
        evtDevice.setLogicId(device.getLogicId());
        evtDevice.setDeviceType(device.getDeviceType().getName());
        evtDevice.setIp(ip);
        evtDevice.setFirmwareVersion(firmwareVersion);
        return evtDevice;
    }

    /**
     * Protected, so a subclass can supply a different time source.
     */
    protected String getTime() {
        DateTime current = timeUtilV2.getServerTimeAsDateTime();
        return timeUtilV2.formatAsString(current);
    }

    public String getAgentId() {
        return PropertiesUtil.getAgentId();
    }

    /**
     * A QRuntimeException from serialization becomes a checked QException with code E3505, and the
     * original exception is not attached.
     */
    protected String getJson(DeviceEvent event) throws QException {
        String json;
        try {
            json = JsonUtil.convert(event);
            return json;
        } catch (QRuntimeException e) {
            throw new QException(QExceptionCode.E3505);
        }
    }

    /**
     * The setters are Spring-injected. systemManager is used on every send, and the branch, unit
     * and device managers are used for publish events.
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Autowired
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Autowired
    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    @Autowired
    public void setAgentStatEventManager(AgentStatEventManagerBean agentStatEventManagerBean) {
        this.agentStatEventManagerBean = agentStatEventManagerBean;
    }

    @Autowired
    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }
}
