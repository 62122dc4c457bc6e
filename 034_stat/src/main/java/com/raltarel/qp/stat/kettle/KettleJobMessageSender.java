/*
 * Turns incoming stat events into KettleJobData and, for each configured kettle job matched by
 * event name and job event type, sends a JSON payload to the "statKettleJobQueue" JMS queue. A job
 * with a max-events threshold of one is sent once per event. Other jobs add to a per-filename
 * KettleJobCounter that is shared with timer tasks: reaching the threshold sends one batch
 * message, resets the counter and restarts the job's timer. Jobs with a max-time setting get a
 * fixed-rate task that sends the current count and then resets it. init loads the configuration
 * and creates the executor, so it has to run before any scheduling or filtering.
 */
package com.raltarel.qp.stat.kettle;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.ThreadPoolUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.event.servicepoint.StatServicePointEvent;
import com.raltarel.qp.stat.event.staff.StatStaffEvent;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;
import com.raltarel.qp.stat.kettle.configuration.KettleJob;
import com.raltarel.qp.stat.kettle.configuration.KettleJobConfiguration;
import com.raltarel.qp.stat.kettle.configuration.KettleJobEventType;
import com.raltarel.qp.stat.kettle.configuration.KettleJobValidationException;
import com.raltarel.qp.stat.kettle.configuration.KettlePathUtil;
import com.raltarel.qp.stat.kettle.jms.KettleJobData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

/**
 * Receives stat event messages, filters on which kettle jobs to trigger and sends the corresponding messages to the
 * Kettle runner.
 */
@Component
public class KettleJobMessageSender {

    private static final Logger log = LoggerFactory.getLogger(KettleJobMessageSender.class);
    /**
     * Created on first use by getJmsPersistentTemplate and chosen for messages whose data carries
     * an event id.
     */
    JmsTemplate persistentJmsTemplate;
    /**
     * Created on first use by getJmsNonPersistentTemplate and chosen for messages with no event
     * id, such as batch and timer messages.
     */
    JmsTemplate nonPersistentJmsTemplate;
    /**
     * Has to be set before either template is first created, because each template takes the
     * factory when it is built.
     */
    private ConnectionFactory connectionFactory;
    private KettleJobConfiguration kettleJobConfiguration;

    /**
     * Created in init; runs the fixed-rate timer tasks of the jobs that have a max-time setting.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Keyed by kettle job filename, so jobs with the same filename share one counter and one timer
     * future.
     */
    protected Map<String, KettleJobCounter> eventJobCounters = new ConcurrentHashMap<String, KettleJobCounter>();

    /**
     * Raw property text, parsed in init by getParameter; a value that is not an integer falls back
     * to 20.
     */
    @Value("${stat.scheduledKettleJobs.threadPoolSize:20}")
    private String threadPoolSizeSetting;

    private static final Integer DEFAULT_THREAD_POOL_SIZE = 20;

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Order matters: the configuration is loaded first because initKettleJobCounters iterates its
     * jobs, and the executor is created before that because scheduling uses it. A validation
     * failure is rethrown unchecked so that startup fails.
     */
    @PostConstruct
    public void init() {
        try {
            loadKettleJobConfiguration();
            int threadPoolSize = getParameter(threadPoolSizeSetting,
                    "stat.scheduledJobs.threadPoolSize", DEFAULT_THREAD_POOL_SIZE);
            executor = new ScheduledThreadPoolExecutor(threadPoolSize,
                    ThreadPoolUtil.getNamedThreadFactory("qm-stat-scheduled-jobs"));
            initKettleJobCounters();
        } catch (KettleJobValidationException e) {
            throw new RuntimeException("Failed to load kettle configuration during startup.", e);
        }
    }

    /**
     * shutdownNow interrupts any timer send in progress and drops pending runs; the guard skips an
     * executor that is missing or already stopping.
     */
    @PreDestroy
    public void destroy() {
        log.info("Shutting down KettleJobMessageSender");
        if (executor != null && !executor.isShutdown() && !executor.isTerminating() && !executor.isTerminated()) {
            executor.shutdownNow();
        }
    }

    private void loadKettleJobConfiguration() throws KettleJobValidationException {
        // Validation errors from load propagate to init.
        kettleJobConfiguration = new KettleJobConfiguration(new KettlePathUtil().getKettleJobFolderPath());
        kettleJobConfiguration.load();
    }

