/*
 * Sends authentication audit events, the outcomes of logins and logouts, to a HornetQ queue.
 * Whether auditing is on comes from a system parameter read from the agent data source that a
 * subclass supplies. The principal is kept in a thread-local, so a caller must call setPrincipal
 * on the same thread before calling an audit method. Each login or logout method compares the
 * Shiro subject's current authentication state with the expected outcome to choose an EventChange.
 * It then calls the base class's sendEvent, which checks isAuditEnabled before the event is built
 * and queued.
 */
package com.raltarel.qp.core.aaa.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.raltarel.qp.core.aaa.SystemParamUtil;
import com.raltarel.qp.core.aaa.audit.api.AuditCategory;
import com.raltarel.qp.core.aaa.audit.api.AuditEvent;
import com.raltarel.qp.core.aaa.audit.api.EventChange;
import com.raltarel.qp.core.jms.client.HornetQClient;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;

public abstract class AAAAuditEventSender extends AuditEventSender {

	/**
	 * Null means the parameter has not been read yet.
	 */
	private Boolean isAuditEnabledOnAgentRequiresRestartForChange = null;

	private ThreadLocal<String> principalThreadLocal = new ThreadLocal<String>();

	private HornetQClient hornetQClient = new HornetQClient();

	@Override
	protected void sendAuditEvent(AuditEvent event) throws QException {
		try {
			// The event is converted to a map and queued on agentAuditingEventQueue. A JSON
			// conversion failure is rethrown as a QException carrying the original message.
			hornetQClient.addMessageToQueue(event.convertEventToMap(), "agentAuditingEventQueue");
		} catch (JsonProcessingException e) {
			throw new QException(QExceptionCode.E3506, new String[] { e.getMessage() });
		}
	}
	
	// The setting is read once and cached, so a change requires a restart
	@Override
	protected boolean isAuditEnabled() {
		if (isNotAuditEnabledSettingCached()) {
			isAuditEnabledOnAgentRequiresRestartForChange = isAuditEnabledOnAgent();
		}
		return isAuditEnabledOnAgentRequiresRestartForChange;
	}

	private boolean isNotAuditEnabledSettingCached() {
		return isAuditEnabledOnAgentRequiresRestartForChange == null;
	}

	private boolean isAuditEnabledOnAgent() {
		// Any value other than "true" (case ignored) disables auditing, including the "" returned
		// when the lookup fails.
		return Boolean.parseBoolean(SystemParamUtil.getParameterValue(getAgentDatasource(), "audit.upload.enabled"));
	}

	protected abstract DataSource getAgentDatasource();

	public void auditFormLogin() throws Exception {
		auditLogin(AuditCategory.FORM_LOGIN, null);
	}

	public void auditFailedFormLogin(Exception exception) throws Exception {
		auditLogin(AuditCategory.FORM_LOGIN, exception);
	}

	public void auditBasicLogin() throws Exception {
		auditLogin(AuditCategory.BASIC_AUTH, null);
	}

	public void auditBasicLogin(Exception exception) throws Exception {
		auditLogin(AuditCategory.BASIC_AUTH, exception);
	}

	/**
	 * A login has succeeded when the subject is authenticated afterwards, and the event records
	 * unauthenticated to authenticated with no description. Otherwise a failure is recorded only
	 * for a known principal other than "anonymous", with the exception message or a default text
	 * as description. For example, a failed attempt with a null principal sends nothing.
	 */
	private void auditLogin(AuditCategory auditCategory, Exception exception) throws Exception {
		String principal = getPrincipal();
		EventChange eventChange = null;
		String description = null;
		boolean authenticated = SecurityUtils.getSubject().isAuthenticated();

		if (authenticated) {
			eventChange = new EventChange("unauthenticated", "authenticated");
		} else if (null != principal && !principal.equals("anonymous")) {
			eventChange = new EventChange("unauthenticated", "unauthenticated");
			if (null != exception) {
				description = exception.getMessage();
			} else {
				description = "Failed login attempt!";
			}
		}

		if (isSomethingToSend(eventChange)) {
			sendEvent(eventChange, auditCategory, description, principal);
		}
	}

	public void auditLogout(Exception exception) throws Exception {
		String principal = getPrincipal();
		EventChange eventChange = null;
		String description = null;
		boolean authenticated = SecurityUtils.getSubject().isAuthenticated();

		// A logout has succeeded when the subject is no longer authenticated. A subject that is
		// still authenticated with a real principal is recorded as a failed logout.
		if (!authenticated) {
			eventChange = new EventChange("authenticated", "unauthenticated");
		} else if (null != principal && !principal.equals("anonymous")) {
			eventChange = new EventChange("authenticated", "authenticated");
			if (null != exception) {
				description = exception.getMessage();
			} else {
				description = "Failed logout attempt!";
			}
		}

		if (isSomethingToSend(eventChange)) {
			sendEvent(eventChange, AuditCategory.LOGOUT, description, principal);
		}
	}

	public String getPrincipal() {
		return principalThreadLocal.get();
	}

	public void setPrincipal(AuthenticationToken token) {
		// The token's principal is cast to String, so a token whose principal is of another type
		// throws ClassCastException here.
		String principal = (String) token.getPrincipal();
		principalThreadLocal.set(principal);
	}
	
	public void setPrincipal(String principal){
		principalThreadLocal.set(principal);
	}

	private boolean isSomethingToSend(EventChange eventChange) {
		return eventChange != null;
	}

}
