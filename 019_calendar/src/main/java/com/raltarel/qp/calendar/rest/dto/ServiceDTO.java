/*
 * Carries a service's public id, name, duration, additional customer duration and a custom string.
 * All are set once in the constructor and only read afterward, since the class has no setters.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;

public class ServiceDTO implements Serializable {

	private String publicId;
	private String name;
	private Integer duration;
	/**
	 * The constructor always overwrites this default of 0, so passing null leaves it null.
	 */
	private Integer additionalCustomerDuration = 0;
	private String custom;

	public ServiceDTO(String id, String name, Integer duration, Integer additionalCustomerDuration, String custom) {
		this.publicId = id;
		this.name = name;
		this.duration = duration;
		this.additionalCustomerDuration = additionalCustomerDuration;
		this.custom = custom;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getName() {
		return name;
	}

	public Integer getDuration() {
		return duration;
	}
	
	public Integer getAdditionalCustomerDuration() {
		return additionalCustomerDuration;
	}

	public String getCustom() {
		return custom;
	}
	
}
