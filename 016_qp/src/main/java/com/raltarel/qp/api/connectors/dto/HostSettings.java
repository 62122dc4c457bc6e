/*
 * An empty, serializable settings object marked as an XML root element. It declares no fields
 * besides its serial version.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HostSettings implements Serializable {

	private static final long serialVersionUID = 1L;
}
