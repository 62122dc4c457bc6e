/*
 * Routes incoming events and commands to the event and command handlers of units and devices, and
 * keeps each device's runtime state and its unit's online and notice state in step. handleEvent
 * and handleCommand switch on the event or command type, look up units and devices through
 * unitManager, and run handlers on the caller's thread; public events are the exception and go to
 * a thread pool. Device handlers run with a Shiro subject bound to the thread. Branches marked in
 * blockedBranches turn away device events, most device commands and controller registrations.
 * State changes can produce fault events, which are passed to the fault manager inside a
 * transaction when fault upload is enabled.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceControllerServer;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.device.UnitState;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.core.fm.Level;
import com.raltarel.qp.core.util.UnitUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.dm.connectors.AbstractDeviceResource;
import com.raltarel.qp.jiql.core.dm.connectors.EventSchedulerDeviceResourceBean;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceDao;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.dm.util.DeviceManagementUtil;
import com.raltarel.qp.jiql.core.fm.FaultManager;
import com.raltarel.qp.jiql.core.stat.event.DeviceStatEventManagerBean;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class DeviceManagerBean implements DeviceManager, CommonManager {
    private static final Logger log = LoggerFactory.getLogger(DeviceManagerBean.class);
    public static final Long DEFAULT_EVENT_HANDLER_TIMEOUT_MILLIS = 3000L;
    public static final Integer DEFAULT_EVENT_HANDLER_CORE_POOL_SIZE = 10;
    public static final Integer DEFAULT_EVENT_HANDLER_MAX_POOL_SIZE = 100;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private DeviceDao deviceDao;
    private DeviceTypeDao deviceTypeDao;
    private UnitManager unitManager;
    private BranchManager branchManager;
    private FaultManager faultManager;
    private SystemManager systemManager;
    private DeviceStatEventManagerBean deviceStatEventManagerBean;
    private TransactionTemplate transactionTemplate;
    /**
     * Maps a resource name to its resource; getResource looks it up by name, and handleReset
     * expects the "EVENT_SCHEDULER" entry to be an EventSchedulerDeviceResourceBean.
     */
    private Map<String, DeviceResource> deviceResourceMap = new HashMap<>();
    @Autowired
    private DeviceControllerServers deviceControllerServers;
    @Autowired
    private RuntimeDeviceStates deviceStates;
    @Autowired
    private BlockedBranches blockedBranches;
    /**
     * Because the LinkedBlockingQueue has no bound, this executor never grows past its 10 core
     * threads; extra tasks wait in the queue, and the 3000 ms keep-alive only affects threads
     * above the core size.
     */
    private ThreadPoolExecutor eventPoolExecutor = new ThreadPoolExecutor(
            DEFAULT_EVENT_HANDLER_CORE_POOL_SIZE,
            DEFAULT_EVENT_HANDLER_MAX_POOL_SIZE,
            DEFAULT_EVENT_HANDLER_TIMEOUT_MILLIS,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue(),
            ThreadPoolUtil.getNamedThreadFactory("qm-jiql-dmb"));
    /**
     * Null means the system parameter has not been read yet; sendFaultEvent fills it on first use
     * and updateFaultSendingEnabled overwrites it.
     */
    private Boolean faultSendingEnabled;
    private SystemParameterCache systemParameterCache;
    /**
     * Holds one monitor object per unit id (and below, per device controller id), created on first
     * use; the shown code never removes entries.
     */
    private ConcurrentHashMap<Long, Object> unitStateLocks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, Object> deviceControllerLocks = new ConcurrentHashMap<>();

    public DeviceManagerBean() {
    }

    /**
     * Links the unit manager back to this bean only when it has no device manager yet, so
     * setUnitManager must already have been called.
     */
    public void init() {
        // In case DeviceManager was not set up in unitManager.
        if (unitManager != null && unitManager.getDeviceManager() == null) {
            unitManager.setDeviceManager(this);
        }
    }

    /**
     * Only the handled-time debug line runs after dispatch; types other than the five listed are
     * ignored without error.
     */
    @Override
    public void handleEvent(Event event) throws QException {
        long startTime = System.currentTimeMillis();
        switch (event.getEventType()) {
            case DEVICE:
                handleDeviceEvent(event);
                break;
            case CFM: // CFM and UNIT events are handled by the unit.
            case UNIT:
                handleUnitEvent(event);
                break;
            case QAGENT:
                handleQAgentEvent(event);
                break;
            case PUBLIC:
                handlePublicEvent(event);
                break;
            case APPLICATION:
                handleApplicationEvent(event);
                break;
            default:
                break;
        }

        if (log.isDebugEnabled()) {
            log.debug("Handled event [{}] in {} millis ", event.getEventName(), System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The event's unit id is used as a device id here, and the handlers come from that device's
     * unit; any failure, including a missing device, is logged at debug and swallowed.
     */
    private void handleApplicationEvent(Event event) {
        try {
            Long deviceId = event.getUnitId();
            Device device = getDevice(deviceId);

            List<EventHandler> eventHandlers = device.getUnit().getEventHandlers(event.getEventName());
            for (EventHandler eventHandler : eventHandlers) {
                eventHandler.handleEvent(event, device.getUnit());
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to handle application event " + event.getEventName(), e);
            }
        }
    }

    /**
     * A true result means the caller should keep processing the event. Events with no unit id or
     * no name are rejected, and FILE_EVENT is handled entirely here, so both of those cases return
     * false.
     */
    protected boolean validateAndHandleFrameworkEvent(Event event) {
        String eventName = event.getEventName();
        boolean valid = event.getUnitId() != null && eventName != null;
        if (valid) {
            switch (eventName) {
                case "FILE_EVENT":
                    handleLogFileUploadEvent(event);
                    return false;
                default:
                    return true;
            }
        } else if (log.isWarnEnabled()) {
            log.warn("Event [{}] not valid. Event requires name and unitId (deviceId)", event);
        }
        return false;
    }

    /**
     * Writes the event's "file" bytes to a file under the AGENT_HOME system property's logs
     * directory, named by the "filePath" parameter; nothing happens when "filePath" is absent.
     */
    private void handleLogFileUploadEvent(Event event) {
        String fileName = (String) event.getParameter("filePath");
        if (fileName != null) {
            byte[] zippedFile = (byte[]) event.getParameter("file");
            if (zippedFile != null && zippedFile.length > 0) {
            }
            String AGENT_HOME = System.getProperty("AGENT_HOME");
            // The name from the event is joined onto the logs directory as given, so a name
            // holding path segments can point somewhere else; the check below resolves it before
            // anything is opened.
            String filePath = AGENT_HOME + File.separator + "logs" + File.separator + fileName;
            // Refuse file names that resolve outside the logs directory
            if (!isInsideDirectory(filePath, AGENT_HOME + File.separator + "logs")) {
                log.warn("Could not save file [{}] from device [{}]", filePath, event.getUnitId());
                return;
            }
            // An IOException during open or copy is logged with the path and device id, and not
            // rethrown.
            try (OutputStream out = new FileOutputStream(filePath); InputStream in = new ByteArrayInputStream(zippedFile)) {
                IOUtils.copy(in, out);
            } catch (IOException ioe) {
                log.warn("Could not save file [{}] from device [{}]", filePath, event.getUnitId());
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended so a sibling such as "/a/logs2/f" does not match the prefix "/a/logs/", while
     * "/a/logs/../x" resolves to "/a/x" and also fails; an IOException counts as outside.
     */
    private static boolean isInsideDirectory(String filePath, String directory) {
        try {
            String directoryPath = new File(directory).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unknown type names raise E1023; otherwise each id from the DAO is turned into a device
     * through getDevice, keeping the DAO's order.
     */
    public List<Device> getDevices(Integer branchId, String deviceType) throws QException {
        DeviceType definedDeviceType = deviceTypeDao.getDeviceType(deviceType);
        if (definedDeviceType != null) {

            List<Long> ids = deviceDao.getDeviceIdsForDeviceType(branchId, definedDeviceType.getId());
            List<Device> devices = new ArrayList<>(ids.size());
            for (Long id : ids) {
                devices.add(getDevice(id));
            }
            return devices;
        } else {
            throw new QException(QExceptionCode.E1023, new String[]{deviceType});
        }
    }

    /**
     * QAGENT_ENABLED, BRANCH_DEPLOYED and RESET_COMMIT share one handler; any other name is only
     * logged at debug.
     */
    private void handleQAgentEvent(Event event) throws QException {
        switch (event.getEventName()) {
            case "RESET":
                handleReset(event);
                break;
            case "MEDIA_UPDATED":
                handleMediaUpdatedEvent(event);
                break;
            case "QAGENT_ENABLED":
            case "BRANCH_DEPLOYED":
            case "RESET_COMMIT":
                handleBranchDeployed(event);
                break;
            default:
                if (log.isDebugEnabled()) {
                    log.debug("Event [{}] not handled by DeviceManager", event.getEventName());
                }
        }
    }

    /**
     * Passes the event to every unit of the "branchId" branch on the current thread; a missing
     * branchId makes the broadcast do nothing.
     */
    private void handleMediaUpdatedEvent(Event event) {
        Integer branchId = (Integer) event.getParameter("branchId");
        broadcastEventInCurrentThread(branchId, event);
    }

    /**
     * Delivers the event in two passes. First, each unit of the branch runs its own handlers for
     * the event name. Then every device controller in a unit not reached in the first pass is sent
     * a DeviceEvent with the same name through its controller server. The return value counts only
     * first-pass units, so for three units where two have handlers the result is 2, and the third
     * unit's controllers get the event instead.
     */
    protected final int broadcastEventInCurrentThread(Integer branchId, Event event) {
        if (branchId != null) {
            Unit currentUnit = null;
            List<UnitJpa> units = unitManager.getUnits(branchId);
            Set<Long> notifiedUnits = new HashSet<>();
            // runUnitEventInCurrentThread catches Exception itself, so only an Error reaches this
            // catch, and it ends the first pass for the remaining units.
            try {
                for (UnitJpa unit : units) {
                    currentUnit = unit;
                    if (runUnitEventInCurrentThread(currentUnit, event)) {
                        notifiedUnits.add(unit.getId());
                    }
                }
            } catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    Object[] params = {event.getEventName(), currentUnit, e.getMessage()};
                    log.debug("Could not broadcast event [{}] to unit [{}] : {}", params);
                }
            }

            int notifiedConnectedDevices = notifiedUnits.size();
            // Send the event to device controllers of units whose handlers were not run
            for (UnitJpa unit : units) {
                for (Device d : unit.getDevices()) {
                    Long connectedDeviceId = null;
                    if (d instanceof DeviceControllerJpa) {
                        DeviceControllerJpa dc = (DeviceControllerJpa) d;
                        connectedDeviceId = d.getId();

                        // The unit id is taken from the controller's device id, so it can be
                        // matched against the unit ids collected in the first pass.
                        Long unitId = CommonUtil.getUnitIdFromDeviceId(connectedDeviceId);
                        if (!notifiedUnits.contains(unitId)) {
                            try {
                                DeviceControllerServer server = dc.getDeviceControllerServer();
                                if (server != null) {
                                    DeviceEvent deviceResetEvent = new DeviceEvent(connectedDeviceId, event.getEventName());
                                    if (log.isDebugEnabled()) {
                                        log.debug("Broadcast event [{}] to unit {}", event.getEventName(), unit.getUnitId());
                                    }
                                    server.sendEvent(connectedDeviceId, deviceResetEvent);
                                }
                            } catch (Throwable e) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Could not broadcast event [{}] to unit [{}]", event.getEventName(), unit.getUnitId());
                                }
                            }
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                for (Long notifiedUnit : notifiedUnits) {
                    try {
                        log.debug("Notified unit [{}] by running its {} event handler", getUnit(notifiedUnit).getUnitId(), event.getEventName());
                    } catch (QException e) {
                        log.debug("Could not retrieve notified unit with id : {}", notifiedUnit);
                    }
                }
            }
            // A null branchId skips both passes and yields 0.
            return notifiedConnectedDevices;
        }
        return 0;
    }

    /**
     * Only acts on a branch currently in blockedBranches. It evicts the branch's cached units and
     * resets its runtime device states, so later lookups start fresh after a deploy or reset.
     */
    private void handleBranchDeployed(Event event) throws QException {
        Integer branchId = (Integer) event.getParameter("branchId");
        if (blockedBranches.isBranchBlocked(branchId)) {
            unitManager.evictCache(branchId);
            deviceStates.resetDeviceStates(branchId);
            String action = "BRANCH_DEPLOYED".equals(event.getEventName()) ? "deployed" : "reset complete";
            log.info("Branch {}. Device Manager will now accept connection requests for branch {}", action,
                    branchManager.getBranch(branchId).getName());
        }
    }

    /**
     * Each unit returned for public events gets its own UnitEventRunner on the pool, and this
     * method returns without waiting; failures are handled inside the runner.
     */
    private void handlePublicEvent(final Event event) {

        //Run public events on the event pool threads
        Integer branchId = (Integer) event.getParameter("branchId");
        List<UnitJpa> units = unitManager.getPublicEventUnits(branchId);
        for (Unit unit : units) {
            Runnable handler = new UnitEventRunner(unit, event);
            eventPoolExecutor.execute(handler);
        }
    }

    /**
     * Handles UNIT and CFM events. Returns true only when the unit has at least one handler for
     * the event name; those handlers run synchronously under an anonymous subject through
     * UnitEventRunner.run.
     */
    protected boolean handleUnitEvent(Event event) throws QException {
        if (validateAndHandleFrameworkEvent(event)) {
            Long unitId = event.getUnitId();
            // A unit id of 0 is treated the same as a missing one and skips handling.
            if (unitId != null && 0 != unitId) {
                UnitJpa unit = (UnitJpa) getUnit(unitId);
                List<EventHandler> eventHandlers = unit.getEventHandlers(event.getEventName());
                if (eventHandlers != null && eventHandlers.size() > 0) {
                    Runnable handler = new UnitEventRunner(unit, event);
                    handler.run();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a device in an unblocked branch, it marks the device connected, runs at most one handler
     * for the event name under the device's security subject, and forwards the event to the
     * statistics manager. All exceptions, including the blocked-branch one thrown here, are caught
     * below and never leave the method.
     */
    protected void handleDeviceEvent(Event event) throws QException {
        if (validateAndHandleFrameworkEvent(event)) {
            ThreadState threadState = null;
            Long deviceId = event.getUnitId();
            Integer branchId = CommonUtil.getBranchId(deviceId);
            try {
                if (isBranchBlocked(branchId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not handle device event {}. Branch is blocked due to RESET", event);
                    }
                    throw new QException(QExceptionCode.E3666, new String[]{"Branch is blocked due to RESET"});
                }
                String eventName = event.getEventName();

                DeviceJpa device = unitManager.getDevice(deviceId);
                if (device != null) {
                    // Runs before the handler, so the handler sees the device already counted as
                    // connected, along with any STATUS data.
                    updateDeviceStatusFromDeviceEvent(event, device, true);
                    EventHandler eventHandler = device.getEventHandler(eventName);
                    if (eventHandler != null) {
                        threadState = createSecurityContextForDevice(device);
                        eventHandler.handleEvent(event, device);
                    }
                    // Also runs when the device has no handler for this event.
                    deviceStatEventManagerBean.handleDeviceEvent(device, event);
                }
            } catch (Exception e) {
                QException qe;
                if (e instanceof QException) {
                    qe = (QException) e;
                } else {
                    qe = new QException(QExceptionCode.E1221, new String[]{deviceId.toString(), event.toString(), branchId.toString(), e.getMessage()});
                }
                DeviceManagementUtil.logAndSupressHandledExceptions(log, qe, event);
            } finally {
                // Puts back the thread's earlier security state only when a subject was bound,
                // that is, only when a handler was found.
                if (threadState != null) {
                    threadState.restore();
                }
            }
        }
    }

    /**
     * Reuses the subject stored in runtime state under "__securitySubject" for this device,
     * keeping its session alive. Otherwise it creates an anonymous subject whose host is
     * "unitId:id" of the device's unit. The returned ThreadState is already bound, and the caller
     * must restore or clear it.
     */
    private ThreadState createSecurityContextForDevice(DeviceJpa d) {
        Subject subject = (Subject) getState(d.getId(), "__securitySubject");
        if (subject != null) {
            touchShiroSession(subject);
            log.debug("Retrieved stored security subject for device [{}]. User is [{}]", d.getName(), subject.getPrincipal());
        } else {
            subject = SecurityUtil.createAnonymousSecuritySubject(d.getUnit().getUnitId() + ":" + d.getUnit().getId());
            log.debug("Created anonymous security subject for device [{}]", d.getName());
        }
        log.debug("Binding subject to thread \"{}\"", Thread.currentThread().getName());
        ThreadState threadState = new SubjectThreadState(subject);
        threadState.bind();

        return threadState;
    }


    /**
     * getSession(false) checks for a session without creating one; a session that has already
     * expired raises UnknownSessionException, which is ignored.
     */
    private void touchShiroSession(Subject subject) {
        if (subject.getSession(false) != null) {
            try {
                subject.getSession().touch();
            } catch (UnknownSessionException use) {
                //Session has expired. No need to touch.
            }
        }
    }

    /**
     * Every device event builds a fresh state marked connected, so any event from a device counts
     * as proof it is online; only STATUS events add a status code, a hardware id and a fault
     * event.
     */
    protected void updateDeviceStatusFromDeviceEvent(Event event, DeviceJpa device, Boolean connected)
            throws QException {
        boolean isStatusEvent = "STATUS".equals(event.getEventName());
        DeviceState deviceState = new DeviceState(device.getId(), Boolean.valueOf(true));
        if (isStatusEvent) {
            handleStatusEvent(event, device, deviceState);
        }
        updateDeviceStatus(deviceState);
    }

    /**
     * Builds a fault message and sets the status code, treating a missing code as 0. For unit 12,
     * device "printer", statusCode 3 and hwId "h1", the level becomes WARN and the message is "12
     * : printer : CONNECTED : ErrorCode [3] : hwId [h1]"; a code of 0 or less keeps INFO and
     * "CONNECTED".
     */
    protected DeviceState handleStatusEvent(Event event, DeviceJpa device, DeviceState deviceState) {
        Long unitId = CommonUtil.getUnitIdFromDeviceId(device.getId());
        Level level = Level.INFO;
        Integer errorCode = (Integer) event.getParameter("statusCode");
        deviceState.setStatusCode(errorCode != null ? errorCode : 0);
        if (errorCode != null && errorCode > 0) {
            level = Level.WARN;
        }
        StringBuilder message = new StringBuilder()
                .append(unitId)
                .append(" : ")
                .append(device.getName());
        switch (level) {
            case INFO:
                message.append(" : CONNECTED");
                break;
            case WARN:
                message.append(" : CONNECTED : ErrorCode [").append(errorCode).append(']');
                break;
        }

        // The hardware id is written to the device's current state, not to the new one;
        // updateDeviceStatus then copies it into the new state, because the new state carries no
        // hardware id of its own.
        String hwId = (String) event.getParameter("hwId");
        if (hwId != null) {
            device.getDeviceState().setHardwareId(hwId);
            message.append(" : hwId [").append(hwId).append(']');
        }
        FaultEvent faultEvent =
                new FaultEvent(level, unitId, deviceState.getTimeStamp(), EventType.DEVICE.name(), message.toString());
        sendFaultEvent(faultEvent);
        return deviceState;
    }


    /**
     * Reads "fault.upload.enabled" (default "false") once, then uses the cached flag. When
     * enabled, the fault manager gets the event inside a transaction; when disabled, the event is
     * dropped.
     */
    public void sendFaultEvent(FaultEvent faultEvent) {
        if (faultSendingEnabled == null) {
            faultSendingEnabled = Boolean.parseBoolean(systemParameterCache.getSystemParameterValue("fault.upload.enabled", "false"));
        }
        if (faultSendingEnabled) {
            transactionTemplate.execute(new DeviceManagerTransaction(null, faultEvent));
        }
    }

    /**
     * Replaces the cached flag, so the system parameter is not read again after this call.
     */
    @Override
    public void updateFaultSendingEnabled(String value) {
        faultSendingEnabled = Boolean.parseBoolean(value);
    }

    /**
     * Unlike the DEVICE, UNIT and CFM branches, QAGENT commands return before the timing log; any
     * other type raises E1210.
     */
    @Override
    public Result handleCommand(Command command) throws QException {
        Result result = null;
        long startTime = System.currentTimeMillis();
        switch (command.getCommandType()) {
            case DEVICE:
                result = handleDeviceCommand(command);
                break;
            case UNIT:
            case CFM:
                result = handleUnitCommand(command);
                break;
            case QAGENT:
                return handleAgentCommand(command);
            default:
                throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
        }

        if (log.isDebugEnabled()) {
            log.debug("Handled command [{}] in {} millis ", command.getCommand(), System.currentTimeMillis() - startTime);
        }
        return result;
    }

    private Result handleAgentCommand(Command command) throws QException {
        switch (command.getCommand()) {
            case "PREPARE_LOGS":
                return prepareUnitLogFiles(command.getParameters());
            default:
                throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
        }
    }

    /**
     * The command parameters are not read. It broadcasts an UPLOAD_LOGS event to every branch in
     * turn, and the result holds the total number of units whose own handlers ran, summed over all
     * branches.
     */
    private Result prepareUnitLogFiles(Map<String, Serializable> parameters) throws QException {
        // Loop thru all units in all branches and notify them about upload event
        QPEvent uploadLogFileEvent = new QPEvent("UPLOAD_LOGS", EventType.UNIT);
        // Collect all branches
        List<Integer> branchIds = branchManager.findAllBranchIds();
        int numberOfNotifiedUnits = 0;
        for (Integer branchId : branchIds) {
            int i = broadcastEventInCurrentThread(branchId, uploadLogFileEvent);
            numberOfNotifiedUnits += i;
        }
        return new QPResult(new Integer(numberOfNotifiedUnits), ResultType.SIMPLE);
    }

    /**
     * A command needs both a unit id and a command name; failures are logged at warn level and the
     * caller picks the error code.
     */
    private boolean validateCommand(Command command) {
        boolean valid = command.getUnitId() != null && command.getCommand() != null;
        if (log.isWarnEnabled() && !valid) {
            log.warn("Command [{}] is not valid. Command requires name and unitId (deviceId)", command);
        }
        return valid;
    }

    /**
     * Runs every unit handler for the command in order, and the last handler's result is the one
     * returned. If there are no handlers, the null result is wrapped in an empty QPResult.
     */
    protected Result handleUnitCommand(Command command) throws QException {
        if (validateCommand(command)) {
            if (log.isDebugEnabled()) {
                log.debug("Received Unit command {}", command);
            }
            Result result = null;
            Unit unit = getUnit((Long) command.getUnitId());
            List<CommandHandler> unitCommandHandlers = unit.getCommandHandlers(command.getCommand());
            for (CommandHandler commandHandler : unitCommandHandlers) {
                // From the second handler on, a QPCommand carries the previous handler's non-null
                // result under "prevResult", so handlers can build on each other.
                if (command instanceof QPCommand && result != null) {
                    ((QPCommand) command).setParameter("prevResult", result);
                }
                try {
                    result = commandHandler.handleCommand(command, unit);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not handle unit command [{}]", command, e);
                    }
                    // The first failing handler stops the chain; QExceptions pass through
                    // unchanged and others are wrapped in E1343 with the command name and message.
                    if (e instanceof QException) {
                        throw (QException) e;
                    }
                    QException qe = new QException(e, EventType.DEVICE.name(), QExceptionCode.E1343, new String[]{command.getCommand(), e.getMessage()});
                    throw qe;
                }
            }

            if (result != null && result instanceof Result) {
            } else {
                result = new QPResult(result);
            }

            if (log.isDebugEnabled()) {
                log.debug("Handled unit command {} got result [{}]", command, result);
            }
            return result;
        } else {
            // A missing unit id gives E5077, while a missing command name with a unit id present
            // gives E1210.
            if (command.getUnitId() == null) {
                throw new QException(QExceptionCode.E5077);
            }
            throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
        }
    }

    /**
     * Broadcasts RESET to the branch's units and controllers, then resets its scheduled events.
     * Any exception is only logged, with the full stack at debug level, so the caller does not see
     * reset failures.
     */
    private void handleReset(Event reset) {
        try {
            Integer branchId = (Integer) reset.getParameter("branchId");
            log.info("Device Manager will reset the branch {}. Devices on branch will not be able to connect until a " +
                            "BRANCH_DEPLOYED or RESET_COMMIT event is received",
                    branchId);

            broadcastEventInCurrentThread(branchId, reset);
            // Runs after the broadcast, so units get the RESET event before the event scheduler
            // entries for the branch are reset.
            resetAllScheduledEvents(branchId);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not perform a RESET for devices.", e);
            } else {
                log.warn("Could not perform a RESET for devices. Error message: {}", e.getMessage());
            }
        }
    }

    private void resetAllScheduledEvents(Integer branchId) {
        ((EventSchedulerDeviceResourceBean) getDeviceResourceMap().get("EVENT_SCHEDULER"))
                .reset(branchId);
    }

    /**
     * Runs the unit's handlers on a copy of the event, retyped as UNIT and addressed to the unit's
     * id. It returns true only if at least one handler exists and none threw. If a later handler
     * fails, the result is false even though earlier handlers ran, and the broadcast then also
     * sends the event to the unit's controllers.
     */
    protected boolean runUnitEventInCurrentThread(Unit unit, Event event) {
        QPEvent unitEvent = new QPEvent(event);
        unitEvent.setEventType(EventType.UNIT);
        unitEvent.setUnitId(unit.getId());
        try {
            List<EventHandler> eventHandlers = unit.getEventHandlers(event.getEventName());
            for (EventHandler eventHandler : eventHandlers) {
                if (log.isDebugEnabled()) {
                    log.debug("Running unit event [{}] on unit [{}]", event.getEventName(), unit.getUnitId());
                }
                eventHandler.handleEvent(unitEvent, unit);
            }
            return eventHandlers.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the device's single handler for the command under the device's security subject.
     * InternalDeviceCommand instances skip the blocked-branch check, while all other commands to a
     * blocked branch get E3666.
     */
    protected Result handleDeviceCommand(Command command) throws QException {
        if (validateCommand(command)) {
            if (log.isDebugEnabled()) {
                log.debug("Handle device command {}", command);
            }
            Result result = null;
            ThreadState threadState = null;
            Long deviceId = (Long) command.getUnitId();
            if (!(command instanceof InternalDeviceCommand) && isBranchBlocked(CommonUtil.getBranchId(deviceId))) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not handle device command {}. Branch is blocked due to RESET", command);
                }
                throw new QException(QExceptionCode.E3666, new String[]{"Branch is blocked due to RESET"});
            }
            String commandName = command.getCommand();
            DeviceJpa d = unitManager.getDevice(deviceId);
            // A device id unknown to the unit manager returns null instead of raising an error.
            if (d != null) {
                try {
                    CommandHandler handler = d.getCommandHandler(commandName);
                    if (handler == null) {
                        throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
                    }
                    threadState = createSecurityContextForDevice(d);
                    result = handler.handleCommand(command, d);
                } finally {
                    if (threadState != null) {
                        // Clears the thread's Shiro state after the command, where
                        // handleDeviceEvent restores the previous state instead.
                        threadState.clear();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Handle device command {} : got result: {}", command, result);
                    }
                }
            }
            return result;
        } else {
            if (command.getUnitId() == null) {
                throw new QException(QExceptionCode.E5077);
            }
            throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
        }
    }

    public Unit getUnit(Long unitId) throws QException {
        return unitManager.getUnit(unitId);
    }

    @Override
    public Device getDevice(Long deviceId) throws QException {
        return unitManager.getDevice(deviceId);
    }


    public Device getDevice(Long unitId, String name) throws QException {
        Unit unit = unitManager.getUnit(unitId);
        return unit.getDevice(name);
    }

    /**
     * Runtime state is kept in RuntimeDeviceStates by id and key, outside the device entity;
     * handleDeviceEvent reads the "__securitySubject" entry through this method.
     */
    @Override
    public Object getState(Long id, String stateKey) {
        return deviceStates.getState(id, stateKey);
    }

    @Override
    public void setState(Long id, String stateKey, Object state) {
        deviceStates.setState(id, stateKey, state);
    }

    /**
     * Splits a unit connection string into device type, device logic id, and branch-prefixed unit
     * id, then matches a device on all three.
     */
    @Override
    public Device getDevice(String unitName) throws QException {
        Integer deviceTypeID = UnitUtil.parseDeviceTypeFromUnitConnectionString(unitName);
        Integer deviceId = UnitUtil.parseDeviceIdFromUnitConnectionString(unitName);

        unitName = UnitUtil.parseBranchPrefixAndUnitIdUnitConnectionString(unitName);
        return getDevice(unitName, deviceTypeID, deviceId);
    }

    /**
     * Uses logic id 1, meaning the first device of that type in the unit.
     */
    public Device getDevice(String unitId, Integer deviceType) throws QException {
        return getDevice(unitId, deviceType, 1);
    }

    /**
     * A device matches when its type id equals deviceType and the logic id taken from its device
     * id equals deviceLogicId. An unknown unit or no match both raise E1030 with the unit id.
     */
    @Override
    public Device getDevice(String unitId, Integer deviceType, Integer deviceLogicId) throws QException {
        Unit unit = unitManager.getUnitByIdString(unitId);
        if (unit != null) {
            List<Device> devices = unit.getDevices();
            for (Device d : devices) {
                int logicId = CommonUtil.getDeviceLogicId(d.getId());
                if (d.getDeviceType().getId().equals(deviceType) && logicId == deviceLogicId) {
                    return d;
                }
            }
        }
        throw new QException(QExceptionCode.E1030, new String[]{unitId});
    }

    /**
     * Lookup errors and unknown devices both give false.
     */
    @Override
    public boolean hasApplication(Long deviceId, String applicationName) {
        try {
            DeviceJpa device = (DeviceJpa) getDevice(deviceId);
            return device != null && device.hasApplication(applicationName);
        } catch (QException e) {
            return false;
        }
    }

    /**
     * Calls are made on the caller's thread and without a bound subject. A QException from one
     * handler is logged and the rest still run, and any null argument makes the call a no-op.
     */
    public void sendApplicationEvent(Integer branchId, Integer applicationId, Event event) {
        if (branchId != null && applicationId != null && event != null) {
            List<Unit> applicationUnits = unitManager.getApplicationUnits(branchId, applicationId);
            for (Unit applicationUnit : applicationUnits) {
                List<EventHandler> eventHandlers = applicationUnit.getEventHandlers(event.getEventName());
                for (EventHandler eventHandler : eventHandlers) {
                    try {
                        eventHandler.handleEvent(event, applicationUnit);
                    } catch (QException e) {
                        log.warn("Could not handle application event [{}]", event);
                    }
                }
            }
        }
    }

    /**
     * The device must be known to the unit manager, as the lookup result is used without a null
     * check; the new state object replaces the old one on the device.
     */
    @Override
    public void updateDeviceStatus(DeviceState deviceState) throws QException {
        DeviceJpa device = unitManager.getDevice(deviceState.getId());
        DeviceState oldstate = device.getDeviceState();
        // A new state that leaves the controller server id or the hardware id null inherits the
        // old value, so partial updates do not erase them.
        deviceState.setDeviceControllerServerId(
                deviceState.getDeviceControllerServerId() != null
                        ? deviceState.getDeviceControllerServerId()
                        : oldstate.getDeviceControllerServerId());

        deviceState.setHardwareId(deviceState.getHardwareId() != null
                ? deviceState.getHardwareId()
                : oldstate.getHardwareId());

        if (log.isDebugEnabled()) {
            log.debug("Updating device state [{}]", deviceState);
        }
        device.setDeviceState(deviceState);
        // The connection flag is computed by comparing the old and new states before the unit
        // state is updated.
        updateUnitStateFromDeviceState(device, oldstate.isConnected() != deviceState.isConnected());
    }

    /**
     * Refreshes the unit's cached state under the unit's own lock. It updates the timestamp,
     * handles online status when the device's connection changed, and tracks which connected
     * devices report a non-zero status code.
     */
    protected void updateUnitStateFromDeviceState(DeviceJpa device, boolean deviceConnectionStateChanged) throws QException {
        UnitJpa unit = (UnitJpa) device.getUnit();
        // Java monitors are reentrant, so the nested updateDeviceStatus calls below can take this
        // same unit lock again on the same thread.
        synchronized (getUnitStateLock(unit)) {
            UnitState cachedUnitState = unit.getUnitState();
            cachedUnitState.setTimeStamp(device.getDeviceState().getTimeStamp());
            if (deviceConnectionStateChanged) {
                if (device instanceof DeviceController) {
                    List<Device> deviceControllerDevices = ((DeviceController) device).getDevices();
                    for (Device deviceControllerDevice : deviceControllerDevices) {
                        boolean changed = false;
                        // When a controller goes offline, every device behind it is marked
                        // disconnected. When it comes online, only display devices are marked
                        // connected again, and the other devices wait for their own events.
                        if (!device.isConnected()) {
                            ((DeviceJpa) deviceControllerDevice).getDeviceState().setConnected(Boolean.FALSE);
                            changed = true;
                        } else if (isADisplay(deviceControllerDevice) && device.isConnected()) {
                            ((DeviceJpa) deviceControllerDevice).getDeviceState().setConnected(Boolean.TRUE);
                            changed = true;
                        }

                        // Only call update if the connection-state is changed.
                        if (changed) {
                            // The child's state object is changed in place and then passed back,
                            // so old and new are the same object; the nested call sees no
                            // connection change and only refreshes the timestamp and notices.
                            updateDeviceStatus(((DeviceJpa) deviceControllerDevice).getDeviceState());
                        }
                        // Set inside the loop, so the unit's online flag follows the controller
                        // only if the controller has at least one device.
                        cachedUnitState.setOnLine(device.isConnected());
                    }
                } else {
                    // A change on a device other than a controller sets the unit online only if
                    // every device of the unit is connected.
                    cachedUnitState.setOnLine(isUnitDevicesOnline(unit));
                }
            }
            // Notices are only updated for connected devices. With devices a and b both reporting
            // errors, the notices are {a,b} and the unit status is 1; when a reports 0 the notices
            // become {b} and the status stays 1; when b reports 0 the set is empty and the status
            // drops to 0.
            if (device.isConnected()) {
                if (device.getDeviceState().getStatusCode() == 0) {
                    if (cachedUnitState.getDeviceIdNotices().contains(device.getId())) {
                        cachedUnitState.removeDeviceNotice(device.getId());
                        if (cachedUnitState.getDeviceIdNotices().isEmpty()) {
                            cachedUnitState.setStatusCode(0);
                        }
                    }
                } else {
                    cachedUnitState.addDeviceNotice(device.getId());
                    cachedUnitState.setStatusCode(1);
                }
            }
        }
    }

    /**
     * The containment check and the put happen under the map's monitor, so two threads asking for
     * the same new unit get the same lock object.
     */
    private Object getUnitStateLock(Unit unit) {
        Long unitId = unit.getId();
        synchronized (unitStateLocks) {
            if (!unitStateLocks.containsKey(unitId)) {
                unitStateLocks.put(unitId, new Object());
            }
        }
        return unitStateLocks.get(unitId);
    }

    /**
     * Returns true for a unit with no devices.
     */
    private boolean isUnitDevicesOnline(UnitJpa unit) {
        for (Device unitDevice : unit.getDevices()) {
            DeviceJpa deviceJpa = (DeviceJpa) unitDevice;
            if (!deviceJpa.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The type is read from the device id, not from the device entity; DMATRIX and D7SEGM are the
     * only types counted as displays.
     */
    private boolean isADisplay(Device deviceControllerDevice) {
        int deviceType =
                CommonUtil.getDeviceTypeId(deviceControllerDevice.getId());
        return deviceType == DefaultDeviceType.DMATRIX.code || deviceType == DefaultDeviceType.D7SEGM.code;
    }

    /**
     * When the device or its state is missing, it returns a new disconnected state that is not
     * stored anywhere.
     */
    @Override
    public DeviceState getDeviceStatus(Long deviceId) {
        DeviceState state = new DeviceState(deviceId, Boolean.FALSE);
        DeviceJpa device = unitManager.getDevice(deviceId);
        if (device != null && device.getDeviceState() != null) {
            state = device.getDeviceState();
        }
        return state;
    }

    /**
     * Like getDeviceStatus, it falls back to a new offline UnitState for the id, which is not
     * stored.
     */
    @Override
    public UnitState getUnitStatus(Long id) {
        UnitState state = new UnitState(id, Boolean.valueOf(false));
        UnitJpa unit = unitManager.getUnit(id);
        if (unit != null && unit.getUnitState() != null) {
            state = unit.getUnitState();
        }
        return state;
    }

    /**
     * Rejects blocked branches with E3666. It attaches the server to the controller, registers the
     * server by name on first sight, stores a connected state built with the server's name, and
     * sends an INFO "REGISTERED" fault event.
     */
    @Override
    public DeviceController registerDeviceController(DeviceController deviceController, DeviceControllerServer deviceControllerServer) throws QException {
        Integer branchId = deviceController.getBranchId();
        if (isBranchBlocked(branchId)) {
            throw new QException(QExceptionCode.E3666, new String[]{"Branch is blocked due to RESET"});
        }

        if (log.isDebugEnabled()) {
            log.debug("Registering device controller : " + deviceController);
        }
        if (deviceController instanceof DeviceControllerJpa) {
            ((DeviceControllerJpa) deviceController).setDeviceControllerServer(deviceControllerServer);
        }
        String deviceControllerServerName = deviceControllerServer.getName();
        // Servers are registered once by name; a later controller on a known server name does not
        // replace the stored server.
        if (deviceControllerServers.isNotRegistered(deviceControllerServerName)) {
            deviceControllerServers.registerDeviceControllerServer(deviceControllerServer);
        }

        //Update state
        DeviceState deviceState = new DeviceState(deviceController.getId(), deviceControllerServerName);
        // Going through updateDeviceStatus lets the unit's online flag and the controller's
        // display devices follow the new connection.
        deviceState.setConnected(Boolean.TRUE);
        updateDeviceStatus(deviceState);
        FaultEvent faultEvent =
                new FaultEvent(Level.INFO, deviceController.getId(), timeUtilV2.getServerTimeAsString(), EventType.DEVICE.name(), buildFaultMessage(deviceController, "REGISTERED "));
        sendFaultEvent(faultEvent);
        return deviceController;
    }

    @Override
    public boolean isBranchBlocked(Integer branchId) {
        return blockedBranches.isBranchBlocked(branchId);
    }

    /**
     * Produces text such as "U1:display - REGISTERED ", with the unit id, the device name and the
     * message.
     */
    private static final String buildFaultMessage(Device device, String message) {
        StringBuilder sb = new StringBuilder(device.getUnit().getUnitId()).append(':').append(device.getName()).append(" - ").append(message);
        return sb.toString();
    }

    /**
     * Serialised per controller id, so two unregistrations of the same controller do not overlap.
     * An unknown id does nothing.
     */
    @Override
    public void unRegisterDeviceController(Long deviceControllerId) throws QException {
        synchronized (getDeviceControllerLock(deviceControllerId)) {
            DeviceControllerJpa dc = (DeviceControllerJpa) getDeviceController(deviceControllerId);
            if (dc != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Un-registering device controller [{}:{}]", dc.getUnit().getUnitId(), dc.getName());
                }
                // The new state has only the id; updateDeviceStatus copies the server id and
                // hardware id over from the old state.
                DeviceState state = new DeviceState(dc.getId());
                updateDeviceStatus(state);
                sendFaultEvent(new FaultEvent(
                        Level.INFO,
                        dc.getId(),
                        timeUtilV2.getServerTimeAsString(),
                        EventType.DEVICE.name(),
                        buildFaultMessage(dc, "UNREGISTERED ")));


            }
        }
    }

    /**
     * Works like getUnitStateLock, but is keyed by controller id.
     */
    private Object getDeviceControllerLock(Long deviceControllerId) {
        synchronized (deviceControllerLocks) {
            if (!deviceControllerLocks.containsKey(deviceControllerId)) {
                deviceControllerLocks.put(deviceControllerId, new Object());
            }
        }
        return deviceControllerLocks.get(deviceControllerId);
    }

    /**
     * The device from unitManager may lack its server instance, so it is looked up again by the
     * server id in the stored state each time; without a stored server id the controller is
     * returned unchanged.
     */
    @Override
    public DeviceController getDeviceController(Long deviceControllerId) {
        DeviceControllerJpa dc = (DeviceControllerJpa) unitManager.getDevice(deviceControllerId);
        if (dc != null) { //Make sure the internal server instance is set
            DeviceState dcState = dc.getDeviceState();
            if (dcState != null && dcState.getDeviceControllerServerId() != null) {
                dc.setDeviceControllerServer(deviceControllerServers.getDeviceControllerServer(dcState.getDeviceControllerServerId()));
            }
        }
        return dc;
    }

    /**
     * An unknown device raises E1021, and a resource name missing from deviceResourceMap raises
     * E6050. A resource that is not declared for the device only produces a warning and is still
     * returned.
     */
    @Override
    public DeviceResource getResource(Long id, String resourceName) throws QException {
        DeviceJpa d = unitManager.getDevice(id);
        if (d == null) {
            throw new QException(QExceptionCode.E1021, new String[]{id.toString()});
        }

        checkResourcePermission(resourceName, d);

        SecurityUtil.createAnonymousSecuritySubject(d.getUnit().getUnitId() + ":" + d.getUnit().getId());

        DeviceResource deviceResource = deviceResourceMap.get(resourceName);

        if (deviceResource == null) {
            throw new QException(QExceptionCode.E6050, new String[]{d.getName(), resourceName});
        }

        // Resources that need a device give a per-device instance instead of the shared one from
        // the map.
        if (deviceResource instanceof AbstractDeviceResource && ((AbstractDeviceResource) deviceResource).isDeviceRequired()) {
            deviceResource = ((AbstractDeviceResource) deviceResource).getDeviceResource(d);
        }

        return deviceResource;
    }

    /**
     * Holds keys of warnings already logged, so each template, device and resource combination is
     * warned about only once.
     */
    Set<String> resourcePermissionWarnings = new HashSet<String>();

    /**
     * A device with no permission set is never checked; otherwise a resource missing from the set
     * logs a warning that tells which template field to update.
     */
    private void checkResourcePermission(String resourceName, DeviceJpa d) {
        String template = d.getUnit().getTemplate();
        if (d.getResourcePermissions() != null) {
            if (!d.getResourcePermissions().contains(resourceName)) {
                String warningKey = template + d.getName() + resourceName;
                if (!resourcePermissionWarnings.contains(warningKey)) {
                    StringBuilder message = new StringBuilder()
                            .append("Device is trying to access a non declared resource '")
                            .append(resourceName)
                            .append("'. Please add '")
                            .append(resourceName)
                            .append("' to the resources field for the device '")
                            .append(d.getName())
                            .append("' in your unit template for '")
                            .append(template)
                            .append("'");
                    log.warn(message.toString());
                    resourcePermissionWarnings.add(warningKey);
                }
            }
        }
    }

    public void setDeviceDao(DeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    public FaultManager getFaultManager() throws QException {
        return faultManager;
    }

    public void setFaultManager(FaultManager fm) {
        faultManager = fm;
    }

    public BranchManager getBranchManager() {
        return branchManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public UnitManager getUnitManager() {
        return unitManager;
    }

    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    public DeviceTypeDao getDeviceTypeDao() {
        return deviceTypeDao;
    }

    public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
        this.deviceTypeDao = deviceTypeDao;
    }

    public Map<String, DeviceResource> getDeviceResourceMap() {
        return deviceResourceMap;
    }

    public void setDeviceResourceMap(Map<String, DeviceResource> deviceResourceMap) {
        this.deviceResourceMap = deviceResourceMap;
    }

    protected void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Builds a default TransactionTemplate; this and setTransactionTemplate share one field, so
     * whichever setter runs last is used.
     */
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    public void setDeviceStatEventManagerBean(DeviceStatEventManagerBean deviceStatEventManagerBean) {
        this.deviceStatEventManagerBean = deviceStatEventManagerBean;
    }

    @Override
    public Integer getConfigurationVersion(Integer branchId) {
        return branchManager.getBranchConfigurationVersion(branchId);
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     * Runs a unit's handlers under an anonymous subject built for the unit, either inline from
     * handleUnitEvent or on the event pool from handlePublicEvent.
     */
    final class UnitEventRunner implements Runnable {
        final UnitJpa unit;
        final Event event;
        final List<EventHandler> eventHandlers;

        UnitEventRunner(Unit unit, Event event) {
            this.event = event;
            this.unit = (UnitJpa) unit;
            // The handler list is read when the runner is built, so a runner waiting in the pool
            // queue uses the handlers that existed at submit time.
            this.eventHandlers = unit.getEventHandlers(event.getEventName());
        }

        @Override
        public void run() {

            // The host string "unitId:id" matches the one createSecurityContextForDevice uses for
            // anonymous device subjects.
            String host = unit.getUnitId() + ":" + unit.getId();
            ThreadState threadState = new SubjectThreadState(SecurityUtil.createAnonymousSecuritySubject(host));
            try {
                threadState.bind();
                for (EventHandler eventHandler : eventHandlers) {
                    eventHandler.handleEvent(event, unit);
                }
            } catch (QException q) {
                // A QException while the branch is blocked is logged only at debug level, and
                // otherwise at error; other runtime exceptions leave run() unlogged here.
                if (((DeviceManagerBean) unit.getDeviceManager()).isBranchBlocked(unit.getBranchId())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not handle event [{}]. Branch is blocked, due to reset or publish.", event);
                    }
                } else {
                    log.error(q.toString());
                }
            } finally {
                if (threadState != null) {
                    threadState.restore();
                }
            }
        }
    }

    /**
     * Keeps only the unit's devices whose type equals the given DeviceType, preserving their
     * order.
     */
    public List<Device> getDevices(String unitName, DeviceType deviceType) throws QException {
        Unit u = unitManager.getUnitByIdString(unitName);
        List<Device> result = new ArrayList<>();
        for (Device device : u.getDevices()) {
            if (device.getDeviceType().equals(deviceType)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Returns a new list, so callers can change it without altering the unit's own device list.
     */
    @Override
    public List<Device> getDevices(String unitName) throws QException {
        Unit u = unitManager.getUnitByIdString(unitName);
        List<Device> result = new ArrayList<>();
        for (Device device : u.getDevices()) {
            result.add(device);
        }
        return result;
    }

    /**
     * Only the fault event is acted on in the transaction; the device state passed in is stored
     * but not read by the shown code.
     */
    class DeviceManagerTransaction extends TransactionCallbackWithoutResult {
        private DeviceState deviceState;
        private FaultEvent faultEvent;

        DeviceManagerTransaction(DeviceState deviceState, FaultEvent faultEvent) {
            this.deviceState = deviceState;
            this.faultEvent = faultEvent;
        }

        /**
         * Exceptions from the fault manager are caught and logged, so the transaction template
         * sees a normal return.
         */
        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
            try {
                if (faultEvent != null) {
                    faultManager.handleFaultManagerEvent(faultEvent);
                }
            } catch (Exception e) {
                log.warn("Could not run DeviceManager transaction : {}", e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }

    /**
     * Package-level setters that replace the autowired server registry, runtime states and
     * blocked-branch set.
     */
    void setDeviceControllerServers(DeviceControllerServers deviceControllerServers) {
        this.deviceControllerServers = deviceControllerServers;
    }

    void setDeviceStates(RuntimeDeviceStates deviceStates) {
        this.deviceStates = deviceStates;
    }

    void setBlockedBranches(BlockedBranches blockedBranches) {
        this.blockedBranches = blockedBranches;
    }
}
