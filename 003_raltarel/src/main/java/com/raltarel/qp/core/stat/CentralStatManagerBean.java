/*
 * Works in two phases that share the stat_data store. First, handleEvent converts each QPEvent
 * named branch, branchGroup, branchHierarchy or appointment into a StatMessageV2 wrapped in one
 * DataV2 block, serializes it and saves it as a StatDataJpa row. Later, sendStatMessages drains
 * those rows one at a time, posting each to the stat server and deleting it only after a
 * successful send. Both phases first read the stat.upload.enabled system parameter and stop if it
 * is empty or "false". Two static flags, shared by every instance of the bean, stop repeated
 * disabled or failure conditions from being logged again and again.
 */
package com.raltarel.qp.core.stat;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.stat.StatDataDao;
import com.raltarel.qp.core.domain.stat.StatDataJpa;
import com.raltarel.qp.core.util.StatServerUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.BranchGroup;
import com.raltarel.qp.stat.json.v2.DataV2;
import com.raltarel.qp.stat.json.v2.StatMessageV2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This bean turns central {@linkplain QPEvent QPEvents} into JSON stat messages, stores them in the stat DB
 * and sends the stored messages to the stat server.
 *
 */
@Stateless
public class CentralStatManagerBean implements StatManager {

	/**
	 * Injected through setStatDataDao; it holds the saved messages and hands out the next id to
	 * send.
	 */
	private StatDataDao staticDataDao;
	private CentralSystemManager systemManager;

    private static final Logger log = LoggerFactory.getLogger(CentralStatManagerBean.class);

	/**
	 * Static, so one flag covers all pooled instances. True means the next failure should be
	 * logged; false means a failure was already reported and only a recovery will be logged.
	 */
	private static Boolean logFailedMessage = true;
	/**
	 * True until a disabled or missing configuration is first warned about. It is reset to true
	 * whenever a call finds stat enabled, so a later disable is warned about again.
	 */
	private static Boolean logNotEnabled = true;

	/**
	 * If stat upload is enabled, creates a JSON message from an incoming {@link QPEvent QPEvent} and saves it
	 * in the stat DB for later sending. Other events are ignored.
	 */
	@Override
    public void handleEvent(Event event) {
		
		// Any non-empty value other than "false" (in any case) counts as enabled, so "TRUE", "yes"
		// or "0" all let events through.
		String isStatEnabled = systemManager.getSystemParameterValueForDefaultAgentProfile("stat.upload.enabled");
		if (StringUtils.isEmpty(isStatEnabled)) {
			if(logNotEnabled) {
	            log.warn( "STAT (CENTRAL) Could not read stat server configuration. Check System parameters." );
	            logNotEnabled = false;
			}			
			return;
		}

		if(isStatEnabled.equalsIgnoreCase("false")) {
			if(logNotEnabled) {
	            log.warn( "Stat server message sending is disabled in system parameters. No Central statistics will be saved." );
	            logNotEnabled = false;
			}
            return;
        }
		
		logNotEnabled = true;
		
		// Events that are not QPEvents are ignored. A conversion failure is logged and swallowed,
		// so the caller never sees it.
		if(event instanceof QPEvent) {
			try {
				String message = createJsonMessage( (QPEvent)event);
				storeStatData(message);
			} catch (QException e) {
				log.error("Could not store stat event: ", e);
			}
		}
	}

	@Override
	public void sendStatMessages() throws QException {
		
		// Uses the same enabled check as handleEvent, so disabling stat also stops the sending of
		// rows already stored.
		String isStatEnabled = systemManager.getSystemParameterValueForDefaultAgentProfile("stat.upload.enabled");
		
		if (StringUtils.isEmpty(isStatEnabled)) {
			if(logNotEnabled) {
	            log.warn( "STAT (CENTRAL) Could not read stat server configuration. Check System parameters." );
	            logNotEnabled = false;
			}
			return;
		}
		if(isStatEnabled.equalsIgnoreCase("false")) {
			if(logNotEnabled) {
	            log.warn( "Stat server message sending is disabled in system parameters. No Central statistics will be saved." );
	            logNotEnabled = false;
			}
            return;
        }
		
		logNotEnabled = true;

		// An empty address (host or port missing) is logged as a failed send and ends the run
		// without touching stored rows.
		String statServerAddress = CentralStatManagerUtil.getStatServerAddress(systemManager);
		if(StringUtils.isEmpty(statServerAddress)) {
			logFailedMessage(false, statServerAddress);
			return;
		}

		// Repeats until getNextMessageId returns -1 or a send fails. A message that failed stays
		// stored, and the next call starts again from whatever id the DAO returns.
		Boolean prevSuccess;
		do {
			Integer id = staticDataDao.getNextMessageId();
			if(id != -1) {
				prevSuccess = sendNextMessage(id, statServerAddress);
				if(prevSuccess) {
					logDebug("STAT (CENTRAL) message " + id + " sent successfully");
				}
			}
			else {
				prevSuccess = false;
			}

		}while(prevSuccess);
	}

