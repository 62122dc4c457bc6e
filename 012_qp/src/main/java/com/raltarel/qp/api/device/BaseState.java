/*
 * Serializable mutable bean for state that units and devices share. Its fields are protected so
 * subclasses can set them directly, and any of them may be null.
 */
package com.raltarel.qp.api.device;

import java.io.Serializable;

/**
 * State shared by units and devices: the id, the last status code and data reported, and when.
 */
public class BaseState implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Long id;

	protected Integer statusCode;

	/**
	 * Held as a string, not a date, and its format is not checked here.
	 */
	protected String timeStamp;

	protected String data;

	public BaseState() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