    /**
     * Every configured job gets a counter, but only jobs with a max time get a timer. The initial
     * delay grows by one minute per timed job to stagger first runs: three timed jobs first fire
     * at minutes 0, 1 and 2, then at their own intervals.
     */
    protected void initKettleJobCounters() {
        int delay = 0;
        for (KettleJob kettleJob : kettleJobConfiguration.getConfiguredJobs()) {
            KettleJobCounter kettleJobCounter = getOrCreateKettleJobCounter(kettleJob.getFilename());
            if (kettleJob.getMaxTimeInMinutesBeforeProcessing() != null) {
                log.info("Scheduling job for kettle file: {} with interval: {}", kettleJob.getFilename(),
                        kettleJob.getMaxTimeInMinutesBeforeProcessing());
                ScheduledFuture<?> scheduledFuture = scheduleKettleJob(kettleJob, delay);
                delay++;
                kettleJobCounter.setScheduledFuture(scheduledFuture);
            }
        }
    }

    /**
     * Example: "8" gives 8, while "abc" logs a warning and returns the default of 20. A null
     * string also ends in the default, because Integer.parseInt(null) throws
     * NumberFormatException.
     */
    private Integer getParameter(String parameter, String parameterName, Integer defaultValue) {
        Integer value = defaultValue;
        try {
            value = Integer.parseInt(parameter);
        } catch (NumberFormatException nfe) {
            log.warn("Unable to parse setting for {}, it is not a valid integer ({}), using default: {}",
                    parameterName, parameter, defaultValue);
        }
        return value;
    }

    /**
     * Visit, service point and staff events are handled in that order, and a null list is skipped.
     * An exception thrown while handling one list stops the lists after it.
     */
    public void filterAndSendJob(StatEventMessage statEventMessage) throws QException {
        filterAndSendVisitEventJobs(statEventMessage);
        filterAndSendServicePointEventJobs(statEventMessage);
        filterAndSendStaffEventJobs(statEventMessage);
    }

    public void filterAndSendJob(AgentEvent agentEvent, boolean isJiqlEvent) throws QException {
        // The flag picks the JIQL or daemon job type, and the event name is the agent event type's
        // enum name.
        KettleJobEventType eventType = isJiqlEvent ? KettleJobEventType.AGENT_JIQL
                : KettleJobEventType.AGENT_DAEMON;
        KettleJobData kettleJobData = new KettleJobData(eventType, agentEvent.getEventIdInStat());
        kettleJobData.setAgentId(agentEvent.getId());
        String eventName = agentEvent.getEventType().name();
        filterAndSendJob(eventName, kettleJobData);
    }

