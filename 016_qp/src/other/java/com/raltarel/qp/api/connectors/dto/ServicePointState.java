/*
 * Lists the two states a service point can be in: open or closed.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum ServicePointState {
	OPEN,
	CLOSED
}
