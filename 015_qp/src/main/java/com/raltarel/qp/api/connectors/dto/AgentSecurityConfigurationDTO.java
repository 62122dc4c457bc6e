/*
 * Holds an agent's security settings: an HTTP-to-HTTPS redirect status and enabled flag, on/off
 * flags and ports for plain and secure WebSocket, and the alias of the active certificate. The
 * static factory rebuilds an instance from an Event by reading its "securityConfig" parameter and
 * converting it with JsonUtil.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.agent.HttpToHttpsRedirectStatus;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.util.JsonUtil;

import java.io.Serializable;

public class AgentSecurityConfigurationDTO {

	private HttpToHttpsRedirectStatus httpToHttpsRedirectStatus;
	/**
	 * Primitive, so it reads false until set, while the boxed fields below stay null until their
	 * setters run.
	 */
	private boolean httpToHttpsRedirectEnabled;

	private Boolean secureWebSocketEnabled;
	private Integer secureWebSocketPort;
	private Boolean webSocketEnabled;
	private Integer webSocketPort;
	private String activeCertificateAlias;

	public HttpToHttpsRedirectStatus getHttpToHttpsRedirectStatus() {
		return httpToHttpsRedirectStatus;
	}

	public void setHttpToHttpsRedirectStatus(HttpToHttpsRedirectStatus httpToHttpsRedirectStatus) {
		this.httpToHttpsRedirectStatus = httpToHttpsRedirectStatus;
	}

	public boolean getHttpToHttpsRedirectEnabled() {
		return httpToHttpsRedirectEnabled;
	}

	/**
	 * Takes a Boolean but stores it into a primitive, so the argument must not be null: unboxing
	 * null throws NullPointerException.
	 */
	public void setHttpToHttpsRedirectEnabled(Boolean httpToHttpsRedirectEnabled) {
		this.httpToHttpsRedirectEnabled = httpToHttpsRedirectEnabled;
	}

	public Boolean isSecureWebSocketEnabled() {
		return secureWebSocketEnabled;
	}

	public void setSecureWebSocketEnabled(Boolean secureWebSocketEnabled) {
		this.secureWebSocketEnabled = secureWebSocketEnabled;
	}

	public Integer getSecureWebSocketPort() {
		return secureWebSocketPort;
	}

	public void setSecureWebSocketPort(Integer secureWebSocketPort) {
		this.secureWebSocketPort = secureWebSocketPort;
	}

	public Boolean isWebSocketEnabled() {
		return webSocketEnabled;
	}

	public void setWebSocketEnabled(Boolean webSocketEnabled) {
		this.webSocketEnabled = webSocketEnabled;
	}

	public Integer getWebSocketPort() {
		return webSocketPort;
	}

	public void setWebSocketPort(Integer webSocketPort) {
		this.webSocketPort = webSocketPort;
	}

	public String getActiveCertificateAlias() {
		return activeCertificateAlias;
	}

	public void setActiveCertificateAlias(String activeCertificateAlias) {
		this.activeCertificateAlias = activeCertificateAlias;
	}

	/**
	 * Expects the event to carry the configuration under the key "securityConfig"; the value
	 * arrives as a Serializable and JsonUtil.convert maps it onto this class.
	 */
	public static AgentSecurityConfigurationDTO getSecurityConfigDTOFromEvent(Event event) {
		Serializable serializedDto = event.getParameter("securityConfig");
		return JsonUtil.convert(serializedDto, AgentSecurityConfigurationDTO.class);
	}
}
