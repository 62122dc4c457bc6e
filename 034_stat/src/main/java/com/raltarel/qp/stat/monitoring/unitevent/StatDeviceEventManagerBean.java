/*
 * Stores device connection and printer events as fact rows, keeps one current-status row per
 * device up to date, and on an end-of-day event computes daily connect and disconnect totals for
 * an agent's devices. For a connection event it resolves the branch, unit, device and status
 * dimensions, then updates the current-status row, then inserts the fact event tagged with that
 * row's id, then adds a device-time entry for the event's day. For a printer message it inserts
 * one fact per item against the device's existing status row, then records the message's most
 * significant event type on the first item's device. End-of-day processing walks each active
 * device's status row day by day and stores one duration row per day. The connect and disconnect
 * type keys are cached in static fields shared by every instance.
 */
package com.raltarel.qp.stat.monitoring.unitevent;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.calculation.CalculateTimesUtil;
import com.raltarel.qp.stat.calculation.ConnectDuration;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceInformation;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDevice;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceEventType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnit;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnitType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceEvent;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceTime;
import com.raltarel.qp.stat.monitoring.unitevent.repository.AsfDeviceStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceEventTypeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceEventRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceTimeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.validator.DeviceEventValidator;
import com.raltarel.qp.stat.util.DimUtils;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.Timer;

import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bean for handling events related to devices. This service for example handles connection-
 * and disconnection events for devices, and end-of-day events for calculating daily device total times.
 */
@Component("statDeviceEventManager")
public class StatDeviceEventManagerBean {

    private static final Logger log = LoggerFactory.getLogger(StatDeviceEventManagerBean.class);

    /**
     * Resolves or creates the agent, branch, unit, unit type, device type and device rows that
     * events refer to.
     */
    private StatDeviceEventUtil deviceEventUtil;

    private DeviceEventValidator eventValidator = new DeviceEventValidator();
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private DimDeviceEventTypeRepository dimDeviceEventTypeRepository;
    private DimDeviceRepository dimDeviceRepository;
    private FactDeviceEventRepository factDeviceEventRepository;
    private DimDeviceStatusRepository dimDeviceStatusRepository;
    private AsfDeviceStatusRepository asfDeviceStatusRepository;
    private FactDeviceTimeRepository factDeviceTimeRepository;

    /**
     * Filled on first use by getDeviceConnectKey and kept for the life of the class; clearCaches
     * does not reset it, and neither is it reset for DEVICE_DISCONNECT_KEY.
     */
    private static Long DEVICE_CONNECT_KEY;

    private static Long DEVICE_DISCONNECT_KEY;

    /**
     * Spring injects through this method because of the annotation, whatever its name.
     */
    @Autowired
    public void seStatDeviceEventUtil(StatDeviceEventUtil deviceEventUtil) {
        this.deviceEventUtil = deviceEventUtil;
    }

    @Autowired
    public void setDimDeviceEventTypeRepository(DimDeviceEventTypeRepository dimDeviceEventTypeRepository) {
        this.dimDeviceEventTypeRepository = dimDeviceEventTypeRepository;
    }

    @Autowired
    public void setDimDeviceRepository(DimDeviceRepository dimDeviceRepository) {
        this.dimDeviceRepository = dimDeviceRepository;
    }

    @Autowired
    public void setFactDeviceEventRepository(FactDeviceEventRepository factDeviceEventRepository) {
        this.factDeviceEventRepository = factDeviceEventRepository;
    }

    @Autowired
    public void setDimDeviceStatusRepository(DimDeviceStatusRepository dimDeviceStatusRepository) {
        this.dimDeviceStatusRepository = dimDeviceStatusRepository;
    }

    @Autowired
    public void setAsfDeviceStatusRepository(AsfDeviceStatusRepository asfDeviceStatusRepository) {
        this.asfDeviceStatusRepository = asfDeviceStatusRepository;
    }

    @Autowired
    public void setFactDeviceTimeRepository(FactDeviceTimeRepository factDeviceTimeRepository) {
        this.factDeviceTimeRepository = factDeviceTimeRepository;
    }

