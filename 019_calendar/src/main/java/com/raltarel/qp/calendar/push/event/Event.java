/*
 * Base of all pushed events: the only shared state is a time stamp string, and each subclass fixes
 * its eventType, which becomes a property of the published map.
 */
package com.raltarel.qp.calendar.push.event;

import java.io.Serializable;

/**
 * An event pushed to calendar clients. Each kind names itself through getEventType.
 */
public abstract class Event implements Serializable {

	private String timeStamp;

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public abstract String getEventType();
}
