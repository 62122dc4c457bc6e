/*
 * Schedules device events to run after a delay in seconds and lets callers cancel them by id, one
 * at a time or for a whole branch. scheduleEvent hands an EventRunner to a lazily created
 * ScheduledThreadPoolExecutor and records its Future, together with the event's branch id, in
 * eventMap. When the delay elapses, the runner drops its own entry, stamps the event with server
 * time and passes it to the DeviceManager. remove and reset cancel pending futures through that
 * same map, so an id that has already fired or been removed is no longer found.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.EventSchedulerDeviceResource;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of a delayed-task scheduler.
 */
public class EventSchedulerDeviceResourceBean extends AbstractDeviceResource implements EventSchedulerDeviceResource {

    private static final Logger log = LoggerFactory.getLogger(EventSchedulerDeviceResourceBean.class);

    public static final int DEFAULT_POOL_SIZE = 10;
    public static final String EVENT_SCHEDULE_POOLSIZE = "deviceManager.eventSchedulePoolSize";

    /**
     * Static, so job ids are unique across every instance of this class; they start at 1, which
     * leaves 0 free to mean failure in scheduleEvent.
     */
    protected static Integer threadId = 1;

    /**
     * Maps each job id to its pending Future and branch; an entry leaves either when its job fires
     * or when it is removed.
     */
    protected ConcurrentHashMap<Integer, Task> eventMap = new ConcurrentHashMap<Integer, Task>();

    ScheduledThreadPoolExecutor threadPoolExecutor;

    /**
     * Null means DEFAULT_POOL_SIZE is used unless the system property overrides it; see
     * getPoolSize.
     */
    Integer poolSize = null;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    protected DeviceManager deviceManager;

    public EventSchedulerDeviceResourceBean() {
    }

    public EventSchedulerDeviceResourceBean(Integer poolSize) {
        this.poolSize = poolSize;
    }

    @Override
    public int scheduleEvent(Integer seconds, Event event) throws QException {
        // 0 is never issued as a job id, so returning it tells the caller nothing was scheduled.
        int id = 0;

        if (deviceManager == null || event == null) {
            log.error("Could not schedule event [{}]", event);
            return id;
        }


        // lock on a fixed object, threadId itself is replaced on every increment
        synchronized (EventSchedulerDeviceResourceBean.class) {
            id = threadId++;
        }

        if (log.isDebugEnabled()) {
            log.debug("Scheduling new event execution for event [{}] in {} seconds with job id [{}]", event, seconds, id);
        }
        // The event must be a DeviceEvent; any other Event type fails this cast with a
        // ClassCastException.
        EventRunner eventRunner = new EventRunner(id, deviceManager, (DeviceEvent) event);
        Future future = getThreadPoolExecutor().schedule(eventRunner, seconds, TimeUnit.SECONDS);

        // The branch id comes from the event's unit id and is kept so that reset can cancel jobs
        // per branch.
        eventMap.put(id, new Task(future, CommonUtil.getBranchId(event.getUnitId())));
        return id;
    }

    @Override
    public boolean remove(int id) {
        Task task = eventMap.remove(id);
        if (task == null || task.future == null) {
            return false;
        }
        Future future = task.future;
        // Passing true interrupts the runner if it is already executing; the result is false when
        // the job has already completed or was cancelled before. purge then drops cancelled tasks
        // from the executor's queue instead of leaving them there until their delay would have
        // elapsed.
        boolean successful = future.cancel(true);
        threadPoolExecutor.purge();
        return successful;
    }

    /**
     * A null branchId cancels every pending job. Keys are gathered first and removed in a second
     * pass, and each removal is guarded so one failing cancel does not stop the rest.
     */
    public synchronized void reset(Integer branchId) {
        Set<Integer> removable = new HashSet<Integer>(eventMap.size());
        for (Integer key : eventMap.keySet()) {
            Task task = eventMap.get(key);
            if (branchId == null || task.branchId.equals(branchId)) {
                removable.add(key);
            }
        }
        for (Integer key : removable) {
            try {
                this.remove(key);
            } catch (Throwable t) {
                log.debug("Could not remove scheduled task");
            }
        }
    }

    @Override
    public boolean isDeviceRequired() {
        return true;
    }

    /**
     * Only stores the device on this instance and returns the same object, so repeated calls reuse
     * one scheduler and overwrite the stored device.
     */
    @Override
    public AbstractDeviceResource getDeviceResource(DeviceJpa device) {
        this.device = device;
        return this;
    }

    @Autowired
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }


    /**
     * Created on first use, so the pool size read from getPoolSize is fixed at that moment; later
     * changes to the property do not resize the existing executor.
     */
    protected ScheduledThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ScheduledThreadPoolExecutor(getPoolSize(), ThreadPoolUtil.getNamedThreadFactory("qm-jiql-esdrb"));
        }
        return threadPoolExecutor;
    }

    protected void setThreadPoolExecutor(ScheduledThreadPoolExecutor executor) {
        threadPoolExecutor = executor;
    }

    /**
     * The system property wins over both the constructor value and the default. With
     * -DdeviceManager.eventSchedulePoolSize=3 the result is 3. A non-numeric value is logged and
     * the earlier value is kept, which is 10 if none was given.
     */
    protected int getPoolSize() {
        if (poolSize == null) {
            poolSize = DEFAULT_POOL_SIZE;
        }

        String sysPropertyPoolSize = System.getProperty(EVENT_SCHEDULE_POOLSIZE);
        if (sysPropertyPoolSize != null) {
            try {
                poolSize = Integer.parseInt(sysPropertyPoolSize);
            } catch (NumberFormatException nfe) {
                log.error("EventScheduler executor thread pool sized should be set as -D{}=3. Instead found [{}]", EVENT_SCHEDULE_POOLSIZE, sysPropertyPoolSize);
            }
        }


        return poolSize;
    }

    /**
     * Pairs a scheduled job's Future with the branch it belongs to, which reset matches on.
     */
    protected class Task {
        Integer branchId;
        java.util.concurrent.Future future;

        public Task(Future future, Integer branchId) {
            this.future = future;
            this.branchId = branchId;
        }
    }

    class EventRunner implements Runnable {
        Logger logger = LoggerFactory.getLogger(EventRunner.class);

        final int id;
        DeviceEvent deviceEvent;
        final DeviceManager deviceManager;

        EventRunner(int id, DeviceManager deviceManager, DeviceEvent event) throws QException {
            this.id = id;
            this.deviceManager = deviceManager;
            this.deviceEvent = event;
        }

        public int getId() {
            return this.id;
        }

        @Override
        public void run() {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Running event [{}] with job id [{}]", deviceEvent, id);
                }

                // Removing its own entry before handling means a later remove(id) returns false
                // instead of cancelling a job that is already underway.
                eventMap.remove(id);

                // The event time is set to the moment the job fires, not the moment it was
                // scheduled.
                deviceEvent.setEventTime(timeUtilV2.getServerTimeAsString());

                deviceManager.handleEvent(deviceEvent);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("The scheduled event [{}] could not be executed : {}", deviceEvent, e.getMessage());
                }
            }
        }
    }

}