	/**
	 * Returns true only when the row exists and the server accepted it, and only then is the row
	 * deleted. A missing row returns false, which ends the loop in sendStatMessages. Every outcome
	 * passes through logFailedMessage to update the failure flag.
	 */
	private Boolean sendNextMessage(Integer id, String statServerAddress) throws QException {
		Boolean success = false;

		StatDataJpa statData = (StatDataJpa) staticDataDao.findById(id);

		if(statData != null) {
			success = sendStatMessage(statData, statServerAddress);
			if(success) {
				staticDataDao.deleteById(id);
			}
		}
		else {
			log.warn("STAT (CENTRAL) Stat message {} not available in stat_data.", id);
		}

		logFailedMessage(success, statServerAddress);

		return success;
	}

	/**
	 * Writes through a UTF-8 JsonGenerator into a byte buffer and decodes the bytes as UTF-8. Any
	 * exception is logged and null is returned.
	 */
	private String createStatDataJSONMessage(StatMessageV2 message) {
		String jsonMessage = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jGenerator = jFactory.createJsonGenerator(output, JsonEncoding.UTF8);

			mapper.writeValue(jGenerator, message);
			jsonMessage = output.toString("utf-8");
		}
		catch (Exception e) {
			log.error("STAT (CENTRAL) Could not create stat JSON message: ", e);
		}

