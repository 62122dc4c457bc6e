/*
 * Keeps kettle job messages that failed, as FailedJob rows destined for "statKettleJobQueue". When
 * storing throws, it pauses the job listener container and sends the job straight back to the
 * queue through FailedJobSender; if that also fails, the error is only logged and nothing is
 * rethrown. Stored jobs can be listed by id and replayed under a static lock, which sends and then
 * deletes them.
 */
package com.raltarel.qp.stat.shared;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.kettle.FailedJob;
import com.raltarel.qp.stat.kettle.dao.FailedJobDAO;
import com.raltarel.qp.stat.kettle.jms.KettleJobData;
import com.raltarel.qp.stat.messages.StatMessageListenerController;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class FailedJobManager {
	
	public static final long REQUEUED = 0;
	public static final long FAILED_TO_REQUEUE = -1;
	private static final Logger log = LoggerFactory.getLogger(FailedJobManager.class);
	/**
	 * Static, so job replays are serialized across all instances.
	 */
	private static final Object FAILED_JOBS_SEMAPHORE = new Object();
	private FailedJobSender failedJobSender;
	private FailedJobDAO failedJobDAO;
	private StatMessageListenerController statMessageListenerController;
	
	@PostConstruct
	public void init() {

	}

	/**
	 * The job name is copied from the kettle job's file name only when kettleJobData is present.
	 * Every failure path ends in a log entry, so the caller never sees an exception from this
	 * method.
	 */
	public void saveFailedMessage(Message message, KettleJobData kettleJobData, Throwable t, DefaultMessageListenerContainer kettleJobJmsContainer) {
		try {
			FailedJob failedJob = getFailedJob(message, kettleJobData, t);
			if(kettleJobData != null){
				failedJob.setJobName(kettleJobData.getKettleJob().getFilename());
			}
			Long id = failedJobDAO.insert(failedJob);
			log.warn("Stored message {} in table failed_job with id {}", message, id);
		} catch (Throwable e) {
			statMessageListenerController.pauseMessageListener(kettleJobJmsContainer);
			try {
				// kettleJobData is passed as the parsed payload, so the re-sent body is its JSON
				// form produced by JsonUtil.convert.
				reQueueMessage(message, kettleJobData);
				log.warn("Message {} re-queued", message);
			} catch (Throwable reQueueException) {
				logFatalError(kettleJobData, reQueueException);
			}
		}
	}
	
	/**
	 * The logged type is the simple class name of the job data object, and the id is its
	 * getEventId value.
	 */
	protected void logFatalError(KettleJobData kettleJobData, Throwable t) {
		if (kettleJobData == null) {
			log.error("Unable to save failed message state - aggregations will not be executed for this message.", t);
		} else {
			Long eventId = kettleJobData.getEventId();
			String eventType = kettleJobData.getClass().getSimpleName();
			log.error("Unable to save failed message state - aggregations will not be executed for this message. Event type: {}, event id: {}"
					, eventType, eventId, t);
		}
	}
	/**
	 * Builds a job without exception details. The resend counter is copied unchanged, because
	 * FailedJobSender adds one when it builds the outgoing message.
	 */
	public void reQueueMessage(Message message, Object parsedPayload) throws Exception {
		FailedJob failedJob = new FailedJob();
		failedJob.setDestination("statKettleJobQueue");
		setPayload(message, parsedPayload, failedJob);
		failedJob.setResendCounter(getResendCounter(message));
		setTimestampFirstFailure(message, failedJob);
		log.debug("Re-queueing kettle job {}", failedJob);
		failedJobSender.sendFailedJob(failedJob);
	}

	/**
	 * A missing id is only logged. The delete runs after the send, so a QException from the sender
	 * skips it, propagates and leaves the row.
	 */
	public void replayJob(Long jobId) throws QException {
		synchronized (FAILED_JOBS_SEMAPHORE) {
			FailedJob failedJob = failedJobDAO.getFailedJob(jobId);
			if(failedJob == null) {
				log.warn("Failed job with id {} not found", jobId);
			} else {
				failedJobSender.sendFailedJob(failedJob);
				failedJobDAO.delete(jobId);
			}
		}
	}
	
	public List<Long> getFailedJob() throws QException {
		return failedJobDAO.getFailedJobs(); 
	}
	
	/**
	 * A null throwable gives null exception type and message instead of failing.
	 */
	private FailedJob getFailedJob(Message message, Object parsedPayload, Throwable t) throws JMSException {
		FailedJob failedJob = new FailedJob();
		failedJob.setDestination("statKettleJobQueue");
		failedJob.setExceptionType(t != null ? t.getClass().getCanonicalName() : null);
		failedJob.setExceptionMessage(t != null ? t.getMessage() : null);
		setResendCounter(message, failedJob);
		setTimestampFirstFailure(message, failedJob);
		setPayload(message, parsedPayload, failedJob);
		return failedJob;
	}
	
	/**
	 * A non-null parsed payload is stored as JSON. Otherwise the body is read from the message's
	 * "payload" string property, and a read error is rethrown.
	 */
	private void setPayload(Message message, Object parsedPayload, FailedJob failedJob) throws JMSException {
		if(parsedPayload == null){
			try {
				failedJob.setMessage(message.getStringProperty("payload"));
			} catch (JMSException e) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to save get payload from message. Dumping contents of job: {}. Dumping contents of original message: {}", new Object[] { failedJob, JsonUtil.convert(message), e });
				} else {
					log.error("Unable to save get payload from message. Dumping contents of job: {}. Dumping contents of original message: {}.", failedJob, JsonUtil.convert(message));
				}
				throw e;
			}
		} else {
			failedJob.setMessage(JsonUtil.convert(parsedPayload));
		}
	}

	/**
	 * Falls back to 0 when the property is absent or unreadable.
	 */
	private void setResendCounter(Message message, FailedJob failedJob) {
		try {
			if(!message.propertyExists("resendCounter")){
				failedJob.setResendCounter(0);
			} else {
				failedJob.setResendCounter(message.getIntProperty("resendCounter"));
			}
		} catch(JMSException ex) {
			failedJob.setResendCounter(0);
		}
	}
	
	/**
	 * Unlike the event version, an absent property stamps the current time. The first failure
	 * therefore records when it happened, and later failures keep the time carried on the message.
	 */
	private void setTimestampFirstFailure(Message message, FailedJob failedJob) {
		try {
			if(!message.propertyExists("timestampFirstFailure")){
				failedJob.setTimestampFirstFailure(new Timestamp(System.currentTimeMillis()));
			} else {
				failedJob.setTimestampFirstFailure(new Timestamp(message.getLongProperty("timestampFirstFailure")));
			}
		} catch(JMSException ex) {
			failedJob.setTimestampFirstFailure(new Timestamp(System.currentTimeMillis()));
		}
	}
	
	/**
	 * Same rule as setResendCounter, but returns the value for reQueueMessage.
	 */
	private Integer getResendCounter(Message message) {
		/*After having failed once, message should have resend counter and timestamp of first failure set*/
		try {
			if (message.propertyExists("resendCounter")) {
				return message.getIntProperty("resendCounter");
			} else {
				return 0;
			}
		} catch (JMSException ex) {
			return 0;
		}
	}
	
	@Autowired
	public void setFailedJobDAO(FailedJobDAO failedJobDAO) {
		this.failedJobDAO = failedJobDAO;
	}

	@Autowired
	public void setFailedJobSender(FailedJobSender failedJobSender) {
		this.failedJobSender = failedJobSender;
	}

	@Autowired
	public void setStatMessageListenerController(StatMessageListenerController statMessageListenerController) {
		this.statMessageListenerController = statMessageListenerController;
	}
}
