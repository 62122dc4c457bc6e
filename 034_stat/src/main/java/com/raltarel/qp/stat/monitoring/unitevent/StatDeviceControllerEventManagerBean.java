package com.raltarel.qp.stat.monitoring.unitevent;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.calculation.CalculateTimesUtil;
import com.raltarel.qp.stat.calculation.ConnectDuration;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerInformation;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceControllerStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceController;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerEventType;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerStatus;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerEvent;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerTime;
import com.raltarel.qp.stat.monitoring.unitevent.repository.AsfDeviceControllerStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerEventTypeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimDeviceControllerStatusRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceControllerEventRepository;
import com.raltarel.qp.stat.monitoring.unitevent.repository.FactDeviceControllerTimeRepository;
import com.raltarel.qp.stat.monitoring.unitevent.validator.DeviceEventValidator;
import com.raltarel.qp.stat.util.DimUtils;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.Timer;

import java.sql.Timestamp;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores device controller connect and disconnect events as fact rows. On end-of-day it turns them
 * into daily connect and disconnect durations for each controller status of the agent.
 */
@Component("statDeviceControllerEventManager")
public class StatDeviceControllerEventManagerBean {

    private static final Logger log = LoggerFactory.getLogger(StatDeviceControllerEventManagerBean.class);
    private StatDeviceEventUtil deviceEventUtil;
    private DimDeviceControllerRepository deviceControllerRepository;
    private DimDeviceControllerEventTypeRepository deviceControllerEventTypeRepository;
    private DimDeviceControllerStatusRepository dimDeviceControllerStatusRepository;
    private AsfDeviceControllerStatusRepository asfDeviceControllerStatusRepository;
    private FactDeviceControllerEventRepository deviceControllerEventRepository;
    private FactDeviceControllerTimeRepository deviceControllerTimeRepository;
    DeviceEventValidator eventValidator = new DeviceEventValidator();
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Looked up on first use and then kept for the life of the class, shared by all instances.
     * clearCaches does not reset them.
     */
    private static Long DC_CONNECT_KEY;
    private static Long DC_DISCONNECT_KEY;