		return jsonMessage;
	}

	/**
	 * Chooses the builder by an exact, case-sensitive match on the event name.
	 */
	private String createJsonMessage(QPEvent statEvent) throws QException {
		String eventType = statEvent.getEventName();
		StatMessageV2 message = null;
		
		if ( eventType.equals("branch") ) {
			message = createBranchStatMessage(statEvent);
		}
		else if (eventType.equals("branchGroup") ) {
			message = createBranchGroupStatMessage(statEvent);
		}
		else if (eventType.equals("branchHierarchy") ) {
			message = createBranchHierarchyStatMessage(statEvent);
		}
		else if (eventType.equals("appointment") ) {
			message = createAppointmentStatMessage(statEvent);
		}
		
		return createStatDataJSONMessage(message);
	}

	/**
	 * Each row is saved with the current time and the resend flag set. A DAO failure is logged
	 * rather than thrown, so handleEvent still returns normally.
	 */
	private void storeStatData(String jsonMessage) {
		StatDataJpa statData = new StatDataJpa();

		statData.setJSONString(jsonMessage);
		statData.setSavedDate(Calendar.getInstance());
		statData.setResend(true);

		try {
			staticDataDao.create(statData);
		}
		catch (QException e) {
			log.error("STAT (CENTRAL) Could not store stat data for resending: ", e);
		}
	}

        /**
         * The boolean from StatServerUtil.sendJSONMessage decides whether sendNextMessage deletes
         * the row.
         */
        private Boolean sendStatMessage(StatDataJpa statData, String serverAddress){

            String jsonMessage = statData.getJSONString();
            Boolean sendSuccessful = StatServerUtil.sendJSONMessage(jsonMessage, serverAddress);

            return sendSuccessful;

        }

        /**
         * Sets client version 2; createBranchStatMessage builds the same header inline instead of
         * calling this.
         */
        private StatMessageV2 createDefaultStatMessage(){
            StatMessageV2 message = new StatMessageV2();

            message.setClientVersion(2);

            return message;
        }

	/**
	 * Parameters are read by name and cast to the listed types, so a QPEvent holding a different
	 * type throws ClassCastException. The branch group id is always passed as null here.
	 */
	private StatMessageV2 createBranchStatMessage(QPEvent statEvent) throws QException {
		Branch statBranch = CentralStatManagerUtil.createStatBranch(
				(Integer)statEvent.getParameter("id"),
				(String)statEvent.getParameter("name"),
				(String)statEvent.getParameter("description"),
				(Double)statEvent.getParameter("latitude"),
				(Double)statEvent.getParameter("longitude"),
				(String)statEvent.getParameter("address1"),
				(String)statEvent.getParameter("address2"),
				(String)statEvent.getParameter("address3"),
				(String)statEvent.getParameter("address4"),
				(String)statEvent.getParameter("address5"),
				(String)statEvent.getParameter("postcode"),
				null,
				(Boolean)statEvent.getParameter("delete")
		);
		
		// The message holds one DataV2 whose branch list contains only this branch.
		StatMessageV2 message = new StatMessageV2();
		message.setClientVersion(2);
		List<DataV2> datalist = new ArrayList<>();
		List<Branch> branchlist = new ArrayList<>();
		DataV2 data = new DataV2();
		branchlist.add(statBranch);
		data.setBranches(branchlist);
		datalist.add(data);
		message.setData(datalist);
		return message;
	}
        
        /**
         * The parent parameter may be absent; createStatBranchGroup maps null to a null parent id.
         */
        private StatMessageV2 createBranchGroupStatMessage(QPEvent statEvent){
            BranchGroup statBranchGroup = CentralStatManagerUtil.createStatBranchGroup((Integer)statEvent.getParameter("id"), (String)statEvent.getParameter("name"), (Boolean)statEvent.getParameter("delete"), (String)statEvent.getParameter("type"), (Integer)statEvent.getParameter("parent"));
            StatMessageV2 message = createDefaultStatMessage();
            List<DataV2> datalist = new ArrayList<>();
            List<BranchGroup> branchGroups = new ArrayList<>();
            DataV2 data = new DataV2();
            branchGroups.add(statBranchGroup);
            data.setBranchGroups(branchGroups);
            datalist.add(data);
            message.setData(datalist);
            return message;
        }
        
        /**
         * The whole hierarchy array goes into a single DataV2 block as one branch group list, not
         * one block per group.
         */
        private StatMessageV2 createBranchHierarchyStatMessage(QPEvent statEvent) {
        	List<BranchGroup> statBranchHierarchy = CentralStatManagerUtil.createStatBranchHierarchy((Object[])statEvent.getParameter("hierarchy"));
        	StatMessageV2 message = createDefaultStatMessage();
            List<DataV2> datalist = new ArrayList<>();
            DataV2 data = new DataV2();
            data.setBranchGroups(statBranchHierarchy);
            datalist.add(data);
            message.setData(datalist);
            return message;
        }
        
        /**
         * serviceIds and serviceNames are passed as parallel arrays; createStatAppointment pairs
         * them by position.
         */
        private StatMessageV2 createAppointmentStatMessage(QPEvent statEvent) throws QException {
        	Appointment statAppointment = CentralStatManagerUtil.createStatAppointment(
        			(Integer)statEvent.getParameter("id"),
        			(Integer)statEvent.getParameter("branchId"),
        			(String)statEvent.getParameter("branchName"),
        			(Integer)statEvent.getParameter("resourceId"),
        			(String)statEvent.getParameter("resourceName"),
        			(Integer[])statEvent.getParameter("serviceIds"),
        			(String[])statEvent.getParameter("serviceNames"),
        			(Long[])statEvent.getParameter("customers"),
        			(String)statEvent.getParameter("startTime"),
        			(String)statEvent.getParameter("endTime"),
        			(String)statEvent.getParameter("status")
        	);
        	StatMessageV2 message = createDefaultStatMessage();
            List<Appointment> appointmentList = new ArrayList<>();
            appointmentList.add(statAppointment);
            DataV2 data = new DataV2();
            data.setAppointments(appointmentList);
            List<DataV2> dataList = new ArrayList<>();
            dataList.add(data);
            message.setData(dataList);
            return message;
        }
        
	
	private void logDebug(String message) {
		if(log.isDebugEnabled()) {
            log.debug(message);
		}
	}

	/**
	 * Logs only on changes of state. The first failure after a success (or at startup) logs an
	 * error and clears the flag, and the first success after that logs an info line and sets it
	 * again. For example, the sequence fail, fail, success, success logs one error and one info
	 * line.
	 */
	private void logFailedMessage(Boolean successfulSend, String statServerAddress){
		// Only log once if it fails multiple times.
		if(successfulSend && !logFailedMessage) {
			log.info("STAT (CENTRAL) Message sent successfully to {} after previous failure.", statServerAddress);
			logFailedMessage = true;
		}
		if(!successfulSend && logFailedMessage) {
			log.error("STAT (CENTRAL) Message failed. Is the stat server running at {}?", statServerAddress);
			logFailedMessage = false;
		}
	}

	/**
	 * @param statDataDao the statDataDao to set
	 */
	@EJB
	public void setStatDataDao(StatDataDao statDataDao) {
		this.staticDataDao = statDataDao;
	}

	@EJB
	public void setSystemManager(CentralSystemManager systemManager) {
		this.systemManager = systemManager;
	}

	@Override
	public Result handleCommand(Command command) throws QException {
		//No central related command for Stat component
		return null;
	}

}
