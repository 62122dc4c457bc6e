/*
 * Builds AuditEvent objects for the audit senders, filling in the category, change, entity, server
 * timestamp, originating method and principal in one place. Each public overload delegates to
 * createBaseAuditEvent. The overloads differ only in whether a description is set and whether the
 * principal is passed in or taken from the current user.
 */
package com.raltarel.qp.core.aaa.audit;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.aaa.audit.api.AuditCategory;
import com.raltarel.qp.core.aaa.audit.api.AuditEvent;
import com.raltarel.qp.core.aaa.audit.api.EventChange;
import com.raltarel.qp.core.aaa.audit.api.EventEntity;
import com.raltarel.qp.core.aaa.audit.api.EventOrigin;
import com.raltarel.qp.core.aaa.audit.api.StacktraceCodeOriginIdentifier;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

public class AuditEventFactory {

	private TimeUtilV2 timeUtil = new TimeUtilV2();

	EventEntityFactory entityFactory = new EventEntityFactory();
	StacktraceCodeOriginIdentifier stacktraceCodeOriginIdentifier = new StacktraceCodeOriginIdentifier();

	public AuditEvent createAuditEvent(EventChange change, AuditCategory operation, Object entity) {
		// No description is set on this path, unlike the other two overloads.
		return createBaseAuditEvent(change, operation, entity, null);
	}

	public AuditEvent createAuditEvent(EventChange change, AuditCategory operation, Object entity, String description) {
		AuditEvent baseAuditEvent = createBaseAuditEvent(change, operation, entity, null);
		baseAuditEvent.setDescription(description);
		return baseAuditEvent;
	}

	/**
	 * Used for login and logout events, which have no entity and get their principal from the
	 * caller rather than from the current security context.
	 */
	public AuditEvent createAuditEvent(EventChange change, AuditCategory operation, String description, String principal) {
		AuditEvent baseAuditEvent = createBaseAuditEvent(change, operation, null,  principal);
		baseAuditEvent.setDescription(description);
		return baseAuditEvent;
	}
	
	private AuditEvent createBaseAuditEvent(EventChange change, AuditCategory category, Object entity, String principal) {
		AuditEvent event = new AuditEvent();

		event.setCategory(category);
		event.setChange(change);
		event.setEntity(wrapEntity(entity));
		event.setEventCreatedTimestamp(timeUtil.getServerTimeAsString());
		// The origin is computed when the event is built, not when it is sent.
		event.setOrigin(new EventOrigin(stacktraceCodeOriginIdentifier.getOriginatingMethod()));
		principal = getPrincipal(principal);
		event.setPrincipal(principal);
		return event;
	}

	private EventEntity wrapEntity(Object entity) {
		// An EventEntity is used as given. Any other object, null included, goes to
		// EventEntityFactory, which returns an empty EventEntity for null.
		if (entity instanceof EventEntity) {
			return (EventEntity) entity;
		} else {
			return entityFactory.createEventEntity(entity);
		}
	}

	private String getPrincipal(String principal) {
		// A null principal falls back to the current user name from SecurityUtil. A principal that
		// was passed in is kept unchanged.
		if (principal == null) {
			principal = SecurityUtil.getCurrentUserName();
		}
		return principal;
	}

}
