/*
 * Checks that an audit event is complete and throws InvalidAuditEventException with a message
 * naming the first missing piece. The general checks run first in a fixed order: change or
 * description, timestamp, both hosts, principal, origin code, and category. Only then does the
 * category select further checks. The four data categories need an entity name and id, FORM_LOGIN
 * has its own branch, and any other category is rejected as not handled.
 */
package com.raltarel.qp.core.aaa.audit.api;

import org.apache.commons.lang.StringUtils;

public class AuditEventValidator {

    /**
     * Validation stops at the first failed check, so an event missing both timestamp and principal
     * reports only the timestamp.
     */
    public void validate(AuditEvent event) throws InvalidAuditEventException {

        // basic info
        validateHasNewOrOldValueOrDescription(event);
        validateHasTimeStamp(event);
        validateHasHosts(event);
        validateHasPrincipal(event);
        validateHasOriginCode(event);

        // category
        validateHasCategory(event);

        // category specific
        validateEventBasedOnCategory(event);
    }

    /**
     * Needs a non-null category, which is ensured because validateHasCategory runs earlier; a
     * switch on null would throw NullPointerException. BASIC_AUTH, LOGOUT, AGENT_CONFIGURATION and
     * BRANCH_PUBLISH reach the default branch and fail.
     */
    private void validateEventBasedOnCategory(AuditEvent event) throws InvalidAuditEventException {

        AuditCategory category = event.getCategory();

        switch (category) {
            case CREATE:
            case READ:
            case UPDATE:
            case DELETE:
                validateConfigurationEvent(event);
                break;
            case FORM_LOGIN:
                validateAAAEvent(event);
                break;
            default:
                throw new InvalidAuditEventException("Category not yet handled: " + category.name());
        }
    }

    /**
     * A missing origin and an empty code give the same error.
     */
    private void validateHasOriginCode(AuditEvent event) throws InvalidAuditEventException{
        EventOrigin origin = event.getOrigin();
        String originatingCode = (origin != null) ? origin.getOriginatingCode() : null;

        // isEmpty is true only for null or a zero-length string, so a code made of a single space
        // counts as present.
        if(StringUtils.isEmpty(originatingCode)){
            throw new InvalidAuditEventException("Event is missing origin code");
        }

    }

    private void validateHasPrincipal(AuditEvent event) throws InvalidAuditEventException {
        String principal = event.getPrincipal();

        if(StringUtils.isEmpty(principal)){
            throw new InvalidAuditEventException("Event is missing principal");
        }

    }

    private void validateAAAEvent(AuditEvent event) throws InvalidAuditEventException {
    }

    private void validateHasTimeStamp(AuditEvent event) throws InvalidAuditEventException {
        String eventCreatedTimestamp = event.getEventCreatedTimestamp();

        if(StringUtils.isEmpty(eventCreatedTimestamp)){
            throw new InvalidAuditEventException("Event is missing event created timestamp");
        }
    }

    private void validateConfigurationEvent(AuditEvent event) throws InvalidAuditEventException {
        validateHasEntityNameAndId(event);
    }

    private void validateHasEntityNameAndId(AuditEvent event) throws InvalidAuditEventException {
        EventEntity entity = event.getEntity();
        String entityId = (entity != null) ? entity.getEntityId() : null;
        String entityName = (entity != null) ? entity.getEntityName() : null;

        // Both values must be non-empty, so an entity with an id but no name fails.
        if(StringUtils.isEmpty(entityId) || StringUtils.isEmpty(entityName)){
            throw new InvalidAuditEventException("Event is missing entity name or id");
        }
    }

    private void validateHasHosts(AuditEvent event) throws InvalidAuditEventException {

        EventOrigin origin = event.getOrigin();
        String remoteHost = (origin != null) ? origin.getRemoteHost() : null;
        String serverHost = (origin != null) ? origin.getServerHost() : null;

        // Both hosts are required, so an origin built while AuditContext held no hosts fails here.
        if(StringUtils.isEmpty(remoteHost) || StringUtils.isEmpty(serverHost)){
            throw new InvalidAuditEventException("Event is missing remote or server host");
        }
    }

    private void validateHasCategory(AuditEvent event) throws InvalidAuditEventException {
        AuditCategory category = event.getCategory();

        if(category == null){
            throw new InvalidAuditEventException("Event is missing category");
        }
    }

    private void validateHasNewOrOldValueOrDescription(AuditEvent event) throws InvalidAuditEventException {
        EventChange change = event.getChange();

        // Passes when change is present and at least one of the old value, the new value or the
        // description is non-empty. A null change fails even when a description is set.
        if(change == null || (StringUtils.isEmpty(change.getOldValue())
                && StringUtils.isEmpty(change.getNewValue())
                && StringUtils.isEmpty(event.getDescription()))){
            throw new InvalidAuditEventException("Event is missing proper descriptions or values");
        }
    }
}
