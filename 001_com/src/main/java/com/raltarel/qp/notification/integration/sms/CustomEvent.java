/*
 * Holds a branch event together with a table of settings per queue. getEventQueue builds an
 * EventQueue from the settings of one queue, and getJsonString adds the branch fields to a
 * caller's map and serialises it with Jackson.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.EventQueue;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CustomEvent {

	private String eventName;
	private String eventTime;
	private int branchId;
	private String branchName;
	private Map<Integer, String> allQueuesWithQId;
	private String[] allQueueIds;

	public Map<Integer, String> getAllQueuesWithQId() {
		return allQueuesWithQId;
	}

	public void setAllQueuesWithQId(Map<Integer, String> allQueuesWithQId) {
		this.allQueuesWithQId = allQueuesWithQId;
	}

	public String[] getAllQueueIds() {
		return allQueueIds;
	}

	public void setAllQueueIds(String[] allQueueIds) {
		this.allQueueIds = allQueueIds;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public int getBranchId() {
		return this.branchId;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getBranchName() {
		return this.branchName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getEventName() {
		return this.eventName;
	}

	public String getEventTime() {
		return this.eventTime;
	}

	/**
	 * Needs allQueuesWithQId to be set first. It returns null when the queue id is absent. A
	 * stored value "a|b|c" is split on the pipe into {"a","b","c"}, which is passed with the id
	 * and sla to EventQueue.
	 */
	public EventQueue getEventQueue(int queueId, int sla) {
		EventQueue eventQueue = null;

		if (allQueuesWithQId.containsKey(queueId)) {
			String[] eventSettings = allQueuesWithQId.get(queueId).split("\\|");
			eventQueue = new EventQueue(queueId, eventSettings, sla);
		}
		return eventQueue;
	}

	/**
	 * Changes the caller's map: branchName and branchId replace any existing entries under those
	 * keys before the whole map is written as JSON.
	 */
	public String getJsonString(Map<String, Object> eventPojoMap) throws IOException {
		eventPojoMap.put("branchName", branchName);
		eventPojoMap.put("branchId", branchId);

		String json = new ObjectMapper().writeValueAsString(eventPojoMap);

		return json;
	}
}
