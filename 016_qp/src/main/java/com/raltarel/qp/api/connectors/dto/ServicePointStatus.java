/*
 * A serializable XML root wrapper that carries one service point state, either open or closed.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServicePointStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until set, so readers must handle a missing state.
	 */
	private ServicePointState state;

	public ServicePointState getState() {
		return state;
	}

	public void setState(ServicePointState state) {
		this.state = state;
	}
}