    /**
     * Handles end of the day events for agents
     *
     * Event will contain a agentId. Per the time of the event the PSF device times will be calculated for each device
     * related to that agent.
     *
     * @param event
     * @throws InvalidEventFormatException
     */
    public void handleEndOfDayEvent(EndOfDayEvent event) throws InvalidEventFormatException {
        if (log.isDebugEnabled()) {
            log.debug("End-of-day event received: " + event);
        }
        // Validation runs before any lookup, so a malformed event throws
        // InvalidEventFormatException before anything is read or written.
        eventValidator.validateEndOfDayEvent(event);

        // Calculation runs for days strictly before this date key, so the day carrying the
        // end-of-day event is not computed in this call.
        Integer dateKey = DimUtils.getDimDateIdFromTimestamp(event.getTimestamp());
        Long agentKey = deviceEventUtil.getDimAgent(event.getAgentId()).getId();

        // The timer only feeds the debug line below.
        Timer timer = new Timer();
        calculateFactDeviceTimesForAgentDevices(dateKey, agentKey);
        log.debug("Calculated PSF device times for agent {} in {} ms", event.getAgentId(), timer.getElapsedMillis());
    }



    public void handleConnectionEvent(ConnectionEvent event) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("Device connection event received: " + event.toString());
        }
        // The event is validated before any dimension is resolved or created.
        eventValidator.validateConnectionEvent(event);
        DeviceInformation deviceInformation = event.getDeviceInformation();
        DimAgent agent = deviceEventUtil.getDimAgent(deviceInformation);
        // The type is resolved by the enum constant's name, for example CONNECT, so connection
        // types share rows with the keys cached in the static fields.
        DimDeviceEventType deviceEventType = getDimDeviceEventType(event.getEventType().name());

        DimBranch branch = deviceEventUtil.getDimBranch(deviceInformation.getBranch());
        DimUnitType unitType = deviceEventUtil.getDimUnitType(deviceInformation);
        DimUnit unit = deviceEventUtil.getOrCreateDimUnit(deviceInformation, unitType, branch);
        DimDeviceStatus deviceStatus = getDeviceStatus(event);
        DimDeviceType deviceType = deviceEventUtil.getDimDeviceType(deviceInformation);

        DimDevice device = deviceEventUtil.getOrCreateDimDevice(deviceInformation, deviceType, unit);
        EventTime deviceEventTime = new EventTime(event.getTimestamp());

        // The status row must be updated first, because its returned id is written onto both the
        // fact event and the device-time entry.
        Long deviceCurrentStatusId = updateAsfDeviceStatusForConnectionEvent(event, deviceEventType, device, deviceStatus,
                branch, unit, agent);
        FactDeviceEvent factDeviceEvent = createFactDeviceEvent(deviceEventTime, deviceEventType, device, branch, unit,
                agent, deviceCurrentStatusId);

        // Hands the id of the stored fact row back to the caller through the event object.
        event.setEventIdInStat(factDeviceEvent.getId());

        // A device-time row stored here for the event's day can later be the earliest date that
        // calculateFactDeviceTimes reads through getMinDateKeyForDeviceCurrentStatus.
        factDeviceTimeRepository.addDummyDeviceTimeEntryForDeviceIfNotExists(device.getId(), deviceCurrentStatusId,
                deviceEventTime.getDateKey(), branch, unit, agent);
    }

    public void handlePrinterEvent(PrinterEventMessage eventMessage) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("Printer event message received: " + eventMessage.toString());
        }
        eventValidator.validateBasicMessage(eventMessage);
        // Every item is validated before the second loop inserts anything, so a format error
        // rejects the whole message without writing any fact rows; a lookup failure in the second
        // loop can still occur after earlier items were inserted.
        for (PrinterEvent eventItem : eventMessage.getEvents()) {
            eventValidator.validatePrinterEvent(eventItem);
        }
        for (PrinterEvent eventItem : eventMessage.getEvents()) {
            createPrinterDimEventEntry(eventItem);
        }

        // The message-level status update uses the device of the first item only, and the
        // message's own timestamp rather than any item's.
        Long deviceOriginId = eventMessage.getEvents().get(0).getDeviceOriginId();
        Timestamp eventTimestamp = timeUtilV2.getTimeStampFromString(eventMessage.getTimestamp());
        // Unlike the other type lookups in this class, this one goes through getDeviceEventType
        // rather than getOrCreateEventType.
        DimDeviceEventType deviceEventType = dimDeviceEventTypeRepository
                .getDeviceEventType(eventMessage.getMostSignificantEventTypeName());
        asfDeviceStatusRepository.updateLatestDeviceEvent(deviceOriginId, deviceEventType.getId(),
                eventTimestamp);
    }

    public void clearCaches() {
        // Only the device repository cache is evicted; the static connect and disconnect keys stay
        // cached.
        dimDeviceRepository.evictCache();
    }

    /**
     * Follows the chain device, then unit by the device's unit key, then branch by the unit's
     * branch key, then agent and current status, throwing InvalidEventResourceException as soon as
     * one is missing; nothing is created for printer events.
     */
    private void createPrinterDimEventEntry(PrinterEvent event) throws InvalidEventResourceException {

        DimDevice device = deviceEventUtil.loadExistingDimDevice(event.getDeviceOriginId());
        if (device == null) {
            throw new InvalidEventResourceException("Got event for unknown device : " + event);
        }

        DimUnit unit = deviceEventUtil.loadExistingDimUnit(device.getUnitKey());

        if (unit == null) {
            throw new InvalidEventResourceException(
                    "Got event for unknown unit (" + device.getUnitKey() + ") : " + event);
        }

        DimBranch branch = deviceEventUtil.loadExistingDimBranch(
                unit.getBranchKey());
        if (branch == null) {
            throw new InvalidEventResourceException(
                    "Got event for unknown unit (" + device.getUnitKey() + ") : " + event);
        }

        DimAgent agent = deviceEventUtil.getDimAgent(event.getAgentOriginId());
        if (agent == null) {
            throw new InvalidEventResourceException("Got event for unknown agent : " + event);
        }
        // The status row is looked up by the device's origin id and must already exist, normally
        // from an earlier connection event.
        AsfDeviceStatus currentDeviceStatus = asfDeviceStatusRepository.getCurrentDeviceStatusByOriginId(event.getDeviceOriginId());
        if (currentDeviceStatus == null) {
            throw new InvalidEventResourceException("Could not find current device status for : " + event);
        }
        DimDeviceEventType deviceEventType = getDimDeviceEventType(
                event.getEventTypeName());
        EventTime deviceEventTime = new EventTime(event.getTimestamp());

        // The fact row reuses the existing status row id, and the status row itself is not changed
        // here.
        FactDeviceEvent factDeviceEvent = createFactDeviceEvent(
                deviceEventTime, deviceEventType, device, branch, unit, agent, currentDeviceStatus.getId());

        event.setEventIdInStat(factDeviceEvent.getId());

    }

    /**
     * Loads the day's events for one status row, reduces them to a single FactDeviceTime and
     * stores it.
     */
    private void processDeviceEventsForOneDay(Long deviceKey, Long asfDeviceStatusKey, Integer dateKey) {
        List<FactDeviceEvent> deviceEvents = factDeviceEventRepository.findDeviceEvents(dateKey, asfDeviceStatusKey);
        FactDeviceTime factDeviceTime = calculateFactDeviceTime(deviceKey, asfDeviceStatusKey, dateKey, deviceEvents);
        factDeviceTimeRepository.storeTimeForDevice(factDeviceTime);

    }

    /**
     * Package-visible and free of writes, so durations can be computed from a supplied event list
     * without storing them.
     */
    FactDeviceTime calculateFactDeviceTime(Long deviceKey, Long asfDeviceStatusKey, Integer dateKey, List<FactDeviceEvent> deviceEvents) {
        ConnectDuration deviceConnectDuration = getDeviceConnectDuration(asfDeviceStatusKey, dateKey, deviceEvents);
        return createFactDeviceTime(deviceKey, asfDeviceStatusKey, dateKey, deviceConnectDuration);
    }

    private FactDeviceTime createFactDeviceTime(Long deviceKey, Long asfDeviceStatusKey,
                                                Integer dateKey, ConnectDuration deviceDurations) {
        FactDeviceTime factDeviceTime = new FactDeviceTime();

        factDeviceTime.setDeviceKey(deviceKey);
        factDeviceTime.setDeviceConnectDuration(deviceDurations.getTotalConnectDuration());
        factDeviceTime.setDeviceDisconnectDuration(deviceDurations.getTotalDisconnectDuration());
        factDeviceTime.setDeviceNumDisconnects(deviceDurations.getNoOfDisconnects());
        factDeviceTime.setAsfDeviceStatusKey(asfDeviceStatusKey);
        factDeviceTime.setDateKey(dateKey);
        return factDeviceTime;
    }

    private ConnectDuration getDeviceConnectDuration(Long asfDeviceStatusKey, Integer dateKey, List<FactDeviceEvent> deviceEvents) {

        // The last event before the day is passed to CalculateTimesUtil.calculateTimes along with
        // the day's events and the two type keys it compares event types against.
        FactDeviceEvent previousDeviceEvent = factDeviceEventRepository.getPreviousDeviceEvent(dateKey, asfDeviceStatusKey);
        Long connectKey = getDeviceConnectKey();
        Long disconnectKey = getDeviceDisconnectKey();
        if (log.isDebugEnabled()) {
            log.debug("getDeviceConnectDuration: Starting to calculate durations for device events for dimDateKey {} " +
                    "and asfDeviceStatusKey {}", dateKey, asfDeviceStatusKey);
        }
        return CalculateTimesUtil.calculateTimes(deviceEvents, previousDeviceEvent, connectKey,
                disconnectKey);
    }

    /**
     * The first call looks up the row named after DISCONNECT and caches its id in the static
     * field; later calls return the cached value without touching the repository.
     */
    Long getDeviceDisconnectKey() {
        if (DEVICE_DISCONNECT_KEY == null) {
            DimDeviceEventType dimDeviceEventType = new DimDeviceEventType();
            dimDeviceEventType.setName(ConnectionEvent.ConnectionEventType.DISCONNECT.name());
            DEVICE_DISCONNECT_KEY = dimDeviceEventTypeRepository.getOrCreateEventType(dimDeviceEventType).getId();
        }
        return DEVICE_DISCONNECT_KEY;
    }

    Long getDeviceConnectKey() {
        if (DEVICE_CONNECT_KEY == null) {
            DimDeviceEventType dimDeviceEventType = new DimDeviceEventType();
            dimDeviceEventType.setName(ConnectionEvent.ConnectionEventType.CONNECT.name());
            DEVICE_CONNECT_KEY = dimDeviceEventTypeRepository.getOrCreateEventType(dimDeviceEventType).getId();
        }
        return DEVICE_CONNECT_KEY;
    }

    private FactDeviceEvent createFactDeviceEvent(EventTime time, DimDeviceEventType deviceEventType,
                                                  DimDevice device, DimBranch branch, DimUnit unit, DimAgent agent,
                                                  Long deviceCurrentStatusId) {


        // Date key, time key and seconds all come from the same EventTime, so the fact row's parts
        // describe one instant.
        FactDeviceEvent deviceEvent = new FactDeviceEvent();
        deviceEvent.setDateKey(time.getDateKey());
        deviceEvent.setTimeKey(time.getTimeKey());
        deviceEvent.setTimeSeconds(time.getSeconds());

        // The stored timestamp is parsed again from the event's original string through
        // TimeUtilV2.
        deviceEvent.setEventTimestamp(timeUtilV2.getTimeStampFromString(time.getTimestamp()));
        deviceEvent.setBranchKey(branch.getId());
        deviceEvent.setAgentKey(agent.getId());
        deviceEvent.setDeviceKey(device.getId());
        deviceEvent.setUnitKey(unit.getId());
        deviceEvent.setDeviceEventTypeKey(deviceEventType.getId());
        deviceEvent.setAsfDeviceStatusKey(deviceCurrentStatusId);

        // Callers use the id of the returned row as the event's id in statistics.
        return factDeviceEventRepository.insertFactEvent(deviceEvent);
    }

    private DimDeviceEventType getDimDeviceEventType(String eventTypeName) {
        // A probe carrying only the name is passed to the repository, and its result replaces the
        // probe.
        DimDeviceEventType deviceEventType = new DimDeviceEventType();
        deviceEventType.setName(eventTypeName);
        deviceEventType = dimDeviceEventTypeRepository.getOrCreateEventType(deviceEventType);
        return deviceEventType;
    }



    private DimDeviceStatus getDeviceStatus(ConnectionEvent event) {


        DimDeviceStatus deviceStatus = new DimDeviceStatus();
        // The status name is chosen by the repository from the whole event, then matched to or
        // created as a status row.
        deviceStatus.setStatus(dimDeviceStatusRepository.getDeviceStatusName(event));

        deviceStatus = dimDeviceStatusRepository.getOrCreateDeviceStatus(deviceStatus);
        return deviceStatus;
    }

    private Long updateAsfDeviceStatusForConnectionEvent(ConnectionEvent deviceEvent, DimDeviceEventType deviceEventType,
                                                         DimDevice device, DimDeviceStatus deviceStatus,
                                                         DimBranch branch,
                                                         DimUnit unit, DimAgent agent) {


        // A fresh object is filled and handed to the repository together with the device, rather
        // than a row loaded and edited here.
        AsfDeviceStatus currentStatus = new AsfDeviceStatus();
        currentStatus.setLastDeviceEventTypeKey(deviceEventType.getId());
        currentStatus.setDeviceKey(device.getId());
        currentStatus.setOriginId(device.getOriginId());
        currentStatus.setUnitKey(unit.getId());
        currentStatus.setBranchKey(branch.getId());
        currentStatus.setAgentKey(agent.getId());

        String timestampStr = deviceEvent.getTimestamp();
        Timestamp timestamp = timeUtilV2.getTimeStampFromString(timestampStr);
        currentStatus.setDeviceEventTime(timestamp);

        // Only CONNECT and DISCONNECT set the status key and status time; any other type updates
        // just the last event type and event time.
        switch (deviceEvent.getEventType()) {
            case CONNECT:
            case DISCONNECT:
                currentStatus.setDeviceStatusKey(deviceStatus.getId());
                currentStatus.setDeviceStatusTime(timestamp);
                break;
            default:
                break;
        }

        // The returned id becomes the asfDeviceStatusKey of the fact event and device-time entry.
        return asfDeviceStatusRepository.updateDeviceCurrentStatus(device, currentStatus);

    }



    private void calculateFactDeviceTimesForAgentDevices(Integer dateKey, Long agentKey) {
        // A null list is tolerated and leaves nothing to compute.
        List<AsfDeviceStatus> deviceStatuses = asfDeviceStatusRepository.getStatusesForActiveAgentDevices(agentKey);
        if (deviceStatuses != null) {

            for (AsfDeviceStatus status: deviceStatuses) {
                // The try sits inside the loop, so a QException for one device is logged and the
                // next device is still processed; other exceptions end the loop.
                try {
                    calculateFactDeviceTimes(status, status.getDeviceKey(), dateKey);
                } catch (QException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }



    /**
     * Calculate and store PSF times for one specific device, day by day up to (not including) the given date,
     * starting from the earliest recorded PSF time or, if none exists, from the first device event.
     */
    private void calculateFactDeviceTimes(AsfDeviceStatus status, Long deviceKey, Integer dateKey) throws QException {
        Long asfDeviceStatusKey = status.getId();
        // A status row without an id has no events or times to compute and is skipped.
        if (asfDeviceStatusKey == null) {
            return;
        }

        // Starting from the earliest stored day means each end-of-day run recomputes and stores
        // again every day from that point on.
        Integer startDateForCalculation = factDeviceTimeRepository.getMinDateKeyForDeviceCurrentStatus(asfDeviceStatusKey);
        if (startDateForCalculation == null) {
            // no PSF-device time has been recorded for this PSF-device-status -> calculation must start
            // from first device event
            startDateForCalculation = factDeviceEventRepository.getDateKeyForFirstDeviceEvent(asfDeviceStatusKey);
            if (startDateForCalculation == null) {
                return; // no device-event found at all -> nothing to do
            }
        }
        // If the start is day D and dateKey is D+3, days D, D+1 and D+2 are processed; if the
        // start is not before dateKey, nothing runs.
        for (; startDateForCalculation < dateKey;
             startDateForCalculation = DimUtils.getDimDateKeyForNextDay(
                     DimUtils.initDateTimeFromDimDateKey(startDateForCalculation))) {

            processDeviceEventsForOneDay(deviceKey, asfDeviceStatusKey, startDateForCalculation);
        }
    }
}
