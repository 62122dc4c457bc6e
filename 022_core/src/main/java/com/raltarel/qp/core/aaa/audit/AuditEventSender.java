/*
 * Holds the audit steps shared by subclasses. Each sendEvent overload first asks isAuditEnabled,
 * then builds the event with AuditEventFactory and hands it to sendAuditEvent, so nothing is built
 * or sent while auditing is off. Subclasses supply the transport and the enabled check.
 */
package com.raltarel.qp.core.aaa.audit;

import com.raltarel.qp.core.aaa.audit.api.AuditCategory;
import com.raltarel.qp.core.aaa.audit.api.AuditEvent;
import com.raltarel.qp.core.aaa.audit.api.EventChange;
import com.raltarel.qp.core.aaa.audit.api.EventEntity;

public abstract class AuditEventSender {

	protected AuditEventFactory auditFactory = new AuditEventFactory();
	
	public void sendEvent(EventChange change, AuditCategory operation, Object entity) throws Exception {
		if (isAuditEnabled()) {
			AuditEvent auditEvent = auditFactory.createAuditEvent(change, operation, entity);
			sendAuditEvent(auditEvent);
		}
	}
	
	public void sendEvent(EventChange change, AuditCategory operation, Object entity, String description) throws Exception {
		if (isAuditEnabled()) {
			AuditEvent auditEvent = auditFactory.createAuditEvent(change, operation, entity, description);
			sendAuditEvent(auditEvent);
		}
	}
	
	public void sendEvent(AuditCategory operation, EventEntity entity, String description) throws Exception {
		if (isAuditEnabled()) {
			// An event with no state change still carries an EventChange, with both states null.
			AuditEvent auditEvent = auditFactory.createAuditEvent(new EventChange(null, null), operation, entity, description);
			sendAuditEvent(auditEvent);
		}
	}

	/**
	 * When the entity and the description are both Strings, Java picks this overload over the
	 * Object one. The fourth argument is then treated as the principal, and the entity becomes an
	 * empty EventEntity.
	 */
	public void sendEvent(EventChange change, AuditCategory operation, String description, String principal) throws Exception {
		if (isAuditEnabled()) {
			AuditEvent auditEvent = auditFactory.createAuditEvent(change, operation, description, principal);
			sendAuditEvent(auditEvent);
		}
	}
	
	protected abstract void sendAuditEvent(AuditEvent event) throws Exception;
	
	protected abstract boolean isAuditEnabled();
		
}