    /**
     * Only the branch id is set, and the event name comes from the branch event's type.
     */
    public void filterAndSendJob(BranchEvent branchEvent) throws QException {
        // currently only supported for JIQL
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.AGENT_JIQL,
                branchEvent.getEventIdInStat());
        kettleJobData.setBranchId(branchEvent.getId());
        String eventName = branchEvent.getType().name();
        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(AppointmentEvent appointmentEvent) throws QException {
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.APPOINTMENT, appointmentEvent
                .getEventIdInStat());
        kettleJobData.setBranchId(appointmentEvent.getBranch().getId());
        String eventName = appointmentEvent.getEventType().name();

        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(ConnectionEvent connectionEvent) throws QException {
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.DEVICE,
                connectionEvent.getEventIdInStat());
        // Both the agent and the branch are read from the device information; the agent is
        // identified by its JIQL id.
        kettleJobData.setAgentId(connectionEvent.getDeviceInformation().getAgent().getJiqlId());
        kettleJobData.setBranchId(connectionEvent.getDeviceInformation().getBranch().getId());
        String eventName = connectionEvent.getEventType().name();
        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(DeviceControllerConnectionEvent event) throws QException {
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.DEVICE_CONTROLLER,
                event.getEventIdInStat());
        kettleJobData.setAgentId(event.getDeviceInformation().getAgent().getJiqlId());
        kettleJobData.setBranchId(event.getDeviceInformation().getBranch().getId());
        String eventName = event.getEventType().name();
        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(PublishEvent publishEvent) throws QException {
        // currently only supported for JIQL
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.AGENT_JIQL,
                publishEvent.getEventIdInStat());
        kettleJobData.setAgentId(publishEvent.getAgent().getJiqlId());
        kettleJobData.setBranchId(publishEvent.getBranch().getId());
        // A fixed event name is used instead of an enum name, so configured jobs have to match
        // this literal.
        String eventName = "PublishEvent";
        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(final EndOfDayEvent endOfDayEvent) throws QException {
        // With no event id, any message sent from here goes through the non-persistent template.
        KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.AGENT_JIQL, null);
        kettleJobData.setAgentId(endOfDayEvent.getAgentId());
        String eventName = "EndOfDayEvent";
        filterAndSendJob(eventName, kettleJobData);
    }

    public void filterAndSendJob(PrinterEventMessage printerEventMessage) throws QException {

        // Each printer event is matched and sent on its own; a null list sends nothing.
        if (printerEventMessage.getEvents() == null) {
            return;
        }
        for (PrinterEvent printerEvent : printerEventMessage.getEvents()) {
            KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.DEVICE, printerEvent.getEventIdInStat());
            kettleJobData.setAgentId(printerEvent.getAgentOriginId());
            kettleJobData.setBranchId(printerEvent.getBranchId());
            String eventName = printerEvent.getEventTypeName();
            filterAndSendJob(eventName, kettleJobData);
        }
    }

    /**
     * Filter all visit events to see which (if any) Kettle jobs should be triggered
     */
    private void filterAndSendVisitEventJobs(StatEventMessage statEventMessage) throws QException {
        if (statEventMessage.getVisitEvents() == null) {
            return;
        }
        for (StatVisitEvent statVisitEvent : statEventMessage.getVisitEvents()) {
            // Each visit event gets its own data carrying its transaction and branch ids.
            KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.VISIT, statVisitEvent.getEventIdInStat());
            kettleJobData.setVisitTransactionId(statVisitEvent.getVisitTransactionId());
            kettleJobData.setBranchId(statVisitEvent.getBranchId());
            String eventName = statVisitEvent.getEventType().name();
            filterAndSendJob(eventName, kettleJobData);
        }
    }

    private void filterAndSendServicePointEventJobs(StatEventMessage statEventMessage) throws QException {
        if (statEventMessage.getServicePointEvents() == null) {
            return;
        }
        for (StatServicePointEvent statServicePointEvent : statEventMessage.getServicePointEvents()) {
            KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.SERVICE_POINT,
                    statServicePointEvent.getEventIdInStat());
            kettleJobData.setServicePointTransactionId(statServicePointEvent.getServicePointTransactionId());
            kettleJobData.setBranchId(statServicePointEvent.getBranchId());
            String eventName = statServicePointEvent.getEventType().name();
            filterAndSendJob(eventName, kettleJobData);
        }
    }

    private void filterAndSendStaffEventJobs(StatEventMessage statEventMessage) throws QException {
        if (statEventMessage.getStaffEvents() == null) {
            return;
        }
        for (StatStaffEvent statStaffEvent : statEventMessage.getStaffEvents()) {
            KettleJobData kettleJobData = new KettleJobData(KettleJobEventType.STAFF, statStaffEvent.getEventIdInStat());
            kettleJobData.setStaffTransactionId(statStaffEvent.getStaffTransactionId());
            kettleJobData.setBranchId(statStaffEvent.getBranchId());
            String eventName = statStaffEvent.getStaffEventType().name();
            filterAndSendJob(eventName, kettleJobData);
        }
    }

    /**
     * The data has to hold a KettleJob, because the log line reads its filename. The JSON goes
     * into the string property "payload" of a message with no body, and the template is chosen by
     * whether an event id is present.
     */
    protected void sendMessage(final KettleJobData kettleJobData, String eventName) throws QException {

        log.debug("Sending message to kettle runner to process job {} triggered by event {}", kettleJobData
                .getKettleJob().getFilename(), eventName);

        final String serializedMessage = JsonUtil.convert(kettleJobData);

        JmsTemplate jmsTemplate = getJmsTemplate(kettleJobData);

        jmsTemplate.send("statKettleJobQueue", new MessageCreator() {
            @Override
            public Message createMessage(Session session) throws JMSException {
                Message kettleJobMessage = session.createMessage();
                kettleJobMessage.setStringProperty("payload", serializedMessage);
                return kettleJobMessage;
            }
        });
    }

    /**
     * Core dispatch. For a job with a threshold of 3, the first two events raise the counter to 1
     * and 2 and send nothing; the third makes it 3, which sends one message with numberOfEvents 3
     * and resets. A null threshold is never reached, so only the timer sends. Each match gets a
     * copy of the data so that messages do not share state.
     */
    protected void filterAndSendJob(String eventName, KettleJobData kettleJobData) throws QException {
        List<KettleJob> kettleJobs = kettleJobConfiguration.getKettleJobs(eventName, kettleJobData.getJobEventType());
        for (KettleJob kettleJob : kettleJobs) {
            // a threshold of one event is sent right away, otherwise the job's counter decides when to send
            if (maxEventCounterLimitReached(kettleJob, 1)) {
                sendMessageForOneEvent(eventName, new KettleJobData(kettleJobData), kettleJob);
            } else {
                int counter = incrementCounter(kettleJob);
                if (maxEventCounterLimitReached(kettleJob, counter)) {
                    sendMessageForMultipleEvents(eventName, new KettleJobData(kettleJobData), kettleJob, counter);
                }
            }
        }
    }

    protected void sendMessageForMultipleEvents(String eventName, KettleJobData kettleJobData,
                                                KettleJob kettleJob, int counter) throws QException {
        // Clearing the event id makes getJmsTemplate choose the non-persistent template.
        kettleJobData.setEventId(null); // make sure that the message is not persistent
        kettleJobData.setNumberOfEvents(counter);
        kettleJobData.setKettleJob(kettleJob);
        sendMessage(kettleJobData, eventName);
        // The reset comes after the send, then the timer restarts so that a full interval passes
        // before the next timed send.
        resetCounter(kettleJob);
        rescheduleScheduledKettleJob(kettleJob);
    }

    /**
     * The event id is kept, so a message whose event has an id goes through the persistent
     * template.
     */
    protected void sendMessageForOneEvent(String eventName, KettleJobData kettleJobData, KettleJob kettleJob)
            throws QException {
        // the threshold is one event. no need for any counters
        kettleJobData.setNumberOfEvents(1);
        kettleJobData.setKettleJob(kettleJob);
        sendMessage(kettleJobData, eventName);
    }

    /**
     * True only when the threshold is set and equals compareTo exactly; a null threshold is always
     * false.
     */
    protected boolean maxEventCounterLimitReached(KettleJob kettleJob, int compareTo) {
        if (kettleJob.getMaxEventsBeforeProcessing() == null) {
            return false;
        } else if (kettleJob.getMaxEventsBeforeProcessing().intValue() == compareTo) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines which JmsTemplate to use: the persistent one when the data has an event id, otherwise the
     * non-persistent one.
     */
    private JmsTemplate getJmsTemplate(KettleJobData kettleJobData) {
        if (kettleJobData.getEventId() != null) {
            return getJmsPersistentTemplate();
        }
        return getJmsNonPersistentTemplate();
    }

    public JmsTemplate getJmsPersistentTemplate() {
        if (persistentJmsTemplate == null) {
            persistentJmsTemplate = new JmsTemplate(connectionFactory);
            persistentJmsTemplate.setDeliveryPersistent(true);
        }
        return persistentJmsTemplate;
    }

    public JmsTemplate getJmsNonPersistentTemplate() {
        if (nonPersistentJmsTemplate == null) {
            nonPersistentJmsTemplate = new JmsTemplate(connectionFactory);
            // Spring's JmsTemplate applies its delivery mode only when explicit QoS is enabled, so
            // this makes the non-persistent setting take effect.
            nonPersistentJmsTemplate.setExplicitQosEnabled(true);
            nonPersistentJmsTemplate.setDeliveryPersistent(false);
        }
        return nonPersistentJmsTemplate;
    }

    protected int incrementCounter(KettleJob kettleJob) {
        KettleJobCounter kettleJobCounter = getOrCreateKettleJobCounter(kettleJob.getFilename());
        return kettleJobCounter.incrementCounter();
    }

    protected void resetCounter(KettleJob kettleJob) {
        KettleJobCounter kettleJobCounter = getOrCreateKettleJobCounter(kettleJob.getFilename());
        kettleJobCounter.resetCounter();
    }

    /**
     * cancel(true) may interrupt a timer send in progress. The new schedule's first run waits one
     * full interval: with an interval of 15, a batch at minute 7 moves the next timer send to
     * minute 22.
     */
    protected void rescheduleScheduledKettleJob(KettleJob kettleJob) {
        if (kettleJob.getMaxTimeInMinutesBeforeProcessing() != null) {
            KettleJobCounter kettleJobCounter = getOrCreateKettleJobCounter(kettleJob.getFilename());
            kettleJobCounter.getScheduledFuture().cancel(true);
            ScheduledFuture<?> scheduledFuture = scheduleKettleJob(kettleJob, kettleJob
                    .getMaxTimeInMinutesBeforeProcessing());
            kettleJobCounter.setScheduledFuture(scheduledFuture);
        }
    }

    /**
     * Delay and interval are both in minutes. One KettleJobData with no event id is reused by
     * every run, so timer messages go through the non-persistent template.
     */
    protected ScheduledFuture<?> scheduleKettleJob(KettleJob kettleJob, int delay) {
        KettleJobData kettleJobData = new KettleJobData();
        kettleJobData.setKettleJob(kettleJob);
        Runnable command = new SendKettleJobMessage(kettleJobData);
        long interval = kettleJob.getMaxTimeInMinutesBeforeProcessing();
        return executor.scheduleAtFixedRate(command, delay, interval,
                TimeUnit.MINUTES);
    }

    protected KettleJobCounter getOrCreateKettleJobCounter(String jobFileName) {
        // The map is re-created if it has been set to null.
        if (eventJobCounters == null) {
            eventJobCounters = new ConcurrentHashMap<>();
        }
        KettleJobCounter kettleJobCounter = eventJobCounters.get(jobFileName);
        // Missing counters are created on demand, so lookups by filename always return a counter.
        if (kettleJobCounter == null) {
            kettleJobCounter = new KettleJobCounter();
            eventJobCounters.put(jobFileName, kettleJobCounter);
        }
        return kettleJobCounter;
    }

    /**
     * Pairs a job's atomic event count with the future of its current timer task.
     */
    protected class KettleJobCounter {
        private AtomicInteger counter = new AtomicInteger(0);
        private ScheduledFuture<?> scheduledFuture;

        public int incrementCounter() {
            return counter.incrementAndGet();
        }

        public int getCounter() {
            return counter.get();
        }

        public void resetCounter() {
            counter.set(0);
        }

        public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
            this.scheduledFuture = scheduledFuture;
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }
    }

    /**
     * scheduleKettleJob builds its task directly rather than through this factory.
     */
    protected SendKettleJobMessage createSendKettleJobMessage(KettleJobData kettleJobData) {
        return new SendKettleJobMessage(kettleJobData);
    }

    protected class SendKettleJobMessage implements Runnable {

        private KettleJobData kettleJobData;

        public SendKettleJobMessage(KettleJobData kettleJobData) {
            this.kettleJobData = kettleJobData;
        }

        /**
         * Sends whatever count has built up, including zero, and then resets it. Throwable is
         * caught because ScheduledThreadPoolExecutor suppresses all later runs of a task whose run
         * throws.
         */
        @Override
        public void run() {
            if (kettleJobData.getKettleJob() == null) {
                return;
            }
            log.debug("Sending message for kettle file: {}", kettleJobData.getKettleJob().getFilename());
            try {
                KettleJob kettleJob = kettleJobData.getKettleJob();
                int counter = getOrCreateKettleJobCounter(kettleJob.getFilename()).getCounter();
                kettleJobData.setNumberOfEvents(counter);
                sendMessage(kettleJobData, "Scheduled timer");
                resetCounter(kettleJob);
            } catch (Throwable e) {
                log.error("Failed to send message for kettle file " + kettleJobData.getKettleJob().getFilename(), e);
            }
        }
    }

    /**
     * Replaces the configuration that filterAndSendJob uses for job lookups.
     */
    public void setKettleJobConfiguration(KettleJobConfiguration kettleJobConfiguration) {
        this.kettleJobConfiguration = kettleJobConfiguration;
    }
}