    public void handleEndOfDayEvent(EndOfDayEvent event) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("End-of-day event received: " + event.toString());
        }
        // Validation runs before any lookup, so an invalid event reaches no repository.
        eventValidator.validateEndOfDayEvent(event);
        Integer dateKey = DimUtils.getDimDateIdFromTimestamp(event.getTimestamp());
        Long agentKey = deviceEventUtil.getDimAgent(event.getAgentId()).getId();

        Timer timer = new Timer();
        // Days are computed only up to, but not including, the date of the end-of-day event.
        calculateFactDeviceTimesForDeviceControllersOnAgent(dateKey, agentKey);
        log.debug("Calculated PSF device controller times for agent {} in {} ms", event.getAgentId(), timer.getElapsedMillis());

    }

    public void handleConnectionEvent(DeviceControllerConnectionEvent event) throws Throwable {

        if (log.isDebugEnabled()) {
            log.debug("Device controller connection event received: " + event.toString());
        }

        // Order matters here. The current status row is written first so the fact event can carry
        // its id. The fact event id is then copied back onto the incoming event.
        eventValidator.validateDeviceControllerConnectionEvent(event);
        DeviceControllerInformation di = event.getDeviceInformation();
        DimAgent agent = deviceEventUtil.getDimAgent(di.getAgent());
        DimBranch branch = deviceEventUtil.getDimBranch(di.getBranch());
        DimDeviceControllerEventType eventType = getDimDeviceControllerEventType(event.getEventType().name());
        DimDeviceController deviceController = deviceEventUtil.getOrCreateDimDeviceController(event.getDeviceInformation(), branch);
        EventTime deviceEventTime = new EventTime(event.getTimestamp());
        DimDeviceControllerStatus status = getDeviceControllerStatus(event);
        Long deviceControllerCurrentStatusId = updateDimDeviceControllerCurrentStatusForConnectionEvent(event, eventType, deviceController, status, branch, agent);

        FactDeviceControllerEvent factDeviceControllerEvent = createFactDeviceControllerEvent(deviceEventTime, eventType, deviceController, branch, agent, deviceControllerCurrentStatusId);
        event.setEventIdInStat(factDeviceControllerEvent.getId());
        // Adds a placeholder time row for this status and date unless one exists.
        // calculateFactDeviceControllerTimes reads its start date from these time rows.
        deviceControllerTimeRepository.addDummyDeviceTimeEntryForDeviceIfNotExists(deviceControllerCurrentStatusId, deviceController.getId(), deviceEventTime.getDateKey(), branch, agent);

    }

    public void clearCaches() {
        deviceControllerRepository.evictCache();
    }

    protected Long getDeviceControllerDisconnectKey() {
        if (DC_DISCONNECT_KEY == null) {
            DimDeviceControllerEventType dimDeviceControllerEventType = new DimDeviceControllerEventType();
            dimDeviceControllerEventType.setName(DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.DISCONNECT.name());
            // The name is built from the enum name, as getDimDeviceControllerEventType does for
            // incoming events, so both resolve the same event type name.
            DC_DISCONNECT_KEY = deviceControllerEventTypeRepository.getOrCreateEventType(dimDeviceControllerEventType).getId();
        }
        return DC_DISCONNECT_KEY;
    }

    protected Long getDeviceControllerConnectKey() {
        if (DC_CONNECT_KEY == null) {
            DimDeviceControllerEventType dimDeviceControllerEventType = new DimDeviceControllerEventType();
            dimDeviceControllerEventType.setName(DeviceControllerConnectionEvent.DeviceControllerConnectionEventType.CONNECT.name());
            DC_CONNECT_KEY = deviceControllerEventTypeRepository.getOrCreateEventType(dimDeviceControllerEventType).getId();
        }
        return DC_CONNECT_KEY;
    }

    /**
     * Constructs and saves a fact entry containing information about the
     * device event.
     *
     * @param time
     * @param eventType
     * @param deviceController
     * @param branch
     * @param agent
     * @param dcCurrentStatusId
     *
     * @returns the resulting event.
     */
    private FactDeviceControllerEvent createFactDeviceControllerEvent(EventTime time, DimDeviceControllerEventType eventType, DimDeviceController deviceController, DimBranch branch, DimAgent agent, Long dcCurrentStatusId) {

        FactDeviceControllerEvent dcEvent = new FactDeviceControllerEvent();

        dcEvent.setDateKey(time.getDateKey());
        dcEvent.setTimeKey(time.getTimeKey());
        dcEvent.setTimeSeconds(time.getSeconds());
        dcEvent.setEventTimestamp(timeUtilV2.getTimeStampFromString(time.getTimestamp()));
        dcEvent.setBranchKey(branch.getId());
        dcEvent.setAgentKey(agent.getId());
        dcEvent.setDeviceControllerKey(deviceController.getId());
        dcEvent.setDeviceControllerEventTypeKey(eventType.getId());
        dcEvent.setAsfDeviceControllerStatusKey(dcCurrentStatusId);

        // Returns the inserted event, whose id handleConnectionEvent reads.
        return deviceControllerEventRepository.insertFactEvent(dcEvent);
    }

    /**
     * Looks up and returns an existing DimDeviceControllerEventType, or
     * constructs a new one if needed.
     *
     * @param name
     * @returns an existing or new DimDeviceControllerEventType
     */
    private DimDeviceControllerEventType getDimDeviceControllerEventType(String name) {
        DimDeviceControllerEventType eventType = new DimDeviceControllerEventType();
        eventType.setName(name);
        // Resolved by name on every event, unlike the cached connect and disconnect keys.
        eventType = deviceControllerEventTypeRepository.getOrCreateEventType(eventType);
        return eventType;
    }

    private DimDeviceControllerStatus getDeviceControllerStatus(DeviceControllerConnectionEvent event) {
        DimDeviceControllerStatus dcStatus = new DimDeviceControllerStatus();
        dcStatus.setStatus(dimDeviceControllerStatusRepository.getDeviceControllerStatusName(event));
        dcStatus = dimDeviceControllerStatusRepository.getOrCreateDeviceControllerStatus(dcStatus);

        return dcStatus;

    }


    /**
     * Updates or creates the AsfDeviceControllerStatus of the device
     * controller.
     *
     * @param connectionEvent
     * @param eventType
     * @param deviceController
     * @param status
     * @param branch
     * @param agent
     * @returns the id of the AsfDeviceControllerStatus that was stored/updated.
     */
    private Long updateDimDeviceControllerCurrentStatusForConnectionEvent(DeviceControllerConnectionEvent connectionEvent, DimDeviceControllerEventType eventType, DimDeviceController deviceController, DimDeviceControllerStatus status, DimBranch branch, DimAgent agent) {

        AsfDeviceControllerStatus currentStatus = new AsfDeviceControllerStatus();
        currentStatus.setLastDeviceControllerEventTypeKey(eventType.getId());
        currentStatus.setOriginId(deviceController.getOriginId());
        currentStatus.setBranchKey(branch.getId());
        currentStatus.setAgentKey(agent.getId());
        currentStatus.setDeviceControllerKey(deviceController.getId());

        String timestampStr = connectionEvent.getTimestamp();
        DateTime dateTime = timeUtilV2.parseToDateTime(timestampStr);
        // Built from the parsed instant's milliseconds, so the last event time and the last status
        // time share one value.
        Timestamp timestamp = new Timestamp(dateTime.getMillis());

        currentStatus.setLastEventTime(timestamp);

        // Only connect and disconnect set the status key and last status time. Any other type
        // would update only the event type and last event time.
        switch (connectionEvent.getEventType()) {
            case CONNECT:
            case DISCONNECT:
                currentStatus.setDeviceControllerStatusKey(status.getId());
                currentStatus.setLastStatusTime(timestamp);
                break;
        }

        return asfDeviceControllerStatusRepository.updateDeviceControllerCurrentStatus(deviceController, currentStatus);

    }

    /**
     * Calculates device controller times for all active device controllers
     * of the given agent up to the given date. Stores results into
     * FactDeviceControllerTimes.
     *
     * @param dateKey the dateKey up to which times are calculated
     * @param agentKey
     */
    protected void calculateFactDeviceTimesForDeviceControllersOnAgent(Integer dateKey, Long agentKey) {
        // get all AsfDeviceControllerStatuses for the agent that are still active
        List<AsfDeviceControllerStatus> statuses = asfDeviceControllerStatusRepository.getActiveAgentDeviceControllers(agentKey);


        // A null or empty list computes nothing. Each status is computed on its own, and a
        // QException is only logged, so one failing controller does not stop the rest of the
        // agent's controllers.
        if (statuses != null) {
            for (AsfDeviceControllerStatus status : statuses) {
                try {
                    calculateFactDeviceControllerTimes(status, status.getDeviceControllerKey(), dateKey);
                } catch (QException e) {
                    log.error(e.getMessage());
                }
            }

        }

    }

    /**
     * Calculates all FactDeviceControllerTimes for the given
     * asfDeviceControllerStatusKey and all its FactDeviceControllerEvents,
     * starting from the date key stored in the FactDeviceControllerTimes,
     * or, if there is none, from the first FactDeviceControllerEvent for the
     * given asfDeviceControllerStatusKey. Includes all days until the
     * dimDateKey given as a parameter has been reached.
     *
     * @param status
     * @param deviceControllerKey
     * @param dateKey
     * @throws com.raltarel.qp.exception.QException
     */
    protected void calculateFactDeviceControllerTimes(AsfDeviceControllerStatus status, Long deviceControllerKey, Integer dateKey) throws QException {

        Long asfDeviceControllerStatusKey = status.getId();

        // A status without an id has no events or times to compute.
        if (asfDeviceControllerStatusKey == null) {
            return;
        }

        // Look up the start dimDateKey in fact time for this asfDeviceControllerStatusKey
        Integer startDateForCalculation = deviceControllerTimeRepository.getMinDateKeyForDeviceControllerCurrentStatus(asfDeviceControllerStatusKey);

        if (startDateForCalculation == null) {
            // No time has been calculated for this device. Check when the first time it occured, then use that as start date for calculation.
            startDateForCalculation = deviceControllerEventRepository.getDateKeyForFirstDeviceEvent(asfDeviceControllerStatusKey);
            // With neither a time row nor an event for this status, no day is computed.
            if (startDateForCalculation == null) {
                // There are no events for this deviceControllerStatus.
                return;
            }
        }

        // Loop through all days since the startDateForCalculation until the given dateKey
        while (startDateForCalculation < dateKey) {

            // Calculate for this day, 
            // Retrieve all events for this status for this day
            processDeviceControllerEventsForOneDay(deviceControllerKey, asfDeviceControllerStatusKey, startDateForCalculation);

            // Move to next day
            MutableDateTime dateTimeForDimDate = DimUtils.initDateTimeFromDimDateKey(startDateForCalculation);
            // Advances one calendar day through the date key. The loop ends before reaching
            // dateKey, so a start on or after dateKey computes nothing.
            startDateForCalculation = DimUtils.getDimDateKeyForNextDay(dateTimeForDimDate);
        }
    }

    protected void processDeviceControllerEventsForOneDay(Long dimKey, Long asfDeviceStatusKey, Integer dateKey) {
        // Only this status's events for the given day are fetched here. The last event before the
        // day is fetched separately when the durations are calculated.
        List<FactDeviceControllerEvent> deviceEvents = deviceControllerEventRepository.findDeviceEvents(dateKey, asfDeviceStatusKey);

        FactDeviceControllerTime factDeviceControllerTime = calculateFactDeviceControllerTime(dimKey, asfDeviceStatusKey, dateKey, deviceEvents);
        // Stores one time row for this status and day.
        deviceControllerTimeRepository.storeTimeForDevice(factDeviceControllerTime);
    }

    /**
     * Calculates the device controller's connect and disconnect durations.
     *
     * @param dimKey
     * @param asfDeviceStatusKey
     * @param dateKey
     * @param deviceEvents
     * @return a FactDeviceControllerTime with the device controller's connect and disconnect durations
     */
    protected FactDeviceControllerTime calculateFactDeviceControllerTime(Long dimKey, Long asfDeviceStatusKey, Integer dateKey, List<FactDeviceControllerEvent> deviceEvents) {
        ConnectDuration deviceConnectDuration = getDeviceControllerConnectDuration(asfDeviceStatusKey, dateKey, deviceEvents);
        return createFactDeviceTime(dimKey, asfDeviceStatusKey, dateKey, deviceConnectDuration);
    }

    /**
     * Returns the device controller's total connect duration as well as the
     * disconnect duration based on the result of this and the previous
     * status events for the given day.
     *
     * @param asfDeviceStatusKey
     * @param dateKey
     * @param deviceControllerEvents
     * @returns the device controller's total connect and disconnect durations.
     ***/
    private ConnectDuration getDeviceControllerConnectDuration(Long asfDeviceStatusKey, Integer dateKey, List<FactDeviceControllerEvent> deviceControllerEvents) {
        //Get previous status event 
        FactDeviceControllerEvent previousDeviceEvent = deviceControllerEventRepository.getPreviousDeviceEvent(dateKey, asfDeviceStatusKey);
        // The connect and disconnect event type keys are passed so calculateTimes can tell the
        // event kinds apart by key.
        Long connectKey = getDeviceControllerConnectKey();
        Long disconnectKey = getDeviceControllerDisconnectKey();

        if (log.isDebugEnabled()) {
            log.debug("getDeviceControllerConnectDuration: Starting to calculate durations for device events for dimDateKey {} and asfDeviceStatusKey {}", dateKey, asfDeviceStatusKey);
        }

        return CalculateTimesUtil.calculateTimes(deviceControllerEvents, previousDeviceEvent, connectKey, disconnectKey);


    }

    /**
     * Creates a FactDeviceControllerTime entity.
     *
     * @param deviceControllerKey
     * @param asfDeviceStatusKey
     * @param dateKey
     * @param deviceDurations
     * @returns the resulting device connect duration entity
     ***/
    private FactDeviceControllerTime createFactDeviceTime(Long deviceControllerKey, Long asfDeviceStatusKey, Integer dateKey, ConnectDuration deviceDurations) {

        // Only built here. processDeviceControllerEventsForOneDay stores it.
        FactDeviceControllerTime factDeviceControllerTime = new FactDeviceControllerTime();
        factDeviceControllerTime.setDeviceControllerKey(deviceControllerKey);
        factDeviceControllerTime.setConnectDuration(deviceDurations.getTotalConnectDuration());
        factDeviceControllerTime.setDisconnectDuration(deviceDurations.getTotalDisconnectDuration());
        factDeviceControllerTime.setNumDisconnects(deviceDurations.getNoOfDisconnects());
        factDeviceControllerTime.setAsfDeviceControllerStatusKey(asfDeviceStatusKey);
        factDeviceControllerTime.setDateKey(dateKey);

        return factDeviceControllerTime;

    }

    @Autowired
    public void seStatDeviceEventUtil(StatDeviceEventUtil deviceEventUtil) {
        this.deviceEventUtil = deviceEventUtil;
    }

    @Autowired
    public void setDeviceControllerEventTypeRepository(DimDeviceControllerEventTypeRepository deviceControllerEventTypeRepository) {
        this.deviceControllerEventTypeRepository = deviceControllerEventTypeRepository;
    }

    @Autowired
    public void setDeviceControllerRepository(DimDeviceControllerRepository deviceControllerRepository) {
        this.deviceControllerRepository = deviceControllerRepository;
    }


    @Autowired
    public void setDimDeviceControllerStatusRepository(DimDeviceControllerStatusRepository dimDeviceControllerStatusRepository) {
        this.dimDeviceControllerStatusRepository = dimDeviceControllerStatusRepository;
    }

    @Autowired
    public void setAsfDeviceControllerStatusRepository(AsfDeviceControllerStatusRepository asfDeviceControllerStatusRepository) {
        this.asfDeviceControllerStatusRepository = asfDeviceControllerStatusRepository;
    }

    @Autowired
    public void setDeviceControllerEventRepository(FactDeviceControllerEventRepository deviceControllerEventRepository) {
        this.deviceControllerEventRepository = deviceControllerEventRepository;
    }

    @Autowired
    public void setDeviceControllerTimeRepository(FactDeviceControllerTimeRepository deviceControllerTimeRepository) {
        this.deviceControllerTimeRepository = deviceControllerTimeRepository;
    }
}
