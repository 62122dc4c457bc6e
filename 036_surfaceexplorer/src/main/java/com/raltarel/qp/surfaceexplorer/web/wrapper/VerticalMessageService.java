/*
 * Serializable holder that pairs a ServiceJpa with an Integer vm value through plain getters and
 * setters, with no validation.
 */
package com.raltarel.qp.surfaceexplorer.web.wrapper;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.io.Serializable;

public class VerticalMessageService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ServiceJpa service;
	
	/**
	 * Boxed Integer, so vm stays null until setVm is called.
	 */
	private Integer vm;
	
	public VerticalMessageService() {
	}

	public ServiceJpa getService() {
		return service;
	}

	public void setService(ServiceJpa service) {
		this.service = service;
	}

	public Integer getVm() {
		return vm;
	}

	public void setVm(Integer vm) {
		this.vm = vm;
	}

}
